package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startWithoutServerShowsNoConnection() throws Exception {
        useServer("http://127.0.0.1:" + closedPort());
        AppCompatActivity splash = (AppCompatActivity) launchFromLauncher().get();
        assertTrue(splash instanceof SplashActivity);
        answerStart(splash, "skipper@mail.example");

        // The message dialog only appears once the app's call has failed, so the test polls for up
        // to 20 seconds before it reads the dialog's texts.
        waitFor(() -> dialog(splash, "fragment_message_dialog") != null, 20000);
        String shown = texts(dialog(splash, "fragment_message_dialog").getDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains(splash.getString(R.string.title_register_no_connection)));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.continueButton).getVisibility());
    }
}
