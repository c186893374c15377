/*
 * Drives the AIS log features through the main activity under Robolectric, feeding sentences
 * through the source of an AisWatchTest. The tests cover the live log activity, the export
 * dialog's positive button (which shares files), its negative button (which starts a replay) and
 * the replay seek bar. record() has to run first in the export and replay tests: it fixes the own
 * MMSI and stores the target sentences that the chosen window later selects. The helpers own,
 * vessel, OWN and CROSSING come from the static import of AisWatchTest.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AisWatchTest.*;
import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

/** The raw AIS log from the main screen's menu: live view, export of a time window, replay. */
@RunWith(RobolectricTestRunner.class)
public class AisLogTest {

    /**
     * One instance per test supplies the main activity with AIS on and the sentence source that
     * send writes into.
     */
    private final AisWatchTest ais = new AisWatchTest();

    @After
    public void closeSource() throws Exception {
        // This runs even after the replay test has already closed the source itself, so closing
        // twice must be harmless.
        ais.closeSource();
    }

    @Test
    public void theLogShowsEachRawSentenceAsItArrivesNewestFirst() throws Exception {
        ITripActivity main = ais.mainWithAis();
        shadowOf(main).clickMenuItem(R.id.action_ais_log);
        Intent started = shadowOf(main).getNextStartedActivity();
        LogAisActivity log = Robolectric.buildActivity(LogAisActivity.class, started).setup().get();
        TextView logView = log.findViewById(R.id.logView);

        // trim removes the CRLF, because the log shows each sentence followed by a single newline.
        String first = own(0, 0, 10, 0).trim(), second = vessel(CROSSING, 0, 0.1, 10, 270).trim();
        ais.send(first + "\r\n");
        // The first sentence has to appear before the second is sent, so that the order of arrival
        // is certain.
        until(() -> logView.getText().toString().startsWith(first), 10000);
        ais.send(second + "\r\n");
        until(() -> logView.getText().toString().startsWith(second), 10000);
        // Newest first: the second sentence heads the text, and each sentence ends with "\n".
        assertEquals(second + "\n" + first + "\n", logView.getText().toString());
    }

    /**
     * Records a few seconds of AIS as a boat receives it: its own position first (the log rows
     * carry its MMSI), then a target moving north once a second. Returns the target's sentences.
     */
    static String[] record(AisWatchTest ais) throws Exception {
        // The own position goes first. Waiting until getMmsi equals OWN makes sure the target rows
        // stored afterwards carry that MMSI.
        ais.send(own(0, 0, 10, 0));
        until(() -> LocationService.getMmsi() == OWN, 10000);
        String[] target = new String[4];
        for (int i = 0; i < target.length; i++) {
            // Reports are spaced 1.1 s apart, so the four span more than three seconds of receive
            // time for the replay to follow.
            if (i > 0) Thread.sleep(1100);
            // Latitude rises by 0.001 per report, from 0 to 0.003. The replay test later waits for
            // a latitude above 0.0029, and only the last report gives that.
            target[i] = vessel(CROSSING, 0.001 * i, 0.1, 10, 0);
            ais.send(target[i]);
        }
        // The last sentence sent must be stored exactly once under the own MMSI before recording
        // counts as done.
        until(() -> count(ibc.mobile.itrip.database.IbcProvider.AISRAW_URI, "mmsi = ? AND message = ?", Integer.toString(OWN),
                target[target.length - 1].trim()) == 1, 10000);
        return target;
    }

    /** Opens the export dialog from the map menu; the pickers set its start to the given time. */
    static AlertDialog exportDialog(ITripActivity main, Calendar start) {
        shadowOf(main).clickMenuItem(R.id.action_ais_export);
        until(() -> dialog(main, "fragment_export_ais_dialog") != null, 5000);
        AlertDialog export = (AlertDialog) dialog(main, "fragment_export_ais_dialog").getDialog();
        // The start date comes from the date picker and then the start time from the time picker;
        // each picker is its own dialog fragment, found by tag.
        export.findViewById(R.id.fromDateView).performClick();
        until(() -> dialog(main, "fragment_date_picker_dialog") != null, 5000);
        DatePickerDialog date = (DatePickerDialog) dialog(main, "fragment_date_picker_dialog").getDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        export.findViewById(R.id.fromTimeView).performClick();
        until(() -> dialog(main, "fragment_time_picker_dialog") != null, 5000);
        TimePickerDialog time = (TimePickerDialog) dialog(main, "fragment_time_picker_dialog").getDialog();
        time.updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // A condition that is already true runs the looper for one 500 ms pass, so the picked time
        // reaches the export dialog before it is returned.
        until(() -> true, 200);
        return export;
    }

    /** The start of the recorded window: the minute the recording began. */
    static Calendar recordingStart() {
        // Ten seconds back from now. The time picker keeps only hour and minute, so this falls
        // before the recording: called at 10:20:07 it gives 10:19:57, and the picker keeps 10:19.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.SECOND, -10);
        return start;
    }

