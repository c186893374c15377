/*
 * Binds a list of cloud POIs to rows showing name, notes, owner, stamp, an installed mark and an
 * icon, and keeps track of which rows the user ticked. The tick set is keyed by object identity,
 * so ticks survive scrolling and rebinding. getCheckedPois walks the list to return the ticked
 * POIs in list order. Row taps reach the listener with the holder's current adapter position.
 * clear and addAll change the list passed to the constructor directly, so the caller must notify
 * the adapter afterwards.
 */
package ibc.mobile.itrip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.pojo.CloudPoi;
import ibc.mobile.itrip.utils.IconType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Rows of the POIs found in the cloud, each with a checkbox. The ticked POIs are kept here, not
 * in the POIs, and are dropped with the list on clear.
 */
public class PoisCloudAdapter extends RecyclerView.Adapter<PoisCloudAdapter.ViewHolder> {

    /**
     * Interface used by this adapter for informing row clicks to clients.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    private final Context context;
    private final List<CloudPoi> poiList;
    private final OnItemClickListener listener;
    /**
     * The set compares by identity, so two equal but distinct POI objects are ticked separately,
     * and POIs added as new objects start unticked even if they describe the same POI.
     */
    private final Set<CloudPoi> checkedPois = Collections.newSetFromMap(new IdentityHashMap<>());

    public PoisCloudAdapter(Context context, List<CloudPoi> items, OnItemClickListener listener) {
        this.context = context;
        this.poiList = items;
        this.listener = listener;
    }

    /**
     * Unlike a notify method, clear and addAll leave redrawing to the caller.
     */
    public void clear() {
        poiList.clear();
        checkedPois.clear();
    }

    public void addAll(List<CloudPoi> items) {
        poiList.addAll(items);
    }

    /**
     * Returns the list itself rather than a copy, so changes made by the caller alter what the
     * adapter binds next.
     */
    public List<CloudPoi> getPoiList() {
        return poiList;
    }

    /**
     * The ticked POIs, in list order.
     */
    public List<CloudPoi> getCheckedPois() {
        // Walking poiList rather than the set gives list order and leaves out any ticked POI no
        // longer in the list.
        List<CloudPoi> checked = new ArrayList<>();
        for (CloudPoi poi : poiList) {
            if (checkedPois.contains(poi))
                checked.add(poi);
        }
        return checked;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.poi_cloud_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final CloudPoi poi = poiList.get(position);

        holder.nameView.setText(poi.getName());
        holder.notesView.setText(poi.getNotes());
        // Null or empty notes hide the view instead of leaving a blank line in the row.
        holder.notesView.setVisibility(poi.getNotes() != null && !poi.getNotes().isEmpty() ? View.VISIBLE : View.GONE);
        holder.ownerView.setText(poi.getEmail());
        holder.stampView.setText(poi.getStamp());
        holder.installedView.setVisibility(Boolean.TRUE.equals(poi.getInstalled()) ? View.VISIBLE : View.GONE);
        // A missing icon shows the default marker.
        holder.iconView.setImageResource(IconType.fromName(poi.getIcon() != null ? poi.getIcon() : ""));

        // Detaching first keeps setChecked from firing the previous bind's handler.
        holder.checkBox.setOnCheckedChangeListener(null);
        // The box state comes from the tick set, not from the view, because a recycled holder
        // still shows the previous POI's tick.
        holder.checkBox.setChecked(checkedPois.contains(poi));
        // The handler captures this bind's poi, so a tick always lands on the POI currently shown
        // in the row.
        holder.checkBox.setOnCheckedChangeListener((cb, checked) -> {
            if (checked)
                checkedPois.add(poi);
            else
                checkedPois.remove(poi);
        });

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind, since items may
            // have moved since then; NO_POSITION means the holder has no current position, and the
            // click is dropped.
            int current = holder.getAdapterPosition();
            if (listener != null && current != RecyclerView.NO_POSITION)
                listener.onItemClick(v, current);
        });
    }

    @Override
    public int getItemCount() {
        return poiList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final ImageView iconView;
        final TextView nameView, notesView, ownerView, stampView, installedView;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            iconView = itemView.findViewById(R.id.iconView);
            nameView = itemView.findViewById(R.id.nameView);
            notesView = itemView.findViewById(R.id.notesView);
            ownerView = itemView.findViewById(R.id.ownerView);
            stampView = itemView.findViewById(R.id.stampView);
            installedView = itemView.findViewById(R.id.installedView);
        }
    }
}
