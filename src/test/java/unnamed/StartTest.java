/*
 * Runs the program's start-up paths against a local HttpServer that serves files from
 * stubs/server/content. The server counts requests, keeps the last raw query and deflates bodies
 * when the request accepts deflate. The tests share one GameCanvas, built in setUp and pointed at
 * that server. Page loads happen on other threads, so the tests poll with await until the canvas
 * or the cache shows the result.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import uclient.Main.GameCanvas;

/** The program's start: pages from the server stand-in, settings, page scripts, resources, dialogs. */
class StartTest {

    static HttpServer server;
    static final AtomicInteger requests = new AtomicInteger(), compressed = new AtomicInteger();
    static volatile String lastQuery;
    static GameCanvas canvas;

    @BeforeAll
    static void setUp() throws Exception {
        MidpTestSupport.init();
        // The server stand-in's content, served as stubs/server/serve.py serves it (raw DEFLATE where accepted).
        final File root = new File("stubs/server/content");
        // Port 0 lets the system pick a free port; setUp reads it back to build canvas.server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            lastQuery = ex.getRequestURI().getRawQuery();
            File f = new File(root, ex.getRequestURI().getPath().substring(1));
            String n = f.getName();
            ex.getResponseHeaders().set("Content-Type", n.endsWith(".wav") ? "audio/x-wav" : n.endsWith(".png") ? "image/png" : "text/plain");
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // String.valueOf turns a missing header into the text null, so the contains check
            // needs no null test.
            if (body.length > 0 && String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("deflate")) {
                body = InflaterTest.deflate(body, Deflater.BEST_COMPRESSION, Deflater.DEFAULT_STRATEGY);
                ex.getResponseHeaders().set("Content-Encoding", "deflate");
                compressed.incrementAndGet();
            }
            // A missing file gives 404; an empty body is announced with length -1, which
            // HttpServer takes as no body.
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        canvas = new GameCanvas();
        canvas.server = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about five seconds, and fails if the condition
        // still does not hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    static int count(ItemContainer c, int kind) {
        Vector v = new Vector();
        c.collectByKind(v, kind);
        return v.size();
    }

    @Test
    void pageLinesMakeTheirWidgets() {
        // The page mixes one line of each widget kind with a comment line and an unknown kind;
        // each counted kind appears once.
        ScreenView s = canvas.buildPage("# comment\ntext|<b>hi</b>\nedit|x|10\ncheck|c|1\nradio|1|2|r|0\ndropdown|a;b\nlist|2|a;b\n"
            + "button|go|second.txt\ntimer|5\nlog|3|one;two\nbogus|ignored\nmenu|1|Menu|A=a.txt;B=b.txt\ngroup|7|0\nbutton|in group|x\nend");
        assertEquals(1, count(s, 8));
        assertEquals(1, count(s, 16));
        assertEquals(1, count(s, 5));
        assertEquals(1, count(s, 4));
        assertEquals(1, count(s, 12));
        assertEquals(1, count(s, 13));
        // The menu line's two entries, A and B, become the two items of soft key 1.
        assertEquals(2, s.getSoftKeyItem(1).getItemCount());
        assertNotNull(s.findFieldById(7), "field group");
    }

    @Test
    void startPageAndActionOpenPagesFromTheServer() throws Exception {
        ScreenView before = canvas.base;
        canvas.go("start.txt");
        // go loads the page in the background, so the test waits until a new base page with one
        // kind-17 item appears.
        await(() -> canvas.base != before && canvas.base != null && count(canvas.base, 17) == 1);
        ScreenView start = canvas.base;
        assertTrue(count(start, 10) == 1 && count(start, 11) == 2 && count(start, 18) == 1 && count(start, 7) == 2);
        // The action carries the next page's name as its value; running it replaces the base page
        // with no popup on top.
        MenuAction action = new MenuAction(1, "Second page", start, null);
        action.setValue("second.txt");
        start.onCommand(action);
        await(() -> canvas.base != start);
        assertSame(canvas.base, canvas.current);
    }

    @Test
    void settingsSavedByAnActionApplyAtTheNextStart() {
        canvas.go("setting:1=2");
        canvas.go("setting:2=1");
        GameCanvas next = new GameCanvas();
        assertEquals(2, next.getLevel());
        assertTrue(next.isHintShown());
        canvas.go("setting:1=0");
        canvas.go("setting:2=0");
        // Building a GameCanvas sets Widget.mainCanvas and calls Widget.init, so the shared canvas
        // is put back for the other tests.
        Widget.mainCanvas = canvas;
        Widget.init(canvas);
    }

