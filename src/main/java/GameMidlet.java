import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a full-screen canvas and a loop of 16 ticks a second that runs the menu scenes and
 * the game, and switches between them as GameEngine asks through stateFlags and nextScene.
 */
public class GameMidlet extends MIDlet implements Runnable
{
    public static GameMidlet instance;
    public static int sceneId;
    public static int nextScene;
    public static int stateFlags;

    // The scene id the slot screen's scene 9 leaves to: the game itself.
    public static final int GAME = 13;

    private static boolean audioReady;
    private Screen screen;
    private Image buffer;
    private Thread loop;
    private boolean started;
    private volatile boolean running;

    /**
     * The canvas: it shows the off-screen buffer and turns key events into Engine's key fields.
     */
    class Screen extends Canvas
    {
        protected void paint(Graphics graphics)
        {
            if (buffer != null) {
                graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        protected void keyPressed(int code)
        {
            int bit = keyBit(code);
            Engine.keyCode = mapKey(code);
            Engine.keyState |= bit;
            Engine.keyPending = true;
        }

        protected void keyReleased(int code) {
            Engine.keyState &= ~keyBit(code);
        }

        // keyState bits: 0x1 fire, 0x2 up, 0x4 down, 0x8 left, 0x10 right.
        int keyBit(int code)
        {
            int action = gameAction(code);
            return action == FIRE ? 0x1 : action == UP ? 0x2 : action == DOWN ? 0x4 : action == LEFT ? 0x8 : action == RIGHT ? 0x10 : 0;
        }

        /**
         * The soft keys give -4 (select, the left one) and -1 (back, the right one); the number,
         * '*' and '#' keys keep their MIDP codes; every other key gives its game action (fire is
         * 8).
         */
        int mapKey(int code)
        {
            if (code == -6 || code == -21) {
                return -4;
            }
            if (code == -7 || code == -22) {
                return -1;
            }
            if (code >= KEY_POUND) {
                return code;
            }
            return gameAction(code);
        }

        int gameAction(int code)
        {
            try {
                return getGameAction(code);
            } catch (IllegalArgumentException ex) {
                return 0;
            }
        }

        protected void hideNotify() {
            suspend();
        }

        protected void showNotify() {
            resume();
        }
    }

    protected void startApp()
    {
        if (!started) {
            started = true;
            instance = this;
            stateFlags = 0;
            audioReady = false;
            screen = new Screen();
            screen.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(screen);
            GameEngine.loadMainResources();
            GameEngine.openSaveStream();
            enterScene(0);
        } else {
            resume();
        }
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp()
    {
        running = false;
        suspend();
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
        Platform.stopMusic();
    }

    private void suspend() {
        Platform.stopMusic();
    }

    // On resume the music is tried again and the in-game panel is painted whole.
    private void resume() {
        stateFlags |= 0x10000 | 0x80000;
    }

    public static void setAudioReady(boolean ready) {
        audioReady = ready;
    }

    /**
     * Builds scene id on the whole screen; GAME starts a new game from the chosen slot.
     */
    private void enterScene(int id)
    {
        sceneId = id;
        stateFlags &= ~0xa;
        Engine.setViewport(0, 0, screen.getWidth(), screen.getHeight());
        if (buffer == null || buffer.getWidth() != Engine.width || buffer.getHeight() != Engine.height) {
            buffer = Image.createImage(Engine.width, Engine.height);
        }
        if (id == GAME) {
            GameEngine.resetGameState();
        } else {
            GameEngine.buildScene();
        }
    }

    private void exit()
    {
        running = false;
        if ((stateFlags & 0x100000) != 0) {
            GameEngine.openWapLink(this);
        }
        Platform.stopMusic();
        GameEngine.releaseData();
        GameEngine.releaseMainResources();
        notifyDestroyed();
    }

    /**
     * One tick: update, switch scenes when asked, start queued music and paint.
     */
    void tick()
    {
        if (sceneId == GAME) {
            GameEngine.updateGame();
            Engine.frameFlags &= ~1;
        } else {
            GameEngine.updateScene();
        }
        if ((stateFlags & 0x100) != 0) {
            exit();
            return;
        }
        if ((stateFlags & 0x2) != 0) {
            enterScene(nextScene);
        }
        if (audioReady) {
            GameEngine.playQueuedMusic();
        }
        Graphics graphics = buffer.getGraphics();
        graphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
        if (sceneId == GAME) {
            GameEngine.paintGame(graphics);
        } else {
            GameEngine.paintScene(graphics);
        }
        stateFlags &= ~0x80000;
        Engine.tick++;
        screen.repaint();
        screen.serviceRepaints();
    }

    public void run()
    {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            long rest = 62 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
