import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import static org.junit.Assert.fail;

/**
 * The phone the tests use: MicroEmulator without a window starts GeoTestMIDlet, whose GPS is the
 * stand-in fed through a fixes file. GeoTestMIDlet starts once a JVM, and so does the phone.
 */
final class Phone {

    /** The satellites item, which has no label of its own. */
    static final int SATELLITES = 12;

    static GeoTestMIDlet midlet;
    private static File fixes;

    static void start() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "GeoTestMIDlet"});
        midlet = (GeoTestMIDlet) MIDletBridge.getCurrentMIDlet();
        await(() -> form() != null);
    }

    /** Appends entries to the GPS's fixes file, which the first call makes. */
    static void gps(String... entries) throws IOException {
        if (fixes == null) {
            fixes = File.createTempFile("gps", ".fixes");
            fixes.deleteOnExit();
            System.setProperty("gps.fixes", fixes.getPath());
        }
        try (Writer writer = new FileWriter(fixes, true)) {
            for (String entry : entries) {
                writer.write(entry + "\n");
            }
        }
    }

    /**
     * Has the GPS deliver the entries: Reset gives the MIDlet a new provider, which delivers the
     * first at once. Returns when the last entry has been shown.
     */
    static void deliver(String... entries) throws Exception {
        String last = entries[entries.length - 1];
        StringItem shownLast = last.matches("[A-Z_]+") ? item("State") : item(SATELLITES);
        shownLast.setText("");
        gps(entries);
        await(Phone::workerWaits);
        press("Reset");
        await(() -> shownLast.getText().length() > 0);
    }

    static Form form() {
        return (Form) Display.getDisplay(midlet).getCurrent();
    }

    static StringItem item(int index) {
        return (StringItem) form().get(index);
    }

    static StringItem item(String label) {
        for (int i = 0; i < form().size(); i++) {
            if (label.equals(form().get(i).getLabel())) {
                return item(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    static String text(String label) {
        return item(label).getText();
    }

    /** Whether the Time item shows a time within the last minute, as a Date prints it. */
    static boolean showsTimeNow() throws ParseException {
        long shown = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
                .parse(text("Time")).getTime();
        return Math.abs(System.currentTimeMillis() - shown) < 60000;
    }

    static Command softKey(String label) {
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) button).getCommand();
            if (command != null && command.getLabel().equals(label)) {
                return command;
            }
        }
        throw new AssertionError("no soft key " + label);
    }

    /** Presses the soft key that shows this command, as the user does. */
    static void press(String label) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
                .commandAction(softKey(label), form());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Whether the MIDlet's worker waits for Reset, the only time Reset reaches it. */
    private static boolean workerWaits() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("GeoTestMIDlet") && frame.getMethodName().equals("run")
                        && thread.getKey().getState() == Thread.State.WAITING) {
                    return true;
                }
            }
        }
        return false;
    }
}
