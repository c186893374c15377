package ibc.mobile.itrip.utils;

import java.math.BigDecimal;

public class LatLonFormat {

    /**
     * Pasa un decimal a grados y minutos con 3 decimales
     *
     * @param dd coordenada en decimal
     */
    public static String toGM (Double dd) {
        // The sign is dropped here and must be shown with the hemisphere helpers. For example,
        // 40.25 gives "40°15.0'".
        Double grados = Math.floor(Math.abs(dd));
        Double minutos = (Math.abs(dd)-grados) * 60;
        // BigDecimal of a double keeps its exact binary value before rounding half up to 3
        // decimals.
        BigDecimal mdround = new BigDecimal(minutos)
                .setScale(3, BigDecimal.ROUND_HALF_UP);
        return Integer.toString(grados.intValue()) + "°" + Double.toString(mdround
                .doubleValue()) + "'";
    }

    /**
     * Devuelve si es (S) o (N)
     *
     * @param dd coordenada en decimal
     */
    public static String getLatitudeHemisphere (Double dd) {
        return (dd < 0) ? "S" : "N";
    }

    /**
     * Devuelve si es (W) o (E)
     *
     * @param dd coordenada en decimal
     */
    public static String getLongitudeHemisphere (Double dd) {
        return (dd < 0) ? "W" : "E";
    }

    /**
     * Pasa un decimal a grados y minutos con segundos enteros
     *
     * @param dd coordenada en decimal
     */
    public static long[] toGMSArray (Double dd) {
        // For example, -3.5125 gives {3, 30, 45, 1}; the last slot is 1 for negative input and 0
        // otherwise.
        Double grados = Math.floor(Math.abs (dd));
        Double dm = (Math.abs(dd) - grados) * 60;
        Double minutos = Math.floor(dm);
        Double ds = (dm - minutos) * 60;
        Long segundos = Math.round(ds);
        // Seconds of 59.5 or more round to 60, which carries into the minutes, and 60 minutes
        // into the degrees.
        if (segundos == 60) { segundos = 0L; minutos++; }
        if (minutos == 60) { minutos = 0.0; grados++; }
        long latlon [] = new long [] { Math.round(grados), Math.round(minutos),
                segundos, (dd < 0) ? 1 : 0 };
        return latlon;
    }

    /**
     * Pasa un decimal a grados y minutos con decimales, en un array
     *
     * @param dd coordenada en decimal
     */
    public static double[] toGMArray (Double dd) {
        // For example, -3.5 gives {3.0, 30.0, 1.0}; the minutes keep their decimals.
        Double grados = Math.floor(Math.abs(dd));
        Double dm = (Math.abs(dd) - grados) * 60;
        double latLon [] = new double [] { grados, dm, (dd < 0) ? 1 : 0 };
        return latLon;
    }

    /**
     * Pasa un array de grados, minutos y segundos a decimal
     *
     * @param pos array de grados, minutos y segundos
     */
    public static double toDD(long[] pos) {
        // pos needs at least 4 entries in the order toGMSArray produces. For example, {3, 30, 0,
        // 1} gives -3.5.
        double dd = pos[0] + pos[1] / 60.0 + pos[2] / 3600.0;

        return (pos[3] == 1) ? -dd : dd;
    }

    /**
     * Pasa grados y minutos con decimales a decimales de grado
     *
     * @param degrees    grados
     * @param decMinutes minutos con decimales
     * @param hemis      1 si es Sur o Oeste, 0 si es Norte o Este
     */
    public static double toDD(double degrees, double decMinutes, int hemis) {
        // Signs are carried only by hemis. For example, 3, 30.0, 1 gives -3.5.
        if (degrees < 0 || decMinutes < 0 || hemis < 0 || hemis > 1) {
            throw new IllegalArgumentException("Valores inválidos");
        }
        double dd = degrees + decMinutes / 60;
        return hemis == 1 ? -dd : dd;
    }
}
