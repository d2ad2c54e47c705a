/*
 * Drives GameMidlet through the GameTestBase helpers (toGame, tick, press, untilScene) and
 * MidletHarness, checking scripts, dialog, the panel and story steps in levels 135 and 136. A test
 * first sets the state it needs by writing bytes of the live save array, then places the player
 * with face or walkTo, presses keys and ticks. It then checks Engine and GameEngine statics, save
 * bytes, the record store and painted pixels. The helpers are layered: face builds on tick and
 * settle, walkTo on face, readToEnd and answer page scripts with FIRE, and openPanel and move
 * drive the panel. dialogShows and noticeShows compare the painted Canvas with text drawn into a
 * reference image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Scripts, dialog, item use, the in-game panel and the story, as GameMidlet runs them in the
 * village (level 135) and the cave (level 136).
 */
public class StoryTest extends GameTestBase
{
    /**
     * Direction value that face() writes into player.direction; every call in these tests uses it.
     */
    static final int FACE_UP = 0;

    /**
     * Returns the GameEngine.saveState array itself, so a test writing save()[n] changes the
     * running game's state at once, with no load or reload step.
     */
    byte[] save() {
        return GameEngine.saveState;
    }

    /**
     * Bit 0x80 of gameFlags is what readToEnd and answer loop on to tell that a script is still
     * running.
     */
    boolean scripting() {
        return (GameEngine.gameFlags & 0x80) != 0;
    }

    /** Puts the player at pixel (x, y) facing direction, lets a tick find what it faces. */
    void face(int x, int y, int direction)
    {
        // Positions are fixed point with 8 fractional bits, so pixel 245 becomes 245 << 8 = 62720.
        GameEngine.player.posX = x << 8;
        GameEngine.player.posY = y << 8;
        GameEngine.player.direction = direction;
        // One tick lets the game find what the player now faces. settle() then waits out
        // repeatDelay so a FIRE pressed right after face() does not land inside that delay.
        tick(1);
        settle();
    }

    /** Ticks until the repeat delay of the action key and the panel's arrows has run out. */
    void settle()
    {
        // Capped at 20 ticks, so a delay that never reaches 0 fails the test instead of looping
        // forever.
        for (int count = 0; GameEngine.repeatDelay > 0; count++) {
            assertTrue(count < 20);
            tick(1);
        }
    }

    void talkToElder() throws Exception
    {
        // Pixel (245, 102) facing up is where the elder is reached; the tests expect script 240,
        // 241 or 245 from here, depending on the story step.
        face(245, 102, FACE_UP);
        press(FIRE);
    }

    /** Steps on a way out (pixel x, y) and ticks until level is loaded. */
    void walkTo(int x, int y, int level)
    {
        face(x, y, FACE_UP);
        // Both conditions must hold before stopping: level slot 6 must report the wanted level,
        // and gameState must have left 0. The 20-tick cap turns a way out that never loads into a
        // failure.
        for (int count = 0; GameEngine.getLevel(6) != level || GameEngine.gameState == 0; count++) {
            assertTrue(count < 20);
            tick(1);
        }
        // Two more ticks let the arrival run before callers check the arrival script or the
        // spawned units.
        tick(2);
    }

    void enterCave() {
        // The east way out of the village at (353, 240) leads to level 136; walkTo(5, 240, 135) is
        // the way back.
        walkTo(353, 240, 136);
    }

    /** Fire until the running script is over. */
    void readToEnd() throws Exception
    {
        // Each pass pages once with FIRE and a tick; the failure message names the script that
        // kept running past 10 pages.
        for (int count = 0; scripting(); count++) {
            assertTrue("script " + Engine.scriptId + " does not end", count < 10);
            press(FIRE);
            tick(1);
        }
    }

    /** Pages to the script's next question and answers it: yes with fire, no with down then fire. */
    void answer(boolean yes) throws Exception
    {
        // A question counts as answered once Engine.scriptArgs differs from its value on entry.
        // Each page before it is also pressed through, with DOWN before FIRE when answering no.
        int args = Engine.scriptArgs;
        for (int count = 0; Engine.scriptArgs == args; count++) {
            assertTrue("no question in script " + Engine.scriptId, count < 10 && scripting());
            if (!yes) {
                press(DOWN);
            }
            press(FIRE);
            tick(1);
        }
    }

