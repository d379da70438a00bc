/*
 * Starts the MIDlet on an empty fixes file, so no cached fix exists and Time and Lat stay N/A.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartWithoutCachedFixTest {

    @Test
    public void waitsForALocation() throws Exception {
        Phone.gps();
        Phone.start();
        Phone.await(() -> Phone.text("State").equals("Waiting for location"));
        assertEquals("N/A", Phone.text("Time"));
        assertEquals("N/A", Phone.text("Lat"));
    }
}
