/*
 * Drives a started game tick by tick through GameTestBase and checks the state it leaves in
 * GameEngine and Engine: level loading, the camera, walking, attacks, units, effects, health,
 * death and restart, the way into the cave, and the panel. The helpers read shared static state
 * directly. Health is a short in saveState, live units are slots 1 to 16 of spriteSlots with flag
 * bit 0x8 set, and effects are packed ints in slotData. Each test begins with toGame or toCave, so
 * it runs from a fresh start. Positions are given in pixels and shifted into the 8-bit fixed point
 * that actors use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The game itself as GameMidlet runs it: loading, walking, fighting, units, effects, health and
 * death, the way into the cave and the panel.
 */
public class GameTest extends GameTestBase
{
    /**
     * Level numbers as getLevel(6) reports them: the starting village and the cave behind its east
     * gate.
     */
    static final int VILLAGE = 135, CAVE = 136;

    /**
     * Health is the 16-bit value at byte offset 2 of the save state, so setHealth changes what the
     * running game sees.
     */
    static int health() {
        return Engine.getShort(GameEngine.saveState, 2);
    }

    static void setHealth(int value) {
        Engine.setShort(GameEngine.saveState, 2, (short) value);
    }

    /**
     * Positions carry 8 fraction bits, so pixel 149 is stored as 149 << 8 = 38144, and any
     * fraction is cleared.
     */
    static void place(Actor actor, int x, int y)
    {
        actor.posX = x << 8;
        actor.posY = y << 8;
    }

    /** The live unit (category 1) of this code, or null. */
    static Enemy unit(int code)
    {
        // Slot 0 is never searched, only slots 1 to 16. A slot counts as live when flag bit 0x8 is
        // set, and the first match wins.
        for (int slot = 1; slot < 17; slot++) {
            Enemy enemy = (Enemy) GameEngine.spriteSlots[slot];
            if ((enemy.flags & 0x8) != 0 && enemy.category == 1 && enemy.typeId == code) {
                return enemy;
            }
        }
        return null;
    }

    /** The live unit that came from spawn entry index, or null. */
    static Enemy fromEntry(int index)
    {
        // Unlike unit, any category matches here, since spawnIndex alone ties a sprite to its
        // spawn entry.
        for (int slot = 1; slot < 17; slot++) {
            Enemy enemy = (Enemy) GameEngine.spriteSlots[slot];
            if ((enemy.flags & 0x8) != 0 && enemy.spawnIndex == index) {
                return enemy;
            }
        }
        return null;
    }

    /** Stands the player on a way out at (x, y) and ticks until level has loaded. */
    void takeWayOut(int x, int y, int level)
    {
        place(GameEngine.player, x, y);
        // Waits while the level number differs or gameState is 0 (loading) or 7 (seen just after
        // stepping onto the gate), failing after ten ticks.
        for (int count = 0; GameEngine.getLevel(6) != level || GameEngine.gameState == 0 || GameEngine.gameState == 7; count++) {
            assertTrue("level " + level + " not loaded", count < 10);
            tick(1);
        }
    }

    /** A new game with the story at step, through the east gate into the cave, its entry script paged away. */
    void toCave(int step) throws Exception
    {
        toGame();
        // The story step lives in save byte 8 and is set before the gate, since the cave's entry
        // moves step 1 on to 2.
        GameEngine.saveState[8] = (byte) step;
        // (352, 240) is the east gate in the village.
        takeWayOut(352, 240, CAVE);
        // Two ticks let the cave's entry script start before it is paged.
        tick(2);
        pageScript();
        // The fire that closes the script also swings; let the swing end.
        tick(5);
    }

    void pageScript() throws Exception
    {
        // Each FIRE press moves the active script on; ten presses bound a script that never
        // closes.
        for (int count = 0; Engine.activeScript != null; count++) {
            assertTrue("script does not end", count < 10);
            press(FIRE);
            tick(1);
        }
    }

