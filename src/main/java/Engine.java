import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Shared engine state and services: screen, keys, data tables, assets, text, maps and views,
 * animations and scripts.
 */
public class Engine
{
    // Screen. originX/originY and width/height are the viewport; GameMidlet resets them to the
    // whole screen for the menus.
    public static int width;
    public static int height;
    public static int originX;
    public static int originY;
    public static int tick;
    public static int frameFlags;
    private static final Random randomSource = new Random();

    // Keys, filled by GameMidlet's canvas.
    public static int keyCode;
    public static int keyState;
    public static boolean keyPending;
    public static int inputMode;
    public static int actionTarget = -1;

    // Text.
    public static char[] textChars;
    public static int[] textOffsets;
    public static char[] digitBuffer = new char[12];
    private static int messageNumber;
    private static String messageChars;
    private static final int TEXT_COLOUR = 0xFFFFFF;

    // Assets: animation data with the picture it is drawn from, shared by use count.
    private static final int ASSET_SLOTS = 48;
    private static int[] assetKeys = new int[ASSET_SLOTS];
    private static int[] assetUses = new int[ASSET_SLOTS];
    private static byte[][] assetData = new byte[ASSET_SLOTS][];
    private static ImageSet[] assetImages = new ImageSet[ASSET_SLOTS];

    // Maps and views.
    public static byte[] tileMap;
    public static TiledLayer[] layers;
    public static int[] mapInfo;
    public static short[] objectData;
    public static int objectCount;
    public static int backgroundColor;
    public static int entryEvent = -1;
    public static int viewCount;
    public static int mainView;
    public static int secondaryView = -1;
    public static int timerY = 2;
    public static int bottomMargin = 60;
    public static int musicTrack = -1;

    // Scripts.
    public static int scriptId = -1;
    public static int scriptState;
    public static int scriptArgs;
    public static String[] activeScript;
    public static int resultCode;
    public static int noticeIndex = -1;
    private static int scriptStep;
    private static int scriptPage;
    private static int scriptChoice;
    private static int askIndex;
    private static int askCount;
    private static boolean scriptAdvance;
    private static final int SCRIPT_ROWS = 3;

    public static int random(int low, int high) {
        return low + randomSource.nextInt(high - low + 1);
    }

    // ---------------------------------------------------------------- data

    public static int[] loadInts(int id) {
        return Platform.readNumbers("/d" + id + ".txt");
    }

    public static short[] loadShorts(int id)
    {
        int[] values = loadInts(id);
        short[] result = new short[values.length];
        for (int index = 0; index < values.length; index++) {
            result[index] = (short) values[index];
        }
        return result;
    }

    public static byte[] loadBytes(int id)
    {
        ResourceEntry entry = Platform.openResource(id);
        return entry == null ? new byte[0] : entry.data;
    }

    // Multi-byte values in byte arrays are little-endian.
    public static int getInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    public static void setInt(byte[] data, int offset, int value)
    {
        for (int index = 0; index < 4; index++) {
            data[offset + index] = (byte) (value >> (index * 8));
        }
    }

