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

    /**
     * Complementary colour: each of red, green and blue becomes 255 minus its value, alpha is kept.
     * For example, 0xB30000FF gives 0xB3FFFF00.
     */
    public static int getComplimentColor(int color) {
        return (color & 0xFF000000) | (~color & 0x00FFFFFF);
    }
}
