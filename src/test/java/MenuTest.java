/*
 * Walks GameMidlet from a fresh start through each menu scene with key presses and ticks. It
 * checks the scene number in GameMidlet.sceneId and the scene's fields in GameEngine.sceneAttrs
 * and menuItems. The scenes met are 0 and 1 (splash), 10 (sound), 2 (title), 3 (menu), 4, 11, 7, 8
 * and 12 (the menu entries), and 5, 6 and 9 on the way into a game. The last tests call the save
 * routines directly: writeSave and loadSave round-trip saveBuffer, and readSaveBits and
 * writeSaveBits address bits per slot. Key mapping is checked on Engine's keyCode, keyState bits
 * and keyPending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The menu scenes as GameMidlet runs them: splash, sound, title, menu, help, options, credits,
 * exit, more games and the save slots.
 */
public class MenuTest extends GameTestBase
{
    @Test
    public void splashScenesPassOnByThemselves() throws Exception
    {
        start(null);
        // Scene 0 holds for at least 20 ticks, then scenes 1 and 10 follow with no key pressed.
        assertEquals(0, GameMidlet.sceneId);
        tick(20);
        assertEquals(0, GameMidlet.sceneId);
        untilScene(1, 40);
        untilScene(10, 40);
    }

    @Test
    public void soundQuestionYesPlaysMusicAndNoMutes() throws Exception
    {
        toMenu(null);
        // toMenu answers no with DOWN then FIRE, which leaves sound muted. A second start answered
        // with FIRE alone, yes, unmutes it.
        assertTrue(Platform.isMuted());
        start(null);
        untilScene(10, 80);
        press(FIRE);
        untilScene(2, 5);
        assertFalse(Platform.isMuted());
        // The title's track was queued and taken by the loop.
        assertEquals(1, GameEngine.pendingTrack);
        assertFalse(GameEngine.playQueuedMusic());
    }

    @Test
    public void titleShowsTheVersionFor48TicksThenFireOpensTheMenu() throws Exception
    {
        start(null);
        untilScene(10, 80);
        press(DOWN);
        press(FIRE);
        untilScene(2, 5);
        // The intro animation starts at frame 0 and has moved on within 4 ticks.
        assertEquals(0, GameEngine.introAnimation.frame);
        tick(4);
        assertTrue(GameEngine.introAnimation.frame > 0);
        // POUND sets bit 0x1000000 of sceneAttrs[3], and 48 ticks clear it again.
        press(POUND);
        assertTrue((GameEngine.sceneAttrs[3] & 0x1000000) != 0);
        tick(48);
        assertEquals(0, GameEngine.sceneAttrs[3] & 0x1000000);
        press(FIRE);
        untilScene(3, 5);
    }

    @Test
    public void menuWrapsAndFireOpensTheChosenScene() throws Exception
    {
        toMenu(null);
        // sceneAttrs[18] is the cursor over these five items. UP from index 0 wraps to 4, DOWN
        // from 4 wraps to 0, and a second DOWN reaches index 1.
        assertArrayEquals(new short[] { 1284, 1029, 2822, 1799, 2056 }, GameEngine.menuItems);
        press(UP);
        assertEquals(4, GameEngine.sceneAttrs[18]);
        press(DOWN);
        assertEquals(0, GameEngine.sceneAttrs[18]);
        press(DOWN);
        press(FIRE);
        untilScene(4, 5);
    }

    @Test
    public void aLinkPutsMoreGamesInPlaceOfAbout() throws Exception
    {
        toMenu("localhost/games");
        // With a link, 3081 goes in at index 1, the rest shift down and 1799 drops out. A link of
        // "NO" still counts as a link.
        assertArrayEquals(new short[] { 1284, 3081, 1029, 2822, 2056 }, GameEngine.menuItems);
        toMenu("NO");
        assertEquals(3081, GameEngine.menuItems[1]);
    }

