package ibc.mobile.itrip;

import java.util.Locale;

/**
 * What an AIS receiver sends, encoded by the ITU-R M.1371 rules: AIVDM/AIVDO sentences
 * (position reports 1 and 18, static data 5 in two fragments, aid to navigation 21) and an
 * NMEA RMC from the receiver's own GPS, each line ending in CRLF.
 */
final class AisFeed {

    private AisFeed() {
    }

    /** Class A position report (type 1). */
    static String type1(String talker, int mmsi, double lat, double lon, double sogKn, double cogDeg, int heading) {
        Bits b = new Bits().u(6, 1).u(2, 0).u(30, mmsi).u(4, 0).s(8, -128).u(10, Math.round(sogKn * 10)).u(1, 1)
                .s(28, Math.round(lon * 600000)).s(27, Math.round(lat * 600000)).u(12, Math.round(cogDeg * 10))
                .u(9, heading).u(6, 30).u(2, 0).u(3, 0).u(1, 0).u(19, 0);
        return sentence(talker, 1, 1, "", b.payload(), b.fill());
    }

    /** Class B position report (type 18). */
    static String type18(int mmsi, double lat, double lon, double sogKn, double cogDeg) {
        Bits b = new Bits().u(6, 18).u(2, 0).u(30, mmsi).u(8, 0).u(10, Math.round(sogKn * 10)).u(1, 1)
                .s(28, Math.round(lon * 600000)).s(27, Math.round(lat * 600000)).u(12, Math.round(cogDeg * 10))
                .u(9, 511).u(6, 30).u(2, 0).u(1, 1).u(1, 0).u(1, 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).u(20, 0);
        return sentence("AIVDM", 1, 1, "", b.payload(), b.fill());
    }

    /** Static and voyage data (type 5), sent as two fragments of one message. */
    static String type5(int mmsi, String callSign, String name, int shipType, int bow, int stern, int port, int starboard) {
        Bits b = new Bits().u(6, 5).u(2, 0).u(30, mmsi).u(2, 0).u(30, 9000001).t(7, callSign).t(20, name).u(8, shipType)
                .u(9, bow).u(9, stern).u(6, port).u(6, starboard).u(4, 1).u(4, 6).u(5, 15).u(5, 12).u(6, 30).u(8, 42)
                .t(20, "VALENCIA").u(1, 0).u(1, 0);
        String payload = b.payload();
        return sentence("AIVDM", 2, 1, "3", payload.substring(0, 60), 0)
                + sentence("AIVDM", 2, 2, "3", payload.substring(60), b.fill());
    }

    /** Aid to navigation report (type 21). */
    static String type21(int mmsi, int aidType, String name, double lat, double lon, boolean virtual) {
        Bits b = new Bits().u(6, 21).u(2, 0).u(30, mmsi).u(5, aidType).t(20, name).u(1, 1)
                .s(28, Math.round(lon * 600000)).s(27, Math.round(lat * 600000)).u(9, 0).u(9, 0).u(6, 0).u(6, 0)
                .u(4, 1).u(6, 30).u(1, 0).u(8, 0).u(1, 0).u(1, virtual ? 1 : 0).u(1, 0).u(1, 0);
        return sentence("AIVDM", 1, 1, "", b.payload(), b.fill());
    }

    /** A GPS fix as the receiver's own NMEA output gives it (RMC). */
    static String rmc(double lat, double lon, double sogKn, double cogDeg) {
        String body = String.format(Locale.US, "GPRMC,120000.00,A,%02d%08.5f,%s,%03d%08.5f,%s,%.1f,%.1f,010124,,,A",
                (int) Math.abs(lat), (Math.abs(lat) % 1) * 60, lat < 0 ? "S" : "N",
                (int) Math.abs(lon), (Math.abs(lon) % 1) * 60, lon < 0 ? "W" : "E", sogKn, cogDeg);
        return "$" + body + "*" + checksum(body) + "\r\n";
    }

    /** A sentence with a valid checksum whose payload is too short for a position report. */
    static String truncated(int mmsi) {
        Bits b = new Bits().u(6, 1).u(2, 0).u(30, mmsi);
        return sentence("AIVDM", 1, 1, "", b.payload(), b.fill());
    }

    private static String sentence(String talker, int count, int number, String seq, String payload, int fill) {
        String body = talker + "," + count + "," + number + "," + seq + ",A," + payload + "," + fill;
        return "!" + body + "*" + checksum(body) + "\r\n";
    }

    private static String checksum(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("%02X", sum);
    }

    private static final class Bits {
        private final StringBuilder bits = new StringBuilder();

        Bits u(int width, long value) {
            for (int i = width - 1; i >= 0; i--) bits.append(((value >> i) & 1) == 1 ? '1' : '0');
            return this;
        }

        Bits s(int width, long value) {
            return u(width, value & ((1L << width) - 1));
        }

        /** Text in AIS 6-bit ASCII, padded with '@'. */
        Bits t(int chars, String text) {
            String upper = text.toUpperCase(Locale.ROOT);
            for (int i = 0; i < chars; i++) {
                char c = i < upper.length() ? upper.charAt(i) : '@';
                u(6, c >= 64 ? c - 64 : c);
            }
            return this;
        }

        int fill() {
            return (6 - bits.length() % 6) % 6;
        }

        String payload() {
            StringBuilder padded = new StringBuilder(bits);
            for (int i = 0; i < fill(); i++) padded.append('0');
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < padded.length(); i += 6) {
                int v = Integer.parseInt(padded.substring(i, i + 6), 2);
                out.append((char) (v < 40 ? v + 48 : v + 56));
            }
            return out.toString();
        }
    }
}
