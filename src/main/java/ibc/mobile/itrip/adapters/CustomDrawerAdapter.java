package ibc.mobile.itrip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.utils.DrawerItem;

import java.util.List;

/**
 * Rows of the right drawer list: the item's icon and title, drawn with the row layout passed in.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    private final int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DrawerItemHolder holder;

        // Every row uses the same layout, so a recycled row only needs new contents.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
            holder = new DrawerItemHolder();
            holder.icon = row.findViewById(R.id.drawerIconView);
            holder.title = row.findViewById(R.id.drawerTitleView);
            row.setTag(holder);
        } else {
            holder = (DrawerItemHolder) row.getTag();
        }

        DrawerItem item = getItem(position);
        holder.title.setText(item.getTitle());
        holder.icon.setImageResource(item.getImgResID());

        return row;
    }

    private static class DrawerItemHolder {
        TextView title;
        ImageView icon;
    }
}
