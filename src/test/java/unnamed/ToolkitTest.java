/*
 * Drives the widget toolkit as the program does: pages are built from pipe-separated lines by the
 * shared canvas, keys arrive through handleKey, and the tests check the resulting widgets, pixels
 * and files. setUp creates one file root holding c/a.txt, which contains "hello", and the
 * directory c/sub/. Both file browser tests use that tree, and the folder test writes into c/sub.
 * press waits for any thread a key starts, so listings and captures finish before assertions run.
 * Helpers render a widget onto white and flatten tables into text for comparison.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uclient.Main.GameCanvas;

/** The widget toolkit's jobs, driven as the program drives them: page lines, keys and the canvas. */
class ToolkitTest {

    /**
     * Shared by every test and set as Widget.mainCanvas so widgets reach it.
     */
    static GameCanvas canvas;
    static File root;

    @BeforeAll
    static void setUp() throws Exception {
        canvas = MidpTestSupport.canvas();
        Widget.mainCanvas = canvas;
        // One file root, c/, holding a.txt and the directory sub/.
        root = MidpTestSupport.fileRoot();
        new File(root, "c/sub").mkdirs();
        Files.write(new File(root, "c/a.txt").toPath(), "hello".getBytes());
    }

    /**
     * Builds the page from its lines and shows it on the canvas before returning it.
     */
    static ScreenView page(String text) {
        ScreenView s = canvas.buildPage(text);
        canvas.show(s);
        return s;
    }

