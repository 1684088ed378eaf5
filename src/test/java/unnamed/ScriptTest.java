/*
 * Tests the script language the way pages run it. Each test puts one ScriptWidget on a ScreenView
 * and shows it through the shared canvas, so the script runs on its own thread. The test then
 * polls until a chosen global becomes 1 before reading globals from the runner's value map. Other
 * tests call the runner's evaluate to run code on demand and check what it returns or throws.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uclient.Main.GameCanvas;

/** The script language, run as the program runs it: a ScriptWidget's page script on a screen. */
class ScriptTest {

    @BeforeAll
    static void setUp() {
        MidpTestSupport.canvas();
    }

    /** A page holding a script widget; the script compiles when the widget joins the screen. */
    private static ScreenView page(String script) {
        ScreenView screen = new ScreenView(Theme.defaultInstance, 240, 300, (byte) 0, false);
        ScriptWidget widget = new ScriptWidget();
        widget.setScript(script);
        screen.appendItem(widget);
        return screen;
    }

    private static GameCanvas canvas() {
        return Widget.mainCanvas;
    }

    /** Shows the page (its script starts on its own thread) and waits for the global done. */
    private static ScriptRunner show(ScreenView screen, String done) throws InterruptedException {
        canvas().show(screen);
        ScriptRunner r = screen.getOverlay();
        // Polls every 10 ms, about five seconds in all; an unassigned global still holds its name
        // as a String, so only an Integer counts as set.
        for (int i = 0; i < 500 && !(value(r, done) instanceof Integer); i++) {
            Thread.sleep(10);
        }
        assertEquals(Integer.valueOf(1), value(r, done), "script did not finish");
        return r;
    }

    private static Object value(ScriptRunner r, String name) {
        // A name the script never mentions has no slot, and value then returns null.
        Slot slot = (Slot) r.getValueMap().get(name);
        return slot == null ? null : slot.value;
    }

    private static String text(ScriptRunner r, String name) {
        return String.valueOf(value(r, name));
    }

    @Test
    void pageScriptRunsWhenShownRestartsAndStopsWhenHidden() throws Exception {
        ScreenView p = page("n = 0; top = 1;\n"
                + "function onStart() { n = n + 1; done = 1; }\n"
                + "function onRestart() { again = n; done2 = 1; }");
        ScriptRunner r = p.getOverlay();
        assertNotNull(r);
        // Compiled, not run: an unset global holds its own name.
        assertEquals("top", value(r, "top"));
        show(p, "done");
        assertEquals(1, value(r, "top"));
        assertEquals(1, value(r, "n"));

        final boolean[] cancelled = {false};
        r.addTask(new Task() {
            public void prepare() {}
            public void start() {}
            public void cancel() { cancelled[0] = true; }
            public boolean isQueued() { return false; }
        });
        // Showing a second page hides p, and that must cancel the task added to its runner.
        show(page("done = 1;"), "done");
        assertTrue(cancelled[0], "hiding the page cancels its tasks");

        show(p, "done2");
        assertEquals(1, value(r, "again"));
        assertEquals(1, value(r, "n"), "onRestart replaces the top level and onStart");
    }

    @Test
    void functionsWithParametersLocalsReturnAndRecursion() throws Exception {
        // Worked values: fact(6) = 6*5*4*3*2*1 = 720; sum(sum(1, 2), 4) = 3 + 4 = 7; nothing()
        // returns no value, so u gets NullValue.INSTANCE; 'neg' + 'pos' concatenates.
        ScriptRunner r = show(page(
                "function onStart() { f = fact(6); s = sum(sum(1, 2), 4); u = nothing(); e = sign(-5) + sign(5); done = 1; }\n"
                + "function fact(_n) { if (_n < 2) { return 1; } return _n * fact(_n - 1); }\n"
                + "function sum(_a, _b) { _t = _a + _b; return _t; }\n"
                + "function nothing() { side = 7; }\n"
                + "function sign(_x) { if (_x < 0) { return 'neg'; } return 'pos'; }"), "done");
        assertEquals(720, value(r, "f"));
        assertEquals(7, value(r, "s"));
        assertSame(NullValue.INSTANCE, value(r, "u"));
        assertEquals(7, value(r, "side"));
        assertEquals("negpos", text(r, "e"));
        // A function defined by one script is called by name from code run later on the runner.
        assertEquals(24, r.evaluate("fact(4)"));
        // Calling with too few arguments and calling an unknown function both fail with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> r.evaluate("sum(1)"));
        assertThrows(IllegalArgumentException.class, () -> r.evaluate("undefinedFunction(1)"));
    }