    /** The packed effect slot showing animation, or -1. */
    static int effect(int animation)
    {
        // An unused slot holds -1. In a used slot, bits 12 to 20 hold the animation, so (data >>
        // 12) & 0x1FF picks it out, while the low 7 bits hold the frame.
        for (int index = 0; index < GameEngine.slotData.length; index++) {
            if (GameEngine.slotData[index] != -1 && (GameEngine.slotData[index] >> 12 & 0x1FF) == animation) {
                return index;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- playing a level

    @Test
    public void aNewGameLoadsTheVillageInFourPhasesAndTheCameraFollowsWithinTheMap() throws Exception
    {
        // In the menu, FIRE opens scene 5, the slot list, and FIRE there starts a new game on slot
        // 0.
        toMenu(null);
        press(FIRE);
        untilScene(5, 5);
        press(FIRE);
        untilScene(GameMidlet.GAME, 10);
        // Loading advances one phase per tick from whatever phase the first game tick reached.
        // gameState stays 0 until phase 4 turns it to 1.
        for (int phase = GameEngine.phase; phase < 4; phase++) {
            assertEquals(0, GameEngine.gameState);
            tick(1);
            assertEquals(phase + 1, GameEngine.phase);
        }
        assertEquals(1, GameEngine.gameState);
        assertEquals(VILLAGE, GameEngine.getLevel(6));
        // The map is 30 columns by 40 rows. With 12-pixel tiles that is 360 by 480 pixels, which
        // the camera limits below rely on.
        assertEquals(30, Engine.mapInfo[1]);
        assertEquals(40, Engine.mapInfo[2]);
        // Start 0 (144..155, 264..275), in the middle of a 240x320 view.
        assertEquals(149, GameEngine.player.posX >> 8);
        assertEquals(269, GameEngine.player.posY >> 8);
        // The camera origin in mapInfo[10] and [11] is the player's position less half the view:
        // 149 - 120 = 29 and 269 - 160 = 109.
        assertEquals(149 - 120, Engine.mapInfo[10]);
        assertEquals(269 - 160, Engine.mapInfo[11]);
        place(GameEngine.player, 20, 20);
        tick(1);
        // Near the top-left corner the origin clamps to 0 instead of going negative.
        assertEquals(0, Engine.mapInfo[10]);
        assertEquals(0, Engine.mapInfo[11]);
        place(GameEngine.player, 340, 460);
        tick(1);
        // Near the far corner it clamps to map size less view: 360 - 240 = 120 and 480 - 320 =
        // 160.
        assertEquals(360 - 240, Engine.mapInfo[10]);
        assertEquals(480 - 320, Engine.mapInfo[11]);
    }

    @Test
    public void arrowsWalkTwoPixelsATickUntilAWallStopsThePlayer() throws Exception
    {
        toGame();
        Player player = GameEngine.player;
        hold(RIGHT, 5);
        // Five ticks at 2 pixels move the player 10 pixels, from 149 to 159, and direction 1 is
        // right.
        assertEquals(149 + 10, player.posX >> 8);
        assertEquals(1, player.direction);
        // The border wall is column 0 and row 0; the player's box reaches 4 pixels out.
        place(player, 20, 20);
        hold(LEFT, 5);
        hold(UP, 5);
        // The wall tile ends at 12 and the box reaches 4 pixels out, so the player stops at 12 + 4
        // = 16 on both axes. Direction 0 is up, the last key held.
        assertEquals(16, player.posX >> 8);
        assertEquals(16, player.posY >> 8);
        assertEquals(0, player.direction);
    }

    @Test
    public void fireAttacksTheFacingTileAndShowsTheHeldItemsEffect() throws Exception
    {
        toGame();
        Player player = GameEngine.player;
        press(FIRE);
        // Facing down with the sword: the attack animation and the slash (0) past the tile below.
        assertEquals(6, Actor.currentAnimation(player));
        int slash = effect(0);
        assertTrue(slash != -1);
        // The slash stays in the player's column and lands more than 6 pixels below its centre.
        assertEquals(player.posX >> 8, GameEngine.slotX[slash]);
        assertTrue(GameEngine.slotY[slash] > (player.posY >> 8) + 6);
        tick(4);
        assertEquals(2, Actor.currentAnimation(player));

        // The bow uses an arrow and shows its hit (190) where the shot ends.
        GameEngine.saveState[5] = 2;
        player.heldItem = 2;
        GameEngine.saveState[12] = 5;
        GameEngine.saveState[0] |= 0x4;
        press(FIRE);
        // One shot uses one arrow, so 5 becomes 4.
        assertEquals(4, GameEngine.saveState[12]);
        assertTrue(effect(190) != -1);
    }

    @Test
    public void playTimeInTheSlotGrowsOnceEvery16Ticks() throws Exception
    {
        toGame();
        // Play time is an int at byte 27 of saveState, and 32 ticks add 2 to it.
        int before = Engine.getInt(GameEngine.saveState, 27);
        tick(32);
        assertEquals(before + 2, Engine.getInt(GameEngine.saveState, 27));
    }

    @Test
    public void unitsMoveTowardThePlayerAndHurtItOncePerHurtTime() throws Exception
    {
        // The player stands 30 pixels below unit code 1, so the unit has to come down to reach it.
        toCave(1);
        Enemy bat = unit(1);
        int batY = bat.posY;
        place(GameEngine.player, bat.posX >> 8, (bat.posY >> 8) + 30);
        int count = 0;
        // Ticks until the first hit, giving the unit at most 40 ticks.
        while (health() == 3) {
            assertTrue("never hurt", count++ < 40);
            tick(1);
        }
        assertTrue(bat.posY > batY);
        assertEquals(2, health());
        // No new hit lands within 15 ticks of the first, but one lands by tick 17, so the hurt
        // time ends on tick 16 or 17.
        tick(15);
        assertEquals(2, health());
        tick(2);
        assertEquals(1, health());
    }

    @Test
    public void theGuardiansDeathIsSavedOpensTheDoorsAndMovesTheStoryOn() throws Exception
    {
        toCave(1);
        // Entering the cave at step 1 moved the story on to 2.
        assertEquals(2, GameEngine.saveState[8]);
        Enemy guardian = unit(5);
        assertNotNull(guardian);
        // With two hit points the first sword hit leaves the guardian alive and the second kills
        // it. Raised health keeps the player alive meanwhile.
        guardian.hitPoints = 2;
        setHealth(50);
        Player player = GameEngine.player;
        // The player stands one tile (12 pixels) to the guardian's left, facing right.
        place(player, (guardian.posX >> 8) - 12, guardian.posY >> 8);
        player.direction = 1;
        press(FIRE);
        assertEquals(1, guardian.hitPoints);
        assertTrue((guardian.flags & 0x8) != 0);
        // Tile index is row * 30 + column, here row 8, column 24. Its low two bits read 2 while
        // the guardian lives and 0 once it falls.
        assertEquals(2, Engine.tileMap[8 * 30 + 24] & 0x3);
        // Eight ticks let the swing end before the next FIRE can attack.
        tick(8);
        int x = guardian.posX >> 8, y = guardian.posY >> 8;
        press(FIRE);
        assertNull(unit(5));
        // The death effect, animation 1, appears exactly where the guardian stood.
        int death = effect(1);
        assertTrue(death != -1);
        assertEquals(x, GameEngine.slotX[death]);
        assertEquals(y, GameEngine.slotY[death]);
        // Unit bit 6 of the cave, whose bits start at 16 (d31).
        assertTrue(Engine.testBits(GameEngine.saveState, 16 + 6, 0, 1, GameEngine.offsetLevels));
        assertEquals(3, GameEngine.saveState[8]);
        assertEquals(0, Engine.tileMap[8 * 30 + 24] & 0x3);

        // Back to the village's entry 1: step 3 refills health and waits for no foe left.
        setHealth(1);
        // (6, 240) is the cave's west way out. It leads to the village at (329, 239).
        takeWayOut(6, 240, VILLAGE);
        assertEquals(329, player.posX >> 8);
        assertEquals(239, player.posY >> 8);
        assertEquals(player.maxHealth, health());
        assertEquals(10, GameEngine.gameState);

        // In again: the guardian stays beaten and its doors open.
        takeWayOut(352, 240, CAVE);
        tick(2);
        assertNull(unit(5));
        assertEquals(0, Engine.tileMap[8 * 30 + 24] & 0x3);
        // A second door, at row 33, column 17, also reads open on return.
        assertEquals(0, Engine.tileMap[33 * 30 + 17] & 0x3);
    }

    @Test
    public void atNoHealthTheSelectedPotionIsUsedAndItsEffectHoldsTheWorld() throws Exception
    {
        toCave(2);
        setHealth(1);
        // Byte 25 starts at 10, so its rise to 15 shows the potion was used.
        GameEngine.saveState[25] = 10;
        GameEngine.saveState[20] = 1;
        Enemy bat = unit(1);
        // Standing on the bat lets it hit within the very next tick.
        place(GameEngine.player, bat.posX >> 8, bat.posY >> 8);
        tick(1);
        // Half of the 3 hearts, rounded down; the last potion leaves nothing selected.
        assertEquals(1, health());
        assertEquals(0, GameEngine.saveState[20]);
        assertEquals(15, GameEngine.saveState[25]);
        // State 3 is the dying state seen in the death test. Using the potion keeps the player out
        // of it and starts no script.
        assertTrue(GameEngine.player.state != 3);
        assertNull(Engine.activeScript);
        // countActiveSprites(6) sees one sprite for the potion's effect. While it lasts the bat
        // does not move and player flag 0x2 is set; 14 ticks in all clear both.
        assertEquals(1, GameEngine.countActiveSprites(6));
        int batX = bat.posX;
        tick(6);
        assertEquals(batX, bat.posX);
        assertTrue((GameEngine.player.flags & 0x2) != 0);
        tick(8);
        assertEquals(0, GameEngine.countActiveSprites(6));
        assertEquals(0, GameEngine.player.flags & 0x2);
    }

    @Test
    public void withNothingToUseThePlayerDiesAndTheGameRestartsFromTheSlotWithTheSword() throws Exception
    {
        toCave(2);
        // Saved on step 2, whose restart, unlike step 0's, leaves save byte 5 alone.
        GameEngine.rewriteSave();
        setHealth(1);
        // Held as the panel holds it: save byte 5 and the player's item.
        GameEngine.saveState[5] = 6;
        GameEngine.player.heldItem = 6;
        Enemy bat = unit(1);
        place(GameEngine.player, bat.posX >> 8, bat.posY >> 8);
        // One hit at health 1 with nothing selected leaves 0 health, player state 3 and script
        // 268, with game flag 0x80 set.
        tick(1);
        assertEquals(0, health());
        assertEquals(3, GameEngine.player.state);
        assertEquals(268, Engine.scriptId);
        assertTrue((GameEngine.gameFlags & 0x80) != 0);
        // Play time is read before the restart to check that the reload keeps it rather than
        // resetting it.
        int playTime = Engine.getInt(GameEngine.saveState, 27);
        pageScript();
        // gameState 5 reloads the slot at once and loading starts again.
        assertEquals(0, GameEngine.gameState);
        // Loading again may take up to 6 ticks.
        for (int count = 0; GameEngine.gameState == 0; count++) {
            assertTrue(count < 6);
            tick(1);
        }
        // The restart lands in the village at step 2 with 3 health, the item cleared back to the
        // sword (0), at start 0's x of 149.
        assertEquals(VILLAGE, GameEngine.getLevel(6));
        assertEquals(2, GameEngine.saveState[8]);
        assertEquals(3, health());
        assertEquals(0, GameEngine.player.state);
        assertEquals(0, GameEngine.saveState[5]);
        assertEquals(0, GameEngine.player.heldItem);
        assertEquals(149, GameEngine.player.posX >> 8);
        assertTrue(Engine.getInt(GameEngine.saveState, 27) >= playTime);
    }

    @Test
    public void theEastGateLeadsToTheCaveWhoseEntryStartsTheTimerMusicAndScript() throws Exception
    {
        toGame();
        // At step 1 the gate moves the story to 2.
        GameEngine.saveState[8] = 1;
        place(GameEngine.player, 352, 240);
        // Standing on the gate switches gameState to 7 on the next tick, before the new level
        // loads.
        tick(1);
        assertEquals(7, GameEngine.gameState);
        takeWayOut(352, 240, CAVE);
        // getLevel(7) now holds the village, the level just left.
        assertEquals(VILLAGE, GameEngine.getLevel(7));
        assertEquals(2, GameEngine.saveState[8]);
        assertEquals(880, GameEngine.timer);
        assertEquals(3, GameEngine.pendingTrack);
        // Start 0 of the cave.
        assertEquals(29, GameEngine.player.posX >> 8);
        assertEquals(239, GameEngine.player.posY >> 8);
        tick(2);
        assertEquals(243, Engine.scriptId);
        assertTrue((GameEngine.gameFlags & 0x80) != 0);
        assertEquals(55, GameEngine.shownTimer);
    }

    @Test
    public void backOpensThePanelAndTheWorldStandsStill() throws Exception
    {
        toGame();
        GameEngine.saveState[8] = 1;
        // BACK makes gameState 11. Holding LEFT for 20 ticks then moves neither the player nor the
        // villager in slot 1.
        press(BACK);
        assertEquals(11, GameEngine.gameState);
        Enemy villager = (Enemy) GameEngine.spriteSlots[1];
        int x = GameEngine.player.posX, villagerX = villager.posX, villagerY = villager.posY;
        hold(LEFT, 20);
        assertEquals(x, GameEngine.player.posX);
        assertEquals(villagerX, villager.posX);
        assertEquals(villagerY, villager.posY);
    }

    @Test
    public void inStoryStep0ZeroQueuesTheGameMenuScriptInstead() throws Exception
    {
        toGame();
        // KEY_0 only queues the script: gameState stays 1, and script 257 starts on the next tick.
        press(KEY_0);
        assertEquals(1, GameEngine.gameState);
        tick(1);
        assertEquals(257, Engine.scriptId);
        assertNotNull(Engine.activeScript);
    }

    // ---------------------------------------------------------------- spawns, reach, sight, depth

    @Test
    public void unitsComeAliveWhenTheirRegionEntersTheViewAndLeaveKeepingPositionAndHitPoints() throws Exception
    {
        toCave(1);
        // Spawn entry 0 is a unit alive at the cave's start. Its hit points are lowered to see
        // that they survive a despawn.
        Enemy slime = fromEntry(0);
        assertNotNull(slime);
        assertNull(unit(3));
        slime.hitPoints = 1;

        // To the south-east corner: the archer's region comes in, the slimes' goes.
        place(GameEngine.player, 330, 460);
        tick(1);
        assertNotNull("archer not spawned", unit(3));
        assertNull("slime not despawned", fromEntry(0));
        // spriteXs[0] and spriteYs[0] keep where entry 0's unit was when it left, and it comes
        // back within a pixel of them.
        int x = GameEngine.spriteXs[0], y = GameEngine.spriteYs[0];

        // Back to the cave's start 0 at (29, 239), which brings the slimes' region into view
        // again.
        place(GameEngine.player, 29, 239);
        tick(1);
        slime = fromEntry(0);
        assertNotNull(slime);
        assertEquals(1, slime.hitPoints);
        assertTrue(Math.abs((slime.posX >> 8) - x) <= 1 && Math.abs((slime.posY >> 8) - y) <= 1);
        assertNull(unit(3));
    }

    @Test
    public void theSwordReachesOneTileInEachDirection() throws Exception
    {
        toCave(2);
        Enemy guardian = unit(5);
        setHealth(100);
        // Steps for directions 0 to 3: up, right, down and left.
        int[][] steps = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
        for (int dir = 0; dir < 4; dir++) {
            for (int tiles = 1; tiles <= 2; tiles++) {
                guardian.hitPoints = 8;
                place(GameEngine.player, 66, 66);
                // The guardian stands 12 or 24 pixels away, one or two tiles. Only one tile is in
                // reach, so hit points drop from 8 to 7 only then.
                place(guardian, 66 + steps[dir][0] * 12 * tiles, 66 + steps[dir][1] * 12 * tiles);
                GameEngine.player.direction = dir;
                press(FIRE);
                assertEquals("direction " + dir + ", " + tiles + " tiles", tiles == 1 ? 7 : 8, guardian.hitPoints);
                // Eight ticks end the swing before the next press.
                tick(8);
            }
        }
    }

    @Test
    public void theArcherShootsOnlyAlongAnOpenLineWithinItsSight() throws Exception
    {
        toCave(2);
        // 37 * 12 + 6 = 450 is the centre of row 37. Eight tiles up gives y 354, in column 12 (155
        // / 12).
        place(GameEngine.player, 155, 37 * 12 + 6 - 8 * 12);
        tick(1);
        Enemy archer = unit(3);
        // The archer stands in column 12, row 37; column 17 of that row is a wall.
        int[][] blind = { { 155, 37 * 12 + 6 - 8 * 12 }, { 17 * 12 + 18, 454 }, { 155 + 12, 37 * 12 + 6 - 3 * 12 } };
        for (int[] spot : blind) {
            place(GameEngine.player, spot[0], spot[1]);
            tick(20);
            // countActiveSprites(10) counts shots in flight, and it stays 0 for 20 ticks at each
            // spot.
            assertEquals("shot at " + spot[0] + "," + spot[1], 0, GameEngine.countActiveSprites(10));
        }
        place(GameEngine.player, 155, 37 * 12 + 6 - 7 * 12);
        tick(1);
        // Seven tiles up in the archer's column, a shot appears within one tick and the archer's
        // cooldown is set to 24.
        assertEquals(1, GameEngine.countActiveSprites(10));
        assertEquals(24, archer.cooldown);
        for (int count = 0; health() == 3; count++) {
            assertTrue("the shot never hit", count < 30);
            tick(1);
        }
        assertEquals(2, health());
    }

    @Test
    public void aChargeStopsAtTheTileBeforeAWall() throws Exception
    {
        toCave(2);
        Enemy boar = unit(2);
        setHealth(100);
        // Five tiles (60 pixels) to the boar's right on its row make it charge at once, in state
        // 12.
        place(GameEngine.player, (boar.posX >> 8) + 60, boar.posY >> 8);
        tick(1);
        assertEquals(12, boar.state);
        for (int count = 0; boar.state == 12; count++) {
            assertTrue(count < 90);
            tick(1);
        }
        // Row 32 is walled at column 17.
        assertEquals(16, (boar.posX >> 8) / 12);
        assertEquals(boar.posY >> 8, 394);
    }

    @Test
    public void actorsAndEffectsAreDrawnByDepthWithTopEffectsLast() throws Exception
    {
        toGame();
        Player player = GameEngine.player;
        // The first effect, with fourth argument 1, lies above the player yet is expected last.
        // The second, with 0, sits at y 5 and sorts in by depth before the player.
        GameEngine.addSlot(player.posX >> 8, (player.posY >> 8) - 30, 2, 1, 0, 2, 0);
        GameEngine.addSlot(player.posX >> 8, 5, 2, 0, 0, 1, 0);
        tick(1);
        int[] list = GameEngine.drawList;
        int count = GameEngine.drawCount;
        // The player, 2 villagers, 2 coins and the 2 effects.
        assertEquals(7, count);
        // Each sortKey in the draw list is no less than the one before it.
        for (int index = 1; index < count; index++) {
            assertTrue(GameEngine.sortKey(list[index - 1]) <= GameEngine.sortKey(list[index]));
        }
        // Bits 29 to 31 of a draw entry give its kind, and the last entry is of kind 1.
        assertEquals(1, list[count - 1] >> 29 & 0x7);
        int playerAt = -1, effectAt = -1;
        for (int index = 0; index < count; index++) {
            // Low 7 bits of 0 mark the player's entry.
            if ((list[index] & 0x7F) == 0) {
                playerAt = index;
            } else if ((list[index] >> 29 & 0x7) == 2) {
                effectAt = index;
            }
        }
        assertTrue(effectAt != -1 && effectAt < playerAt);
    }

    @Test
    public void timedEffectsHoldEachFrameForItsDelayThenEndAndLoopingOnesRestart() throws Exception
    {
        toGame();
        // Death (animation 1): 4 frames of 2 ticks each.
        GameEngine.addSlot(100, 100, 2, 1, 0, 4, 0);
        GameEngine.addSlot(120, 100, 2, 1, 0, 4 | 2, 0);
        int[] frames = new int[8];
        for (int time = 0; time < 7; time++) {
            tick(1);
            // The low 7 bits of the slot hold its frame. Over 7 ticks they read 0,1,1,2,2,3,3, so
            // frame 0 shows one tick fewer than the rest; frames[7] is never written and stays 0.
            frames[time] = GameEngine.slotData[0] & 0x7F;
            assertTrue("ended after " + (time + 1) + " ticks", GameEngine.slotData[0] != -1);
        }
        assertEquals("[0, 1, 1, 2, 2, 3, 3, 0]", java.util.Arrays.toString(frames));
        // The eighth tick ends the timed effect, and its slot reads -1.
        tick(1);
        assertEquals(-1, GameEngine.slotData[0]);
        // Twelve more ticks leave the looping slot alive, and slotCount falls to 1 once the other
        // has ended.
        tick(12);
        assertTrue(GameEngine.slotData[1] != -1);
        assertEquals(1, GameEngine.slotCount);
    }
}
