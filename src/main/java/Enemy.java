import javax.microedition.lcdui.Graphics;

/**
 * Actor slots 1..16: units (category 1 hostile, 2 peaceful), things to pick up (3), the item-use
 * effect (6) and shots (10, 11).
 *
 * unitRecords (416), 17 bytes a unit code: 0 resource type, 1 behaviour, 2 speed in 1/16 pixels a
 * tick, 3 damage, 4 animation, 5 hit points, 6 sight in tiles, 7 cooldown, 8 linked unit or -1,
 * 9 death effect animation, 10 shot animation, 13 companion unit or -1.
 * unitFlags (417), 5 ints a unit code: 0 type flags, 1 attributes, 4 spawn flags.
 * unitTypes (423), 5 bytes a thing code: 0 resource type, 1 save byte it adds to, 2 amount,
 * 3 animation.
 */
public class Enemy extends Actor
{
    public int typeFlags;
    public int attributes;
    public int typeId;
    public int spawnIndex = -1;
    public int flagIndex;
    public int spawnParam;
    public int hitPoints;
    public int speed;
    public int dirX;
    public int dirY;
    public int cooldown;

    private int behaviour;
    private int damage;
    private int hurtTime;

    public static final int WANDER = 1;
    public static final int CHASE = 2;
    public static final int CHARGE = 3;
    public static final int SHOOT = 4;
    public static final int SPAWN = 5;

    public Enemy(int slot) {
        slotId = slot;
    }

    private int record(int index) {
        return GameEngine.unitRecords[typeId * 17 + index];
    }

    /**
     * Brings a unit (mode 1 or 2) or a thing (mode 3) of code alive at (x, y) in 8.8.
     */
    public void spawn(int x, int y, int mode, int code)
    {
        flags = 0x8;
        category = mode;
        typeId = code;
        posX = x;
        posY = y;
        depth = 0;
        cooldown = 0;
        hurtTime = 0;
        int resource;
        if (mode == 3) {
            resource = GameEngine.unitTypes[code * 5] & 0xFF;
            setAnimation(GameEngine.unitTypes[code * 5 + 3]);
        } else {
            resource = record(0) & 0xFF;
            typeFlags = GameEngine.unitFlags[code * 5];
            attributes = GameEngine.unitFlags[code * 5 + 1];
            hitPoints = record(5);
            refresh();
        }
        animData = (byte[]) Engine.getResource(GameEngine.resourceSlots[resource]);
        state = 0;
    }

    /**
     * Kind 6: the item-use effect, animation a of the effects; kinds 10 and 11: a shot going in
     * direction a with animation b and damage c.
     */
    public void spawnEffect(int kind, int x, int y, int a, int b, int c)
    {
        flags = 0x8;
        category = kind;
        posX = x;
        posY = y;
        depth = 1024;
        animData = (byte[]) Engine.getResource(GameEngine.resourceSlots[2]);
        if (kind == 6) {
            setAnimation(a);
        } else {
            setAnimation(b);
            dirX = GameEngine.moveTable[16 + a * 6];
            dirY = GameEngine.moveTable[16 + a * 6 + 1];
            speed = 3 << 8;
            damage = c;
        }
        state = 0;
    }

    // Starts an effect playing.
    public void start() {
        state = 1;
    }

    // Takes the unit's record again and stands still.
    public void refresh()
    {
        behaviour = record(1);
        speed = record(2) << 4;
        damage = record(3);
        setAnimation(record(4));
        state = 0;
        dirX = 0;
        dirY = 0;
    }