    @Test
    void controlFlowOperatorsStringsAndArrays() throws Exception {
        // Worked values: the for loop gives s = 0, -1, 1, 0, 4, 3 for i = 0 to 5 and breaks at 6;
        // w goes 1, 3, 9, 27, 81; 81 is over 50 but not over 100, so k = 2; g = 10 - 8 + (-1) = 1;
        // in t the string on the left turns + into concatenation, and the // inside quotes is no
        // comment; 0x10 + 1 = 17, and 0xFFFFFFFF wraps to -1 as a 32-bit int.
        ScriptRunner r = show(page(
                "s = 0; for (i = 0; i < 10; i++) { if (i == 6) break; if (i % 2 == 0) s = s + i; else s = s - 1; }\n"
                + "w = 1; while (w < 50) { w = w * 3; }\n"
                + "k = 0; if (w > 100) k = 1; else if (w > 50) { k = 2; } else k = 3;\n"
                + "g = (10) - 4 * 2 + -3 / 3;\n"
                + "t = 'a' + 1 + 2 + 'http://x'; // a comment\n"
                + "b = !(1 > 2) && (2 >= 2 || false) && 3 != 4 && 2 <= 1 == false;\n"
                + "arr = [5, 'x', 7]; arr[1] = arr[0] + arr[2]; len = arr.length;\n"
                + "c = w > 100 ? 'big' : 'small';\n"
                + "define LIMIT = 0x10; lim = LIMIT + 1; all = 0xFFFFFFFF;\n"
                + "nul = nothing == null; same = 'ab' == 'a' + 'b';\n"
                + "done = 1;"), "done");
        assertEquals(3, value(r, "s"));
        assertEquals(81, value(r, "w"));
        assertEquals(2, value(r, "k"));
        assertEquals(1, value(r, "g"));
        assertEquals("a12http://x", text(r, "t"));
        assertEquals(Boolean.TRUE, value(r, "b"));
        assertEquals(12, ((java.util.Vector) value(r, "arr")).elementAt(1));
        assertEquals(3, value(r, "len"));
        assertEquals("small", text(r, "c"));
        assertEquals(17, value(r, "lim"));
        assertEquals(-1, value(r, "all"));
        assertEquals(Boolean.FALSE, value(r, "nul"), "an unset global is its name, not null");
        assertEquals(Boolean.TRUE, value(r, "same"));
    }

    @Test
    void aStatementStartingWithAnArrayAndAtSignsInCommentsKeepTheRestOfTheScript() throws Exception {
        // A statement may begin with an array literal, and an @ inside a comment must not cut off
        // the script, so a and b must still be set after both.
        ScriptRunner r = show(page("[1, 2]; a = 1; // one @ here\n"
                + "b = 2; // and @ here\n"
                + "done = 1;"), "done");
        assertEquals(1, value(r, "a"));
        assertEquals(2, value(r, "b"));
        assertEquals(3, ((java.util.Vector) r.evaluate("[1, 2, 3]")).size());
        // evaluate returns the value of the last expression: x is 1, so x + 1 gives 2.
        assertEquals(2, r.evaluate("x = 1; // mail me @ home\nx + 1"));
    }

    @Test
    void alertAndConfirmOpenDialogsWhoseButtonsRunScripts() throws Exception {
        // confirm takes a message and one script per button; the script of the chosen button runs
        // on the same runner.
        ScreenView p = page("function onStart() { window.confirm('Sure?', 'answer = 1;', 'answer = 2;'); done = 1; }");
        ScriptRunner r = show(p, "done");
        ScreenView dialog = canvas().current;
        assertNotSame(p, dialog);
        assertSame(r, dialog.getOverlay());
        Button[] buttons = dialog.getPopupItems();
        assertEquals(2, buttons.length);
        // Pressing the second button runs its script, answer = 2, and returns to the page.
        canvas().onChange(buttons[1]);
        assertEquals(2, value(r, "answer"));
        assertSame(p, canvas().current);

        r.evaluate("window.alert('Hello')");
        assertNotSame(p, canvas().current);
        assertTrue(canvas().current.hasPopupItems());
        canvas().closePopup();
    }

    /** A silent 8 kHz 8-bit mono PCM WAV. */
    private static byte[] wav() {
        // Each character becomes one byte through its low eight bits; past the header, the 52-byte
        // array is filled with 128, the zero level of unsigned 8-bit samples.
        String head = "RIFF,\0\0\0WAVEfmt \20\0\0\0\1\0\1\0@\37\0\0@\37\0\0\1\0\10\0data\10\0\0\0";
        byte[] w = new byte[52];
        for (int i = 0; i < 52; i++) {
            w[i] = i < head.length() ? (byte) head.charAt(i) : (byte) 128;
        }
        return w;
    }