    @Test
    public void helpScrollsWhenLongerThanTheScreen() throws Exception
    {
        toMenu(null);
        press(DOWN);
        press(FIRE);
        untilScene(4, 5);
        // Bit 0x40000 of sceneAttrs[3] marks scrolling. sceneAttrs[14] is the scroll limit and
        // sceneAttrs[15] the offset, clamped at 0 by UP and at the limit after extra + 2 DOWN
        // presses.
        assertTrue((GameEngine.sceneAttrs[3] & 0x40000) != 0);
        int extra = GameEngine.sceneAttrs[14];
        assertTrue(extra > 0);
        press(UP);
        assertEquals(0, GameEngine.sceneAttrs[15]);
        for (int line = 0; line < extra + 2; line++) {
            press(DOWN);
        }
        assertEquals(extra, GameEngine.sceneAttrs[15]);
        press(BACK);
        untilScene(3, 5);
    }

    @Test
    public void optionsShowSoundStartMusicAndSelectWritesTheSave() throws Exception
    {
        toMenu(null);
        // Two DOWN steps reach index 2, the options scene 11.
        hold(DOWN, 1);
        press(DOWN);
        press(FIRE);
        untilScene(11, 5);
        assertArrayEquals(new short[] { 3 }, GameEngine.menuItems);
        // pendingTrack is cleared to -1 so that the LEFT press is seen queueing track 1.
        GameEngine.pendingTrack = -1;
        press(LEFT);
        assertEquals(1, GameEngine.pendingTrack);
        byte[] stored = new byte[GameEngine.saveBuffer.length];
        // The stored record starts with byte 0 until SELECT writes the save; afterwards its first
        // bytes are 1, 22 and 0x81.
        Platform.loadRecord(stored);
        assertEquals(0, stored[0]);
        press(SELECT);
        Platform.loadRecord(stored);
        assertArrayEquals(new byte[] { 1, 22, (byte) 0x81 }, new byte[] { stored[0], stored[1], stored[2] });
        assertEquals(11, GameMidlet.sceneId);
        press(BACK);
        untilScene(3, 5);
    }

    @Test
    public void creditsShowTheVersionAndPageEvery48Ticks() throws Exception
    {
        toMenu(null);
        for (int row = 0; row < 3; row++) {
            press(DOWN);
        }
        press(FIRE);
        untilScene(7, 5);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Text 0, 1 is measured in the small plain system font, so its width equals that of
        // "Version 01.00.06".
        assertEquals(font.stringWidth("Version 01.00.06"), Engine.textWidth(0, 1));
        // For credits, sceneAttrs[14] is the number of text entries. The offset starts at 0 and is
        // 4 after 48 ticks.
        assertEquals(Engine.textOffsets.length, GameEngine.sceneAttrs[14]);
        assertEquals(0, GameEngine.sceneAttrs[15]);
        tick(48);
        assertEquals(4, GameEngine.sceneAttrs[15]);
        press(KEY_5);
        untilScene(3, 5);
    }

    @Test
    public void exitNoReturnsToTheMenuAndYesEndsTheMidlet() throws Exception
    {
        toMenu(null);
        // UP from index 0 wraps to the exit entry, scene 8.
        press(UP);
        press(FIRE);
        untilScene(8, 5);
        // DOWN then FIRE answers no and returns to the menu; FIRE alone answers yes.
        press(DOWN);
        press(FIRE);
        untilScene(3, 5);
        press(UP);
        press(FIRE);
        untilScene(8, 5);
        press(FIRE);
        tick(2);
        // Ending sets bit 0x100 of stateFlags and drops saveState. midlet is nulled so that stop()
        // does not destroy it again.
        assertTrue((GameMidlet.stateFlags & 0x100) != 0);
        assertNull(GameEngine.saveState);
        midlet = null;
    }

    @Test
    public void moreGamesOpensTheLinkAndEnds() throws Exception
    {
        toMenu("localhost/games");
        press(DOWN);
        press(FIRE);
        untilScene(12, 5);
        press(SELECT);
        assertEquals("http://localhost/games", MidletHarness.lastPlatformRequest);
        assertNull(GameEngine.saveState);
        midlet = null;
    }

