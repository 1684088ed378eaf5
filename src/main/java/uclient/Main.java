/*
 * Runs a MIDP client whose screens are built from line-based page descriptions that a server
 * sends, and whose links, buttons and menus name either local actions or further server paths. The
 * path runs from startApp through go("start.txt") into the fetch queue, then on the worker thread
 * through load, get and buildPage, and ends in show, which sets the base page or a popup over it.
 * Key and pointer events are mapped to toolkit codes and passed to the current screen; activated
 * items come back through onChange into go. The ticker thread posts a tick every 100 ms onto the
 * event thread. The event, worker and string threads all share the current and base screens, the
 * fetch queue and the hidden-group table.
 */
package uclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ChangeListener;
import unnamed.BarWidget;
import unnamed.CameraItem;
import unnamed.MenuAction;
import unnamed.Container;
import unnamed.CountdownWidget;
import unnamed.Scriptable;
import unnamed.DropDownList;
import unnamed.Element;
import unnamed.FileBrowser;
import unnamed.Frame;
import unnamed.ImageBox;
import unnamed.Inflater;
import unnamed.ItemContainer;
import unnamed.LabelItem;
import unnamed.MainPanel;
import unnamed.MenuScreen;
import unnamed.MessageLog;
import unnamed.CheckBox;
import unnamed.NinePatch;
import unnamed.Node;
import unnamed.Panel;
import unnamed.RadioButton;
import unnamed.ResourceCache;
import unnamed.PopupMenu;
import unnamed.ScreenView;
import unnamed.ScriptFunction;
import unnamed.ScriptRunner;
import unnamed.ScriptWidget;
import unnamed.Button;
import unnamed.ScrollListItem;
import unnamed.Slot;
import unnamed.SnippetTextBox;
import unnamed.SpriteLayer;
import unnamed.Notice;
import unnamed.TableItem;
import unnamed.TableLayout;
import unnamed.TextBoxBase;
import unnamed.TextItem;
import unnamed.TextLayout;
import unnamed.Theme;
import unnamed.Widget;

/**
 * The start of the program: the MIDlet, its full-screen canvas (which also fetches pages and
 * resources from the server and builds the pages' screens) and the sound player.
 */
public final class Main {

    /** Application property holding the server's base URL (set in the JAD; no address in code). */
    public static final String SERVER_PROPERTY = "UClient-Server";

    public static class UMidlet extends MIDlet {
        /**
         * Set once in the first startApp; Job and setPendingKey read it to post work onto the
         * event thread with callSerially.
         */
        public static Display display;
        /** The UI string table, read from /strings.txt (line n is string n). */
        public static String[] langStrings = new String[32];
        public static final Boolean TRUE_BOOL = Boolean.TRUE;
        public static final Boolean FALSE_BOOL = Boolean.FALSE;
        /**
         * Lazily filled cache behind boxInteger; an index holds null until its value is first
         * boxed.
         */
        private static final Integer[] SMALL = new Integer[256];
        public static GameCanvas canvas;

        static {
            // Runs when the class loads, so the table is already filled before the canvas paints
            // or builds its first dialog.
            loadStrings("/strings.txt");
        }

        /** Fills langStrings from a UTF-8 resource, one string a line; missing entries become "". */
        public static void loadStrings(String path) {
            // Built in a local array and swapped in only at the end, so readers keep seeing the
            // previous complete table while this one is loading.
            String[] table = new String[32];
            try {
                // A missing resource yields null, and readAll then throws; the catch below leaves
                // every entry empty.
                InputStream in = UMidlet.class.getResourceAsStream(path);
                String[] lines = split(new String(readAll(in), "UTF-8"), '\n');
                // Only the first 32 lines are kept and extra lines are ignored; a file with fewer
                // lines leaves its tail null until the loop below.
                for (int n = 0; n < table.length && n < lines.length; n++) {
                    String line = lines[n];
                    // Drops the carriage return of CRLF files, because split cuts only at '\n'.
                    table[n] = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
                }
            } catch (Exception e) {
            }
            for (int i = 0; i < table.length; i++) {
                if (table[i] == null) {
                    table[i] = "";
                }
            }
            langStrings = table;
        }

        /** Integers 0..255 are shared objects; others are new. */
        public static Integer boxInteger(int v) {
            // Example: boxInteger(7) twice returns the same object, while boxInteger(300) or
            // boxInteger(-1) returns a new one each time; Hashtable keys still match because they
            // compare with equals.
            if (v >= 0 && v < SMALL.length) {
                Integer i = SMALL[v];
                if (i == null) {
                    SMALL[v] = i = new Integer(v);
                }
                return i;
            }
            return new Integer(v);
        }

        public static Boolean boxBoolean(boolean b) {
            // Returns the two shared constants, so no Boolean is allocated.
            return b ? TRUE_BOOL : FALSE_BOOL;
        }

        /** Nokia's DirectGraphics is there only on phones that announce the Nokia UI API. */
        public static boolean hasDirectGraphics() {
            return System.getProperty("com.nokia.mid.ui.version") != null;
        }

