/*
 * Exercises the project's widget toolkit end to end: each test writes a page as lines of
 * '|'-separated fields, has the shared canvas build and show it, then drives it with integer key
 * codes through handleKey and with press (1), drag (2) and release (3) pointer events through
 * handlePointer, and checks focus, scroll offset, widget state and the popup the canvas makes
 * current. All tests share one GameCanvas, so show closes any popup first. Actions posted through
 * the display finish later, so StartTest.await polls until the expected state appears. The
 * assertion messages name the codes: 6 moves focus down, 5 up, 7 fires, 1 and 2 are the left and
 * right soft keys, and digit n is 8+n.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uclient.Main.GameCanvas;

/** The project's widget toolkit: pages built by the canvas, driven by toolkit keys and pointer events. */
class WidgetsTest {

    /**
     * Set once for the whole class and never rebuilt, so every test sees what earlier tests left
     * on it.
     */
    static GameCanvas canvas;

    @BeforeAll
    static void setUp() {
        MidpTestSupport.canvas();
        // Read only after the support call above has run, so that call must stay first.
        canvas = Widget.mainCanvas;
    }

    static ScreenView show(String page) {
        // Clears a popup left open by an earlier test or step, so the new page becomes current
        // rather than sitting under it.
        canvas.closePopup();
        canvas.show(canvas.buildPage(page));
        return canvas.base;
    }

    /** Waits for a posted key (setPendingKey runs through Display.callSerially), then returns the popup shown. */
    static Button[] popupAfterPostedKey(ScreenView page) throws InterruptedException {
        // A fired action replaces current with its popup, so the wait ends once current is no
        // longer the page.
        StartTest.await(() -> canvas.current != page);
        Button[] buttons = canvas.current.getPopupItems();
        // Closing restores the page as current, so the caller's next keys reach it again.
        canvas.closePopup();
        return buttons;
    }

