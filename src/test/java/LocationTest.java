/*
 * Drives one MIDlet, started once for the class on an empty fixes file, through Phone.deliver.
 * Phone.deliver appends entries, presses Reset, then waits for State when the last entry is a
 * state word, or else for the satellites item. Each test checks how fixes, invalid fixes, method
 * bits, satellite extras, NMEA sentences or provider states reach the form.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LocationTest {

    private static final String NMEA = "application/X-jsr179-location-nmea=";

    @BeforeClass
    public static void start() throws Exception {
        Phone.gps();
        Phone.start();
    }

    private static String satellites() {
        return Phone.item(Phone.SATELLITES).getText();
    }

    @Test
    public void liveFixFillsTheForm() throws Exception {
        // The form cuts rather than rounds: 52.5201234567 shows 52.5201234 and 6.789 shows 6.78,
        // while 13.4051 pads to seven decimals and course 90.5 shows whole degrees.
        Phone.deliver("52.5201234567 13.4051 35.5 6.789 12.0 3.14159 90.5 0x50001");
        assertEquals("Got location", Phone.text("State"));
        assertTrue(Phone.showsTimeNow());
        assertEquals("52.5201234\u00b0", Phone.text("Lat"));
        assertEquals("13.4051000\u00b0", Phone.text("Lon"));
        assertEquals("35.5 m", Phone.text("Att"));
        assertEquals("6.78 m", Phone.text("Horizontal"));
        assertEquals("12.0 m", Phone.text("Vertical"));
        assertEquals("3.14 m/s", Phone.text("Speed"));
        assertEquals("90\u00b0", Phone.text("Course"));
    }

    @Test
    public void missingValuesShowNotAvailable() throws Exception {
        // Double.parseDouble and Float.parseFloat accept NaN, so every measured field is missing
        // while the fix stays valid.
        Phone.deliver("NaN NaN NaN NaN NaN NaN NaN 0x1");
        assertEquals("Got location", Phone.text("State"));
        for (String label : new String[] {"Lat", "Lon", "Att", "Horizontal", "Vertical", "Speed",
                "Course"}) {
            assertEquals(label, "N/A", Phone.text(label));
        }

        // A full fix comes first, so the N/A values after the invalid entry show that an invalid
        // fix clears the form.
        Phone.deliver("52.5 13.4 35.0 8.0 12.0 1.5 90 0x1");
        Phone.deliver("invalid 0x1");
        assertEquals("Waiting for location", Phone.text("State"));
        assertEquals("N/A", Phone.text("Lat"));
        assertEquals("N/A", Phone.text("Speed"));
    }

    @Test
    public void methodNamesTheBitsSet() throws Exception {
        String[][] cases = {
                {"0x50001", "Terminal based, Assisted GPS"},
                {"0x8003F", "Unassisted GPS, Time difference, Time of arrival, Cell ID, Short range,"
                        + " Angle of arrival"},
                {"0x30008", "Network based, Terminal based, Cell ID"},
                {"0", "Unknown"}};
        for (String[] c : cases) {
            // An invalid fix still carries its method; 0x8003F is the unassisted bit plus 0x2
            // through 0x20, and 0x30008 is both type bits plus Cell ID.
            Phone.deliver("invalid " + c[0]);
            assertEquals(c[1], Phone.text("Method"));
        }
    }

    @Test
    public void satellitesComeFromTheExtras() throws Exception {
        // The NMEA sentences hold no spaces because Location splits an entry on whitespace and
        // each extra at its first '='; the GGA count 08 loses to the two extras.
        Phone.deliver("invalid 0 satelliteNumInView=9 satelliteNumUsed=6 " + NMEA
                + "$GPGGA,1,2,3,4,5,6,08*47");
        assertEquals("In view: 9 \nUsed: 6", satellites());
        // The in-view extra alone, with no NMEA to fall back on, shows nothing.
        Phone.deliver("invalid 0 satelliteNumInView=9");
        assertEquals("Satellite data unavailable", satellites());
    }

    @Test
    public void satellitesFallBackToNmea() throws Exception {
        String[][] cases = {
                // a bad extra; the first GGA gives the used count, all give the most in view
                {"satelliteNumInView=x satelliteNumUsed=6 " + NMEA
                        + "$GPGGA,123519,5231.2,N,01324.3,E,1,08,0.9,545.4,M,46.9,M,,*47"
                        + "$GNGGA,123519,5231.2,N,01324.3,E,1,05,0.9,545.4,M,46.9,M,,*47"
                        + "$GPGSV,3,1,11,03,03,111,00*74", "In view: 11 \nUsed: 8"},
                {NMEA + "$GPGSV,3,1,12,03,03,111,00*74$GLGSV,2,1,07*70", "In view: 12"},
                {NMEA + "$GPGGA,123519,5231.2*47$GPGSV,3,1*74", "Satellite data unavailable"}};
        // In the second case the GSV counts 12 and 7 give 12, and no GGA means no Used line; in
        // the third both sentences end before their counts.
        for (String[] c : cases) {
            Phone.deliver("invalid 0 " + c[0]);
            assertEquals(c[1], satellites());
        }
    }

    @Test
    public void providerStatesShow() throws Exception {
        Phone.deliver("AVAILABLE");
        assertEquals("Available", Phone.text("State"));
        Phone.deliver("TEMPORARILY_UNAVAILABLE");
        assertEquals("Temprorarily unavailable", Phone.text("State"));
        Phone.deliver("OUT_OF_SERVICE");
        assertEquals("Out of service", Phone.text("State"));

        // out of service, the MIDlet gets a new provider, which goes on with the next fix at once
        long start = System.currentTimeMillis();
        // The last entry is a fix, so deliver waits on the satellites item, not State.
        Phone.deliver("OUT_OF_SERVICE", "52.5 13.4 35.0 8.0 12.0 1.5 90 0x1");
        assertEquals("Got location", Phone.text("State"));
        assertEquals("52.5000000\u00b0", Phone.text("Lat"));
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test
    public void resetReplacesAnUnavailableProvider() throws Exception {
        // the provider delivers its next fix 5 s later, and is still unavailable
        Phone.deliver("TEMPORARILY_UNAVAILABLE", "51.5 -0.1278 11.0 8.0 12.0 1.5 90 0x1");
        assertEquals("Temprorarily unavailable", Phone.text("State"));
        assertEquals("51.5000000\u00b0", Phone.text("Lat"));

        Phone.deliver("48.8566 2.3522 35.0 8.0 12.0 1.5 90 0x1");
        assertEquals("Got location", Phone.text("State"));
        assertEquals("48.8566000\u00b0", Phone.text("Lat"));
    }
}