        protected void startApp() {
            // A MIDlet can be started again after pauseApp; only the first start builds the canvas
            // and loads the start page, and later starts just show the same canvas again.
            if (canvas == null) {
                display = Display.getDisplay(this);
                canvas = new GameCanvas();
                // Stays null when the property is absent; get then throws, and the start page
                // fails with a message box.
                canvas.server = getAppProperty(SERVER_PROPERTY);
                display.setCurrent(canvas);
                // "start.txt" has no action prefix, so go queues it as a page fetch (kind 0); no
                // page script exists yet, so no query is appended.
                canvas.go("start.txt");
            } else {
                display.setCurrent(canvas);
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
            if (canvas != null) {
                // Ends the ticker and worker loops once their current pass finishes.
                canvas.running = false;
            }
            ResourceCache.getInstance().close();
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops when read returns -1 at end of stream (or 0); the stream is closed here, so
        // callers must not read it again.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Reads a raw DEFLATE stream through the Inflater, handing it the bytes in pieces as they come. */
    static byte[] inflate(InputStream in) throws java.io.IOException {
        Inflater inflater = new Inflater();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] piece = new byte[4096], buf = new byte[4096];
        // Pulls output until the Inflater reports the stream finished, and feeds it the next input
        // piece only when it produces nothing and is not done.
        for (int n; !inflater.isDone();) {
            if ((n = inflater.inflate(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            } else if (!inflater.isDone()) {
                if ((n = in.read(piece)) < 0) {
                    // The input ran out before the compressed stream ended, so a truncated reply
                    // fails instead of returning partial data.
                    throw new java.io.EOFException("compressed reply cut short");
                }
                inflater.setInput(piece, 0, n);
            }
        }
        in.close();
        return out.toByteArray();
    }

    /** Splits on the separator; empty fields stay. */
    public static String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        // Example: split("a||b", '|') gives {"a", "", "b"}, and "a|" gives {"a", ""}.
        for (int i; (i = s.indexOf(sep, start)) >= 0; start = i + 1) {
            v.addElement(s.substring(start, i));
        }
        // The piece after the last separator is always added, so the result has at least one
        // element; split("", '|') gives {""}.
        v.addElement(s.substring(start));
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /** "name=value" split at the first '='; without one the value is the name. */
    static String[] pair(String s) {
        int i = s.indexOf('=');
        // Example: "save=run:x" gives {"save", "run:x"}, "a=b=c" gives {"a", "b=c"} and "home"
        // gives {"home", "home"}.
        return i < 0 ? new String[] {s, s} : new String[] {s.substring(0, i), s.substring(i + 1)};
    }

    /**
     * Returns the fallback when the index is past the end, the field is null or it does not parse.
     */
    static int num(String[] f, int i, int fallback) {
        try {
            String s = f[i].trim();
            // Hex goes through long so that eight-digit colours fit: "0xFFFFFFFF" parses to
            // 4294967295 and the int cast makes it -1; an upper-case "0X" is not matched, fails
            // parseInt and falls back.
            return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    static String str(String[] f, int i, String fallback) {
        // The fallback applies only to a field that is absent; an empty field present in the line
        // is returned as "".
        return i < f.length ? f[i] : fallback;
    }

    public static class GameCanvas extends Canvas implements ChangeListener {
        /** Last pointer position in screen coordinates. */
        public int pointerX, pointerY;
        /** The screen shown now: a popup (dialog, message, picker) while one is open. */
        public ScreenView current;
        /** The full-size page under a popup. */
        public ScreenView base;
        /** Base URL of the server (from the application property). */
        public String server;
        /** Setting: touch UI (bigger rows) where the device has a pointer. */
        public boolean touchUi;
        /** Font size index (0 small, 1 medium, 2 large). */
        public int level;
        /**
         * Cleared by destroyApp; both background loops check it on every pass.
         */
        volatile boolean running = true;
        /**
         * Top-left corner of the open popup in screen coordinates, set by show; drawing and
         * pointer events use it as the offset.
         */
        private int popX, popY;
        /**
         * Queue of {Integer kind, String path} requests; its own monitor guards it and wakes the
         * worker.
         */
        private final Vector fetches = new Vector();
        /**
         * Toolkit key codes posted by setPendingKey and drained in order by runPostedKeys.
         */
        private final Vector keys = new Vector();
        /**
         * Each is started at most once for the canvas: the worker in fetch and the ticker in
         * showNotify.
         */
        private Thread worker, ticker;
        /** Field groups hidden now on the current page, by tag. */
        private final Hashtable hidden = new Hashtable();

        public GameCanvas() {
            // Widget's shared canvas and cache are set before Widget.init so that it can use them.
            setFullScreenMode(true);
            Widget.mainCanvas = this;
            Widget.imageCache = ResourceCache.getInstance();
            // The store must be open before loadParam reads the saved settings below.
            Widget.imageCache.openStore(0);
            // The small settings kept in the record store: 1 the font size index, 2 the touch UI.
            level = num(new String[] {Widget.imageCache.loadParam(1)}, 0, 0);
            // Only the exact value "1" turns the touch UI on; anything else, including no value,
            // leaves it off.
            touchUi = "1".equals(Widget.imageCache.loadParam(2));
            Widget.init(this);
        }

        // ---- painting and input ----

        protected void paint(Graphics g) {
            // Copies both fields into locals, because the worker thread may replace them while
            // this paints.
            ScreenView page = base, top = current;
            int w = getWidth(), h = getHeight();
            // No screen has been shown yet: a splash with the logo and a status string at the
            // bottom is drawn while the start page loads.
            if (top == null) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, w, h);
                Image logo = ResourceCache.getInstance().getLogo();
                if (logo != null) {
                    g.drawImage(logo, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.setColor(0);
                g.drawString(UMidlet.langStrings[19], w / 2, h - 2, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            // Under a popup the page is drawn first at the origin; when nothing is open the page
            // is top and is drawn only once, below.
            if (page != null && page != top) {
                page.paint(g, 0, 0, (byte) 0);
            }
            // Resets the clip that the page's painting may have narrowed, so the popup is not cut
            // off.
            g.setClip(0, 0, w, h);
            top.paint(g, top == page ? 0 : popX, top == page ? 0 : popY, (byte) 0);
            // Notices are drawn last, so they lie over both the page and any popup.
            Notice.paintAll(g);
        }

        /** MIDP key code to the toolkit's: 1/2 soft keys, 3-6 left right up down, 7 fire, 8-17 digits. */
        public int toToolkitKey(int key) {
            if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                // Example: KEY_NUM5 is 53, so 8 + 53 - 48 gives 13.
                return 8 + key - KEY_NUM0;
            }
            // Left soft-key codes that differ between phone makers; the next test covers the right
            // soft key the same way.
            if (key == -6 || key == -21 || key == 21) {
                return 1;
            }
            if (key == -7 || key == -22 || key == 22) {
                return 2;
            }
            int action = 0;
            try {
                // getGameAction throws for a code that is not a valid key, and such a code falls
                // through as action 0.
                action = getGameAction(key);
            } catch (Exception e) {
            }
            switch (action) {
                case LEFT: return 3;
                case RIGHT: return 4;
                case UP: return 5;
                case DOWN: return 6;
                case FIRE: return 7;
                // An unmapped key gives 0, which keyPressed ignores.
                default: return 0;
            }
        }

        protected void keyPressed(int key) {
            int code = toToolkitKey(key);
            if (code != 0) {
                handleKey(code);
            }
        }

        protected void keyRepeated(int key) {
            int code = toToolkitKey(key);
            // Only the four directions repeat, so holding fire or a soft key does not fire it
            // again.
            if (code >= 3 && code <= 6) {
                handleKey(code);
            }
        }

        /** Hands a toolkit key to the screen shown now. A soft key with no menu closes a popup. */
        public void handleKey(int code) {
            ScreenView top = current;
            if (top == null) {
                return;
            }
            // A popup without a soft-key item on that side takes the soft key as cancel.
            if (top != base && (code == 1 || code == 2) && top.getSoftKeyItem(code) == null) {
                closePopup();
                return;
            }
            top.processKey(code);
            // A picker closes on a soft key (a choice closes it in hideNotify).
            if (top instanceof MenuScreen && current == top && (code == 1 || code == 2)) {
                closePopup();
            }
            repaint();
        }

        protected void pointerPressed(int x, int y) {
            handlePointer(1, x, y);
        }

        protected void pointerDragged(int x, int y) {
            handlePointer(2, x, y);
        }

        protected void pointerReleased(int x, int y) {
            handlePointer(3, x, y);
        }

        /** Pointer event (1 press, 2 drag, 3 release) in screen coordinates. */
        public void handlePointer(int type, int x, int y) {
            // Stores the raw screen position before any popup offset is taken off.
            pointerX = x;
            pointerY = y;
            ScreenView top = current;
            if (top != null) {
                boolean popup = top != base;
                // A popup works in its own coordinates, so the offset from show is subtracted; the
                // base page fills the screen and takes the coordinates as given.
                top.handlePointer(type, popup ? x - popX : x, popup ? y - popY : y, false);
                repaint();
            }
        }

        protected void sizeChanged(int w, int h) {
            if (base != null) {
                // Only the base page is laid out again; an open popup keeps the size and offset it
                // got from show.
                base.setBounds(w, h);
            }
            repaint();
        }

        protected void showNotify() {
            // showNotify runs on every return to the canvas, but the null check starts the ticker
            // only once.
            if (ticker == null) {
                ticker = new Thread(new Job(1, null));
                ticker.start();
            }
            // The page is shown again (after the native text box, say): its script restarts.
            if (base != null) {
                base.showOverlay();
            }
        }

        protected void hideNotify() {
            // A choice in a picker took the display to the text box: the picker closes.
            if (current instanceof MenuScreen) {
                closePopup();
            }
            if (base != null) {
                base.hideOverlay();
            }
        }

        /**
         * One animation step: Animatable.update on the screen shown now; expired notices go. A page
         * with a script is repainted each step, so what its script draws or adds shows without input.
         */
        public void tick(long now) {
            ScreenView top = current;
            // When a popup covers the page both are updated, so the page's animations keep running
            // underneath; either nonzero result causes a repaint.
            int r = top != null ? top.update(now) : 0;
            if (base != null && base != top) {
                r |= base.update(now);
            }
            // pruneExpired is called first on every tick, so expired notices are removed even when
            // nothing else changed.
            if (Notice.pruneExpired() || r != 0 || pageScript() != null) {
                repaint();
            }
        }

        // ---- members the toolkit calls ----

        public int getScreenWidth() {
            return getWidth();
        }

        public int getScreenHeight() {
            return getHeight();
        }

        public int getLevel() {
            return level;
        }

        public boolean isHintShown() {
            return touchUi;
        }

        public boolean isSelectableTarget() {
            return true;
        }

        public boolean getAlignment() {
            return false;
        }

        public int getCurrentGroup() {
            return 0;
        }

        public void requestRepaint() {
            repaint();
        }

        /** Posts a toolkit key code to be handled as if pressed, after the event being handled. */
        public void setPendingKey(int key) {
            // The key is queued and the run is posted with callSerially, so it is handled on the
            // event thread after the current event returns instead of reentering the handler.
            keys.addElement(UMidlet.boxInteger(key));
            UMidlet.display.callSerially(new Job(3, null));
        }

        void runPostedKeys() {
            // Keys posted while one is being handled join this queue and are handled in the same
            // pass, in order.
            while (!keys.isEmpty()) {
                Integer k = (Integer) keys.elementAt(0);
                keys.removeElementAt(0);
                handleKey(k.intValue());
            }
        }

        /**
         * Fetches a resource the cache lacks (1 image, 2 sound, 3 string, 4 bitmap font, 5 picker
         * screen) from the server on a background thread and hands it to the cache.
         */
        public void reportMissing(int kind, String path) {
            // Queued on the same worker as page fetches; load stores the result in the cache under
            // the same path.
            fetch(kind, path);
        }

        /** Shows a page, or a popup (dialog, message box, picker) over the page. */
        public void show(ScreenView screen) {
            if (screen == null) {
                return;
            }
            // A popup keeps the current base page, which stays drawn underneath; only current
            // changes.
            if (screen.hasPopupItems()) {
                // At most 8 pixels narrower than the display, leaving a margin of at least 4 on
                // each side.
                int w = Math.min(screen.getWidth(), getWidth() - 8);
                int bar = PopupMenu.getItemHeight();
                // Laid out once at full height to measure the content, then fitted to it.
                screen.setBounds(w, getHeight());
                // Example on a 240x320 display with bar 20 and content 100 high: h = min(104, 256
                // - 20) = 104, bounds 216x124, popX = (240 - 216) / 2 = 12 and popY = max(4, (320
                // - 20 - 104) / 2) = 98.
                int h = Math.min(screen.getHeight() + 4, getHeight() * 8 / 10 - bar);
                screen.setBounds(w, h + bar);
                popX = (getWidth() - w) / 2;
                popY = Math.max(4, (getHeight() - bar - h) / 2);
                screen.ensureCursor();
                screen.refreshChildren();
                current = screen;
            } else {
                ScreenView old = base;
                // The outgoing page's script is stopped before the new page's starts.
                if (old != null && old != screen) {
                    old.hideOverlay();
                }
                // Setting both fields drops any open popup along with the old page.
                base = current = screen;
                screen.refreshChildren();
                screen.showOverlay();
            }
            repaint();
        }

        public void closePopup() {
            // With no popup open this leaves current unchanged and only repaints.
            current = base;
            repaint();
        }

        /** The theme of the page shown now, else the default. */
        private Theme pageTheme() {
            // Dialogs and buttons made in code use the page's own theme, which buildPage sets with
            // setDisplay.
            return base != null && base.getDisplay() != null ? base.getDisplay() : Theme.defaultInstance;
        }

        /** The script of the page shown now, or null. */
        private ScriptRunner pageScript() {
            return base != null ? base.getOverlay() : null;
        }

        /** A popup screen with the text and the buttons; the caller shows it. */
        public ScreenView showDialog(String text, int kind, Button[] buttons, Object unused) {
            Theme theme = pageTheme();
            // Nine tenths of the display wide; show narrows it further only on very small
            // displays.
            ScreenView d = new ScreenView(theme, getWidth() * 9 / 10, getHeight(), (byte) 2, false);
            d.setPopupItems(buttons);
            d.setChangeListener(this);
            d.addText(0, text, theme);
            // Each button gets the same null entry before it that buildPage puts after every item;
            // a null array adds no buttons.
            for (int i = 0; buttons != null && i < buttons.length; i++) {
                d.appendItem(null);
                d.appendItem(buttons[i]);
            }
            return d;
        }

        /** A message box: the text and one OK button that closes it. */
        public void showMessage(String text, int kind, Object a, Object b) {
            // The button's target is "close:", so onChange passes it to go, which closes this
            // popup.
            show(showDialog(text, kind, new Button[] {button(UMidlet.langStrings[3], "close:")}, null));
        }

        Button button(String label, String target) {
            // Half the display width, matching the popups that hold these buttons.
            return button(pageTheme(), label, target, getWidth() / 2);
        }

        /** An action of a screen's soft-key menu was fired: go where its value names. */
        public void setStatus(ScreenView screen, MenuAction action) {
            Object v = action.getValue();
            // Menu actions built by action carry their target as their value; the label is used
            // only when no value was set.
            go(v != null ? v.toString() : action.getLabel());
        }

        /** An animation reached its stop frame: the page script's onStop(screen, item) hears it. */
        public void invalidate(int screenId, int itemId) {
            ScriptRunner r = pageScript();
            ScriptFunction f = r != null ? r.getHandler("onStop") : null;
            if (f != null) {
                try {
                    // The screen and item ids reach the script as two Slot arguments; an exception
                    // in the handler is caught, so a faulty script cannot break the canvas.
                    f.invoke(r, null, new Node[] {Slot.create(UMidlet.boxInteger(screenId), 0), Slot.create(UMidlet.boxInteger(itemId), 0)});
                } catch (Exception e) {
                }
            }
            repaint();
        }

        /** A button, link or image link of a page was activated (a field's change needs nothing). */
        public void onChange(Widget item) {
            // Text fields report every edit through this listener, so they are skipped before
            // their text is read as a target.
            if (item instanceof TextBoxBase) {
                return;
            }
            // Buttons built by button keep their target as their text; a TextItem keeps it in its
            // tag.
            String target = item instanceof TextItem ? ((TextItem) item).getTag() : item.getText();
            if (target != null && target.startsWith("confirm:")) {
                // Held before closePopup, because closePopup replaces current with the base page.
                ScreenView d = current;
                closePopup();
                ScriptRunner r = d != null ? d.getOverlay() : null;
                if (r != null) {
                    try {
                        // "confirm:name" calls the popup's own script with the part after the
                        // prefix and the activated item.
                        r.call((Scriptable) item, target.substring(8));
                    } catch (Exception e) {
                    }
                }
                return;
            }
            go(target);
        }

        /**
         * Goes where a target names: "close:" closes a popup, "dialog:text" and "message:text"
         * open one, "toggle:tag" shows or hides a field group, "sound:name" plays a sound,
         * "run:code" runs page script, "setting:n=value" saves a setting for the next start
         * (1 font size 0-2, 2 touch UI 0/1); anything else is the path of a page on the server.
         */
        public void go(String target) {
            if (target == null || target.length() == 0) {
                return;
            }
            if (target.startsWith("close:")) {
                closePopup();
            } else if (target.startsWith("dialog:")) {
                // A two-button dialog: the first button opens a message box carrying its own label
                // and the second closes the dialog.
                show(showDialog(target.substring(7), 0, new Button[] {
                    button(UMidlet.langStrings[8], "message:" + UMidlet.langStrings[8]), button(UMidlet.langStrings[2], "close:")}, null));
            } else if (target.startsWith("message:")) {
                // Any open popup is closed first, so the message replaces it instead of opening on
                // top of it.
                closePopup();
                showMessage(target.substring(8), 0, null, null);
            } else if (target.startsWith("toggle:")) {
                // A tag that does not parse becomes 0.
                Integer tag = UMidlet.boxInteger(num(new String[] {target.substring(7)}, 0, 0));
                // Flips the state: the first "toggle:3" finds no tag 3, stores it and hides group
                // 3; the next one removes it and shows the group again.
                boolean show = hidden.remove(tag) != null;
                if (!show) {
                    hidden.put(tag, tag);
                }
                if (base != null) {
                    base.toggleSavedItem(tag.intValue(), show);
                }
                repaint();
            } else if (target.startsWith("sound:")) {
                ResourceCache.getInstance().playSound(target.substring(6));
            } else if (target.startsWith("setting:")) {
                String[] p = pair(target.substring(8));
                // Example: "setting:1=2" saves "2" under key 1, which the constructor reads as the
                // font size on the next start.
                ResourceCache.getInstance().saveParam(num(p, 0, 0), p[1]);
            } else if (target.startsWith("run:")) {
                ScriptRunner r = pageScript();
                if (r != null) {
                    try {
                        // Script errors are caught and the page stays as it is.
                        r.evaluate(target.substring(4));
                    } catch (Exception e) {
                    }
                }
            } else {
                // The values the page's script set on toServer go with the request.
                ScriptRunner r = pageScript();
                // Example: target "shop?id=4" with a server table {n: "a b"} becomes
                // "shop?id=4&n=a%20b"; an empty table adds nothing.
                fetch(0, r != null ? target + query(r.getServerTable(), target.indexOf('?') < 0 ? '?' : '&') : target);
            }
        }

        /** "name=value" pairs, percent-encoded as UTF-8, each after the separator then '&'. */
        static String query(Hashtable values, char first) {
            StringBuffer q = new StringBuffer();
            // Order follows the Hashtable enumeration, so the pairs come in no set order; an empty
            // table gives "".
            for (java.util.Enumeration e = values.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                q.append(q.length() == 0 ? first : '&').append(encode(k.toString())).append('=').append(encode(values.get(k).toString()));
            }
            return q.toString();
        }

        static String encode(String s) {
            StringBuffer b = new StringBuffer();
            try {
                byte[] d = s.getBytes("UTF-8");
                for (int i = 0; i < d.length; i++) {
                    int c = d[i] & 0xFF;
                    // Unreserved ASCII characters stay as they are; every other byte of the UTF-8
                    // form is escaped, so "é" (C3 A9) becomes "%C3%A9" and a space becomes "%20".
                    if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-._~".indexOf(c) >= 0) {
                        b.append((char) c);
                    } else {
                        // OR-ing with 0x100 keeps two hex digits: 0x0A becomes "10a", then "0a",
                        // then "0A".
                        b.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
                    }
                }
            } catch (java.io.UnsupportedEncodingException e) {
            }
            return b.toString();
        }

        // ---- the server ----

        private void fetch(int kind, String path) {
            // Adding, notifying and starting the worker happen under the queue's lock, so the
            // worker cannot miss a request; with a single worker, requests run one at a time in
            // order.
            synchronized (fetches) {
                fetches.addElement(new Object[] {UMidlet.boxInteger(kind), path});
                fetches.notifyAll();
                if (worker == null) {
                    worker = new Thread(new Job(2, null));
                    worker.start();
                }
            }
        }

        /** GET server + path; returns {bytes, content type}. A reply sent compressed (raw DEFLATE) is inflated. */
        public Object[] get(String path) throws java.io.IOException {
            if (server == null) {
                throw new java.io.IOException("no " + SERVER_PROPERTY + " setting");
            }
            String url = server + (server.endsWith("/") ? "" : "/") + (path.startsWith("/") ? path.substring(1) : path);
            HttpConnection c = (HttpConnection) Connector.open(url);
            try {
                // Must be set before getResponseCode, which sends the request.
                c.setRequestProperty("Accept-Encoding", "deflate");
                if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new java.io.IOException(url + ": " + c.getResponseCode());
                }
                String type = c.getType();
                InputStream in = c.openInputStream();
                // The reply is inflated only when the server marks it deflate; otherwise the body
                // is read raw.
                return new Object[] {"deflate".equals(c.getEncoding()) ? inflate(in) : readAll(in), type};
            } finally {
                // The connection is closed in every case, including on an error status or a failed
                // read.
                c.close();
            }
        }

        /** Fetches one resource or page and hands it on (runs on the worker thread). */
        public void load(int kind, String path) {
            try {
                // Runs on the worker thread, so a slow server delays only later fetches and not
                // input or painting.
                Object[] reply = get(path);
                byte[] data = (byte[]) reply[0];
                ResourceCache cache = ResourceCache.getInstance();
                switch (kind) {
                    case 0:
                        // The page is built off the event thread and then shown, which replaces
                        // the page shown now.
                        show(buildPage(text(data)));
                        break;
                    case 1:
                        cache.putImage(path, data, true, false);
                        break;
                    case 2:
                        String type = (String) reply[1];
                        // Falls back to a WAV type when the server sends none.
                        cache.putFile(path, data, type == null ? "audio/x-wav" : type, true, false);
                        break;
                    case 3:
                        String s = text(data);
                        // Removes one trailing newline, which text files usually end with.
                        cache.putString(path, s.endsWith("\n") ? s.substring(0, s.length() - 1) : s);
                        break;
                    case 4:
                        putFont(path, text(data));
                        break;
                    case 5:
                        cache.putDescriptor(path, buildPicker(text(data)));
                        break;
                    default:
                }
            } catch (Exception e) {
                // Only a failed page is reported to the user; a resource that fails to load is
                // skipped silently.
                if (kind == 0) {
                    showMessage(path + ": " + e.getMessage(), 0, null, null);
                }
            }
            repaint();
        }

        static String text(byte[] data) throws java.io.UnsupportedEncodingException {
            return new String(data, "UTF-8");
        }

        /**
         * A bitmap font in text: a first line "chars|height|mode|fallback index|sheet image", then
         * one line "x|y|advance|bearing" per character (the glyph's place in the sheet).
         */
        void putFont(String path, String text) throws java.io.IOException {
            String[] lines = split(text.trim(), '\n');
            String[] head = split(lines[0].trim(), '|');
            String chars = head[0];
            int n = chars.length();
            short[] xs = new short[n], ys = new short[n];
            byte[] adv = new byte[n], bear = new byte[n];
            for (int i = 0; i < n; i++) {
                String[] f = split(lines[i + 1].trim(), '|');
                xs[i] = (short) num(f, 0, 0);
                ys[i] = (short) num(f, 1, 0);
                adv[i] = (byte) num(f, 2, 0);
                bear[i] = (byte) num(f, 3, 0);
            }
            // The sheet image is fetched at once on the same worker thread, so the font is stored
            // complete.
            byte[] sheet = (byte[]) get(head[4].trim())[0];
            // Arguments go in the order the cache takes them: mode from field 2, fallback from
            // field 3 and height from field 1, which defaults to 8.
            ResourceCache.getInstance().putFont(path, true, chars, (byte) num(head, 2, 0), (short) num(head, 3, 0),
                (byte) num(head, 1, 8), xs, ys, adv, bear, sheet);
        }

        /**
         * A picker screen in text: a first line "select label|back label|command label|width",
         * then one line "image|key|x|y|w|h" per choice (region of the image; key is the text put
         * into the field).
         */
        public MenuScreen buildPicker(String text) {
            String[] lines = split(text.trim(), '\n');
            String[] head = split(lines[0].trim(), '|');
            // Width falls back to three quarters of the display.
            MenuScreen m = new MenuScreen(Theme.defaultInstance, num(head, 3, getWidth() * 3 / 4));
            m.setLabels(head[0], str(head, 1, UMidlet.langStrings[2]), str(head, 2, UMidlet.langStrings[23]));
            for (int i = 1; i < lines.length; i++) {
                String[] f = split(lines[i].trim(), '|');
                // Lines with fewer than six fields are skipped; a missing width or height inside a
                // line defaults to 16.
                if (f.length >= 6) {
                    m.addItem(f[0], f[1], num(f, 2, 0), num(f, 3, 0), num(f, 4, 16), num(f, 5, 16));
                }
            }
            return m;
        }

        // ---- pages ----

        /**
         * Builds a page: one item a line, "kind|field|field...", '#' starts a comment. The line
         * forms are listed in the README.
         */
        public ScreenView buildPage(String text) {
            int w = getWidth(), h = getHeight();
            Theme theme = Theme.defaultInstance;
            String[] lines = split(text, '\n');
            ScreenView screen = new ScreenView(theme, w, h, (byte) 0, false);
            screen.setChangeListener(this);
            // Items go into this container: the screen, or the group opened by the last "group"
            // line until "end".
            ItemContainer into = screen;
            // The item the following "tag" and "tip" lines apply to.
            Widget last = null;
            MainPanel scene = null;
            // Hidden groups, notices and string fetches take effect once the page is built.
            Vector hide = new Vector(), later = new Vector();
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                // An unknown kind matches no branch and adds nothing.
                String[] f = split(line, '|');
                String k = f[0];
                // Taken again for each line, so items inside a group are sized to the group's
                // inner width.
                int span = into.getInnerSpan();
                Widget item = null;
                if (k.equals("theme")) {
                    theme = Theme.create(num(f, 1, 1), num(f, 2, -1));
                    // Extra values come as "id=value,id=value"; pairs without exactly one '=' are
                    // skipped.
                    String[] kv = split(str(f, 3, ""), ',');
                    for (int j = 0; j < kv.length; j++) {
                        String[] p = split(kv[j], '=');
                        if (p.length == 2) {
                            theme.setValue(num(p, 0, -1), num(p, 1, 0));
                        }
                    }
                } else if (k.equals("use")) {
                    theme = Theme.lookup(num(f, 1, -1), null);
                } else if (k.equals("skin")) {
                    NinePatch patch = NinePatch.create(num(f, 1, 1), f[2]);
                    String[] slices = split(str(f, 3, ""), ';');
                    // At most nine slices are used, each "a,b,c,d"; missing numbers become 0.
                    for (int j = 0; j < slices.length && j < 9; j++) {
                        String[] r = split(slices[j], ',');
                        patch.setBorder(j, num(r, 0, 0), num(r, 1, 0), num(r, 2, 0), num(r, 3, 0));
                    }
                } else if (k.equals("bg")) {
                    screen.setTitle(f[1], num(f, 2, 0) != 0);
                } else if (k.equals("text")) {
                    // Takes everything after "text|", so the text itself may contain '|'.
                    into.addText(0, line.substring(5), theme);
                    into.appendItem(null);
                } else if (k.equals("string")) {
                    // Returns a placeholder; the real text replaces it after the page is built.
                    item = serverString(screen, theme, span, f[1], later);
                } else if (k.equals("image")) {
                    item = new Frame(null, theme, f[1], f.length > 4 ? f[4] : null, -1, -1, -1, -1, num(f, 2, -1), num(f, 3, -1));
                } else if (k.equals("button")) {
                    item = button(theme, f[1], str(f, 2, ""), span);
                } else if (k.equals("fontbox")) {
                    item = new Button(theme, f[2], span, span, false, null, f[1]);
                    ((Button) item).setText(str(f, 3, ""));
                } else if (k.equals("edit")) {
                    String flags = str(f, 3, "");
                    boolean ro = flags.indexOf('r') >= 0;
                    // Flag 'p' makes a password field and 'r' a read-only one, e.g.
                    // "edit|Name|32|p|user" is a 32-character password field with key "user".
                    TextBoxBase box = new TextBoxBase(theme, f[1], num(f, 2, 64), (flags.indexOf('p') >= 0 ? TextField.PASSWORD : 0) | (ro ? TextField.UNEDITABLE : 0), span, ro ? 2 : 0, true, ro);
                    if (f.length > 4 && f[4].length() > 0) {
                        box.setKey(f[4]);
                    }
                    item = box;
                } else if (k.equals("snippet")) {
                    String[] pairs = split(str(f, 3, ""), ';');
                    String[] labels = new String[pairs.length], inserts = new String[pairs.length];
                    for (int j = 0; j < pairs.length; j++) {
                        // Entries are "label=insert"; an entry with no '=' inserts its own label.
                        String[] p = pair(pairs[j]);
                        labels[j] = p[0];
                        inserts[j] = p[1];
                    }
                    item = new SnippetTextBox(theme, f[1], num(f, 2, 64), labels, inserts, span, 1);
                } else if (k.equals("dropdown")) {
                    DropDownList list = new DropDownList(theme, true, span, h / 2);
                    String[] labels = split(f[1], ';');
                    for (int j = 0; j < labels.length; j++) {
                        list.addItem(labels[j], j);
                    }
                    item = list;
                } else if (k.equals("list")) {
                    // Rows times line height: 3 rows with a 14-pixel font give 3 * 18 = 54.
                    ScrollListItem list = new ScrollListItem(theme, true, span, num(f, 1, 3) * (Widget.font.getHeight() + 4));
                    String[] labels = split(str(f, 2, ""), ';');
                    for (int j = 0; j < labels.length; j++) {
                        list.addTextItem(labels[j], 0);
                    }
                    item = list;
                } else if (k.equals("check")) {
                    item = new CheckBox(theme, f[1], num(f, 2, 0) != 0, false, span, span);
                } else if (k.equals("radio")) {
                    item = new RadioButton(theme, f[3], num(f, 4, 0) != 0, num(f, 1, 1), span, num(f, 2, 0));
                } else if (k.equals("files")) {
                    item = new FileBrowser(theme, theme, span, num(f, 3, 0) != 0, str(f, 2, UMidlet.langStrings[23]), f[1]);
                } else if (k.equals("camera")) {
                    item = new CameraItem(theme, span, h / 2, f[1], str(f, 2, f[1]), str(f, 3, f[1]));
                } else if (k.equals("timer")) {
                    item = new CountdownWidget(theme, num(f, 1, 60));
                } else if (k.equals("bar")) {
                    // The percent is taken off the span: span 200 and 40 give a bar 80 wide.
                    item = new BarWidget(theme, span, 5, span * num(f, 1, 0) / 100);
                } else if (k.equals("log")) {
                    MessageLog log = new MessageLog(theme, span, num(f, 1, 5));
                    // Appended here instead of through item, so the shared append below does not
                    // add it twice.
                    into.appendItem(log);
                    into.appendItem(null);
                    String[] entries = split(str(f, 2, ""), ';');
                    for (int j = 0; j < entries.length; j++) {
                        log.addEntry(entries[j]);
                    }
                    last = log;
                } else if (k.equals("grid")) {
                    item = grid(theme, span, f);
                } else if (k.equals("sprite")) {
                    item = sprite(theme, f);
                } else if (k.equals("anim")) {
                    item = animation(f);
                } else if (k.equals("scene")) {
                    // Later "scene.*" lines go into the latest scene; before any scene they match
                    // no branch and are ignored.
                    item = scene = new MainPanel(num(f, 1, span), num(f, 2, 60));
                } else if (k.equals("scene.label") && scene != null) {
                    addToScene(scene, new LabelItem(f[1], num(f, 2, 0), num(f, 3, 0), num(f, 4, 0), (byte) 1, (byte) 0, 1, 1), num(f, 5, 0));
                } else if (k.equals("scene.image") && scene != null) {
                    addToScene(scene, new ImageBox(f[1], num(f, 2, 0), num(f, 3, 0), 0, 0, num(f, 4, 0), num(f, 5, 0)), num(f, 6, 0));
                } else if (k.equals("scene.box") && scene != null) {
                    addToScene(scene, new Container(UMidlet.boxInteger(num(f, 1, 0)), num(f, 2, 0), num(f, 3, 0), num(f, 4, 10), num(f, 5, 10)), num(f, 6, 0));
                } else if (k.equals("script")) {
                    ScriptWidget sw = new ScriptWidget();
                    // Like "text", everything after "script|" is the script, '|' included.
                    sw.setScript(line.substring(7));
                    screen.appendItem(sw);
                    last = sw;
                } else if (k.equals("menu")) {
                    PopupMenu menu = new PopupMenu(theme, f[2], 4, num(f, 1, 1));
                    menu.setShowNumbers(true);
                    String[] entries = split(str(f, 3, ""), ';');
                    for (int j = 0; j < entries.length; j++) {
                        // "label>sub=target,sub=target" is an entry with a submenu.
                        String[] sub = split(entries[j], '>');
                        // Actions are numbered from 1 in the order of the entries, and submenu
                        // actions from 1 within each entry.
                        MenuAction c = action(j + 1, sub[0], screen);
                        String[] subs = sub.length > 1 ? split(sub[1], ',') : new String[0];
                        for (int n = 0; n < subs.length; n++) {
                            c.attach(action(n + 1, subs[n], screen));
                        }
                        menu.addItem(c);
                    }
                    screen.setSoftKeyItem(menu);
                } else if (k.equals("group")) {
                    // Groups are added to the screen itself, so a second "group" before "end"
                    // starts a new group instead of nesting one.
                    into = screen.addField(num(f, 1, 1), true, -1, null, false);
                    // A second field of 0 starts the group hidden.
                    if (num(f, 2, 1) == 0) {
                        hide.addElement(UMidlet.boxInteger(num(f, 1, 1)));
                    }
                } else if (k.equals("end")) {
                    into = screen;
                } else if (k.equals("tag") && last != null) {
                    // Applies only to the item made last; before any item this line does nothing.
                    last.setIndex(num(f, 1, 0));
                } else if (k.equals("tip") && last != null) {
                    // The tooltip's text is field 4 and its limits are fields 1 to 3.
                    Notice tip = new Notice("", theme, 0, (byte) 50, (byte) 50, 0, false, str(f, 4, ""));
                    tip.setLimits(false, num(f, 1, 0), num(f, 2, 0), num(f, 3, 0));
                    last.setTooltip(tip);
                } else if (k.equals("notice")) {
                    // Queued so the notice appears only when the page is done, not while it is
                    // built.
                    later.addElement(new Notice(f[1], theme, 0, (byte) num(f, 3, 50), (byte) num(f, 4, 50), num(f, 2, 0), false, str(f, 5, "")));
                } else if (k.equals("key")) {
                    screen.setKeyBinding(num(f, 1, 0), num(f, 2, 0));
                }
                if (screen.getFirstItem() == null) {
                    // The theme in use before the first item is the page's own (background, dialogs).
                    screen.setDisplay(theme);
                }
                if (item != null) {
                    // The null after each item is the entry every item and text block gets.
                    into.appendItem(item);
                    into.appendItem(null);
                    last = item;
                }
            }
            // Layout happens once, after all items are in place.
            screen.setBounds(w, h);
            // Hidden state belongs to one page, so the previous page's toggles are dropped.
            hidden.clear();
            for (int i = 0; i < hide.size(); i++) {
                Integer tag = (Integer) hide.elementAt(i);
                hidden.put(tag, tag);
                // Hiding runs after layout and fills the table, so later "toggle:" targets see
                // these groups as hidden.
                screen.toggleSavedItem(tag.intValue(), false);
            }
            // Placed after hiding, so the cursor does not start in a hidden group.
            screen.ensureCursor();
            // Holds notices, which are registered, and string fetch threads, which are started.
            for (int i = 0; i < later.size(); i++) {
                Object o = later.elementAt(i);
                if (o instanceof Notice) {
                    Notice.register((Notice) o);
                } else {
                    ((Thread) o).start();
                }
            }
            return screen;
        }

        /** A menu action from "label=target". */
        MenuAction action(int id, String entry, ScreenView screen) {
            String[] p = pair(entry);
            // Entries without '=' use their label as their target too, through pair.
            MenuAction c = new MenuAction(id, p[0], screen, null);
            c.setValue(p[1]);
            return c;
        }

        Button button(Theme theme, String label, String target, int span) {
            Button b = new Button(theme, label, 0, span);
            // The target is kept as the button's text, which onChange reads back.
            b.setText(target);
            return b;
        }

        /** A text that arrives from the server as a string resource; "Loading" stands in until then. */
        Widget serverString(ScreenView screen, Theme theme, int span, String path, Vector later) {
            // The same width as the item it stands for; fillString reads that width for the real
            // text.
            ItemContainer wait = new ItemContainer(theme, span, (byte) 0);
            wait.addText(0, UMidlet.langStrings[19], theme);
            // Started once the page is built, so the placeholder is on the page when it is replaced.
            later.addElement(new Thread(new Job(4, new Object[] {screen, theme, wait, path})));
            return wait;
        }

        void fillString(ScreenView screen, Theme theme, ItemContainer wait, String path) {
            ResourceCache cache = ResourceCache.getInstance();
            String s = cache.getString(path);
            if (s == null) {
                // Blocks this string thread until the cache has the string; if it is still missing
                // afterwards, the placeholder stays.
                cache.awaitString(path);
                s = cache.getString(path);
            }
            if (s != null) {
                ItemContainer c = new ItemContainer(theme, wait.getWidth(), (byte) 0);
                c.addText(0, s, theme);
                // Locked on the screen while its items are changed, since the event thread may be
                // using the same page.
                synchronized (screen) {
                    screen.replaceItem(wait, c);
                }
                repaint();
            }
        }

        /** grid|percent,percent..|cell;cell~cell;cell : a TableLayout of rich-text cells, rows split by '~'. */
        Widget grid(Theme theme, int span, String[] f) {
            // Column widths as percents, e.g. "30,70"; a value that does not parse becomes 0.
            String[] colSpec = split(f[1], ',');
            int[] cols = new int[colSpec.length];
            for (int j = 0; j < cols.length; j++) {
                cols[j] = num(colSpec, j, 0);
            }
            String[] rows = split(str(f, 2, ""), '~');
            // The row count is passed as a byte.
            TableLayout table = new TableLayout(theme, span, (byte) rows.length, cols, (byte) 0);
            for (int r = 0; r < rows.length; r++) {
                table.startRow();
                String[] cells = split(rows[r], ';');
                for (int c = 0; c < cells.length; c++) {
                    // Every cell spans one row and one column and uses the theme's value 4.
                    table.addCell(new Object[] {new TextLayout(0, cells[c], theme, null)}, (byte) 1, (byte) 1, theme.getValue(4));
                }
            }
            Panel panel = new Panel(theme, span, (byte) 0);
            // The table lays its cells into the panel, and the panel is what the page shows.
            table.layout(panel);
            return panel;
        }

        /** sprite|image|w|h|frames|delay|target : a SpriteLayer playing the frames of a horizontal strip. */
        Widget sprite(Theme theme, String[] f) {
            // Defaults are a 16x16 frame, one frame and 200 ms per frame.
            int w = num(f, 2, 16), h = num(f, 3, 16), n = num(f, 4, 1), delay = num(f, 5, 200);
            SpriteLayer s = new SpriteLayer(theme, w, h, -1, -1);
            String[] names = new String[n];
            int[] idx = new int[n], xs = new int[n], ys = new int[n], ws = new int[n], hs = new int[n];
            boolean[] flip = new boolean[n];
            for (int j = 0; j < n; j++) {
                names[j] = f[1];
                // Frames sit side by side in the strip: w 16 and 4 frames give x 0, 16, 32 and 48.
                xs[j] = j * w;
                ws[j] = w;
                hs[j] = h;
            }
            s.setImageTables(n, names, idx, xs, ys, ws, hs, flip);
            for (int j = 0; j < n; j++) {
                // Each frame is followed by the next, and (j + 1) % n takes the last one back to
                // frame 0, so the strip loops.
                s.setRowSize(j, delay, (j + 1) % n, 1);
                s.setCell(j, 0, j, 0, 0);
            }
            if (f.length > 6) {
                // A seventh field, the target, is stored as the sprite's label.
                s.setLabel(f[6]);
            }
            return s;
        }

        /** anim|w|h|image;image..|delay|stop frame : a TableItem showing one image cell a frame. */
        Widget animation(String[] f) {
            String[] images = split(str(f, 3, ""), ';');
            int n = images.length;
            TableItem t = new TableItem(num(f, 1, 60), num(f, 2, 20), -1, -1);
            t.setFrameCount(n);
            for (int j = 0; j < n; j++) {
                // Same loop as the sprite: frame j leads to (j + 1) % n, each shown for the delay
                // (300 ms by default).
                t.initRow(j, num(f, 4, 300), (j + 1) % n, 1);
                t.setCell(j, 0, images[j], 0, 0, 0, 0, num(f, 1, 60), num(f, 2, 20), false);
            }
            // Reaching the stop frame (from 1; 0 none) once calls the page script's onStop.
            t.setStopFrame(num(f, 5, 0));
            return t;
        }

        /** Adds an element to the scene through the panel's own script method "add". */
        void addToScene(MainPanel scene, Element e, int layer) {
            // Placement and layer are set before the panel takes the element.
            e.relative = true;
            e.layer = (byte) layer;
            // The method name goes with its hashCode, which the invoke call takes for the lookup.
            scene.invoke(null, "add", "add".hashCode(), new Node[] {Slot.create(e, 0)});
        }

        /** Background work: 1 the animation ticker, 2 the fetch worker, 3 posted keys, 4 a string. */
        final class Job implements Runnable {
            /**
             * 1 ticker, 2 fetch worker, 3 posted keys, 4 one server string, and any other value (5
             * is used) one tick step.
             */
            final int what;
            final Object[] args;

            Job(int what, Object[] args) {
                this.what = what;
                this.args = args;
            }

            public void run() {
                if (what == 1) {
                    // One step Job is reused for every post, since it carries no state.
                    Job step = new Job(5, null);
                    while (running) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        // Posted rather than called, so tick runs on the event thread with paint
                        // and input.
                        UMidlet.display.callSerially(step);
                    }
                } else if (what == 2) {
                    while (running) {
                        Object[] next;
                        synchronized (fetches) {
                            // An interrupted wait is retried; the loop exits only when a request
                            // arrives.
                            while (fetches.isEmpty()) {
                                try {
                                    fetches.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                            next = (Object[]) fetches.elementAt(0);
                            fetches.removeElementAt(0);
                        }
                        // Called after the lock is released, so new requests can be queued while
                        // this one loads.
                        load(((Integer) next[0]).intValue(), (String) next[1]);
                    }
                } else if (what == 3) {
                    runPostedKeys();
                } else if (what == 4) {
                    fillString((ScreenView) args[0], (Theme) args[1], (ItemContainer) args[2], (String) args[3]);
                } else {
                    tick(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Plays a sound from the resource cache through MIDP's media Manager; a new sound stops the
     * one still playing.
     */
    public static class SoundPlayer {
        private javax.microedition.media.Player player;

        public void play(String contentType, byte[] data) {
            // The previous player is closed before a new one starts, so only one sound plays at a
            // time.
            if (player != null) {
                player.close();
                player = null;
            }
            try {
                javax.microedition.media.Player p = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(data), contentType);
                p.realize();
                p.prefetch();
                p.start();
                // Stored only after start succeeds, so a failed attempt leaves no player behind.
                player = p;
            } catch (Exception e) {
                // No sound device or a type the phone cannot play: the sound is skipped.
            }
        }
    }
}
