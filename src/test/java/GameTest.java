/*
 * Drives the poker MIDlet under MicroEmulator through the Phone helpers: before each test the game
 * is started in English with empty record stores, then the test feeds keys, taps and MIDlet
 * commands and checks the painted text, the canvas state numbers, private fields read by
 * reflection and the record stores. Tests that post scores start a loopback HttpServer that
 * records each request in posted, and a static message listener collects platform requests in
 * opened. After each test the server is stopped, the proxy properties are cleared and the MIDlet
 * is stopped only if it is still the current one.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** One test a job of ../shared/JOBS.md, through the game run by MicroEmulator. */
public class GameTest extends Phone {
    /**
     * The number keys 2, 8, 6 and 5 act as up, down, right and fire; press() hands these codes
     * straight to the canvas's keyPressed.
     */
    private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, RIGHT = Canvas.KEY_NUM6,
            FIRE = Canvas.KEY_NUM5;
    /**
     * The info-message prefix the emulator puts before a requested URL; tests look for this prefix
     * plus the expected URL in opened.
     */
    private static final String URL = "MIDlet requests that the device handle the following URL: ";
    /**
     * Static because the listener is added once, in the class initializer, and outlives each test
     * instance; tests clear it before they count entries. It is a Vector because the emulator adds
     * to it from its own threads.
     */
    private static final List<String> opened = new Vector<>();
    /**
     * One entry per request the local server handled: the User-Agent header, a newline, then the
     * raw form body. It is a Vector because the server's handler thread adds entries while the
     * test thread reads them.
     */
    private final List<String> posted = new Vector<>();
    private HttpServer server;
    /**
     * The server handler waits on this before it records a request; a count of 0 lets every
     * request through at once, and the submit test swaps in a count of 1 to hold the handler back.
     */
    private CountDownLatch held = new CountDownLatch(0);

    static {
        // headless MicroEmulator reports a platformRequest as an info message
        Message.addListener((level, title, text, e) -> opened.add(text));
    }

    @Before
    public void startGame() throws Exception {
        // With keep false, start() deletes the record stores before it relaunches, so every test
        // begins with the default table and options.
        start("en-US", false);
    }

