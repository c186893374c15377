/*
 * Drives the waypoint dialog end to end under Robolectric. Every test first resets the app with
 * freshApp and sameAppFolders, then launches the main activity for one user. It opens the dialog
 * either from the marker tool or by long-pressing a stored waypoint's marker, presses the dialog's
 * buttons, and checks the results in the waypoint provider, the pictures folder, the map markers,
 * the share intent or the location service. Fragments, markers and photo results arrive
 * asynchronously, so every such step is guarded by waitFor with a timeout. The PoisTest helpers
 * insert and read waypoint rows and wait for the background backup to finish.
 */
package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import ibc.mobile.itrip.database.IbcProvider;
import ibc.mobile.itrip.dialogs.IconDialogFragment;
import ibc.mobile.itrip.dialogs.MarkerDialogFragment;
import ibc.mobile.itrip.services.LocationService;
import ibc.mobile.itrip.utils.Constants;
import ibc.mobile.itrip.utils.IconType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/** The waypoint dialog, as the map's marker tool and a long press on a waypoint open it. */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

    /**
     * Owner of every waypoint made here; the first test checks it lands in the owner column.
     */
    private static final String EMAIL = "skipper@mail.example";
    // The map opens here the first time (MapFragment's default position)
    private static final double LAT = -34.606, LON = -58.288;

    @Test
    public void markerToolSavesWaypointWithPhotoAndIcon() throws Exception {
        freshApp();
        sameAppFolders();
        // A closed local port means no backup upload can succeed, which is why the row is later
        // still marked for retry.
        useServer("http://127.0.0.1:" + closedPort());
        ITripActivity activity = launchMain(EMAIL);
        // The camera permission is granted before the photo button is pressed, so the button leads
        // straight to the capture intent that takePicture waits for.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MarkerDialogFragment dialog = openMarkerTool(activity);
        View v = dialog.getView();
        ((EditText) v.findViewById(R.id.nameView)).setText("Faro Norte");
        ((EditText) v.findViewById(R.id.notesView)).setText("luz blanca");

        v.findViewById(R.id.markIconButton).performClick();
        // The icon picker is a child fragment of the marker dialog, so it is looked up in the
        // dialog's own fragment manager under its tag.
        waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("fragment_icon_dialog") != null, 5000);
        IconDialogFragment icons = (IconDialogFragment) dialog.getChildFragmentManager().findFragmentByTag("fragment_icon_dialog");
        GridView grid = icons.getView().findViewById(R.id.iconGrid);
        int light = IconType.LIGHT.ordinal();
        // performItemClick needs the item's view, so the adapter builds it; LIGHT's ordinal serves
        // as both position and id, and the pick is stored as the text "light".
        grid.performItemClick(grid.getAdapter().getView(light, null, grid), light, light);

        v.findViewById(R.id.markPhotoButton).performClick();
        takePicture(activity);
        // The preview is only made visible once the camera answered RESULT_OK with a file written.
        assertEquals(View.VISIBLE, v.findViewById(R.id.photoPreView).getVisibility());

        v.findViewById(R.id.saveButton).performClick();
        // Saving closes the dialog, and the test waits for that before reading the provider.
        waitFor(() -> dialog(activity, "fragment_marker_dialog") == null, 5000);
        int id;
        // freshApp leaves the table empty, so exactly one row is expected, the one just saved.
        try (Cursor c = activity.getContentResolver().query(IbcProvider.WAYPOINT_URI,
                new String[]{"_id", "name", "notes", "icon", "imagefile", "latitude", "owner"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            id = c.getInt(0);
            assertEquals("Faro Norte", c.getString(1));
            assertEquals("luz blanca", c.getString(2));
            assertEquals("light", c.getString(3));
            // imagefile holds the bare name; the photo itself is that name plus ".jpg" in the
            // pictures folder.
            assertTrue(new File(Constants.PICTURES_FOLDER, c.getString(4) + ".jpg").isFile());
            // No coordinate was typed, so the waypoint takes the map's opening position.
            assertEquals(LAT, c.getDouble(5), 1e-7);
            assertEquals(EMAIL, c.getString(6));
        }
        // The marker is drawn asynchronously after the insert, so the test waits for it before
        // checking the backup.
        waitFor(() -> PoisTest.marker(activity, id) != null, 5000);
        // No server answered: it still waits for its backup
        PoisTest.backupEnded();
        // The retry column reads back as the string "1" because the upload to the closed port
        // failed.
        assertEquals("1", PoisTest.column(id, "retry"));
    }

    @Test
    public void longPressOnWaypointEditsItWithItsIcon() throws Exception {
        freshApp();
        sameAppFolders();
        useServer("http://127.0.0.1:" + closedPort());
        // 58°16'59.7"W, whose seconds round up into the minutes
        int id = PoisTest.insertPoi("Faro Norte", LAT, -58.28325, "light", EMAIL, 0);
        ITripActivity activity = launchMain(EMAIL);
        MarkerDialogFragment dialog = longPressWaypoint(activity, id);
        View v = dialog.getView();
        assertEquals("Faro Norte", ((EditText) v.findViewById(R.id.nameView)).getText().toString());
        // Degrees are zero-padded to three digits and minutes and seconds to two, giving "058 17
        // 00".
        assertEquals("058 17 00", ((EditText) v.findViewById(R.id.lonDegreesView)).getText() + " "
                + ((EditText) v.findViewById(R.id.lonMinutesView)).getText() + " " + ((EditText) v.findViewById(R.id.lonSecondsView)).getText());
        ImageButton icon = v.findViewById(R.id.markIconButton);
        assertNotNull("the stored icon is shown", icon.getDrawable());
        // The shadow records which drawable resource the button's image was created from, proving
        // the stored "light" icon was loaded.
        assertEquals(R.drawable.light, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // 34°36'22"S becomes 34°40'22"S as the minutes are typed: the map follows
        ((EditText) v.findViewById(R.id.latMinutesView)).setText("40");
        // The decimal field is recomputed from the DMS fields: 34 + 40/60 + 22/3600 = 34.67278,
        // negative for south.
        double typed = Double.parseDouble(((EditText) v.findViewById(R.id.latitudeView)).getText().toString());
        assertEquals(-(34 + 40 / 60.0 + 22 / 3600.0), typed, 1e-4);
        MapView map = activity.findViewById(R.id.mapView);
        // The map centre is moved to the typed latitude while the dialog is still open.
        assertEquals(typed, map.getModel().mapViewPosition.getCenter().latitude, 1e-6);
        ((EditText) v.findViewById(R.id.nameView)).setText("Faro Sur");
        v.findViewById(R.id.saveButton).performClick();

        // The update is read right after the click with no wait, so the save reaches the provider
        // before performClick returns.
        assertEquals("Faro Sur", PoisTest.column(id, "name"));
        assertEquals(typed, PoisTest.number(id, "latitude"), 1e-9);
        // The marker is redrawn at the new latitude, which is compared exactly against the double
        // the field parsed to.
        waitFor(() -> PoisTest.marker(activity, id) != null
                && PoisTest.marker(activity, id).getLatLong().latitude == typed, 5000);

        // Edited again in its name only, it stays where it is (to the 7 decimals it was stored with)
        waitFor(() -> dialog(activity, "fragment_marker_dialog") == null, 5000);
        // The dialog has to close first, so that the second long press opens a fresh one.
        View again = longPressWaypoint(activity, id).getView();
        ((EditText) again.findViewById(R.id.nameView)).setText("Faro Este");
        again.findViewById(R.id.saveButton).performClick();
        assertEquals("Faro Este", PoisTest.column(id, "name"));
        // A second save with untouched coordinates must not shift the latitude by re-parsing the
        // shown text.
        assertEquals(typed, PoisTest.number(id, "latitude"), 1e-9);
        // Waits for the background backup so it does not run past the end of the test.
        PoisTest.backupEnded();
    }

    @Test
    public void wrongCoordinateIsRefused() throws Exception {
        freshApp();
        sameAppFolders();
        useServer("http://127.0.0.1:" + closedPort());
        ITripActivity activity = launchMain(EMAIL);
        View v = openMarkerTool(activity).getView();
        EditText latDegrees = v.findViewById(R.id.latDegreesView);
        EditText latitude = v.findViewById(R.id.latitudeView);
        Editable typed = latDegrees.getText();
        // The text is replaced through the Editable, as typing does. The dialog refuses 95
        // degrees, reverts the field to "034", and leaves the decimal latitude at the map
        // position.
        typed.replace(0, typed.length(), "95");
        assertEquals("034", latDegrees.getText().toString());
        assertEquals(LAT, Double.parseDouble(latitude.getText().toString()), 1e-3);

        // The decimal field takes any number: such a waypoint is stored but never drawn
        latitude.setText("95.5");
        ((EditText) v.findViewById(R.id.nameView)).setText("Fuera");
        // The name is set so the save goes through; the 95.5 latitude is stored even though it is
        // out of range.
        v.findViewById(R.id.saveButton).performClick();
        PoisTest.backupEnded();
        try (Cursor c = activity.getContentResolver().query(IbcProvider.WAYPOINT_URI, new String[]{"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // A row exists, but no marker is drawn for an out-of-range latitude.
            assertNull(PoisTest.marker(activity, c.getInt(0)));
        }
    }

    @Test
    public void deleteRemovesWaypointPhotoAndMarker() throws Exception {
        freshApp();
        sameAppFolders();
        int id = PoisTest.insertPoi("Faro Norte", LAT, LON, "light", EMAIL, 0);
        // The photo is attached before launch, so the dialog opens with a preview to delete.
        File photo = storedPhoto(id);
        ITripActivity activity = launchMain(EMAIL);
        View v = longPressWaypoint(activity, id).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.photoPreView).getVisibility());
        v.findViewById(R.id.deleteButton).performClick();

        // column returns null once the row is gone.
        assertNull(PoisTest.column(id, "name"));
        // Deleting the waypoint also removes its JPEG from the pictures folder.
        assertFalse(photo.exists());
        waitFor(() -> PoisTest.marker(activity, id) == null, 5000);
    }

    @Test
    public void shareSendsTheWaypointWithItsPhoto() throws Exception {
        freshApp();
        sameAppFolders();
        int id = PoisTest.insertPoi("Faro Norte", LAT, LON, "light", EMAIL, 0);
        File photo = storedPhoto(id);
        ITripActivity activity = launchMain(EMAIL);
        longPressWaypoint(activity, id).getView().findViewById(R.id.sharePointButton).performClick();

        // A one-element array lets the lambda keep the intent it polled.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is named after a KMZ file in TMP_FOLDER, and the archive is opened to
        // check doc.kml inside it.
        try (ZipFile kmz = new ZipFile(new File(Constants.TMP_FOLDER, stream.getLastPathSegment()))) {
            String kml = new String(kmz.getInputStream(kmz.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(kml, kml.contains("<name>Faro Norte</name>"));
            // KML writes coordinates as longitude, latitude and altitude, hence LON before LAT and
            // a trailing 0.
            assertTrue(kml, kml.contains("<coordinates>" + LON + "," + LAT + ",0</coordinates>"));
            // The waypoint's photo is packed under files/ with its own file name.
            assertNotNull(kmz.getEntry("files/" + photo.getName()));
        }
    }

    @Test
    public void navigateLeadsToTheWaypointUntilStopped() throws Exception {
        freshApp();
        sameAppFolders();
        int id = PoisTest.insertPoi("Faro Norte", LAT, LON, "light", EMAIL, 0);
        ITripActivity activity = launchMain(EMAIL);
        LocationService service = boundService();
        View v = longPressWaypoint(activity, id).getView();
        v.findViewById(R.id.markNavStartButton).performClick();
        // Pressing start hands the waypoint id to the bound location service.
        waitFor(() -> Integer.valueOf(id).equals(service.getWptId()), 5000);

        // The fix is 0.1° of latitude south of the waypoint. With an earth radius of 6371 km that
        // is 6371000 × π/180 × 0.1 ≈ 11119 m, so the distance is checked within 50 m.
        ShadowLocationServices.fix(LAT - 0.1, LON, 3f, 0f);
        waitFor(() -> "Faro Norte".equals(service.getGoalWpt()), 5000);
        assertEquals(11119, service.getGoalDistance(), 50);

        // The same dialog view now offers stop; pressing it must end routing in the service.
        assertEquals(View.VISIBLE, v.findViewById(R.id.markNavStopButton).getVisibility());
        v.findViewById(R.id.markNavStopButton).performClick();
        assertFalse(service.isRouting());
    }

    // ---------------------------------------------------------------------------------- helpers

    static MarkerDialogFragment openMarkerTool(ITripActivity activity) {
        // Pressing the marker tool's layout opens the marker dialog under the tag
        // "fragment_marker_dialog".
        activity.findViewById(R.id.markerLayout).performClick();
        waitFor(() -> dialog(activity, "fragment_marker_dialog") != null, 5000);
        return (MarkerDialogFragment) dialog(activity, "fragment_marker_dialog");
    }

    /** Holds a finger on the waypoint's marker, as a user opens it for editing. */
    static MarkerDialogFragment longPressWaypoint(ITripActivity activity, int poiId) {
        // The waypoint's marker appears only after the map loads its points, so the test waits for
        // it before aiming the press.
        waitFor(() -> PoisTest.marker(activity, poiId) != null, 5000);
        MapView map = activity.findViewById(R.id.mapView);
        // The map frame is shown first, then the long press is placed at the marker's own
        // coordinates.
        mapFrameShown(map);
        longPressMap(map, PoisTest.marker(activity, poiId).getLatLong());
        waitFor(() -> dialog(activity, "fragment_marker_dialog") != null, 5000);
        return (MarkerDialogFragment) dialog(activity, "fragment_marker_dialog");
    }

    /** A photo taken earlier for this waypoint, where the app keeps them. */
    static File storedPhoto(int poiId) throws Exception {
        // The IMG_<id>.jpg name matches the imagefile value set below, which omits the extension.
        File photo = new File(Constants.PICTURES_FOLDER, "IMG_" + poiId + ".jpg");
        photo.getParentFile().mkdirs();
        // A blank 64×48 JPEG is written with the JVM's ImageIO, which is enough for the preview
        // and the KMZ.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ContentValues v = new ContentValues();
        v.put("imagefile", "IMG_" + poiId);
        // Only this waypoint's row is updated, addressed by appending its id to the provider URI.
        context().getContentResolver().update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + poiId), v, null, null);
        return photo;
    }

    /** Plays the device camera: writes a JPEG where the app asked and answers OK. */
    static void takePicture(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // Waits for the capture request and keeps it, since its output URI tells where the photo
        // must go.
        waitFor(() -> (asked[0] = shadow.getNextStartedActivityForResult()) != null, 5000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked[0].intent.getAction());
        Uri output = asked[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider's "temp" path is the app's files/Temp (res/xml paths)
        assertEquals("temp", output.getPathSegments().get(0));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", new File(activity.getFilesDir(), "Temp/" + output.getLastPathSegment()));
        // RESULT_OK is answered on the original intent, as the camera would after a photo.
        shadow.receiveResult(asked[0].intent, Activity.RESULT_OK, null);
        // A short pause so the result is handled before the caller checks the preview.
        waitFor(() -> true, 100);
    }
}
