package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone for tests: MicroEmulator started in this JVM as org.microemu.app.Headless starts it
 * (its Common with the suite's JAD, the project's 240x320 device, record stores in memory, the
 * system class loader), one MIDlet of the suite by class name. The test then acts as the user:
 * keys, pointer, commands of the shown screen, text typed into fields; and reads what is shown.
 * Every platformRequest is recorded in {@link #requests}; with {@link #refuseRequests} set the
 * phone refuses it (ConnectionNotFoundException) instead.
 */
public class Phone implements EmulatorContext {

    public static final int WIDTH = 240, HEIGHT = 320;
    /** Key codes as MicroEmulator's device sends them; digits, '*' and '#' are their characters. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final long TIMEOUT = 15000;

    public final List<String> requests = new Vector<String>();
    public volatile boolean refuseRequests;

    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private final RecordStoreManager store = new MemoryRecordStoreManager();
    private MIDlet midlet;

    /**
     * Starts the MIDlet class (unnamed.Heart, unnamed.Heart2) on this phone: new Phone().start(...).
     * A MIDlet still running is ended first; the phone's record stores remain, as on a phone.
     * Each extra "key: value" line is added to (or replaces one of) the JAD's properties.
     */
    public Phone start(String midletClass, String... jadLines) throws Exception {
        close();
        List<String> jad = new ArrayList<String>(Files.readAllLines(new File("src/main/jad/heart.jad").toPath(), StandardCharsets.UTF_8));
        for (String line : jadLines) {
            String key = line.substring(0, line.indexOf(':') + 1);
            jad.removeIf(l -> l.startsWith(key));
            jad.add(line);
        }
        File file = File.createTempFile("heart", ".jad");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((String.join("\n", jad) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        final MIDlet[] ended = new MIDlet[1];
        Common emulator = new Common(this) {
            public void notifyDestroyed(MIDletContext context) {
                ended[0] = context.getMIDlet(); // a MIDlet may end within startApp, before start() returns
                super.notifyDestroyed(context);
            }
        };
        emulator.setRecordStoreManager(store);
        emulator.initParams(new ArrayList<String>(Arrays.asList("--propertiesjad", file.getPath(),
                "-cp", new File("src/main/device").toURI().toString(), "-d", "heart/device.xml", "--appclassloader", "system", midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = ended[0] != null ? ended[0] : MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start");
        }
        return this;
    }

    public MIDlet midlet() {
        return midlet;
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** True once the MIDlet called notifyDestroyed (or was destroyed). */
    public boolean ended() {
        try {
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(midlet);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** A key pressed and released; a char stands for its key ('5', '*', '#'). */
    public void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    public void pointerPress(int x, int y) {
        display().pointerPressed(x, y);
    }

    public void pointerDrag(int x, int y) {
        display().pointerDragged(x, y);
    }

    public void pointerRelease(int x, int y) {
        display().pointerReleased(x, y);
    }

    public void tap(int x, int y) {
        pointerPress(x, y);
        pointerRelease(x, y);
    }

    /** Fires the command with this label on the shown screen, through its CommandListener. */
    public void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text());
    }

    /** Types text into the shown TextBox, or into the Form's text field whose label starts with label. */
    public void type(String label, String text) {
        Displayable d = current();
        if (d instanceof TextBox) {
            ((TextBox) d).setString(text);
            return;
        }
        Form f = (Form) d;
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (item instanceof TextField && item.getLabel() != null && item.getLabel().startsWith(label)) {
                ((TextField) item).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label + " on " + text());
    }

    /** Marks the choice with this text on the shown List or in a ChoiceGroup of the shown Form. */
    public void choose(String choice, boolean selected) {
        Displayable d = current();
        List<Choice> choices = new ArrayList<Choice>();
        if (d instanceof Choice) {
            choices.add((Choice) d);
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                if (((Form) d).get(i) instanceof Choice) {
                    choices.add((Choice) ((Form) d).get(i));
                }
            }
        }
        for (Choice c : choices) {
            for (int i = 0; i < c.size(); i++) {
                if (c.getString(i).equals(choice)) {
                    c.setSelectedIndex(i, selected);
                    return;
                }
            }
        }
        throw new AssertionError("no choice " + choice + " on " + text());
    }

    /** What the shown screen says: title, then each item's label and text, one a line. */
    public String text() {
        Displayable d = current();
        if (d == null) {
            return "";
        }
        StringBuilder s = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof Alert) {
            s.append('\n').append(((Alert) d).getString());
        } else if (d instanceof TextBox) {
            s.append('\n').append(((TextBox) d).getString());
        } else if (d instanceof Choice) {
            for (int i = 0; i < ((Choice) d).size(); i++) {
                s.append('\n').append(((Choice) d).getString(i));
            }
        } else if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                s.append('\n').append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) {
                    s.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    s.append(((TextField) item).getString());
                } else if (item instanceof Choice) {
                    for (int j = 0; j < ((Choice) item).size(); j++) {
                        s.append(j == 0 ? "" : " ").append(((Choice) item).getString(j));
                    }
                }
            }
        }
        return s.toString();
    }

    /**
     * What the display shows now, WIDTH x HEIGHT (the shown screen painted into the phone's display
     * buffer), copied just after a frame: the game paints into the image it shows.
     */
    public BufferedImage screen() {
        int f = MainCanvas.frameCount;
        for (long end = System.currentTimeMillis() + 1000; MainCanvas.frameCount == f && System.currentTimeMillis() < end;) {
            LockSupport.parkNanos(1000000);
        }
        displayComponent.repaintRequest(0, 0, WIDTH, HEIGHT);
        return (BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage();
    }

    /**
     * Waits until the condition holds; fails with the shown screen's text after TIMEOUT. A condition
     * that throws (it read the game while the game changed it) does not hold yet.
     */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        RuntimeException last = null;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the phone shows: " + text(), last);
            }
            Thread.sleep(50);
        }
    }

    public void waitForText(String s) throws InterruptedException {
        waitFor(() -> text().contains(s));
    }

    /** Ends the MIDlet as the phone does when the user closes it. */
    public void close() throws Exception {
        if (midlet != null && !ended()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            Thread.sleep(300); // the game's frame loop ends (and flushes its settings) within a frame
        }
    }

    // EmulatorContext, as org.microemu.app.Headless has it, but for platformRequest.

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public java.io.InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        requests.add(url);
        if (refuseRequests) {
            Phone.<RuntimeException>sneakyThrow(new ConnectionNotFoundException(url));
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
