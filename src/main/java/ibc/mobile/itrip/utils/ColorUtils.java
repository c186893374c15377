package ibc.mobile.itrip.utils;

public class ColorUtils {

    /**
     * For example, 0xFF3366CC gives "#3366CC". colorToHexWithAlpha gives "#FF3366CC".
     */
    public static String colorToHex(int color) {
        // Ignorar el componente alfa usando una máscara
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static String colorToHexWithAlpha(int color) {
        // Incluir el componente alfa
        return String.format("#%08X", (color));
    }
}