    @Test
    public void anEmptySlotStartsAGameThatIsSavedAndCanBeDeleted() throws Exception
    {
        toMenu(null);
        press(FIRE);
        untilScene(5, 5);
        // sceneAttrs[11] reads 0 with nothing saved, and 1 once slot 0 holds a game.
        assertEquals(0, GameEngine.sceneAttrs[11]);
        // KEY_0 on an empty slot leaves the scene at 5.
        press(KEY_0);
        assertEquals(5, GameMidlet.sceneId);
        press(FIRE);
        // Scene 9 comes between the slot list and the game.
        untilScene(9, 5);
        untilScene(GameMidlet.GAME, 5);

        // The next start reads the slot back from the record store.
        toMenu(null);
        press(FIRE);
        untilScene(5, 5);
        assertEquals(1, GameEngine.sceneAttrs[11]);
        // Bit 0 of a slot's first byte marks it used: set for slot 0 and clear for slot 1.
        assertEquals(1, GameEngine.readSaveBits(0, 0, 8) & 1);
        assertEquals(0, GameEngine.readSaveBits(1, 0, 8) & 1);
        MidletHarness.paint();
        // KEY_0 on a used slot opens scene 6. DOWN then FIRE there goes back and keeps the slot,
        // while FIRE alone clears it.
        press(KEY_0);
        untilScene(6, 5);
        press(DOWN);
        press(FIRE);
        untilScene(5, 5);
        assertEquals(1, GameEngine.readSaveBits(0, 0, 8) & 1);
        press(KEY_0);
        untilScene(6, 5);
        press(FIRE);
        untilScene(5, 5);
        assertEquals(0, GameEngine.readSaveBits(0, 0, 8) & 1);
    }

    @Test
    public void theSaveIsValidOnlyWithItsHeaderAndChecksum() throws Exception
    {
        toMenu(null);
        GameEngine.writeSave();
        // A fresh write loads back. Changing byte 20 or setting byte 1 to 23 makes loadSave return
        // false.
        assertTrue(GameEngine.loadSave());
        GameEngine.saveBuffer[20]++;
        assertFalse(GameEngine.loadSave());
        GameEngine.writeSave();
        GameEngine.saveBuffer[1] = 23;
        assertFalse(GameEngine.loadSave());
    }

    @Test
    public void slotBitsStayWithinTheirSlot() throws Exception
    {
        toMenu(null);
        // Eight bits written at bit 31 of slot 2 read back there, while the same bits of slot 1
        // stay 0.
        GameEngine.writeSaveBits(2, 31, 0x5A, 8);
        assertEquals(0x5A, GameEngine.readSaveBits(2, 31, 8));
        assertEquals(0, GameEngine.readSaveBits(1, 31, 8));
    }

    @Test
    public void keysMapToTheGamesCodes() throws Exception
    {
        start(null);
        // Each row holds a MicroEmulator code, the expected keyCode and the expected keyState bit.
        // FIRE, UP, DOWN, LEFT and RIGHT take bits 1, 2, 4, 8 and 16, the other keys no bit, and
        // the number keys keep their character codes.
        int[][] expected = { { SELECT, -4, 0 }, { BACK, -1, 0 }, { FIRE, 8, 1 }, { UP, 1, 2 }, { DOWN, 6, 4 },
                { LEFT, 2, 8 }, { RIGHT, 5, 16 }, { KEY_5, 53, 0 }, { KEY_0, 48, 0 }, { POUND, 35, 0 }, { STAR, 42, 0 } };
        for (int index = 0; index < expected.length; index++) {
            MidletHarness.press(expected[index][0]);
            assertEquals(expected[index][1], Engine.keyCode);
            assertEquals(expected[index][2], Engine.keyState);
            assertTrue(Engine.keyPending);
            MidletHarness.release(expected[index][0]);
            assertEquals(0, Engine.keyState);
        }
    }
}
