package ibc.mobile.itrip.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.itrip.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Info grid of the map. Each item is a one-entry map from a box key (e.g. "speed") to the text
 * shown for it; the key picks the box title and the value is shown below it.
 */
public class InfoRecyclerAdapter extends RecyclerView.Adapter<InfoRecyclerAdapter.ViewHolder> {

    /**
     * Interface used by this adapter for telling its client that the last item has been bound.
     */
    public interface OnAllItemsBoundListener {
        void onAllItemsBound();
    }

    private final Context context;
    private final List<HashMap<String, String>> items;
    private final Map<String, String> titles = new HashMap<>();
    private OnAllItemsBoundListener onAllItemsBoundListener;
    /**
     * Value text size in sp; 0 keeps the size of the layout.
     */
    private int textSize = 0;

    public InfoRecyclerAdapter(Context context, List<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;

        // Box keys and their titles are two arrays of the same order.
        String[] keys = context.getResources().getStringArray(R.array.info_box_keys);
        String[] names = context.getResources().getStringArray(R.array.info_box_titles);
        for (int i = 0; i < keys.length && i < names.length; i++) {
            titles.put(keys[i], names[i]);
        }
    }

    public void setOnAllItemsBoundListener(OnAllItemsBoundListener listener) {
        this.onAllItemsBoundListener = listener;
    }

    /**
     * Sets the value text size in sp and redraws the boxes with it.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        notifyDataSetChanged();
    }

    /**
     * Unlike setTextSize, clear and addAll notify no observers; the caller must call a notify
     * method afterwards.
     */
    public void clear() {
        items.clear();
    }

    public void addAll(List<HashMap<String, String>> data) {
        items.addAll(data);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.info_grid_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HashMap<String, String> item = items.get(position);

        String key = "";
        String value = "";
        if (!item.isEmpty()) {
            Map.Entry<String, String> entry = item.entrySet().iterator().next();
            key = entry.getKey();
            value = entry.getValue() != null ? entry.getValue() : "";
        }

        // A key without a title shows the key itself.
        String title = titles.get(key);
        holder.titleView.setText(title != null ? title : key.toUpperCase(Locale.ROOT));
        // An empty value keeps the box's height with a dash.
        holder.valueView.setText(value.isEmpty() ? "-" : value);

        if (textSize > 0) {
            holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(textSize / 2, 8));
        }

        if (position == items.size() - 1 && onAllItemsBoundListener != null) {
            onAllItemsBoundListener.onAllItemsBound();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView valueView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.infoTitleView);
            valueView = itemView.findViewById(R.id.infoValueView);
        }
    }
}
