import javax.microedition.lcdui.Graphics;

/**
 * The player, actor slot 0. Directions are 0 up, 1 right, 2 down, 3 left.
 *
 * moveTable (426): bytes 0..15 map the held arrows (keyState >> 1) to a direction or -1; from 16,
 * 6 bytes a direction: dx, dy, walk animation, attack animation, effect offset x and y.
 * offsetTable (427), 9 bytes a held item (0..7): range in tiles, effect, padding, cooldown, damage,
 * unused, ammo cap or -1, ammo a use, 1 when it opens doors around (castBeam).
 */
public class Player extends Actor
{
    public int heldItem;
    public int maxHealth;
    public int direction;
    public int footY = 4;

    private int moveX;
    private int moveY;
    private int attackTime;
    private int hurtTime;

    private static final int SPEED = 2 << 8;

    public Player() {
        slotId = 0;
    }

    public static int offsetCount(Player player) {
        return 1;
    }

    public static int offsetXAt(Player player, int index) {
        return GameEngine.moveTable[16 + player.direction * 6 + 4];
    }

    public static int offsetYAt(Player player, int index) {
        return GameEngine.moveTable[16 + player.direction * 6 + 5];
    }

    public void reset()
    {
        state = 0;
        flags = 0;
        direction = 2;
        moveX = 0;
        moveY = 0;
        attackTime = 0;
        hurtTime = 0;
        // The held item is the one in save byte 5.
        heldItem = GameEngine.saveState[5];
        refreshStats();
    }

    // Save byte 1 counts the extra hearts bought.
    public void refreshStats() {
        maxHealth = 3 + GameEngine.saveState[1];
    }

    /**
     * Places the player on the level's entry point given by bits 9-10 of the way taken, or the
     * first one.
     */
    public void start()
    {
        int entry = GameEngine.cursorIndex >> 9 & 0x3;
        int found = -1;
        for (int index = 0; index < Engine.objectCount; index++) {
            int header = Engine.objectData[index * 5];
            if ((header & 0xE000) == Engine.OBJECT_START && (found == -1 || (header & 0x3) == entry)) {
                found = index;
            }
        }
        if (found != -1) {
            short[] data = Engine.objectData;
            posX = (data[found * 5 + 1] + data[found * 5 + 3]) / 2 << 8;
            posY = (data[found * 5 + 2] + data[found * 5 + 4]) / 2 << 8;
        }
        state = 0;
        flags &= ~0x212;
        attackTime = 0;
        GameEngine.setGraphicFrame(this, GameEngine.moveTable[16 + direction * 6 + 2], heldItem);
        Engine.initCamera(0);
    }

    /**
     * Reads the held keys: arrows walk, fire uses the held item unless the player faces a thing
     * with a script.
     */
    public void control()
    {
        moveX = 0;
        moveY = 0;
        if ((flags & 0x202) != 0 || state == 3) {
            return;
        }
        int wanted = GameEngine.moveTable[Engine.keyState >> 1 & 0xF];
        if (wanted >= 0 && attackTime == 0) {
            direction = wanted;
            moveX = GameEngine.moveTable[16 + direction * 6] * SPEED;
            moveY = GameEngine.moveTable[16 + direction * 6 + 1] * SPEED;
        }
        Engine.actionTarget = findObject(Engine.OBJECT_ACTION, posX + GameEngine.moveTable[16 + direction * 6] * (Engine.mapInfo[6] << 8),
                posY + GameEngine.moveTable[16 + direction * 6 + 1] * (Engine.mapInfo[7] << 8));
        if (Engine.actionTarget != -1) {
            Engine.actionTarget &= 0xFFF;
        }
        if ((Engine.keyState & 0x1) != 0 && attackTime == 0 && Engine.actionTarget == -1 && (flags & 0x10000) == 0) {
            attack();
        }
    }

    // The header of the first object of kind whose rectangle holds (x, y) in 8.8, or -1.
    private static int findObject(int kind, int x, int y)
    {
        x >>= 8;
        y >>= 8;
        short[] data = Engine.objectData;
        for (int index = 0; index < Engine.objectCount; index++) {
            int at = index * 5;
            if ((data[at] & 0xE000) == kind && x >= data[at + 1] && x <= data[at + 3] && y >= data[at + 2] && y <= data[at + 4]) {
                return data[at] & 0x1FFF;
            }
        }
        return -1;
    }

