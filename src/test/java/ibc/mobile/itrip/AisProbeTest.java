package ibc.mobile.itrip;

import static ibc.mobile.itrip.AppTestSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AisProbeTest {
    static String position(boolean own, int mmsi, double lat, double lon, double sogKnots, double cogDeg) {
        long[][] fields = {{1, 6}, {0, 2}, {mmsi, 30}, {0, 4}, {0x80, 8}, {Math.round(sogKnots * 10), 10}, {0, 1},
                {Math.round(lon * 600000), 28}, {Math.round(lat * 600000), 27}, {Math.round(cogDeg * 10), 12},
                {511, 9}, {60, 6}, {0, 2}, {0, 3}, {0, 1}, {0, 19}};
        StringBuilder bits = new StringBuilder(), payload = new StringBuilder();
        for (long[] f : fields) for (int i = (int) f[1] - 1; i >= 0; i--) bits.append((f[0] >> i & 1) == 1 ? '1' : '0');
        for (int i = 0; i < bits.length(); i += 6) {
            int v = Integer.parseInt(bits.substring(i, i + 6), 2);
            payload.append((char) (v < 40 ? v + 48 : v + 56));
        }
        String body = "AIVD" + (own ? "O" : "M") + ",1,1,,A," + payload + ",0";
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("!%s*%02X\r\n", body, sum);
    }

    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ITripActivity activity = launchMain("skipper@mail.example");
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(15000);
            activity.onGpsModeSelected(7, "127.0.0.1", Integer.toString(server.getLocalPort()), 0);
            java.net.Socket c = server.accept();
            c.getOutputStream().write((position(true, 224000001, 0, 0, 10, 0) + position(false, 224000002, 0, 0.1, 10, 270)).getBytes());
            c.getOutputStream().flush();
            java.lang.reflect.Field f = ITripActivity.class.getDeclaredField("mService");
            f.setAccessible(true);
            ibc.mobile.itrip.services.LocationService s = (ibc.mobile.itrip.services.LocationService) f.get(activity);
            waitFor(() -> s.getAisMap().containsKey(224000002), 10000);
            System.out.println("PROBE own " + s.getLatitude() + "," + s.getLongitude() + " mmsi " + ibc.mobile.itrip.services.LocationService.getMmsi() + " speed " + s.getSpeed());
            System.out.println("PROBE vessel " + s.getAisMap().get(224000002).longitude + " " + s.getAisMap().get(224000002).course);
            c.close();
        }
    }
}