    @Test
    public void exportWritesTheWindowsSentencesAndSharesTheFile() throws Exception {
        ITripActivity main = ais.mainWithAis();
        String[] target = record(ais);
        Calendar start = recordingStart();

        // A window of the day before holds nothing: the dialog says so and stays open
        Calendar dayBefore = (Calendar) start.clone();
        dayBefore.add(Calendar.DAY_OF_MONTH, -1);
        AlertDialog export = exportDialog(main, dayBefore);
        export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> dialog(main, "fragment_error_dialog") != null, 5000);
        DialogFragment error = dialog(main, "fragment_error_dialog");
        // The error fragment is added before its dialog shows, so the two are awaited separately.
        until(() -> error.getDialog() != null && error.getDialog().isShowing(), 5000);
        assertEquals(main.getString(R.string.label_no_interval_data),
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
        error.dismiss();
        assertTrue(export.isShowing());
        // Dismissed by hand, and its absence awaited, so that the next exportDialog call finds a
        // new fragment under the same tag.
        dialog(main, "fragment_export_ais_dialog").dismiss();
        until(() -> dialog(main, "fragment_export_ais_dialog") == null, 5000);

        // The window of the recording: Share writes .ais and .tim and sends the .ais
        export = exportDialog(main, start);
        export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Share starts a chooser; the ACTION_SEND carrying the file is its EXTRA_INTENT.
        until(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's provider authority, and the URI's last segment is
        // the file name inside TMP_FOLDER.
        assertEquals("ibc.mobile.itrip.provider", uri.getAuthority());
        File file = new File(Constants.TMP_FOLDER, uri.getLastPathSegment());
        assertTrue(file.getName().startsWith(OWN + "_NN_") && file.getName().endsWith(".ais"));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
        // Each recorded target sentence, without its CRLF, is a line of the .ais file.
        for (String sentence : target) assertTrue(lines.contains(sentence.trim()));
        // The .tim file beside it has exactly one line for each .ais line.
        assertEquals(lines.size(), Files.readAllLines(new File(file.getPath().replace(".ais", ".tim")).toPath()).size());

        // Share again on the same window: the pair is written afresh, not added to
        until(() -> dialog(main, "fragment_export_ais_dialog") == null, 5000);
        exportDialog(main, start).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        // The file is read again after the second share; a doubled file would fail this equality.
        assertEquals(lines, Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII));
    }

    /**
     * The replay position, read from the main screen's seek bar.
     */
    static int progress(ITripActivity main) {
        return ((SeekBar) main.findViewById(R.id.playSeekBar)).getProgress();
    }

    /**
     * The replay length, read from the same seek bar.
     */
    static int max(ITripActivity main) {
        return ((SeekBar) main.findViewById(R.id.playSeekBar)).getMax();
    }

    @Test
    public void replayPutsTheRecordedVesselsBackAndObeysPauseAndSeek() throws Exception {
        ITripActivity main = ais.mainWithAis();
        record(ais);
        // The live source is closed so that only the replay feeds the service.
        ais.closeSource();

        AlertDialog export = exportDialog(main, recordingStart());
        // The export dialog's negative button replays the chosen window instead of sharing it.
        export.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        LocationService service = boundService();
        // The replay is under way once the service is in AIS simulation mode, the bar has a length
        // and the progress has passed 1.
        until(() -> service.getGpsMode() == LocationService.GPS_MODE_AISSIM && max(main) > 0 && progress(main) > 1, 10000);
        // The pane with the replay controls is shown while the replay runs.
        assertEquals(View.VISIBLE, main.findViewById(R.id.backPaneLayout).getVisibility());

        // Pause holds the replay where it is; play goes on to the end at the recorded pace
        View play = main.findViewById(R.id.aisPlayImageView);
        // The first click pauses the replay.
        play.performClick();
        int held = progress(main);
        assertTrue(held < max(main));
        // 2.5 s of real time plus one more looper pass; a running replay would have moved on,
        // since the reports are 1.1 s apart.
        Thread.sleep(2500);
        until(() -> true, 200);
        assertEquals(held, progress(main));
        // The second click resumes the replay, which must reach the end.
        play.performClick();
        until(() -> progress(main) == max(main), 10000);
        // The target is back with its last recorded position
        until(() -> service.getAisMap().containsKey(CROSSING) && service.getAisMap().get(CROSSING).latitude > 0.0029, 5000);

        // Seeking back restarts the replay from that line
        SeekBar seek = main.findViewById(R.id.playSeekBar);
        // The move is wrapped in the listener's start and stop tracking calls, as a user drag
        // produces them.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seek);
        seek.setProgress(1);
        listener.onStopTrackingTouch(seek);
        // The progress first drops below the end, then runs back to it.
        until(() -> progress(main) < max(main), 5000);
        until(() -> progress(main) == max(main), 10000);
    }
}
