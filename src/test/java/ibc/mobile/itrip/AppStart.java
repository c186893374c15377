/*
 * Starts the app from its launcher activity against the -Dserver_url server, or an unreachable
 * local port when none is given. It then answers the permission and account questions, waits for a
 * fragment, and prints the texts of the activity window and of each shown dialog.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run by tools/start.sh (not part of the test suite): the manifest's launcher
 * activity in Robolectric, with the servers at -Dserver_url, printing what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server_url", "");
        useServer(server.isEmpty() ? "http://127.0.0.1:" + closedPort() : server);
        FragmentActivity activity = (FragmentActivity) launchFromLauncher().get();
        answerStart(activity, System.getProperty("email", "skipper@mail.example"));
        // Idles the main looper for up to 20 seconds until any fragment is attached, and fails
        // with an AssertionError otherwise.
        waitFor(() -> !activity.getSupportFragmentManager().getFragments().isEmpty(), 20000);

        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        System.out.print(texts(activity.getWindow().getDecorView()));
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A dialog lives in its own window, outside the activity's decor view, so its texts
            // are read separately; a null dialog is skipped.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                System.out.println("=== dialog " + f.getTag() + " ===");
                System.out.print(texts(((DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
        }
    }
}
