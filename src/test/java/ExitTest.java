/*
 * Starts the MIDlet on an empty fixes file, presses Exit and waits until its MIDlet context is
 * gone.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.gps();
        Phone.start();
        Phone.press("Exit");
        Phone.await(() -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }
}