    @Test
    void windowBuildsThePage() throws Exception {
        ScreenView p = page("function onStart() {\n"
                + " img = window.createImage(7, 'a.png', 'Pic'); window.addComponent(img);\n"
                + " found = window.getChild(7) == img; missing = window.getChild(99);\n"
                + " window.changeImage(7, 'b.png'); window.addString('Some text');\n"
                + " window.setFocus(7); window.setGroupVisible(3, false); window.playSound('beep.wav'); window.vibrate(50);\n"
                + " done = 1; }");
        // Adds field group 3 before the page is shown, and lines records the row count before the
        // script adds anything.
        p.addField(3, true, -1, null, false);
        int lines = p.getLines().size();
        ResourceCache.getInstance().putFile("beep.wav", wav(), "audio/x-wav", true, false);
        ScriptRunner r = show(p, "done");
        assertEquals(Boolean.TRUE, value(r, "found"));
        assertSame(NullValue.INSTANCE, value(r, "missing"));
        Frame img = (Frame) p.findByTag(7, true);
        java.lang.reflect.Field name = Frame.class.getDeclaredField("imageName");
        name.setAccessible(true);
        assertEquals("b.png", name.get(img));
        // addComponent and addString together add two rows, and the string's row is at index lines
        // + 1.
        assertEquals(lines + 2, p.getLines().size());
        assertTrue(p.getRow(lines + 1).getItem(0) instanceof TextItem);
        assertSame(img, p.getCursorItem());
        assertTrue(!p.getRow(lines - 1).isVisible(), "group 3 hidden");
    }

    @Test
    void drawingOnTheOverlayIsPaintedAndCleared() throws Exception {
        // setColor takes either one packed RGB value or three components; the filled square covers
        // 2 to 7 on both axes, and the line runs along y = 9.
        ScriptRunner r = show(page("window.setColor(0xFF0000); window.fillRect(2, 2, 6, 6); window.setColor(0, 0, 255);\n"
                + "window.drawLine(0, 9, 9, 9); done = 1;"), "done");
        Image image = Image.createImage(10, 10);
        r.paintDrawables(image.getGraphics());
        int[] px = new int[1];
        // Pixel (4, 4) lies in the red square and (5, 9) lies on the blue line; the alpha byte is
        // masked off.
        image.getRGB(px, 0, 10, 4, 4, 1, 1);
        assertEquals(0xFF0000, px[0] & 0xFFFFFF);
        image.getRGB(px, 0, 10, 5, 9, 1, 1);
        assertEquals(0x0000FF, px[0] & 0xFFFFFF);
        // The clearing method's script name is unknown; the bridge dispatches on its hash.
        ((Scriptable) value(r, "window")).invoke(r, "?", 1875222623, new Node[0]);
        // A new mutable image starts white, so white at (4, 4) means nothing was drawn after the
        // clear.
        Image blank = Image.createImage(10, 10);
        r.paintDrawables(blank.getGraphics());
        blank.getRGB(px, 0, 10, 4, 4, 1, 1);
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
    }

    @Test
    void valuesSetOnToServer() throws Exception {
        // Assignments to toServer fields go into the runner's server table; count holds the
        // computed 5, and reading an unset field gives NullValue.
        ScriptRunner r = show(page("toServer.name = 'bob'; toServer.count = 2 + 3; back = toServer.name; none = toServer.other; done = 1;"), "done");
        Hashtable table = r.getServerTable();
        assertEquals("bob", table.get("name").toString());
        assertEquals(5, table.get("count"));
        assertEquals("bob", text(r, "back"));
        assertSame(NullValue.INSTANCE, value(r, "none"));
        // Setting a field on window is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> r.evaluate("window.x = 1"));
    }

    @Test
    void aScriptWithAnErrorIsContained() {
        // The page is never shown; run executes the script on the test's thread, so the globals
        // can be read right after it returns.
        ScriptRunner r = page("a = 1; b = 1 / 0; c = 2; function onStart() { d = 1; }").getOverlay();
        r.run();
        assertEquals(1, value(r, "a"));
        // Division by zero stops the script after a = 1, so c keeps its own name.
        assertEquals("c", value(r, "c"));
        assertEquals("d", value(r, "d"), "onStart does not run after an error");
        // Code run on demand passes its error to the caller.
        assertThrows(IllegalArgumentException.class, () -> r.evaluate("'a' * 2"));
        // Source that does not parse compiles to nothing.
        assertNull(r.evaluate("x = (1 + ;"));
    }
}