    @After
    public void stopGame() throws Exception {
        // Only tests that call serve() set server.
        if (server != null) {
            server.stop(0);
        }
        // Cleared so the proxy that serve() set does not carry over into the next test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // The exit test ends the MIDlet itself, and stop() would then wait on a loop that is
        // already gone.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            stop();
        }
    }

    /**
     * Read again on each call rather than cached, so a test always sees the canvas's current game
     * object.
     */
    private PokerGame game() {
        return (PokerGame) field(canvas, "game");
    }

    private MenuModel menu() {
        return (MenuModel) field(canvas, "menu");
    }

    /** The game's highscore server, reached through the phone's proxy settings. */
    private void serve(String reply) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/submitscore.php", exchange -> {
            try {
                // Waits until the test counts held down, or for at most 5 s; await's result is
                // ignored, so after a timeout the request is still recorded and answered.
                held.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The agent comes first and ends at the first newline, which the submit test uses to
            // split it off the body.
            posted.add(exchange.getRequestHeaders().getFirst("User-Agent") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, reply.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.getBytes());
            }
        });
        server.start();
        // The JVM's HTTP proxy properties send the game's request for /submitscore.php, whatever
        // host it names, to this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    /** Starts a new game and ends it at once with the End game command; the form it opens. */
    private Form endGameToForm() throws InterruptedException {
        // Fetched before the commands run so that the await below compares against this same form
        // instance.
        Form form = (Form) field(midlet, "highscoreForm");
        command("startCommand");
        command("endGameCommand");
        // The switch to the form may happen on another thread, so the test waits for it instead of
        // checking at once.
        await(() -> current() == form);
        return form;
    }

    @Test
    public void startShowsTheMenu() throws Exception {
        assertEquals("New game\nSubmit score\nMore games\nHigh scores\nSound: on\nHelp\nExit\n", screen());
        // State 1 is the one the menu is drawn in.
        assertEquals(1, canvas.getState());
        stop();
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = phone.getRecordStoreManager();
        // The second half restarts with a store manager that reports no free space, and the game
        // must still reach menu state 1.
        phone.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0; // the phone's storage is full
            }
        });
        try {
            start("en-US", true);
            assertEquals(1, canvas.getState());
        } finally {
            // Restored in finally so that later tests get working record stores even if the
            // assertion fails.
            phone.setRecordStoreManager(stores);
        }
    }

    @Test
    public void menuMovesWithKeysAndPicksByFireTapOrCommand() throws Exception {
        // From item 0, DOWN selects 1; UP twice then goes 1 to 0 and wraps to 6, the last item,
        // Exit.
        press(DOWN);
        assertEquals(1, menu().getSelected());
        press(UP, UP);
        assertEquals(6, menu().getSelected());
        int h = Font.getDefaultFont().getHeight();
        // The middle of the fourth menu row, if rows are h + 2 pixels apart from y 40: with h = 16
        // that is 40 + 54 + 8 = 102. Item 3 is High scores, which opens state 6.
        tap(canvas.getWidth() / 2, 40 + 3 * (h + 2) + h / 2);
        assertEquals(6, canvas.getState());
        command("closeCommand");
        // The tap left item 3 selected, so FIRE opens the same state 6.
        press(FIRE);
        assertEquals(6, canvas.getState());
        command("closeCommand");
        command("startCommand");
        assertEquals(2, canvas.getState());
    }

    @Test
    public void roundGoesFromBetToPaidResult() throws Exception {
        press(FIRE);
        assertTrue(screen().contains("Place your bet\nCredits 100"));
        // RIGHT moves to the next bet and FIRE places it; credits falling from 100 to 80 show a
        // bet of 20.
        press(RIGHT, FIRE);
        PokerGame game = game();
        assertEquals(80, game.getCredits());
        // The cards are dealt by the game loop, so the test waits for state 12 before reading
        // them.
        await(() -> canvas.getState() == 12);
        int[] dealt = new int[5];
        for (int i = 0; i < 5; i++) {
            dealt[i] = game.getCard(i);
        }
        press(FIRE);
        // After FIRE, card 0 is not held, so it is the one replaced on the draw that DOWN and FIRE
        // trigger.
        assertFalse(game.isHeld(0));
        press(DOWN, FIRE);
        await(() -> canvas.getState() == 13);
        // Only card 0 may change; a dealt card cannot come back from the deck, so the new one
        // differs.
        assertNotEquals(dealt[0], game.getCard(0));
        for (int i = 1; i < 5; i++) {
            assertEquals(dealt[i], game.getCard(i));
        }
        // The payout may be 0 for a losing hand, and credits then stay at 80.
        assertEquals(80 + game.getPayout(), game.getCredits());
        String shown = screen();
        assertTrue(shown, shown.contains("\n" + game.describeHand() + "\n(press fire)\nDraw 1 won $" + game.getPayout() + "\n"));
        press(FIRE);
        assertEquals(2, canvas.getState());
    }

    @Test
    public void roundIsPlayedByTaps() throws Exception {
        command("startCommand");
        // the layout of CardGameCanvas.paintGame: chips and cards in fifths of the width below the logo
        int h = Font.getDefaultFont().getHeight(), top = 40 + 2 * h, fifth = canvas.getWidth() / 5;
        // The card size is 16 % of the width, done with a shift: for a width of 240, 3840 / 100 =
        // 38.
        int size = (canvas.getWidth() << 4) / 100;
        // A tap on the fourth chip, index 3, bets 40 and leaves 60 of the 100 credits.
        tap(3 * fifth + fifth / 2, top + size / 2);
        assertEquals(60, game().getCredits());
        await(() -> canvas.getState() == 12);
        // A tap on the middle card, index 2.
        tap(2 * fifth + fifth / 2, top + size);
        assertFalse(game().isHeld(2));
        // A point centred below the cards, from the same layout: with h = 16 and size 38, top = 72
        // and y = 72 + 6 + 38 + 19 + 12 = 147.
        tap(canvas.getWidth() / 2, top + 6 + size + size / 2 + (h + 8) / 2);
        await(() -> canvas.getState() == 13);
        // At the result, a tap anywhere returns to the bet screen, state 2.
        tap(1, 1);
        assertEquals(2, canvas.getState());
    }

    @Test
    public void gameEndOpensTheFormOrShowsGameOver() throws Exception {
        // With the default table the score of 100 earns a place, so the form opens with it in the
        // title.
        assertEquals("High score: 100", endGameToForm().getTitle());
        stop();
        start("en-US", false);
        // Ten entries of 500 push every default entry out of the table, so a score of 100 earns no
        // place and the game ends in state 4 with the GAME OVER screen instead of the form.
        for (int i = 0; i < 10; i++) {
            midlet.insertHighscore("Pro", 500);
        }
        command("startCommand");
        command("endGameCommand");
        await(() -> canvas.getState() == 4);
        assertEquals("GAME OVER\nPress fire\n", screen());
        press(FIRE);
        assertEquals(1, canvas.getState());
    }

    @Test
    public void pauseHoldsTheGameAndResumeGoesOn() throws Exception {
        command("startCommand");
        press(FIRE);
        command("pauseCommand");
        // While paused, the canvas offers only these two commands.
        assertEquals("Resume, End game, ", commands());
        // After a 1.5 s wait the state is still 14, so the loop has not moved the round on while
        // paused.
        Thread.sleep(1500);
        assertEquals(14, canvas.getState());
        command("resumeCommand");
        await(() -> canvas.getState() == 12);
    }

    @Test
    public void saveOnTheFormPutsTheEntryInItsPlace() throws Exception {
        // With Bob at 200 and Cy at 50, the new score of 100 must go between them.
        midlet.insertHighscore("Bob", 200);
        midlet.insertHighscore("Cy", 50);
        Form form = endGameToForm();
        assertEquals("E-mail", form.get(1).getLabel());
        // Saving with an empty name keeps the form open and only changes its title.
        command("saveCommand");
        assertEquals("Please enter your name", form.getTitle());
        ((TextField) form.get(0)).setString("Ann");
        command("saveCommand");
        await(() -> current() == canvas);
        assertEquals(6, canvas.getState());
        assertTrue(screen().contains("1. \nBob\n 200\n2. \nAnn\n 100\n3. \nCy\n 50\n"));
        // The stored table is each name and score, each followed by a '|'.
        assertTrue(record("highScore").startsWith("Bob|200|Ann|100|Cy|50|Nobody|0|"));
    }

    @Test
    public void highScoreTableKeepsItsOrderInTheRecordStore() throws Exception {
        midlet.insertHighscore("Ann", 100);
        midlet.insertHighscore("Bob", 300);
        midlet.insertHighscore("Cy", 100);
        midlet.insertHighscore("Dee|x", 200);
        midlet.insertHighscore("ABCDEFGHIJKLMNOPQRSTUVW", 50);
        // Equal scores keep their insertion order (Ann before Cy at 100), a '|' in a name becomes
        // '-', and the 23-letter name is cut to its first 19 letters.
        assertTrue(record("highScore").startsWith("Bob|300|Dee-x|200|Ann|100|Cy|100|ABCDEFGHIJKLMNOPQRS|50|Nobody|0|"));
        RecordStore store = RecordStore.openRecordStore("highScore", false);
        byte[] data = "Zed|900|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|Nobody|0|".getBytes();
        // Record 1 is written directly, so readHighscore has to parse it back from the store.
        store.setRecord(1, data, 0, data.length);
        midlet.readHighscore();
        canvas.showHighScores();
        assertTrue(screen().contains("1. \nZed\n 900\n2. \nNobody\n 0\n"));
        store.setRecord(1, "broken".getBytes(), 0, 6);
        midlet.readHighscore();
        // A record that cannot be parsed is replaced by the default table when it is read.
        assertTrue(record("highScore").startsWith("Nobody|0|Nobody|0|"));
    }

    @Test
    public void tableScrollsAndResetAsksFirst() throws Exception {
        midlet.insertHighscore("Bob", 200);
        // DOWN three times selects item 3, High scores.
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(6, canvas.getState());
        press(DOWN);
        // scrollOffset is static on the canvas class, so it is read through the class.
        assertEquals(1, field(CardGameCanvas.class, "scrollOffset"));
        press(UP);
        assertEquals(0, field(CardGameCanvas.class, "scrollOffset"));
        command("resetTableCommand");
        // Reset first asks in state 7; cancel returns to the table and leaves the record
        // unchanged.
        assertEquals(7, canvas.getState());
        assertTrue(screen().endsWith("OK = yes, reset\nReset table?\n"));
        command("cancelCommand");
        assertEquals(6, canvas.getState());
        assertTrue(record("highScore").startsWith("Bob|200|"));
        command("resetTableCommand");
        command("resetCommand");
        assertTrue(screen().contains("1. \nNobody\n 0\n"));
        assertTrue(record("highScore").startsWith("Nobody|0|"));
        command("closeCommand");
        assertEquals(1, canvas.getState());
    }

    @Test
    public void submitShowsTheServersReplyOrTheOfflineMessage() throws Exception {
        serve("Bob: 100, place 1");
        // Holds the server's handler until the count-down below.
        held = new CountDownLatch(1);
        Form form = endGameToForm();
        // The name has a non-ASCII letter, '&' and '=', to test how the body is encoded.
        String name = "J\u00f6&A=1";
        ((TextField) form.get(0)).setString(name);
        command("submitCommand");
        // The handler is still blocked here, so the command returned without waiting for the
        // server.
        assertTrue("the command waits for no reply", posted.isEmpty());
        held.countDown();
        await(() -> screen().contains("place 1"));
        assertEquals(8, canvas.getState());
        assertTrue(screen().startsWith("Online high scores\nScore sent to\nwww.highscores.ex"));
        assertEquals(1, posted.size());
        String agent = posted.get(0).substring(0, posted.get(0).indexOf('\n'));
        assertTrue(agent.startsWith("CardGames.example Video Poker 2.4;"));
        // The agent prefix is 34 characters long; what follows it is sent again as imei. In the
        // name, '&' and '=' are percent-encoded with lowercase hex while the non-ASCII letter is
        // sent as it is.
        assertTrue(posted.get(0), posted.get(0).endsWith("\nimei=" + agent.substring(34)
                + "&name=J\u00f6%26A%3d1&score=100&lang=en&email="));
        assertTrue(commands().contains("OK"));
        // With the server gone, the second submit cannot reach it.
        server.stop(0);
        command("closeCommand");
        // After close the menu is back on item 0; DOWN selects item 1, Submit score.
        press(DOWN, FIRE);
        int sum = 1100;
        for (char c : name.toCharArray()) {
            sum += c;
        }
        // Here the char codes sum to 74 + 246 + 38 + 65 + 61 + 49 = 533, so sum = 1633 and code =
        // 1633 + 311903 / 83 = 1633 + 3757 = 5390.
        int code = sum + sum * 191 / 83;
        await(() -> page().endsWith("\nName: " + name + "\nScore: 100\nCheck code: " + code + "\n"));
    }

    @Test
    public void helpPageShowsRulesKeysAndPayTable() throws Exception {
        // UP twice from item 0 wraps to 6 and then 5, Help.
        press(UP, UP, FIRE);
        assertEquals(8, canvas.getState());
        String shown = page();
        assertTrue(shown, shown.startsWith("Help\nYou start with\n100 credits."));
        assertTrue(shown, shown.contains("\nRoyal flush 250\n"));
        assertTrue(shown, shown.contains("\nJacks or better 1\n"));
        assertEquals("Visit website, Register, Share, About, OK, ", commands());
    }

    @Test
    public void aboutPageWebsiteShareAndMoreGames() throws Exception {
        opened.clear();
        press(UP, UP, FIRE);
        command("aboutCommand");
        assertTrue(screen().startsWith("About\nVideo Poker 2.4\n"));
        command("myAboutBrowseCommand");
        command("myFBFanBrowseCommand");
        // The two requests may be reported in either order, so the test uses contains rather than
        // position.
        await(() -> opened.size() == 2);
        assertTrue(opened.contains(URL + "http://www.cardgames.example/?lang=en"));
        assertTrue(opened.contains(URL + "http://m.facebook.com/sharer.php?u=http://www.cardgames.example/?gameid=5&lang=en"));
        command("myAboutOkCommand");
        opened.clear();
        // The menu kept item 5 from the Help visit; UP three times gives 4, 3, then 2, More games,
        // which opens one URL and shows the About page.
        press(UP, UP, UP, FIRE);
        await(() -> opened.size() == 1);
        assertTrue(screen().startsWith("About\n"));
    }

    @Test
    public void registerFormSavesTheEmailThatIsPosted() throws Exception {
        serve("ok");
        press(UP, UP, FIRE);
        command("myRegisterMemberCommand");
        Form form = (Form) field(midlet, "registerForm");
        await(() -> current() == form);
        command("myRegisterSubmitCommand");
        assertEquals("Please enter your e-mail", form.getTitle());
        ((TextField) form.get(0)).setString("ann@example.org");
        command("myRegisterSubmitCommand");
        // The post is sent in the background, so the test waits for both the canvas and the
        // request.
        await(() -> current() == canvas && posted.size() == 1);
        assertEquals("ann@example.org", record("email"));
        assertTrue(posted.get(0).endsWith("&email=ann@example.org"));
    }

    @Test
    public void soundItemSwitchesEffectsAndIsKeptAcrossStarts() throws Exception {
        // The emulator's list of open sound players; it is not empty while an effect plays.
        List<?> players = (List<?>) field(MIDletBridge.class, "players");
        press(DOWN);
        await(() -> !players.isEmpty());
        // From item 1, DOWN three times reaches item 4, Sound, and FIRE switches it off and stores
        // "0" in the options record.
        press(DOWN, DOWN, DOWN, FIRE);
        assertTrue(screen().contains("\nSound: off\n"));
        assertEquals("0", record("options"));
        await(players::isEmpty);
        press(UP);
        // Moving the selection with sound off must open no player within half a second.
        Thread.sleep(500);
        assertTrue(players.isEmpty());
        stop();
        // Restarting with the stores kept shows that the setting is read back from the record.
        start("en-US", true);
        assertTrue(screen().contains("\nSound: off\n"));
    }

    @Test
    public void textsFollowThePhonesLanguage() throws Exception {
        stop();
        start("de-DE", false);
        assertEquals("Neues Spiel\nPunkte senden\nMehr Spiele\nHighscores\nTon: an\nHilfe\nBeenden\n", screen());
        stop();
        // Japanese has no texts of its own, and the menu falls back to English, as it does with no
        // locale at all.
        start("ja-JP", false);
        assertEquals("New game\nSubmit score\nMore games\nHigh scores\nSound: on\nHelp\nExit\n", screen());
        stop();
        start(null, false);
        assertEquals("New game\nSubmit score\nMore games\nHigh scores\nSound: on\nHelp\nExit\n", screen());
    }

    @Test
    public void exitEndsTheMidletAndTheManagersPauseReachesIt() throws Exception {
        Thread loop = (Thread) field(midlet, "gameThread");
        // This is the application manager's pause, which sets the loop's paused flag.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue((Boolean) field(loop, "paused"));
        // UP from item 0 wraps to Exit; FIRE ends the loop thread and then the MIDlet.
        press(UP, FIRE);
        loop.join(5000);
        assertFalse(loop.isAlive());
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
