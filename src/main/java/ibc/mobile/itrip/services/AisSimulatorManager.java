package ibc.mobile.itrip.services;

import android.util.Log;

import ibc.mobile.itrip.Interfaces.OnMarineListener;
import ibc.mobile.itrip.models.AisSeekBarModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.sf.marineapi.ais.message.AISMessage;
import net.sf.marineapi.ais.parser.AISMessageFactory;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.AISSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.sentence.SentenceValidator;

/**
 * Replays an AIS log exported by AisExportDialogFragment: the .ais file holds one raw sentence
 * per line and its sibling .tim file the stamp ("yyyy-MM-dd HH:mm:ss") of the same line. Lines
 * are played on a thread of their own at the recorded pace, and the AIS messages they carry go
 * to the LocationService like those of a live ship AIS. Progress is reported in lines through
 * LocationService.setAisSeekProgress, so the seek bar position is the line to restart from.
 */
public class AisSimulatorManager {

    private static final String TAG = "AisSimulatorManager";

    private final LocationService locationService;
    private final OnMarineListener mCallback;
    private final String fileName;
    private final Object lock = new Object();
    private final Queue<AISSentence> fragments = new LinkedList<>();

    private Thread playThread;
    // Cleared by stop(): ends the replay.
    private volatile boolean playing = true;
    // Cleared by stopRunning(): a later run() starts nothing.
    private volatile boolean running = true;
    private volatile boolean paused = false;
    // Stamp of the line being played, null while none is known.
    private volatile Date timeDate;

    public AisSimulatorManager(LocationService locationService, String fileName) {
        this.locationService = locationService;
        this.mCallback = locationService;
        this.fileName = fileName;
    }

    /**
     * Starts the replay at line startLine (0 is the first) and returns at once. Lines before it
     * are skipped, not played.
     */
    public synchronized void run(int startLine) {
        if (!running || playThread != null) {
            return;
        }
        playThread = new Thread(() -> play(startLine), "AisSimulator");
        playThread.start();
    }

    public void pause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /** Ends the replay; no line is played after this returns. */
    public void stop() {
        synchronized (lock) {
            playing = false;
            lock.notifyAll();
        }
    }

    public void stopRunning() {
        running = false;
    }

    /**
     * Recorded time of the line being played, so that position reports carry replay time. Now
     * when the line has no readable stamp.
     */
    public Date getTimeDate() {
        Date date = timeDate;
        return date != null ? date : new Date();
    }

    private void play(int startLine) {
        List<String> lines = readLines(new File(fileName));
        List<Date> stamps = readStamps(timFile(fileName));
        int total = lines.size();
        int line = Math.max(0, Math.min(startLine, total));

        // initialized tells the map the file is loaded, so it can drop its loading bar.
        locationService.setAisSeekProgress(new AisSeekBarModel(total, line, true));

        Date prevStamp = null;
        try {
            for (; line < total && playing; line++) {
                Date stamp = line < stamps.size() ? stamps.get(line) : null;
                long delay = 0;
                if (stamp != null && prevStamp != null) {
                    delay = Math.max(0, stamp.getTime() - prevStamp.getTime());
                }
                if (!waitFor(delay)) {
                    break;
                }
                if (stamp != null) {
                    prevStamp = stamp;
                }
                timeDate = stamp;
                playLine(lines.get(line));
                locationService.setAisSeekProgress(new AisSeekBarModel(total, line + 1, true));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits millis of replay time; time spent paused does not count. Returns false when the
     * replay was stopped meanwhile.
     */
    private boolean waitFor(long millis) throws InterruptedException {
        long remaining = millis;
        synchronized (lock) {
            while (playing) {
                if (paused) {
                    lock.wait();
                } else if (remaining <= 0) {
                    return true;
                } else {
                    long before = System.currentTimeMillis();
                    lock.wait(remaining);
                    remaining -= System.currentTimeMillis() - before;
                }
            }
        }
        return false;
    }

    /**
     * Parses one sentence. AIS sentences are gathered until the last fragment of their message,
     * then the message goes out with its sentence id ("VDM" or "VDO"). Other lines are not played:
     * a live ship AIS passes on only its AIS messages.
     */
    private void playLine(String raw) {
        String line = raw.trim();
        if (!SentenceValidator.isValid(line)) {
            return;
        }
        try {
            Sentence sentence = SentenceFactory.getInstance().createParser(line);
            if (!(sentence instanceof AISSentence)) {
                return;
            }
            AISSentence aisSentence = (AISSentence) sentence;
            if (aisSentence.isFirstFragment()) {
                fragments.clear();
            }
            fragments.add(aisSentence);
            if (aisSentence.isLastFragment()) {
                AISSentence[] parts = fragments.toArray(new AISSentence[0]);
                fragments.clear();
                AISMessage message = AISMessageFactory.getInstance().create(parts);
                if (mCallback != null && playing) {
                    mCallback.onAisMessage(sentence.getSentenceId(), message);
                }
            }
        } catch (RuntimeException e) {
            // An unsupported sentence or message type is skipped like a live reader does.
            Log.w(TAG, "Linea AIS no reproducible: " + e.getMessage());
        }
    }

    private static File timFile(String aisFileName) {
        int dot = aisFileName.lastIndexOf('.');
        String base = dot > aisFileName.lastIndexOf('/') ? aisFileName.substring(0, dot) : aisFileName;
        return new File(base + ".tim");
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error leyendo " + file + ": " + e.getMessage());
        }
        return lines;
    }

    /** One stamp per line of the .tim file, null where a line does not parse. */
    private static List<Date> readStamps(File file) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Date> stamps = new ArrayList<>();
        for (String line : readLines(file)) {
            try {
                stamps.add(sdf.parse(line.trim()));
            } catch (ParseException e) {
                stamps.add(null);
            }
        }
        return stamps;
    }
}
