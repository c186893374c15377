/*
 * Robolectric tests of the start-up licence check, run against a StandInServer whose data folder
 * holds the account, device and download files each test writes first. Each test launches the app
 * from the launcher, answers the start with an e-mail, waits for a dialog by its fragment tag and
 * then drives its buttons. The tests assert on the dialog texts and on the files the server keeps,
 * so the app's requests are checked by what they leave on disk. setUp must run freshApp before
 * useServer so that the server address is set on a clean app.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/** The licence answers at the start and what the user does with them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Fragment tag of the dialog shown when the licence answer says the e-mail has no account; it
     * also holds the register form.
     */
    private static final String NOT_REGISTERED = "fragment_not_registered_dialog";
    /**
     * Fragment tag of the plain message dialog that ends most licence paths and is read for its
     * text.
     */
    private static final String MESSAGE = "fragment_message_dialog";

    /**
     * A new empty folder for each test, used as the server's data folder so no account or device
     * file carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in startServer and stopped in stopServer, so each test gets its own server on its
     * own port.
     */
    private StandInServer server;
    /**
     * Root of the server's files; paths such as users/<email>.json and
     * devices/<email>/<serial>.json are resolved against it.
     */
    private Path data;

    @Before
    public void startServer() throws Exception {
        // The app is reset before the server address is set, so the address set next is not lost
        // to the reset.
        freshApp();
        data = tmp.getRoot().toPath();
        // Port 0 is asked for and the real port is read back with port(), so tests never clash on
        // a fixed port.
        server = StandInServer.start(0, data);
        useServer("http://127.0.0.1:" + server.port());
    }

    @After
    public void stopServer() {
        // Runs after every test, also a failing one, so the server's port and threads are
        // released.
        server.stop();
    }

    /**
     * Launches the app the way the launcher does and answers the start with this e-mail; the
     * returned splash activity hosts all the licence dialogs.
     */
    private FragmentActivity start(String email) throws Exception {
        FragmentActivity splash = (FragmentActivity) launchFromLauncher().get();
        answerStart(splash, email);
        return splash;
    }

    /**
     * Polls for up to 20 s until the tagged dialog fragment exists, has a dialog and shows it; all
     * three checks are needed because the fragment is added before its dialog is built and shown.
     */
    private static AlertDialog shown(FragmentActivity activity, String tag) {
        waitFor(() -> dialog(activity, tag) != null && dialog(activity, tag).getDialog() != null
                && dialog(activity, tag).getDialog().isShowing(), 20000);
        return (AlertDialog) dialog(activity, tag).getDialog();
    }

    /**
     * All the texts of the shown dialog's view tree, as the texts helper joins them, so assertions
     * can search them for a name or a title.
     */
    private static String shownText(FragmentActivity activity, String tag) {
        return texts(shown(activity, tag).getWindow().getDecorView());
    }

    /**
     * Creates the missing parent folders first, so a test can write devices/<email>/<serial>.json
     * into a folder that does not exist yet.
     */
    private void write(String path, String text) throws Exception {
        Files.createDirectories(data.resolve(path).getParent());
        Files.writeString(data.resolve(path), text);
    }

    /**
     * Empty text when the server holds no file for this e-mail, which lets a test assert that
     * nothing was stored.
     */
    private String user(String email) throws Exception {
        Path file = data.resolve("users/" + email + ".json");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void unknownEmailIsAskedToRegisterAndAnotherAccountIsToldToWait() throws Exception {
        // Only this account has a record on the server; the e-mail answered next has none, so the
        // not-registered dialog must show it.
        write("users/ana@mail.example.json", "{\"email\":\"ana@mail.example\",\"nombre\":\"Ana\"}");
        FragmentActivity splash = start("new@mail.example");
        assertTrue(shownText(splash, NOT_REGISTERED).contains("new@mail.example"));

        // "select e-mail": the account picker again, and the licence call for the picked account
        shown(splash, NOT_REGISTERED).findViewById(R.id.selectEmailButton).performClick();
        // Answers the account picker that the select-e-mail button opened again, this time with
        // the account the server knows.
        answerStart(splash, "ana@mail.example");
        String message = shownText(splash, MESSAGE);
        // The message starts with the account's stored name, a comma and the in-process title.
        assertTrue(message, message.contains("Ana, " + splash.getString(R.string.title_register_in_process)));
        // The continue button stays hidden, so the start does not go on while the account waits.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.continueButton).getVisibility());
    }

    @Test
    public void registerNeedsNameAndPhoneThenPostsTheForm() throws Exception {
        FragmentActivity splash = start("luis@mail.example");
        AlertDialog form = shown(splash, NOT_REGISTERED);
        type(form, R.id.nameView, "Luis");
        // Only the name is filled, so this press must be refused.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition holds at once; after this pass the form must still be open, since a closed
        // form would mean the empty phone was accepted.
        waitFor(() -> true, 300);
        assertTrue("an empty phone is refused", form.isShowing());
        // Nothing reached the server, so the refused form sent no request.
        assertEquals("", user("luis@mail.example"));

        type(form, R.id.phoneView, "555-0101");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String message = shownText(splash, MESSAGE);
        // The success message starts with the typed name, a comma and the success title.
        assertTrue(message, message.contains("Luis, " + splash.getString(R.string.title_register_success)));
        String stored = user("luis@mail.example");
        // The stored record keeps the phone as typed and marks the request as a registration.
        assertTrue(stored, stored.contains("\"telefono\":\"555-0101\"") && stored.contains("\"request\":\"register\""));
    }

    @Test
    public void alreadyUserMovesTheRegistrationToThisEmail() throws Exception {
        FragmentActivity splash = start("moved@mail.example");
        AlertDialog form = shown(splash, NOT_REGISTERED);
        type(form, R.id.nameView, "Eva");
        type(form, R.id.phoneView, "555-0102");
        ((RadioButton) form.findViewById(R.id.imAlreadyUserRadio)).setChecked(true);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String message = shownText(splash, MESSAGE);
        assertTrue(message, message.contains("Eva, " + splash.getString(R.string.title_register_change_email_success)));
        // The server's record for the new e-mail is marked with the change-email request, not the
        // register one.
        assertTrue(user("moved@mail.example").contains("\"request\":\"change-email\""));
    }

    @Test
    public void fullQuotaDeactivatesTheChosenDevice() throws Exception {
        // A quota of 2 with two device files already stored makes the account full, so the quota
        // dialog appears instead of the start going on.
        write("users/fleet@mail.example.json", "{\"email\":\"fleet@mail.example\",\"nombre\":\"Flota\",\"quota\":2}");
        write("devices/fleet@mail.example/AAA111.json", "{\"manufacturer\":\"Acme\",\"model\":\"One\",\"serial\":\"AAA111\"}");
        write("devices/fleet@mail.example/BBB222.json", "{\"manufacturer\":\"Acme\",\"model\":\"Two\",\"serial\":\"BBB222\"}");
        FragmentActivity splash = start("fleet@mail.example");
        AlertDialog quota = shown(splash, "fragment_quota_full_dialog");
        Spinner devices = quota.findViewById(R.id.deviceSpinner);
        // Three rows for two devices: position 0 is the placeholder row and positions 1 and 2 are
        // the stored devices.
        assertEquals(3, devices.getCount());
        assertEquals("BBB222", ((ibc.mobile.itrip.pojo.Device) devices.getItemAtPosition(2)).getSerial());

        // The placeholder is still selected, so this press must leave the dialog open.
        quota.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the placeholder row is refused", quota.isShowing());

        // Picks the device at position 2, whose serial was just checked.
        devices.setSelection(2);
        quota.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String message = shownText(splash, MESSAGE);
        assertTrue(message, message.contains("Flota, " + splash.getString(R.string.title_register_in_process)));
        // Only the chosen device's file is removed from the server; the other device keeps its
        // place in the quota.
        assertFalse(Files.exists(data.resolve("devices/fleet@mail.example/BBB222.json")));
        assertTrue(Files.exists(data.resolve("devices/fleet@mail.example/AAA111.json")));
        // After a deactivation the start goes on, in contrast to closing the dialog, where the
        // activity finishes.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void quotaDialogClosedAfterTheUserCameBackEndsTheStart() throws Exception {
        // A quota of 1 with one stored device fills the account, so the quota dialog shows at
        // once.
        write("users/fleet@mail.example.json", "{\"email\":\"fleet@mail.example\",\"nombre\":\"Flota\",\"quota\":1}");
        write("devices/fleet@mail.example/AAA111.json", "{\"manufacturer\":\"Acme\",\"model\":\"One\",\"serial\":\"AAA111\"}");
        ActivityController<? extends Activity> controller = launchFromLauncher();
        FragmentActivity splash = (FragmentActivity) controller.get();
        answerStart(splash, "fleet@mail.example");
        AlertDialog quota = shown(splash, "fragment_quota_full_dialog");

        // Another app in front for a while, then back to this one (not recreated)
        controller.pause().stop().saveInstanceState(new Bundle()).start().resume();
        // Cancelling the dialog once the activity has been stopped and resumed, not recreated,
        // must end the start and finish the activity.
        quota.cancel();
        waitFor(() -> true, 100);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        // The empty user file makes the licence call fail, and that failure path is where the app
        // looks for a newer package on the server.
        write("users/old@mail.example.json", ""); // a damaged account: the licence call gets an error answer
        // 300,000 bytes from a Random seeded with 7, so the content is the same in every run and
        // the download can be compared byte for byte.
        byte[] apk = new byte[300_000];
        new java.util.Random(7).nextBytes(apk);
        Files.createDirectories(data.resolve("downloads/release"));
        Files.write(data.resolve("downloads/release/ITrip_11_2026_00.apk"), apk);
        FragmentActivity splash = start("old@mail.example");

        AlertDialog offer = shown(splash, "fragment_download_package_dialog");
        // The offer names the part of the file name that the server lists for this package.
        assertTrue(texts(offer.getWindow().getDecorView()).contains("11_2026_00"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog install = shown(splash, SplashActivity.CONFIRM_INSTALL_DIALOG_TAG);
        // The download is expected under the app's external downloads folder, keeping the file
        // name it had on the server.
        java.io.File downloaded = new java.io.File(splash.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ITrip_11_2026_00.apk");
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(downloaded.toPath())));
        boolean done = false;
        // Scans every notification posted, since the download may post others, and looks for the
        // one whose text reports a finished download.
        for (Notification n : shadowOf((NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            done |= "La Actualización se ha descargado correctamente.".equals(n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue("download notification", done);

        // Accepting the install dialog must end in an install intent, but other activities start
        // first, so the started intents are drained in a loop.
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] prompt = new Intent[1];
        waitFor(() -> { // past the account picker and the permission request
            // Takes started intents one by one until an install-package intent is found or none
            // are left, keeping the first match in prompt[0].
            for (Intent i = shadowOf(splash).getNextStartedActivity(); i != null && prompt[0] == null; i = shadowOf(splash).getNextStartedActivity()) {
                if (Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())) prompt[0] = i;
            }
            return prompt[0] != null;
        }, 5000);
        // The file is handed over through the app's content provider under its downloads path, not
        // as a file path.
        assertEquals("content://ibc.mobile.itrip.provider/downloads/ITrip_11_2026_00.apk", prompt[0].getDataString());
        // The intent carries the standard Android package archive type so the system installer
        // accepts it.
        assertEquals("application/vnd.android.package-archive", prompt[0].getType());
    }

    @Test
    public void declinedUpdateGoesOnWithTheStart() throws Exception {
        write("users/old@mail.example.json", "");
        Files.createDirectories(data.resolve("downloads/release"));
        // A small package file is enough here because it is never downloaded: the offer is
        // declined.
        Files.write(data.resolve("downloads/release/ITrip_01_2027.apk"), new byte[10]);
        FragmentActivity splash = start("old@mail.example");

        shown(splash, "fragment_download_package_dialog").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining goes on with the start, which then shows the no-connection message that the
        // failed licence call led to.
        assertTrue(shownText(splash, MESSAGE).contains(splash.getString(R.string.title_register_no_connection)));
    }
}
