/*
 * Stand-in for the phone's JSR-179 Location API and GPS (no registry serves it). The GPS is the
 * fixes file named by the system property gps.fixes, one entry a line: a state word (AVAILABLE,
 * TEMPORARILY_UNAVAILABLE, OUT_OF_SERVICE) or a fix (see Location); a first line "last <fix>" is
 * the fix the phone had cached. Without a readable file the phone has no GPS.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class LocationProvider implements Runnable {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    // The phone's GPS, shared by all providers: the fixes file, read on as its entries are
    // delivered, and the latest fix.
    private static BufferedReader gps;
    private static Location lastKnownLocation;

    private int state = AVAILABLE;
    private LocationListener listener;
    private int interval;
    private Thread deliveries;

    public static synchronized LocationProvider getInstance(Criteria criteria)
            throws LocationException {
        if (gps == null) {
            String fileName = System.getProperty("gps.fixes");
            if (fileName == null) {
                throw new LocationException("No GPS: gps.fixes is not set");
            }
            try {
                BufferedReader reader = new BufferedReader(new FileReader(fileName));
                reader.mark(1 << 16);
                String entry = nextEntry(reader);
                if (entry != null && entry.startsWith("last ")) {
                    lastKnownLocation = new Location(entry.substring(5));
                } else {
                    reader.reset();
                }
                gps = reader;
            } catch (IOException e) {
                throw new LocationException("No GPS: " + e.getMessage());
            }
        }
        return new LocationProvider();
    }

    public static synchronized Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public int getState() {
        return state;
    }

    /** Delivers the next entries, the first at once, then one every interval seconds. */
    public void setLocationListener(LocationListener listener, int interval, int timeout,
            int maxAge) {
        synchronized (LocationProvider.class) {
            this.listener = listener;
            this.interval = interval;
            if (deliveries != null) {
                deliveries.interrupt();
            }
            deliveries = listener == null ? null : new Thread(this);
            if (deliveries != null) {
                deliveries.start();
            }
        }
    }

    public void run() {
        try {
            while (deliverNext()) {
                Thread.sleep(interval * 1000L);
            }
        } catch (InterruptedException | IOException e) {
            // stopped by setLocationListener, or the file can no longer be read
        }
    }

    private boolean deliverNext() throws IOException {
        synchronized (LocationProvider.class) {
            String entry = deliveries == Thread.currentThread() ? nextEntry(gps) : null;
            if (entry == null) {
                return false;
            }
            if (entry.equals("AVAILABLE")) {
                stateChanged(AVAILABLE);
            } else if (entry.equals("TEMPORARILY_UNAVAILABLE")) {
                stateChanged(TEMPORARILY_UNAVAILABLE);
            } else if (entry.equals("OUT_OF_SERVICE")) {
                stateChanged(OUT_OF_SERVICE);
            } else {
                lastKnownLocation = new Location(entry);
                listener.locationUpdated(this, lastKnownLocation);
            }
            return true;
        }
    }

    private void stateChanged(int newState) {
        state = newState;
        listener.providerStateChanged(this, newState);
    }

    /** The next line that is not blank or a # comment, or null at the end of the file. */
    private static String nextEntry(BufferedReader reader) throws IOException {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }
}
