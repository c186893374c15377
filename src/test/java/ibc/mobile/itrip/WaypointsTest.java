package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.dialogs.IconDialogFragment;
import ibc.mobile.itrip.dialogs.MarkerDialogFragment;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.utils.IconType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The waypoint dialog, as the map's marker tool and a long press on a waypoint open it. */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

    private static final String EMAIL = "skipper@mail.example";

    @Test
    public void markerToolSavesWaypointWithPhotoAndIcon() throws Exception {
        ITripActivity activity = launchMain(EMAIL);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MarkerDialogFragment dialog = openMarkerTool(activity);
        View v = dialog.getView();
        ((EditText) v.findViewById(R.id.nameView)).setText("Faro Norte");
        ((EditText) v.findViewById(R.id.notesView)).setText("luz blanca");

        v.findViewById(R.id.markIconButton).performClick();
        waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("fragment_icon_dialog") != null, 5000);
        IconDialogFragment icons = (IconDialogFragment) dialog.getChildFragmentManager().findFragmentByTag("fragment_icon_dialog");
        GridView grid = icons.getView().findViewById(R.id.iconGrid);
        int light = IconType.LIGHT.ordinal();
        grid.performItemClick(grid.getAdapter().getView(light, null, grid), light, light);

        v.findViewById(R.id.markPhotoButton).performClick();
        takePicture(activity);
        assertEquals(View.VISIBLE, v.findViewById(R.id.photoPreView).getVisibility());

        v.findViewById(R.id.saveButton).performClick();
        waitFor(() -> dialog(activity, "fragment_marker_dialog") == null, 5000);
        try (Cursor c = activity.getContentResolver().query(IbcProvider.WAYPOINT_URI,
                new String[]{"_id", "name", "notes", "icon", "imagefile", "showing"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Faro Norte", c.getString(1));
            assertEquals("luz blanca", c.getString(2));
            assertEquals("light", c.getString(3));
            assertTrue(new File(Constants.PICTURES_FOLDER, c.getString(4) + ".jpg").isFile());
            assertEquals(1, c.getInt(5));
        }
    }

    static MarkerDialogFragment openMarkerTool(ITripActivity activity) {
        activity.findViewById(R.id.markerLayout).performClick();
        waitFor(() -> dialog(activity, "fragment_marker_dialog") != null, 5000);
        return (MarkerDialogFragment) dialog(activity, "fragment_marker_dialog");
    }

    /** Plays the device camera: writes a JPEG where the app asked and answers OK. */
    static void takePicture(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (asked[0] = shadow.getNextStartedActivityForResult()) != null, 5000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked[0].intent.getAction());
        Uri output = asked[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The provider's "temp" path is the app's files/Temp (res/xml paths)
        assertEquals("temp", output.getPathSegments().get(0));
        javax.imageio.ImageIO.write(image, "jpg", new File(activity.getFilesDir(), "Temp/" + output.getLastPathSegment()));
        shadow.receiveResult(asked[0].intent, Activity.RESULT_OK, null);
        waitFor(() -> true, 100);
    }
}
