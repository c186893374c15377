package ibc.mobile.itrip.parsers;

import java.util.EventObject;

/**
* NmeaLocationEvent, evento de cambio de ubicación
* El NmeaLocationListener recibe este objeto en onNmeaLocationChange
*/
public class NmeaLocationEvent extends EventObject {

	/**
	 * Only the source object is held. The event itself stores no location data.
	 */
	public NmeaLocationEvent(Object source) {
		super(source);
	}
}
