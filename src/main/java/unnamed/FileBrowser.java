/*
 * Shows a caption and a button; activating it opens a list of the device file system drawn over
 * the whole screen, and a file or directory picked from it becomes the selected path. Listing runs
 * on a separate thread in run(): onChange and activate store the entry to open in pendingEntry,
 * and run() moves currentDir, rebuilds entries and refills the list. The shared list is guarded by
 * synchronizing on fileList, and listReady stops onChange from reading entries while the thread
 * rebuilds them. After a selection, openSelectedInput or openOutputFor opens one file connection,
 * which closeFile must release before another can be opened.
 */
package unnamed;

import javax.microedition.io.Connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class FileBrowser extends Widget implements Runnable, ChangeListener
{
    /**
     * Shared by all instances and read in the constructor, so it has to be set before the first
     * FileBrowser is built; its height is the title row above the list.
     */
    static Font font;
    
    private String title;
    private final ScrollListItem fileList;
    /**
     * Raw names shown in the list, in list order. Outside the root "../" comes first, then
     * directories as listed, then files that pass the extension filter.
     */
    private Vector entries;
    /**
     * Either "/" for the list of roots or a path ending in '/', such as "E:/Music/"; file paths
     * are built by appending a name to it.
     */
    private String currentDir;
    /**
     * Name re-selected after a listing, so that going up highlights the directory just left and
     * going down highlights "../".
     */
    private String currentName;
    /**
     * At most one open file; both open methods return null while it is set.
     */
    private FileConnection connection;
    private long fileSize;
    private boolean directoryMode;
    private String selectedPath;
    private boolean listVisible;
    private Button button;
    private ItemContainer messageArea;
    private byte messageAlign;
    private String[] extensions;
    /**
     * Null until the first activate(); run() reads it to decide where to move.
     */
    private String pendingEntry;
    /**
     * False while run() rebuilds entries; onChange ignores list changes until it is true again.
     */
    private boolean listReady;
    
    public FileBrowser(final Theme display, final Theme style, final int width, final boolean directoryMode, final String buttonText, final String caption) {
        super(width, 0);
        this.entries = new Vector();
        this.currentDir = "/";
        this.currentName = "";
        this.messageAlign = 0;
        this.pendingEntry = null;
        this.listReady = false;
        this.directoryMode = directoryMode;
        this.display = display;
        // The list takes 70% of the screen each way, minus one font row in height for the title
        // bar drawn above it.
        this.fileList = new ScrollListItem(display, true, mainCanvas.getScreenWidth() * 7 / 10, mainCanvas.getScreenHeight() * 7 / 10 - FileBrowser.font.getHeight());
        this.fileList.activate();
        this.fileList.setChangeListener(this);
        this.button = new Button(style, buttonText, 0, width);
        this.messageArea = new ItemContainer(display, width, (byte)0);
        this.title = Widget.ellipsize(this.currentDir, FileBrowser.font, this.fileList.getWidth(), true);
        this.messageArea.addText(0, caption, display);
        this.messageArea.setParent(this);
        this.messageAlign = this.messageArea.getAlign();
        // The filter string is split on ';' into extensions; "jpg;png" gives count 2, then
        // extensions[0] "jpg" and extensions[1] "png". An empty filter gives an empty array, which
        // lets every file through.
        int length = 0;
        int count = 1;
        final String filter;
        if ((length = (filter = ("")).length()) != 0) {
            for (int i = 0; i < length; ++i) {
                if (filter.charAt(i) == ';') {
                    ++count;
                }
            }
            this.extensions = new String[count];
            if (count == 1) {
                this.extensions[0] = filter;
            }
            else {
                int beginIndex = 0;
                int stored = 0;
                for (int i = 0; i < length; ++i) {
                    if (filter.charAt(i) == ';') {
                        this.extensions[stored++] = filter.substring(beginIndex, i);
                        beginIndex = i + 1;
                        // When only the last piece is left, the rest of the string is stored and
                        // the constructor ends here.
                        if (stored + 1 == count) {
                            this.extensions[stored] = filter.substring(beginIndex);
                            return;
                        }
                    }
                }
            }
        }
        else {
            this.extensions = new String[0];
        }
    }//FileBrowser
    
    /**
     * Rebuilds the list items from entries, using each index as the item id so a selected index
     * maps straight back to entries.
     */
    private void refreshEntries() {
        synchronized (this.fileList) {
            this.fileList.clearItems();
            for (int size = this.entries.size(), i = 0; i < size; ++i) {
                String name;
                final boolean isCurrent = (name = (String)this.entries.elementAt(i)).equals(this.currentName);
                // Names ending in '/' are directories and are shown with colour markup; entries
                // keeps the plain name.
                if (name.charAt(name.length() - 1) == '/') {
                    name = new StringBuffer().append("<font color = \"0000FF\">").append(name).toString();
                }
                this.fileList.addTextItem(name, i);
                if (isCurrent) {
                    this.fileList.setSelectedIndex(i);
                }
            }
        }
    }
    
    /**
     * Draws the caption, then the button centred below it; while the list is open, it overlays the
     * list centred on the screen with the title bar above it.
     */
    public final void paint(final Graphics graphics, final int left, final int itemTop, final byte anchor, final ClipRect clip) {
        this.messageArea.paint(graphics, left, itemTop, (byte)0, clip);
        final int top = itemTop + this.messageArea.getHeight();
        this.button.paint(graphics, left + (width - this.button.getWidth()) / 2, top, anchor, clip);
        if (this.listVisible) {
            synchronized (this.fileList) {
                final int screenWidth = mainCanvas.getScreenWidth();
                final int screenHeight = mainCanvas.getScreenHeight();
                final ClipRect screenClip;
                (screenClip = ClipRect.obtain(0, 0, screenWidth, screenHeight)).applyClip(graphics);
                int listWidth = this.fileList.getWidth();
                final int titleHeight = FileBrowser.font.getHeight();
                int x = (screenWidth - this.fileList.getWidth()) / 2;
                int y = (screenHeight - this.fileList.getHeight() - titleHeight) / 2;
                this.fileList.paint(graphics, x, y + titleHeight, (byte)0, screenClip);
                // The title bar is inset by one pixel on each side and two from the top so it sits
                // inside the list border.
                y += 2;
                ++x;
                listWidth -= 2;
                graphics.setColor(this.display.getValue(4));
                graphics.fillRect(x, y, listWidth - 1, titleHeight - 1);
                graphics.setColor(this.display.getValue(1));
                graphics.drawRect(x, y, listWidth - 1, titleHeight - 1);
                graphics.setFont(FileBrowser.font);
                graphics.setColor(this.display.getValue(10));
                // 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawString(this.title, x + 2, y, 20);
                ClipRect.recycle(screenClip);
                clip.applyClip(graphics);
            }
        }
    }
    
    public final boolean isSelectable() {
        return true;
    }
    
    /**
     * Closes the overlay and releases the screen lock taken when activate() returned true.
     */
    private void hideList() {
        this.listVisible = false;
        this.findAncestorScreen().unlockItem();
    }
    
    public final void onChange(final Widget widget) {
        if (widget != this.fileList) {
            return;
        }
        int index;
        // A negative index means nothing is selected.
        if (this.listReady && (index = this.fileList.getSelectedIndex()) >= 0) {
            final String name;
            // Choosing a directory or "../" hands navigation to the listing thread instead of
            // selecting it.
            if ((name = (String)this.entries.elementAt(index)).endsWith("/") || name.equals("../")) {
                this.pendingEntry = name;
                this.listReady = false;
                new Thread(this).start();
                return;
            }
            // In directory mode a file choice does nothing; the directory is chosen through
            // command 1 in onCommand.
            if (!this.directoryMode) {
                this.selectedPath = new StringBuffer().append(this.currentDir).append(name).toString();
                this.hideList();
                this.showMessage(new StringBuffer().append("<b>file:</b> ").append(this.selectedPath).toString());
                // The message text changed, so the layout is redone for the new height.
                this.propagateLayout(false, true);
            }
        }
    }
    
    /**
     * Replaces the caption with the selection text, keeping the alignment the caption had when
     * built.
     */
    private void showMessage(final String text) {
        this.messageArea.clear();
        this.messageArea.setAlign(this.messageAlign);
        this.messageArea.addText(0, text, this.display);
    }
    
    public final int processKey(final int key) {
        // Locked so keys never reach the list while run() is clearing and refilling it.
        synchronized (this.fileList) {
            return this.fileList.processKey(key);
        }
    }
    
    public final MenuAction[] getMenuItems() {
        return new MenuAction[] { new MenuAction(0, UMidlet.langStrings[2], this, null) };
    }
    
    /**
     * Only directory mode offers the command that picks the directory now shown.
     */
    public final MenuAction[] getCommands() {
        if (this.directoryMode) {
            return new MenuAction[] { new MenuAction(1, UMidlet.langStrings[23], this, null) };
        }
        return null;
    }
    
    /**
     * Id 0 just closes the list; id 1 selects the current directory in directory mode, then closes
     * the list as well.
     */
    public final void onCommand(final MenuAction action) {
        final int id;
        if ((id = action.getId()) == 0) {
            this.listVisible = false;
        }
        else {
            if (id != 1 || !this.directoryMode) {
                return;
            }
            // The root list "/" is not a directory and cannot be chosen.
            if (!this.currentDir.equals("/")) {
                this.selectedPath = this.currentDir;
                this.showMessage(new StringBuffer().append("<b>dir:</b> ").append(this.selectedPath).toString());
                this.propagateLayout(false, true);
            }
        }
        this.hideList();
    }
    
    /**
     * Opens the overlay; the first time, it starts a listing of the file system roots. Later calls
     * reopen the list where it was left.
     */
    public final boolean activate() {
        this.listVisible = true;
        if (this.pendingEntry == null) {
            this.pendingEntry = "/";
            new Thread(this).start();
        }
        return true;
    }
    
    public final int getKind() {
        return 11;
    }
    
    /**
     * Returns the highlighted name only when it is a file; directories, "../" and an empty
     * selection give null.
     */
    public final String getText() {
        int index;
        if ((index = this.fileList.getSelectedIndex()) >= 0) {
            final String name;
            if (!(name = (String)this.entries.elementAt(index)).endsWith("/") && !name.equals("../")) {
                return name;
            }
        }
        return null;
    }
    
    public final long getSelectedSize() {
        return this.fileSize;
    }
    
    /**
     * Opens selectedPath for reading and records its size for getSelectedSize; null is returned
     * for a missing file, a directory, a failure, or while another file is still open. The caller
     * must call closeFile when done.
     */
    public final InputStream openSelectedInput() {
        if (this.connection != null) {
            return null;
        }
        FileConnection f = null;
        try {
            if (!(f = (FileConnection)Connector.open(new StringBuffer().append("file://localhost/").append(this.selectedPath).toString())).exists() || f.isDirectory()) {
                f.close();
                return null;
            }
            this.connection = f;
            this.fileSize = f.fileSize();
            return f.openInputStream();
        }
        catch (Exception ex) {
            // A connection that was opened is released.
            this.connection = f;
            this.closeFile();
            return null;
        }
    }
    
    /**
     * Opens a file named name for writing, creating it if it does not exist; null on failure or
     * while another file is open. closeFile must follow.
     */
    public final OutputStream openOutputFor(final String name) {
        if (this.connection != null) {
            return null;
        }
        // In directory mode selectedPath ends with '/', so name becomes a file inside the chosen
        // directory.
        final String path = new StringBuffer().append(this.selectedPath).append(name).toString();
        FileConnection f = null;
        try {
            if (!(f = (FileConnection)Connector.open(new StringBuffer().append("file://localhost/").append(path).toString())).exists()) {
                f.create();
            }
            this.connection = f;
            return f.openOutputStream();
        }
        catch (Exception ex) {
            // A connection that was opened is released.
            this.connection = f;
            this.closeFile();
            return null;
        }
    }
    
    /**
     * Close errors are ignored; connection is cleared either way, so the next open can go ahead.
     */
    public final void closeFile() {
        if (this.connection == null) {
            return;
        }
        try {
            this.connection.close();
        }
        catch (IOException ex) {}
        this.connection = null;
    }
    
    public final int getHeight() {
        return this.button.getHeight() + this.messageArea.getHeight();
    }
    
    public final int getFocusBottom() {
        return 0;
    }
    
    public final int getFocusTop() {
        return this.button.getHeight();
    }
    
    protected final int getTooltipY() {
        return this.messageArea.getHeight();
    }
    
    /// Navigates single level of directory currently open.
    public final void run() {
        // The list first shows a single placeholder item while the listing runs.
        this.listReady = false;
        synchronized (this.fileList) {
            this.fileList.clearItems();
            this.fileList.addTextItem(UMidlet.langStrings[19], 0);
        }
        final String entry = this.pendingEntry;
        listing: {
            // At the root, "../" leaves everything as it is and only refreshes the list; any other
            // entry is a root name and becomes currentDir.
            if (this.currentDir.equals("/")) {
                if (entry.equals("../")) {
                    break listing;
                }
                this.currentDir = entry;
                this.currentName = "";
            }
            else if (entry.equals("../")) {
                // Going up searches for '/' from before the trailing one: "E:/Music/" finds index
                // 2, giving currentName "Music/" and currentDir "E:/". "E:/" finds none, so
                // currentDir becomes "/" and "E:/" is highlighted in the roots list.
                final int lastIndex = this.currentDir.lastIndexOf('/', this.currentDir.length() - 2);
                if (lastIndex != -1) {
                    this.currentName = this.currentDir.substring(lastIndex + 1);
                    this.currentDir = this.currentDir.substring(0, lastIndex + 1);
                }
                else {
                    this.currentName = this.currentDir;
                    this.currentDir = "/";
                }
            }
            else {
                this.currentName = "../";
                this.currentDir = new StringBuffer().append(this.currentDir).append(entry).toString();
            }
            FileConnection open = null;
            // Entries is emptied before the listing, so if the listing fails it holds at most
            // "../".
            this.entries.removeAllElements();
            try {
                Enumeration enumeration;
                if (this.currentDir.equals("/")) {
                    enumeration = FileSystemRegistry.listRoots();
                }
                else {
                    this.entries.addElement("../");
                    open = (FileConnection)Connector.open(new StringBuffer().append("file://localhost/").append(this.currentDir).toString());
                    enumeration = open.list();
                }
                // Files are collected apart and appended after the loop so that all directories
                // come before them.
                final Vector files = new Vector();
                while (enumeration.hasMoreElements()) {
                    String name;
                    if ((name = (String)enumeration.nextElement()).charAt(name.length() - 1) == '/') {
                        this.entries.addElement(name);
                    }
                    else {
                        boolean matches = this.extensions.length == 0;
                        for (int i = 0; i < this.extensions.length; ++i) {
                            // The extension is compared against the lower-cased end of the name.
                            if (name.substring(name.length() - this.extensions[i].length()).toLowerCase().equals(this.extensions[i])) {
                                matches = true;
                                break;
                            }
                        }
                        if (matches) {
                            files.addElement(name);
                        }
                    }
                }
                for (int size = files.size(), j = 0; j < size; ++j) {
                    this.entries.addElement(files.elementAt(j));
                }
                files.removeAllElements();
            }
            catch (Exception ex) {}
            finally {
                // Released also when the listing fails.
                if (open != null) {
                    try {
                        open.close();
                    }
                    catch (IOException ex) {}
                }
            }
            // An empty listing still gets "../" so there is always a way back.
            if (this.entries.isEmpty()) {
                this.entries.addElement("../");
            }
        }
        this.refreshEntries();
        this.title = Widget.ellipsize(this.currentDir, FileBrowser.font, this.fileList.getWidth(), true);
        // Set only after the list is refilled, so onChange acts on the new entries.
        this.listReady = true;
        mainCanvas.requestRepaint();
    }
    
    /**
     * The point is shifted into the button's frame: the button sits centred horizontally and below
     * the message area.
     */
    protected final boolean hitTest(int x, int y) {
        return this.button.hitTest(x - (width - this.button.getWidth()) / 2, y - this.messageArea.getHeight());
    }
    
    /**
     * While the list is open it takes all pointer input and returns true; otherwise it returns
     * false.
     */
    public final boolean processPointer(final int type, final int x, final int y) {
        if (this.listVisible) {
            // The raw screen pointer position is used because the overlay is placed relative to
            // the screen, not to this widget; listX and listY repeat the placement used in paint.
            final int pointerX = mainCanvas.pointerX;
            final int pointerY = mainCanvas.pointerY;
            final int titleHeight = FileBrowser.font.getHeight();
            final int listX = (mainCanvas.getScreenWidth() - this.fileList.getWidth()) / 2;
            final int listY = (mainCanvas.getScreenHeight() - this.fileList.getHeight() - titleHeight) / 2 + titleHeight;
            // A drag (type 2) always goes to the list; other pointer input outside the list closes it.
            if (type == 2 || this.fileList.hitTest(pointerX - listX, pointerY - listY)) {
                return this.fileList.processPointer(type, pointerX - listX, pointerY - listY);
            }
            this.hideList();
            return true;
        }
        else {
            return false;
        }
    }
}
