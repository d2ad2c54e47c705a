import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

/**
 * Starts GameMidlet in MicroEmulator (MidletHarness), stops its own loop and runs its ticks from
 * the test, pressing keys as MicroEmulator delivers them.
 */
public abstract class GameTestBase
{
    // MicroEmulator's key codes.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
    static final int KEY_0 = 48, KEY_5 = 53, POUND = 35, STAR = 42;

    GameMidlet midlet;

    @Before
    public void clearSaves() {
        MidletHarness.clearRecordStores();
    }

    @After
    public void stop() throws Exception
    {
        if (midlet != null) {
            midlet.destroyApp(true);
        }
    }

    /** Starts the MIDlet, with WAP-LINK set to link unless it is null, and stops its loop. */
    void start(String link) throws Exception
    {
        Map<String, String> jad = new HashMap<String, String>();
        jad.put("MIDlet-Version", "01.00.06");
        if (link != null) {
            jad.put("WAP-LINK", link);
        }
        midlet = (GameMidlet) MidletHarness.start("GameMidlet", jad);
        midlet.pauseApp();
        Thread.sleep(150);
        Engine.keyState = 0;
        Engine.keyPending = false;
    }

    void tick(int count)
    {
        for (int index = 0; index < count; index++) {
            midlet.tick();
        }
    }

    /** Holds key down for ticks ticks, then lets it go. */
    void hold(int code, int ticks) throws Exception
    {
        MidletHarness.press(code);
        tick(ticks);
        MidletHarness.release(code);
    }

    void press(int code) throws Exception {
        hold(code, 1);
    }

    /** Ticks until scene id is built, failing after limit ticks. */
    void untilScene(int id, int limit)
    {
        for (int count = 0; GameMidlet.sceneId != id; count++) {
            if (count == limit) {
                throw new AssertionError("scene " + GameMidlet.sceneId + " after " + limit + " ticks, not " + id);
            }
            tick(1);
        }
        tick(1);
    }

    /** From a new start to the main menu, answering no to sound. */
    void toMenu(String link) throws Exception
    {
        start(link);
        untilScene(10, 80);
        press(DOWN);
        press(FIRE);
        untilScene(2, 5);
        press(FIRE);
        untilScene(3, 5);
    }

    /** From a new start into a new game on slot 0, ready to play in level 135. */
    void toGame() throws Exception
    {
        toMenu(null);
        press(FIRE);
        untilScene(5, 5);
        press(FIRE);
        untilScene(GameMidlet.GAME, 10);
        for (int count = 0; GameEngine.gameState == 0; count++) {
            if (count == 10) {
                throw new AssertionError("level not loaded");
            }
            tick(1);
        }
        tick(1);
    }
}
