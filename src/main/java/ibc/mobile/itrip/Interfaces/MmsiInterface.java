/*
 * Contract for any type that reports its MMSI as an int.
 */
package ibc.mobile.itrip.Interfaces;

public interface MmsiInterface {

    int getMmsi();

}
