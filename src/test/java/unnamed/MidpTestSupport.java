/*
 * Sets up a MicroEmulator MIDP environment with no visible display, so the program's classes can
 * use Image, Font, RecordStore and file connections in tests. init does its work once, behind the
 * ready flag. fileRoot and canvas call it first and then lazily create their single temporary
 * directory or GameCanvas. All three hold the class lock, so parallel callers share the same
 * objects.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import uclient.Main.GameCanvas;
import uclient.Main.UMidlet;

/** A MIDP host without a display for the tests (Image, Font, RecordStore, Connector), set up once per JVM. */
final class MidpTestSupport {

    private static boolean ready;
    private static GameCanvas canvas;
    private static File files;

    /**
     * An empty MIDlet that serves as the current MIDlet and as the owner of the Display; its
     * lifecycle methods do nothing.
     */
    static final MIDlet MIDLET = new MIDlet() {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    };

    private MidpTestSupport() {
    }

    static synchronized void init() {
        if (ready) {
            return;
        }
        // The context answers the emulator's device queries with a no-UI display component and the
        // J2SE input, display and font implementations, and it loads resources from the test
        // classpath.
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            // This is built during field initialisation, so the display gets a reference to this
            // context while the context is still being constructed.
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        // The device entry names J2SEDevice as the device class, and the options are handed in as
        // a mutable list.
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(common);
        // Resources (/img/...) load through the current MIDlet.
        MIDletBridge.setCurrentMIDlet(MIDLET);
        UMidlet.display = Display.getDisplay(MIDLET);
        // ready is set only after every step has succeeded, so an exception part way leaves it
        // false and the next call starts over.
        ready = true;
    }

    /**
     * A temporary directory whose subdirectories are the file:// roots: MicroEmulator's JSR-75
     * extension, registered as config2.xml would register it. Once per JVM, since
     * FileSystemRegistry keeps the first registration.
     */
    static synchronized File fileRoot() throws IOException {
        init();
        if (files == null) {
            files = Files.createTempDirectory("fileroot").toFile();
            Map<String, String> p = new HashMap<String, String>();
            p.put("fsRoot", files.getAbsolutePath() + File.separator);
            new FileSystem().registerImplementation(p);
        }
        return files;
    }

    /** The program's canvas: it sets Widget.mainCanvas and Widget.imageCache and calls Widget.init. */
    static synchronized GameCanvas canvas() {
        init();
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        return canvas;
    }
}
