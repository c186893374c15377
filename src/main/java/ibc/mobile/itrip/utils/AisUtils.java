package ibc.mobile.itrip.utils;

public class AisUtils {

    //AIS mode
    public enum AISMode {
        DEVICE_AIS,
        DEVICE_AIS_GPS_IN,
        SHIP_AIS
    }

    // Interprets the coordinate (in 1/10000 minute units) as two's complement when its
    // binary form has exactly numChars bits; otherwise the coordinate is returned unchanged
    static public Double getAISCoordinate(double coord, int numChars) {

        Double result = 0.0, douCoord;
        // 600000 = 60 minutes * 10000 turns degrees into 1/10000-minute units. intValue drops the
        // fraction.
        douCoord = coord * 600000;

        // toBinaryString writes no leading zeros. So a positive value has exactly numChars digits
        // only when the top bit of the numChars-bit field is set.
        String myString = Integer.toBinaryString(douCoord.intValue());

        if (myString.length() == numChars) {

            String str0 = myString.substring(0, 1);
            String strN = myString.substring(1);
            if (str0.equals("1")) {
                char[] strNArray = strN.toCharArray();
                for (int l = 0; l < strNArray.length; l++) {
                    if (strNArray[l] == '0')
                        strNArray[l] = '1';
                    else if (strNArray[l] == '1')
                        strNArray[l] = '0';
                }
                // Inverting the low bits and adding 1 gives the magnitude of the negative value.
                // For numChars 28 and a raw value of 2^27, this gives 134217728, and the result is
                // -134217728 / 10000 / 60 ≈ -223.696 degrees.
                Integer myInt = Integer.parseInt(new String(strNArray), 2) + Integer.parseInt("1", 2);
                result = (-myInt / 10000.0) / 60.0;
            } else if (str0.equals("0")) {
                result = coord;
            }
        } else {
            result = coord;
        }
        return result;
    }

    // Interprets the coordinate (in 1/10000 minute units) as two's complement of the int's own
    // 32 bits
    static public Double getAISCoordinate(double coord) {

        Double result = 0.0, douCoord;
        douCoord = coord * 600000;
        String myString = Integer.toBinaryString(douCoord.intValue());

        // toBinaryString writes no leading zeros, so only a negative int has all 32 digits with a
        // leading '1'. Every other value is returned unchanged.
        String str0 = myString.substring(0, 1);
        String strN = myString.substring(1);
        if (str0.equals("1") && myString.length() == Integer.SIZE) {
            char[] strNArray = strN.toCharArray();
            for (int l = 0; l < strNArray.length; l++) {
                if (strNArray[l] == '0')
                    strNArray[l] = '1';
                else if (strNArray[l] == '1')
                    strNArray[l] = '0';
            }
            Integer myInt = Integer.parseInt(new String(strNArray), 2) + Integer.parseInt("1", 2);
            result = (-myInt / 10000.0) / 60.0;
        } else {
            result = coord;
        }
        return result;
    }

    // Decodes an AIS rate of turn; the special values 128, -127 and 127 yield 0
    static public int getDecodedRot(double rot) {

        int rot_decoded = 180;

        double rot_raw = rot;
        if (rot_raw != 0) {
            if (rot_raw == 128.0 || rot_raw == -127.0 || rot_raw == 127.0) {
                rot_decoded = 0;
            } else {
                double rot_value = Math.pow((rot_raw / 4.733), 2.0);
                if (rot_raw < 0) {
                    rot_value = -rot_value;
                }
                rot_decoded = (int) Math.round(rot_value);
            }
        } else {
            rot_decoded = (int) rot_raw;
        }

        return rot_decoded;
    }

    /**
     * This is the inverse of getDecodedRot for non-negative rates: 100 gives 47.33. A negative
     * input gives NaN from Math.sqrt.
     */
    static public double encodeRot(double sensorRot) {
        return Math.sqrt(sensorRot) * 4.733;
    }


}