    private void attack()
    {
        int base = heldItem * 9;
        byte[] table = GameEngine.offsetTable;
        byte[] save = GameEngine.saveState;
        if (table[base + 6] != -1) {
            if (save[10 + heldItem] < table[base + 7]) {
                return;
            }
            save[10 + heldItem] -= table[base + 7];
            if (save[10 + heldItem] <= 0) {
                // Out of ammunition: the selected item refills it if it can.
                GameEngine.useItem(false);
            }
        }
        attackTime = table[base + 3];
        flags |= 0x10;
        GameEngine.setGraphicFrame(this, GameEngine.moveTable[16 + direction * 6 + 3], heldItem);
        if (table[base + 8] != 0) {
            int col = (posX >> 8) / Engine.mapInfo[6] + GameEngine.moveTable[16 + direction * 6];
            int row = (posY >> 8) / Engine.mapInfo[7] + GameEngine.moveTable[16 + direction * 6 + 1];
            GameEngine.castBeam(0, row * Engine.mapInfo[1] + col);
        } else {
            GameEngine.tryMove(table[base], posX, posY, direction, null, table[base + 1], false, table[base + 2]);
        }
    }

    /**
     * Hits every live unit whose position lies in the rectangle (8.8) with the held item's damage.
     */
    public boolean checkHit(int left, int top, int right, int bottom, Enemy except, int kind)
    {
        boolean hit = false;
        for (int index = 1; index < 17; index++) {
            Enemy enemy = (Enemy) GameEngine.spriteSlots[index];
            if (enemy != except && (enemy.flags & 0x8) != 0 && enemy.posX >= left && enemy.posX <= right
                    && enemy.posY >= top && enemy.posY <= bottom) {
                hit |= enemy.hit(GameEngine.itemCost(0, kind));
            }
        }
        return hit;
    }

    /**
     * Walks with collision, keeps the camera on the player and the units of the view alive, counts
     * the level's timer down and takes ways out.
     */
    public void move(boolean unusedForce)
    {
        if (attackTime > 0 && --attackTime == 0) {
            flags &= ~0x10;
            GameEngine.setGraphicFrame(this, GameEngine.moveTable[16 + direction * 6 + 2], heldItem);
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if ((flags & 0x10) == 0) {
            GameEngine.setGraphicFrame(this, GameEngine.moveTable[16 + direction * 6 + 2], heldItem);
        }
        if (moveX != 0 || moveY != 0 || (flags & 0x10) != 0) {
            advanceFrame();
        }
        if (moveX != 0 && canStand(posX + moveX, posY)) {
            posX += moveX;
        }
        if (moveY != 0 && canStand(posX, posY + moveY)) {
            posY += moveY;
        }
        Engine.initCamera(0);
        // Units come and go as their regions enter and leave the moved view.
        GameEngine.updateSprites();
        // The count of the item just used shows over the player (GameEngine.drawShownCount).
        GameEngine.shownCountPos = (posX >> 8) << 16 | (posY >> 8);
        if (GameEngine.timer > 0) {
            GameEngine.timer--;
        }
        int exit = findObject(Engine.OBJECT_EXIT, posX, posY);
        if (exit != -1 && (flags & 0x202) == 0) {
            GameEngine.applyStateFlags(exit);
        }
    }

    /**
     * Takes damage from save bytes 2..3. At 0 the selected item is used if it can be; else the
     * player dies and script 268 restarts from the saved slot.
     */
    public void hurt(int damage)
    {
        if (hurtTime > 0 || state == 3 || (flags & 0x202) != 0) {
            return;
        }
        int health = Engine.getShort(GameEngine.saveState, 2) - damage;
        Engine.setShort(GameEngine.saveState, 2, (short) Math.max(0, health));
        hurtTime = 16;
        GameEngine.gameFlags |= 2;
        if (health <= 0) {
            GameEngine.useItem(true);
        }
        if (Engine.getShort(GameEngine.saveState, 2) <= 0) {
            state = 3;
            GameEngine.flagSprites();
            GameEngine.resetSprites();
            GameEngine.beginScript(268);
        }
    }

    public void paint(Graphics graphics)
    {
        if ((hurtTime & 2) == 0) {
            super.paint(graphics);
        }
    }

    public void release(boolean all) {
        dispose();
    }
}
