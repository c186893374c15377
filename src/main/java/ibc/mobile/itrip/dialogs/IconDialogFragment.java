package ibc.mobile.itrip.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.models.IconModel;
import ibc.mobile.itrip.utils.IconType;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the marker icons (one per IconType). A tap hands the icon to the marker dialog and
 * closes the grid. It is shown on the marker dialog's child fragment manager, so that dialog is
 * its parent fragment and its listener.
 */
public class IconDialogFragment extends DialogFragment {
    private OnIconDialogListener mCallback;

    public interface OnIconDialogListener {
        void onIconSelect(IconModel icon);
        void onIconDialogDismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The parent fragment (the marker dialog) must implement the listener, or attaching
            // fails with a ClassCastException.
            mCallback = (OnIconDialogListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment() + " must implement OnIconDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public IconDialogFragment() {
    }

    public static IconDialogFragment newInstance() {
        IconDialogFragment frag = new IconDialogFragment();
        return frag;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallback != null) {
            mCallback.onIconDialogDismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_icon, container, false);
        GridView iconGrid = view.findViewById(R.id.iconGrid);

        final List<IconModel> icons = new ArrayList<>();
        for (IconType iconType : IconType.values()) {
            icons.add(new IconModel(iconType));
        }

        iconGrid.setAdapter(new ArrayAdapter<IconModel>(requireContext(), R.layout.icon_grid_item, icons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.icon_grid_item, parent, false);
                IconModel icon = getItem(position);
                ((ImageView) itemView.findViewById(R.id.iconImageView)).setImageResource(icon.getImageId());
                ((TextView) itemView.findViewById(R.id.iconTextView)).setText(icon.getText());
                return itemView;
            }
        });
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mCallback != null) {
                    mCallback.onIconSelect(icons.get(position));
                }
                dismiss();
            }
        });

        // Must run before the view becomes the dialog content, after this method returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return view;
    }
}
