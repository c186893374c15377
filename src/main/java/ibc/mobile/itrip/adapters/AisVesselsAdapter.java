/*
 * Shows AIS vessel models in a RecyclerView, one row per vessel, with flag, name, identifiers,
 * range and bearing, speed and course, CPA/TCPA figures and an expandable block of static data.
 * The adapter keeps the caller's list itself rather than a copy, so removals made when a checkbox
 * is cleared also change that list, and clear and addAll change it without notifying. Unit and
 * font-size preferences are read once, in the constructors. Each ViewHolder fills its views in
 * onBind and wires checkbox, arrow and row click handlers that look up the live adapter position.
 * When recycled, a holder empties its views and cancels its flag load.
 */
package ibc.mobile.itrip.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.PictureDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.glide.SvgSoftwareLayerSetter;
import ibc.mobile.itrip.helpers.AisCatalog;
import ibc.mobile.itrip.models.AisVesselModel;
import ibc.mobile.itrip.routing.MeetingPoint;
import ibc.mobile.itrip.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AisVesselsAdapter extends RecyclerView.Adapter<AisVesselsAdapter.ViewHolder> {

    /**
     * Interface used by this adapter for informing item events to clients.
     */
    public interface OnAisItemEventListener {
        /**
         * Receives the clicked view and the row's adapter position at the moment of the click.
         */
        void onAisItemClick(View v, int position);
    }

    private final Context context;
    private List<AisVesselModel> vesselList;
    private OnAisItemEventListener listener;
    /**
     * Both values are read once from the default shared preferences: measureUnit feeds the
     * FormatUtils distance and speed formatting, and fontSize picks the row layout. A change to
     * either needs a new adapter.
     */
    private String measureUnit, fontSize;
    private SharedPreferences preferences;
    /**
     * showEvent gates the event and arrow icons, row expansion and the removal of unchecked rows;
     * fullWidth sets the row width in onCreateViewHolder.
     */
    private boolean showEvent = true, fullWidth = false;

    /**
     * Shared by every flag image load across all holders.
     */
    private static final SvgSoftwareLayerSetter SVG_LISTENER = new SvgSoftwareLayerSetter();

    /**
     * Class constructor.
     */
    public AisVesselsAdapter(Context context, List<AisVesselModel> items, OnAisItemEventListener listener) {
        this.context = context;
        // Keeps a reference to items rather than a copy, so this adapter and the caller see the
        // same additions and removals.
        vesselList = items;
        this.listener = listener;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        measureUnit = preferences.getString("measureUnit", context.getString(R.string.pref_measure_unit_default));
        fontSize = preferences.getString("aisFontSize", "small");
    }

    /**
     * Same setup as the three-argument constructor, which leaves fullWidth false, plus the row
     * width choice.
     */
    public AisVesselsAdapter(Context context, List<AisVesselModel> items, OnAisItemEventListener listener, boolean fullWidth) {
        this.context = context;
        vesselList = items;
        this.listener = listener;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        measureUnit = preferences.getString("measureUnit", context.getString(R.string.pref_measure_unit_default));
        fontSize = preferences.getString("aisFontSize", "small");

        this.fullWidth = fullWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Since this layout is intended to be inflated with different parent ViewGroups
        // we must specify the attachToRoot flag as false. Otherwise there will be and exception.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(fontSize.equals("small")?R.layout.ais_row_alt:R.layout.ais_row_big, parent, false);

        // Row width either fills the parent or wraps its content.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(fullWidth)
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        else
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Delegates all binding to the holder, which reads the vessel at this position.
        holder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return vesselList.size();
    }

    /**
     * Changes the list without notifying the RecyclerView, so callers must call a notify method
     * afterwards, as swapData does.
     */
    public void clear() {
        vesselList.clear();
    }

    public void addAll(List<AisVesselModel> items) {
        vesselList.addAll(items);
    }

    /**
     * Replaces the contents in place, keeping the list object shared with the caller, and redraws
     * every row.
     */
    public void swapData(List<AisVesselModel> items) {
        vesselList.clear();
        vesselList.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns a list of all items with its auxiliary properties.
     * For example if some item is checked.
     */
    public List<AisVesselModel> getVesselList() {
        // The live backing list is returned, so changes made to it alter what the adapter shows at
        // the next notify.
        return vesselList;
    }

    /**
     * Takes effect only at the next bind, since no notify is issued here.
     */
    public void setShowEvent(boolean show) {
        this.showEvent = show;
    }

    public boolean getShowEvent() {
        return showEvent;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Resets the holder before reuse, so a recycled row shows no stale text and stops any
        // pending flag load.
        holder.clear();
    }

    /**
     * Implementation of the ViewHolder pattern for this adapter.
     */
    public class ViewHolder extends BaseViewHolder {

        ConstraintLayout expandableLayout;
        TextView stampView, nameView, callSignView, mmsiView, radarView, speedCogView, draughtView;
        ImageView iconView, eventView, recView, arrowView;
        CheckBox checkBox;
        TextView destinationView, navStatusView, shipTypeView, lengthView, sleeveView, cpaView, tcpaView, meetingView, meetingLabel;

        /**
         * Looks up every child view once, so binding avoids repeated findViewById calls.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            expandableLayout = itemView.findViewById(R.id.expandableLayout);

            stampView = itemView.findViewById(R.id.stampView);
            nameView = itemView.findViewById(R.id.nameView);
            callSignView = itemView.findViewById(R.id.callSignView);
            mmsiView = itemView.findViewById(R.id.mmsiView);
            radarView = itemView.findViewById(R.id.radarView);
            speedCogView = itemView.findViewById(R.id.speedCogView);
            draughtView = itemView.findViewById(R.id.draughtView);

            iconView = itemView.findViewById(R.id.iconView);
            eventView = itemView.findViewById(R.id.eventView);
            recView = itemView.findViewById(R.id.recView);
            arrowView = itemView.findViewById(R.id.arrowView);
            checkBox = itemView.findViewById(R.id.checkBox);

            destinationView = itemView.findViewById(R.id.destinationView);
            navStatusView = itemView.findViewById(R.id.navStatusView);
            shipTypeView = itemView.findViewById(R.id.shipTypeView);
            lengthView = itemView.findViewById(R.id.lengthView);
            sleeveView = itemView.findViewById(R.id.sleeveView);

            cpaView = itemView.findViewById(R.id.cpaView);
            tcpaView = itemView.findViewById(R.id.tcpaView);

            meetingView = itemView.findViewById(R.id.meetingView);
            meetingLabel = itemView.findViewById(R.id.meetingLabel);
        }

        /**
         * Clears any reference to avoid memory leaks.
         */
        @Override
        protected void clear() {
            // Collapses the detail block so a reused holder starts folded; onBind reopens it when
            // needed.
            expandableLayout.setVisibility(View.GONE);
            stampView.setText("");
            nameView.setText("");
            callSignView.setText("");
            mmsiView.setText("");
            radarView.setText("");
            speedCogView.setText("");
            draughtView.setText("");

            destinationView.setText("");
            navStatusView.setText("");
            shipTypeView.setText("");
            lengthView.setText("");
            sleeveView.setText("");

            cpaView.setText("");
            tcpaView.setText("");

            meetingView.setText("");

            // Cancels any pending flag load and releases the image held by iconView.
            Glide.with(context).clear(iconView);
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            // Binding reads the list at bind time, so the list must still match the count the
            // RecyclerView was given.
            final AisVesselModel vessel = vesselList.get(position);

            // This is to reproduce ListView zebra-stripes like pattern.
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), position % 2 == 0 ? R.color.colorOnPrimary : R.color.colorOffBackground));

            /**
             * This view is re-used for same items with different expanded status, so we need to
             * manage expanding or shrinking layout process manually.
             */
            if(vessel.isExpanded() && getShowEvent()) {
                // An expanded vessel with showEvent false still renders folded, and its expanded
                // flag is kept for when showEvent is turned back on.
                expandableLayout.setVisibility(View.VISIBLE);
                arrowView.setImageResource(R.drawable.baseline_arrow_drop_up_24);
            } else {
                expandableLayout.setVisibility(View.GONE);
                arrowView.setImageResource(R.drawable.baseline_arrow_drop_down_24);
            }

            // Hiding the arrow also removes the only control in the row that toggles expansion.
            if(getShowEvent()) {
                eventView.setVisibility(View.VISIBLE);
                arrowView.setVisibility(View.VISIBLE);
            } else {
                eventView.setVisibility(View.GONE);
                arrowView.setVisibility(View.GONE);
            }

            if(vessel.meetingPoint != null) {
                // Type 0 is a meeting, type 1 an overtaking.
                if(vessel.meetingPoint.getType() == MeetingPoint.MEETING) {
                    eventView.setImageResource(R.drawable.meet_icon);
                } else if(vessel.meetingPoint.getType() == MeetingPoint.OVERTAKE) {
                    eventView.setImageResource(R.drawable.overtake_icon);
                }
            } else {
                eventView.setImageResource(R.drawable.neutral_icon);
            }

            if(vessel.isTracked()) {
                recView.setImageResource(R.drawable.menu_rec_active);
            } else {
                recView.setImageResource(R.drawable.menu_rec);
            }

            // Loads the flag as an SVG picture drawable, showing the placeholder while loading and
            // flag_unknown if the load fails.
            Glide.with(context)
                    .as(PictureDrawable.class)
                    .listener(SVG_LISTENER)
                    .placeholder(R.drawable.flag_placeholder)
                    .error(R.drawable.flag_unknown)
                    .load(vessel.getFlagPath())
                    .into(iconView);

            // A null MMSI becomes an empty string, which is also what the name falls back to
            // below.
            String mmsi = vessel.mmsi != null ? vessel.mmsi.toString() : "";

            mmsiView.setText(mmsi);
            callSignView.setText(vessel.call_sign);
            // For example, with vessel_name null or "" and mmsi 224123456, the name shows
            // 224123456.
            nameView.setText(vessel.vessel_name != null && !vessel.vessel_name.isEmpty() ? vessel.vessel_name : mmsi);
            // Both lines are "value / bearing" pairs; distance and speed use the unit preference
            // read in the constructor.
            radarView.setText(String.format("%s / %s", FormatUtils.formatDistance(vessel.distanceTo, measureUnit), FormatUtils.formatBearing(vessel.bearingTo)));
            speedCogView.setText(String.format("%s / %s", FormatUtils.formatSpeed(vessel.speed, measureUnit), FormatUtils.formatBearing(vessel.course)));
            // A draught of 7.5 gives "7.5m", while a null draught gives just "m".
            draughtView.setText(String.format("%sm", vessel.draught != null ? vessel.draught.toString() : ""));

            // Missing voyage or type data shows N/D; AisCatalog turns the status and type codes
            // into text.
            destinationView.setText(vessel.destination != null ? vessel.destination : "N/D");
            navStatusView.setText(vessel.nav_status != null ? AisCatalog.getNavStatusDescription(vessel.nav_status) : "N/D");
            shipTypeView.setText(vessel.ship_type != null ? AisCatalog.getShipTypeDescription(vessel.ship_type) : "N/D");
            // Length is the bow plus stern offset and beam is the port plus starboard offset, so
            // 120 + 30 gives "150m". If either side is null, the view shows N/D.
            lengthView.setText(vessel.to_bow != null && vessel.to_stern != null ? Integer.toString(vessel.to_bow + vessel.to_stern) + "m" : "N/D");
            sleeveView.setText(vessel.to_port != null && vessel.to_starboard != null ? Integer.toString(vessel.to_port + vessel.to_starboard) + "m" : "N/D");

            tcpaView.setText(FormatUtils.formatTcpa(vessel.cpaTime, itemView.getContext().getString(R.string.msg_cpa_already)));
            // A negative cpaTime shows the msg_cpa_already text instead of a distance, the same
            // text formatTcpa gets for that case. For example, cpaTime 300 with cpaDistance 1234.6
            // shows "1235m".
            cpaView.setText(vessel.cpaTime >= 0 ? Math.round(vessel.cpaDistance) + "m" : itemView.getContext().getString(R.string.msg_cpa_already));

            // The view is left untouched when there is no meeting point; clear() empties it when
            // the holder is recycled.
            if(vessel.meetingPoint != null)
                meetingView.setText(String.format("%s -> %s", vessel.meetingPoint.basePoint.name, vessel.meetingPoint.endPoint.name));

            // Formats the last position time in the device locale, for example 14:05:09h; a stamp
            // of zero or below shows ---.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            long stamp = vessel.getLastReceivedPos();

            if(stamp > 0) {
                String time = sdf.format(new Date(stamp));
                stampView.setText(time + "h");
            } else {
                stampView.setText("---");
            }

            // The old listener is detached first, so setChecked on a reused holder does not fire
            // the previous vessel's handler and change that vessel's state.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(vessel.isChecked());

            // The handlers below use getAdapterPosition(), since earlier removals shift the items.
            checkBox.setOnCheckedChangeListener((cb, value) -> {
                // Note that items in ListView's are liquid, they are reused every time.
                vessel.setChecked(value);

                // Unchecking in event mode drops the vessel from the shared list; every other
                // change just rebinds the row.
                if(getShowEvent() && !value) {
                    // Remove unchecked items, not from here because is being recycled,
                    // but from original list we'll be sent later.
                    // Use the current position, since earlier removals shift the items.
                    int current = getAdapterPosition();
                    // With three rows, unchecking the middle one removes index 1 and the last row
                    // shifts to index 1. With only one row left, the vessel stays shown but is
                    // marked unchecked in its model.
                    if(current != RecyclerView.NO_POSITION && vesselList.size() > 1) { // Allways an item must remain visible
                        vesselList.remove(current);
                        notifyItemRemoved(current);
                    }
                } else if(!getShowEvent()) {
                    // Both remaining branches rebind the row, so the checkbox redraws from the
                    // vessel's flag.
                    notifyItemChanged(getAdapterPosition());
                } else {
                    // Keep item on list.
                    notifyItemChanged(getAdapterPosition());
                }
            });

            arrowView.setOnClickListener(view -> {
                // The flag lives in the model rather than the view, so the expansion survives
                // scrolling and recycling.
                final boolean expanded = !vessel.isExpanded();
                vessel.setExpanded(expanded);
                notifyItemChanged(getAdapterPosition());
            });

            // Reports the row's current position.
            itemView.setOnClickListener(view -> {
                // Skips the call while the row has no position, such as during its removal.
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onAisItemClick(view, getAdapterPosition());
            });
        }

        @Override
        public String toString() {
            // Adds the displayed name to the default text, for debugging output.
            return super.toString() + " '" + nameView.getText() + "'";
        }

    }

}
