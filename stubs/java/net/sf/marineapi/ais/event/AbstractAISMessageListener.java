/*
 * Stand-in for marineapi's AbstractAISMessageListener, in the form the app's AIS managers were
 * written against (not served: Maven Central's marineapi 0.12.0 has no onAISMessage and passes no
 * AIS line to DataListener.dataRead). This class shadows the library's own class of the same name.
 * Each complete AIS message goes to onAISMessage with its sentence id ("VDM" own receiver, "VDO"
 * own vessel) and to onMessage; each AIS sentence read is also handed, as raw text, to dataRead
 * when the listener is a DataListener, which the managers use for the raw AIS log.
 */
package net.sf.marineapi.ais.event;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.ais.parser.AISMessageFactory;
import net.sf.marineapi.nmea.event.AbstractSentenceListener;
import net.sf.marineapi.nmea.io.DataListener;
import net.sf.marineapi.nmea.sentence.AISSentence;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAISMessageListener<T extends AISMessage> extends AbstractSentenceListener<AISSentence> {

    private final List<AISSentence> fragments = new ArrayList<>();

    public AbstractAISMessageListener() {
        super(AISSentence.class);
    }

    @Override
    public void sentenceRead(AISSentence sentence) {
        if (this instanceof DataListener) {
            ((DataListener) this).dataRead(sentence.toSentence());
        }
        if (sentence.isFirstFragment()) {
            fragments.clear();
        } else if (fragments.isEmpty() || !fragments.get(fragments.size() - 1).isPartOfMessage(sentence)) {
            fragments.clear();
            return;
        }
        fragments.add(sentence);
        if (!sentence.isLastFragment()) {
            return;
        }
        AISSentence[] parts = fragments.toArray(new AISSentence[0]);
        fragments.clear();
        try {
            @SuppressWarnings("unchecked")
            T message = (T) AISMessageFactory.getInstance().create(parts);
            onAISMessage(sentence.getSentenceId(), message);
            onMessage(message);
        } catch (RuntimeException e) {
            // an unsupported or malformed message is dropped
        }
    }

    public abstract void onMessage(T message);

    public void onAISMessage(String sentenceId, T message) {
    }
}
