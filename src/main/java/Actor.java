import javax.microedition.lcdui.Graphics;

/**
 * Something drawn from animation data: the intro animation, the player and the enemies. Positions
 * are 8.8 fixed point in map pixels; screenX/screenY are the same relative to the view.
 */
public class Actor
{
    public byte[] animData;
    public int category;
    public int drawMode;
    public int state;
    public int flags;
    public int posX;
    public int posY;
    public int screenX;
    public int screenY;
    public int slotId;
    public int depth;

    protected int animation;
    protected int frame;
    protected int frameTime;
    // An overlay animation drawn over the actor's own at the same frame (a held item).
    protected int partMask;
    protected int partAnimation;

    // The low 16 bits are the new state; the animation starts again.
    public void setState(int packed)
    {
        state = packed & 0xFFFF;
        frame = 0;
        frameTime = 0;
    }

    // values 0 and 1: the position in map pixels.
    public void init(int[] values)
    {
        posX = values[0] << 8;
        posY = values[1] << 8;
    }

    public void setAnimation(int anim)
    {
        animation = anim;
        frame = 0;
        frameTime = 0;
    }

    public static int currentAnimation(Actor actor) {
        return actor.animation;
    }

    // mask 0 hides the overlay; any other mask shows animation value over the actor.
    public void setPart(byte mask, byte value)
    {
        partMask = mask & 0xFF;
        partAnimation = value;
    }

    public void paint(Graphics graphics) {
        paintAt(graphics, (screenX >> 8) + GameEngine.cameraX, (screenY >> 8) + GameEngine.cameraY);
    }

    public void paintAt(Graphics graphics, int x, int y)
    {
        Engine.drawAnimation(graphics, x, y, animation, frame, -1, true, 0, animData);
        if (partMask != 0) {
            int length = Engine.animationLength(partAnimation, animData);
            if (length > 0) {
                Engine.drawAnimation(graphics, x, y, partAnimation, frame % length, -1, true, 0, animData);
            }
        }
    }

    /**
     * Moves on one tick, holding each frame for its delay. Returns true when the animation has
     * wrapped back to its first frame.
     */
    public boolean advanceFrame()
    {
        int length = Engine.animationLength(animation, animData);
        if (length == 0) {
            return true;
        }
        int delay = Engine.frameDelay(frame, animation, animData);
        if (delay != -1 && ++frameTime < delay) {
            return false;
        }
        frameTime = 0;
        frame++;
        if (frame >= length) {
            frame = 0;
            return true;
        }
        return false;
    }

    public void dispose() {
        animData = null;
    }

    public void destroy()
    {
        dispose();
        flags = 0;
    }

    // True when map pixel (x, y) is outside the map or on a tile of kind 1 or 2.
    protected static boolean blockedAt(int x, int y)
    {
        int col = x / Engine.mapInfo[6];
        int row = y / Engine.mapInfo[7];
        if (x < 0 || y < 0 || col >= Engine.mapInfo[1] || row >= Engine.mapInfo[2]) {
            return true;
        }
        int kind = Engine.tileMap[row * Engine.mapInfo[1] + col] & 0x3;
        return kind == 1 || kind == 2;
    }

    // True when a box of half size 4 pixels around (x, y), in 8.8, touches no blocking tile.
    protected static boolean canStand(int x, int y)
    {
        x >>= 8;
        y >>= 8;
        return !blockedAt(x - 4, y - 4) && !blockedAt(x + 4, y - 4) && !blockedAt(x - 4, y + 4) && !blockedAt(x + 4, y + 4);
    }

    // True when this actor's position is within distance pixels of the other's on both axes.
    protected boolean touches(Actor other, int distance) {
        return Math.abs(posX - other.posX) < distance << 8 && Math.abs(posY - other.posY) < distance << 8;
    }
}
