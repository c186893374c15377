package ibc.mobile.itrip.adapters;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.itrip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One row adapter shared by the local lists (POIs, tracks, routes), the cloud tracks and the chart
 * files: a show checkbox, a name and a detail line.
 */
public class ListRowAdapter extends RecyclerView.Adapter<ListRowAdapter.ViewHolder> {

    public interface OnRowListener {
        void onRowClick(View v, Row row);
        void onRowLongClick(View v, Row row);
        void onRowShowChanged(Row row, boolean show);
    }

    /**
     * id is the _id of the table row. showing == null hides the checkbox.
     */
    public static class Row {
        private final int id;
        private final String name;
        private final String detail;
        private final Boolean showing;

        public Row(int id, String name, String detail, Boolean showing) {
            this.id = id;
            this.name = name;
            this.detail = detail;
            this.showing = showing;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Boolean getShowing() {
            return showing;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private final OnRowListener listener;

    public ListRowAdapter(OnRowListener listener) {
        this.listener = listener;
    }

    /**
     * Reads every row of a cursor holding _id, name, showing and the given detail column. The
     * cursor is left open: the loader that made it closes it.
     */
    public static List<Row> fromCursor(Cursor cursor, String detailColumn) {
        List<Row> list = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                list.add(new Row(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getString(cursor.getColumnIndexOrThrow(detailColumn)),
                        cursor.getInt(cursor.getColumnIndexOrThrow("showing")) == 1));
            }
        }
        return list;
    }

    /** Shows this adapter's rows in the list, one under the other with a divider between them. */
    public void attachTo(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(this);
    }

    public void setRows(List<Row> newRows) {
        rows.clear();
        rows.addAll(newRows);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Row row = rows.get(position);
        holder.nameView.setText(row.name);
        holder.detailView.setText(row.detail);
        holder.detailView.setVisibility(row.detail != null && !row.detail.isEmpty() ? View.VISIBLE : View.GONE);

        // The holder may be recycled: drop the old listener before setting the box.
        holder.showCheckBox.setOnCheckedChangeListener(null);
        holder.showCheckBox.setVisibility(row.showing != null ? View.VISIBLE : View.GONE);
        holder.showCheckBox.setChecked(Boolean.TRUE.equals(row.showing));
        holder.showCheckBox.setOnCheckedChangeListener((cb, checked) -> {
            if (listener != null) listener.onRowShowChanged(row, checked);
        });

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onRowClick(v, row);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onRowLongClick(v, row);
            return listener != null;
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox showCheckBox;
        final TextView nameView;
        final TextView detailView;
        public ViewHolder(View itemView) {
            super(itemView);
            showCheckBox = itemView.findViewById(R.id.showCheckBox);
            nameView = itemView.findViewById(R.id.nameView);
            detailView = itemView.findViewById(R.id.detailView);
        }
    }
}