    public void update()
    {
        Player player = GameEngine.player;
        if (category == 6) {
            if (advanceFrame()) {
                GameEngine.setPaused(false, 0, false);
                reset();
            }
            return;
        }
        if ((flags & 0x82) != 0) {
            return;
        }
        advanceFrame();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (category == 10 || category == 11) {
            posX += speed * dirX;
            posY += speed * dirY;
            if (touches(player, 6)) {
                player.hurt(damage);
                reset();
            } else if (blockedAt(posX >> 8, posY >> 8)) {
                reset();
            }
            return;
        }
        if (category == 3) {
            if (touches(player, 8)) {
                // Picked up: the count grows and the thing stays gone from this slot.
                GameEngine.saveState[GameEngine.unitTypes[typeId * 5 + 1]] += GameEngine.unitTypes[typeId * 5 + 2];
                GameEngine.syncItemFlags();
                Engine.setBits(GameEngine.saveState, flagIndex, 0, 1, 33);
                GameEngine.markSprite(this);
                reset();
            }
            return;
        }
        if (category == 1) {
            // Live hostile units this tick, for levels that wait until all are beaten.
            GameEngine.saveState[9]++;
        }
        if (cooldown > 0 && cooldown != Integer.MAX_VALUE) {
            cooldown--;
        }
        act(player);
        if (category == 1 && touches(player, 10)) {
            player.hurt(damage);
        }
    }

    private void act(Player player)
    {
        int range = record(6);
        if (state == 12) {
            // Charging until the next tile blocks.
            if (GameEngine.tryMove(1, posX, posY, direction(), this, 0, true, 0)) {
                state = 0;
                cooldown = record(7);
                return;
            }
            posX += speed * dirX;
            posY += speed * dirY;
            return;
        }
        switch (behaviour)
        {
            case WANDER:
                if ((dirX == 0 && dirY == 0) || Engine.random(0, 31) == 0) {
                    turn(Engine.random(0, 3));
                }
                step();
                break;

            case CHASE:
                if (Math.abs(player.posX - posX) < range * Engine.mapInfo[6] << 8 && Math.abs(player.posY - posY) < range * Engine.mapInfo[7] << 8) {
                    int dx = player.posX - posX;
                    int dy = player.posY - posY;
                    turn(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0));
                    step();
                }
                break;

            case CHARGE:
            case SHOOT:
                if (cooldown > 0) {
                    break;
                }
                for (int dir = 0; dir < 4; dir++) {
                    if (GameEngine.canMoveTo(this, 1, range, dir, player.posX, player.posY)) {
                        turn(dir);
                        if (behaviour == CHARGE) {
                            state = 12;
                            speed = record(2) << 5;
                        } else if (GameEngine.countActiveSprites(10) < 2) {
                            GameEngine.spawnSprite(posX, posY, 10, record(10), damage, dir, 0);
                            cooldown = record(7);
                        }
                        break;
                    }
                }
                break;

            case SPAWN:
                // Sends out its linked unit while fewer than 2 are about.
                if (cooldown == 0 && GameEngine.hasFreeSprite() && GameEngine.countReadySprites() < 2) {
                    GameEngine.spawnSprite(posX, posY, 1, typeId, 0, spawnParam, 1);
                    cooldown = record(7);
                }
                break;

            default:
                break;
        }
    }

    private int direction() {
        return dirY < 0 ? 0 : dirX > 0 ? 1 : dirY > 0 ? 2 : 3;
    }

    private void turn(int dir)
    {
        dirX = GameEngine.moveTable[16 + dir * 6];
        dirY = GameEngine.moveTable[16 + dir * 6 + 1];
    }

    private void step()
    {
        if (canStand(posX + speed * dirX, posY + speed * dirY)) {
            posX += speed * dirX;
            posY += speed * dirY;
        } else {
            dirX = 0;
            dirY = 0;
        }
    }

    /**
     * Hostile units lose damage hit points; at 0 they die, show their effect and stay gone.
     */
    public boolean hit(int amount)
    {
        if (category != 1 || hurtTime > 0) {
            return false;
        }
        hitPoints -= amount;
        hurtTime = 6;
        if (hitPoints <= 0) {
            GameEngine.addSlot(posX >> 8, posY >> 8, 2, record(9), 0, 4, 0);
            GameEngine.markSprite(this);
            GameEngine.onSpriteHit(-1, this);
            reset();
        }
        return true;
    }

    public void reset()
    {
        flags = 0;
        state = 0;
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
