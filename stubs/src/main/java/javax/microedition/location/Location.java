/*
 * Stand-in for the phone's JSR-179 Location API and GPS (no registry serves it): one fix of the
 * fixes file, stamped with the time it is made. A fix is "lat lon alt hacc vacc speed course
 * method name=value...", or "invalid method name=value..." for a fix the phone marks invalid.
 */
package javax.microedition.location;

import java.util.Hashtable;

public class Location {

    public static final int MTE_SATELLITE = 0x1;
    public static final int MTE_TIMEDIFFERENCE = 0x2;
    public static final int MTE_TIMEOFARRIVAL = 0x4;
    public static final int MTE_CELLID = 0x8;
    public static final int MTE_SHORTRANGE = 0x10;
    public static final int MTE_ANGLEOFARRIVAL = 0x20;
    public static final int MTY_TERMINALBASED = 0x10000;
    public static final int MTY_NETWORKBASED = 0x20000;
    public static final int MTA_ASSISTED = 0x40000;
    public static final int MTA_UNASSISTED = 0x80000;

    private final long timestamp = System.currentTimeMillis();
    private final boolean valid;
    private QualifiedCoordinates coordinates;
    private float speed = Float.NaN;
    private float course = Float.NaN;
    private final int method;
    private final Hashtable extras = new Hashtable();

    Location(String entry) {
        String[] fields = entry.trim().split("\\s+");
        valid = !"invalid".equals(fields[0]);
        int i = 1;
        if (valid) {
            coordinates = new QualifiedCoordinates(Double.parseDouble(fields[0]),
                    Double.parseDouble(fields[1]), Float.parseFloat(fields[2]),
                    Float.parseFloat(fields[3]), Float.parseFloat(fields[4]));
            speed = Float.parseFloat(fields[5]);
            course = Float.parseFloat(fields[6]);
            i = 7;
        }
        method = Integer.decode(fields[i]).intValue();
        while (++i < fields.length) {
            int separator = fields[i].indexOf('=');
            extras.put(fields[i].substring(0, separator), fields[i].substring(separator + 1));
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLocationMethod() {
        return method;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public boolean isValid() {
        return valid;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public String getExtraInfo(String name) {
        return (String) extras.get(name);
    }
}