    /** The native box's command with this label, as the host hands it to the listener when chosen. */
    static void choose(TextBoxBase field, String label) throws Exception {
        // MIDP's Displayable has no public getter for its commands, so this calls a declared
        // getCommands by reflection and expects a Vector of Command back.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(field.textBox)) {
            if (((Command) c).getLabel().equals(label)) {
                // Passes the box itself as the displayable, as the host would, so the field acts
                // on its own box.
                field.commandAction((Command) c, field.textBox);
                return;
            }
        }
        fail("no command " + label);
    }

    @Test
    void keysAndPointerMoveFocusAndScroll() throws Exception {
        StringBuilder page = new StringBuilder();
        // Twenty buttons make the page taller than the view, which the scrolling checks below
        // need.
        for (int i = 0; i < 20; i++) {
            page.append("button|b").append(i).append("|message:").append(i).append('\n');
        }
        ScreenView s = show(page.toString());
        Widget first = s.getCursorItem();
        canvas.handleKey(6);
        assertNotSame(first, s.getCursorItem());
        canvas.handleKey(5);
        // One step down and one up must land on the same widget.
        assertSame(first, s.getCursorItem());
        // From the first button, 19 steps down reach index 19, the last one.
        for (int i = 0; i < 19; i++) {
            canvas.handleKey(6);
        }
        int bottom = s.getScrollOffset();
        assertTrue(bottom > 0, "focus going down scrolls the page");
        int y = s.measureItem(s.getCursorItem());
        // measureItem gives the item's top in view coordinates, so top plus height must lie within
        // 0 and the content height.
        assertTrue(y >= 0 && y + s.getCursorItem().getHeight() <= s.getContentHeight(), "the focused item is in view");
        // Press at y 60 and release at y 90: the finger moves down 30 pixels, which must lower the
        // scroll offset.
        canvas.handlePointer(1, 5, 60);
        canvas.handlePointer(2, 5, 90);
        canvas.handlePointer(3, 5, 90);
        assertTrue(s.getScrollOffset() < bottom, "dragging down scrolls up");
        assertSame(canvas.base, canvas.current, "a drag fires nothing");
        // Press and release at the same point form a tap, which both focuses and fires.
        canvas.handlePointer(1, 5, 30);
        Widget tapped = s.getCursorItem();
        assertTrue(s.measureItem(tapped) <= 30 && s.measureItem(tapped) + tapped.getHeight() >= 30, "a press focuses the item under it");
        canvas.handlePointer(3, 5, 30);
        // A message: target is expected to give a popup of one item.
        assertEquals(1, popupAfterPostedKey(s).length, "a tap fires the button's message");
    }

    @Test
    void softKeyMenuOpensASubmenuByDigitAndFires() throws Exception {
        // The menu sits on soft key 1, ';' separates its entries and '>' nests a submenu under
        // "More".
        ScreenView s = show("menu|1|Menu|One=message:one;More>Deep=dialog:deep\nbutton|b|x");
        canvas.handleKey(1);
        assertFalse(s.isIdle(), "the left soft key opens the menu");
        // Code 10 is digit 2, picking the second entry, "More".
        canvas.handleKey(10);
        assertFalse(s.isIdle(), "digit 2 opens the second entry's submenu");
        canvas.handleKey(9);
        assertTrue(s.isIdle(), "digit 1 fires the submenu's first entry and closes the chain");
        // A dialog: target is expected to give a popup of two items.
        assertEquals(2, canvas.current.getPopupItems().length, "the dialog of Deep");
    }

    @Test
    void textFieldEditsThroughTheNativeBoxAndSnippetsInsertAtTheCaret() throws Exception {
        // An edit line holds text and a length limit; a snippet line adds Label=text entries,
        // where {#c} marks where the caret ends up.
        ScreenView s = show("edit|hello|20\nsnippet|ab|20|Bold=<b>{#c}</b>");
        TextBoxBase edit = (TextBoxBase) s.getCursorItem();
        // Fire opens the native box already holding the field's text.
        canvas.handleKey(7);
        assertEquals("hello", edit.textBox.getString());
        edit.textBox.setString("world");
        choose(edit, "OK");
        assertEquals("world", edit.getText());
        canvas.handleKey(6);
        TextBoxBase snippet = (TextBoxBase) s.getCursorItem();
        canvas.handleKey(7);
        // The caret is at the end of "ab", so "<b></b>" goes there, giving "ab<b></b>"; the {#c}
        // marker itself is not inserted.
        choose(snippet, "Bold");
        assertEquals("ab<b></b>", snippet.textBox.getString());
        // Only OK copies the box's text back into the field.
        choose(snippet, "OK");
        assertEquals("ab<b></b>", snippet.getText());
    }

    @Test
    void dropDownListChoosesByKeys() {
        ScreenView s = show("dropdown|a;b;c");
        DropDownList list = (DropDownList) s.getCursorItem();
        // Fire locks the list so that up and down change the selection; two downs take it from 0
        // to 2, and the second fire chooses it.
        canvas.handleKey(7);
        assertFalse(s.isIdle(), "fire opens the list");
        canvas.handleKey(6);
        canvas.handleKey(6);
        canvas.handleKey(7);
        assertTrue(s.isIdle());
        assertEquals(2, list.getSelectedValue());
    }

    @Test
    void listBoxChoosesByTap() throws Exception {
        ScreenView s = show("list|3|a;b;c");
        ScrollListItem list = (ScrollListItem) s.getCursorItem();
        canvas.handleKey(7);
        assertFalse(s.isIdle());
        // Aims at the middle of the second row: with a font 12 pixels high a row is 16, so y is
        // the item's top plus 4 + 16 + 8 = 28.
        int row = Widget.font.getHeight() + 4, y = s.measureItem(list) + 4 + row + row / 2;
        canvas.handlePointer(1, 10, y);
        assertEquals(1, list.getSelectedIndex(), "a press selects the row under it");
        canvas.handlePointer(3, 10, y);
        // The release is handled through a posted action, so the test waits for the list to close.
        StartTest.await(s::isIdle);
        assertEquals(1, list.getSelectedIndex());
    }

    @Test
    void checkboxTicksAndRadioButtonClearsTheOthers() {
        // Fields as used here: check label and start state; radio group, value, label and start
        // state.
        ScreenView s = show("check|Tick|0\nradio|1|1|One|1\nradio|1|2|Two|0");
        CheckBox check = (CheckBox) s.getCursorItem();
        canvas.handleKey(7);
        assertTrue(check.isChecked());
        canvas.handleKey(6);
        RadioButton one = (RadioButton) s.getCursorItem();
        canvas.handleKey(6);
        RadioButton two = (RadioButton) s.getCursorItem();
        canvas.handleKey(7);
        assertTrue(two.isChecked());
        assertFalse(one.isChecked());
        // Any member of a group reports the value of the checked one, here 2.
        assertEquals(Integer.valueOf(2), one.getSelectedValue());
    }

    @Test
    void buttonsFireByFireAndByTheirBoundKey() {
        // A tag line tags the widget before it, and key|9|5 binds key 9 to tag 5, the second
        // button.
        ScreenView s = show("button|go|message:go\nbutton|bound|dialog:bound\ntag|5\nkey|9|5");
        canvas.handleKey(7);
        assertEquals(1, canvas.current.getPopupItems().length);
        canvas.closePopup();
        // The closing above made the page current again, so key 9 reaches it.
        canvas.handleKey(9);
        assertNotSame(s, canvas.current, "key 9 is bound to the second button");
        assertEquals(2, canvas.current.getPopupItems().length);
    }

    // ---- rules and error paths ----

    @Test
    void menuClosesWithoutFiringAndASingleEntryFiresAtOnce() throws Exception {
        ScreenView s = show("menu|1|Menu|One=message:one;Two=message:two\nbutton|b|x");
        canvas.handleKey(1);
        // The right soft key must leave a menu opened by the left one open.
        canvas.handleKey(2);
        assertFalse(s.isIdle(), "the right soft key does not close a left menu");
        // Code 17 is digit 9, and the menu has only two entries.
        canvas.handleKey(17);
        assertFalse(s.isIdle(), "digit 9 names no entry");
        canvas.handleKey(1);
        assertTrue(s.isIdle(), "the menu's own soft key closes it");
        canvas.handleKey(1);
        // A press at the right edge, half way down, is taken as outside the menu.
        canvas.handlePointer(1, canvas.getWidth() - 5, canvas.getHeight() / 2);
        StartTest.await(s::isIdle);
        assertSame(s, canvas.current, "a press outside closes the menu without firing");
        // A menu with one entry fires that entry on its soft key without opening.
        s = show("menu|2|Go|Only=message:only\nbutton|b|x");
        canvas.handleKey(2);
        assertTrue(s.isIdle());
        assertEquals(1, canvas.current.getPopupItems().length, "a single entry fires without opening");
    }

    @Test
    void backOnALockedListRestoresTheSelection() {
        ScreenView s = show("dropdown|a;b;c\nlist|3|a;b;c");
        DropDownList drop = (DropDownList) s.getCursorItem();
        canvas.handleKey(7);
        canvas.handleKey(6);
        // With the drop-down locked at row 1, key 1 acts as Back and puts the selection back to 0.
        canvas.handleKey(1);
        assertTrue(s.isIdle(), "Back unlocks the drop-down");
        assertEquals(0, drop.getSelectedValue());
        canvas.handleKey(6);
        ScrollListItem list = (ScrollListItem) s.getCursorItem();
        canvas.handleKey(7);
        // Three downs from row 0 must stop at row 2, the last of three.
        canvas.handleKey(6);
        canvas.handleKey(6);
        canvas.handleKey(6);
        assertEquals(2, list.getSelectedIndex(), "the list stops at its last row");
        canvas.handleKey(1);
        assertTrue(s.isIdle());
        // Back restores the selection held before the list was opened, not the last row reached.
        assertEquals(0, list.getSelectedIndex());
    }

    @Test
    void radioGroupsStayApartAndLabelsKeepTheirLine() {
        ScreenView s = show("radio|1|1|Small|1\nradio|1|2|Radio with a longer label|0\nradio|2|1|Other group|1\ncheck|Tick|1");
        Vector radios = new Vector();
        // Kind 16 collects the radio buttons; the test takes them in reverse page order, so index
        // 2 is the first radio and 0 the other group's.
        s.collectByKind(radios, 16);
        RadioButton small = (RadioButton) radios.elementAt(2), longer = (RadioButton) radios.elementAt(1);
        RadioButton other = (RadioButton) radios.elementAt(0);
        // Equal heights show the longer label stayed on one line.
        assertEquals(small.getHeight(), longer.getHeight(), "a label that fits the page is not wrapped");
        canvas.handleKey(7);
        assertTrue(small.isChecked(), "choosing the chosen button keeps it");
        canvas.handleKey(6);
        canvas.handleKey(7);
        assertTrue(longer.isChecked());
        assertFalse(small.isChecked());
        assertTrue(other.isChecked(), "another group is left alone");
        assertEquals(Integer.valueOf(1), other.getSelectedValue());
        // Two downs pass the other group's radio and reach the checkbox.
        canvas.handleKey(6);
        canvas.handleKey(6);
        CheckBox check = (CheckBox) s.getCursorItem();
        canvas.handleKey(7);
        assertFalse(check.isChecked(), "a checkbox toggles off again");
    }

    @Test
    void textFieldsMaskCancelReadOnlyAndLimits() throws Exception {
        // Flag p makes a password field, r a read-only one; limit 3 cuts "too long" to "too", and
        // the snippet field allows 6 characters.
        ScreenView s = show("edit|abc|20|p\nedit|***|20\nedit|kept|20\nedit|fixed|20|r\nedit|too long|3\nsnippet|abcd|6|B=<b>{#c}</b>;Q=\"");
        TextBoxBase secret = (TextBoxBase) s.getCursorItem();
        assertEquals(TextField.PASSWORD, secret.textBox.getConstraints() & TextField.PASSWORD);
        assertEquals("abc", secret.getText());
        // Both fields are painted into equal-sized images and compared pixel by pixel: "abc"
        // masked must look exactly like the literal "***".
        Image a = Image.createImage(secret.getWidth(), secret.getHeight()), b = Image.createImage(secret.getWidth(), secret.getHeight());
        canvas.handleKey(6);
        TextBoxBase stars = (TextBoxBase) s.getCursorItem();
        secret.paint(a.getGraphics(), 0, 0, (byte) 0, null);
        stars.paint(b.getGraphics(), 0, 0, (byte) 0, null);
        int n = a.getWidth() * a.getHeight();
        int[] pa = new int[n], pb = new int[n];
        a.getRGB(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getRGB(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        assertArrayEquals(pb, pa, "a password shows one star a character");
        canvas.handleKey(6);
        TextBoxBase kept = (TextBoxBase) s.getCursorItem();
        canvas.handleKey(7);
        kept.textBox.setString("changed");
        choose(kept, "Cancel");
        assertEquals("kept", kept.getText(), "Cancel keeps the old text");
        canvas.handleKey(6);
        TextBoxBase fixed = (TextBoxBase) s.getCursorItem();
        assertTrue(fixed.isReadOnly());
        canvas.handleKey(7);
        fixed.textBox.setString("copied");
        // The read-only box's only command is Edit, and it still copies the box text back.
        choose(fixed, "Edit");
        assertEquals("copied", fixed.getText(), "the read-only box's one command still copies back");
        canvas.handleKey(6);
        assertEquals("too", ((TextBoxBase) s.getCursorItem()).getText());
        canvas.handleKey(6);
        TextBoxBase snippet = (TextBoxBase) s.getCursorItem();
        canvas.handleKey(7);
        // Inserting "<b></b>" (7 characters) into "abcd" would make 11, over the limit of 6, so
        // nothing is inserted.
        choose(snippet, "B");
        assertEquals("abcd", snippet.textBox.getString(), "a snippet that does not fit is left out");
        // The quote makes "abcd\"", 5 characters, within 6.
        choose(snippet, "Q");
        assertEquals("abcd\"", snippet.textBox.getString(), "without {#c} all of it goes before the caret");
    }

    @Test
    void boundKeyFollowsTheGroupAndFocusStopsAtTheEnds() {
        // Group 4 starts hidden (0) and holds the button tagged 6, to which key 11 is bound.
        ScreenView s = show("button|first|x\ngroup|4|0\nbutton|hid|message:hid\ntag|6\nend\nkey|11|6");
        Widget first = s.getCursorItem();
        canvas.handleKey(11);
        assertSame(s, canvas.current, "a key bound to a hidden button does nothing");
        canvas.handleKey(5);
        assertSame(first, s.getCursorItem(), "no wrap at the top");
        // toggle:4 shows group 4 again, which brings its button back into focus and key handling.
        canvas.go("toggle:4");
        canvas.handleKey(11);
        assertEquals(1, canvas.current.getPopupItems().length, "shown again, the bound key fires it");
        canvas.closePopup();
        // From the first button, two downs reach the shown button, the last widget, and must stay
        // there.
        canvas.handleKey(6);
        canvas.handleKey(6);
        assertSame(s.findByTag(6, true), s.getCursorItem(), "no wrap at the bottom");
        // Binding a key to tag 0 removes the binding.
        s.setKeyBinding(11, 0);
        canvas.handleKey(11);
        assertSame(s, canvas.current, "tag 0 removes the binding");
    }

    @Test
    void emptyListIgnoresPageKeysAndANarrowFieldKeepsItsText() {
        ScreenView s = show("list|3|a;b;c\nedit|hello world|20");
        ScrollListItem list = (ScrollListItem) s.getCursorItem();
        // An emptied list must still open and take keys 4 and 3 without closing.
        list.clearItems();
        canvas.handleKey(7);
        canvas.handleKey(4);
        canvas.handleKey(3);
        assertFalse(s.isIdle(), "page keys leave the empty list open");
        // Key 1 closes the list before focus moves on to the edit field.
        canvas.handleKey(1);
        canvas.handleKey(6);
        TextBoxBase edit = (TextBoxBase) s.getCursorItem();
        // The width is below the minimum by the ellipsis' width less 2, too narrow to fit an
        // ellipsis, so the text stays whole.
        edit.fitToWidth(edit.getMinWidth() - Widget.font.stringWidth("...") + 2);
        assertEquals("hello world", edit.getText(), "too narrow for the ellipsis");
    }

    @Test
    void menuOpenedAtAnIdSelectsThatEntryWhenItsCopyLeavesEntriesOut() {
        ScreenView s = show("button|b|x");
        PopupMenu menu = new PopupMenu(s.getDisplay(), "Menu", 3, 1);
        String[] targets = {"message:a", "message:b", "dialog:c"};
        for (int i = 0; i < 3; i++) {
            // Entries get ids 1 to 3, each with its own target.
            MenuAction c = new MenuAction(i + 1, 11, true, "e" + i, s, null);
            c.setValue(targets[i]);
            menu.addItem(c);
        }
        ((MenuAction) menu.getItems().elementAt(0)).setVisible(false);
        // With entry 1 hidden, the second shown position holds entry 3, so selecting by value 2
        // must find the entry whose id is 2; key 7 then fires it and its message: target gives one
        // popup item.
        menu.selectByValue(Integer.valueOf(2)).handleKey(7);
        assertEquals(1, canvas.current.getPopupItems().length, "entry 2 fires, not entry 3");
    }
}