    /** Presses a toolkit key and waits for the threads it starts (listings and captures run on their own). */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            canvas.handleKey(key);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t)) {
                    t.join(5000);
                }
            }
        }
    }

    /**
     * Returns the last widget of the kind collected. Vector.lastElement throws
     * NoSuchElementException when none matches.
     */
    static Widget first(ItemContainer c, int kind) {
        Vector v = new Vector();
        c.collectByKind(v, kind);
        return (Widget) v.lastElement();
    }

    /**
     * The image is 2 pixels larger than the widget each way, never smaller than 1×1, and white
     * underneath. The clip is recycled after the paint.
     */
    static Image shot(Widget w) {
        Image img = Image.createImage(Math.max(1, w.getWidth() + 2), Math.max(1, w.getHeight() + 2));
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        ClipRect c = ClipRect.obtain(0, 0, img.getWidth(), img.getHeight());
        w.paint(g, 0, 0, (byte) 0, c);
        ClipRect.recycle(c);
        return img;
    }

    /**
     * Row-major ARGB, with the scan length equal to the width.
     */
    static int[] pixels(Image img) {
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }

    static int count(Image img, int rgb) {
        int n = 0;
        for (int p : pixels(img)) {
            if ((p & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** The text of each row's cells: [cell cell][cell cell]. */
    static String rows(Panel table) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < table.getLines().size(); i++) {
            TextLine l = (TextLine) table.getLines().elementAt(i);
            b.append('[');
            for (int j = 0; j < l.getItemCount(); j++) {
                b.append(j > 0 ? " " : "").append(texts((ItemContainer) l.getItem(j)));
            }
            b.append(']');
        }
        return b.toString();
    }

    /**
     * Joins TextItem texts across all lines with spaces and skips other widgets.
     */
    static String texts(ItemContainer c) {
        StringBuffer b = new StringBuffer();
        Vector lines = c.getLines();
        for (int i = 0; i < lines.size(); i++) {
            TextLine l = (TextLine) lines.elementAt(i);
            for (int j = 0; j < l.getItemCount(); j++) {
                if (l.getItem(j) instanceof TextItem) {
                    b.append(((TextItem) l.getItem(j)).text).append(' ');
                }
            }
        }
        return b.toString().trim();
    }

    /**
     * Reads one chunk of at most 64 bytes. An end-of-stream -1 gives an empty string.
     */
    static String read(InputStream in) throws Exception {
        byte[] b = new byte[64];
        int n = in.read(b);
        return new String(b, 0, Math.max(n, 0));
    }

    // ---- one test per job ----

    @Test
    void browseToAFileAndOpenIt() throws Exception {
        // The last field is 0 here. The folder test uses 1.
        ScreenView s = page("files|Choose a file|Select|0");
        FileBrowser fb = (FileBrowser) first(s, 11);
        press(7);           // opens the list of roots
        assertFalse(s.isIdle());
        press(7);           // enters c/: "../", "sub/", "a.txt"
        // Two steps down from "../", past "sub/", reach "a.txt".
        press(6, 6);
        assertEquals("a.txt", fb.getText());
        press(7);           // picks it
        assertTrue(s.isIdle(), "picking a file closes the list");
        InputStream in = fb.openSelectedInput();
        assertEquals("hello", read(in));
        // "hello" is 5 bytes.
        assertEquals(5, fb.getSelectedSize());
        fb.closeFile();
    }

    @Test
    void captureAPhoto() throws Exception {
        ScreenView s = page("camera|Take a photo|Photo taken|Capture");
        CameraItem cam = (CameraItem) first(s, 10);
        int before = cam.getHeight();
        press(7);           // starts the viewfinder: the item is locked
        assertFalse(s.isIdle());
        press(7);           // takes the picture
        byte[] data = cam.getSnapshotData();
        assertNotNull(data);
        Image photo = Image.createImage(data, 0, data.length);
        // The snapshot bytes decode to an image 320 pixels wide.
        assertEquals(320, photo.getWidth());
        assertTrue(cam.getHeight() > before, "the scaled picture replaces the button");
        assertTrue(s.isIdle(), "a capture leaves the viewfinder");
    }

    @Test
    void countdownTicksDownAndStopsAndBarFillsToItsPercent() throws Exception {
        ScreenView s = page("timer|1\nbar|50");
        // A one-second countdown and a bar at 50.
        CountdownWidget timer = (CountdownWidget) first(s, 12);
        int[] start = pixels(shot(timer));
        assertEquals(0, s.update(System.currentTimeMillis()), "no change within the second");
        Thread.sleep(1050);
        assertEquals(1, s.update(System.currentTimeMillis()), "00:01 turns 00:00");
        int[] zero = pixels(shot(timer));
        assertFalse(Arrays.equals(start, zero));
        Thread.sleep(1050);
        assertEquals(0, s.update(System.currentTimeMillis()), "a finished countdown stays");
        assertArrayEquals(zero, pixels(shot(timer)));
        // The bar's middle row: a frame as long as half the width, less 2
        BarWidget bar = (BarWidget) first(s, 15);
        Image b = shot(bar);
        int[] row = new int[b.getWidth()];
        // Reads the bar's row at y = 2. For a 100-pixel bar, 48 pixels should be non-white.
        b.getRGB(row, 0, b.getWidth(), 0, 2, b.getWidth(), 1);
        int drawn = 0;
        for (int p : row) {
            drawn += (p & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        assertEquals(bar.getWidth() / 2 - 2, drawn);
    }

    @Test
    void messageLogKeepsTheNewestUpToItsCapacity() {
        // Capacity 3 with two entries, shown newest first.
        ScreenView s = page("log|3|one;two");
        MessageLog log = (MessageLog) first(s, 13);
        assertEquals("two one", texts(log));
        log.addEntry("three");
        log.addEntry("four");
        // The fourth entry pushes out "one", the oldest.
        assertEquals("four three two", texts(log));
    }

    @Test
    void tableLaysOutRowsOfCellsInPercentColumns() {
        // Columns of 25% and 75%, with rows split by "~" and cells by ";".
        Panel table = (Panel) first(page("grid|25,75|a;b~c;d"), 0);
        assertEquals("[a b][c d]", rows(table));
        TextLine row = (TextLine) table.getLines().elementAt(0);
        // Each column gives 4 pixels of padding back to its cell
        int share = table.getWidth() - 8;
        // For a 108-pixel table, share is 100, so the cells are 29 and 79 pixels wide.
        assertEquals(share / 4 + 4, row.getItem(0).getWidth());
        assertEquals(share * 3 / 4 + 4, row.getItem(1).getWidth());
    }

    @Test
    void fieldGroupShowsAndHidesAndItemsAreSelectedByTag() {
        // Group 7 starts shown and holds the button tagged 5. The last button's "toggle:7" flips
        // it.
        ScreenView s = page("button|before|x\ngroup|7|1\nbutton|inside|y\ntag|5\nend\nbutton|after|toggle:7");
        Widget inside = s.findByTag(5, true);
        assertTrue(s.selectItem(5));
        assertSame(inside, s.getCursorItem());
        canvas.go("toggle:7");
        assertNotSame(inside, s.getCursorItem(), "a hidden group gives up the cursor");
        assertFalse(s.selectItem(5), "a hidden item cannot be selected");
        canvas.go("toggle:7");
        assertSame(inside, s.getCursorItem(), "showing the group again restores its cursor");
    }

    @Test
    void themeAndNinePatchSkinAWidget() throws Exception {
        byte[] png = Files.readAllBytes(new File("stubs/server/content/pics/skin.png").toPath());
        ResourceCache.getInstance().putImage("pics/skin.png", png, false, false);
        // Theme 9, with parent -1, points to skin 9 and adds red. The first timer uses it and the
        // second uses theme 0.
        ScreenView s = page("skin|9|pics/skin.png|0,0,4,4;4,0,4,4;8,0,4,4;8,4,4,4;8,8,4,4;4,8,4,4;0,8,4,4;0,4,4,4;4,4,4,4\n"
            + "theme|9|-1|23=9,24=0xFF0000\nuse|9\ntimer|5\nuse|0\ntimer|5");
        Vector v = new Vector();
        s.collectByKind(v, 12);
        Widget plain = (Widget) v.elementAt(0), skinned = (Widget) v.elementAt(1);
        // The skinned box is 8 pixels wider, from its 4-pixel borders on each side.
        assertEquals(plain.getWidth() + 8, skinned.getWidth());
        assertEquals(plain.getHeight() + 10, skinned.getHeight());
        Image skin = Image.createImage(png, 0, png.length);
        // The centre slice (4,4) tiles from the box's corner at (1,1) plus the 4-pixel border
        assertEquals(pixels(skin)[4 * 12 + 4] & 0xFFFFFF, pixels(shot(skinned))[5 * (skinned.getWidth() + 2) + 5] & 0xFFFFFF);
        assertTrue(count(shot(skinned), 0xFF0000) > 0);
        assertEquals(0, count(shot(plain), 0xFF0000));
    }

    // ---- the rules those jobs rest on ----

    @Test
    void folderModeWalksBothWaysPicksOnlyFoldersAndWritesOneFileAtATime() throws Exception {
        ScreenView s = page("files|Pick a folder|Choose|1");
        FileBrowser fb = (FileBrowser) first(s, 11);
        // Opens the roots, enters c/, then steps down to sub/ and enters it.
        press(7, 7, 6, 7);  // roots, c/, then sub/
        press(2);           // Choose: c/sub/
        assertTrue(s.isIdle());
        OutputStream out = fb.openOutputFor("new.txt");
        // A second output is refused while the first is open.
        assertNull(fb.openOutputFor("other.txt"), "one open file at a time");
        out.write('x');
        fb.closeFile();
        assertEquals("x", new String(Files.readAllBytes(new File(root, "c/sub/new.txt").toPath())));
        // The folder chosen earlier remains the target.
        press(7, 7, 6);     // "../" back to c/, where sub/ is preselected
        assertEquals("a.txt", fb.getText());
        press(7);
        assertFalse(s.isIdle(), "a file is no folder: the list stays open");
        press(5, 5, 7, 2);  // up to the roots, which cannot be chosen
        assertTrue(s.isIdle());
        assertNotNull(fb.openOutputFor("b.txt"));
        fb.closeFile();
        assertTrue(new File(root, "c/sub/b.txt").isFile(), "the folder chosen last stays");
    }

    @Test
    void softKeyLeavesTheViewfinderWithoutAPictureAndAnotherCaptureKeepsItsSize() throws Exception {
        ScreenView s = page("camera|Take a photo|Photo taken|Capture");
        CameraItem cam = (CameraItem) first(s, 10);
        // Enters the viewfinder, then leaves by the soft key, and no snapshot exists.
        press(7, 1);
        assertTrue(s.isIdle());
        assertNull(cam.getSnapshotData());
        press(7, 7);
        int h = cam.getHeight();
        // A second capture must not change the item's height again.
        press(7, 7);
        assertEquals(h, cam.getHeight());
    }

    @Test
    void logDropsTheCursorWithTheOldestEntry() {
        // Capacity 1, and the only entry is a link that holds the cursor.
        ScreenView s = page("log|1|<a href=\"x\">old</a>");
        MessageLog log = (MessageLog) first(s, 13);
        assertEquals("old", ((TextItem) s.getCursorItem()).text);
        log.addEntry("new");
        assertEquals("new", texts(log));
        // Dropping the oldest entry drops its link, so no cursor is left.
        assertNull(s.getCursorItem());
    }

    @Test
    void tallCellStretchesItsRowAndItsColumnTakesWidth() {
        // Two 50% columns, where only the top right cell holds long text.
        Panel table = (Panel) first(page("grid|50,50|a;one two three four five six seven eight nine ten eleven twelve~c;d"), 0);
        TextLine top = (TextLine) table.getLines().elementAt(0), bottom = (TextLine) table.getLines().elementAt(1);
        assertEquals(top.getItem(1).getHeight(), top.getItem(0).getHeight());
        assertEquals(bottom.getItem(1).getHeight(), bottom.getItem(0).getHeight());
        assertTrue(top.getHeight() > bottom.getHeight());
        // The long text's column takes more width despite the equal percentages.
        assertTrue(top.getItem(1).getWidth() > top.getItem(0).getWidth());
    }

    @Test
    void hiddenGroupKeepsItsItemsFromKeysAndBindings() throws Exception {
        // Group 7 starts hidden. "key|8|5" binds key 8 to the item tagged 5.
        ScreenView s = page("button|show|toggle:7\ngroup|7|0\nlist|2|a;b\ntag|5\nend\nkey|8|5");
        Widget list = s.findByTag(5, true);
        // While the group is hidden, the bound key neither selects nor opens the list.
        press(6, 8);
        assertNotSame(list, s.getCursorItem());
        assertTrue(s.isIdle());
        press(7);           // the button's toggle:7 shows the group
        press(8);           // the bound key selects and activates the list
        assertSame(list, s.getCursorItem());
        assertFalse(s.isIdle());
    }

    @Test
    void childThemeInheritsItsSkinAndUnknownThemesFallBack() {
        // Theme 12 inherits skin 11 from its parent theme. Theme 77 is never defined.
        ScreenView s = page("skin|11|pics/skin.png|0,0,4,4;4,0,4,4;8,0,4,4;8,4,4,4;8,8,4,4;4,8,4,4;0,8,4,4;0,4,4,4;4,4,4,4\n"
            + "theme|11|-1|23=11\ntheme|12|11|9=0x00FF00\nuse|12\ntimer|5\nuse|77\ntimer|5\nuse|0\ntimer|5");
        Vector v = new Vector();
        s.collectByKind(v, 12);
        Widget plain = (Widget) v.elementAt(0), unknown = (Widget) v.elementAt(1), child = (Widget) v.elementAt(2);
        assertEquals(plain.getWidth() + 8, child.getWidth());
        // An unknown theme draws like the plain one.
        assertEquals(plain.getWidth(), unknown.getWidth());
    }
    @Test
    void copiedBorderedPanelKeepsItsBorderAndInsets() {
        // Border byte 1. The copy must keep the height and draw the same pixels.
        Panel bordered = new Panel(Theme.defaultInstance, (byte) 1, 40, (byte) 0), copy = bordered.copy();
        assertEquals(bordered.getHeight(), copy.getHeight());
        assertArrayEquals(pixels(shot(bordered)), pixels(shot(copy)));
    }
}
