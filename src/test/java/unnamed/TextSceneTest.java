/*
 * Exercises rich-text parsing and layout, server-sent bitmap fonts, cached text images, tooltips
 * and notices, frame animation, the script-driven scene and the resource cache, all through the
 * program's own classes. setUp saves Widget.mainCanvas and creates a canvas subclass that records
 * each missing-resource request into the shared `missing` vector as "kind:path", and tearDown puts
 * the saved canvas back. Tests can then check how often, and whether, a resource was asked for.
 * Helpers encode PNG bytes with ImageIO, read pixels as 24-bit RGB and flatten layouts into
 * bracketed strings so one equality check covers a whole layout. The ResourceCache singleton and
 * `missing` are shared across tests, so tests that count requests either clear the vector first or
 * count only their own path.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uclient.Main.GameCanvas;

/** Rich text, bitmap fonts, notices and tooltips, animations, the scripted scene and the resource cache. */
class TextSceneTest {
    /**
     * Filled by Canvas.reportMissing and never cleared between tests automatically, so a test that
     * counts requests must clear it or match its own path.
     */
    static final Vector missing = new Vector();
    /**
     * The canvas in place before setUp, restored in tearDown only when it was non-null.
     */
    static GameCanvas previous;
    static final Theme T = Theme.defaultInstance;

    /** The program's canvas, but requests for missing resources are recorded instead of fetched. */
    static class Canvas extends GameCanvas {
        /**
         * Records the request instead of fetching it, for example kind 1 and "pic.png" gives
         * "1:pic.png". The tests show kind 1 for images, 2 for sounds, 3 for strings, 4 for fonts
         * and 5 for descriptors.
         */
        public void reportMissing(int kind, String path) {
            missing.addElement(kind + ":" + path);
        }
    }

    /** A widget that records what the resource cache hands it. */
    static class Sink extends Widget {
        /**
         * One "kind:path" entry per delivery, so a test can check that each waiting widget was
         * called back exactly once.
         */
        final Vector got = new Vector();
        /**
         * Drawing is irrelevant here; only the cache's callbacks matter.
         */
        public void paint(Graphics g, int x, int y, byte a, ClipRect c) {}
        public int getKind() { return 0; }
        public void onEvent(int kind, String path, Object value) { got.addElement(kind + ":" + path); }
    }

    @BeforeAll
    static void setUp() {
        // Prepares the test environment before any widget or canvas is built.
        MidpTestSupport.init();
        previous = Widget.mainCanvas;
        new Canvas();
    }

    @AfterAll
    static void tearDown() {
        // A null check keeps the recording canvas when no canvas existed before.
        if (previous != null) Widget.mainCanvas = previous;
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException. Static fields work too, as the notice test shows.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Encodes a w×h image filled with a single ARGB colour as PNG bytes, the form putImage
     * receives in these tests.
     */
    static byte[] png(int w, int h, int argb) throws Exception {
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(b, "png", out);
        return out.toByteArray();
    }

    /**
     * Drops the alpha byte so comparisons use 0xRRGGBB; opaque green 0xFF00FF00 reads as 0x00FF00.
     */
    static int pixel(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    /**
     * A white background, so any drawn colour other than white can be counted.
     */
    static Image blank(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return img;
    }

    /**
     * Renders each parsed element as "[text|flags]", for example a bold "B" with flags 2 as
     * "[B|2]".
     */
    static String flags(TextLayout t) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < t.getElements().size(); i++) {
            TextElement s = (TextElement) t.getElements().elementAt(i);
            b.append('[').append(s.getRawText()).append('|').append(s.getStyleFlags()).append(']');
        }
        return b.toString();
    }