    void openPanel() throws Exception
    {
        // BACK in play must switch gameState to 11 at once. The tick and settle() then spend the
        // panel's repeat delay so that the first move() is not ignored.
        press(BACK);
        assertEquals(11, GameEngine.gameState);
        tick(1);
        settle();
    }

    /** Moves in the panel with an arrow, then waits out its 4-tick repeat delay. */
    void move(int key, int times) throws Exception
    {
        for (int count = 0; count < times; count++) {
            press(key);
            tick(4);
        }
    }

    /**
     * menuCursorState packs the tab row in bits 20-23, the list item in bits 0-7 and the in-list
     * flag in bit 28. For example, 0x1010000A reads as in the list, row 1, item 10.
     */
    int panelRow() {
        return (GameEngine.menuCursorState & 0xF00000) >> 20;
    }

    int panelItem() {
        return GameEngine.menuCursorState & 0xFF;
    }

    boolean inList() {
        return (GameEngine.menuCursorState & 0x10000000) != 0;
    }

    /**
     * The low two bits of inputFlags hold the result box: the tests read 1 after a use that
     * worked, 2 after a refused one and 0 once it is closed.
     */
    int box() {
        return GameEngine.inputFlags & 0x3;
    }

    /** Save byte index of slot 0 as stored in the record store. */
    byte stored(int index)
    {
        // The record holds slot 0's save bytes from offset 8, so stored(24) reads record byte 32,
        // the coins of save()[24].
        byte[] stored = new byte[GameEngine.saveBuffer.length];
        Platform.loadRecord(stored);
        return stored[8 + index];
    }

    // ------------------------------------------------------------ what the screen shows

    /** Whether the dialog box shows the first page of text (with a yes/no row when ask). */
    boolean dialogShows(String text, boolean ask) throws Exception
    {
        // The dialog box starts bottomMargin pixels above the bottom and wraps text 12 pixels
        // narrower than the screen.
        int top = Engine.height - Engine.bottomMargin;
        Vector lines = Engine.wrapText(text, Engine.width - 12, font());
        // For a question, setSize(2) keeps two text lines (padding with null if fewer) and the
        // yes/no row becomes the third; shows() draws a null as an empty string.
        if (ask) {
            lines.setSize(2);
            lines.addElement("> Yes     No");
        }
        // The page mark at the right is left out.
        return shows(lines, 0x2020A0, 6, top, 4, Engine.bottomMargin, Engine.width - 14);
    }

    /** Whether the notice strip above the dialog box shows text. */
    boolean noticeShows(String text) throws Exception
    {
        // The strip is one pixel taller than a text line and sits right on top of the dialog box;
        // its text is drawn at x 2 with 2 pixels of padding.
        int height = font().getHeight() + 1;
        Vector lines = new Vector();
        lines.addElement(text);
        return shows(lines, 0x484838, 2, Engine.height - Engine.bottomMargin - height, 2, height + 1, Engine.width - 1);
    }