    public static short getShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }

    public static void setShort(byte[] data, int offset, short value)
    {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    /**
     * The bit field of `bits` bits for entry index in the section that starts at byteOffset: true
     * when any of its bits is set. Bit 0 of a section is the low bit of its first byte.
     */
    public static boolean testBits(byte[] data, int index, int unusedMode, int bits, int byteOffset)
    {
        for (int bit = index * bits; bit < index * bits + bits; bit++) {
            if ((data[byteOffset + (bit >> 3)] & 1 << (bit & 7)) != 0) {
                return true;
            }
        }
        return false;
    }

    // Sets every bit of the field, as testBits reads it.
    public static void setBits(byte[] data, int index, int unusedMode, int bits, int byteOffset)
    {
        for (int bit = index * bits; bit < index * bits + bits; bit++) {
            data[byteOffset + (bit >> 3)] |= 1 << (bit & 7);
        }
    }

    // ---------------------------------------------------------------- assets

    /**
     * Loads the animation table /d<data>.txt and the picture it draws from: image when it is not
     * -1, else the id in the table's first two bytes. The same pair loaded twice shares one entry.
     */
    public static int loadAsset(int data, int image, int kind)
    {
        int key = data << 16 | image & 0xFFFF;
        int free = -1;
        for (int index = 0; index < ASSET_SLOTS; index++) {
            if (assetData[index] != null && assetKeys[index] == key) {
                assetUses[index]++;
                return index;
            }
            if (assetData[index] == null && free == -1) {
                free = index;
            }
        }
        if (free == -1) {
            clearCache();
            return loadAsset(data, image, kind);
        }
        byte[] bytes = loadBytes(data);
        assetKeys[free] = key;
        assetUses[free] = 1;
        assetData[free] = bytes;
        assetImages[free] = Platform.loadImage(image != -1 ? image : (bytes[0] & 0xFF | (bytes[1] & 0xFF) << 8), 0);
        return free;
    }

    public static Object getResource(int id) {
        return id < 0 ? null : assetData[id];
    }

    public static void releaseAsset(int id, int kind)
    {
        if (id >= 0 && assetUses[id] > 0) {
            assetUses[id]--;
        }
    }

    // Drops every asset that is no longer used.
    public static void clearCache()
    {
        for (int index = 0; index < ASSET_SLOTS; index++) {
            if (assetUses[index] == 0 && assetData[index] != null) {
                assetData[index] = null;
                Platform.freeImage(assetImages[index]);
                assetImages[index] = null;
            }
        }
    }

    public static void flushScene() {
        System.gc();
    }

    // ---------------------------------------------------------------- animations

    /*
     * Animation data: image id (2 bytes), animation count, then per animation its id (2 bytes),
     * frame count and 7 bytes a frame: source x, y, width, height (unsigned), draw offset x, y and
     * hold time in ticks (signed; -1 advances every tick). Two-byte values are little-endian.
     */
    private static int findAnimation(int anim, byte[] data)
    {
        if (data == null || data.length < 3) {
            return -1;
        }
        int position = 3;
        for (int count = data[2] & 0xFF; count > 0; count--) {
            if ((data[position] & 0xFF | (data[position + 1] & 0xFF) << 8) == anim) {
                return position + 2;
            }
            position += 3 + 7 * (data[position + 2] & 0xFF);
        }
        return -1;
    }

    public static int animationLength(int anim, byte[] data)
    {
        int position = findAnimation(anim, data);
        return position < 0 ? 0 : data[position] & 0xFF;
    }

    public static int frameDelay(int frame, int anim, byte[] data)
    {
        int position = findAnimation(anim, data);
        if (position < 0 || frame >= (data[position] & 0xFF)) {
            return -1;
        }
        return data[position + 1 + frame * 7 + 6];
    }

    /**
     * Draws one frame with its offset from (x, y), both relative to the viewport origin.
     */
    public static void drawAnimation(Graphics graphics, int x, int y, int anim, int frame, int transform, boolean unusedClip, int unusedFlags, byte[] data)
    {
        int position = findAnimation(anim, data);
        if (position < 0 || frame < 0 || frame >= (data[position] & 0xFF)) {
            return;
        }
        ImageSet image = null;
        for (int index = 0; index < ASSET_SLOTS; index++) {
            if (assetData[index] == data) {
                image = assetImages[index];
            }
        }
        if (image == null || image.frames == null) {
            return;
        }
        int at = position + 1 + frame * 7;
        Platform.drawRegion(graphics, image, originX + x + data[at + 4], originY + y + data[at + 5], Graphics.TOP | Graphics.LEFT,
                data[at] & 0xFF, data[at + 1] & 0xFF, data[at + 2] & 0xFF, data[at + 3] & 0xFF, transform < 0 ? 0 : transform);
    }

    // ---------------------------------------------------------------- text

    /**
     * Loads /t<id>.txt, one string a line, into textChars and textOffsets.
     */
    public static void loadText(int id)
    {
        byte[] bytes = Platform.readFile("/t" + id + ".txt");
        String text = "";
        try {
            text = bytes == null ? "" : new String(bytes, "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            text = new String(bytes);
        }
        setText(toTable(text), null);
        rebuildText();
    }

    // Lines become '\0'-ended strings; '\r' is dropped.
    private static char[] toTable(String text)
    {
        StringBuffer table = new StringBuffer(text.length() + 1);
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch == '\n') {
                table.append('\0');
            } else if (ch != '\r') {
                table.append(ch);
            }
        }
        if (table.length() > 0 && table.charAt(table.length() - 1) != '\0') {
            table.append('\0');
        }
        char[] chars = new char[table.length()];
        table.getChars(0, chars.length, chars, 0);
        return chars;
    }

    public static void setText(char[] chars, int[] offsets)
    {
        textChars = chars;
        textOffsets = offsets;
    }

    // Rebuilds textOffsets from the '\0' ends in textChars.
    public static void rebuildText()
    {
        int count = 0;
        for (int index = 0; index < textChars.length; index++) {
            if (textChars[index] == '\0') {
                count++;
            }
        }
        textOffsets = new int[count];
        int start = 0;
        count = 0;
        for (int index = 0; index < textChars.length; index++) {
            if (textChars[index] == '\0') {
                textOffsets[count++] = start;
                start = index + 1;
            }
        }
    }

    /**
     * The values that texts show: "%n" shows number and "%s" the chars.
     */
    public static void setMessage(int unusedSlot, int unusedKind, int number, char[] chars, int offset, int length)
    {
        messageNumber = number;
        messageChars = chars == null ? null : new String(chars, offset, length);
    }

    private static Font font(int font) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static int lineHeight(int font) {
        return font(font).getHeight();
    }

    // The string textId with the message values put in.
    private static String textOf(int textId)
    {
        if (textOffsets == null || textId < 0 || textId >= textOffsets.length) {
            return "";
        }
        int end = textOffsets[textId];
        while (end < textChars.length && textChars[end] != '\0') {
            end++;
        }
        return fill(new String(textChars, textOffsets[textId], end - textOffsets[textId]));
    }

    // Puts the message number in place of "%n" and the message chars in place of "%s".
    private static String fill(String text)
    {
        StringBuffer filled = new StringBuffer();
        for (int index = 0; index < text.length(); index++) {
            char next = index + 1 < text.length() ? text.charAt(index + 1) : '\0';
            if (text.charAt(index) == '%' && next == 'n') {
                filled.append(messageNumber);
                index++;
            } else if (text.charAt(index) == '%' && next == 's') {
                filled.append(messageChars == null ? "" : messageChars);
                index++;
            } else {
                filled.append(text.charAt(index));
            }
        }
        return filled.toString();
    }

    public static int textWidth(int font, int textId) {
        return font(font).stringWidth(textOf(textId));
    }

    /**
     * Splits text into lines at '|' and, when maxWidth is above 0, at the last space that keeps a
     * line within maxWidth.
     */
    public static Vector wrapText(String text, int maxWidth, Font font)
    {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            String part = text.substring(start, end);
            while (maxWidth > 0 && font.stringWidth(part) > maxWidth) {
                int cut = part.length();
                while (cut > 0 && (part.charAt(cut - 1) != ' ' || font.stringWidth(part.substring(0, cut - 1)) > maxWidth)) {
                    cut--;
                }
                if (cut == 0) {
                    break;
                }
                lines.addElement(part.substring(0, cut - 1));
                part = part.substring(cut);
            }
            lines.addElement(part);
            start = end + 1;
        }
        return lines;
    }

    /**
     * Draws text textId at (x, y) relative to the viewport origin. Anchor bit 0x1 centres each
     * line on x. wrap holds the line width in bits 0-15 (0: no wrapping) and the most lines to
     * draw in bits 16-23 (0: all), starting at firstLine.
     *
     * Returns, with anchor bit 0x10000, the x after the first line; otherwise, with a null
     * Graphics, the number of lines, and when drawing, the y below the last line drawn.
     */
    public static int drawText(Graphics graphics, int textId, int x, int y, int anchor, int wrap, int firstLine, int font)
    {
        Font face = font(font);
        Vector lines = wrapText(textOf(textId), wrap & 0xFFFF, face);
        if ((anchor & 0x10000) != 0) {
            String line = (String) lines.elementAt(0);
            if (graphics != null) {
                drawString(graphics, line, originX + x, originY + y, face);
            }
            return x + face.stringWidth(line);
        }
        if (graphics == null) {
            return lines.size();
        }
        int rows = wrap >> 16 & 0xFF;
        for (int line = firstLine; line < lines.size() && (rows == 0 || line < firstLine + rows); line++) {
            String text = (String) lines.elementAt(line);
            int left = (anchor & 0x1) != 0 ? x - face.stringWidth(text) / 2 : x;
            drawString(graphics, text, originX + left, originY + y, face);
            y += face.getHeight();
        }
        return y;
    }

    private static void drawString(Graphics graphics, String text, int x, int y, Font face)
    {
        int colour = graphics.getColor();
        graphics.setFont(face);
        graphics.setColor(TEXT_COLOUR);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(colour);
    }

    /**
     * Draws one char and returns the x after it; a null Graphics only measures. The marks
     * '\u00b2', '\u00b0', '\u00b3' and '\u00b1' are the up, down, left and right arrows. Colour -1
     * is the text colour.
     */
    public static int drawChar(Graphics graphics, char ch, int x, int y, int font, int colour)
    {
        Font face = font(font);
        if (ch == '\u00b2') {
            ch = '^';
        } else if (ch == '\u00b0') {
            ch = 'v';
        } else if (ch == '\u00b3') {
            ch = '<';
        } else if (ch == '\u00b1') {
            ch = '>';
        }
        if (graphics != null) {
            int previous = graphics.getColor();
            graphics.setFont(face);
            graphics.setColor(colour == -1 ? TEXT_COLOUR : colour);
            graphics.drawChar(ch, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(previous);
        }
        return x + face.charWidth(ch);
    }

    /**
     * Puts the digits of value, at least minDigits of them, into digitBuffer, last digit first. A
     * null Graphics returns their count; otherwise they are drawn and the x after them returned.
     */
    public static int drawNumber(Graphics graphics, int value, int x, int y, int minDigits, boolean unusedSign, int unusedStyle, int font)
    {
        int count = 0;
        value = Math.abs(value);
        do {
            digitBuffer[count++] = (char) ('0' + value % 10);
            value /= 10;
        } while (value > 0 || count < minDigits);
        if (graphics == null) {
            return count;
        }
        for (int index = count - 1; index >= 0; index--) {
            x = drawChar(graphics, digitBuffer[index], x, y, font, -1);
        }
        return x;
    }

    /**
     * Draws frames[0]. Anchor bit 0x1 centres it across the viewport, 0x2 down it; otherwise it
     * sits at the origin.
     */
    public static void drawImage(Graphics graphics, ImageSet image, byte anchor)
    {
        if (image == null) {
            return;
        }
        Image frame = image.frames[0];
        int x = (anchor & 0x1) != 0 ? width - frame.getWidth() >> 1 : 0;
        int y = (anchor & 0x2) != 0 ? height - frame.getHeight() >> 1 : 0;
        graphics.drawImage(frame, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- maps and views

    /*
     * A level is the text file /l<level>.txt, one statement a line ('#' starts a comment, also
     * after a statement):
     *   size W H            width and height in tiles
     *   tiles TW TH IMAGE   tile size and the picture of the tile graphics
     *   colour RGB          background colour
     *   music ID            track, -1 none
     *   entry EVENT         entry event, -1 none (its script is 239 + EVENT)
     *   event BIT           the view's event bit in the save
     *   key C GRAPHIC KIND  grid char C shows tile GRAPHIC and has kind KIND (0 open, 1 blocks,
     *                       2 blocks until opened)
     *   map                 the next H lines are the grid
     *   region X1 Y1 X2 Y2                spawn region (pixels)
     *   unit CODE INDEX X1 Y1 X2 Y2       unit spawn; INDEX numbers its save bit in the level
     *   thing CODE INDEX X1 Y1 X2 Y2      thing spawn
     *   start N X1 Y1 X2 Y2               entry point N
     *   exit FLAGS X1 Y1 X2 Y2            way out, FLAGS as GameEngine.applyStateFlags takes them
     *   action TARGET X1 Y1 X2 Y2         a thing the player can face; its script is 239 + TARGET
     * Objects are kept as 5 shorts: a header whose top 3 bits give the kind, then the rectangle.
     */
    public static final int OBJECT_START = 0x2000;
    public static final int OBJECT_EXIT = 0x4000;
    public static final int OBJECT_ACTION = 0x6000;

    /**
     * Loads the whole level in one step, so it always returns false.
     */
    public static boolean loadMapStep(int level, int unusedLayer, int unusedVariant, int unusedStep)
    {
        byte[] bytes = Platform.readFile("/l" + level + ".txt");
        String text = bytes == null ? "" : new String(bytes);
        int[] keys = new int[256 * 2];
        short[] objects = new short[64 * 5];
        int count = 0;
        int tileW = 12;
        int tileH = 12;
        int tileImage = -1;
        int mapW = 0;
        int mapH = 0;
        int gridRow = -1;
        viewCount = 1;
        mainView = 0;
        secondaryView = -1;
        mapInfo = new int[23];
        entryEvent = -1;
        musicTrack = -1;
        backgroundColor = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (gridRow >= 0 && gridRow < mapH) {
                for (int col = 0; col < mapW && col < line.length(); col++) {
                    int key = line.charAt(col) & 0xFF;
                    tileMap[gridRow * mapW + col] = (byte) (keys[key * 2] << 2 | keys[key * 2 + 1]);
                }
                gridRow++;
                continue;
            }
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String word = line.indexOf(' ') < 0 ? line : line.substring(0, line.indexOf(' '));
            int comment = line.indexOf('#', word.equals("key") ? 5 : 0);
            if (comment > 0) {
                line = line.substring(0, comment).trim();
            }
            int[] values = numbers(line.substring(word.equals("key") ? 5 : word.length()));
            if (word.equals("size")) {
                mapW = values[0];
                mapH = values[1];
                tileMap = new byte[mapW * mapH];
            } else if (word.equals("tiles")) {
                tileW = values[0];
                tileH = values[1];
                tileImage = values[2];
            } else if (word.equals("colour")) {
                backgroundColor = values[0];
            } else if (word.equals("music")) {
                musicTrack = values[0];
            } else if (word.equals("entry")) {
                entryEvent = values[0];
            } else if (word.equals("event")) {
                mapInfo[22] = values[0];
            } else if (word.equals("key")) {
                int key = line.charAt(4) & 0xFF;
                keys[key * 2] = values[0];
                keys[key * 2 + 1] = values[1];
            } else if (word.equals("map")) {
                gridRow = 0;
            } else {
                int header;
                int first = 1;
                if (word.equals("region")) {
                    header = 0;
                    first = 0;
                } else if (word.equals("unit")) {
                    header = 0x8000 | values[0] << 5 | values[1];
                    first = 2;
                } else if (word.equals("thing")) {
                    header = 0xC000 | values[0] << 6 | values[1];
                    first = 2;
                } else if (word.equals("start")) {
                    header = OBJECT_START | values[0];
                } else if (word.equals("exit")) {
                    header = OBJECT_EXIT | values[0];
                } else {
                    header = OBJECT_ACTION | values[0];
                }
                objects[count * 5] = (short) header;
                for (int index = 0; index < 4; index++) {
                    objects[count * 5 + 1 + index] = (short) values[first + index];
                }
                count++;
            }
        }
        objectData = objects;
        objectCount = count;
        mapInfo[1] = mapW;
        mapInfo[2] = mapH;
        mapInfo[4] = mapW * tileW;
        mapInfo[5] = mapH * tileH;
        mapInfo[6] = tileW;
        mapInfo[7] = tileH;
        ImageSet tiles = Platform.loadImage(tileImage, 0);
        layers = new TiledLayer[] { new TiledLayer(mapW, mapH, tiles.frames[0], tileW, tileH) };
        for (int index = 0; index < tileMap.length; index++) {
            layers[0].setCell(index % mapW, index / mapW, tileMap[index] >> 2 & 0x3F);
        }
        return false;
    }

    // The numbers of a statement, as Platform.readNumbers reads them.
    private static int[] numbers(String text)
    {
        int[] values = new int[8];
        int count = 0;
        int start = 0;
        text = text.trim() + " ";
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == ' ') {
                if (index > start) {
                    String number = text.substring(start, index);
                    values[count++] = number.startsWith("0x") ? Integer.parseInt(number.substring(2), 16) : Integer.parseInt(number);
                }
                start = index + 1;
            }
        }
        return values;
    }

    public static void setViewport(int x, int y, int viewWidth, int viewHeight)
    {
        originX = x;
        originY = y;
        width = viewWidth;
        height = viewHeight;
    }

    // The view shows viewWidth x viewHeight pixels of the map.
    public static void setupView(int view, int viewWidth, int viewHeight, boolean unusedClip)
    {
        mapInfo[view * 23 + 12] = viewWidth;
        mapInfo[view * 23 + 13] = viewHeight;
    }

    /**
     * Centres the view on the player, kept within the map's edges.
     */
    public static void initCamera(int view)
    {
        int base = view * 23;
        Player player = GameEngine.player;
        int x = player == null ? 0 : (player.posX >> 8) - (mapInfo[base + 12] >> 1);
        int y = player == null ? 0 : (player.posY >> 8) - (mapInfo[base + 13] >> 1);
        mapInfo[base + 10] = Math.max(0, Math.min(x, mapInfo[base + 4] - mapInfo[base + 12]));
        mapInfo[base + 11] = Math.max(0, Math.min(y, mapInfo[base + 5] - mapInfo[base + 13]));
    }

    public static int worldToScreenX(int view, int x) {
        return x - mapInfo[view * 23 + 10];
    }

    public static int worldToScreenY(int view, int y) {
        return y - mapInfo[view * 23 + 11];
    }

    public static int fixedToScreenX(int view, int x) {
        return x - (mapInfo[view * 23 + 10] << 8);
    }

    public static int fixedToScreenY(int view, int y) {
        return y - (mapInfo[view * 23 + 11] << 8);
    }

    /**
     * Draws the view's part of the map into the viewport, shifted by (offsetX, offsetY).
     */
    public static void drawMap(int view, Graphics graphics, int offsetX, int offsetY, boolean unusedOverlay)
    {
        graphics.setClip(originX, originY, width, height);
        layers[0].setPosition(originX - mapInfo[view * 23 + 10] + offsetX, originY - mapInfo[view * 23 + 11] + offsetY);
        layers[0].paint(graphics);
    }

    // Draws the map's upper layers over the actors; the levels here have none.
    public static void drawOverlay(Graphics graphics, int colour)
    {
        for (int index = 1; index < layers.length; index++) {
            layers[index].paint(graphics);
        }
    }

    // ---------------------------------------------------------------- scripts

    /*
     * A script is the text file /s<id>.txt, one step a line:
     *   say TEXT      shows TEXT in the dialog box, a page at a time
     *   ask TEXT      a yes/no question: scriptState 33 hands the answer to the game
     *   give TEXT     a map item: scriptState 31 lets the game apply it, then TEXT shows
     *   ok TEXT       shown only when the last answer's resultCode was 3 (success)
     *   fail TEXT     shown only when it was 4 (failure)
     *   notice N      shows notice N of text 240 at the bottom
     *   end           ends the game: the credits follow when the script is over
     * In TEXT, '|' breaks the line and %n shows the message number.
     */
    public static void startScript(int id, int unusedTarget, int boxWidth, int unusedX, int unusedY, int unusedFlags)
    {
        byte[] bytes = Platform.readFile("/s" + id + ".txt");
        Vector steps = new Vector();
        String text = bytes == null ? "" : new String(bytes);
        askCount = 0;
        for (int start = 0; start < text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String step = text.substring(start, end).trim();
            if (step.length() > 0) {
                steps.addElement(step);
                if (step.startsWith("ask ")) {
                    askCount++;
                }
            }
            start = end + 1;
        }
        activeScript = new String[steps.size()];
        steps.copyInto(activeScript);
        scriptId = id;
        scriptState = 0;
        scriptArgs = 0;
        resultCode = 0;
        noticeIndex = -1;
        askIndex = 0;
        scriptStep = -1;
        nextStep();
    }

    // The word that starts the current step.
    private static String command()
    {
        String step = activeScript[scriptStep];
        return step.indexOf(' ') < 0 ? step : step.substring(0, step.indexOf(' '));
    }

    // Moves to the next step that shows something. Returns true when the script is over.
    private static boolean nextStep()
    {
        scriptPage = 0;
        scriptChoice = 0;
        scriptAdvance = false;
        while (++scriptStep < activeScript.length) {
            String command = command();
            if (command.equals("notice")) {
                noticeIndex = Integer.parseInt(activeScript[scriptStep].substring(7).trim());
            } else if (command.equals("end")) {
                GameEngine.gameState = 4;
            } else if (command.equals("give")) {
                scriptState = 31;
                return false;
            } else if (command.equals("say") || command.equals("ask")
                    || (command.equals("ok") && resultCode == 3) || (command.equals("fail") && resultCode == 4)) {
                return false;
            }
        }
        activeScript = null;
        return true;
    }

    // The lines of the current step's text at the dialog's width.
    private static Vector scriptLines()
    {
        String step = activeScript[scriptStep];
        return wrapText(fill(step.substring(step.indexOf(' ') + 1)), width - 12, font(0));
    }

    /**
     * One tick of the running script. Returns true when it is over.
     */
    public static boolean updateScript()
    {
        if (activeScript == null) {
            return true;
        }
        if (scriptState == 33) {
            // The game has taken the answer; resultCode tells how it went.
            scriptState = 0;
            return nextStep();
        }
        if (scriptState == 34) {
            scriptState = 0;
        }
        if (!scriptAdvance || scriptState == 31) {
            return false;
        }
        scriptAdvance = false;
        int rows = command().equals("ask") ? SCRIPT_ROWS - 1 : SCRIPT_ROWS;
        if ((scriptPage + 1) * rows < scriptLines().size()) {
            scriptPage++;
            return false;
        }
        if (command().equals("ask")) {
            askIndex++;
            // Bits 8-15 the step, 0-7 the last step, 16-23 0 when accepted.
            scriptArgs = askIndex << 8 | askCount | scriptChoice << 16;
            scriptState = 33;
            return false;
        }
        return nextStep();
    }

    /**
     * Fire, select or '5' moves the script on; the arrows choose yes or no.
     */
    public static void handleScriptKey(int key)
    {
        if (activeScript == null) {
            return;
        }
        if ((keyState & 0x1E) != 0) {
            scriptChoice ^= 1;
        } else if ((keyState & 0x1) != 0 || key == -4 || key == Canvas.KEY_NUM5) {
            scriptAdvance = true;
        }
    }

    /**
     * Draws the dialog box from y down, bottomMargin tall, with the current page.
     */
    public static void drawScript(Graphics graphics, int time, int x, int y, int unusedFlags)
    {
        if (activeScript == null || scriptState == 31) {
            return;
        }
        Vector lines = scriptLines();
        boolean ask = command().equals("ask");
        int rows = ask ? SCRIPT_ROWS - 1 : SCRIPT_ROWS;
        int row = lineHeight(0);
        Platform.setColor(graphics, 0x2020A0);
        Platform.fillRect(graphics, originX + x, originY + y, width, bottomMargin);
        Platform.setColor(graphics, 0xFFFFFF);
        Platform.drawRect(graphics, originX + x, originY + y, width - 1, bottomMargin - 1);
        Font face = font(0);
        int top = y + 4;
        for (int line = scriptPage * rows; line < lines.size() && line < (scriptPage + 1) * rows; line++) {
            drawString(graphics, (String) lines.elementAt(line), originX + x + 6, originY + top, face);
            top += row;
        }
        if (ask) {
            drawString(graphics, (scriptChoice == 0 ? "> Yes     No" : "  Yes   > No"), originX + x + 6, originY + y + 4 + rows * row, face);
        } else if ((time & 8) != 0) {
            drawChar(graphics, '\u00b0', x + width - 12, y + bottomMargin - row, 0, -1);
        }
    }
}
