package ibc.mobile.itrip.Interfaces;

import net.sf.marineapi.nmea.sentence.Sentence;

/**
 * Same callback as OnMarineListener.onNmeaSentence, for consumers that need only sentences.
 */
public interface OnNmeaSentenceListener {

    // Gets triggered whenever a valid NMEA sentence has been read.
    void onNmeaSentence(Sentence sentence);

}
