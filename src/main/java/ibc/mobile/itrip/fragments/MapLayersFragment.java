/*
 * Reads the Nautic folder under the app's private files directory once, each time the view is
 * created, and turns each .map file into a row showing its size and modification time. The rows go
 * into a ListRowAdapter that is given no listener.
 */
package ibc.mobile.itrip.fragments;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.adapters.ListRowAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * First tab of BaseMapFragment: a read-only list of the chart files (.map) installed in
 * files/Nautic, with their size and date.
 */
public class MapLayersFragment extends Fragment {

    public MapLayersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.titleView);
        titleView.setText(R.string.label_chart_files);
        titleView.setVisibility(View.VISIBLE);

        List<ListRowAdapter.Row> rows = new ArrayList<>();
        // listFiles returns null when the folder is missing or cannot be read, and the list then
        // stays empty.
        File[] files = new File(requireContext().getFilesDir() + "/Nautic").listFiles();
        if (files != null) {
            // File compares by path name, so rows come out in name order.
            Arrays.sort(files);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The row id is the index in the sorted array of all files, not only the .map ones.
            // For example, a.map, b.txt and c.map give ids 0 and 2.
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().endsWith(".map")) {
                    // The detail is the short file size, a middle dot, then the last-modified time
                    // in the yyyy-MM-dd HH:mm pattern.
                    String detail = Formatter.formatShortFileSize(requireContext(), files[i].length())
                            + " · " + dateFormat.format(new Date(files[i].lastModified()));
                    rows.add(new ListRowAdapter.Row(i, files[i].getName(), detail, null));
                }
            }
        }

        // No row listener is passed, so nothing here reacts to row events.
        ListRowAdapter adapter = new ListRowAdapter(null);
        adapter.attachTo(view.findViewById(R.id.recycler_view_list));
        adapter.setRows(rows);
    }
}
