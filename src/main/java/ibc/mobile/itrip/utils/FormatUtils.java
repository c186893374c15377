package ibc.mobile.itrip.utils;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.Locale;

public final class FormatUtils {
	
	public static String formatBearing(double value) {
		// Impresión de Demora
		String bearingTxt = "";
		// 511 and negative values give an empty string.
		if (value != 511.0 && value >= 0) {
			bearingTxt = Integer.toString((int) Math.round(value)) + "\u00B0"; // Muestra en Grados
		}
		return bearingTxt;
	}
	
	public static String formatDistance(double value, String unit) {
		// Impresión de Distancia
		String distanceTxt= "";
		// Double.MAX_VALUE and negative values give an empty string.
		if (value != Double.MAX_VALUE && value >= 0) {
			if (unit.equals("KN")) {
				// 1852 m per nautical mile: 2500 m gives 1.3499, which prints as "1.3nm".
				if (value < 1852.0) {
					// Muestra en Metros: 4 digitos
					distanceTxt = Integer.toString((int) Math.round(value)) + "m";
				} else {
					// Muestra en Millas nauticas: nn,n -> c/1 decimal
					java.math.BigDecimal valor = new java.math.BigDecimal(value / 1852.0);
					distanceTxt = valor.setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "nm";
				}
			} else {
				if (value < 1000.0) {
					// Muestra en Metros
					distanceTxt = Integer.toString((int) Math.round(value)) + "m";
				} else {
					// Muestra en Kilómetros: nn,n -> c/1 decimal
					java.math.BigDecimal valor = new java.math.BigDecimal(value / 1000.0);
					distanceTxt = valor.setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "km";
				}
			}
		}
		return distanceTxt;
	}
	
	public static String formatSpeed(double value, String unit) {
		// Impresión de Velocidad en Nudos o KmH
		String speedTxt = "";
		if (value != Double.MAX_VALUE && value >= 0) {
			if (unit.equals("KN")) {
				// Muestra en velocidad (KN): n,n -> c/1 decimal
				java.math.BigDecimal valor = new java.math.BigDecimal(value);
				speedTxt = valor.setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "kn";
			} else {
				// Muestra en velocidad (KmH): n,n -> c/1 decimal
				java.math.BigDecimal valor = new java.math.BigDecimal((value * 1852.0) / 1000.0);
				speedTxt = valor.setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "km/h";
			}
		}
		return speedTxt;
	}
	
	/**
	 * The input is read as hours with a fraction, and the minutes and seconds are truncated. 1.5
	 * gives "01:30:00". The 1e-9 takes up the floating-point error that leaves a whole number
	 * just below itself (1.2 gives 11.999999999999993 minutes), so 1.2 gives "01:12:00".
	 */
	public static String secondsToHMS(double time) {
		long hs = (long)time;
		double decmin = (time-hs)*60;
		long min = (long)(decmin+1e-9);
		double decseg = (decmin-min)*60;
		long seg = (long)(decseg+1e-9);
		return String.format("%02d",(int)hs)+":"+String.format("%02d",(int)min)+":"+String.format("%02d",(int)seg);
	}
	
	/**
	 * Strips accents, then replaces anything other than letters, digits, '-', '_' and '.' with
	 * '_'. For example, "Ruta Año 1.gpx" gives "Ruta_Ano_1.gpx".
	 */
	public static String sanitizeFileName(String str) {
		return Normalizer.normalize(str, Normalizer.Form.NFD)
				.replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
				.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
	}

	// alreadyText: texto a mostrar cuando tcpa < 0
	public static String formatTcpa(double tcpaSeconds, String alreadyText) {
		if (tcpaSeconds < 0) return alreadyText;
		// Rounds to whole seconds, and hours are not capped at 24. For example, 3725.4 gives
		// "01:02:05".
		long t = Math.round(tcpaSeconds);
		long h = t / 3600;
		long m = (t % 3600) / 60;
		long s = t % 60;
		return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
	}

}
