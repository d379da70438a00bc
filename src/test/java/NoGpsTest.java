/*
 * Starts the MIDlet with gps.fixes cleared, so LocationProvider.getInstance throws; Phone.deliver
 * then creates the file and sets the property, and Reset gets a working provider.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NoGpsTest {

    @Test
    public void initFailsAndResetTriesAgain() throws Exception {
        System.clearProperty("gps.fixes");
        Phone.start();
        Phone.await(() -> Phone.text("State").startsWith("Init failed"));
        assertEquals("Init failed\njavax.microedition.location.LocationException:"
                + " No GPS: gps.fixes is not set", Phone.text("State"));

        Phone.deliver("52.5 13.4 35.0 8.0 12.0 1.5 90 0x1");
        assertEquals("Got location", Phone.text("State"));
        assertEquals("52.5000000\u00b0", Phone.text("Lat"));
    }
}
