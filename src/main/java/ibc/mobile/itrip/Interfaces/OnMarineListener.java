package ibc.mobile.itrip.Interfaces;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.nmea.sentence.Sentence;

/**
 * Joins the NMEA and AIS callbacks. onAisRawData gets the raw input text, and onAisMessage gets
 * the parsed message for the same traffic.
 */
public interface OnMarineListener {

    // Gets triggered whenever a valid NMEA sentence has been read.
    void onNmeaSentence(Sentence sentence);

    // Gets triggered whenever raw AIS inpit has been read
    void onAisRawData(String nmeaRaw);

    // Gets triggered when AIS message has been read. Arguments are
    // target TalkerId as two char String and the AIS message as
    // AISMessage instance.
    void onAisMessage(String talkerId, AISMessage msg);

}
