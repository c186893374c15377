package ibc.mobile.itrip.Interfaces;

import net.sf.marineapi.ais.message.AISMessage;

/**
 * Same callback as OnMarineListener.onAisMessage, for consumers that need only decoded AIS
 * messages.
 */
public interface OnAisMessageListener {

    // Gets triggered when AIS message has been read. Arguments are
    // target TalkerId as two char String and the AIS message as
    // AISMessage instance.
    void onAisMessage(String talkerId, AISMessage msg);

}
