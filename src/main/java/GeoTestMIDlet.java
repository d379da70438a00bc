/*
 * Shows a live location readout on a MIDP form using the JSR 179 Location API. startApp builds the
 * form once and starts a worker thread in run, which obtains a LocationProvider, shows the last
 * known location on its first pass and registers this object as the location listener. Each fix
 * reaches locationUpdated and is rendered by showLocation, which fills in coordinates, accuracy,
 * speed, course, location method and satellite counts, the counts coming from extra info or else
 * from NMEA sentences. The Reset command and an out-of-service provider state both notify the
 * shared lock, which wakes the waiting worker so that it drops the current provider and obtains a
 * new one.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;
import javax.microedition.midlet.MIDlet;

/**
 * One object serves as the MIDlet, the worker thread's body, the form's command listener and the
 * provider's location listener, so the UI fields are written from the worker thread and from
 * listener callbacks alike.
 */
public class GeoTestMIDlet extends MIDlet
        implements Runnable,
        CommandListener,
        LocationListener {

    /**
     * Set on the first startApp call and used only as the guard that keeps the form and the worker
     * from being created twice.
     */
    private static GeoTestMIDlet instance;

    private static Display display;

    /**
     * Bold is used for the section labels and plain for every value item.
     */
    private static final Font boldFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final Font plainFont =
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Kept in fields so commandAction can tell the commands apart by identity.
     */
    private static Command exitCommand;
    private static Command resetCommand;

    private Form form;
    private StringItem stateItem;
    private StringItem timeItem;
    private StringItem latitudeItem;
    private StringItem longitudeItem;
    private StringItem altitudeItem;
    private StringItem speedItem;
    private StringItem courseItem;
    private StringItem horizontalAccuracyItem;
    private StringItem verticalAccuracyItem;
    private StringItem methodItem;
    private StringItem satellitesItem;

    /**
     * Replaced on each setup pass of run; showLocation reads it to check whether the provider is
     * available.
     */
    private static LocationProvider provider;
    /**
     * Monitor shared by run, which waits on it, and by commandAction and providerStateChanged,
     * which notify it.
     */
    private final Object lock = new Object();
    
    /**
     * Counts setup passes; only run reads or changes it, and a value of 1 right after the
     * increment marks the first pass.
     */
    private int loopCount;

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
    }

    /**
     * startApp is called again when the MIDlet resumes after pauseApp, so an existing instance
     * returns at once instead of rebuilding the UI and starting a second worker.
     */
    protected void startApp() {
        if (instance != null) {
            return;
        }
        instance = this;

        display = Display.getDisplay(this);

        exitCommand = new Command("Exit", Command.EXIT, 1);
        resetCommand = new Command("Reset", Command.SCREEN, 2);
        // Added to each value item that has BUTTON appearance; commandAction has no branch for it,
        // so choosing it does nothing.
        Command blankCommand = new Command(" ", Command.ITEM, 3);

        form = new Form("GPSTest");
        form.addCommand(exitCommand);
        form.addCommand(resetCommand);
        form.setCommandListener(this);

        stateItem = new StringItem("State", "...");
        stateItem.setFont(plainFont);
        stateItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        form.append(stateItem);

        timeItem = new StringItem("Time", "N/A");
        timeItem.setFont(plainFont);
        timeItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        form.append(timeItem);

        StringItem locationLabelItem = new StringItem(null, "Location:");
        locationLabelItem.setFont(boldFont);
        locationLabelItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        form.append(locationLabelItem);

        // Lat, Lon and Att share one row: the row opens before Lat and closes after Att, and Speed
        // and Course form the next row in the same way.
        latitudeItem = new StringItem("Lat", "N/A", Item.BUTTON);
        latitudeItem.setFont(plainFont);
        latitudeItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);
        latitudeItem.addCommand(blankCommand);
        form.append(latitudeItem);

        longitudeItem = new StringItem("Lon", "N/A", Item.BUTTON);
        longitudeItem.setFont(plainFont);
        longitudeItem.setLayout(Item.LAYOUT_LEFT);
        longitudeItem.addCommand(blankCommand);
        form.append(longitudeItem);

        altitudeItem = new StringItem("Att", "N/A", Item.BUTTON);
        altitudeItem.setFont(plainFont);
        altitudeItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        altitudeItem.addCommand(blankCommand);
        form.append(altitudeItem);

        speedItem = new StringItem("Speed", "N/A", Item.BUTTON);
        speedItem.setFont(plainFont);
        speedItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);
        speedItem.addCommand(blankCommand);
        form.append(speedItem);

        courseItem = new StringItem("Course", "N/A", Item.BUTTON);
        courseItem.setFont(plainFont);
        courseItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        courseItem.addCommand(blankCommand);
        form.append(courseItem);

        StringItem accuracyLabelItem = new StringItem(null, "Accuracy:");
        accuracyLabelItem.setFont(boldFont);
        accuracyLabelItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        form.append(accuracyLabelItem);

        horizontalAccuracyItem = new StringItem("Horizontal", "N/A", Item.BUTTON);
        horizontalAccuracyItem.setFont(plainFont);
        horizontalAccuracyItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);
        horizontalAccuracyItem.addCommand(blankCommand);
        form.append(horizontalAccuracyItem);

        verticalAccuracyItem = new StringItem("Vertical", "N/A", Item.BUTTON);
        verticalAccuracyItem.setFont(plainFont);
        verticalAccuracyItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        verticalAccuracyItem.addCommand(blankCommand);
        form.append(verticalAccuracyItem);

        StringItem satellitesLabelItem = new StringItem(null, "Satellites:");
        satellitesLabelItem.setFont(boldFont);
        satellitesLabelItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        form.append(satellitesLabelItem);

        satellitesItem = new StringItem(null, "N/A");
        satellitesItem.setFont(plainFont);
        satellitesItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        form.append(satellitesItem);

        methodItem = new StringItem("Method", "N/A");
        methodItem.setFont(plainFont);
        methodItem.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        form.append(methodItem);

        
        // The form is shown before any provider exists, and the provider lookup runs on its own
        // thread rather than on the thread that called startApp.
        display.setCurrent(form);
        // run the provider setup in a worker thread
        new Thread(this).start();
    }

    /**
     * Sets up the location provider. Every pass after the first waits until
     * the Reset command or an out-of-service provider wakes it up.
     */
    public void run() {
        try {
            while (true) {
            // The first pass (loopCount 0, then 1) goes straight to setup; every later pass blocks
            // until Reset or an out-of-service state calls notify, so a failed first setup stays
            // idle until one of those happens.
            if(loopCount++!=0) {
                synchronized (lock) {
                    lock.wait();
                }
            } else {
                    stateItem.setText("Initializing");
            }
            try {
                if(provider!=null) {
                    // The listener is detached from the previous provider before the field is
                    // overwritten, so the old provider no longer delivers updates to this object.
                    provider.setLocationListener(null, 0, 0, 0);
                }
                // Null criteria request the implementation's default provider; any failure shows
                // the error and continues into the wait at the top of the loop.
                provider = LocationProvider.getInstance(null);
            } catch (Throwable t) {
                stateItem.setText("Init failed\n" + t.toString());
                t.printStackTrace();
                continue;
            }

            // Only the first pass shows the last known location, since loopCount only grows.
            if(loopCount==1) {
                try {
                    Location location = LocationProvider.getLastKnownLocation();
                    if (location != null) {
                        stateItem.setText("Last known");
                        showLocation(location, false);
                    } else {
                        stateItem.setText("Waiting for location");
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // A failure here leaves the new provider stored without a listener, and the loop again
            // waits for the next notify.
            try {
                // interval, timeout and max age of 5 seconds each
                provider.setLocationListener(this, 5, 5, 5);
            } catch (Throwable t) {
                stateItem.setText("Init failed\n" + t.toString());
                t.printStackTrace();
            }
            }
        } catch (Exception e) {
            // An InterruptedException from wait ends the loop and with it the worker thread.
            e.printStackTrace();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // notifyDestroyed ends the MIDlet without destroyApp being called.
        if (command == exitCommand) {
            this.notifyDestroyed();
            return;
        }
        // notify wakes the worker only if it is already waiting in run; a Reset sent while a setup
        // pass is still running has no effect on that pass.
        if (command == resetCommand) {
            synchronized (lock) {
                lock.notify();
            }
            return;
        }
    }

    /**
     * Marked as a live update, so showLocation may also change the state text.
     */
    public void locationUpdated(LocationProvider provider, Location location) {
        showLocation(location, true);
    }

    public void providerStateChanged(LocationProvider provider, int newState) {
        switch (newState) {
            case LocationProvider.AVAILABLE:
                stateItem.setText("Available");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                stateItem.setText("Temprorarily unavailable");
                break;
            // Out of service wakes the worker so that it obtains a fresh provider; the other
            // states only change the text.
            case LocationProvider.OUT_OF_SERVICE:
                stateItem.setText("Out of service");
                synchronized (lock) {
                    lock.notify();
                }
                break;
        }
    }

    /**
     * The update flag separates live fixes from the last known location, which must not overwrite
     * the state text.
     */
    private void showLocation(Location location, boolean update) {
        if (location == null) {
            return;
        }

        // The timestamp is in milliseconds since the epoch, which is what Date expects.
        timeItem.setText(new Date(location.getTimestamp()).toString());

        // Every value is reset first, so a fix that lacks a field never leaves the previous fix's
        // value on screen.
        latitudeItem.setText("N/A");
        longitudeItem.setText("N/A");
        altitudeItem.setText("N/A");
        speedItem.setText("N/A");
        courseItem.setText("N/A");
        horizontalAccuracyItem.setText("N/A");
        verticalAccuracyItem.setText("N/A");

        // The method is a bit mask: technique names are joined with commas, and then the
        // assistance and terminal or network prefixes are put in front. For example, satellite,
        // assisted and terminal-based bits give "Terminal based, Assisted GPS".
        int method = location.getLocationMethod();
        String methodText = "";
        if ((method & Location.MTE_SATELLITE) == Location.MTE_SATELLITE) {
            methodText = "GPS";
        }
        if ((method & Location.MTE_TIMEDIFFERENCE) == Location.MTE_TIMEDIFFERENCE) {
            if (methodText.length() > 0) {
                methodText += ", ";
            }
            methodText += "Time difference";
        }
        if ((method & Location.MTE_TIMEOFARRIVAL) == Location.MTE_TIMEOFARRIVAL) {
            if (methodText.length() > 0) {
                methodText += ", ";
            }
            methodText += "Time of arrival";
        }
        if ((method & Location.MTE_CELLID) == Location.MTE_CELLID) {
            if (methodText.length() > 0) {
                methodText += ", ";
            }
            methodText += "Cell ID";
        }
        if ((method & Location.MTE_SHORTRANGE) == Location.MTE_SHORTRANGE) {
            if (methodText.length() > 0) {
                methodText += ", ";
            }
            methodText += "Short range";
        }
        if ((method & Location.MTE_ANGLEOFARRIVAL) == Location.MTE_ANGLEOFARRIVAL) {
            if (methodText.length() > 0) {
                methodText += ", ";
            }
            methodText += "Angle of arrival";
        }
        // Assisted takes precedence, so when both assistance bits are set only "Assisted" is
        // shown.
        if ((method & Location.MTA_ASSISTED) == Location.MTA_ASSISTED) {
            methodText = "Assisted " + methodText;
        } else if ((method & Location.MTA_UNASSISTED) == Location.MTA_UNASSISTED) {
            methodText = "Unassisted " + methodText;
        }
        if ((method & Location.MTY_TERMINALBASED) == Location.MTY_TERMINALBASED) {
            methodText = "Terminal based, " + methodText;
        }
        // Applied after the terminal prefix, so when both bits are set the text begins with
        // "Network based, Terminal based, ".
        if ((method & Location.MTY_NETWORKBASED) == Location.MTY_NETWORKBASED) {
            methodText = "Network based, " + methodText;
        }
        if (methodText.length() > 0) {
            methodItem.setText(methodText);
        } else {
            methodItem.setText("Unknown");
        }
        // Becomes true only when the location is valid and has coordinates; speed and course are
        // shown for any valid location even without coordinates.
        boolean have3DFix = false;
        try {
            QualifiedCoordinates qc = location.getQualifiedCoordinates();
            if (location.isValid()) {
                if (qc != null) {
                    have3DFix = true;
                    double latitude = qc.getLatitude();
                    double longitude = qc.getLongitude();
                    float altitude = qc.getAltitude();
                    float horizontalAccuracy = qc.getHorizontalAccuracy();
                    float verticalAccuracy = qc.getVerticalAccuracy();
                    latitudeItem.setText(formatCoordinate(latitude));
                    longitudeItem.setText(formatCoordinate(longitude));
                    altitudeItem.setText(formatMeasurement(altitude, false));
                    horizontalAccuracyItem.setText(formatMeasurement(horizontalAccuracy, false));
                    verticalAccuracyItem.setText(formatMeasurement(verticalAccuracy, false));
                }
                float speed = location.getSpeed();
                speedItem.setText(formatMeasurement(speed, true));

                float course = location.getCourse();
                if (!Float.isNaN(course)) {
                    // The cast truncates, so a course of 123.9 is shown as "123°".
                    courseItem.setText(Integer.toString((int) course) + "\u00b0");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The state text changes only for live fixes while the provider reports AVAILABLE.
        if (update && provider.getState() == LocationProvider.AVAILABLE) {
            stateItem.setText(have3DFix ? "Got location" : "Waiting for location");
        }

        int satellitesInView = -1;
        int satellitesUsed = -1;
        boolean haveSatelliteInfo = false;
        // Raw NMEA text is read up front and used only if the direct satellite counts are missing
        // or do not parse.
        String nmea = location.getExtraInfo("application/X-jsr179-location-nmea");
        try {
            String satellitesInViewString = location.getExtraInfo("satelliteNumInView");
            String satellitesUsedString = location.getExtraInfo("satelliteNumUsed");
            // Both counts must be present and parse; if either parse fails, haveSatelliteInfo
            // stays false and the NMEA fallback runs.
            if (satellitesInViewString != null && satellitesUsedString != null) {
                satellitesInView = Integer.parseInt(satellitesInViewString);
                satellitesUsed = Integer.parseInt(satellitesUsedString);
                haveSatelliteInfo = true;
            }
        } catch (Exception e) {
            satellitesInView = -1;
            satellitesUsed = -1;
        }
        //get satellite data from NMEA as fallback
        if (!haveSatelliteInfo && nmea != null) {
            String nmeaSentence;
            // Splitting on '$' gives one element per sentence; any text before the first '$',
            // often empty, is one more element whose first token matches neither GGA nor GSV.
            String[] nmeaSentences = splitString(nmea, '$');
            satellitesUsed = -1;
            satellitesInView = -1;
            // Sentences are scanned from last to first, so the GGA sentence earliest in the text
            // is processed last and sets the final used count.
            for (int i = nmeaSentences.length - 1; i >= 0; --i) {
                nmeaSentence = nmeaSentences[i];
                if (nmeaSentence.indexOf('*') != -1) {
                    // Cutting at the last '*' drops the checksum so it is not glued to the last
                    // field.
                    nmeaSentence = nmeaSentence.substring(0, nmeaSentence.lastIndexOf('*'));
                }
                String[] nmeaTokens = splitString(nmeaSentence, ',');
                if (nmeaTokens[0].endsWith("GGA")) {
                    try {
                        // Field 7 of a GGA sentence is the number of satellites used; a missing or
                        // non-numeric field sets it to -1.
                        satellitesUsed = Integer.parseInt(nmeaTokens[7]);
                    } catch (Exception e) {
                        satellitesUsed = -1;
                    }
                    // In view is at least the used count, so a GGA without any GSV still reports
                    // something.
                    satellitesInView = Math.max(satellitesInView, satellitesUsed);
                } else if (nmeaTokens[0].endsWith("GSV")) {
                    try {
                        // Field 3 of a GSV sentence is the total satellites in view; the largest
                        // value seen across all sentences is kept.
                        satellitesInView = Math.max(satellitesInView, Integer.parseInt(nmeaTokens[3]));
                    } catch (Exception e) {
                    }
                }
            }
       }
        // With a GGA used count of 8 and a GSV total of 11, the text is "In view: 11 \nUsed: 8".
        if (satellitesUsed != -1) {
            satellitesItem.setText("In view: " + satellitesInView + " \nUsed: " + satellitesUsed);
        } else if (satellitesInView != -1) {
            satellitesItem.setText("In view: " + satellitesInView);
        } else {
            satellitesItem.setText("Satellite data unavailable");
        }
    }

    /**
     * Truncates to exactly seven decimals and never rounds: 52.123456789 gives "52.1234567°", and
     * 13.4 is padded to "13.4000000°".
     */
    private static String formatCoordinate(double coordinate) {
        if (Double.isNaN(coordinate)) {
            return "N/A";
        }
        // Small values would otherwise arrive in exponent form, such as "1.5E-4", and the digit
        // count below would be wrong.
        String text = plainDigits(Double.toString(coordinate));
        int i = text.indexOf('.');
        if (i == -1) {
            return text + ".0000000\u00b0";
        }
        int decimals = text.length() - 1 - i;
        if (decimals > 7) {
            return text.substring(0, i + 8) + "\u00b0";
        }
        while (decimals++ < 7) {
            text = text + "0";
        }
        return text + "\u00b0";
    }

    /**
     * Keeps at most two decimals by truncation and adds a unit: 3.14159 gives "3.14 m/s" for a
     * speed and 12.5 gives "12.5 m". Text without a decimal point is returned with no unit.
     */
    private static String formatMeasurement(float measurement, boolean speed) {
        if (Float.isNaN(measurement)) {
            return "N/A";
        }
        String text = plainDigits(Float.toString(measurement));
        int i = text.indexOf('.');
        if (i == -1) {
            return text;
        }
        int decimals = text.length() - 1 - i;
        if (decimals > 2) {
            text = text.substring(0, i + 3);
        }
        return text + (speed ? " m/s" : " m");
    }

    /**
     * Writes a number below 0.001 in size, which toString gives in exponent form, out in plain
     * digits, so that formatCoordinate and formatMeasurement can truncate it. For example,
     * "-1.5E-4" becomes "-0.00015". Other strings are returned unchanged.
     */
    private static String plainDigits(String text) {
        // Only negative exponents are rewritten; text with a positive exponent or none at all
        // comes back as it was.
        int e = text.indexOf("E-");
        if (e == -1) {
            return text;
        }
        int i = text.indexOf('.');
        // Joins the single digit before the point with the digits after it; for "-1.5E-4" this is
        // "15".
        String digits = text.substring(i - 1, i) + text.substring(i + 1, e);
        // An exponent of n needs n-1 leading zeros after "0.", so 4 gives "00015".
        for (int n = Integer.parseInt(text.substring(e + 2)); n > 1; n--) {
            digits = "0" + digits;
        }
        return text.substring(0, i - 1) + "0." + digits;
    }

    /**
     * Returns the pieces between separators, keeping empty ones, so "a,,b" gives "a", "", "b". A
     * string without the separator comes back as a one-element array, so index 0 always exists.
     */
    private static String[] splitString(String str, char separator) {
        int i = str.indexOf(separator);
        if (i == -1) {
            return new String[]{str};
        }
        Vector v = new Vector();
        v.addElement(str.substring(0, i));
        // Each pass cuts off everything up to and including the current separator and adds the
        // text before the next one; the remainder after the last separator is added once the loop
        // ends.
        while (i != -1) {
            str = str.substring(i + 1);
            int next = str.indexOf(separator);
            if (next != -1) {
                v.addElement(str.substring(0, next));
            }
            i = str.indexOf(separator);
        }
        v.addElement(str);
        String[] parts = new String[v.size()];
        v.copyInto(parts);
        return parts;
    }
}
