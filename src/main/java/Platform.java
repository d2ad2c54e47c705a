/*
 * Wraps the MIDP services the game uses: drawing on a Graphics, PNG images from the jar, raw and
 * numeric resource files, a bit cursor over a byte array, one save record and looping MIDI music.
 * State lives in static fields: bitBuffer and bitPosition are shared by setBitBuffer, readBits and
 * writeBits, so setBitBuffer must come first; the single current Player is shared by playMusic,
 * stopMusic and isMusicPlaying; muted gates playMusic. readFile feeds readNumbers, whose numbers
 * openResource packs into bytes. Most I/O failures come back as null, an empty array or silence
 * rather than an exception.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The device layer: drawing, images, resources in the jar, the bit buffer, the record store and
 * music.
 *
 * Numbered resources are text files /d<id>.txt of numbers (decimal or 0x hex, separated by spaces,
 * commas or line ends; '#' starts a comment). Images are /<id>.png.
 */
public class Platform
{
    public static boolean keepSameTrack;
    /**
     * Absolute bit index into bitBuffer: the byte is bitPosition >> 3 and the bit inside it is 7 -
     * (bitPosition & 7), so position 0 is the top bit of byte 0.
     */
    public static int bitPosition;

    private static byte[] bitBuffer;
    private static Player music;
    private static boolean muted;

    public static void setColor(Graphics graphics, int colour) {
        graphics.setColor(colour);
    }

    public static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawRegion(Graphics graphics, ImageSet image, int x, int y, int anchor, int srcX, int srcY, int width, int height, int transform)
    {
        // A null image draws nothing, so an image that failed to load can still be passed here.
        if (image == null) {
            return;
        }
        graphics.drawRegion(image.frames[0], srcX, srcY, width, height, transform, x, y, anchor);
    }

    public static ImageSet loadImage(int id, int kind) {
        // Image id 7 is read from "/7.png"; the result is null when that file is missing or cannot
        // be decoded.
        return loadImageFile(null, "/" + id + ".png", kind);
    }

    public static ImageSet loadImageFile(MIDlet midlet, String path, int kind)
    {
        try {
            ImageSet image = new ImageSet();
            image.frames = new Image[] { Image.createImage(path) };
            return image;
        } catch (IOException ex) {
            return null;
        }
    }

    public static void freeImage(ImageSet image)
    {
        if (image != null) {
            // After this the set must not reach drawRegion, which reads frames[0].
            image.frames = null;
        }
    }

    // Changes one map cell's graphic; the layer draws it from the next frame on.
    public static void setTile(TiledLayer layer, int col, int row, int tile, int unusedLayer, boolean unusedRedraw) {
        layer.setCell(col, row, tile);
    }

