/*
 * Runs a phone game from static state shared across its methods: menu and info screens, the
 * in-game loop, an inventory panel and a save record. Each screen is described by the sceneAttrs
 * array. buildScene fills it from sceneData, layoutScene places its parts, and then updateScene
 * and paintScene run it each tick, with bits in sceneAttrs[3] choosing which parts are active and
 * which need repainting. Gameplay starts from resetGameState. updateGame then steps runPhase
 * through phases 0 to 3 to allocate tables, load the level and register sprites, until
 * restartLevel sets gameState 1. After that it moves the player, enemies and effect slots, and
 * paintGame draws them depth-sorted through drawList. Progress lives in saveState, one of three
 * slot records kept after an 8-byte header in saveBuffer and read and written bit-wise through
 * Platform. openSaveStream has to run before any save access, because it sizes these buffers from
 * the layout read out of resource 31.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameEngine
{
    /**
     * -1 means nothing is waiting. queueMusic stores a track id here, and playQueuedMusic moves it
     * into currentTrack when it starts playback.
     */
    public static int pendingTrack = -1;
    /**
     * Track last started by playQueuedMusic, compared with pendingTrack while
     * Platform.keepSameTrack is set. -1 means none, so any queued id differs from it.
     */
    private static int currentTrack = -1;
    /**
     * Bit 0 marks a queued request that playQueuedMusic has not played yet. No other bit of this
     * word is used here.
     */
    private static int musicFlags = 0;
    public static ImageSet backgroundImage;
    public static ImageSet wapLinkImage;
    public static Actor introAnimation;
    public static int introAnimationId;
    public static ImageSet iconLeft;
    public static ImageSet iconRight;
    /**
     * Per-screen state, 33 ints. Index 0 is the scene taken on confirm and 1 the one on back, 3
     * the flag word, 4 key options, 7 a countdown, 8 the fill colour, 13 the body text, 14 a count
     * of items or lines, 15 the first shown line, 16 and 17 the list origin, 18 the cursor, 25 the
     * music track, 26 to 29 ticker state and 32 the font.
     */
    public static int[] sceneAttrs;
    /**
     * Each entry packs a text id in its low byte and the scene chosen on confirm in its high byte.
     * 1284 (0x504) shows text 4 and leads to scene 5.
     */
    public static short[] menuItems;
    /**
     * Slot picked with '0' on the slot screen. Scene 6 clears its first byte when its first choice
     * is taken.
     */
    public static int selectedSlot;
    /**
     * Zero-terminated copy of the version string. It is built only for scene 2 and dropped by
     * unloadScene.
     */
    public static char[] versionText = null;
    /**
     * Nine shorts per scene, indexed from GameMidlet.sceneId * 9 in buildScene.
     */
    public static short[] sceneData = null;
    /**
     * Apart from stateBytes, which unloadResources only clears, the tables from here to
     * offsetTable are filled by loadResources. Their record sizes are fixed by their readers: 5
     * ints per unit in unitFlags, 2 ints per thing in thingFlags, 17 bytes per unit record, 5
     * bytes per entry in unitTypes and 16 bytes per scripted row in menuTable.
     */
    public static int[] unitFlags;
    public static int[] thingFlags;
    /**
     * Two shorts per resolved type. Engine.loadAsset gets the first as its first id and the second
     * as its second, and loadTileSet reads pairs 0 to 3 the same way.
     */
    public static short[] assetIds;
    public static short[] layoutTable;
    public static byte[] moveTable;
    public static byte[] unitRecords;
    public static byte[] unitTypes;
    /**
     * Columns of 129 shorts: entry kinds, then their arguments, then one result column per story
     * step. lookupResult reads it.
     */
    public static short[] eventIds;
    /**
     * Story table of 8 shorts per step: event kind, event argument, step delta, flag word, map
     * argument, music track, current level and previous level. applyEvent walks 77 such rows.
     */
    public static short[] itemTable;
    public static byte[] stateBytes;
    public static byte[] menuTable;
    /**
     * Byte table read at fixed bases: 9-byte item rows from 0, 2-byte direction offsets at 72 and
     * 80, 5-byte consumable rows from 88, byte 100 as the health refill factor, and up to six tab
     * text ids from 123.
     */
    public static byte[] offsetTable;
    /**
     * Loading step that runPhase runs next. runPhase adds 1 after each call, and scanSprites may
     * take 1 back to repeat a step.
     */
    public static int phase;
    /**
     * Text bank 240 kept by loadResources, so drawNotice can switch to it and back.
     */
    public static char[] noticeText;
    public static int[] noticeWidths;
    /**
     * Slot 0 holds the Player and slots 1 to 16 the Enemy objects created by initLevel. drawList
     * ids below 17 index this array.
     */
    public static Actor[] spriteSlots;
    public static ImageSet[] spriteImages;
    public static int[] playerStats;
    public static int[] enemyStats;
    /**
     * Engine asset handles indexed by resolved type, -1 when empty. Slots 0 to 3 come from
     * loadTileSet and survive releaseSprites(false). The 35 entries match the size of
     * spriteLookup.
     */
    public static int[] resourceSlots;
    /**
     * Pool of effect slots: a position in world pixels in slotX and slotY, and a packed word in
     * slotData that is -1 while the slot is free.
     */
    public static short[] slotX;
    public static short[] slotY;
    public static int[] slotData;
    /**
     * Number of live effect slots. addSlot refuses new ones once it reaches slotData.length.
     */
    public static int slotCount;
    /**
     * Types registered for the level, in registration order, at most 13. spawnSprite searches it
     * to check that a companion's type is loaded.
     */
    public static byte[] spriteIndex;
    /**
     * Maps a resolved type to its position in spriteIndex, or -1 when it is not registered.
     */
    public static byte[] spriteLookup;
    public static int lookupCount;
    /**
     * Companion unit to register after the current one, taken from byte 13 of the unit's record.
     * -1 means none.
     */
    public static int pendingSprite;
    /**
     * Index into Engine.objectData, five shorts per object. scanSprites keeps it between calls
     * when resuming.
     */
    public static int scanPos;
    public static int spriteCount;
    public static int activeCount = 0;
    /**
     * One entry per spawn point in these five arrays, sized by allocSpawnList. Positions are whole
     * world pixels.
     */
    public static short[] spriteXs;
    public static short[] spriteYs;
    /**
     * Packs the lookup in bits 24-31, the mode in 16-23 and the code in 8-15. The flags are 0x1
     * for an unused entry, 0x2 spawned, 0x4 inside an active region and 0x10 hidden by the story.
     */
    public static int[] spriteFlags;
    /**
     * Holds hit points in the high 16 bits and the low byte of the save flag index in bits 8-15.
     * While the entry is spawned, the low byte holds its spriteSlots index.
     */
    public static int[] spriteInfo;
    /**
     * Full save flag index of the entry, copied into Enemy.flagIndex when it spawns.
     */
    public static int[] spriteLimits;
    /**
     * Gameplay flag word. Bits relied on here include 0x4 world frozen, 0x8 level change asked,
     * 0x10 pause countdown, 0x80 script running, 0x400 full repaint, 0x8000 save rewrite pending,
     * 0x10000 exit after the script and 0x400000 item use in progress.
     */
    public static int gameFlags;
    /**
     * 0 loads through runPhase, 1 and 10 play, 4 ends the game, 5 reloads the slot, 7 changes
     * level, 8 leaves for scene 2, 9 marks a blocked level and 11 shows the panel.
     */
    public static int gameState;
    /**
     * Ticks left while gameFlags 0x10 is set. setPaused(false) runs when it reaches 0.
     */
    public static int pauseTimer;
    public static Player player;
    /**
     * Packed paint entries: id in bits 0-6, x in 7-17, y in 18-28 and mode in 29-31. Ids below 17
     * are actors and ids 17 to 46 are effect slots.
     */
    public static int[] drawList;
    public static int drawCount;
    /**
     * Script id to start once scriptDelay runs out, or -1 for none.
     */
    public static int pendingScript;
    public static int scriptDelay;
    /**
     * Text bank 242, set again through Engine.setText after any other bank has been used.
     */
    public static char[] fontChars;
    public static int[] fontWidths;
    /**
     * Target for gameState 7: the level id in the low 9 bits and a mode in bits 9-10, set by
     * applyStateFlags.
     */
    public static int cursorIndex;
    public static int frameCounter;
    public static int initialMenu;
    public static int turnCounter;
    public static int actionCounter;
    /**
     * Shake offsets passed to drawMap. paintGame zeroes them after drawing, and scrollCamera may
     * set them again for the next frame.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Ticks left before the panel or the action key responds again.
     */
    public static int repeatDelay;
    public static int inputFlags;
    /**
     * Packed panel cursor: focus in bits 0-7, focus limit in 8-15, tab count in 16-19 and cursor
     * row in 20-23. 0x8000000 is set once it is initialised and 0x10000000 while inside an item
     * list.
     */
    public static int menuCursorState;
    /**
     * Number of owned items scrolled past at the top of the panel list.
     */
    public static int listScroll;
    /**
     * Rows of the panel list drawn at once. loadMainResources sets it to 1.
     */
    public static int visibleRows;
    public static int backgroundColor;
    /**
     * Countdown set to 880 by the level flags. drawTimer shows it divided by 16.
     */
    public static int timer;
    public static int shownTimer;
    /**
     * Bit 0x10 makes paintGame shake the camera.
     */
    public static int lastRowIndex;
    public static int[] moveCache;
    public static ImageSet overlayImage;
    /**
     * Count drawn at shownCountPos by drawShownCount. -1 hides it.
     */
    public static int shownCount;
    /**
     * Position for shownCount, packed as x << 16 | y in pixels.
     */
    public static int shownCountPos;
    public static int scrollOffset;
    /**
     * Contents of resource 31: a 6-byte header, two 16-bit tables of levelTotal entries each, then
     * script flag bits.
     */
    public static byte[] saveData;
    /**
     * One slot's bytes in working form. saveSlot copies them to or from saveBuffer.
     */
    public static byte[] saveState;
    /**
     * The stored record: 8 header bytes, then three slots of saveStateSize bytes each.
     */
    public static byte[] saveBuffer;
    public static int saveStateSize;
    public static int saveBufferSize;
    public static int savedSlot;
    /**
     * Byte offsets in saveState where each bit section starts, computed by openSaveStream.
     */
    public static int offsetItems;
    public static int offsetLevels;
    public static int offsetStats;
    public static int offsetCounters;
    public static int offsetEvents;
    public static int levelTotal;
    public static int fieldSize;
    public static int tileCount;
    public static int columnCount;
    public static int rowCount;
    public static int layerCount;
    /**
     * Fourth header byte of the record. Options focus 2 toggles its bit 0.
     */
    public static int saveVersion;
    public static String wapLinkUrl = null;
    /**
     * 0 when the WAP-LINK property is missing or empty, 1 when it is "no" in any letter case, 2
     * when a link is set.
     */
    public static int wapLinkMode;

    /**
     * Returns false and queues nothing for -1. Flag 2 sets Platform.keepSameTrack, so
     * playQueuedMusic skips a track that is already current. Flag 4 forgets the current track, so
     * even the same id restarts, which is why callers pass 6 to force a replay.
     */
    public static boolean queueMusic(int trackId, int flags)
    {
        if (trackId != -1) {
            pendingTrack = trackId;
            musicFlags |= 1;
            Platform.keepSameTrack = (flags & 2) != 0;
            if ((flags & 4) != 0) {
                currentTrack = -1;
            }
            return true;
        }
        return false;
    }

    public static boolean playQueuedMusic() {
        // When the guard fails the request bit stays set, so a later call can still play it.
        if ((musicFlags & 1) != 0 && pendingTrack != -1 && (!Platform.keepSameTrack || pendingTrack != currentTrack)) {
            musicFlags &= 0xFFFFFFFE;
            currentTrack = pendingTrack;
            Platform.stopMusic();
            // The resource name is "/m" followed by the decimal id, so track 3 plays "/m3".
            StringBuffer buffer = new StringBuffer(4).append("/m").append(currentTrack);
            Platform.playMusic(GameMidlet.instance, buffer.toString());
            return true;
        }
        return false;
    }

    /**
     * Clears every music field, so the next queued track plays even if its id matches the last
     * one.
     */
    public static void resetMusic() {
        Platform.stopMusic();
        Platform.keepSameTrack = false;
        currentTrack = -1;
        pendingTrack = -1;
        musicFlags &= 0xFFFFFFFE;
    }

    /**
     * Entries are read at base + 0 for [0], +1 for [1], +2 for [5], +3 for [6], +4 for [25], +5
     * for the fill mode, +6 for [13], +7 for [14] and +8 for [9]. The per-scene switch then adds
     * the flag word and key options, and layoutScene runs last.
     */
    public static void buildScene()
    {
        sceneAttrs = new int[33];

        int base = GameMidlet.sceneId * 9;
        sceneAttrs[0] = sceneData[base + 0];
        sceneAttrs[1] = sceneData[base + 1];
        sceneAttrs[5] = sceneData[base + 2];
        sceneAttrs[6] = sceneData[base + 3];
        sceneAttrs[13] = sceneData[base + 6];
        sceneAttrs[14] = sceneData[base + 7];
        sceneAttrs[9] = sceneData[base + 8];
        sceneAttrs[25] = sceneData[base + 4];

        // Font 0 is used for every measurement and draw on this screen.
        sceneAttrs[32] = 0;

        // Flag 2 keeps a track that is already playing, so moving between screens with the same
        // music does not restart it.
        queueMusic(sceneAttrs[25], 2);

        short fill = sceneData[base + 5];
        // Fill mode 1 gives 16777215. Every other mode gives 0.
        if (fill == 1) {
            sceneAttrs[8] = 16777215;
        } else if (fill == 2) {
            sceneAttrs[8] = 0;
        } else {
            sceneAttrs[8] = 0;
        }

        switch (GameMidlet.sceneId)
        {
            case 5:
                iconLeft = Platform.loadImage(33, 0);
                iconRight = Platform.loadImage(35, 0);
                // 0x411500 sets 0x400000 so handleKey sees keys first, 0x10000 so up and down move
                // the cursor, 0x1000 to load image 38 for the cursor, 0x400 so paintOverlay draws
                // the slot list first, and 0x100 to repaint every frame.
                sceneAttrs[3] = 4265216;
                sceneAttrs[4] = 2;
                sceneAttrs[18] = 0;
                sceneAttrs[14] = 3;
                // [11] records whether the save buffer passed its check. paintOverlay and
                // handleKey show or use slots only when it is set.
                sceneAttrs[11] = loadSave() ? 1 : 0;
                sceneAttrs[21] = 2;
                sceneAttrs[22] = 3;
                sceneAttrs[20] = (GameMidlet.sceneId == 5) ? 11 : 9;
                break;

            case 7:
                // 0xC00400: the countdown end calls advanceScene (0x800000), keys go to handleKey
                // (0x400000), and paintOverlay draws the text lines (0x400). The 48-tick countdown
                // pages through them.
                sceneAttrs[3] = 12583936;
                sceneAttrs[4] = 4;
                sceneAttrs[7] = 48;
                break;

            case 11:
                // 0x411800 matches the slot screen, except that paintOverlay runs after the
                // content (0x800) instead of before it.
                sceneAttrs[3] = 4265984;
                sceneAttrs[4] = 3;
                break;

            case 8:
                // 0x5400 is a two-choice screen (0x4000) with the cursor image (0x1000), and its
                // overlay (0x400) clears the screen first.
                sceneAttrs[3] = 21504;
                break;

            case 0:
            case 1:
                // 0x18 shows a picture (0x8) and lets the countdown end confirm (0x10). With [7] =
                // 32 and [4] = 5, the screen moves on after 32 ticks, on fire, or on back.
                sceneAttrs[3] = 24;
                sceneAttrs[7] = 32;
                sceneAttrs[4] = 5;
                break;

            case 12:
                // 0x40400008 draws a picture (0x8) whose file is chosen by wapLinkMode
                // (0x40000000), with keys going to handleKey. [20] to [22] set the ticker to text
                // 10 or 11.
                sceneAttrs[3] = 1077936392;
                sceneAttrs[4] = 2;
                sceneAttrs[22] = 3;
                if (wapLinkMode == 2) {
                    sceneAttrs[21] = 2;
                    sceneAttrs[20] = 10;
                } else {
                    sceneAttrs[21] = 1;
                    sceneAttrs[20] = 11;
                }
                break;

            case 10:
                // 0x20005000 is a two-choice screen with the cursor image, and 0x20000000 keeps
                // drawLinkIcon from running.
                sceneAttrs[3] = 536891392;
                break;

            case 6:
                sceneAttrs[3] = 20480;
                break;

            case 2:
                lastRowIndex = 8;
                // 0x10400700 draws through paintOverlay (0x400), whose animation enterScene
                // creates. 0x200 keeps the fill every frame, 0x100 repaints every frame, and
                // handleKey watches for '#'.
                sceneAttrs[3] = 272631552;
                sceneAttrs[4] = 3;
                // Copied with a trailing '\0' so paintOverlay can put it in Engine.textChars in
                // place of the loaded bank.
                String versionString = "01.00.06";
                versionText = new char[versionString.length() + 1];
                int index;
                for (index = 0; index < versionString.length(); index++) {
                    versionText[index] = versionString.charAt(index);
                }
                versionText[index] = '\0';
                break;

            case 9:
                // 0x220000 shows paged text (0x20000), and 0x200000 asks to leave right after the
                // first paint.
                sceneAttrs[3] = 2228224;
                break;

            case 3:
                // 0x3400 is the main menu built by loadMenuItems (0x2000), with the cursor image
                // and an overlay that clears the screen. [4] = 2 lets back leave.
                sceneAttrs[3] = 13312;
                sceneAttrs[4] = 2;
                break;

            case 4:
                // 0x21000 shows paged text with the cursor image. [4] = 3 lets fire confirm and
                // back leave.
                sceneAttrs[3] = 135168;
                sceneAttrs[4] = 3;
                break;

            default:
                break;
        }

        layoutScene();
    }

    /**
     * Frees everything buildScene and layoutScene loaded. The null sceneAttrs makes updateScene
     * and paintScene return at once until the next buildScene.
     */
    public static void unloadScene()
    {
        versionText = null;
        Platform.freeImage(backgroundImage);
        Platform.freeImage(iconLeft);
        Platform.freeImage(iconRight);
        backgroundImage = null;
        iconLeft = null;
        iconRight = null;

        Platform.freeImage(wapLinkImage);
        wapLinkImage = null;

        if (introAnimation != null) {
            introAnimation.dispose();
            introAnimation = null;
            // Releases the asset with the same id and kind 3 that enterScene loaded for scene 2.
            Engine.releaseAsset(introAnimationId, 3);
        }
        Engine.clearCache();

        sceneAttrs = null;
        menuItems = null;
        Engine.flushScene();
    }

    /**
     * Loads what the flags in sceneAttrs[3] ask for and works out where the list or text goes.
     * buildScene calls it last, after the flags are set.
     */
    public static void layoutScene()
    {
        int rowSize = Engine.lineHeight(sceneAttrs[32]);
        // Rows that fit between 24-pixel bands at top and bottom, less one. A 320-pixel screen
        // with 16-pixel rows gives (320 - 48) / 16 - 1 = 16.
        int maxRows = (Engine.height - 48) / rowSize - 1;

        if (sceneAttrs == null) {
            return;
        }

        if ((sceneAttrs[3] & 0x1000) != 0) {
            backgroundImage = Platform.loadImage(38, 0);
        }

        if ((sceneAttrs[3] & 0x8) != 0) {
            if ((sceneAttrs[3] & 0x40000000) != 0) {
                wapLinkImage = Platform.loadImageFile(GameMidlet.instance, (wapLinkMode == 2) ? "/WapLink1.png" : "/NoWapLink1.png", 2);
            } else {
                wapLinkImage = Platform.loadImage(sceneAttrs[6], 0);
            }
            // With 0x80 the picture starts its own height above the screen, and paintScene slides
            // it down to [19].
            if ((sceneAttrs[3] & 0x80) != 0) {
                sceneAttrs[10] = -wapLinkImage.frames[0].getHeight();
            }
            if (sceneAttrs[19] == -1)
                sceneAttrs[19] = Engine.height - wapLinkImage.frames[0].getHeight() >> 1;
        }
        if (sceneAttrs[9] != 0) {
            Engine.loadText(sceneAttrs[9]);
        }
        // 0x400 or 0x800 means paintOverlay draws something, and enterScene prepares it here.
        if ((sceneAttrs[3] & 0xC00) != 0) {
            enterScene();
        }
        if ((sceneAttrs[3] & 0x2000) != 0) {
            // 0x10000 lets handleInput move the cursor through the items.
            sceneAttrs[3] |= 0x10000;
            sceneAttrs[18] = 0;
            loadMenuItems();
            sceneAttrs[14] = menuItems.length;

            // A list longer than maxRows starts at the top. Otherwise it is centred: 5 rows of 16
            // pixels on a 320-pixel screen give (320 - 80) / 2 = 120.
            if (sceneAttrs[14] > maxRows)
                sceneAttrs[17] = 0;
            else {
                sceneAttrs[17] = Engine.height - sceneAttrs[14] * rowSize >> 1;
            }
            sceneAttrs[16] = 0;

            // The widest label sets one shared left edge. A widest label of 100 on a 240-pixel
            // screen gives 70.
            for (int item = 0; item < menuItems.length; item++) {
                int width = Engine.textWidth(sceneAttrs[32], menuItems[item] & 0xFF);
                if (width > sceneAttrs[16]) {
                    sceneAttrs[16] = width;
                }
            }

            sceneAttrs[16] = Engine.width - sceneAttrs[16] >> 1;
        } else if ((sceneAttrs[3] & 0x4000) != 0) {
            // Fire no longer confirms directly but reaches handleSelect, and back leaves.
            sceneAttrs[4] &= ~1;
            sceneAttrs[4] |= 2;

            // drawText with null graphics only measures. Its result plus one is the line count
            // used to centre the body, and [14] then becomes 2, the number of choices.
            sceneAttrs[14] = 1 + Engine.drawText(null,
                    sceneAttrs[13],
                    0, 0, 11, Engine.width, 0, sceneAttrs[32]);
            if (sceneAttrs[14] > maxRows)
                sceneAttrs[17] = 24;
            else {
                sceneAttrs[17] = Engine.height - (1 + sceneAttrs[14]) * rowSize >> 1;
            }
            sceneAttrs[18] = 0;
            sceneAttrs[14] = 2;
        } else if ((sceneAttrs[3] & 0x20000) != 0)
        {
            // This packed value is passed to drawText as its width argument: the line count from
            // sceneData in the top byte, maxRows in the next byte and the screen width in the low
            // 16 bits.
            sceneAttrs[11] = (sceneAttrs[14] & 0xFF) << 24 | (maxRows & 0xFF) << 16 | Engine.width;

            sceneAttrs[15] = 0;
            sceneAttrs[14] = Engine.drawText(null,
                    sceneAttrs[13],
                    0, 0, 11, sceneAttrs[11], 0, sceneAttrs[32]);

            // A full page turns on 0x40000 for scroll arrows and paging, and [14] becomes the
            // number of lines beyond the first page, which bounds [15].
            if (sceneAttrs[14] >= maxRows) {
                sceneAttrs[17] = 24 + rowSize;
                sceneAttrs[14] -= maxRows;
                sceneAttrs[3] |= 0x40000;
            } else {
                sceneAttrs[17] = Engine.height - (sceneAttrs[19] + sceneAttrs[14] * rowSize) >> 1;
                sceneAttrs[14] = 0;
            }
        }

        // The ticker runs only when [22] is positive. Scenes 5 and 12 set [22] = 3, so the flag
        // passed is bit 1 of 2, which is true.
        if (sceneAttrs[22] > 0) {
            int flagsIndex = sceneAttrs[22] - 1;
            initScroll(sceneAttrs[20], sceneAttrs[21], (flagsIndex & 0x2) != 0);
        }

        // 0x61 marks the screen active (0x1), asks for a fill (0x20) and asks for a repaint
        // (0x40), so the first paint draws everything.
        sceneAttrs[3] |= 0x61;

        // Clears held keys and the painted mark in stateFlags 0x40, so updateScene cannot leave
        // this screen before it has been painted once.
        Engine.keyState = 0;
        GameMidlet.stateFlags &= ~0x40;
    }

    /**
     * Runs one tick of the current screen. Returns true when the screen was unloaded, either
     * through stateFlags 0x100000 or because a confirm or back took effect after a paint.
     */
    public static boolean updateScene()
    {
        if (sceneAttrs == null) {
            return false;
        }

        // Retries the music request when stateFlags 0x10000 is set. Flag 6 forces a reload even of
        // the same track. The request flag is cleared only if a track was queued.
        if (((GameMidlet.stateFlags & 0x10000) != 0) && queueMusic(sceneAttrs[25], 6)) {
            GameMidlet.stateFlags &= ~0x10000;
        }

        if ((sceneAttrs[3] & 0x1) == 0) {
            return false;
        }
        handleInput();
        if ((GameMidlet.stateFlags & 0x100000) != 0) {
            unloadScene();
            // 0x100000 is set only by handleKey on the link screen. 0x10a is set in its place once
            // the scene is unloaded.
            GameMidlet.stateFlags |= 0x10a;
            return true;
        }
        // Counts ticks spent on this screen.
        sceneAttrs[24]++;

        // With 0x8000000, enterScene runs again every tick and the rest of the tick is skipped.
        if ((sceneAttrs[3] & 0x8000000) != 0) {
            enterScene();
            return false;
        }
        if ((sceneAttrs[3] & 0x10000000) != 0) {
            tickScene();
        }
        // The countdown ends on its last tick. It may then call advanceScene (0x800000) or confirm
        // (0x10).
        if (sceneAttrs[7] > 0) {
            sceneAttrs[7]--;
            if (sceneAttrs[7] <= 0) {
                sceneAttrs[7] = 0;
                if ((sceneAttrs[3] & 0x800000) != 0) {
                    advanceScene();
                }
                if ((sceneAttrs[3] & 0x10) != 0) {
                    sceneAttrs[3] |= 2;
                }
            }
        }
        // Leaving needs the painted mark that paintScene sets in stateFlags 0x40, plus a confirm
        // (0x2) or back (0x4) request.
        if (((GameMidlet.stateFlags & 0x40) != 0) && ((sceneAttrs[3] & 0x6) != 0)) {
            GameMidlet.stateFlags |= 0xa;
            sceneAttrs[3] &= ~1;
            // Back alone goes to [1] when it is set. A confirm, or a back with no [1], goes to
            // [0].
            if (((sceneAttrs[3] & 0x2) == 0) && (sceneAttrs[1] != -1))
                GameMidlet.nextScene = sceneAttrs[1];
            else {
                GameMidlet.nextScene = sceneAttrs[0];
            }
            unloadScene();
            if (GameMidlet.nextScene == -1) {
                // A next scene of -1 sets stateFlags 0x100 in place of a screen change.
                GameMidlet.stateFlags |= 0x100;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws in layers gated by sceneAttrs[3]: fill, scroll arrows, title, ticker, overlay,
     * picture, then the list, choices or page text, then a second overlay.
     */
    public static void paintScene(Graphics graphics)
    {
        if (sceneAttrs == null) {
            return;
        }

        if ((sceneAttrs[3] & 0x1) == 0) {
            return;
        }

        int rowHeight = Engine.lineHeight(sceneAttrs[32]);
        // Tells updateScene that a frame has been painted, which allows it to leave.
        GameMidlet.stateFlags |= 0x40;

        if (((sceneAttrs[3] & 0x40) != 0) && ((sceneAttrs[3] & 0x20) != 0)) {
            Platform.setColor(graphics, sceneAttrs[8]);
            Platform.fillRect(graphics, Engine.originX, Engine.originY, Engine.width, Engine.height);

            // Without 0x200 the fill happens once. With it, every repaint clears the screen.
            if ((sceneAttrs[3] & 0x200) == 0) {
                sceneAttrs[3] &= ~0x20;
            }
        }

        if ((sceneAttrs[3] & 0x40000) != 0) {
            if (sceneAttrs[15] > 0) {
                Engine.drawChar(graphics, '\u00b2', Engine.width - Engine.drawChar(null, '\u00b2', 0, 0, sceneAttrs[32], -1), 24, sceneAttrs[32], -1);
            }

            if (sceneAttrs[15] < sceneAttrs[14]) {
                Engine.drawChar(graphics, '\u00b0', Engine.width - Engine.drawChar(null, '\u00b0', 0, 0, sceneAttrs[32], -1), Engine.height - Engine.lineHeight(sceneAttrs[32]), sceneAttrs[32], -1);
            }
        }

        if ((sceneAttrs[3] & 0x1000) != 0) {
            if ((sceneAttrs[3] & 0x40) != 0) {
                if ((sceneAttrs[3] & 0x20000000) == 0) {
                    drawLinkIcon(graphics, Engine.width, Engine.height, false);
                }
                if (sceneAttrs[5] != -1) {
                    Engine.drawText(graphics, sceneAttrs[5], Engine.width - Engine.textWidth(sceneAttrs[32], sceneAttrs[5]) + 10, (24 - rowHeight >> 1) + 1, 11, 0, 0, sceneAttrs[32]);
                }
            }

            // The ticker is drawn here on every screen except scene 12, which draws it after its
            // picture.
            if ((sceneAttrs[22] > 0) && (GameMidlet.sceneId != 12)) {
                int flag = sceneAttrs[22] - 1;
                if ((flag & 0x2) != 0) {
                    scrollText(graphics);
                }
            }
        }

        // Everything below is drawn only while a repaint is pending.
        if ((sceneAttrs[3] & 0x40) == 0) {
            return;
        }

        if ((sceneAttrs[3] & 0x400) != 0) {
            paintOverlay(graphics);
        }

        if ((sceneAttrs[3] & 0x8) != 0) {
            if ((sceneAttrs[3] & 0x80) != 0) {
                // The picture moves 4 pixels per frame and stops once it reaches or passes [19].
                if (sceneAttrs[10] < sceneAttrs[19]) {
                    sceneAttrs[10] += 4;
                }
                int iconWidth = wapLinkImage.frames[0].getWidth();
                Platform.drawRegion(graphics, wapLinkImage,
                        Engine.originX + (Engine.width - iconWidth >> 1),
                        Engine.originY + sceneAttrs[10], 20, 0, 0, wapLinkImage.frames[0].getWidth(), wapLinkImage.frames[0].getHeight(), 0);
            }
            else {
                Engine.drawImage(graphics, wapLinkImage, (byte) 15);
            }

            if ((sceneAttrs[22] > 0) && (GameMidlet.sceneId == 12)) {
                int flag = sceneAttrs[22] - 1;
                if ((flag & 0x2) != 0) {
                    if ((sceneAttrs[3] & 0x20000000) == 0) {
                        drawLinkIcon(graphics, Engine.width, Engine.height, true);
                    }
                    scrollText(graphics);
                }
            }
        }
        if ((sceneAttrs[3] & 0x2000) != 0) {
            // Rows step by rowHeight + 3. Text sits 17 pixels below y, the cursor 13 plus half a row.
            int y = sceneAttrs[17] - 22;
            for (int index = 0; index < menuItems.length; index++) {
                // The cursor is an 8 by 8 region of the loaded image, drawn 24 pixels left of the
                // labels.
                if (index == sceneAttrs[18]) {
                    Platform.drawRegion(graphics, backgroundImage,
                            Engine.originX - 24 + sceneAttrs[16],
                            Engine.originY + y + 13 + (rowHeight >> 1), 20, 0, 0, 8, 8, 0);
                }
                Engine.drawText(graphics, menuItems[index] & 0xFF,
                        sceneAttrs[16], y + 17, 0, 0, 0, sceneAttrs[32]);

                y += rowHeight + 3;
            }
        } else if ((sceneAttrs[3] & 0x4000) != 0) {
            int offset = 11;
            int top = sceneAttrs[17];
            // The value drawText returns is used as the y of the first choice. The second choice
            // sits one row plus 3 pixels lower.
            int textWidth = Engine.drawText(graphics,
                    sceneAttrs[13],
                    Engine.width >> 1, top - 6, 11, Engine.width, 0, sceneAttrs[32]);
            textWidth += 2;

            // The cursor goes 11 pixels left of where choice text 2 would start if centred, and
            // both choices start at that same x.
            int cursorBase = (Engine.width - Engine.textWidth(sceneAttrs[32], 2)) / 2 - offset;
            Platform.drawRegion(graphics, backgroundImage,
                    Engine.originX + cursorBase,
                    Engine.originY + textWidth + 2 + ((sceneAttrs[18] == 0) ? 0 : 1) * (rowHeight + 3), 20, 0, 0, 8, 8, 0);

            int textX = cursorBase + offset;
            Engine.drawText(graphics, 1, textX, textWidth, 0, 0, 0, sceneAttrs[32]);
            Engine.drawText(graphics, 2, textX, textWidth + (rowHeight + 3), 0, 0, 0, sceneAttrs[32]);
        } else if ((sceneAttrs[3] & 0x20000) != 0) {
            sceneAttrs[23] = Engine.drawText(graphics,
                    sceneAttrs[13],
                    Engine.width >> 1, sceneAttrs[17], 11, sceneAttrs[11], sceneAttrs[15], sceneAttrs[32]);
        }

        if ((sceneAttrs[3] & 0x800) != 0) {
            paintOverlay(graphics);
        }

        // Without 0x100 the content is drawn once and then again only when handleInput or
        // advanceScene sets 0x40.
        if ((sceneAttrs[3] & 0x100) == 0) {
            sceneAttrs[3] &= ~0x40;
        }

        // 0x200000 makes each paint request a confirm, so the screen leaves on the next tick.
        if ((sceneAttrs[3] & 0x200000) != 0)
            sceneAttrs[3] |= 2;
    }

    /**
     * Consumes at most one pending key per call and turns it into cursor moves or into confirm
     * (0x2) or back (0x4) requests in sceneAttrs[3].
     */
    public static void handleInput()
    {
        if (!Engine.keyPending)
            return;
        Engine.keyPending = false;

        if (sceneAttrs == null) {
            return;
        }

        if ((sceneAttrs[3] & 0x1) == 0) {
            return;
        }
        // handleKey sees the key first on screens with 0x400000, and a true result swallows it.
        if (((sceneAttrs[3] & 0x400000) != 0) &&
                (handleKey(Engine.keyCode))) {
            return;
        }
        // -1 and '*' act as back. Every other key is dispatched by keyState: 2 up, 4 down, 1
        // fire.
        if ((Engine.keyCode != -1) && (Engine.keyCode != Canvas.KEY_STAR)) {
            if (Engine.keyState == 2) {
                if ((sceneAttrs[3] & 0x10000) != 0) {
                    // Menu cursors wrap: with 5 items, up from 0 goes to 4.
                    sceneAttrs[18]--;
                    if (sceneAttrs[18] < 0)
                        sceneAttrs[18] = sceneAttrs[14] - 1;
                }
                else if ((sceneAttrs[3] & 0x40000) != 0) {
                    // Paged text scrolls one line at a time, kept between 0 and [14].
                    if (sceneAttrs[15] > 0)
                        sceneAttrs[15]--;
                }
                else if ((sceneAttrs[3] & 0x4000) != 0)
                    sceneAttrs[18] = 0;
            }
            else if (Engine.keyState == 4) {
                if ((sceneAttrs[3] & 0x10000) != 0) {
                    sceneAttrs[18]++;
                    if (sceneAttrs[18] >= sceneAttrs[14])
                        sceneAttrs[18] = 0;
                }
                else if ((sceneAttrs[3] & 0x40000) != 0) {
                    if (sceneAttrs[15] < sceneAttrs[14])
                        sceneAttrs[15]++;
                }
                else if ((sceneAttrs[3] & 0x4000) != 0)
                    sceneAttrs[18] = 1;
            }
            else if (Engine.keyState == 1)
                if ((sceneAttrs[3] & 0x80000) == 0) {
                    // Bit 0x1 of [4] makes fire confirm at once. Otherwise a menu takes the scene
                    // from the item's high byte, and cursor or two-choice screens call
                    // handleSelect.
                    if ((sceneAttrs[4] & 0x1) != 0) {
                        sceneAttrs[3] |= 2;
                    }
                    else if ((sceneAttrs[3] & 0x2000) != 0)
                    {
                        sceneAttrs[0] = menuItems[sceneAttrs[18]] >> 8;
                        sceneAttrs[3] |= 2;
                    }
                    else if ((sceneAttrs[3] & 0x14000) != 0) {
                        handleSelect();
                    }
                }
        }
        else if (((sceneAttrs[3] & 0x180000) != 0) || ((sceneAttrs[4] & 0x2) != 0)) {
            sceneAttrs[3] |= 4;
        } else if ((sceneAttrs[4] & 0x4) != 0) {
            sceneAttrs[3] |= 2;
        }
        // Any key that got this far asks for a fill and a repaint.
        sceneAttrs[3] |= 0x60;
    }

    /**
     * Builds the main menu for scene 3 and leaves menuItems untouched for other scenes. Exactly
     * one of 3081 (scene 12, text 9) and 1799 (scene 7, text 7) is added, so the five slots are
     * filled either way.
     */
    public static void loadMenuItems() {
        int count = 0;
        int hasWapLink = (wapLinkMode != 0) ? 1 : 0;

        if (GameMidlet.sceneId == 3) {
            menuItems = new short[5];
            menuItems[(count++)] = 1284;
            if (hasWapLink != 0)
                menuItems[(count++)] = 3081;
            menuItems[(count++)] = 1029;
            menuItems[(count++)] = 2822;
            if (hasWapLink == 0)
                menuItems[(count++)] = 1799;
            menuItems[(count++)] = 2056;
        }
    }

    /**
     * Acts on fire for the slot screen and the two-choice screens. In scene 5 it loads or creates
     * the chosen slot and then goes on to scene 9.
     */
    public static void handleSelect()
    {
        switch (GameMidlet.sceneId)
        {
            case 5:
                savedSlot = sceneAttrs[18];

                // Bit 0 of the slot's first byte, set by resetSave, marks a used slot. An empty
                // slot gets a fresh state of kind 0 that is written at once.
                if ((readSaveBits(savedSlot, 0, 8) & 0x1) == 0) {
                    resetSave(0, 0);
                    saveSlot(savedSlot, 1);
                    writeSave();
                } else {
                    saveSlot(savedSlot, 0);
                    // Byte 32, set when the game was finished, restarts the slot with the same
                    // kind and play time and writes it back.
                    if (saveState[32] != 0) {
                        resetSave(saveState[31], Engine.getInt(saveState, 27));
                        saveSlot(savedSlot, 1);
                        writeSave();
                    }
                }

                // Takes the held item and both levels from the current story step's row.
                resetLevelCounters();

                sceneAttrs[11] = loadSave() ? 1 : 0;
                sceneAttrs[0] = 9;
                sceneAttrs[3] |= 2;
                break;

            // Choice 0 accepts. Scene 6 erases selectedSlot's first byte and returns to the slot
            // screen, and scene 10 turns sound on.
            case 6:
            case 8:
            case 10:
                if (sceneAttrs[18] == 0) {
                    if (GameMidlet.sceneId == 6) {
                        writeSaveBits(selectedSlot, 0, 0, 8);
                        writeSave();
                        sceneAttrs[0] = 5;
                    }
                    else if (GameMidlet.sceneId == 10) {
                        Platform.setMuted(false);
                        GameMidlet.setAudioReady(true);
                    }
                    sceneAttrs[3] |= 2;
                }
                else
                {
                    if (GameMidlet.sceneId == 10) {
                        Platform.setMuted(true);
                        sceneAttrs[3] |= 2;
                    }
                    else
                    {
                        // Declining on scenes 6 and 8 goes back only when a back scene is set.
                        // Scene 10 mutes sound and continues.
                        if (sceneAttrs[1] != -1)
                            sceneAttrs[3] |= 4;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Per-scene setup for overlays, called from layoutScene and, while 0x8000000 is set, from
     * every updateScene tick.
     */
    public static void enterScene()
    {
        switch (GameMidlet.sceneId)
        {
            case 7:
                // [14] holds the number of loaded text lines, the paging limit for advanceScene.
                sceneAttrs[14] = Engine.textOffsets.length;
                sceneAttrs[15] = 0;
                // Message 0 becomes the MIDlet-Version property.
                Engine.setMessage(0, 0, 0, GameMidlet.instance.getAppProperty("MIDlet-Version").toCharArray(), 0, GameMidlet.instance.getAppProperty("MIDlet-Version").toCharArray().length);
                break;

            case 11:
                int count = 0;
                count++;
                menuItems = new short[count];
                int index = 0;
                // One entry, text 3, the sound row that handleKey and paintOverlay act on.
                menuItems[(index++)] = 3;
                sceneAttrs[14] = menuItems.length;
                break;

            case 2:
                // Scales 24 pixels to the screen height: 320 gives 24 and 208 gives 15.
                sceneAttrs[19] = Engine.height * 24 / 320;
                introAnimation = new Actor();
                // unloadScene releases this asset id, with the same kind 3, when it disposes of
                // the animation.
                introAnimationId = Engine.loadAsset(24, -1, 3);
                introAnimation.animData = (byte[]) Engine.getResource(introAnimationId);
                introAnimation.setAnimation(0);
                break;

            default:
                break;
        }
    }

    /**
     * Runs when the countdown ends on screens with 0x800000.
     */
    public static void advanceScene()
    {
        if (GameMidlet.sceneId == 7) {
            // Scene 7 pages 4 lines every 48 ticks and confirms once the page start passes the
            // last line. With 10 lines, pages start at 0, 4 and 8, and the move to 12 leaves.
            sceneAttrs[3] |= 0x60;

            sceneAttrs[7] = 48;
            sceneAttrs[15] += 4;
            if (sceneAttrs[15] >= sceneAttrs[14])
                sceneAttrs[3] |= 2;
        } else if (GameMidlet.sceneId == 2) {
            // Scene 2 clears 0x1000000, hiding the version text that '#' showed.
            sceneAttrs[3] &= 0xfeffffff;
        }
    }

    public static void tickScene() {
        if (GameMidlet.sceneId == 2) {}
    }

    /**
     * Screen-specific keys, seen by handleInput before its own handling on screens with 0x400000.
     * Returns true only when the link screen confirms.
     */
    public static boolean handleKey(int key)
    {
        if (GameMidlet.sceneId == 5) {
            // On a filled slot '0' goes to scene 6, whose first choice clears that slot.
            if (key == Canvas.KEY_NUM0) {
                if ((sceneAttrs[11] != 0) && ((readSaveBits(sceneAttrs[18], 0, 8) & 0x1) != 0)) {
                    selectedSlot = sceneAttrs[18];
                    sceneAttrs[0] = 6;
                    sceneAttrs[3] |= 2;
                }
            } else if ((GameMidlet.sceneId == 5) && (key == -1))
                sceneAttrs[3] |= 4;
        }
        else if (GameMidlet.sceneId == 7) {
            // Keys -4, FIRE or 5 close scene 7.
            if ((key == -4) || (key == Canvas.FIRE) || (key == Canvas.KEY_NUM5))
                sceneAttrs[3] |= 2;
        }
        else if (GameMidlet.sceneId == 2) {
            // '#' shows the version text for 48 ticks, then advanceScene hides it again.
            if (key == Canvas.KEY_POUND) {
                sceneAttrs[3] |= 0x1800000;
                sceneAttrs[7] = 48;
            }
        } else if (GameMidlet.sceneId == 12) {
            if (((key == -4) || (key == Canvas.FIRE)) &&
                    (wapLinkMode == 2)) {
                // A next scene of -1 with stateFlags 0x100000 makes updateScene unload the screen
                // and set 0x10a.
                GameMidlet.nextScene = -1;
                GameMidlet.stateFlags |= 0x100000;
                return true;
            }
        } else if (GameMidlet.sceneId == 11) {
            // Fire on scene 11 writes the record header, including saveVersion, and the checksum.
            if ((key == -4) || (key == Canvas.FIRE) || (key == Canvas.KEY_NUM5))
                writeSave();
            else if ((Engine.keyState & 0x18) != 0) {
                // Left or right on item 3 restarts the music when nothing is playing.
                switch (menuItems[sceneAttrs[18]] & 0xFF)
                {
                case 3:
                    if (!Platform.isMusicPlaying())
                        queueMusic(sceneAttrs[25], 6);
                    break;
                default:
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Draws the per-scene part behind or over the content, depending on whether 0x400 or 0x800
     * asked for it.
     */
    public static void paintOverlay(Graphics graphics)
    {
        switch (GameMidlet.sceneId)
        {
            case 2:
            {
                Platform.setColor(graphics, 0);
                Platform.fillRect(graphics, Engine.originX, Engine.originY, Engine.width, Engine.height);
                int rowHeight = Engine.lineHeight(sceneAttrs[32]);
                // The animation is centred 20 pixels above the middle and advances one frame per
                // paint.
                introAnimation.paintAt(graphics, Engine.width >> 1, (Engine.height >> 1) - 20);
                introAnimation.advanceFrame();
                int baseY = Engine.height - rowHeight;
                if ((sceneAttrs[3] & 0x1000000) != 0 && versionText != null) {
                    // The version text is drawn by putting it in place of the loaded bank for one
                    // call. The bank is put back and rebuilt afterwards, so later text ids resolve
                    // normally.
                    char[] savedChars = Engine.textChars;
                    Engine.textChars = versionText;
                    Engine.rebuildText();
                    Engine.drawText(graphics, 0, Engine.width >> 1, baseY - 24, 11, Engine.width, 0, sceneAttrs[32]);
                    Engine.textChars = savedChars;
                    Engine.rebuildText();
                    break;
                }
                Engine.drawText(graphics, 12, Engine.width >> 1, baseY - 24, 11, Engine.width, 0, sceneAttrs[32]);
                break;
            }

            case 3:
                Platform.setColor(graphics, 0);
                Platform.fillRect(graphics, Engine.originX, Engine.originY, Engine.width, Engine.height);
                break;

            case 7:
            {
                int rowHeight = Engine.lineHeight(sceneAttrs[32]);
                // Four lines are centred: 16-pixel rows on a 320-pixel screen start at (320 - 64)
                // / 2 = 128.
                int startY = Engine.height - 4 * rowHeight >> 1;
                int shown = 0;

                while ((sceneAttrs[15] + shown < Engine.textOffsets.length) && (shown < 4)) {
                    Engine.drawText(graphics, sceneAttrs[15] + shown, Engine.width >> 1, startY, 11, 0, 0, sceneAttrs[32]);
                    shown++;
                    startY += rowHeight;
                }
                break;
            }

            case 5:
            {
                // Three slot rows start an eighth of the width from the left and 16 pixels above
                // the middle, with 16 pixels between rows.
                int left = Engine.width >> 3;
                int top = (Engine.height >> 1) - 16;

                Platform.setColor(graphics, 0);

                for (int index = 0; index < 3; index++) {
                    if (index == sceneAttrs[18]) {
                        Platform.drawRegion(graphics, backgroundImage, Engine.originX + left, Engine.originY + top, 20, 0, 0, 8, 8, 0);
                    }

                    // A slot shows details only when the buffer passed its check and its used bit
                    // is set. Otherwise text 5 is centred in a 66-pixel field.
                    if ((sceneAttrs[11] != 0) &&
                            ((readSaveBits(index, 0, 8) & 0x1) != 0)) {
                        Platform.setColor(graphics, 5046272);

                        // Bits 0x2 and 0x4 of byte 31 each draw an icon instead of an empty 5 by 5
                        // box.
                        if (((readSaveBits(index, 31, 8) & 0xFF & 2) == 0))
                            Platform.drawRect(graphics, Engine.originX + left + 88, Engine.originY + top + 1, 5, 5);
                        else {
                            Platform.drawRegion(graphics, iconLeft, Engine.originX + left + 88 - 1, Engine.originY + top, 20, 0, 0, iconLeft.frames[0].getWidth(), iconLeft.frames[0].getHeight(), 0);
                        }
                        if (((readSaveBits(index, 31, 8) & 0xFF & 4) == 0))
                            Platform.drawRect(graphics, Engine.originX + left + 88 + 8, Engine.originY + top + 1, 5, 5);
                        else {
                            Platform.drawRegion(graphics, iconRight, Engine.originX + left + 88 + 8 - 1, Engine.originY + top, 20, 0, 0, iconRight.frames[0].getWidth(), iconRight.frames[0].getHeight(), 0);
                        }
                        // Bytes 27 to 30 are assembled with byte 30 as the highest and shown as
                        // hours, 'h' and minutes.
                        drawTime(graphics, ((readSaveBits(index, 30, 8) & 0xFF) << 24) + ((readSaveBits(index, 29, 8) & 0xFF) << 16) + ((readSaveBits(index, 28, 8) & 0xFF) << 8) + (readSaveBits(index, 27, 8) & 0xFF), left + 24, top - 2, true, true, false, false);

                        // Progress is byte 4 scaled by 100 / 195, so 39 shows as 20.
                        int textEnd = Engine.drawNumber(graphics, (readSaveBits(index, 4, 8) & 0xFF) * 100 / 195, left + 68, top - 2, 0, false, 14, sceneAttrs[32]);
                        Engine.drawText(graphics, 8, textEnd, top - 2, 65536, 0, 0, sceneAttrs[32]);
                    } else {
                        Engine.drawText(graphics, 5, left + 6 + (66 - Engine.textWidth(sceneAttrs[32], 5) >> 1), top - 2, 0, 0, 0, sceneAttrs[32]);
                    }
                    top += 16;
                }
                break;
            }

            case 8:
                Platform.setColor(graphics, 0);
                Platform.fillRect(graphics, Engine.originX, Engine.originY, Engine.width, Engine.height);
                break;

            case 11:
            {
                int widthA = Engine.textWidth(sceneAttrs[32], 1);
                int widthB = Engine.textWidth(sceneAttrs[32], 2);

                int maxWidth = 0;
                for (int index = 0; index < menuItems.length; index++) {
                    int width = Engine.textWidth(sceneAttrs[32], menuItems[index]);
                    if (width > maxWidth) {
                        maxWidth = width;
                    }
                }
                // The row layout holds the widest label, the wider of texts 1 and 2, two arrow
                // glyphs and 22 pixels of gaps.
                int totalWidth = maxWidth + Math.max(widthA, widthB) + Engine.drawChar(null, '\u00b3', 0, 0, sceneAttrs[32], -1) * 2 + 10 + 12;
                int left = Engine.width - totalWidth >> 1;
                int rowSpacing = 15;
                int top = 24 + (Engine.height - 48 - menuItems.length * rowSpacing >> 1);
                int index = 0;
                int iconIndex = 0;

                while (index < menuItems.length) {
                    int x = left;
                    Engine.drawText(graphics, menuItems[index], x, top, 0, 0, 0, sceneAttrs[32]);

                    // The arrows are drawn only on the cursor row. Other rows pass null graphics,
                    // which measures without drawing, so the value text stays in the same place.
                    int labelEnd = Engine.drawChar(sceneAttrs[18] == index ? graphics : null, '\u00b3', x + (maxWidth + 10), top, sceneAttrs[32], -1) + 4;

                    switch (menuItems[index])
                    {
                        case 3:
                            iconIndex = !Platform.isMuted() ? 1 : 2;
                            break;
                        default:
                            break;
                    }

                    int valueX = Engine.drawText(graphics, iconIndex, labelEnd, top, 65536, 0, 0, sceneAttrs[32]) + 4;
                    Engine.drawChar(sceneAttrs[18] == index ? graphics : null, '\u00b1', valueX, top, sceneAttrs[32], -1);

                    index++;
                    top += rowSpacing;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Draws a 24-pixel band across the bottom in the current colour when visible, and nothing when
     * no image was loaded.
     */
    public static void drawLinkIcon(Graphics graphics, int width, int height, boolean visible) {
        if (backgroundImage == null) {
            return;
        }

        if (visible)
            Platform.fillRect(graphics, Engine.originX, Engine.originY + height - 24, width, 24);
    }

    /**
     * [29] packs the number of ticker texts in the high half and the first text id in the low
     * half, and [28] is the current one. [26] is x in 1/256 pixels, starting at the right edge,
     * and [27] is minus the text width, where it wraps.
     */
    public static void initScroll(int frame, int count, boolean rev)
    {
        sceneAttrs[29] = (count & 0xFFFF) << 16 | frame & 0xFFFF;
        sceneAttrs[28] = 0;
        sceneAttrs[26] = Engine.width << 8;
        sceneAttrs[27] = -Engine.textWidth(sceneAttrs[32], frame + sceneAttrs[28]) << 8;
    }

    // Scrolls the ticker text one step to the left; returns true when it wrapped to the next line.
    public static boolean scrollText(Graphics graphics)
    {
        sceneAttrs[3] |= 0x60;
        boolean wrapped = false;
        int count = sceneAttrs[29] >> 16;
        int y = Engine.height - 24;

        // Moves 4 pixels per call. A 100-pixel text on a 240-pixel screen wraps after 86 calls.
        sceneAttrs[26] -= 1024;
        if (sceneAttrs[26] < sceneAttrs[27]) {
            wrapped = true;
            sceneAttrs[28]++;
            // Cycles through the [29] count of texts, then starts again at the first.
            if (sceneAttrs[28] >= count)
                sceneAttrs[28] = 0;
            sceneAttrs[26] = (Engine.width << 8);
            sceneAttrs[27] = (-Engine.textWidth(sceneAttrs[32], (sceneAttrs[29] & 0xFFFF) + sceneAttrs[28]) << 8);
        }

        int x = sceneAttrs[26] >> 8;

        Engine.drawText(graphics, sceneAttrs[28] + (sceneAttrs[29] & 0xFFFF), x, y, 0, 0, 0, sceneAttrs[32]);
        return wrapped;
    }

    public static void setPhase(int newPhase) {
        phase = newPhase;
    }

    /**
     * Runs one loading step per call and then advances phase. The steps are: 0 tables, tiles and
     * player; 1 map and spawn slots; 2 spawn points, registered twice; 3 play start.
     */
    public static void runPhase()
    {
        switch (phase)
        {
            case 0:
                allocTables();
                loadTileSet();
                spawnPlayer();
                break;

            case 1:
                setupLevel();
                initLevel();
                break;

            case 2:
                // The first pass records spawn points and types without loading assets. The second
                // starts over and loads them, and refreshSpriteStates then applies story
                // visibility.
                scanSprites(false, false, true);

                scanSprites(false, false, false);

                refreshSpriteStates();
                break;

            case 3:
                // The type map is needed only while scanning, and restartLevel sets gameState 1,
                // ending the loading.
                spriteLookup = null;
                restartLevel();
                break;

            default:
                break;
        }

        phase += 1;
    }

    /**
     * Sizes the spawn list from the map's objects and creates the 16 enemies in slots 1 to 16, so
     * later loops can cast those slots without null checks.
     */
    public static void initLevel()
    {
        allocSpawnList();

        for (int index = 0; index < 16; index++) {
            spriteSlots[(1 + index)] = new Enemy(1 + index);
        }

        for (int index = 0; index < spriteIndex.length; index++) {
            spriteIndex[index] = -1;
        }
        // 35 entries, one per possible resolved type, matching resourceSlots.
        spriteLookup = new byte[35];

        for (int index = 0; index < spriteLookup.length; index++) {
            spriteLookup[index] = -1;
        }
        scanPos = 0;
        lookupCount = 0;
        pendingSprite = -1;
        spriteCount = 0;
    }

    public static void allocTables()
    {
        spriteImages = new ImageSet[3];
        playerStats = new int[4];
        enemyStats = new int[16];
        spriteSlots = new Actor[17];
        resourceSlots = new int[35];
        spriteIndex = new byte[13];

        clearTables();
        // 30 effect slots. Draw ids 17..46 refer to them, so 17 + 30 must stay within the 47 used
        // by paintDrawList.
        allocSlots(30);
    }

    /**
     * Frees sprite images and empties the stats and resource handles without dropping the arrays.
     * Any of them may be null.
     */
    public static void clearTables()
    {
        if (spriteImages != null) {
            for (int index = 0; index < spriteImages.length; index++) {
                Platform.freeImage(spriteImages[index]);
                spriteImages[index] = null;
            }
        }
        if (playerStats != null)
            for (int i = 0; i < playerStats.length; i++) {
                playerStats[i] = 0;
            }
        if (enemyStats != null)
            for (int i = 0; i < enemyStats.length; i++) {
                enemyStats[i] = 0;
            }
        if (resourceSlots != null)
            for (int i = 0; i < resourceSlots.length; i++) {
                resourceSlots[i] = -1;
            }
        activeCount = 0;
    }

    /**
     * Destroys every actor, then drops all the per-level tables. It can run on tables that were
     * never allocated.
     */
    public static void releaseTables()
    {
        freeSlots();

        if (spriteSlots != null) {
            for (int index = 0; index < spriteSlots.length; index++) {
                if (spriteSlots[index] != null) {
                    spriteSlots[index].destroy();
                    spriteSlots[index] = null;
                }
            }
            clearTables();
        }

        spriteSlots = null;
        spriteImages = null;
        playerStats = null;
        enemyStats = null;
        resourceSlots = null;
        spriteIndex = null;
    }

    /**
     * Loads the fixed tables by resource number.
     */
    public static void loadResources()
    {
        unitFlags = Engine.loadInts(417);
        thingFlags = Engine.loadInts(424);
        assetIds = Engine.loadShorts(421);
        layoutTable = Engine.loadShorts(425);
        moveTable = Engine.loadBytes(426);
        unitRecords = Engine.loadBytes(416);
        unitTypes = Engine.loadBytes(423);
        eventIds = Engine.loadShorts(419);
        itemTable = Engine.loadShorts(418);
        menuTable = Engine.loadBytes(415);
        offsetTable = Engine.loadBytes(427);
        sceneData = Engine.loadShorts(422);

        // Loading text bank 240 changes Engine.textChars and Engine.textOffsets, so they are
        // copied out here for drawNotice.
        Engine.loadText(240);
        noticeText = Engine.textChars;
        noticeWidths = Engine.textOffsets;
    }

    public static void unloadResources()
    {
        unitFlags = null;
        thingFlags = null;
        assetIds = null;
        layoutTable = null;
        moveTable = null;
        unitRecords = null;
        unitTypes = null;
        stateBytes = null;
        eventIds = null;
        itemTable = null;
        menuTable = null;
        offsetTable = null;
        sceneData = null;
        noticeText = null;
        noticeWidths = null;
    }

    public static void loadTileSet()
    {
        // Image 66 at index 1 is the digit strip that drawDigits cuts 6 by 8 glyphs from.
        spriteImages[0] = Platform.loadImage(67, 0);
        spriteImages[1] = Platform.loadImage(66, 0);

        int pairIndex = 0;
        // The first 4 resource slots come from the first 4 id pairs in assetIds.
        // releaseSprites(false) keeps these 4.
        for (int index = 0; index < 4; index++) {
            resourceSlots[index] = Engine.loadAsset(assetIds[(pairIndex + 0)], assetIds[(pairIndex + 1)], 3);
            pairIndex += 2;
        }
    }

    /**
     * Turns map objects into spawn entries and registers their types. With resume, it stops after
     * each new type and takes one from phase so runPhase repeats the step, carrying on from
     * scanPos.
     */
    public static void scanSprites(boolean resume, boolean skipMatch, boolean skipLoad)
    {
        int slotFlag = -1;

        // A fresh scan clears the spawn count and the type map, so running it twice rebuilds the
        // same list.
        if (!resume) {
            scanPos = 0;
            lookupCount = 0;
            pendingSprite = -1;
            spriteCount = 0;

            for (int index = 0; index < spriteLookup.length; index++) {
                spriteLookup[index] = -1;
            }
        }
        int limit = Engine.objectCount * 5;

        while (scanPos < limit) {
            int objectKind = Engine.objectData[scanPos] & 0xE000;
            // Only units (top bits 100) and things (top bits 110 with 0x1000 clear) are kept. Each
            // object takes five shorts.
            if ((objectKind != 32768) && ((objectKind != 49152) || ((Engine.objectData[scanPos] & 0x1000) != 0))) {
                scanPos += 5;
                continue;
            }
            int skip = 0;
            int mode, code;
            if (objectKind == 32768) {
                mode = 1;
                short word = Engine.objectData[scanPos];
                // For a unit, bits 5-12 give the code and the low 5 bits an index. Word 0x8123
                // gives code 9 and index 3.
                code = (word & 0x1FE0) >> 5;
                if (code == 17) {
                    skip = 1;
                } else {
                    // Units with flag bit 0 clear may be remapped by the story through
                    // lookupResult kind 1 and use mode 1. The others, or all units when skipMatch
                    // is set, use mode 2.
                    if (((unitFlags[(code * 5 + 4)] & 0x1) == 0) && (!skipMatch)) {
                        mode = 1;
                        if (lookupResult(1, code) >= 0) {
                            code = lookupResult(1, code);
                        }
                    } else {
                        mode = 2;
                    }
                    // The save flag is the level's entry in the second save table plus the
                    // object's index. A table value of 40 and index 3 give flag 43.
                    slotFlag = readSaveValue(getLevel(6) - 134, (word & 0x1F) >> 0);
                    if ((unitFlags[(code * 5 + 4)] & 0x2) != 0) {
                        gameFlags |= 0x800;
                    }
                    // A unit whose flag is set in the offsetLevels section, where onSpriteHit
                    // records defeats, is skipped. Flag 0x2 units also set gameFlags 0x1000.
                    if (Engine.testBits(saveState, slotFlag, 0, 1, offsetLevels)) {
                        if ((gameFlags & 0x800) != 0) {
                            gameFlags |= 0x1000;
                        }
                        skip = 1;
                    }
                }
            } else {
                mode = 3;
                short word = Engine.objectData[scanPos];
                // Things use bits 6-11 for the code and the low 6 bits for the index. Their flag
                // comes from the first save table and is tested in the section starting at byte
                // 33.
                code = (word & 0xFC0) >> 6;
                if ((thingFlags[(code * 2 + 0)] & 0x4000) != 0) {
                    skip = 1;
                }
                slotFlag = readLevelValue(getLevel(6) - 134, (word & 0x3F) >> 0);
                if (Engine.testBits(saveState, slotFlag, 0, 1, 33)) {
                    skip = 1;
                }
            }
            if (skip != 0) {
                scanPos += 5;
                continue;
            }
            // Skips the kind word and reads the box. x is the first coordinate plus the third,
            // halved, and y is the fourth less 1.
            scanPos += 1;
            short x1 = Engine.objectData[(scanPos++)];
            short y1 = Engine.objectData[(scanPos++)];
            int x2 = x1 + Engine.objectData[(scanPos++)];
            int y2 = Engine.objectData[(scanPos++)];

            int midX = x2 >> 1;
            y2--;

            // Breaks early only while resuming, so the next runPhase call continues from the
            // following object.
            if (addSpawnPoint(mode, code, midX, y2, true, slotFlag, skipLoad) && resume) {
                phase -= 1;
                break;
            }
            if (pendingSprite == -1) {
                continue;
            }
            // A mode 1 unit's companion type is registered here as well, without a spawn entry.
            if ((addSpawnPoint(1, pendingSprite, 0, 0, false, slotFlag, skipLoad)) &&
                    (resume)) {
                pendingSprite = -1;
                phase -= 1;
                break;
            }
            pendingSprite = -1;
        }
    }

    /**
     * Registers the type for code, and loads its asset unless skipLoad, then records a spawn
     * entry when addEntry is true. Returns true only if a new type was registered.
     */
    public static boolean addSpawnPoint(int mode, int code, int x, int y, boolean addEntry, int slotFlag, boolean skipLoad)
    {
        boolean added = false;
        int resolved;
        if ((mode != 1) && (mode != 2)) {
            resolved = unitTypes[(code * 5 + 0)] & 0xFF;
        } else {
            // Things resolve their type through unitTypes, units through byte 0 of their 17-byte
            // record.
            resolved = unitRecords[(code * 17 + 0)] & 0xFF;
        }

        int lookup = spriteLookup[resolved];

        // Byte 13 of the unit record names a companion. 0xFF reads as -1 and means none.
        if (mode == 1) {
            pendingSprite = unitRecords[(code * 17 + 13)];
            if (pendingSprite != -1) {
                pendingSprite &= 0xFF;
            }
        }

        // At most 13 types are registered. A later new type gets no asset, and its entry stores
        // lookup -1 as 0xFF.
        if ((lookup == -1) && (lookupCount < 13)) {
            spriteIndex[lookupCount] = ((byte) resolved);
            if (!skipLoad) {
                short high = assetIds[(resolved * 2 + 1)];
                short low = assetIds[(resolved * 2 + 0)];
                resourceSlots[resolved] = Engine.loadAsset(low, high, 3);
            }
            spriteLookup[resolved] = ((byte) lookupCount);
            lookup = lookupCount++;
            added = true;
        }
        if (addEntry) {
            int hitPoints = 0;

            if (mode == 1) {
                // Hit points come from record byte 5 and double when bit 0x4 of save byte 31 is
                // set, so 40 becomes 80.
                hitPoints = 1 * (unitRecords[(code * 17 + 5)] & 0xFF) * ((saveState[31] & 4) != 0 ? 2 : 1);
                onSpriteHit(1, null);
            }

            spriteXs[spriteCount] = ((short) x);
            spriteYs[spriteCount] = ((short) y);
            // Lookup 2, mode 1 and code 9 pack to 0x02010900. Bit 0 is now clear, marking the
            // entry as used.
            spriteFlags[spriteCount] = (lookup & 0xFF) << 24 | (mode & 0xFF) << 16 | (code & 0xFF) << 8 | 0;
            spriteInfo[spriteCount] = hitPoints << 16 | (slotFlag & 0xFF) << 8 | 0;
            spriteLimits[spriteCount] = slotFlag;
            spriteCount += 1;
        }
        return added;
    }

    /**
     * Counts the same objects that scanSprites accepts before its skip checks, so the arrays hold
     * every entry it can add.
     */
    public static void allocSpawnList()
    {
        int count = 0;
        int cursor = 0;

        for (int index = 0; index < Engine.objectCount; index++) {
            int objectKind = Engine.objectData[cursor] & 0xE000;

            if ((objectKind == 32768) || ((objectKind == 49152) && ((Engine.objectData[cursor] & 0x1000) == 0)))
            {
                count++;
            }
            cursor += 5;
        }
        spriteFlags = new int[count];
        spriteInfo = new int[count];
        spriteLimits = new int[count];
        spriteXs = new short[count];
        spriteYs = new short[count];

        // Entries start marked unused. addSpawnPoint overwrites the flag word of each entry it
        // records.
        for (int index = 0; index < count; index++)
            spriteFlags[index] = 1;
    }

    /**
     * Marks the sprite's spawn entry unused, so updateSprites neither despawns nor respawns it.
     * Sprites created with spawnIndex -1 are ignored.
     */
    public static void markSprite(Enemy sprite)
    {
        if (sprite.spawnIndex != -1)
            spriteFlags[sprite.spawnIndex] |= 1;
    }

    /**
     * Keeps enemies in step with the view. Region objects overlapping the view activate the spawn
     * entries inside them, entries that left every active region are despawned, and active entries
     * not yet spawned get a free enemy slot.
     */
    public static void updateSprites()
    {
        int viewX = Engine.mapInfo[10];
        int viewY = Engine.mapInfo[11];
        int viewRight = viewX + Engine.mapInfo[12];
        int viewBottom = viewY + Engine.mapInfo[13];

        // Bit 0x4 is rebuilt on every call, so only regions overlapping the current view count.
        for (int index = 0; index < spriteFlags.length; index++) {
            spriteFlags[index] &= ~4;
        }

        int cursor = 0;
        int objectIndex = 0;
        spriteCount = 0;

        while (objectIndex < Engine.objectCount) {
            // Objects whose top three bits are 0 are region boxes holding x1, y1, x2 and y2.
            if ((Engine.objectData[cursor] & 0xE000) == 0)
            {
                cursor++;
                short x1 = Engine.objectData[(cursor++)];
                short y1 = Engine.objectData[(cursor++)];
                short x2 = Engine.objectData[(cursor++)];
                short y2 = Engine.objectData[(cursor++)];

                if ((viewRight >= x1) && (viewBottom >= y1) && (viewX <= x2) && (viewY <= y2))
                {
                    for (int index = 0; index < spriteFlags.length; index++) {
                        // Mask 0x5 tests the unused bit and the region bit that was just cleared.
                        // Spawned entries can be marked too.
                        if (((spriteFlags[index] & 0x5) == 0) &&
                                (spriteXs[index] >= x1) && (spriteXs[index] <= x2) &&
                                (spriteYs[index] >= y1) &&
                                (spriteYs[index] <= y2))
                        {
                            spriteFlags[index] |= 4;
                        }
                    }
                }
            } else {
                cursor += 5;
            }
            objectIndex++;
        }

        for (int index = 0; index < spriteFlags.length; index++) {
            if (((spriteFlags[index] & 0x1) == 0) &&
                    ((spriteFlags[index] & 0x2) != 0) &&
                    ((spriteFlags[index] & 0x4) == 0))
            {
                int slotIndex = spriteInfo[index] & 0xFF;
                Enemy sprite = (Enemy) spriteSlots[slotIndex];

                // Sprites with type flag 0x80000 or flag 0x100000 stay in play even outside every
                // region.
                if (((sprite.typeFlags & 0x80000) == 0) &&
                        ((sprite.flags & 0x100000) == 0))
                {
                    // In state 12 the stored position is one speed step further along dirX and
                    // dirY.
                    if (sprite.state == 12) {
                        sprite.posX += sprite.speed * sprite.dirX;
                        sprite.posY += sprite.speed * sprite.dirY;
                    }
                    spriteInfo[sprite.spawnIndex] &= 0xFFFF;
                    spriteInfo[sprite.spawnIndex] |= sprite.hitPoints << 16;
                    // The spawn arrays store whole pixels. Sprite positions are 1/256 pixel, hence
                    // the shifts here and at spawn.
                    spriteXs[index] = ((short) (sprite.posX >> 8));
                    spriteYs[index] = ((short) (sprite.posY >> 8));
                    sprite.reset();
                    onSpriteHit(-1, null);
                    spriteFlags[index] &= ~2;
                }
            }
        }
        for (int index = 0; index < spriteFlags.length; index++) {
            if (((spriteFlags[index] & 0x1) == 0) &&
                    ((spriteFlags[index] & 0x2) == 0) && ((spriteFlags[index] & 0x4) != 0))
            {
                int mode = spriteFlags[index] >> 24 & 0xFF;
                int code = spriteFlags[index] >> 16 & 0xFF;
                int flagSlot = spriteFlags[index] >> 8 & 0xFF;

                if ((spriteFlags[index] & 0x10) == 0) {
                    // Passes the entry's mode byte and code byte on to Enemy.spawn, with positions
                    // back in 1/256 pixels. Entries hidden by the story (0x10) are not spawned.
                    int slotId = spawnSprite(spriteXs[index] << 8, spriteYs[index] << 8, 1, code, flagSlot,
                            mode, 0);

                    // When all 16 enemy slots are taken, the remaining entries wait for a later
                    // call.
                    if (slotId == -1) {
                        return;
                    }
                    Enemy sprite = (Enemy) spriteSlots[slotId];
                    sprite.spawnIndex = ((byte) index);
                    sprite.flagIndex = spriteLimits[index];
                    sprite.hitPoints = (spriteInfo[index] >> 16);
                    // The low byte now holds the spriteSlots index, which the despawn loop reads
                    // back.
                    spriteInfo[index] &= ~0xFF;
                    spriteInfo[index] |= slotId & 0xFF;

                    spriteFlags[index] |= 2;
                }
            }
        }
    }

    /**
     * Clears enemy slots 1 to 16 and the spawn arrays. Only releaseAll also frees the player and
     * resource slots 0 to 3, which loadTileSet filled.
     */
    public static void releaseSprites(boolean releaseAll)
    {
        for (int index = 1; index < 17; index++) {
            Enemy sprite = (Enemy) spriteSlots[index];
            if (sprite != null) {
                sprite.release(releaseAll);
                spriteSlots[index] = null;
            }
        }
        if (releaseAll) {
            ((Player) spriteSlots[0]).release(releaseAll);
            spriteSlots[0] = null;
        }
        for (int index = releaseAll ? 0 : 4; index < resourceSlots.length; index++) {
            Engine.releaseAsset(resourceSlots[index], 3);
            resourceSlots[index] = -1;
        }
        spriteFlags = null;
        spriteInfo = null;
        spriteLimits = null;
        spriteXs = null;
        spriteYs = null;
    }

    /**
     * Gives the actor its category and animation bytes from the loaded asset, with draw mode 2.
     */
    public static void setSpriteImage(int image, int slot, int asset)
    {
        spriteSlots[slot].category = image;
        spriteSlots[slot].animData = ((byte[]) Engine.getResource(asset));
        spriteSlots[slot].drawMode = 2;
        spriteSlots[slot].setState(-65536);
    }

    /**
     * Applies story visibility to each used spawn entry. Modes 1, 2 and 3 look up tables 1, 5 and
     * 2 with the code byte. -2 hides, -1 shows, and any other result shows a mode 2 entry only
     * when it equals the current level.
     */
    public static void refreshSpriteStates()
    {
        for (int index = 0; index < spriteFlags.length; index++)
            if ((spriteFlags[index] & 0x1) == 0)
            {
                int kind = spriteFlags[index] >> 16 & 0xFF;
                int flagSlot = spriteFlags[index] >> 8 & 0xFF;
                int target = -1;

                if (kind == 1) {
                    target = 1;
                }
                if (kind == 2) {
                    target = 5;
                }
                if (kind == 3) {
                    target = 2;
                }
                if (target != -1) {
                    int result = lookupResult(target, flagSlot);

                    switch (result)
                    {
                        case -2:
                            spriteFlags[index] |= 0x10;
                            break;

                        case -1:
                            spriteFlags[index] &= ~0x10;
                            break;

                        default:
                            if ((kind != 2) || (getLevel(6) == result))
                                spriteFlags[index] &= ~0x10;
                            else
                                spriteFlags[index] |= 0x10;
                            break;
                    }
                }
            }
    }

    public static void flagSprites()
    {
        player.flags |= 0x200;

        for (int index = 0; index < 16; index++) {
            ((Enemy) spriteSlots[1 + index]).flags |= 0x80;
        }
    }

    /**
     * Counts active enemies (flag 0x8) of one category.
     */
    public static int countActiveSprites(int kind)
    {
        int count = 0;

        for (int index = 0; index < 16; index++) {
            Enemy sprite = (Enemy) spriteSlots[1 + index];
            if (((sprite.flags & 0x8) != 0) &&
                    (sprite.category == kind)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks up to steps tiles from the start, along moveTable's per-direction step, stopping at
     * the map edge or a tile of kind 1 or 2. Returns the last free tile as x << 16 | y, or -1 when
     * the target lies on the walked line.
     */
    public static int findMoveTarget(int fromX, int fromY, int targetX, int targetY, int dir, int steps)
    {
        int tileY = 0;
        int tileX = 0;
        int clear = 1;

        int bestX = fromX;
        int bestY = fromY;

        byte dx = moveTable[(16 + dir * 6)];
        byte dy = moveTable[(16 + dir * 6 + 1)];

        // The target can only be seen when it shares the walking axis. Otherwise the last free
        // tile is returned.
        if (dx != 0) {
            if (fromY != targetY) {
                clear = 0;
            }
        } else if (fromX != targetX) {
            clear = 0;
        }

        int mapW = Engine.mapInfo[1];
        int mapH = Engine.mapInfo[2];

        for (int step = 0; step < steps; step++) {
            tileX = fromX + dx * step;
            tileY = fromY + dy * step;
            if ((tileX < 0) || (tileY < 0) || (tileX >= mapW) || (tileY >= mapH)) {
                break;
            }
            byte tile = Engine.tileMap[(tileY * mapW + tileX)];

            // tileX and tileY keep the blocking tile, so the span checked below includes it.
            if ((tile & 0x3) == 1 || (tile & 0x3) == 2) {
                break;
            }
            bestX = tileX;
            bestY = tileY;
        }
        if (clear == 0) {
            return (bestX << 16) + (bestY & 0xFFFF);
        }
        // Going in direction 1 from x 2 for 8 steps with no blocking tile ends at x 9, so a target
        // at x 6 on the same row gives -1.
        switch (dir)
        {
            case 0:
                if ((targetY >= tileY) && (targetY <= fromY)) {
                    return -1;
                }
                break;

            case 1:
                if ((targetX >= fromX) && (targetX <= tileX)) {
                    return -1;
                }
                break;

            case 2:
                if ((targetY >= fromY) && (targetY <= tileY)) {
                    return -1;
                }
                break;

            case 3:
                if ((targetX >= tileX) && (targetX <= fromX)) {
                    return -1;
                }
                break;

            default:
                break;
        }
        return (bestX << 16) + (bestY & 0xFFFF);
    }

    /**
     * Returns true when the sprite shares the target's tile, or when any of the width probes
     * beside the sprite sees the target within range tiles. A width of 3 probes offsets -1, 0 and
     * 1.
     */
    public static boolean canMoveTo(Enemy sprite, int width, int range, int dir, int targetX, int targetY)
    {
        if (sprite == null) {
            return false;
        }

        int tileW = Engine.mapInfo[6];
        int tileH = Engine.mapInfo[7];

        int curTileX = (sprite.posX >> 8) / tileW;
        int curTileY = (sprite.posY >> 8) / tileH;
        int destTileX = (targetX >> 8) / tileW;
        int destTileY = (targetY >> 8) / tileH;

        if ((curTileX == destTileX) && (curTileY == destTileY)) {
            return true;
        }
        Engine.worldToScreenX(0, sprite.posX >> 8);
        Engine.worldToScreenY(0, sprite.posY >> 8);

        byte dx = moveTable[(16 + dir * 6)];
        byte dy = moveTable[(16 + dir * 6 + 1)];

        int half = width / 2;

        for (int offset = -half; offset <= half; offset++) {
            int probeX;
            int probeY;
            if (dx != 0) {
                probeX = curTileX + dx;
                probeY = curTileY + offset;
            } else {
                probeX = curTileX + offset;
                probeY = curTileY + dy;
            }
            if (findMoveTarget(probeX, probeY, destTileX, destTileY, dir, range) == -1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks from the sprite, or from an offset start point when sprite is null, until a solid tile
     * (kind 1) or just past a kind 2 tile. It then builds a hit box over the walked strip. With no
     * sprite, the box is checked against the player and an effect may be added.
     */
    public static boolean tryMove(int steps, int fromX, int fromY, int dir, Enemy sprite, int effect, boolean checkOnly, int padding)
    {
        int tileKind = 0;

        int tileW = Engine.mapInfo[6];
        int tileH = Engine.mapInfo[7];

        byte dx = moveTable[(16 + dir * 6)];
        byte dy = moveTable[(16 + dir * 6 + 1)];

        if (sprite == null) {
            // The start is shifted by the per-direction offset at 72 before the tile is taken.
            fromX += offsetTable[(72 + dir * 2 + 0)];
            fromY += offsetTable[(72 + dir * 2 + 1)];
        }

        int tileX = (fromX >> 8) / tileW;
        int tileY = (fromY >> 8) / tileH;
        int count = 0;
        int mapW = Engine.mapInfo[1];
        int mapH = Engine.mapInfo[2];

        int probeX = tileX + dx;
        int probeY = tileY + dy;

        while ((count < steps) &&
                (probeX >= 0) && (probeY >= 0) && (probeX < mapW) && (probeY < mapH))
        {
            tileKind = Engine.tileMap[(probeY * mapW + probeX)] & 0x3;
            if (tileKind == 1) {
                break;
            }
            probeX += dx;
            probeY += dy;
            count++;

            if (tileKind == 2) {
                break;
            }
        }

        if ((count < 0) && (tileKind != 2)) {
            return false;
        }
        // A tile of 12 pixels at tileX 5 with 3 tiles walked right gives count 2 and endX 8 * 12 +
        // 11 = 107, so the strip spans x 60 to 107.
        if ((dx > 0) || (dy > 0)) {
            count--;
        }
        int startX = tileX * tileW;
        int startY = tileY * tileH;
        int endX = (tileX + dx * (count + 1)) * tileW + tileW - 1;
        int endY = (tileY + dy * (count + 1)) * tileH + tileH - 1;

        int boxX, boxY;
        // The box centre in 1/256 pixels sits at the far end of the strip, centred across it.
        if (dx != 0) {
            boxX = endX << 8;
            boxY = endY + startY >> 1 << 8;
        } else {
            boxX = endX + startX >> 1 << 8;
            boxY = endY << 8;
        }

        // Swaps so each start is not above its end for negative directions.
        if (dx < 0) {
            int swap = startX;
            startX = endX;
            endX = swap;
        }
        if (dy < 0) {
            int swap = startY;
            startY = endY;
            endY = swap;
        }

        // Padding widens the strip across the walking direction only.
        if (dx != 0) {
            startY -= padding;
            endY += padding;
        } else {
            startX -= padding;
            endX += padding;
        }
        int offsetBase;

        if (sprite == null) {
            offsetBase = 72;
        } else {
            offsetBase = 80;
        }

        byte ox = offsetTable[(offsetBase + dir * 2 + 0)];
        byte oy = offsetTable[(offsetBase + dir * 2 + 1)];

        int left = startX + ox;
        int top = startY + oy;
        int right = endX + ox;
        int bottom = endY + oy;

        int leftFx = left << 8;
        int topFx = top << 8;
        int rightFx = right << 8;
        int bottomFx = bottom << 8;

        if (sprite == null)
        {
            tileKind = 0;

            player.checkHit(leftFx, topFx, rightFx, bottomFx, null, 1);

            // No effect is added when the box centre lies on the first or last pixel row or column
            // of the map, whose size comes from mapInfo[4] and mapInfo[5].
            if ((tileKind == 0) &&
                    (boxX != (Engine.mapInfo[4] - 1 << 8)) && (boxY != (Engine.mapInfo[5] - 1 << 8)) &&
                    (boxX != 0) && (boxY != 0)) {
                if (effect == 7) {
                    addSlot(boxX >> 8, boxY >> 8, 2, 0, 0, 4, 0);
                } else {
                    int spriteCode = 0;
                    int extraY = 0;
                    int extraX = 0;

                    // Held item 2 leaves effect 190 and item 4 leaves effect 204 at the player's
                    // feet. Other items add nothing.
                    if (saveState[5] == 2)
                        spriteCode = 190;
                    else if (saveState[5] == 4) {
                        spriteCode = 204;
                    }
                    if (spriteCode != 0) {
                        int slotX2;
                        int slotY2;

                        if ((player.direction != 0) && (player.direction != 2)) {
                            slotX2 = boxX >> 8;
                            slotY2 = extraY + ((player.posY >> 8) + player.footY);
                            if (Player.offsetCount(player) > 0) {
                                slotY2 += Player.offsetYAt(player, 0);
                            }
                        }
                        else {
                            slotX2 = player.posX >> 8;
                            slotY2 = (boxY >> 8) + player.footY;
                            if (Player.offsetCount(player) > 0)
                                slotX2 += Player.offsetXAt(player, 0);
                        }
                        addSlot(slotX2, slotY2, 2, spriteCode, 0, 4, 0);
                    }
                }
            }
        }

        return tileKind > 0;
    }

    /**
     * Opens every kind 2 tile in the 3 by 3 block around centerCell. It sets each to kind 0 with
     * the next id, draws tile 44, plays effect 92 there and sets the view's event bit. With mapW
     * 20 and cell 45, it probes 24 to 26, 44 to 46 and 64 to 66.
     */
    public static int castBeam(int viewIndex, int centerCell)
    {
        int mapW = Engine.mapInfo[1];
        int mapH = Engine.mapInfo[2];

        int step = -1;
        int rowStart = -mapW;
        int rowIndex = centerCell / mapW - 1;
        int cellA = 6;

        // A cell in the top row starts at its own row, so nothing above the map is probed.
        if (rowIndex < 0) {
            rowStart += mapW;
            rowIndex++;
        }
        while (rowStart < mapW + 1)
        {
            int cell = centerCell + step + rowStart;
            step++;

            if (step > 2)
            {
                step = -1;
                rowStart += mapW;
                rowIndex++;

                if (rowIndex > mapH) {
                    rowStart = mapW + 1;
                    continue;
                }
                // Three cells a row: the fourth, at step 2, is not probed.
                continue;
            }

            // The row check stops a probe at column 0 or the last column from wrapping into the
            // neighbouring row.
            if ((cell >= 0) && (cell <= mapW * mapH - 1) && (cell / mapW == rowIndex) && ((Engine.tileMap[cell] & 0x3) == 2))
            {
                int iconId;
                switch (Engine.tileMap[cell] >> 2)
                {
                    case 3:
                        iconId = 44;
                        break;

                    case 27:
                        iconId = 44;
                        break;

                    default:
                        iconId = 44;
                        break;
                }

                int cellX = cell % mapW;
                int cellY = cell / mapW;

                Engine.tileMap[cell] = ((byte) ((Engine.tileMap[cell] >> 2) + 1 << 2 | 0));

                Platform.setTile(Engine.layers[0], cellX, cellY, iconId, 0, true);

                // The effect is centred on the cell using 12-pixel cells.
                addSlot(cellX * 12 + cellA, cellY * 12 + cellA, 2, 92, 0, 4, 0);

                // Each view has 23 mapInfo entries, and entry 22 gives its bit in the offsetEvents
                // section, which restartLevel tests to refresh the map.
                if (!Engine.testBits(saveState, Engine.mapInfo[(viewIndex * 23 + 22)], 1, 1, offsetEvents)) {
                    Engine.setBits(saveState, Engine.mapInfo[(viewIndex * 23 + 22)], 1, 1, offsetEvents);
                }
            }
        }
        return 0;
    }

    /**
     * drawNumber with null graphics fills Engine.digitBuffer and returns how many digits it holds.
     * The buffer is then drawn from its last filled index down to 0, 7 pixels apart.
     */
    public static void drawDigits(Graphics graphics, int value, int x, int y)
    {
        int digits = Engine.drawNumber(null, value, 0, 0, 1, false, -2, 0);

        while (--digits >= 0) {
            // Each character code less 48 picks a 6-pixel column of the strip, so '7' starts at x
            // 42.
            Platform.drawRegion(graphics, spriteImages[1], x, y, 20, (Engine.digitBuffer[digits] - 48) * 6, 0, 6, 8, 0);
            x += 7;
        }
    }

    public static void allocSlots(int size)
    {
        slotX = new short[size];
        slotY = new short[size];
        slotData = new int[size];

        clearSlots();
    }

    public static void freeSlots()
    {
        slotX = null;
        slotY = null;
        slotData = null;
    }

    public static void clearSlots()
    {
        slotCount = 0;
        for (int index = 0; index < slotData.length; index++)
            slotData[index] = -1;
    }

    /**
     * Claims a free effect slot and packs frame in bits 0-6, resource in 7-11, animation in 12-20,
     * delay in 21-28 and mode in 29-31. A full pool drops the request.
     */
    public static void addSlot(int x, int y, int resource, int animation, int frame, int mode, int delay)
    {
        if (slotCount >= slotData.length) {
            return;
        }
        int slotIndex = 0;

        for (int index = 0; index < slotData.length; index++) {
            if (slotData[slotIndex] == -1)
                break;
            slotIndex++;
            if (slotIndex >= slotData.length)
                slotIndex = 0;
        }
        slotX[slotIndex] = ((short) x);
        slotY[slotIndex] = ((short) y);
        // Resource 2, animation 92 and mode 4 pack to 0x8005C100.
        slotData[slotIndex] = ((frame & 0x7F) << 0 | (resource & 0x1F) << 7 | (animation & 0x1FF) << 12 | (delay & 0xFF) << 21 | (mode & 0x7) << 29);

        slotCount += 1;
    }

    /**
     * Appends each live slot to drawList, with id slot index + 17 so paintDrawList can tell slots
     * from actors. It stops when drawList is full and returns the new count.
     */
    public static int packSlots(int start)
    {

        for (int index = 0; index < slotData.length; index++) {
            if (slotData[index] != -1) {
                if (start >= drawList.length) {
                    return start;
                }
                drawList[(start++)] = ((slotX[index] & 0x7FF) << 7 | (slotY[index] & 0x7FF) << 18 | (index + 17 & 0x7F) << 0 | (slotData[index] >> 29 & 0x7 & 0x7) << 29);
            }
        }

        return start;
    }

    /**
     * Advances every live effect slot by one tick.
     */
    public static void updateSlots()
    {
        for (int index = 0; index < slotData.length; index++) {
            int data = slotData[index];

            if (data != -1) {
                int slotKind = data >> 7 & 0x1F;
                int slotPos = data >> 0 & 0x7F;
                int slotLen = data >> 12 & 0x1FF;
                int slotFlags = data >> 29 & 0x7;
                int slotFrame = data >> 21 & 0xFF;

                // Mode bit 0x4 holds each frame for the frame delay, counting ticks in bits 21-28
                // before moving on.
                if ((slotFlags & 0x4) != 0) {
                    int frames = Engine.frameDelay(slotPos, slotLen, (byte[]) Engine.getResource(resourceSlots[slotKind]));

                    if (frames != -1 && ++slotFrame < frames) {
                        slotData[index] &= 0xe01fffff;
                        slotData[index] |= (slotFrame & 0xFF) << 21;
                        continue;
                    }
                }
                slotPos++;
                if (slotPos >= Engine.animationLength(slotLen, (byte[]) Engine.getResource(resourceSlots[slotKind]))) {
                    // At the end of the animation, mode bit 0x2 loops back to frame 0. Otherwise
                    // the slot is freed.
                    if ((slotFlags & 0x2) == 0) {
                        slotData[index] = -1;
                        slotCount -= 1;
                        continue;
                    }
                    slotPos = 0;
                }
                // The next frame starts its own hold count.
                slotData[index] &= ~0x7F & 0xe01fffff;
                slotData[index] |= (slotPos & 0x7F) << 0;
            }
        }
    }

    /**
     * x and y are world pixels, converted to the screen for view 0.
     */
    public static void drawSlot(Graphics graphics, int index, int x, int y)
    {
        int data = slotData[index];
        if (data == -1) {
            return;
        }
        int slotPos = data >> 0 & 0x7F;
        int slotKind = data >> 7 & 0x1F;
        int slotLen = data >> 12 & 0x1FF;

        Engine.drawAnimation(graphics, Engine.worldToScreenX(0, x), Engine.worldToScreenY(0, y), slotLen, slotPos, -1, true, 0, (byte[]) Engine.getResource(resourceSlots[slotKind]));
    }

    public static void loadMainResources()
    {
        loadResources();
        visibleRows = 1;
    }

    public static void releaseMainResources()
    {
        unloadResources();
        moveCache = null;
    }

    /**
     * Prepares a new game session. phase 0 makes updateGame start loading.
     */
    public static void resetGameState()
    {
        pendingScript = -1;
        player = null;
        Engine.loadText(242);
        fontChars = Engine.textChars;
        fontWidths = Engine.textOffsets;
        GameMidlet.stateFlags &= ~0x4000;

        cursorIndex = 0;
        initialMenu = 1;
        // 1027 is 0x403: 0x1 clears held keys at restart, 0x2 is set, and 0x400 asks paintGame for
        // a full repaint.
        gameFlags = 1027;
        gameState = 0;

        phase = 0;
        drawCount = 0;
        shownCount = -1;
    }

    public static void shutdown()
    {
        unloadAll(true);

        releaseTables();
        player = null;
        fontChars = null;
        fontWidths = null;
    }

    /**
     * Drops per-level drawing state and sprites, then writes the save if a rewrite is pending.
     * Returns true when it wrote.
     */
    public static boolean unloadAll(boolean releaseAll)
    {
        drawList = null;
        Engine.clearCache();
        releaseSprites(releaseAll);

        if (overlayImage != null) {
            Platform.freeImage(overlayImage);
            overlayImage = null;
        }
        gameFlags |= 0x400;

        return processPendingReset();
    }

    public static boolean processPendingReset()
    {
        if ((gameFlags & 0x8000) != 0) {
            gameFlags &= ~0x8000;
            rewriteSave();
            return true;
        }
        return false;
    }

    /**
     * Asks for a level change. Flags 0x800 requires gameFlags 0x80000, or it returns true with
     * nothing changed. The level id is remapped by story table 7, and bits 9-10 are kept as a
     * mode, so 0x405 gives cursorIndex 5 | 0x400 when no remap applies.
     */
    public static boolean applyStateFlags(int flags)
    {
        boolean hasFlag = (flags & 0x800) != 0;
        int mode = flags >> 9 & 0x3;

        if (hasFlag) {
            if ((gameFlags & 0x80000) == 0) {
                return true;
            }
            gameFlags |= 0x2000000;
        }
        else {
            gameFlags &= 0xfdffffff;
        }

        int resolved = lookupResult(7, flags & 0x1FF);
        if (resolved >= 0)
            cursorIndex = resolved;
        else {
            cursorIndex = flags & 0x1FF;
        }
        cursorIndex |= (mode & 0x3) << 9;

        // Sets 0x8, which makes updateGame switch to gameState 7, and 0x400 for a full repaint.
        gameFlags |= 0x408;
        gameFlags &= ~0x83000;
        player.flags &= ~0x10;

        return false;
    }

    /**
     * Builds the level named by save byte 6: story events, map loading, viewport and camera, then
     * the step's flags. A level of -1 does nothing.
     */
    public static void setupLevel()
    {
        if (getLevel(6) == -1) {
            return;
        }
        clearSlots();
        // Clears gameFlags 0x4000000, 0x80000, 0x800 and 0x200.
        gameFlags &= 0xfbf7f5ff;

        applyEvent(3, getLevel(6));

        applyEvent(4, getLevel(7));

        saveState[9] = 0;
        // The first visit to a level sets its bit in the offsetCounters section and adds 1 to
        // progress byte 4, which the slot list shows as a percentage.
        if (!Engine.testBits(saveState, getLevel(6) - 134, 0, 1, offsetCounters)) {
            Engine.setBits(saveState, getLevel(6) - 134, 0, 1, offsetCounters);
            saveState[4]++;
        }

        // loadMapStep is called until it returns false.
        while (Engine.loadMapStep(getLevel(6), -1, itemTable[(saveState[8] * 8 + 4)], -1)) {
        }
        backgroundColor = Engine.backgroundColor;

        int viewW = Engine.width;
        int viewH = Engine.height;
        int i = 0;

        // The viewport is clamped to the map size and centred. A 240 by 320 screen with a 192 by
        // 288 map gives 192 by 288 at (24, 16).
        if (viewH > Engine.mapInfo[(i + 5)]) {
            viewH = Engine.mapInfo[(i + 5)];
        }
        if (viewW > Engine.mapInfo[(i + 4)]) {
            viewW = Engine.mapInfo[(i + 4)];
        }
        Engine.setViewport(Engine.width - viewW >> 1, Engine.height - viewH >> 1, viewW, viewH);

        if (Engine.viewCount > 1) {
            // With two views, the secondary view gets the height left over after the main view's
            // map height.
            Engine.setupView(Engine.secondaryView, viewW, viewH - Engine.mapInfo[(23 * Engine.mainView + 5)], true);

            viewH = Engine.mapInfo[(23 * Engine.mainView + 5)];
        }
        Engine.setupView(Engine.mainView, viewW, viewH, true);

        Engine.initCamera(0);

        applyLevelFlags();
    }

    public static void applyLevelFlags()
    {
        scriptDelay = 0;

        if (Engine.entryEvent == -1)
            pendingScript = -1;
        else {
            // Entry events map to script ids from 239. A script whose bit at offsetItems is set has
            // already run and is dropped.
            pendingScript = (Engine.entryEvent + 239);
        }
        int lookup = lookupResult(0, pendingScript);

        if ((lookup == -2) ||
                (Engine.testBits(saveState, pendingScript - 239, 0, 1, offsetItems))) {
            pendingScript = -1;
        }
        else if (lookup > -1) {
            pendingScript = lookup;
        }
        // Track -2 silences the level. Any id from -1 up replaces nothing or sets the track, and
        // story table 8 may remap it.
        short track = itemTable[(saveState[8] * 8 + 5)];
        if (track > -1)
            Engine.musicTrack = track;
        else if (track == -2) {
            Engine.musicTrack = -1;
        }
        int trackLookup = lookupResult(8, Engine.musicTrack);
        if (trackLookup > -1)
            Engine.musicTrack = trackLookup;
        else if (trackLookup == -2) {
            Engine.musicTrack = -1;
        }
        short flagWord = itemTable[(saveState[8] * 8 + 3)];
        // Flag 0x200 resets the held item in save byte 5, 0x800 toggles player flag 0x10000, 0x400
        // refills health.
        if ((flagWord & 0x200) != 0) {
            saveState[5] = 0;
            player.heldItem = saveState[5];
        }
        if ((flagWord & 0x800) != 0) {
            player.flags = (player.flags | 0x10000);
        } else {
            player.flags = (player.flags & ~0x10000);
        }
        // Flag 0x1000 always restarts the timer, and 0x2000 only when it is not running. 880 shows
        // as 55.
        if ((flagWord & 0x1000) != 0) {
            timer = 880;
        }
        if (((flagWord & 0x2000) != 0) && (timer == 0)) {
            timer = 880;
        }
        if ((flagWord & 0x400) != 0) {
            Engine.setShort(saveState, 2, ((short) player.maxHealth));
            player.refreshStats();
            saveState[5] = 0;
            player.heldItem = saveState[5];
        }
    }

    /**
     * Creates the player in slot 0 with the first loaded resource and the held item from save byte
     * 5.
     */
    public static void spawnPlayer()
    {
        spriteSlots[0] = new Player();

        setSpriteImage(0, 0, resourceSlots[0]);

        playerStats[0] = 0;
        playerStats[1] = 0;
        spriteSlots[0].init(playerStats);
        player = (Player) spriteSlots[0];
        player.reset();

        gameFlags |= 2;

        player.heldItem = saveState[5];

        timer = 0;
    }

    public static void drawShownCount(Graphics graphics)
    {
        // The position is converted from pixels to the screen and offset by 4 pixels right and 6
        // pixels up.
        drawDigits(graphics, shownCount, Engine.originX + cameraX + (Engine.fixedToScreenX(0,
                (shownCountPos >> 16 << 8) + 1024) >> 8), Engine.originY + cameraY + (Engine.fixedToScreenY(0,
                ((shownCountPos & 0xFFFF) << 8) - 1536) >> 8));
    }

    /**
     * Draws a 37 by 16 box centred on the screen and the value divided by 16, so 880 shows as 55.
     */
    public static void drawTimer(Graphics graphics, int value, int x, int y)
    {
        Platform.setColor(graphics, 0);
        Platform.fillRect(graphics, Engine.originX + (Engine.width >> 1) - 18, Engine.originY + y, 37, 16);

        // The fill above clears the frame, so it is drawn on every call.
        int left = Engine.originX + (Engine.width >> 1) - 17;
        int top = Engine.originY + y;
        int right = left + 35;
        int bottom = top + 14;

        Platform.setColor(graphics, 16711680);
        Platform.drawLine(graphics, left, top, right, top);
        Platform.drawLine(graphics, left, top, left, bottom);
        Platform.drawLine(graphics, right, top, right, bottom);
        Platform.drawLine(graphics, left, bottom, right, bottom);

        shownTimer = value / 16;
        y += 2;
        Engine.drawNumber(graphics, value / 16, x + 5, y, 2, false, -1, 0);
    }

    /**
     * Splits seconds into hours, minutes and seconds as the flags ask. 3725 with hours and minutes
     * draws 1, 'h', then 2.
     */
    public static void drawTime(Graphics graphics, int seconds, int x, int y, boolean showHours, boolean showMinutes, boolean showSeconds, boolean showColon)
    {
        if (showHours) {
            x = Engine.drawNumber(graphics, seconds / 3600, x, y, 2, false, -1, 0);
            if (showMinutes) {
                x = Engine.drawChar(graphics, 'h', x, y, 0, -1);
            }
            seconds -= seconds / 3600 * 3600;
        }

        if (showMinutes) {
            x = Engine.drawNumber(graphics, seconds / 60, x, y, 2, false, -1, 0);
            if (showSeconds) {
                x = Engine.drawChar(graphics, ':', x, y, 0, -1);
            }
            seconds -= seconds / 60 * 60;
        }

        if (showSeconds) {
            int endX = Engine.drawNumber(graphics, seconds, x, y, 2, false, -1, 0);
            if (showColon)
                Engine.drawChar(graphics, ':', endX, y, 0, -1);
        }
    }

    /**
     * Starts play on a freshly loaded level. It sets gameState 1, which updateLevelState may
     * change to 9 or 10, syncs sprites and music, and redraws opened tiles.
     */
    public static void restartLevel()
    {
        actionCounter = 0;
        gameFlags &= ~0x400004;
        gameFlags |= 2;

        // 51 entries hold the player, 16 enemies and up to 30 effect slots.
        drawList = new int[51];
        drawCount = 0;

        player.start();
        updateSprites();
        gameState = 1;
        shownCount = -1;

        updateLevelState();

        clearSlots();

        if ((gameFlags & 0x1) != 0)
            Engine.keyState = 0;
        gameFlags &= ~1;

        if (Engine.musicTrack != -1) {
            queueMusic(Engine.musicTrack, 2);
        }
        else {
            resetMusic();
        }
        if ((gameFlags & 0x1000) != 0) {
            // gameFlags 0x1000, set when a defeated unit is skipped or onSpriteHit marks one,
            // opens the map's kind 2 tiles.
            refreshMap();

            gameFlags |= 0x80000;
        }

        if (Engine.testBits(saveState, Engine.mapInfo[22], 1, 1, offsetEvents))
            refreshMap();
    }

    /**
     * Routes one pending key to the running script, to the panel, or to play.
     */
    public static void handleMessage()
    {
        if (!Engine.keyPending)
            return;
        Engine.keyPending = false;

        if ((gameFlags & 0x80) != 0) {
            Engine.handleScriptKey(Engine.keyCode);
        }
        else if (gameState == 11) {
            handleCommand(Engine.keyCode, false);
        }
        else if ((gameState == 1) || (gameState == 10))
        {
            // -1 or '0' opens the panel (gameState 11) unless the player is in state 3. Steps
            // flagged 0x200 queue script 257 instead.
            if (((Engine.keyCode == -1) || (Engine.keyCode == Canvas.KEY_NUM0)) &&
                    (gameState != 9) && (Engine.inputMode != 2))
            {
                int playerState = player.state;

                if (playerState != 3)
                {
                    if (((itemTable[(saveState[8] * 8 + 3)] & 0x200) != 0) && ((gameFlags & 0x80) == 0)) {
                        scriptDelay = 0;
                        pendingScript = 257;
                        return;
                    }
                    menuCursorState = 0;
                    gameState = 11;
                    inputFlags = 0;
                    return;
                }
            }

            // The action also needs gameFlags 0x200000, which paintGame sets on a full repaint and
            // finishScript clears.
            if ((Engine.keyCode == Canvas.FIRE) && (Engine.actionTarget != -1) &&
                    ((gameFlags & 0x80) == 0) &&
                    ((gameFlags & 0x200000) != 0) && (repeatDelay <= 0) &&
                    (pendingScript == -1)) {
                scriptDelay = 0;
                // The low 12 bits of the action target become a script id from 239. Used or blocked
                // ids are dropped.
                pendingScript = (239 + ((Engine.actionTarget & 0xFFFF) >> 0 & 0xFFF));
                int lookup = lookupResult(0, pendingScript);

                if ((lookup == -2) ||
                        (Engine.testBits(saveState, pendingScript - 239, 0, 1, offsetItems)))
                    pendingScript = -1;
                else if (lookup > -1)
                    pendingScript = lookup;
            }
        }
    }

    /**
     * One tick of the game. It handles music retries, play time, keys and scripts, then runs the
     * current gameState. Returns true when loading ran or the state changed hands.
     */
    public static boolean updateGame()
    {
        // Music is retried unless both gameFlags 0x800 and 0x1000 are set.
        if (((GameMidlet.stateFlags & 0x10000) != 0) &&
                ((gameFlags & 0x1800) != 6144) &&
                (queueMusic(Engine.musicTrack, 6))) {
            GameMidlet.stateFlags &= ~0x10000;
        }
        // Adds 1 to the play-time counter at save byte 27 every 16th tick.
        if (Engine.tick % 16 == 0) {
            int counter = Engine.getInt(saveState, 27);
            counter++;
            Engine.setInt(saveState, 27, counter);
        }

        handleMessage();

        if ((gameFlags & 0x80) != 0) {
            // A false result leaves the script running, with scriptState 31 and 33 routed to map
            // items and item-use steps. True ends it.
            if (!Engine.updateScript()) {
                Engine.setText(fontChars, fontWidths);
                if (Engine.scriptState == 31) {
                    useMapItem();
                    Engine.scriptState = 34;
                } else if (Engine.scriptState == 33) {
                    runItemUseStep(Engine.scriptId, (Engine.scriptArgs >> 8) & 0xFF, (Engine.scriptArgs) & 0xff, ((Engine.scriptArgs >> 16) & 0xFF) == 0);
                }
            }
            else
            {
                finishScript(true);
            }
        }

        // While a script runs, the world updates only on frames where paintGame has set
        // Engine.frameFlags bit 0.
        if (((gameFlags & 0x80) == 0) ||
                (((gameFlags & 0x80) != 0) && ((Engine.frameFlags & 0x1) != 0))) {
            switch (gameState)
            {
                case 0:
                    runPhase();
                    return true;

                case 1:
                case 10:
                    break;

                case 4:
                    // The finish is kept in the slot: byte 32 restarts it on its next load, bit 2
                    // of byte 31 marks it and bit 4 a second finish. shutdown writes the slot.
                    saveState[31] |= (saveState[31] & 2) << 1 | 2;
                    saveState[32] = 1;
                    gameFlags |= 0x8000;
                    GameMidlet.nextScene = 7;
                    GameMidlet.stateFlags |= 0x400a;
                    shutdown();
                    return true;

                // Reloads the slot from the record but keeps the current play time, then loads
                // again from phase 1.
                case 5:
                {
                    unloadAll(false);
                    int playTime = Engine.getInt(saveState, 27);

                    saveSlot(savedSlot, 0);
                    Engine.setInt(saveState, 27, playTime);
                    resetLevelCounters();

                    player.reset();

                    setPhase(1);
                    gameState = 0;
                    gameFlags &= ~0x10;
                    return true;
                }

                // The current level becomes the previous one, and the target comes from
                // cursorIndex.
                case 7:
                    gameFlags &= ~8;
                    unloadAll(false);

                    setLevel(7, getLevel(6));
                    setLevel(6, cursorIndex & 0x1FF);

                    setPhase(1);
                    gameState = 0;
                    return true;

                case 8:
                    // Writes the save if a rewrite is pending, then ends the session for scene 2.
                    processPendingReset();
                    GameMidlet.nextScene = 2;
                    GameMidlet.stateFlags |= 0xa;
                    shutdown();
                    return true;

                case 9:
                    gameFlags |= 0x40000;
                    break;

                case 11:
                    // The panel reads direction keys from Engine.keyState and handles one per
                    // tick, up first.
                    if (repeatDelay > 0) {
                        repeatDelay -= 1;
                    }
                    if ((Engine.keyState & 0x2) != 0) {
                        handleCommand(Canvas.UP, true);
                        return false;
                    }
                    if ((Engine.keyState & 0x4) != 0) {
                        handleCommand(Canvas.DOWN, true);
                        return false;
                    }
                    if ((Engine.keyState & 0x8) != 0) {
                        handleCommand(Canvas.LEFT, true);
                        return false;
                    }
                    if ((Engine.keyState & 0x10) != 0)
                        handleCommand(Canvas.RIGHT, true);
                    return false;

                default:
                    return false;
            }

            // gameFlags 0x4 freezes the whole world update.
            if ((gameFlags & 4) == 0)
            {
                if (repeatDelay > 0) {
                    repeatDelay--;
                }
                updateSlots();
                scriptDelay -= 1;
                if (scriptDelay <= 0) {
                    scriptDelay = 0;
                    // A pending script waits until flags 0x2 and 0x200 are both clear.
                    if ((gameFlags & 0x202) == 0)
                        flushPendingScript();
                }
                if ((gameFlags & 0x80) != 0) {
                    return false;
                }
                if ((gameFlags & 0x10) != 0) {
                    pauseTimer -= 1;
                    if (pauseTimer == 0) {
                        pauseTimer = 0;

                        setPaused(false, 0, false);
                    }
                }
                drawCount = 0;
                if ((gameFlags & 0x4) == 0)
                    player.control();
                player.move(false);
                player.screenX = Engine.fixedToScreenX(0, player.posX);
                player.screenY = Engine.fixedToScreenY(0, player.posY);

                drawList[(drawCount++)] = ((player.posX >> 8 & 0x7FF) << 7 | (player.posY >> 8 & 0x7FF) << 18 | (player.slotId & 0x7F) << 0);
                // Save byte 9 is cleared before the enemies update, so only this tick's updates
                // can set it.
                saveState[9] = 0;

                for (int index = 0; index < 16; index++) {
                    Enemy sprite = (Enemy) spriteSlots[1 + index];
                    if ((sprite.flags & 0x8) != 0) {
                        sprite.update();
                        if ((sprite.flags & 0x8) != 0) {
                            sprite.screenX = Engine.fixedToScreenX(0, sprite.posX);
                            sprite.screenY = Engine.fixedToScreenY(0, sprite.posY);

                            // Enemies at depth 1024 or more skip the sorted list, and paintGame
                            // draws them over it.
                            if (sprite.depth < 1024) {
                                drawList[(drawCount++)] = ((sprite.posX >> 8 & 0x7FF) << 7 | (sprite.posY >> 8 & 0x7FF) << 18 | (sprite.slotId & 0x7F) << 0);
                            }
                        }
                    }
                }
                // In gameState 10 the level's story event fires once byte 9 equals the value from
                // table 6.
                if (gameState == 10) {
                    int itemId = getLevel(6);
                    int lookup = lookupResult(6, itemId);

                    if (saveState[9] == lookup) {
                        applyEvent(6, itemId);
                        updateSpriteVisibility();
                        updateLevelState();
                    }
                }
                gameFlags |= 0x40;

                // The level change that applyStateFlags asked for takes effect on the next tick.
                if ((gameFlags & 0x8) != 0)
                    gameState = 7;
            }
        }
        return false;
    }

    /**
     * Sets the held item, current level and previous level from the current story step's row.
     */
    public static void resetLevelCounters()
    {
        saveState[5] = 0;

        setLevel(6, itemTable[(saveState[8] * 8 + 6)]);
        setLevel(7, itemTable[(saveState[8] * 8 + 7)]);
    }

    /**
     * Draws the play field, the panel or the script layer for the current state.
     */
    public static void paintGame(Graphics graphics)
    {
        Engine.setText(fontChars, fontWidths);

        if ((gameFlags & 0x400) != 0) {
            // A full repaint clears to the level colour and enables the action key through
            // 0x200000.
            gameFlags &= ~0x400;
            Platform.setColor(graphics, backgroundColor);
            Platform.fillRect(graphics, Engine.originX, Engine.originY, Engine.width, Engine.height);

            gameFlags |= 0x200000;
        }

        if ((gameFlags & 0x80) != 0) {
            // Lets updateGame run one world step after this paint while a script is active.
            Engine.frameFlags |= 1;
        }

        if (((gameState == 1) || (gameState == 9) || (gameState == 10)) && ((gameFlags & 0x40) != 0))
        {
            // gameFlags 0x4000000 shows only the first draw entry, on a cleared screen.
            if ((gameFlags & 0x4000000) == 0) {
                Engine.drawMap(0, graphics, cameraX, cameraY, false);

                drawCount = packSlots(drawCount);
                paintDrawList(graphics, drawCount);

                if ((gameFlags & 0x4000000) == 0) {
                    for (int index = 0; index < 16; index++) {
                        Enemy sprite = (Enemy) spriteSlots[1 + index];
                        if (((sprite.flags & 0x8) != 0) &&
                                (sprite.depth >= 1024)) {
                            sprite.paint(graphics);
                        }
                    }

                }

                if (shownCount != -1) {
                    drawShownCount(graphics);
                }

                // The shake offsets are used by the next frame's drawMap, so each shake lasts one
                // frame.
                cameraY = 0;
                cameraX = 0;

                if ((lastRowIndex & 0x10) != 0) {
                    scrollCamera();
                }

                Engine.drawOverlay(graphics, backgroundColor);

                if ((gameFlags & 0x1000000) != 0) {
                    gameFlags &= 0xfeffffff;

                    Platform.setColor(graphics, backgroundColor);
                    Platform.fillRect(graphics, Engine.originX, Engine.originY, Engine.width, Engine.height);
                }

                // The timer shows only on story steps with flag 0x2000.
                if ((itemTable[(saveState[8] * 8 + 3)] & 0x2000) != 0) {
                    drawTimer(graphics, timer, (Engine.width >> 1) - 10, Engine.timerY);
                }

                gameFlags &= ~2;
            } else {
                Platform.setColor(graphics, backgroundColor);
                Platform.fillRect(graphics, Engine.originX, Engine.originY, Engine.width, Engine.height);

                paintDrawList(graphics, 1);
            }
        } else if (gameState == 11) {
            if ((GameMidlet.stateFlags & 0x80000) != 0) {
                inputFlags = 0;
            }
            if (((gameFlags & 0x80) == 0) || ((GameMidlet.stateFlags & 0x80000) != 0)) {
                paintPanel(graphics);
            }
            gameFlags &= ~2;
        }

        if ((gameFlags & 0x80) != 0) {
            Engine.drawScript(graphics, Engine.tick, 0, Engine.height - Engine.bottomMargin, 0);
            Engine.setText(fontChars, fontWidths);

            paintNotice(graphics);
        }
    }

    /**
     * Effect slots with mode 1 sort as if at y 1025. Everything else sorts by its y, so lower
     * entries paint later and appear in front.
     */
    public static int sortKey(int value)
    {
        if (((value >> 0 & 0x7F) >= 17) && ((value >> 0 & 0x7F) < 47) && (value >> 29 & 0x7) == 1)
        {
            return 1025;
        }
        return value >> 18 & 0x7FF;
    }

    // Sorts the draw list by depth and paints actors and effect slots in that order.
    public static void paintDrawList(Graphics graphics, int count)
    {
        int total = count;

        // Exchange sort of at most 51 entries, ascending by sortKey.
        for (int i = 0; i < total - 1; i++)
            for (int j = i + 1; j < total; j++) {
                int a = drawList[i];
                int b = drawList[j];

                if (sortKey(a) > sortKey(b)) {
                    drawList[i] = b;
                    drawList[j] = a;
                }
            }
        for (int i = 0; i < total; i++) {
            int entry = drawList[i];
            int kind = entry >> 0 & 0x7F;
            int posX = entry >> 7 & 0x7FF;
            int posY = entry >> 18 & 0x7FF;

            // Ids 0 to 16 are actors, 17 to 46 effect slots, and any higher id is skipped.
            if (kind < 17)
                spriteSlots[kind].paint(graphics);
            else if (kind < 47)
                drawSlot(graphics, kind - 17, posX, posY);
        }
    }

    /**
     * Options page of the panel. Row 1 is the sound row, whose arrows are drawn only while it has
     * the focus.
     */
    public static void paintOptions(Graphics graphics, int panelWidth)
    {
        int focus = (menuCursorState & 0xFF) >> 0;

        int widthA = Engine.textWidth(0, 46);
        int widthB = Engine.textWidth(0, 47);

        int maxWidth = 0;
        if (widthA > maxWidth) {
            maxWidth = widthA;
        }
        if (widthB > maxWidth) {
            maxWidth = widthB;
        }
        int totalWidth = maxWidth + Math.max(Engine.textWidth(0, 44), Engine.textWidth(0, 45)) + Engine.drawChar(null, '\u00b3', 0, 0, 0, -1) + 10 + 12;
        int left = Engine.width - totalWidth >> 1;
        int rowSpacing = 15;
        // On a 320-pixel screen, (320 - 28 + 56) / 2 - 10 gives a row top of 164.
        int bottom = Engine.height - 2 - 26;
        bottom += 56;

        int top = bottom >> 1;
        top -= 10;
        int x = left;
        int rows = visibleRows;
        // One visible row is drawn as 2: 26 + 24 * 2 = 74 pixels tall.
        if (rows == 1) {
            rows++;
        }
        int boxHeight = 26 + 24 * rows;

        Platform.setColor(graphics, 0);
        Platform.fillRect(graphics, Engine.originX + 1, Engine.originY + 1 + 55, panelWidth, boxHeight);

        Engine.drawText(graphics, 46, x, top, 0, 0, 0, 0);

        // Unfocused arrows are only measured, with null graphics, which keeps the value text in
        // place.
        int labelEnd = Engine.drawChar(focus == 1 ? graphics : null, '\u00b3', x + (maxWidth + 10), top, 0, -1);
        labelEnd += 4;
        int valueX = Engine.drawText(graphics, !Platform.isMuted() ? 44 : 45, labelEnd, top, 65536, 0, 0, 0);
        valueX += 4;
        Engine.drawChar(focus == 1 ? graphics : null, '\u00b1', valueX, top, 0, -1);
    }

    /**
     * Draws the panel, repainting only parts whose inputFlags bit is clear: 0x4 frame, 0x8 header,
     * 0x10 held item, 0x20 usable item, 0x40 tabs, 0x80 list, 0x100 footer. Bits 1 and 2 show the
     * success or failure box.
     */
    public static void paintPanel(Graphics graphics) {
        int hit = 0;
        int rowHeight = Engine.lineHeight(0);

        // On first use, counts the tab ids at offsetTable[123] until a negative one, at most 6,
        // and stores the count as both tab count and focus limit. Five tabs give 0x8050500.
        if ((menuCursorState & 0x8000000) == 0) {
            int count;
            for (count = 0; (count < 6) && (offsetTable[(123 + count)] >= 0); count++) {
            }
            menuCursorState = (0x8000000 | count << 16 | count << 8);
        }
        int tabCount = (menuCursorState & 0xF0000) >> 16;
        int cursorRow = (menuCursorState & 0xF00000) >> 20;
        int focusLimit = (menuCursorState & 0xFF00) >> 8;
        int focus = (menuCursorState & 0xFF) >> 0;

        int x = Engine.originX + 1;
        int y = Engine.originY + 1;
        int right = Engine.width - 2;
        int bottom = Engine.height - 2;

        if ((inputFlags & 0x4) == 0) {
            inputFlags |= 4;
            Platform.setColor(graphics, 16711680);
            Platform.fillRect(graphics, Engine.originX, Engine.originY, Engine.width, Engine.height);
            Platform.setColor(graphics, 9043968);
            Platform.fillRect(graphics, x, y, right - 1, bottom - 1);
        }

        if ((inputFlags & 0x8) == 0) {
            inputFlags |= 8;
            Platform.setColor(graphics, 16711680);
            Platform.fillRect(graphics, x, y, right - 50, 55);
            Platform.setColor(graphics, 9043968);
            Platform.fillRect(graphics, x, y, right - 50, 54);
        }

        y += 2;

        // The portrait is drawn on 15 of every 16 ticks, and the 16th shows a health-coloured
        // frame instead, so it blinks.
        if (Engine.tick % 16 != 0)
        {
            int w1 = 41;
            int h1 = 41;
            x++;
            y++;
            Platform.setColor(graphics, 9043968);
            Platform.fillRect(graphics, x, y, w1, h1);
            x--;
            y--;

            Engine.drawAnimation(graphics, x - Engine.originX + 20, y - Engine.originY + 31, 663, 0, -1, true, 0, (byte[]) Engine.getResource(resourceSlots[0]));

            Engine.drawAnimation(graphics, x - Engine.originX + 20, y - Engine.originY + 21, 220, 0, -1, true, 0, (byte[]) Engine.getResource(resourceSlots[0]));
        }

        short healthNow = Engine.getShort(saveState, 2);
        int healthColor;
        // The health colour has three steps: full, above half, and half or less.
        if (healthNow == player.maxHealth)
            healthColor = 65280;
        else if (healthNow > player.maxHealth >> 1)
            healthColor = 16776960;
        else {
            healthColor = 16711680;
        }

        if (Engine.tick % 16 == 0)
        {
            int w2 = 40;
            int h2 = 40;
            x++;
            y++;
            Platform.setColor(graphics, healthColor);
            Platform.drawRect(graphics, x, y, w2, h2);
            x--;
            y--;
        }

        int localX = x - Engine.originX;
        int localY = y - Engine.originY;

        if ((inputFlags & 0x10) == 0) {
            inputFlags |= 0x10;
            Engine.drawText(graphics, 36, localX + 46, localY, 0, 0, 0, 0);
            Engine.drawAnimation(graphics, localX + 50, localY + 14, 98, saveState[5], -1, true, 0, (byte[]) Engine.getResource(resourceSlots[1]));
        }

        if ((inputFlags & 0x20) == 0) {
            inputFlags |= 0x20;

            // Values below 8 in byte 25 become 15, the value useItem treats as no quick item.
            if (saveState[25] < 8) {
                saveState[25] = 15;
            }
            Engine.drawAnimation(graphics, localX + 50, localY + 14 + 12, 98, saveState[25], -1, true, 0, (byte[]) Engine.getResource(resourceSlots[1]));
        }

        if ((inputFlags & 0x40) == 0) {
            inputFlags |= 0x40;
            int listX = 1 + (right - 50);
            int listY = 1;
            int rowStep = rowHeight - 4;
            Platform.setColor(graphics, 16711680);
            Platform.fillRect(graphics, Engine.originX + listX, Engine.originY + listY, 50, 55);
            Platform.setColor(graphics, 4210752);
            Platform.fillRect(graphics, Engine.originX + listX + 1, Engine.originY + listY, 49, 54);
            int row = 0;
            // Each tab row is rowHeight less 4 pixels tall. The cursor row is highlighted and gets
            // an arrow while the list is closed.
            while (row < tabCount) {
                if (row == cursorRow) {
                    Platform.setColor(graphics, 16711680);
                    Platform.fillRect(graphics, Engine.originX + listX + 1, Engine.originY + listY, 49, rowStep);
                    if ((menuCursorState & 0x10000000) == 0) {
                        Engine.drawAnimation(graphics, listX + 1, listY + 1, 0, 0, -1, true, 0, (byte[]) Engine.getResource(resourceSlots[1]));
                    }
                }
                Engine.drawText(graphics, 0 + offsetTable[(123 + row)], listX + 10, listY - 2, 0, 0, 0, 0);
                row++;
                listY += rowStep;
            }
        }

        int panelX = Engine.originX + 1;

        if ((inputFlags & 0x80) == 0) {
            inputFlags |= 0x80;

            int panelY = Engine.originY + 1 + 55;
            int hudWidth = Engine.textWidth(0, 38) + 30 + 12;
            int scrollPos = (menuCursorState & 0x10000000) != 0 ? listScroll : 0;
            Platform.setColor(graphics, 0);
            Platform.fillRect(graphics, panelX, panelY, right, bottom - 55 - 26 - 12 + 24 + 4 - 1);

            // The visible window holds visibleRows rows and never scrolls past item 14.
            if (scrollPos >= 15 - visibleRows) {
                scrollPos = 15 - visibleRows;
            }
            // Tabs 0 to 2 list items 0 to 14. Items 0 to 7 are owned by bit in byte 0 and show
            // only on tab 0, items 8 to 10 by count in bytes 18 to 20 on tabs 0 and 1, and items
            // 11 to 14 by count in bytes 21 to 24 on tab 2.
            if ((cursorRow == 0) || (cursorRow == 1) || (cursorRow == 2)) {
                int drawnRows = 0;
                int remaining = visibleRows;

                for (int slot = scrollPos; slot < 15 && drawnRows < visibleRows; slot++) {
                    int owned;
                    if (slot < 8) {
                        if (cursorRow == 0)
                            owned = (saveState[0] & 1 << slot) != 0 ? 1 : 0;
                        else
                            owned = 0;
                    }
                    else if (10 + slot >= 21)
                    {
                        if (cursorRow == 2)
                            owned = saveState[(10 + slot)] != 0 ? 1 : 0;
                        else
                            owned = 0;
                    }
                    else if ((cursorRow != 0) && (cursorRow != 1))
                        owned = 0;
                    else {
                        owned = saveState[(10 + slot)] != 0 ? 1 : 0;
                    }
                    if (owned != 0) {
                        // Once remaining runs out inside a list, rows other than the focused one
                        // are passed over without drawing, and the focused row gives one back to
                        // remaining.
                        if ((--remaining <= 0) && (slot != focus) && ((menuCursorState & 0x10000000) != 0)) {
                            remaining++;
                        }
                        else
                        {
                            if ((slot == focus) &&
                                    ((menuCursorState & 0x10000000) != 0)) {
                                remaining++;
                                hit = 1;
                                Platform.setColor(graphics, 16711680);
                                Platform.fillRect(graphics, panelX, panelY, right, 24);
                                Platform.setColor(graphics, 16711680);
                                Platform.drawLine(graphics, panelX, panelY, panelX + right, panelY);
                                Platform.drawLine(graphics, panelX, panelY + 24 - 1, panelX + right, panelY + 24 - 1);

                                // Up and down arrows appear when another owned item exists before
                                // or after the focus.
                                if (focus > nextFocus(focus, focusLimit, -1, cursorRow, 0)) {
                                    Engine.drawAnimation(graphics, right - 7 - 6, panelY - Engine.originY, 0, 1, -1, true, 0, (byte[]) Engine.getResource(resourceSlots[1]));
                                }

                                if (focus < nextFocus(focus, focusLimit, 1, cursorRow, 0)) {
                                    Engine.drawAnimation(graphics, right - 7 - 6, panelY + 14 - Engine.originY, 0, 2, -1, true, 0, (byte[]) Engine.getResource(resourceSlots[1]));
                                }
                            }
                            else {
                                // Rows alternate between two shades by their 24-pixel position.
                                Platform.setColor(graphics, (panelY / 24 & 0x1) == 0 ? 3158064 : 4210752);
                                Platform.fillRect(graphics, panelX, panelY, right, 24);
                            }

                            Engine.drawAnimation(graphics, panelX + 4 - Engine.originX, panelY + 4 + 4 - Engine.originY, 98, slot, -1, true, 0, (byte[]) Engine.getResource(resourceSlots[1]));
                            Engine.drawText(graphics, 6 + slot, panelX + 12 + 4 - Engine.originX, panelY + 0 - Engine.originY, 0, 0, 0, 0);

                            if (slot < 8) {
                                // Items 0 to 7 show a count only when byte 6 of their 9-byte row
                                // is not -1.
                                if (offsetTable[(slot * 9 + 6)] != -1) {
                                    int valueX = Engine.drawText(graphics, 38, panelX + right - hudWidth - Engine.originX, panelY + rowHeight - 1 - Engine.originY, 65536, 0, 0, 0);
                                    drawDigits(graphics, saveState[(10 + slot)], valueX + Engine.originX + 2, panelY + 24 - rowHeight + 4);
                                }
                            } else {
                                // Consumables with a target stat of 10 or more show their amount
                                // from byte 2 of their row.
                                if ((slot - 8 < 7) && (offsetTable[(88 + (slot - 8) * 5 + 1)] >= 10))
                                {
                                    int valueX = Engine.drawText(graphics, 38, panelX + right - hudWidth - Engine.originX, panelY + 24 - rowHeight - 1 - Engine.originY, 65536, 0, 0, 0);
                                    drawDigits(graphics, offsetTable[(88 + (slot - 8) * 5 + 2)], valueX + Engine.originX + 2, panelY + 24 - rowHeight + 4);
                                }
                                if (10 + slot < 21) {
                                    int valueX = Engine.drawText(graphics, 37, panelX + 4 + 24 - Engine.originX, panelY + rowHeight - 1 - Engine.originY, 65536, 0, 0, 0);
                                    drawDigits(graphics, saveState[(10 + slot)], valueX + Engine.originX + 2, panelY + 24 - rowHeight + 4);
                                }

                            }
                            panelY += 24;
                            drawnRows++;
                        }
                    }
                }
            }
            if ((cursorRow == 0) || (cursorRow == 1) || (cursorRow == 2)) {
                int boxY = Engine.originY + 1 + 55 + visibleRows * 24;
                int boxX = right - 4;
                int boxH = 26;
                Platform.setColor(graphics, 16711680);
                Platform.fillRect(graphics, panelX, boxY, right, boxH);
                Platform.setColor(graphics, 9043968);
                Platform.fillRect(graphics, panelX, boxY + 1, right, boxH - 2);

                if (((menuCursorState & 0x10000000) != 0) && (hit != 0)) {
                    Engine.drawText(graphics, 21 + focus, panelX + 2 - Engine.originX, boxY - Engine.originY, 0, 0x1030000 | boxX, 0, 0);
                }
            }
        }
        if (cursorRow == 3) {
            paintOptions(graphics, right);
        }
        // The footer sits below the list rows. When the space left is over 30 pixels, a 20-pixel
        // footer is pinned 2 pixels above the bottom.
        int footerY = 82 + visibleRows * 24;
        int footerX = right - 4;
        int footerH = bottom - (55 + visibleRows * 24 + 26);

        if (footerH > 30) {
            footerH = 20;
            footerY = Engine.height - footerH - 2;
        }
        if ((inputFlags & 0x100) == 0) {
            inputFlags |= 0x100;
            Platform.setColor(graphics, 0);
            Platform.fillRect(graphics, panelX, Engine.originY + footerY, right, footerH);
        }

        footerY += 4;

        Engine.drawText(graphics, 48, panelX + 2 - Engine.originX, footerY, 0, 0x1010000 | footerX, 0, 0);
        Engine.drawText(graphics, 49, footerX - Engine.textWidth(0, 49) - 2, footerY, 0, 0x1010000 | footerX, 0, 0);

        if (((inputFlags & 0x1) == 0) && ((inputFlags & 0x2) == 0)) {
            return;
        }
        int titleX = Engine.originX + 1;
        int titleY = Engine.originY + 1;
        // Bit 0x1 shows text 41 and bit 0x2 text 42, centred in a boxed band.
        int titleId = (inputFlags & 0x1) != 0 ? 41 : 42;
        int titleW = Engine.textWidth(0, titleId);

        Platform.setColor(graphics, 16711680);
        Platform.fillRect(graphics, titleX + (right - (titleW + 16) >> 1), titleY + (bottom - 24 >> 1), 16 + titleW, 24);
        Platform.setColor(graphics, 9043968);
        Platform.fillRect(graphics, titleX + (right - (titleW + 16) >> 1) + 1, titleY + (bottom - 24 >> 1) + 1, titleW + 16 - 2, 22);

        Engine.drawText(graphics, titleId, titleX + (right - titleW >> 1) - Engine.originX, titleY + 6 + (bottom - 24 >> 1) - Engine.originY, 0, 0, 0, 0);
    }

    /**
     * Panel input. With pressed, it reads direction and fire bits from Engine.keyState,
     * rate-limited by repeatDelay. Otherwise it acts on one key event: fire selects and back
     * leaves.
     */
    public static void handleCommand(int command, boolean pressed)
    {
        if ((menuCursorState & 0x8000000) == 0) {
            return;
        }
        int tabCount = (menuCursorState & 0xF0000) >> 16;
        int cursorRow = (menuCursorState & 0xF00000) >> 20;
        int focusLimit = (menuCursorState & 0xFF00) >> 8;
        int focus = (menuCursorState & 0xFF) >> 0;

        if (pressed) {
            if (repeatDelay <= 0) {
                if ((Engine.keyState & 0x2) != 0) {
                    if (((inputFlags & 0x1) != 0) || ((inputFlags & 0x2) != 0)) {
                        inputFlags = 0;
                    }

                    // Outside a list, up and down move the tab cursor between 0 and tabCount - 1.
                    if ((menuCursorState & 0x10000000) == 0) {
                        inputFlags &= ~0xC0;
                        cursorRow--;
                        menuCursorState &= ~0xF00000;
                        if (cursorRow > 0)
                            menuCursorState |= cursorRow << 20;
                    } else {
                        if (cursorRow == 3) {
                            if (focus > 1)
                                focus--;
                        } else {
                            // With wrap 1, going up from the first owned item leaves the list,
                            // because nextFocus clears 0x10000000.
                            focus = nextFocus(focus, focusLimit, -1, cursorRow, 1);
                        }
                        menuCursorState &= ~0xFF;
                        menuCursorState |= (focus << 0);
                        inputFlags &= ~0x80;
                        int owned = 0;

                        // owned is the focused item's row among the drawn rows, so listScroll
                        // follows the focus. Three visible rows and a focus on the fourth owned
                        // item raise listScroll from 0 to 1.
                        for (int slot = 0; slot < focus; slot++) {
                            int flag;
                            if (slot < 8)
                                flag = (saveState[0] & 1 << slot) != 0 ? 1 : 0;
                            else {
                                flag = saveState[(10 + slot)] != 0 ? 1 : 0;
                            }
                            if (flag != 0) {
                                owned++;
                            }
                        }
                        if (owned < listScroll)
                            listScroll--;
                        if (listScroll < 0) {
                            listScroll = 0;
                        }
                    }
                    repeatDelay = 4;
                } else if ((Engine.keyState & 0x4) != 0) {
                    if (((inputFlags & 0x1) != 0) || ((inputFlags & 0x2) != 0)) {
                        inputFlags = 0;
                    }

                    if ((menuCursorState & 0x10000000) == 0) {
                        inputFlags &= ~0xC0;
                        cursorRow++;
                        menuCursorState &= ~0xF00000;
                        if (cursorRow < tabCount) {
                            menuCursorState |= cursorRow << 20;
                        }
                        else {
                            menuCursorState |= cursorRow - 1 << 20;
                        }
                    } else {
                        inputFlags &= ~0x80;
                        if (cursorRow == 3) {
                            if (focus < 2)
                                focus++;
                        } else {
                            focus = nextFocus(focus, focusLimit, 1, cursorRow, 0);
                        }
                        menuCursorState &= ~0xFF;
                        menuCursorState |= (focus << 0);
                        int owned = 0;
                        for (int slot = 0; slot < focus; slot++) {
                            int flag;
                            if (slot < 8)
                                flag = (saveState[0] & 1 << slot) != 0 ? 1 : 0;
                            else {
                                flag = saveState[(10 + slot)] != 0 ? 1 : 0;
                            }
                            if (flag != 0) {
                                owned++;
                            }
                        }
                        if (owned >= listScroll + visibleRows)
                            listScroll++;
                    }
                    repeatDelay = 4;
                } else if ((Engine.keyState & 0x18) != 0) {
                    // The options page has no list, so fire acts directly on row focus.
                    if (cursorRow == 3) {
                        inputFlags = 0;
                        switch (focus)
                        {
                            case 1:
                                if (!Platform.isMusicPlaying()) {
                                    queueMusic(Engine.musicTrack, 6);
                                }
                                break;

                            case 2:
                                saveVersion ^= 1;
                                break;

                            default:
                                break;
                        }
                    }
                    repeatDelay = 4;
                }
            }
        }
        else if ((Engine.keyState & 0x1) != 0) {
            if (((inputFlags & 0x1) != 0) || ((inputFlags & 0x2) != 0)) {
                // Dismissing a success box also closes the list, with the tab count as focus limit
                // and the row as focus. A failure box only closes.
                if ((inputFlags & 0x1) != 0) {
                    menuCursorState &= 0xefff0000;
                    menuCursorState |= (tabCount << 8 | cursorRow << 0);

                    inputFlags &= ~0x80;
                }
                if (((inputFlags & 0x1) != 0) || ((inputFlags & 0x2) != 0))
                    inputFlags = 0;
            }
            else {
                switch (cursorRow)
                {
                    case 0:
                        if ((menuCursorState & 0x10000000) == 0) {
                            listScroll = 0;
                            menuCursorState &= ~0xFFFF;
                            // Opening a list sets 0x10000000 and a focus limit of 15, then focuses
                            // the first owned item for this tab, or 0 if none.
                            menuCursorState |= 0x10000f00;
                            int first = nextFocus(-1, 11, 1, cursorRow, 0);
                            if (first < 0) {
                                first = 0;
                            }
                            menuCursorState &= ~0xFF;
                            menuCursorState |= (first << 0);
                            inputFlags &= ~0x80;
                        }
                        else if (focus < 8) {
                            // An owned item 0 to 7 becomes the held item in byte 5 and shows the
                            // success box. An unowned one shows the failure box.
                            if ((saveState[0] & 1 << focus) != 0) {
                                player.flags &= ~0x10;
                                player.state = 0;
                                saveState[5] = ((byte) focus);
                                player.heldItem = saveState[5];

                                inputFlags |= 1;
                                inputFlags &= ~0x10;
                            }
                            else {
                                inputFlags |= 2;
                            }

                        }
                        else if (saveState[(focus + 10)] != 0) {
                            // An owned consumable becomes the quick item in byte 25.
                            saveState[25] = ((byte) focus);

                            inputFlags |= 1;
                            inputFlags &= ~0x20;
                        }
                        else {
                            inputFlags |= 2;
                        }

                        break;

                    case 1:
                        if ((menuCursorState & 0x10000000) == 0) {
                            listScroll = 0;
                            menuCursorState &= ~0xFFFF;
                            menuCursorState |= 0x10000f00;
                            int first = nextFocus(-1, 11, 1, cursorRow, 0);
                            if (first < 0) {
                                first = 0;
                            }
                            menuCursorState &= ~0xFF;
                            menuCursorState |= (first << 0);
                            inputFlags &= ~0x80;
                        } else {
                            inputFlags |= 2;
                            // Using an item: its count byte focus + 10 is the same byte as
                            // focus - 8 + 18 decremented below: running out also makes it unowned.
                            if ((focus >= 8) && (saveState[(focus + 10)] != 0))
                            {
                                byte statId = offsetTable[((focus - 8) * 5 + 88 + 1)];
                                // Stats 12 and 14 are usable only while items 2 and 4 are owned.
                                if (((statId != 12) || ((saveState[0] & 0x4) != 0)) &&
                                        ((statId != 14) || ((saveState[0] & 0x10) != 0)))
                                {
                                    int statValue = saveState[statId];
                                    int statCap = 0;
                                    // Stats 10 to 17 can be raised only from below 1, and health
                                    // only below maxHealth. A maximum health of 12 with a factor
                                    // of 33 heals 4.
                                    if ((statId >= 10) && (statId < 18))
                                        statCap = 1;
                                    else if (statId == 2)
                                        statCap = player.maxHealth;
                                    if (statValue < statCap) {
                                        if ((statId >= 10) && (statId < 18)) {
                                            statCap = offsetTable[((statId - 10) * 9 + 6)];

                                            statValue += offsetTable[((focus - 8) * 5 + 88 + 2)];
                                        }
                                        else if (statId == 2) {
                                            statValue += player.maxHealth * offsetTable[100] / 99;
                                        }
                                        if (statValue > statCap)
                                            statValue = statCap;
                                        Engine.setShort(saveState, statId, ((short) statValue));
                                        saveState[(focus - 8 + 18)]--;
                                        gameFlags |= 2;
                                        inputFlags &= ~2;
                                        inputFlags |= 1;
                                    }
                                }
                            }
                        }
                        break;

                    case 3:
                        // The options page sets a focus limit of 2 and starts at row 1. A second
                        // fire closes it.
                        if ((menuCursorState & 0x10000000) == 0) {
                            listScroll = 0;
                            menuCursorState &= ~0xFFFF;
                            menuCursorState |= 0x10000200;
                            int first = 1;
                            menuCursorState &= ~0xFF;
                            menuCursorState |= (first << 0);
                            inputFlags &= ~0x80;
                        }
                        else {
                            listScroll = 0;
                            menuCursorState &= ~0xFFFF;
                            menuCursorState &= 0xefffffff;
                        }
                        break;

                    case 2:
                        if ((menuCursorState & 0x10000000) == 0) {
                            listScroll = 0;
                            menuCursorState &= ~0xFFFF;
                            menuCursorState |= 0x10000f00;
                            int first = nextFocus(-1, 11, 1, cursorRow, 0);
                            if (first < 0) {
                                first = 0;
                            }
                            menuCursorState &= ~0xFF;
                            menuCursorState |= (first << 0);
                            inputFlags &= ~0x80;
                        }

                        break;

                    case 4:
                        // Tabs 4 and 5 start scripts 257 and 255.
                        beginScript(257);
                        break;

                    case 5:
                        beginScript(255);
                        break;

                    default:
                        break;
                }
            }
        }
        else if ((command == Canvas.KEY_NUM0) || (command == -1)) {
            inputFlags = 0;
            if ((menuCursorState & 0x10000000) != 0) {
                menuCursorState &= 0xefff0000;
                menuCursorState |= (tabCount << 8 | cursorRow << 0);

                inputFlags &= ~0x80;
            } else {
                gameState = 1;
                updateLevelState();
            }
        }
    }

    /**
     * Steps from current in direction dir until an item owned for row is found, or until it leaves
     * 0 to limit, returning current if none. Row 0 with byte 0 = 0b100101 steps from 0 to 2.
     */
    public static int nextFocus(int current, int limit, int dir, int row, int wrap)
    {
        int candidate = current;
        int found;

        do
        {
            found = 0;

            candidate = dir < 0 ? candidate - 1 : candidate + 1;
            // With wrap set, going below 0 leaves the list and returns 0.
            if ((wrap > 0) && (candidate < 0)) {
                menuCursorState &= 0xefffffff;
                return 0;
            }

            if (candidate < 8) {
                if (row == 0) {
                    found = (saveState[0] & 1 << candidate) != 0 ? 1 : 0;
                }
            }
            else if (10 + candidate < 25)
            {
                if (10 + candidate >= 21)
                {
                    if (row == 2) {
                        found = saveState[(10 + candidate)] != 0 ? 1 : 0;
                    }
                }
                else if ((row == 0) || (row == 1)) {
                    found = saveState[(10 + candidate)] != 0 ? 1 : 0;
                }
            }
        }
        while ((found == 0) && (candidate <= limit) && (candidate >= 0));

        if (found != 0) {
            return candidate;
        }
        return current;
    }

    /**
     * Pauses or resumes the world for pauseTicks ticks. flagged also sets player flag 2, and
     * remembers doing so in gameFlags 0x20 so that resuming clears only what pausing set.
     */
    public static void setPaused(boolean paused, int pauseTicks, boolean flagged)
    {
        if (paused) {
            // A pause of 0 ticks does nothing. beginScript passes -1, so the countdown moves away
            // from 0 and finishScript ends that pause.
            if (pauseTicks == 0) {
                return;
            }
            pauseTimer = pauseTicks;
            gameFlags |= 0x10;

            if (flagged && ((player.flags & 0x2) == 0)) {
                gameFlags |= 0x20;

                player.flags |= 2;
            }
        }
        else {
            if ((gameFlags & 0x20) != 0) {
                player.flags &= ~2;
            }
            gameFlags &= ~0x30;
        }

        // Only active enemies get flag 2.
        for (int index = 0; index < 16; index++) {
            Enemy sprite = (Enemy) spriteSlots[1 + index];
            if ((sprite.flags & 0x8) != 0) {
                if (paused)
                    sprite.flags |= 2;
                else
                    sprite.flags &= ~2;
            }
        }
    }

    public static void scrollCamera()
    {
        // X gets a random -1 to 1, and Y the opposite, since paintGame has just zeroed it.
        cameraX = Engine.random(-1, 1);
        cameraY -= cameraX;
    }

    /**
     * Uses the first inactive enemy slot and returns its index from 1 to 16, or -1. Kind 1 with
     * variant 1 spawns the unit named by record byte 8, and only if that unit's type is registered
     * in spriteIndex.
     */
    public static int spawnSprite(int x, int y, int kind, int code, int arg, int spawnParam, int variant)
    {
        int index = 0;
        while (index < 16) {
            Enemy sprite = (Enemy) spriteSlots[(1 + index)];

            if ((sprite.flags & 0x8) != 0) {
                index++;
                continue;
            }
            switch (kind)
            {
                case 1:
                    if (variant == 0)
                    {
                        sprite.spawn(x, y, code, arg);
                        break;
                    }
                    if (variant == 1) {
                        byte record = unitRecords[(code * 17 + 8)];
                        if (record == -1) {
                            return -1;
                        }
                        int unitIndex = record & 0xFF;
                        int unitCode = unitRecords[(unitIndex * 17 + 0)] & 0xFF;
                        int slotMatch = -1;

                        for (int lookup = 0; lookup < spriteIndex.length; lookup++) {
                            if (spriteIndex[lookup] == unitCode) {
                                slotMatch = lookup;
                                break;
                            }
                        }
                        if (slotMatch == -1) {
                            return -1;
                        }
                        sprite.spawn(x, y, kind, unitIndex);
                        sprite.flags |= 0x200;
                        sprite.spawnParam = spawnParam;
                        sprite.spawnIndex = -1;
                    }
                    break;

                case 6:
                    sprite.spawnEffect(kind, x, y, arg, code, 0);
                    break;

                case 10:
                case 11:
                    sprite.spawnEffect(kind, x, y, spawnParam, code, arg);
                    break;

                default:
                    break;
            }

            // Returns as soon as a free slot has been used, so at most one enemy spawns per call.
            return 1 + index;
        }
        return -1;
    }

    public static boolean hasFreeSprite()
    {
        for (int index = 0; index < 16; index++) {
            if ((((Enemy) spriteSlots[(1 + index)]).flags & 0x8) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts enemies with both 0x8 and 0x200 set.
     */
    public static int countReadySprites()
    {
        int count = 0;

        for (int index = 0; index < 16; index++) {
            if ((((Enemy) spriteSlots[(1 + index)]).flags & 0x208) == 520) {
                count++;
            }
        }
        return count;
    }

    /**
     * Story table 6 decides the state: -2 blocks the level (9), any value from 0 up makes it wait
     * for an event (10), and -1 leaves it unchanged.
     */
    public static void updateLevelState()
    {
        int result = lookupResult(6, getLevel(6));

        if (result == -2)
            gameState = 9;
        else if (result != -1)
            gameState = 10;
    }

    /**
     * Starts a script with the world paused until finishScript.
     */
    public static void beginScript(int scriptId)
    {
        scrollOffset = -1;
        actionCounter = 0;
        // A pause of -1 ticks does not end through the countdown, only through finishScript.
        setPaused(true, -1, true);
        player.flags &= ~0x10;
        gameFlags |= 0x80;

        Engine.startScript(scriptId, -1, Engine.width, 0, 0, 0);
    }

    /**
     * Ends the running script, resumes the world and picks the next state: script 268 reloads the
     * slot, and a pending exit (0x10000) leaves for scene 2.
     */
    public static void finishScript(boolean updateState)
    {
        setPaused(false, 0, false);

        if (updateState) {
            updateLevelState();
        }
        if (Engine.scriptId == 268) {
            gameState = 5;
        } else if ((gameFlags & 0x10000) != 0) {
            lastRowIndex = 0;
            gameState = 8;
            gameFlags &= ~0x10000;
        }
        gameFlags &= ~0x80;
        gameFlags |= 0x400;

        // Blocks the action key for 16 ticks after a script.
        repeatDelay = 16;

        // During an item use (0x400000) the script's event is not applied here. The item use
        // ends with its script.
        if ((gameFlags & 0x400000) == 0) {
            applyEvent(0, Engine.scriptId);
            updateSpriteVisibility();
        }
        gameFlags &= ~0x400000;

        gameFlags &= ~0x200000;

        if (gameState == 11)
            inputFlags = 0;
    }

    public static void flushPendingScript()
    {
        if (pendingScript != -1) {
            activateScript(pendingScript);
            pendingScript = -1;
        }
    }

    public static void activateScript(int scriptId)
    {
        int result = 1;

        // Scripts with a bit in the save data run only once. Their bit at offsetItems is set on
        // first use.
        if (hasSaveFlag(scriptId)) {
            if (Engine.testBits(saveState, scriptId - 239, 0, 1, offsetItems)) {
                result = 0;
            } else {
                Engine.setBits(saveState, scriptId - 239, 0, 1, offsetItems);
            }
        }

        if (result != 0)
            beginScript(scriptId);
    }

    /**
     * For scripts 249 to 261, shows the row's amount times a multiplier taken from a save byte.
     * Kind 3 rows also set a save byte to a fixed value. Script 251 uses the row at byte 32.
     */
    public static void useMapItem()
    {
        if (Engine.activeScript == null) {
            return;
        }

        if ((Engine.scriptId < 249) || (Engine.scriptId >= 262)) {
            return;
        }
        int baseIndex = (Engine.scriptId - 249) * 16;
        int kind = menuTable[(0 + baseIndex)] & 0xFF;
        int slotIndex = menuTable[(2 + baseIndex)] & 0xFF;
        byte condition = menuTable[(7 + baseIndex)];
        int amount = menuTable[(5 + baseIndex)] & 0xFF;
        int value = menuTable[(3 + baseIndex)] & 0xFF;

        int multiplier;
        if (condition == -1)
            multiplier = 1;
        else {
            multiplier = saveState[condition] & 0xFF;
        }
        Engine.setMessage(0, 0, amount * multiplier, null, 0, 0);

        if (kind == 3) {
            saveState[slotIndex] = ((byte) value);
            syncItemFlags();
        }
        saveState[9] = 0;
    }

    public static void paintNotice(Graphics graphics)
    {
        if (Engine.noticeIndex < 0) {
            return;
        }
        drawNotice(graphics, Engine.height - Engine.bottomMargin);
    }

    /**
     * Draws the notice line in bank 240 and then goes back to bank 242.
     */
    public static void drawNotice(Graphics graphics, int y)
    {
        if ((noticeWidths == null) || (Engine.noticeIndex >= noticeWidths.length)) {
            return;
        }

        Engine.setText(noticeText, noticeWidths);

        int height = Engine.lineHeight(0) - 2 + 3;
        int top = y - height;
        Platform.setColor(graphics, 4737080);
        Platform.fillRect(graphics, Engine.originX, Engine.originY + top, Engine.width, height);
        Platform.setColor(graphics, 6897408);
        Platform.drawRect(graphics, Engine.originX, Engine.originY + top, Engine.width - 1, height);

        Engine.drawText(graphics, Engine.noticeIndex, 2, top + 2, 0, 0, 0, 0);
        Engine.setText(fontChars, fontWidths);
    }

    /**
     * Adds one step of an item-use script to actionCounter, from byte 8 or 9 of the step's pair
     * (step 1 reads bytes 8 and 9, step 2 bytes 10 and 11). At the last step it settles the
     * exchange and sets Engine.resultCode to 3 for success, 4 for failure and 2 otherwise.
     */
    public static void runItemUseStep(int scriptId, int step, int lastStep, boolean accepted)
    {
        gameFlags |= 0x400000;

        int baseIndex = (scriptId - 249) * 16;
        byte kind = menuTable[(0 + baseIndex)];
        byte costStat = menuTable[(1 + baseIndex)];
        byte costValue = saveState[costStat];
        byte targetStat = menuTable[(2 + baseIndex)];
        byte targetValue = saveState[targetStat];
        byte source = menuTable[(3 + baseIndex)];
        int limit = menuTable[(4 + baseIndex)] & 0xFF;
        int amount = menuTable[(5 + baseIndex)] & 0xFF;
        byte requiredTotal = menuTable[(6 + baseIndex)];

        byte multiplierStat = menuTable[(7 + (Engine.scriptId - 249) * 16)];
        byte multiplier;
        if (multiplierStat == -1) {
            multiplier = 1;
        }
        else {
            multiplier = saveState[multiplierStat];
        }

        int stepIndex = (step - 1) * 2 + baseIndex;
        if (accepted)
            actionCounter += menuTable[(8 + stepIndex)];
        else {
            actionCounter += menuTable[(9 + stepIndex)];
        }
        if (step >= lastStep) {
            int success;
            // Success needs enough of the cost stat, a target below its limit, and a counter equal
            // to the row's required total.
            if ((costValue >= amount * multiplier) && (targetValue < limit) &&
                    (actionCounter == requiredTotal)) {
                success = 1;
                // Kinds 0 and 1 pay the cost, then either add 1 to the target or copy the source
                // byte into it.
                if ((kind == 1) || (kind == 0)) {
                    saveState[costStat] -= amount * multiplier;
                    if (source == -1)
                        saveState[targetStat]++;
                    else {
                        saveState[targetStat] = saveState[source];
                    }
                }
                gameFlags &= ~0x400000;
            } else {
                success = 0;
            }

            // For kinds 0 and 5 the counter picks the outcome: 0 only asks to exit, 1 saves and
            // exits, 3 saves and queues script 255, and any other value ends the script, with kind
            // 0 also queueing 255.
            outcome: {
                if ((kind == 0) || (kind == 5)) {
                    switch (actionCounter)
                    {
                        case 0:
                            gameFlags |= 0x10000;
                            break outcome;

                        case 1:
                            gameFlags |= 0x10000;
                            break;

                        case 3:
                            break;

                        default:
                            finishScript(false);
                            gameFlags &= ~0x400080;
                            if ((kind == 0) && ((gameState == 1) || (gameState == 10)))
                            {
                                scriptDelay = 0;
                                pendingScript = 255;
                            }
                            break outcome;
                    }
                    rewriteSave();
                    gameFlags &= ~0x400080;
                    finishScript(false);
                    if ((gameState == 1) || (gameState == 10))
                    {
                        scriptDelay = 0;
                        pendingScript = 255;
                    }
                }
            }

            if (success != 0)
                Engine.resultCode = 3;
            else {
                Engine.resultCode = 4;
            }

            player.refreshStats();
            syncItemFlags();
        }
        else
        {
            Engine.resultCode = 2;
        }
    }

    /**
     * Sets the ownership bit of each item 0 to 7 whose count byte is nonzero. Bits are never
     * cleared here.
     */
    public static void syncItemFlags()
    {
        for (int index = 0; index < 8; index++) {
            if (saveState[(index + 10)] != 0)
                saveState[0] |= 1 << index + 0;
        }
    }

    /**
     * For kinds other than 5 and 6 the cost is byte 4 of the held item's 9-byte row. Otherwise it
     * is value.
     */
    public static int itemCost(int value, int kind)
    {
        int cost;
        if ((kind != 6) && (kind != 5))
            cost = offsetTable[(player.heldItem * 9 + 4)];
        else {
            cost = value;
        }
        return cost;
    }

    /**
     * Acts only on a sprite with attribute 0x80000 and a negative kind. It records the defeat for
     * scanSprites, counts progress, opens the map and applies story event 1 for the type.
     */
    public static void onSpriteHit(int kind, Enemy sprite)
    {
        if ((sprite != null) && (kind < 0) && ((sprite.attributes & 0x80000) != 0)) {
            Engine.setBits(saveState, sprite.flagIndex, 0, 1, offsetLevels);
            saveState[4]++;
            gameFlags |= 0x1000;

            refreshMap();
            applyEvent(1, sprite.typeId);

            refreshSpriteStates();
            updateSpriteVisibility();
        }
    }

    /**
     * Enemies with attribute 0x10 get the largest cooldown and are refreshed.
     */
    public static void resetSprites()
    {
        for (int index = 0; index < 16; index++) {
            Enemy sprite = (Enemy) spriteSlots[(1 + index)];

            if ((sprite.attributes & 0x10) != 0) {
                sprite.cooldown = Integer.MAX_VALUE;
                sprite.refresh();
            }
        }
    }

    /**
     * Turns every kind 2 tile into the next id with kind 0 and shows tile 44 there, as castBeam
     * does for its 3 by 3 block.
     */
    public static void refreshMap()
    {
        for (int index = 0; index < Engine.tileMap.length; index++) {
            int tile = Engine.tileMap[index] & 0xFF;

            if ((tile & 0x3) == 2) {
                int tileId = tile >> 2;

                Engine.tileMap[index] = ((byte) (tileId + 1 << 2 | 0));

                int row = index / Engine.mapInfo[1];
                int col = index - row * Engine.mapInfo[1];
                int iconId;
                switch (tileId)
                {
                    case 3:
                        iconId = 44;
                        break;

                    case 27:
                        iconId = 44;
                        break;

                    default:
                        iconId = 44;
                        break;
                }

                Platform.setTile(Engine.layers[0], col, row, iconId, 0, true);
            }
        }
    }

    /**
     * Deactivates enemies whose type story table marks -2, unless type flag 0x80000 keeps them.
     * Categories 1, 2 and 3 use tables 1, 5 and 2.
     */
    public static void updateSpriteVisibility()
    {
        for (int index = 0; index < 16; index++) {
            Enemy sprite = (Enemy) spriteSlots[(1 + index)];
            int kind = sprite.category;

            if (kind == 1)
                kind = 1;
            if (kind == 2)
                kind = 5;
            if (kind == 3)
                kind = 2;
            switch (lookupResult(kind, sprite.typeId)) {
                case -2:
                    if ((sprite.typeFlags & 0x80000) == 0)
                        sprite.flags &= ~8;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Finds rows matching eventKind and eventArg. The current step's row moves the step by its
     * delta and counts progress, then stops the search. Other matching rows with a delta of 0 or
     * less move the step forward by minus that delta.
     */
    public static void applyEvent(int eventKind, int eventArg)
    {
        for (int index = 0; index < 77; index++) {
            int baseIndex = index * 8;
            short kindValue = itemTable[baseIndex];

            if ((itemTable[(baseIndex + 1)] != eventArg) || (kindValue != eventKind))
                continue;
            short delta = itemTable[(baseIndex + 2)];

            if (saveState[8] == index) {
                // At step 3 with delta 2, the story moves to step 5.
                saveState[8] += delta;
                saveState[4]++;
                gameFlags |= 0x80000;

                return;
            }
            if (delta <= 0) {
                saveState[8] -= delta;

                gameFlags |= 0x80000;
            }
        }
    }

    /**
     * Returns the current step's result for the first entry matching kind and arg, or -1 when none
     * match. At step 2, entry 10 reads eventIds[10 + 4 * 129].
     */
    public static int lookupResult(int kind, int arg)
    {
        short result = -1;

        for (int index = 0; index < 129; index++) {
            short entryKind = eventIds[index];

            if ((eventIds[(index + 129)] != arg) || (entryKind != kind))
                continue;
            result = eventIds[(index + (2 + saveState[8]) * 129)];
            break;
        }

        return result;
    }

    /**
     * Uses the quick item in byte 25 (8 to 11, 15 for none) when its stat is empty. Stats 10 to 17
     * refill with useAll false and health with useAll true, then an effect sprite plays while the
     * world pauses.
     */
    public static void useItem(boolean useAll)
    {
        if (saveState[25] == 15) {
            return;
        }

        if ((saveState[25] < 8) || (saveState[25] > 11)) {
            return;
        }
        int slot = saveState[25] - 8;
        byte statId = offsetTable[(slot * 5 + 88 + 1)];

        if (((statId == 12) && ((saveState[0] & 0x4) == 0)) ||
                ((statId == 14) && ((saveState[0] & 0x10) == 0)))
        {
            return;
        }
        byte statValue = saveState[statId];
        int statCap = 0;

        if ((statId >= 10) && (statId < 18))
            statCap = offsetTable[((statId - 10) * 9 + 6)];
        else if (statId == 2) {
            statCap = player.maxHealth;
        }
        if (statValue > 0)
            return;
        int newValue;
        // The amount comes from byte 2 of the item's 5-byte row, capped by the stat's limit.
        if ((statId >= 10) && (statId < 18) && (!useAll))
            newValue = statValue + offsetTable[(slot * 5 + 88 + 2)];
        else if ((statId == 2) && (useAll)) {
            newValue = statValue + player.maxHealth * offsetTable[100] / 99;
        } else {
            return;
        }
        if (newValue > statCap)
            newValue = statCap;
        Engine.setShort(saveState, statId, ((short) newValue));
        saveState[(slot + 18)]--;

        gameFlags |= 2;

        // setPaused with -1 runs only when an effect slot was free.
        int targetId = spawnSprite(player.posX,
                player.posY, 6, slot, 1028, 0, 0);
        if (targetId != -1) {
            setPaused(true, -1, true);
            ((Enemy) spriteSlots[targetId]).start();
        }
        if (saveState[(slot + 18)] <= 0) {
            saveState[25] = 15;
        }
        // shownCount shows the remaining count, or 0 once the last one is used.
        if (saveState[25] != 15)
            shownCount = saveState[(saveState[25] - 8 + 18)];
        else
            shownCount = 0;
    }

    /**
     * Sets part slot's layout, and changes the animation only when it differs, so a running
     * animation is not restarted.
     */
    public static void setGraphicFrame(Actor anim, int frame, int slot)
    {
        anim.setPart((byte) (1 << slot), (byte) layoutTable[(0 + slot)]);

        if (Actor.currentAnimation(anim) != frame)
            anim.setAnimation(frame);
    }

    /**
     * Three plus the extra count, so a new save with byte 1 = 0 starts with 3.
     */
    public static int healthFor(int extraHearts) {
        return extraHearts + 3;
    }

    // Reads the bit layout sizes and derives the offsets of each section within a save record.
    public static void openSaveStream()
    {
        ResourceEntry resource = Platform.openResource(31);

        if (resource != null) {
            saveData = Platform.readResource(resource, Platform.resourceSize(resource));

            resource.data = null;
            Platform.setBitBuffer(saveData);

            // The header is 8 + 8 + 16 + 16 bits, the 6 bytes that the later offsets skip.
            levelTotal = Platform.readBits(8);
            tileCount = Platform.readBits(8);
            columnCount = Platform.readBits(16);
            rowCount = Platform.readBits(16);
            layerCount = 3;
            fieldSize = 61;
        }

        // Each section is rounded up to whole bytes after 33 fixed bytes. A columnCount of 20
        // takes 3 bytes, which puts offsetItems at 36.
        saveStateSize = 33 + (1 * columnCount + 7 >> 3);
        offsetItems = saveStateSize;

        saveStateSize += 1 * tileCount + 7 >> 3;
        offsetLevels = saveStateSize;

        saveStateSize += 1 * rowCount + 7 >> 3;
        offsetStats = saveStateSize;

        saveStateSize += 2 * layerCount + 7 >> 3;
        offsetCounters = saveStateSize;

        saveStateSize += 1 * levelTotal + 7 >> 3;
        offsetEvents = saveStateSize;

        saveStateSize += 1 * fieldSize + 7 >> 3;

        // The record holds three slots.
        saveBufferSize = 3 * saveStateSize;

        // 8 header bytes: three marker bytes, saveVersion and a 32-bit checksum.
        saveBuffer = new byte[saveBufferSize + 8];
        saveState = new byte[saveStateSize];

        resetSave(0, 0);

        loadSaveBuffer();

        // A missing or failing record sets saveVersion to 1.
        if (!loadSave()) {
            saveVersion = 1;
        }
        readWapLink(GameMidlet.instance);
    }

    public static void releaseData()
    {
        saveData = null;
        saveState = null;
        saveBuffer = null;
    }

    /**
     * Reads the header of saveBuffer. Returns true only when the markers are 1, 22 and -127 and
     * the stored checksum matches the slot bytes. saveVersion is read even when the check fails.
     */
    public static boolean loadSave()
    {
        Platform.setBitBuffer(saveBuffer);
        Platform.bitPosition = 0;

        byte b1 = ((byte) Platform.readBits(8));
        byte b2 = ((byte) Platform.readBits(8));
        byte b3 = ((byte) Platform.readBits(8));
        saveVersion = ((byte) Platform.readBits(8));

        int stored = (Platform.readBits(16) << 16) + Platform.readBits(16);

        if ((b1 != 1) || (b2 != 22) || (b3 != -127)) {
            return false;
        }

        return checksum(8, saveBufferSize) == stored;
    }

    /**
     * Mode 0 copies the slot into saveState, mode 1 copies saveState into the slot, and any other
     * mode does nothing. With a size of 50, slot 2 starts at byte 108, bit 864.
     */
    public static void saveSlot(int slot, int mode)
    {
        Platform.setBitBuffer(saveBuffer);

        Platform.bitPosition = (8 + slot * saveStateSize << 3);
        if (mode == 0) {
            for (int index = 0; index < saveStateSize; index++)
                saveState[index] = ((byte) Platform.readBits(8));
        } else if (mode == 1) {
            for (int index = 0; index < saveStateSize; index++)
                Platform.writeBits(saveState[index] & 0xFF, 8);
        }
    }

    public static void loadSaveBuffer()
    {
        Platform.loadRecord(saveBuffer);
    }

    /**
     * offset is in bytes from the slot's start.
     */
    public static int readSaveBits(int slot, int offset, int bits)
    {
        Platform.setBitBuffer(saveBuffer);

        Platform.bitPosition = (8 + slot * saveStateSize + offset << 3);
        return Platform.readBits(bits);
    }

    public static void writeSaveBits(int slot, int offset, int value, int bits)
    {
        Platform.setBitBuffer(saveBuffer);

        Platform.bitPosition = (8 + slot * saveStateSize + offset << 3);
        Platform.writeBits(value, bits);
    }

    /**
     * Rewrites the header, with a checksum over the current slot bytes, and stores the whole
     * buffer. Slot data must already be in saveBuffer.
     */
    public static void writeSave()
    {
        Platform.setBitBuffer(saveBuffer);
        Platform.bitPosition = 0;

        Platform.writeBits(1, 8);
        Platform.writeBits(22, 8);
        Platform.writeBits(-127, 8);

        Platform.writeBits(saveVersion, 8);

        int checksumValue = checksum(8, saveBufferSize);

        Platform.writeBits(checksumValue >> 16, 16);

        Platform.writeBits(checksumValue & 0xFFFF, 16);
        Platform.storeRecord(saveBuffer);
    }

    /**
     * Reloads the stored record first, so the other slots keep their stored bytes, then writes
     * this slot back.
     */
    public static void rewriteSave()
    {
        loadSaveBuffer();
        saveSlot(savedSlot, 1);
        writeSave();
    }

    /**
     * Sums signed bytes, so bytes 5 and -3 sum to 2.
     */
    public static int checksum(int start, int length)
    {
        int sum = 0;

        for (int index = start; index < start + length; index++) {
            sum += saveBuffer[index];
        }
        return sum;
    }

    public static boolean hasSaveFlag(int scriptId)
    {
        Platform.setBitBuffer(saveData);

        // Script flags follow two 16-bit tables of levelTotal entries after the 6-byte header.
        // Levels 10 and script 245 give bit (6 + 40) * 8 + 6 = 374.
        Platform.bitPosition = ((6 + levelTotal * 4 << 3) + (scriptId - 239));
        return Platform.readBits(1) != 0;
    }

    /**
     * Returns fallback plus the level's entry in the first 16-bit table.
     */
    public static int readLevelValue(int index, int fallback)
    {
        Platform.setBitBuffer(saveData);

        Platform.bitPosition = (6 + index * 2 << 3);
        return fallback + Platform.readBits(16);
    }

    /**
     * Same as readLevelValue, but in the second table, which follows levelTotal entries of the
     * first.
     */
    public static int readSaveValue(int index, int fallback)
    {
        Platform.setBitBuffer(saveData);

        Platform.bitPosition = (6 + levelTotal * 2 + index * 2 << 3);
        return fallback + Platform.readBits(16);
    }

    /**
     * Levels are stored less 134, and a negative byte means none. A byte of 1 gives level 135.
     */
    public static int getLevel(int index) {
        return saveState[index] >= 0 ? 134 + saveState[index] : -1;
    }

    /**
     * Values below 134, such as -1, are stored as they are.
     */
    public static void setLevel(int index, int value) {
        saveState[index] = ((byte) (value >= 134 ? value - 134 : value));
    }

    /**
     * Zeroes the slot and sets its used bit, kind, play time, level 135 and starting health.
     */
    public static void resetSave(int kind, int playTime)
    {
        for (int index = 0; index < saveState.length; index++) {
            saveState[index] = 0;
        }
        saveState[0] = 1;
        saveState[1] = 0;
        saveState[31] = ((byte) kind);

        Engine.setInt(saveState, 27, playTime);

        saveState[4] = 0;
        saveState[5] = 0;
        setLevel(6, 135);
        setLevel(7, -1);
        saveState[8] = 0;

        // Health is a short at byte 2.
        Engine.setShort(saveState, 2, ((short) healthFor(saveState[1] & 0xFF)));
    }

    public static void readWapLink(MIDlet midlet)
    {
        // Reads the WAP-LINK application property.
        wapLinkUrl = midlet.getAppProperty("WAP-LINK");

        if ((wapLinkUrl == null) || (wapLinkUrl.equals("")))
            wapLinkMode = 0;
        else if (wapLinkUrl.toLowerCase().equals("NO".toLowerCase()))
            wapLinkMode = 1;
        else {
            wapLinkMode = 2;

            wapLinkUrl = "http://".concat(wapLinkUrl);
        }
    }

    /**
     * Passes the link to MIDlet.platformRequest. Returns false if it throws.
     */
    public static boolean openWapLink(MIDlet midlet)
    {
        try
        {
            midlet.platformRequest(wapLinkUrl);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