    @Test
    void scriptValuesGoWithTheNextPageRequest() throws Exception {
        canvas.show(canvas.buildPage("script|toServer.answer = 'yes sir'; toServer.n = 2;"));
        ScriptRunner r = canvas.base.getOverlay();
        // The script runs on its own thread; the table holds two entries once both assignments
        // have run.
        await(() -> r.getServerTable().size() == 2);
        lastQuery = null;
        ScreenView page = canvas.base;
        canvas.go("second.txt");
        await(() -> lastQuery != null && canvas.base != page);
        // The values go in the query of the next page request, percent-encoded (the space as %20)
        // and joined by &.
        assertTrue(lastQuery.contains("answer=yes%20sir") && lastQuery.contains("n=2") && lastQuery.indexOf('&') > 0, lastQuery);
    }

    @Test
    void animationStopFrameCallsThePageScript() throws Exception {
        canvas.show(canvas.buildPage("anim|8|8|a.png;b.png;c.png|100|3\nscript|function onStop(_s, _i) { stopped = 1; }"));
        ScriptRunner r = canvas.base.getOverlay();
        await(() -> r.getHandler("onStop") != null);
        await(() -> {
            // Ticks are driven by hand with the current time until the animation stops and onStop
            // sets stopped.
            canvas.tick(System.currentTimeMillis());
            return Integer.valueOf(1).equals(((Slot) r.getValueMap().get("stopped")).value);
        });
    }

    @Test
    void missingPageGivesAMessageBox() throws Exception {
        ScreenView before = canvas.current;
        canvas.go("no-such-page.txt");
        // The server answers 404 for this page, and the canvas shows a popup instead of a page.
        await(() -> canvas.current != before && canvas.current != null && canvas.current.hasPopupItems());
        canvas.closePopup();
    }

    @Test
    void resourcesArriveFromTheServer() throws Exception {
        ResourceCache cache = ResourceCache.getInstance();
        // The first lookup returns null while the image is fetched; later lookups find it.
        assertNull(cache.getImage("pics/star.png", null));
        await(() -> cache.getImage("pics/star.png", null) != null);
        assertEquals(32, cache.getImage("pics/star.png", null).getWidth());
        if (cache.getString("strings/motd.txt") == null) {
            cache.awaitString("strings/motd.txt");
        }
        assertTrue(cache.getString("strings/motd.txt").startsWith("Hello from the server"));
        cache.getFont("fonts/big.txt", null);
        await(() -> cache.getFont("fonts/big.txt", null) != null);
        assertEquals(16, cache.getFont("fonts/big.txt", null).getHeight());
        cache.getDescriptor("pickers/smileys.txt", null);
        await(() -> MenuScreen.findScreen("pickers/smileys.txt") != null);
        cache.playSound("sounds/beep.wav");
        // Gives the first playSound time to fetch the sound, so the second call must make no
        // request.
        Thread.sleep(500);
        int before = requests.get();
        cache.playSound("sounds/beep.wav");
        assertEquals(before, requests.get(), "a sound that arrived is played from the cache");
        // Replies come compressed and are inflated to the file's own bytes.
        int z = compressed.get();
        // get asks the server for the file; the reply arrives deflated and must match the file's
        // bytes.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/content/start.txt").toPath()), (byte[]) canvas.get("start.txt")[0]);
        assertTrue(compressed.get() > z);
    }

    @Test
    void dialogAndMessageBox() {
        canvas.show(canvas.buildPage("text|page"));
        ScreenView page = canvas.base;
        // showDialog builds the dialog screen, which becomes current only once it is shown,
        // leaving the base page as it was.
        ScreenView d = canvas.showDialog("Sure?", 0, new Button[] {new Button(Theme.defaultInstance, "Yes", 0, 80)}, null);
        assertTrue(d.hasPopupItems());
        canvas.show(d);
        assertSame(d, canvas.current);
        assertSame(page, canvas.base);
        canvas.handleKey(2);
        assertSame(page, canvas.current, "a soft key without a menu closes a popup");
        canvas.showMessage("Note", 0, null, null);
        ScreenView box = canvas.current;
        assertNotSame(page, box);
        Button ok = (Button) box.getPopupItems()[0];
        // Pressing the message box's first button closes it and returns to the page.
        canvas.onChange(ok);
        assertSame(page, canvas.current);
    }
}