    /**
     * Draws up to 3 lines from (x, top + pad) on a box of colour and compares it with the screen
     * inside the box's frame, pixel by pixel.
     */
    boolean shows(Vector lines, int colour, int x, int top, int pad, int height, int right) throws Exception
    {
        // The reference fills the box across the full width, so only the compared window matters.
        // Rows run from top + 1 to top + height - 2 and columns from 1 to right - 1, which leaves
        // the box's one-pixel frame out.
        Image expected = Image.createImage(Engine.width, Engine.height);
        Graphics graphics = expected.getGraphics();
        graphics.setColor(colour);
        // Any text beyond the third line is not drawn, matching a dialog page of at most three
        // lines.
        graphics.fillRect(0, top, Engine.width, height);
        graphics.setFont(font());
        graphics.setColor(0xFFFFFF);
        for (int line = 0; line < lines.size() && line < 3; line++) {
            graphics.drawString(lines.elementAt(line) == null ? "" : (String) lines.elementAt(line), x, top + pad + line * font().getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // The game's Canvas is painted on this thread, so any exception thrown in paint fails the
        // test here.
        Image screen = MidletHarness.paint();
        // getRGB starts at x 1 with right - 1 pixels; with a width of 240, the dialog check covers
        // columns 1 to 225.
        int[] want = new int[right - 1];
        int[] got = new int[right - 1];
        for (int y = top + 1; y < top + height - 1; y++) {
            expected.getRGB(want, 0, want.length, 1, y, want.length, 1);
            screen.getRGB(got, 0, got.length, 1, y, got.length, 1);
            for (int index = 0; index < want.length; index++) {
                // The alpha byte is masked off, so only colour differences count.
                if ((want[index] & 0xFFFFFF) != (got[index] & 0xFFFFFF)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The game's text font: the plain system font of the game's line height. */
    Font font()
    {
        // Sizes are tried small to large, and the first plain system font whose height equals
        // lineHeight(0) wins. If none matches, the test fails rather than comparing text drawn in
        // a wrong font.
        int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
        for (int index = 0; index < sizes.length; index++) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[index]);
            if (font.getHeight() == Engine.lineHeight(0)) {
                return font;
            }
        }
        throw new AssertionError("no system font of height " + Engine.lineHeight(0));
    }

    // ------------------------------------------------------------ scripts and dialog

    @Test
    public void fireAtTheElderPausesTheWorldPagesHisDialogAndItsEndMovesTheStory() throws Exception
    {
        toGame();
        talkToElder();
        assertEquals(240, Engine.scriptId);
        assertTrue(scripting());
        // Talking sets gameFlags bit 0x10 and player flag 0x2; the flag 0x2 is checked clear again
        // once the dialog ends.
        assertTrue((GameEngine.gameFlags & 0x10) != 0);
        assertTrue((GameEngine.player.flags & 0x2) != 0);
        assertTrue(dialogShows("Welcome, traveller. A guardian has taken the cave beyond the east gate.", false));
        press(FIRE);
        tick(1);
        assertTrue(dialogShows("Beat it and our village is free. Take the bombs from the chest in the south first.", false));
        // The story step in save byte 8 is still 0 on the last page and becomes 1 only when that
        // page is paged away.
        assertEquals(0, save()[8]);
        press(FIRE);
        tick(1);
        assertFalse(scripting());
        assertEquals(1, save()[8]);
        assertEquals(0, GameEngine.player.flags & 0x2);
    }

    @Test
    public void aScriptThatSetsANoticeShowsItAtTheBottom() throws Exception
    {
        toGame();
        face(173, 233, FACE_UP);
        press(FIRE);
        assertEquals(242, Engine.scriptId);
        assertEquals(1, Engine.noticeIndex);
        assertTrue(noticeShows("Press 0 to open the panel."));
        // A different text must not match, which proves the pixel comparison is not passing for
        // any text.
        assertFalse(noticeShows("The chest is south of the village."));
    }

    @Test
    public void theCaveStartsItsEntryScriptOnArrivalOnlyOnce() throws Exception
    {
        toGame();
        // Starting at step 1 picks the cave's arrival script 243. Going back to the village and
        // re-entering must then start no script.
        save()[8] = 1;
        enterCave();
        assertTrue(scripting());
        assertEquals(243, Engine.scriptId);
        assertTrue(dialogShows("It is dark and cold in here. Hurry, before your torch burns out!", false));
        readToEnd();
        walkTo(5, 240, 135);
        enterCave();
        assertFalse(scripting());
    }

    @Test
    public void theChestGivesThreeBombsAndSaysHowMany() throws Exception
    {
        toGame();
        face(293, 377, FACE_UP);
        press(FIRE);
        tick(2);
        assertEquals(249, Engine.scriptId);
        // The chest at (293, 377) sets bomb count byte 16 to 3 and bit 0x40 of byte 0.
        assertEquals(3, save()[16]);
        assertTrue((save()[0] & 0x40) != 0);
        assertTrue(dialogShows("You found 3 bombs! Hold them in the panel, then fire at a wooden door.", false));
    }

    @Test
    public void theShopSellsAPotionForThreeCoinsAndSaysSo() throws Exception
    {
        toGame();
        // Coins are byte 24 and potions byte 20; a yes at the shop sets resultCode 3 and spends 3
        // coins, so 5 coins leave 2.
        save()[24] = 5;
        face(101, 209, FACE_UP);
        press(FIRE);
        assertEquals(251, Engine.scriptId);
        answer(true);
        assertEquals(3, Engine.resultCode);
        assertEquals(2, save()[24]);
        assertEquals(1, save()[20]);
        assertTrue(dialogShows("Here is your potion.", false));
    }

    @Test
    public void theShopSaysItFailedWithoutEnoughCoins() throws Exception
    {
        toGame();
        // Two coins are below the price of 3, so resultCode is 4 and neither coins nor potions
        // change.
        save()[24] = 2;
        face(101, 209, FACE_UP);
        press(FIRE);
        answer(true);
        assertEquals(4, Engine.resultCode);
        assertEquals(2, save()[24]);
        assertEquals(0, save()[20]);
        assertTrue(dialogShows("You cannot buy it now.", false));
    }

    @Test
    public void backInStepZeroOpensTheGameMenuWhichSavesAndKeepsPlaying() throws Exception
    {
        toGame();
        // Seven coins serve as a marker: finding 7 at stored(24) proves the menu wrote the save
        // into the record store.
        save()[24] = 7;
        press(BACK);
        tick(1);
        assertEquals(257, Engine.scriptId);
        assertTrue(dialogShows("Save your game?", true));
        answer(true);
        answer(true);
        assertEquals(7, stored(24));
        assertEquals(1, GameEngine.gameState);
        // The journal script follows.
        tick(2);
        assertEquals(255, Engine.scriptId);
        assertTrue(scripting());
    }

    // ------------------------------------------------------------ the panel

    @Test
    public void theUpDownKeysMoveOverThePanelsTabsAndBackClosesIt() throws Exception
    {
        toGame();
        save()[8] = 1;
        openPanel();
        // Bits 16-19 of menuCursorState read 6 when the panel opens.
        assertEquals(6, (GameEngine.menuCursorState & 0xF0000) >> 16);
        move(DOWN, 1);
        assertEquals(1, panelRow());
        move(UP, 2);
        assertEquals(0, panelRow());
        // The row stops at its ends: UP twice from row 1 gives 0, and DOWN seven times from 0
        // gives 5.
        move(DOWN, 7);
        assertEquals(5, panelRow());
        press(BACK);
        assertEquals(1, GameEngine.gameState);
        // In play, the 0 key opens the panel as BACK does.
        press(KEY_0);
        assertEquals(11, GameEngine.gameState);
    }

    @Test
    public void theEquipTabHoldsAnOwnedItemAndSelectsAUsableOne() throws Exception
    {
        toGame();
        save()[8] = 1;
        // With these bytes, the equip list starts on item 0 and reaches item 6 after one DOWN.
        // FIRE on it stores 6 in byte 5 and in player.heldItem.
        save()[0] |= 0x40;
        save()[16] = 3;
        save()[20] = 1;
        openPanel();
        press(FIRE);
        assertTrue(inList());
        assertEquals(0, panelItem());
        move(DOWN, 1);
        assertEquals(6, panelItem());
        press(FIRE);
        assertEquals(6, save()[5]);
        assertEquals(6, GameEngine.player.heldItem);
        assertEquals(1, box());
        // Fire takes the success box away and returns to the tabs.
        press(FIRE);
        assertEquals(0, box());
        assertFalse(inList());
        press(FIRE);
        // Re-entering the list and moving down twice reaches item 10, which FIRE stores in byte 25
        // rather than byte 5.
        move(DOWN, 2);
        assertEquals(10, panelItem());
        press(FIRE);
        assertEquals(10, save()[25]);
        assertEquals(1, box());
    }

    @Test
    public void aPotionFromTheUseTabRestoresHealthUpToMaxHealth() throws Exception
    {
        toGame();
        save()[8] = 1;
        // Byte 1 set to 3 gives maxHealth 6 after refreshStats; health is the short at byte 2, set
        // to 5.
        save()[1] = 3;
        GameEngine.player.refreshStats();
        assertEquals(6, GameEngine.player.maxHealth);
        Engine.setShort(save(), 2, (short) 5);
        save()[20] = 1;
        openPanel();
        move(DOWN, 1);
        press(FIRE);
        assertEquals(10, panelItem());
        press(FIRE);
        // 5 + 6 * 50 / 99 = 8, capped at 6 (not at the 3 restored).
        assertEquals(6, Engine.getShort(save(), 2));
        assertEquals(0, save()[20]);
        assertEquals(1, box());
    }

    @Test
    public void theKeyFromTheCaveChestIsListedOnTheKeysTabWhichListsOnlyKeyItems() throws Exception
    {
        toGame();
        save()[8] = 1;
        save()[20] = 1;
        save()[24] = 5;
        enterCave();
        readToEnd();
        // The cave chest at (29, 41) runs script 253 and sets byte 21 to 1. The keys tab (row 2)
        // then lists item 11 first and item 14 two DOWNs later.
        face(29, 41, FACE_UP);
        press(FIRE);
        tick(2);
        assertEquals(253, Engine.scriptId);
        assertEquals(1, save()[21]);
        readToEnd();
        openPanel();
        move(DOWN, 2);
        press(FIRE);
        assertEquals(11, panelItem());
        move(DOWN, 2);
        assertEquals(14, panelItem());
    }

    @Test
    public void theOptionsSoundRowStartsTheMusicAndTheSecondRowFlipsTheSetting() throws Exception
    {
        toGame();
        save()[8] = 1;
        openPanel();
        move(DOWN, 3);
        press(FIRE);
        assertTrue(inList());
        assertEquals(1, panelItem());
        // pendingTrack is set to -1 first, so the check proves that the RIGHT press on the sound
        // row is what set it to musicTrack.
        GameEngine.pendingTrack = -1;
        move(RIGHT, 1);
        assertEquals(Engine.musicTrack, GameEngine.pendingTrack);
        // RIGHT on the second row flips bit 0 of saveVersion (XOR 1), and LEFT flips it back.
        int setting = GameEngine.saveVersion;
        move(DOWN, 1);
        assertEquals(2, panelItem());
        move(RIGHT, 1);
        assertEquals(setting ^ 1, GameEngine.saveVersion);
        move(LEFT, 1);
        assertEquals(setting, GameEngine.saveVersion);
    }

    @Test
    public void theMenuAndJournalRowsStartScripts257And255() throws Exception
    {
        toGame();
        save()[8] = 1;
        openPanel();
        // Row 4 starts menu script 257. After two yes answers the panel is still open (state 11),
        // and one DOWN reaches row 5, which starts journal script 255.
        move(DOWN, 4);
        press(FIRE);
        assertEquals(257, Engine.scriptId);
        answer(true);
        answer(true);
        assertFalse(scripting());
        assertEquals(11, GameEngine.gameState);
        settle();
        move(DOWN, 1);
        assertEquals(5, panelRow());
        press(FIRE);
        assertEquals(255, Engine.scriptId);
        assertTrue(scripting());
    }

    @Test
    public void usingAnItemThatCannotHelpShowsTheRefusedBoxUntilFire() throws Exception
    {
        toGame();
        save()[8] = 1;
        save()[20] = 1;
        openPanel();
        move(DOWN, 1);
        press(FIRE);
        // The health short still holds 3 and the potion count 1, so this use is refused: box 2,
        // with neither value changed. FIRE closes the box and stays in the list.
        press(FIRE);
        assertEquals(2, box());
        assertEquals(1, save()[20]);
        assertEquals(3, Engine.getShort(save(), 2));
        press(FIRE);
        assertEquals(0, box());
        assertTrue(inList());
    }

    // ------------------------------------------------------------ the story

    @Test
    public void leavingThePanelInStepThreeChecksTheVillageAndMovesToStepFour() throws Exception
    {
        toGame();
        // At step 3, BACK from inside the list only returns to the tabs; a second BACK sets state
        // 10, and one tick then moves byte 8 to 4.
        save()[8] = 3;
        openPanel();
        press(FIRE);
        press(BACK);
        assertEquals(11, GameEngine.gameState);
        assertFalse(inList());
        press(BACK);
        assertEquals(10, GameEngine.gameState);
        tick(1);
        assertEquals(4, save()[8]);
    }

    @Test
    public void theElderInStepFourEndsTheGameWhichItsSlotKeepsForAFreshRoundWithTheTimeKept() throws Exception
    {
        toGame();
        // Each round runs from the elder at step 4 through scenes 7, 3 and 5 back to
        // GameMidlet.GAME, with FIRE at scenes 3 and 5. The game then restarts in level 135 at
        // step 0.
        for (int round = 1; round <= 2; round++) {
            save()[8] = 4;
            talkToElder();
            assertEquals(245, Engine.scriptId);
            press(FIRE);
            tick(1);
            press(FIRE);
            assertEquals(5, save()[8]);
            untilScene(7, 5);
            // Byte 32 restarts the slot; byte 31 marks a finish with bit 2, a second one with 4.
            assertEquals(1, stored(32));
            assertEquals(round == 1 ? 2 : 6, stored(31));
            int playTime = Engine.getInt(save(), 27);
            assertTrue(playTime > 0);
            untilScene(3, 1000);
            press(FIRE);
            untilScene(5, 5);
            press(FIRE);
            untilScene(GameMidlet.GAME, 10);
            tick(6);
            assertEquals(135, GameEngine.getLevel(6));
            assertEquals(0, save()[8]);
            assertEquals(0, save()[32]);
            // The play time int at byte 27 carries over from before the restart.
            assertTrue(Engine.getInt(save(), 27) >= playTime);
        }
        // After a second finish units take twice the hits.
        save()[8] = 1;
        enterCave();
        // Units counted are those in slots 1 to 16 with flag 0x8 and category 1. Records are 17
        // bytes per type, so typeId 2 reads its base hit points at unitRecords[39].
        int units = 0;
        for (int slot = 1; slot < 17; slot++) {
            Enemy unit = (Enemy) GameEngine.spriteSlots[slot];
            if ((unit.flags & 0x8) != 0 && unit.category == 1) {
                assertEquals(2 * GameEngine.unitRecords[unit.typeId * 17 + 5], unit.hitPoints);
                units++;
            }
        }
        // At least one unit must be found, so the doubling check cannot pass on an empty cave.
        assertTrue(units > 0);
    }

    @Test
    public void theGuardianIsInTheCaveOnlyOnStepTwo() throws Exception
    {
        // Only steps 1 and 3 are tried; the guardian is unit type 5, expected only when arriving
        // at step 1.
        for (int step = 1; step <= 3; step += 2) {
            toGame();
            save()[8] = (byte) step;
            enterCave();
            // Arriving in step 1 moves the story to step 2 before the cave's units spawn.
            boolean guardian = false;
            for (int slot = 1; slot < 17; slot++) {
                Enemy unit = (Enemy) GameEngine.spriteSlots[slot];
                guardian |= (unit.flags & 0x8) != 0 && unit.typeId == 5;
            }
            assertEquals("step " + step, step == 1, guardian);
        }
    }

    // ------------------------------------------------------------ once-only scripts and purchases

    @Test
    public void onlyScriptsWithASaveBitRunOncePerSlot() throws Exception
    {
        toGame();
        save()[8] = 1;
        // The sign at (173, 233) runs its script on the first visit only, while the elder's script
        // runs on both visits.
        for (int visit = 0; visit < 2; visit++) {
            face(173, 233, FACE_UP);
            press(FIRE);
            assertEquals("sign, visit " + visit, visit == 0, scripting());
            readToEnd();
            talkToElder();
            assertTrue("elder, visit " + visit, scripting());
            readToEnd();
        }
    }

    @Test
    public void theElderScriptAndTheStoryFollowTheStep() throws Exception
    {
        toGame();
        // Step 3 comes last because its script's end moves the story to step 4 and sets state 10,
        // which the checks after the loop rely on.
        int[] steps = { 1, 2, 5, 3 };
        for (int index = 0; index < steps.length; index++) {
            save()[8] = (byte) steps[index];
            talkToElder();
            // Step 5 blocks the elder; the hint 241 changes no step.
            assertEquals("step " + steps[index], steps[index] != 5, scripting());
            if (steps[index] != 5) {
                assertEquals(241, Engine.scriptId);
            }
            readToEnd();
            if (steps[index] != 3) {
                assertEquals(steps[index], save()[8]);
            }
        }
        // Step 3's village state, checked as 241 ends, is met with no foe about.
        assertEquals(10, GameEngine.gameState);
        assertEquals(4, save()[8]);
    }

    @Test
    public void aPurchaseNeedsYesAndTheTargetBelowItsLimit() throws Exception
    {
        toGame();
        // With 20 coins and byte 1 at 5, the shop at (77, 209) refuses even after a yes, and a no
        // at the potion shop also gives 4; no coins are spent.
        save()[24] = 20;
        save()[1] = 5;
        face(77, 209, FACE_UP);
        press(FIRE);
        answer(true);
        assertEquals(4, Engine.resultCode);
        readToEnd();
        face(101, 209, FACE_UP);
        press(FIRE);
        answer(false);
        assertEquals(4, Engine.resultCode);
        readToEnd();
        assertEquals(20, save()[24]);
        assertEquals(0, save()[20]);
        // With byte 1 at 4, the purchase works: coins go from 20 to 15, byte 1 goes to 5 and
        // maxHealth becomes 8.
        save()[1] = 4;
        face(77, 209, FACE_UP);
        press(FIRE);
        answer(true);
        assertEquals(3, Engine.resultCode);
        assertEquals(15, save()[24]);
        assertEquals(5, save()[1]);
        assertEquals(8, GameEngine.player.maxHealth);
    }

    @Test
    public void aFailedPurchaseDoesNotKeepTheNextScriptsEventFromApplying() throws Exception
    {
        toGame();
        // With the starting save the potion purchase fails. The elder's script 240 that follows
        // must still move byte 8 from 0 to 1.
        face(101, 209, FACE_UP);
        press(FIRE);
        answer(true);
        assertEquals(4, Engine.resultCode);
        readToEnd();
        talkToElder();
        assertEquals(240, Engine.scriptId);
        readToEnd();
        assertEquals(1, save()[8]);
    }

    @Test
    public void theGameMenuSavesOnTotalsOneAndThreeAndLeavesOnZeroAndOne() throws Exception
    {
        // Yes counts 1 for the first question and 2 for the second.
        boolean[][] answers = { { true, false }, { false, false }, { false, true } };
        for (int index = 0; index < answers.length; index++) {
            // The memory record store outlives MIDlet restarts, so it is emptied before each case;
            // otherwise a save from an earlier case would show 7.
            MidletHarness.clearRecordStores();
            toGame();
            save()[24] = 7;
            press(BACK);
            tick(1);
            answer(answers[index][0]);
            answer(answers[index][1]);
            readToEnd();
            String total = "total " + index;
            assertEquals(total, index == 0 ? 7 : 0, stored(24));
            // A yes to the second question returns to play (state 1) with no script running;
            // otherwise the game leaves to scene 2.
            if (answers[index][1]) {
                tick(2);
                assertEquals(total, 1, GameEngine.gameState);
                assertFalse(total, scripting());
            } else {
                untilScene(2, 5);
            }
        }
    }

    @Test
    public void theUseTabListsOnlyOwnedUsableItemsAndUpFromTheFirstLeavesTheList() throws Exception
    {
        toGame();
        save()[8] = 1;
        save()[0] |= 0x40;
        save()[16] = 3;
        save()[18] = 2;
        save()[20] = 1;
        save()[24] = 5;
        openPanel();
        // Entering the use tab starts on item 8. Two DOWNs end on 10 and one UP returns to 8, so
        // 10 directly follows 8 in this list.
        move(DOWN, 1);
        press(FIRE);
        assertEquals(8, panelItem());
        move(DOWN, 2);
        assertEquals(10, panelItem());
        move(UP, 1);
        assertEquals(8, panelItem());
        assertTrue(inList());
        // UP on the first item leaves the list and returns to tab row 1.
        move(UP, 1);
        assertFalse(inList());
        assertEquals(1, panelRow());
    }

    @Test
    public void theCaveChestOpensAfterTheGuardianIsBeaten() throws Exception
    {
        toGame();
        // At step 3, the cave chest at (317, 65) runs script 252 and sets byte 12 to 10.
        save()[8] = 3;
        enterCave();
        readToEnd();
        face(317, 65, FACE_UP);
        press(FIRE);
        tick(2);
        assertTrue(scripting());
        assertEquals(252, Engine.scriptId);
        assertEquals(10, save()[12]);
    }
}
