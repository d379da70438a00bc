/*
 * Starts the MIDlet once for the class on a fixes file whose first line is a "last" fix. The tests
 * then check the form's layout, soft keys and the cached fix shown before any delivery. They also
 * check that pausing and resuming keeps the same form. The unlabelled items at indexes 2, 8 and 11
 * are headings, and 12 is the satellites text.
 */
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        // LocationProvider.getInstance reads this "last" line as the cached fix; its extras give
        // the satellite counts, and 0x50001 is the satellite, terminal-based and assisted bits.
        Phone.gps("last 52.5200066 13.404954 34.0 12.5 18.25 0.0 0 0x50001"
                + " satelliteNumInView=7 satelliteNumUsed=5");
        Phone.start();
        // Waiting until State leaves "Initializing" lets the cached fix reach the form before any
        // test reads it.
        Phone.await(() -> !Phone.text("State").equals("Initializing"));
    }

    @Test
    public void showsTheFormWithTheCachedFix() throws Exception {
        Form form = Phone.form();
        assertEquals("GPSTest", form.getTitle());
        String[] labels = {"State", "Time", null, "Lat", "Lon", "Att", "Speed", "Course", null,
                "Horizontal", "Vertical", null, null, "Method"};
        assertEquals(labels.length, form.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], form.get(i).getLabel());
        }
        assertEquals("Location:", Phone.item(2).getText());
        assertEquals("Accuracy:", Phone.item(8).getText());
        assertEquals("Satellites:", Phone.item(11).getText());
        assertEquals("Exit", Phone.softKey("Exit").getLabel());
        assertEquals("Reset", Phone.softKey("Reset").getLabel());

        assertEquals("Last known", Phone.text("State"));
        assertTrue(Phone.showsTimeNow());
        assertEquals("52.5200066\u00b0", Phone.text("Lat"));
        assertEquals("13.4049540\u00b0", Phone.text("Lon"));
        assertEquals("34.0 m", Phone.text("Att"));
        assertEquals("0.0 m/s", Phone.text("Speed"));
        assertEquals("0\u00b0", Phone.text("Course"));
        assertEquals("12.5 m", Phone.text("Horizontal"));
        assertEquals("18.25 m", Phone.text("Vertical"));
        assertEquals("In view: 7 \nUsed: 5", Phone.item(Phone.SATELLITES).getText());
        assertEquals("Terminal based, Assisted GPS", Phone.text("Method"));
    }

    @Test
    public void resumeAfterPauseBuildsNoSecondForm() throws Exception {
        Form form = Phone.form();
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        // The pause gives a second form, were one built, time to become current before assertSame.
        Thread.sleep(300);
        assertSame(form, Phone.form());
        assertEquals(14, form.size());
        assertEquals("Last known", Phone.text("State"));
    }
}
