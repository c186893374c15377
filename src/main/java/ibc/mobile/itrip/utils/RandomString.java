/*
 * Builds random strings of letters and digits: each character is drawn on its own, uniformly, from
 * the 62-character alphabet, using one SecureRandom shared by every call. Length 0 gives "".
 */
package ibc.mobile.itrip.utils;

import java.security.SecureRandom;

public class RandomString {

    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    // Cadena de length caracteres elegidos al azar entre letras y dígitos
    public static String getAlphaNumericString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHA_NUMERIC.charAt(RANDOM.nextInt(ALPHA_NUMERIC.length())));
        }
        return sb.toString();
    }
}