    public static byte[] readFile(String path)
    {
        InputStream in = Platform.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            // The buffer starts at 1 KB and doubles whenever it fills, so the read always has
            // room; a 1500-byte file fills 1024, grows to 2048, reads the last 476, then the next
            // read ends the loop.
            byte[] data = new byte[1024];
            int size = 0;
            int count;
            while ((count = in.read(data, size, data.length - size)) > 0) {
                size += count;
                if (size == data.length) {
                    byte[] larger = new byte[size * 2];
                    System.arraycopy(data, 0, larger, 0, size);
                    data = larger;
                }
            }
            in.close();
            // Trimmed to the bytes actually read.
            byte[] result = new byte[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Parses the numbers of a text resource. Returns an empty array when it is missing.
     */
    public static int[] readNumbers(String path)
    {
        byte[] text = readFile(path);
        if (text == null) {
            return new int[0];
        }
        // A number takes at least one character and two numbers need a separator between them, so
        // n numbers need at least 2n-1 bytes; "1,2" (3 bytes) gets 2 slots.
        int[] values = new int[text.length / 2 + 1];
        int count = 0;
        int index = 0;
        while (index < text.length) {
            char ch = (char) text[index];
            if (ch == '#') {
                // The newline itself is then skipped by the index++ below.
                while (index < text.length && text[index] != '\n') {
                    index++;
                }
            } else if (ch == '-' || (ch >= '0' && ch <= '9')) {
                int start = index;
                // A token ends at a comma, a space, a control byte or any byte of 0x80 or above,
                // since bytes are signed.
                while (index < text.length && text[index] > ' ' && text[index] != ',') {
                    index++;
                }
                String number = new String(text, start, index - start);
                boolean negative = number.startsWith("-");
                if (negative) {
                    number = number.substring(1);
                }
                // Hex goes through long and is cast, so "0xFFFFFFFF" gives -1 and "-0x10" gives
                // -16.
                int value = number.startsWith("0x") ? (int) Long.parseLong(number.substring(2), 16) : Integer.parseInt(number);
                values[count++] = negative ? -value : value;
                // index already stands on the separator, so the step below is skipped.
                continue;
            }
            index++;
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    public static ResourceEntry openResource(int id)
    {
        // Each number keeps only its low 8 bits: 255, -1 and 0x1FF all become byte -1. A missing
        // file or one with no numbers gives null.
        int[] values = readNumbers("/d" + id + ".txt");
        if (values.length == 0) {
            return null;
        }
        ResourceEntry entry = new ResourceEntry();
        entry.data = new byte[values.length];
        for (int index = 0; index < values.length; index++) {
            entry.data[index] = (byte) values[index];
        }
        return entry;
    }

    public static int resourceSize(ResourceEntry entry) {
        return entry.data.length;
    }

    public static byte[] readResource(ResourceEntry entry, int size)
    {
        // size must not exceed resourceSize(entry).
        byte[] data = new byte[size];
        System.arraycopy(entry.data, 0, data, 0, size);
        return data;
    }

    // Reading and writing start again at bit 0.
    public static void setBitBuffer(byte[] buffer)
    {
        bitBuffer = buffer;
        bitPosition = 0;
    }

    // Bits are read most significant first.
    public static int readBits(int count)
    {
        int value = 0;
        for (int index = 0; index < count; index++) {
            // With bitBuffer {0xA0} at position 0, readBits(3) reads 1, 0, 1 and returns 5,
            // leaving bitPosition at 3.
            int bit = bitBuffer[bitPosition >> 3] >> (7 - (bitPosition & 7)) & 1;
            value = value << 1 | bit;
            bitPosition++;
        }
        return value;
    }

    public static void writeBits(int value, int count)
    {
        // Writes the low count bits of value, top bit first, setting or clearing each one so old
        // contents are overwritten; readBits(3) over a writeBits(5, 3) returns 5.
        for (int index = count - 1; index >= 0; index--) {
            int mask = 1 << (7 - (bitPosition & 7));
            if ((value >> index & 1) != 0) {
                bitBuffer[bitPosition >> 3] |= mask;
            } else {
                bitBuffer[bitPosition >> 3] &= ~mask;
            }
            bitPosition++;
        }
    }

    /**
     * Fills buffer from the stored save, if there is one of the same size; otherwise it is left as
     * it is.
     */
    public static void loadRecord(byte[] buffer)
    {
        try {
            // The store is created if absent; record 1 is the only record used.
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                byte[] stored = store.getRecord(1);
                // A stored save of another length is ignored, so buffer keeps the values it had.
                if (stored != null && stored.length == buffer.length) {
                    System.arraycopy(stored, 0, buffer, 0, buffer.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static void storeRecord(byte[] buffer)
    {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first save adds the record, which is id 1 in a new store; later saves overwrite
            // it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, buffer, 0, buffer.length);
            } else {
                store.addRecord(buffer, 0, buffer.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Loops a MIDI track. A device that cannot play it stays silent; nothing is thrown.
     */
    public static void playMusic(MIDlet midlet, String path)
    {
        // While muted nothing is loaded at all.
        if (muted) {
            return;
        }
        try {
            InputStream in = Platform.class.getResourceAsStream(path);
            if (in == null) {
                return;
            }
            music = Manager.createPlayer(in, "audio/midi");
            // A loop count of -1 repeats the track without end.
            music.setLoopCount(-1);
            music.start();
        } catch (Throwable ex) {
            // Catching Throwable also covers media exceptions and errors from devices without MIDI
            // support.
            music = null;
        }
    }

    public static void stopMusic()
    {
        if (music != null) {
            try {
                // Errors on close are ignored so the reference is always cleared.
                music.close();
            } catch (Throwable ex) {
            }
            music = null;
        }
    }

    public static boolean isMusicPlaying() {
        // Only a started player counts; a stopped or closed one reads as not playing.
        return music != null && music.getState() == Player.STARTED;
    }

    public static void setMuted(boolean mute)
    {
        muted = mute;
        // Unmuting does not restart music; playMusic has to be called again.
        if (mute) {
            stopMusic();
        }
    }

    public static boolean isMuted() {
        return muted;
    }
}