    /**
     * Renders each line as "{item;item;}", with TextItems by their text and other widgets by
     * simple class name, such as "Frame".
     */
    static String rows(ItemContainer c) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < c.getLines().size(); i++) {
            TextLine l = (TextLine) c.getLines().elementAt(i);
            b.append('{');
            for (int j = 0; j < l.getItemCount(); j++) {
                Widget w = l.getItem(j);
                b.append(w instanceof TextItem ? ((TextItem) w).text : w.getClass().getSimpleName()).append(';');
            }
            b.append('}');
        }
        return b.toString();
    }

    // ---- rich text ----

    @Test
    void richTextParsesStylesLinksBreaksAndImages() {
        // The expected flags give bold 2, italic 4, underline 8, link 16 and break 32. The centred
        // and right runs carry 96 and 160, which is the break bit plus one more bit each. A font
        // colour adds no flag, and the image element keeps its src as text.
        TextLayout t = new TextLayout(0, "<b>B</b><i>I</i><u>U</u><font color=\"ff0000\">R</font><a href=\"go\">L</a>"
                + "<br>x<center>c<right>r<img src=\"i.png\" w=\"12\" h=\"9\" alt=\"pic\">", T, null);
        assertEquals("[B|2][I|4][U|8][R|0][L|16][x|32][c|96][r|160][i.png|0]", flags(t));
        Vector e = t.getElements();
        // The colour attribute is parsed as hex and returned as given.
        assertEquals(0xff0000, ((TextElement) e.elementAt(3)).resolveColor(T));
        TextElement link = (TextElement) e.elementAt(4);
        assertEquals("go", link.getHref());
        // A link with no colour of its own takes theme value 12.
        assertEquals(T.getValue(12), link.resolveColor(T));
        // The img w attribute becomes the element's preferred width.
        assertEquals(12, ((TextElement) e.elementAt(8)).getPreferredWidth());
        // Plain text uses an image's alt text ("pic"), not its src.
        assertEquals("BIURLxcrpic", TextLayout.toPlainText(e));
        // A break inside a closing tag applies to the text after it, not to an empty run at the end.
        assertEquals("[Title|2][text|32]", flags(new TextLayout(0, "<b>Title<br></b>text", T, null)));
        // Each trailing break gives its own empty run with the break flag, unlike a break inside a
        // closing tag.
        assertEquals("[a|0][|32][|32]", flags(new TextLayout(0, "a<br><br>", T, null)));
        // An eight-digit colour keeps its low 24 bits.
        assertEquals(0x123456, ((TextElement) new TextLayout(0, "<font color=\"ff123456\">x</font>", T, null).getElements().elementAt(0)).resolveColor(T));
    }

    @Test
    void richTextLaysOutAlignsAndReflowsOnResize() {
        // At 400 pixels the six words fit on one line.
        Panel p = new Panel(T, 400, (byte) 0);
        // The unfetched image becomes a Frame placeholder, and the centred text starts the second
        // line.
        new TextLayout(0, "one two three four five six<center>mid<img src=\"nope.png\" w=\"10\" h=\"10\">", T, null, p);
        assertEquals("{one two three four five six;}{mid;Frame;}", rows(p));
        assertEquals(2, ((TextLine) p.getLines().elementAt(1)).type);
        // Moves the lines into a new container laid out at 60 pixels. The original is left with no
        // lines, as checked below.
        ItemContainer narrow = Widget.transferForm(p, 60, (byte) 0);
        String r = rows(narrow);
        // At 60 pixels the words wrap over more rows, while the centred row still ends with "mid"
        // and the Frame.
        assertTrue(narrow.getLines().size() > 3, r);
        assertTrue(r.startsWith("{one ") && r.endsWith("{mid;Frame;}"), r);
        assertEquals(0, p.getLines().size());
        assertTrue(narrow.getHeight() > p.getHeight());
    }

    @Test
    void inlineImageArrivalReflowsWithoutDuplicatingLaterRows() {
        Panel p = new Panel(T, 100, (byte) 0);
        // The paragraph tag yields the four-space leading item seen in the expected row.
        new TextLayout(0, "<p><img src=\"late.png\">after<br>next", T, null, p);
        assertEquals("{    ;Frame;after;}{next;}", rows(p));
        Frame f = (Frame) ((TextLine) p.getLines().elementAt(0)).getItem(1);
        // Delivers the image (kind 1) to the placeholder as the cache would. The Frame grows to 30
        // pixels, and the reflow must leave "next" as the only later row.
        f.onEvent(1, "late.png", Image.createImage(30, 40));
        assertEquals(30, f.getWidth());
        assertEquals("{    ;Frame;after;}{next;}", rows(p));
    }

    @Test
    void tableCellSpanningUnmeasuredColumnsKeepsItsTextOnOneRow() {
        // Three columns, each of width -1.
        TableLayout table = new TableLayout(T, 240, (byte) 1, new int[] {-1, -1, -1}, (byte) 0);
        table.startRow();
        // The first cell is the spanning one, and its text must still land on one row inside its
        // nested panel.
        table.addCell(new Object[] {new TextLayout(0, "one two three four", T, null)}, (byte) 2, (byte) 1, 0);
        table.addCell(new Object[] {new TextLayout(0, "z", T, null)}, (byte) 1, (byte) 1, 0);
        Panel root = new Panel(T, 240, (byte) 0);
        table.layout(root);
        Panel spanning = (Panel) ((TextLine) root.getLines().elementAt(0)).getItem(0);
        assertTrue(rows(spanning).contains("{one two three four;}"), rows(spanning));
    }

    @Test
    void linkActivationHighlightsAllPiecesAndNotifiesListener() {
        final Vector attached = new Vector();
        // A 50-pixel width splits the link text into several TextItems that share one href.
        Panel p = new Panel(T, 50, (byte) 0);
        p.setChangeListener(new ChangeListener() {
            public void onChange(Widget w) { attached.addElement(w); }
        });
        new TextLayout(0, "see <a href=\"page2\">this long link</a>", T, null, p);
        Vector items = new Vector();
        for (int i = 0; i < p.getLines().size(); i++) {
            TextLine l = (TextLine) p.getLines().elementAt(i);
            for (int j = 0; j < l.getItemCount(); j++) items.addElement(l.getItem(j));
        }
        // Element 0 is "see ", so element 1 is the link's first piece and the last item is its
        // last piece.
        TextItem first = (TextItem) items.elementAt(1), last = (TextItem) items.lastElement();
        assertNotSame(first, last);
        assertEquals("page2", first.getTag());
        assertTrue(first.isSelectable());
        assertFalse(((TextItem) items.elementAt(0)).isSelectable());
        last.focusGained();
        // Bit 0x1000000 in color marks the highlight, and focusing any piece sets it on every
        // piece of the link.
        assertTrue((first.color & 0x1000000) != 0 && (last.color & 0x1000000) != 0);
        last.focusLost();
        assertTrue((first.color & 0x1000000) == 0 && (last.color & 0x1000000) == 0);
        // activate returns false, yet the listener is called exactly once, with the link's first
        // piece.
        assertFalse(last.activate());
        assertEquals(1, attached.size());
        assertSame(first, attached.elementAt(0));
    }

    // ---- bitmap font ----

    static final String CHARS = " abcdefgh";

    /**
     * Builds a font for the nine CHARS, each glyph 3 pixels wide at x = i × 3 with advance 3,
     * bearing 1 and height 5. The keep flag is true only where the font must survive the cache
     * being closed and reopened.
     */
    static void sendFont(String path, boolean keep) throws Exception {
        int n = CHARS.length();
        short[] sx = new short[n], sy = new short[n];
        byte[] adv = new byte[n], bear = new byte[n];
        for (int i = 0; i < n; i++) {
            sx[i] = (short) (i * 3);
            adv[i] = 3;
            bear[i] = 1;
        }
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(3 * n, 5, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        // Starting at x = 3 leaves the space glyph's cell transparent, so spaces draw no ink.
        for (int x = 3; x < 3 * n; x++) for (int y = 0; y < 5; y++) b.setRGB(x, y, 0xFF000000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(b, "png", out);
        assertTrue(ResourceCache.getInstance().putFont(path, keep, CHARS, (byte) 0, (short) 0, (byte) 5, sx, sy, adv, bear, out.toByteArray()));
    }

    /**
     * Reads the label's private rows array, for example "{ab ;}{cdef;}".
     */
    static String labelRows(StyledLabel l) throws Exception {
        TextElement[][] rows = (TextElement[][]) field(l, "rows");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            b.append('{');
            for (int j = 0; j < rows[i].length; j++) b.append(rows[i][j].getRawText()).append(';');
            b.append('}');
        }
        return b.toString();
    }

    @Test
    void serverBitmapFontLaysOutWrapsAndDraws() throws Exception {
        // font1 is not cached yet, so creating the label asks for it.
        StyledLabel label = new StyledLabel(T, 24, "font1", "ab <b>cdef</b>", (byte) 2, null, false);
        StyledLabel label2 = new StyledLabel(T, 14, "font1", "abcdefgh", (byte) 2, null, false);
        assertEquals(1, missing.indexOf("4:font1") >= 0 ? 1 : 0);
        // Both labels wait on the same font, yet the first and last index match, so it was asked
        // for only once.
        assertEquals(missing.indexOf("4:font1"), missing.lastIndexOf("4:font1"));
        // Delivering the font lays out both waiting labels.
        sendFont("font1", false);
        // A word that does not fit after an earlier run moves to the next row whole ...
        assertEquals("{ab ;}{cdef;}", labelRows(label));
        // Two rows give 2 + 2 × (5 + 2) = 16 pixels.
        assertEquals(2 + 2 * (5 + 2), label.getHeight());
        // ... and one wider than a whole row is split by characters.
        assertEquals("{abc;}{def;}{gh;}", labelRows(label2));
        Image img = blank(30, 30);
        label.paint(img.getGraphics(), 0, 0, (byte) 0, ClipRect.obtain(0, 0, 30, 30));
        // Glyph ink is drawn in theme value 10.
        int ink = T.getValue(10) & 0xFFFFFF, count = 0;
        for (int y = 0; y < 30; y++) for (int x = 0; x < 30; x++) if (pixel(img, x, y) == ink) count++;
        // 6 glyphs of 3x5 ink.
        assertEquals(6 * 15, count);
        // An ARGB background with its alpha byte set is painted.
        label.setBackgroundColor(0xFF00C000);
        // Pixel (23,0) lies outside every glyph, so after this paint it shows the background.
        label.paint(img.getGraphics(), 0, 0, (byte) 1, ClipRect.obtain(0, 0, 30, 30));
        assertEquals(0x00C000, pixel(img, 23, 0));
    }

    @Test
    void cachedBufferKeepsABoundedNumberOfImages() throws Exception {
        // Draws "Hi" into an image held in a CachedBuffer under the item's cacheKey.
        BufferedTextItem text = new BufferedTextItem(null, T, "Hi", 0xFF0000, Widget.font);
        Image img = blank(40, 30);
        text.paint(img.getGraphics(), 0, 0, (byte) 0, ClipRect.obtain(0, 0, 40, 30));
        assertTrue(hasColor(img, 0xFF0000));
        CachedBuffer own = CachedBuffer.get((Integer) field(text, "cacheKey"));
        assertTrue(own.isReady());
        Integer[] h = new Integer[20];
        // Twenty newer buffers, each given an image and touched, push older ones out. h[0] loses
        // its image while h[19] keeps it, so fewer than twenty images are kept.
        for (int i = 0; i < h.length; i++) {
            h[i] = CachedBuffer.allocate();
            CachedBuffer b = CachedBuffer.get(h[i]);
            b.image = Image.createImage(1, 1);
            b.touch();
        }
        assertFalse(CachedBuffer.get(h[0]).isReady());
        assertTrue(CachedBuffer.get(h[19]).isReady());
        // release empties a buffer at once.
        CachedBuffer.release(h[19]);
        assertFalse(CachedBuffer.get(h[19]).isReady());
        // The text item lost its image to newer ones and draws it again.
        assertFalse(own.isReady());
        img = blank(40, 30);
        // Painting again redraws the text into a fresh image.
        text.paint(img.getGraphics(), 0, 0, (byte) 0, ClipRect.obtain(0, 0, 40, 30));
        assertTrue(hasColor(img, 0xFF0000));
    }

    // ---- notices and tooltips ----

    @Test
    void tooltipShowsAfterIdleTimeAndHidesAfterTimeout() throws Exception {
        // As a page line sets it: shown after 500 ms idle, for 1000 ms, once.
        ScreenView sv = MidpTestSupport.canvas().buildPage("button|item|x\ntip|500|1000|1|Hint");
        // The page's button, carrying the tip line's notice.
        Widget item = sv.getCursorItem();
        Notice tip = item.getTooltip();
        sv.setCursor(item);
        long t0 = System.currentTimeMillis();
        // update returns 1 only when something changed. The tip appears at 600 ms, after 500 ms
        // idle, and at 1500 ms it is still inside its 1000 ms, which run out at 1600.
        assertEquals(0, sv.update(t0 + 100));
        assertNull(field(sv, "tooltip"));
        assertEquals(1, sv.update(t0 + 600));
        assertSame(tip, field(sv, "tooltip"));
        assertEquals(0, sv.update(t0 + 1500));
        assertEquals(1, sv.update(t0 + 1700));
        assertNull(field(sv, "tooltip"));
        // Shown once only (limit 1).
        sv.setCursor(item);
        // With a limit of 1, setting the cursor again shows nothing, even long after.
        assertEquals(0, sv.update(System.currentTimeMillis() + 5000));
    }

    @Test
    void noticesArePlacedByGroupAndLayerAndExpire() throws Exception {
        Notice.clearAll();
        // Builds two notices from page lines with keys n1 and n2.
        MidpTestSupport.canvas().buildPage("notice|n1|1|50|10|Saved\nnotice|n2|0|50|10|Other");
        // A notice in group 7, which is not the current group.
        Notice hidden = new Notice("n3", T, 7, (byte) 50, (byte) 10, 0, false, "Group 7");
        Notice.register(hidden);
        // `visible` holds every shown notice, so reading it through any notice gives the same
        // list.
        Vector visible = (Vector) field(hidden, "visible");
        assertEquals(2, visible.size(), "group 7 is not the current group");
        // The list's order is not fixed, so n1 is found by its key.
        int first = field(visible.elementAt(0), "key").equals("n1") ? 0 : 1;
        Notice top = (Notice) visible.elementAt(first), other = (Notice) visible.elementAt(1 - first);
        int y1 = ((Integer) field(top, "y")).intValue(), y2 = ((Integer) field(other, "y")).intValue();
        // Same layer: the second is pushed below the first.
        assertTrue(Math.abs(y1 - y2) >= top.getHeight(), y1 + " " + y2);
        Image img = blank(176, 220);
        Notice.paintAll(img.getGraphics());
        // After 1.1 seconds pruneExpired reports a change, and only n1 is gone.
        Thread.sleep(1100);
        assertTrue(Notice.pruneExpired());
        assertEquals(1, visible.size());
        assertSame(other, visible.elementAt(0));
        Notice.clearAll();
    }

    // ---- animation ----

    @Test
    void tableItemAnimatesFrames() {
        // Two frames of 100 ms. Frame 0 goes on to frame 1, and frame 1's -1 leads nowhere.
        TableItem t = new TableItem(40, 20, -1, -1);
        t.setFrameCount(2);
        t.initRow(0, 100, 1, 1);
        t.initRow(1, 100, -1, 1);
        t.setCompactCell(0, 0, "A", 2, 2, 0xFF0000, (byte) 0, (byte) 0, 1, 1);
        t.setCompactCell(1, 0, "B", 2, 2, 0x0000FF, (byte) 0, (byte) 0, 1, 1);
        t.start(0);
        // At 50 ms nothing changes and the red "A" of frame 0 is drawn.
        assertEquals(0, t.update(50));
        Image img = blank(40, 30);
        t.paint(img.getGraphics(), 0, 0, (byte) 0, ClipRect.obtain(0, 0, 40, 30));
        assertTrue(hasColor(img, 0xFF0000) && !hasColor(img, 0x0000FF));
        // At 101 ms frame 0's 100 ms are over: update returns 1 and the blue "B" replaces it.
        assertEquals(1, t.update(101));
        img = blank(40, 30);
        t.paint(img.getGraphics(), 0, 0, (byte) 0, ClipRect.obtain(0, 0, 40, 30));
        assertTrue(hasColor(img, 0x0000FF) && !hasColor(img, 0xFF0000));
        // The last frame points nowhere: playback ends and the frame stays.
        assertEquals(2, t.update(300));
    }

    static boolean hasColor(Image img, int rgb) {
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) if (pixel(img, x, y) == rgb) return true;
        return false;
    }

    @Test
    void spriteLayerDrawsCellsFromCachedImage() throws Exception {
        // An 8×8 green PNG, later cut to one 4×4 region at (0,0).
        ResourceCache.getInstance().putImage("sprite.png", png(8, 8, 0xFF00FF00), false, false);
        SpriteLayer s = new SpriteLayer(T, 30, 20, -1, -1);
        s.setImageTables(2, new String[]{"sprite.png"}, new int[]{0}, new int[]{0}, new int[]{0}, new int[]{4}, new int[]{4}, new boolean[]{false});
        s.setRowSize(0, 50, 1, 1);
        s.setRowSize(1, 50, 0, 1);
        // Frame 0 draws the region at (2,2) and frame 1 at (20,10).
        s.setCell(0, 0, 0, 2, 2);
        s.setCell(1, 0, 0, 20, 10);
        s.start(0);
        Image img = blank(30, 22);
        s.paint(img.getGraphics(), 0, 0, (byte) 0, ClipRect.obtain(0, 0, 30, 22));
        // (3,4) lies inside the region at (2,2), which spans 2 to 5, while (21,12) is still white.
        assertEquals(0x00FF00, pixel(img, 3, 4));
        assertEquals(0xFFFFFF, pixel(img, 21, 12));
        // After 60 ms, more than frame 0's 50, the layer turns to frame 1 and the colours swap
        // places.
        assertEquals(1, s.update(60));
        img = blank(30, 22);
        s.paint(img.getGraphics(), 0, 0, (byte) 0, ClipRect.obtain(0, 0, 30, 22));
        assertEquals(0xFFFFFF, pixel(img, 3, 4));
        assertEquals(0x00FF00, pixel(img, 21, 12));
    }

    // ---- scripted scene ----

    static Node[] args(Object... values) {
        Node[] n = new Node[values.length];
        for (int i = 0; i < values.length; i++) n[i] = Slot.create(values[i], 0);
        return n;
    }

    /** Script method hashes (the names' String.hashCode) as the dispatchers use them. */
    static final int ADD = 96417, GET = 102230, SET_COLOR = 1389555745, FILL_RECT = -729134585, SET_LAYER = 1397462543,
            SET_BACKGROUND = -775196504, SET_VISIBLE = 1984957055, IS_VISIBLE = -1180125369, SET_ACTION = -1349761029,
            SET_X = 3526710, GET_WIDTH = 1968952336, GET_HEIGHT = 474985501;

    /**
     * Dispatch goes by hash, so the name is passed empty.
     */
    static Object call(Scriptable d, ScriptRunner r, int hash, Object... values) {
        return d.invoke(r, "", hash, args(values));
    }

    @Test
    void sceneDrawsLayersAndDecorationsAndRoutesPointer() throws Exception {
        ScriptRunner r = new ScriptRunner(100);
        MainPanel panel = new MainPanel(60, 60);
        // Returns the panel's root container, to which decorations like the label are added.
        Container root = (Container) panel.invoke(r, "frame", -283783042, new Node[0]);
        // The two containers overlap from (20,20) to (40,40).
        Container low = new Container("low", 10, 10, 30, 30), high = new Container("high", 20, 20, 30, 30);
        call(low, r, SET_BACKGROUND, Integer.valueOf(0xFF0000));
        call(high, r, SET_BACKGROUND, Integer.valueOf(0x0000FF));
        call(high, r, SET_LAYER, Integer.valueOf(2));
        call(low, r, SET_LAYER, Integer.valueOf(1));
        // high is added before low, yet the layers below decide which is drawn on top.
        call(panel, r, ADD, high);
        call(panel, r, ADD, low);
        assertSame(high, call(panel, r, GET, "high"));
        // An unknown id gives NullValue.INSTANCE rather than null.
        assertSame(NullValue.INSTANCE, call(panel, r, GET, "none"));
        ResourceCache.getInstance().putImage("box.png", png(4, 6, 0xFF00FFFF), false, false);
        ImageBox box = new ImageBox("box.png");
        call(box, r, SET_X, Integer.valueOf(50));
        call(box, r, SET_LAYER, Integer.valueOf(3));
        call(panel, r, ADD, box);
        assertEquals(Integer.valueOf(4), call(box, r, GET_WIDTH));
        assertEquals(Integer.valueOf(6), call(box, r, GET_HEIGHT));
        call(root, r, ADD, new LabelItem("Text", 2, 58, 0x000080, (byte) 1, (byte) 0, 1, 2));
        call(high, r, SET_COLOR, Integer.valueOf(0x00FF00));
        // Drawn in high's own coordinates: (25,25) plus high's origin (20,20) puts it at (45,45)
        // to (49,49).
        call(high, r, FILL_RECT, Integer.valueOf(25), Integer.valueOf(25), Integer.valueOf(5), Integer.valueOf(5));
        Image img = blank(60, 60);
        panel.paint(img.getGraphics(), 0, 0, (byte) 0, ClipRect.obtain(0, 0, 60, 60));
        // (15,15) is covered only by low. At (30,30) high, on layer 2, covers low.
        assertEquals(0xFF0000, pixel(img, 15, 15));
        assertEquals(0x0000FF, pixel(img, 30, 30));
        assertEquals(0x00FF00, pixel(img, 47, 47));
        // The 4×6 cyan box at x = 50 covers (52,3), while (55,5) is past its width.
        assertEquals(0x00FFFF, pixel(img, 52, 3));
        assertEquals(0xFFFFFF, pixel(img, 55, 5));
        assertTrue(hasColor(img, 0x000080));
        // Hidden children are skipped; layer changes move the child.
        call(high, r, SET_VISIBLE, Boolean.FALSE);
        img = blank(60, 60);
        panel.paint(img.getGraphics(), 0, 0, (byte) 0, ClipRect.obtain(0, 0, 60, 60));
        // With high hidden, low shows at (30,30).
        assertEquals(0xFF0000, pixel(img, 30, 30));
        assertEquals(Boolean.FALSE, call(high, r, IS_VISIBLE));
        // An unknown method hash throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> call(root, r, 12345));

        // Pointer: only containers with handlers are hit; the action gets coordinates relative to the container.
        call(high, r, SET_VISIBLE, Boolean.TRUE);
        call(high, r, SET_ACTION, "hit = funcPr0 * 100 + funcPr1");
        // (25,27) minus high's origin (20,20) is (5,7), so the action computes 5 × 100 + 7 = 507.
        assertTrue(root.dispatchPointer(r, 1, 25, 27, 25, 27));
        assertEquals(Integer.valueOf(507), r.getValue("hit"));
    }

    @Test
    void childSetIntoASlotWithAnIdIsRemovedAgain() {
        ScriptRunner r = new ScriptRunner(100);
        MainPanel panel = new MainPanel(60, 60);
        Container named = new Container("named", 0, 0, 5, 5);
        // An unnamed container fills slot 0 first.
        call(panel, r, ADD, new Container(0, 0, 5, 5));
        call(panel, r, 113762, named, Integer.valueOf(0));   // set
        call(panel, r, -934610812, named);                   // remove
        // After remove, looking up the id finds nothing, so the id lookup no longer points to the
        // child.
        assertSame(NullValue.INSTANCE, call(panel, r, GET, "named"));
    }

    // ---- resource cache ----

    @Test
    void missingImageIsAskedOnceHandedToAllAndReadBackAfterRestart() throws Exception {
        // Two frames want the same image before it is cached.
        Frame a = new Frame(null, T, "pic.png", null, 0, 0, 0, 0, 0, 0);
        Frame b = new Frame(null, T, "pic.png", null, 0, 0, 0, 0, 0, 0);
        assertNull(ResourceCache.getInstance().getImage("pic.png", null));
        int asked = 0;
        for (int i = 0; i < missing.size(); i++) if ("1:pic.png".equals(missing.elementAt(i))) asked++;
        // Three requests for pic.png give exactly one recorded fetch.
        assertEquals(1, asked);
        // Storing the image hands it to both waiting frames and, as hasRecord then shows, writes a
        // record.
        assertTrue(ResourceCache.getInstance().putImage("pic.png", png(17, 13, 0xFF123456), true, false));
        assertEquals(17, a.getWidth());
        assertEquals(13, b.getWidth() == 17 ? 13 : -1);
        assertTrue(ResourceCache.getInstance().hasRecord("pic.png", 1));

        ResourceCache.getInstance().putString("greeting", "hello");
        sendFont("font2", true);
        // Closes the cache, then fetches the singleton again and reopens its store, as after a
        // restart.
        ResourceCache.getInstance().close();
        ResourceCache cache = ResourceCache.getInstance();
        Widget.imageCache = cache;
        cache.openStore(0);
        // Cleared so the reads below can prove nothing is fetched again.
        missing.removeAllElements();
        Image img = cache.getImage("pic.png", null);
        assertNotNull(img);
        assertEquals(17, img.getWidth());
        assertEquals("hello", cache.getString("greeting"));
        assertEquals(5, cache.getFont("font2", null).getHeight());
        assertTrue(cache.listKeys(1).contains("pic.png"));
        assertEquals(0, missing.size());
        // After the record is deleted the image is requested anew, and that request is the first
        // one recorded.
        cache.deleteRecord("pic.png", 1);
        assertNull(cache.getImage("pic.png", null));
        assertEquals("1:pic.png", missing.elementAt(0));
    }

    @Test
    void missingStringAndPickerScreenAreAskedOnce() {
        ResourceCache cache = ResourceCache.getInstance();
        // Cleared so the exact list of requests can be compared.
        missing.removeAllElements();
        assertNull(cache.getString("title"));
        cache.putString("title", "Welcome");
        assertEquals("Welcome", cache.getString("title"));
        Sink s1 = new Sink(), s2 = new Sink();
        // Two widgets wait on the same descriptor, which is asked for once. An empty name is not
        // asked for.
        assertNull(cache.getDescriptor("picker", s1));
        assertNull(cache.getDescriptor("picker", s2));
        assertNull(cache.getDescriptor("", s2));
        assertEquals("[3:title, 5:picker]", missing.toString());
        MenuScreen screen = new MenuScreen(T, 0);
        // Storing the descriptor calls back each waiting sink once.
        cache.putDescriptor("picker", screen);
        assertEquals("[5:picker]", s1.got.toString());
        assertEquals("[5:picker]", s2.got.toString());
        assertSame(screen, cache.getDescriptor("picker", null));
    }

    @Test
    void settingsAreSavedMaskedAndLoaded() throws Exception {
        ResourceCache cache = ResourceCache.getInstance();
        // Saving key 41 twice keeps the newer value in one record. An empty string is stored as a
        // value, unlike the missing key 43, which loads as null.
        assertTrue(cache.saveParam(41, "first"));
        assertTrue(cache.saveParam(41, "user:secret"));
        assertTrue(cache.saveParam(42, ""));
        assertEquals("user:secret", cache.loadParam(41));
        assertEquals("", cache.loadParam(42));
        assertNull(cache.loadParam(43));
        RecordStore rs = RecordStore.openRecordStore("Params", false);
        int found = 0;
        // Record ids start at 1, and a record that cannot be read is skipped.
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            byte[] rec;
            try { rec = rs.getRecord(id); } catch (Exception e) { continue; }
            // Records start with the key in two bytes, 0 then 41.
            if (rec[0] != 0 || rec[1] != 41) continue;
            found++;
            // The stored bytes do not contain the saved value's plain text.
            assertFalse(new String(rec, "ISO-8859-1").contains("secret"));
        }
        assertEquals(1, found);
    }

    @Test
    void cachedSoundIsPlayedByName() throws Exception {
        // A minimal MIDI file: one track with an end-of-track event.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        ResourceCache cache = ResourceCache.getInstance();
        // Stores the MIDI bytes under "beep" with their content type.
        cache.putFile("beep", midi, "audio/midi", true, false);
        cache.playSound("beep");
        // The player exists only if playback started.
        Object player = field(field(cache, "soundPlayer"), "player");
        assertNotNull(player);
        // An uncached sound is requested as kind 2.
        cache.playSound("unknown.mid");
        assertTrue(missing.contains("2:unknown.mid"));
    }
}
