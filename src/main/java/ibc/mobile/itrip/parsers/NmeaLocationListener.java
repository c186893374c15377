/*
 * Callback interface notified with an NmeaLocationEvent when the NMEA location changes.
 */
package ibc.mobile.itrip.parsers;

import java.util.EventListener;

public interface NmeaLocationListener extends EventListener {
	void onNmeaLocationChange(NmeaLocationEvent e);
}
