/*
 * Runs the game on one thread: every 70 ms tick reads the keys, advances level loading, the world
 * or the open menu scenes, and draws it all into an off-screen image that paint only copies.
 * gameState chooses what a tick does, while scene and sceneCount mirror the GameMenu scene stack
 * so onSceneResult can act on the top scene's result. Entering a level saves its number, then
 * loadStep spreads loading over several ticks. Level state lives in static fields that the actor
 * classes read directly.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and the game loop. gameState 0 plays the intro, 2 shows the menus, 3
 * loads a level and 4 plays it; GameMenu draws and runs the scenes on top.
 */
public final class Game extends Canvas implements Runnable {
    public static boolean activated;
    /**
     * Consumed by step, which clears it and starts the purchase on the loop thread.
     */
    public static boolean buyRequested;
    public static boolean deferredExit;
    /**
     * Checked by run after every tick, even while paused.
     */
    public static boolean exitRequested;
    /** Set while the MIDlet is paused; the loop stands still. */
    public static boolean paused;
    public static boolean soundOn = true;
    public static int selectedRole;
    public static String moreGamesUrl = "http://wap.game.example";

    public static final int menuTrack = 6;
    public static final SoundManager musicPlayer = new SoundManager();
    public static final SoundManager effectPlayer = new SoundManager();

    public static Image menuImage;
    public static Image loadingImage;
    public static Image hpFrameImage;
    public static Image hpBarImage;
    public static Image[] enemyBarImages = new Image[4];
    public static Image[] optionImages = new Image[4];

    /** 0 and 1 the two roles, 2 the enemies (and their portraits), 3 props and effects. */
    public static SpriteSheet[] sprites;
    /** The sheet the enemy bar's portrait comes from, -1 before any enemy was hurt. */
    public static int enemyIndex = -1;

    public static int loadPercent;
    public static int loadTicks;
    public static long frameDelay = 70L;
    public static int elapsedFrames;

    public static final int LEVEL_COUNT = 2;
    public static int level;
    public static int savedLevel;
    public static int levelWidth;
    /** left, top, right and bottom of the ground the actors walk on. */
    public static int[] levelBounds = new int[4];
    /** left, top, right and bottom of the part of the level on screen. */
    public static int[] viewport = new int[4];
    public static Hero hero;
    /**
     * Indexed by position in the level file; the hero's slot stays null.
     */
    public static Actor[] actors = new Actor[0];
    /**
     * The first actorCount entries are the slots of the non-hero actors, in file order.
     */
    public static short[] actorIds = new short[0];
    public static int actorCount;
    public static short[] groupOne, groupTwo, groupThree;
    public static int groupOneCount, groupTwoCount, groupThreeCount;

    public static byte gameState;
    /**
     * Number of the top scene, or -1 after closeScenes so no result is acted on.
     */
    private static int scene;
    private static int sceneCount;
    private static int shakeAmount;
    private static int shakeFrames;
    /**
     * One frame-and-tick cursor per effect animation number, so anim must be below 64.
     */
    private static short[][] effectCursors = new short[64][2];
    /**
     * Set each tick by step; setColor and drawString draw through it.
     */
    private static Graphics graphics;

    /**
     * Drawing happens here; paint only copies it, so repaint never shows a half-drawn frame.
     */
    private final Image screen = Image.createImage(640, 360);
    /**
     * Written by stop from the MIDlet's thread, read by the loop thread.
     */
    private volatile boolean running;

    public Game() {
        setFullScreenMode(true);
        closeScenes();
        activated = PaymentManager.isActivated();
        buyRequested = false;
        exitRequested = false;
        paused = false;
        sprites = null;
        // An IOException stops at the failing image, leaving it and the later ones null;
        // drawRegion skips null images.
        try {
            menuImage = Image.createImage("/menu.png");
            loadingImage = Image.createImage("/loading.png");
            hpFrameImage = Image.createImage("/hp.png");
            hpBarImage = Image.createImage("/hpbar.png");
            for (int i = 0; i < 4; i++) {
                enemyBarImages[i] = Image.createImage("/bar" + i + ".png");
                optionImages[i] = Image.createImage("/option" + i + ".png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        GameMenu.loadData("ui");
        GameMenu.preloadOpening();
        gameState = 0;
        showScene(0);
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
    }

    /**
     * While paused no step or repaint runs, but the exit check and the sleep still do.
     */
    public final void run() {
        while (running) {
            if (!paused) {
                step();
                repaint();
            }
            if (exitRequested) {
                // destroyApp calls stop, so the loop ends after this tick's sleep.
                CMIDlet.instance.destroyApp(true);
            }
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: input, the scenes or the world, then drawing into the screen image. */
    public final void step() {
        // First, so this tick sees the presses that arrived since the last one.
        KeyInput.nextFrame();
        if (buyRequested) {
            buyRequested = false;
            CMIDlet.handler.buy();
        }
        if (gameState == 3) {
            loadStep();
        } else if (gameState == 4 && sceneCount == 0) {
            // 196608 is both soft-key bits (65536 | 131072): either opens scene 2, whose result 3
            // returns to play and 5 to the main menu.
            if (KeyInput.isPressed(196608)) {
                // The new scene updates later in this same tick; clearing keeps this press from
                // acting in it too.
                KeyInput.clear();
                openScene(2);
            } else {
                updateWorld();
            }
        }
        if (sceneCount > 0) {
            onSceneResult(GameMenu.updateCurrent());
        }
        Graphics g = graphics = screen.getGraphics();
        if (gameState == 4) {
            drawWorld(g);
        } else {
            drawBackground(g, 0);
        }
        GameMenu.drawSceneStack(g);
    }

    protected final void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode) {
        KeyInput.keyDown(keyBit(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        KeyInput.keyUp(keyBit(keyCode));
    }

    /**
     * Number keys are matched before getGameAction, so such a key reports its number bit; Hero
     * tests masks like 260 (256 | 4) to accept either. Unmapped keys give 0, which changes no key
     * state.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
        case KEY_NUM2:
            return 256;
        case KEY_NUM4:
            return 64;
        case KEY_NUM5:
            return 512;
        case KEY_NUM6:
            return 4096;
        case KEY_NUM8:
            return 1024;
        case -6:
            return 65536;
        case -7:
            return 131072;
        }
        // getGameAction throws IllegalArgumentException for an invalid code, which also ends in 0.
        try {
            switch (getGameAction(keyCode)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case UP:
                return 4;
            case DOWN:
                return 8;
            case FIRE:
                return 262144;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    /** Acts on the code the current GameMenu scene returned. */
    private static void onSceneResult(int result) {
        switch (scene) {
        case 0:
            if (result == 1) {
                GameMenu.releaseOpening();
                setGameState((byte) 2);
            }
            break;
        case 1:
            // Scene 5 goes on top of scene 1, so sceneCount becomes 2 and a later showScene pops
            // both.
            if (result == 6) {
                GameMenu.preloadBattle();
                openScene(5);
            } else if (result == 7) {
                // loadGame falls back to level 0 when nothing was saved.
                loadGame();
                enterLevel(savedLevel);
            }
            break;
        case 5:
            if (result == 6) {
                GameMenu.releaseBattle();
                startNewGame(0);
            } else if (result == 5) {
                GameMenu.releaseBattle();
                showScene(1);
            }
            break;
        case 2:
            if (result == 3) {
                closeScenes();
            } else if (result == 5) {
                setGameState((byte) 2);
            }
            break;
        }
    }

    private static void openScene(int n) {
        GameMenu.pushScene(n);
        sceneCount++;
        scene = n;
    }

    private static void closeScenes() {
        for (; sceneCount > 0; sceneCount--) {
            GameMenu.popScene();
        }
        scene = -1;
    }

    private static void showScene(int n) {
        closeScenes();
        openScene(n);
    }

    /** 2 shows the main menu with its music, 4 goes back to play. */
    public static final void setGameState(byte state) {
        // Other states are only stored; the scene stack is left alone.
        gameState = state;
        if (state == 2) {
            showScene(1);
            musicPlayer.play(menuTrack, -1);
        } else if (state == 4) {
            closeScenes();
        }
    }

    public static final void startNewGame(int n) {
        enterLevel(n);
    }

    /** Saves level n and loads it behind the loading screen. */
    public static final void enterLevel(int n) {
        level = n;
        // Saved before loading, so continuing resumes this level even if loading fails.
        saveGame(n);
        // Clears the last outcome, which updateWorld would otherwise act on at once.
        MissionCheck.state = 0;
        loadPercent = 0;
        gameState = 3;
        showScene(3);
    }

    /** One step of loading a level; play starts after the step at 100 %. */
    private static void loadStep() {
        try {
            // Ten points per tick: sheets at 0, the level at 50 (sixth tick), play at 100
            // (eleventh tick, returning before the add). Sheets come first because each actor's
            // initState reads its sheet for its speed, and they load only once per run since
            // sprites stays set.
            if (loadPercent == 0 && sprites == null) {
                SpriteSheet.setParts(SpritePart.load(openResource("parts")));
                SpriteSheet[] sheets = new SpriteSheet[4];
                for (int i = 0; i < sheets.length; i++) {
                    sheets[i] = SpriteSheet.load(openResource("s" + i));
                }
                // Set only after all four load, so a failure leaves sprites null for the next
                // attempt.
                sprites = sheets;
            } else if (loadPercent == 50) {
                loadLevel(level);
            } else if (loadPercent == 100) {
                setGameState((byte) 4);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            setGameState((byte) 2);
            return;
        }
        loadPercent += 10;
    }

    /**
     * A level file holds its width, the walking bounds, the actors (type, then the data row: 0
     * hero, 1 Minion, 2 Monster, 3 Breakable, 4 SlotPanel, 5 MissionCheck) and the three groups of
     * actor indexes that MissionCheck counts.
     */
    private static void loadLevel(int n) throws IOException {
        DataInputStream in = openResource("level" + n);
        levelWidth = in.readShort();
        for (int i = 0; i < 4; i++) {
            levelBounds[i] = in.readShort();
        }
        actors = new Actor[in.readShort()];
        actorIds = new short[actors.length];
        actorCount = 0;
        for (int i = 0; i < actors.length; i++) {
            byte type = in.readByte();
            short[] data = readShorts(in, in.readShort());
            Actor actor;
            switch (type) {
            case 0:
                actor = hero = new Hero();
                break;
            case 1:
                actor = new Minion();
                break;
            case 2:
                actor = new Monster();
                break;
            case 3:
                actor = new Breakable();
                break;
            case 4:
                actor = new SlotPanel();
                break;
            // Type 5 and any unlisted type become a MissionCheck.
            default:
                actor = new MissionCheck();
            }
            actor.loadState(data);
            // The hero lives only in hero and is updated and drawn separately; getActor on its
            // index returns null, which Hero.hitTargets checks.
            if (actor != hero) {
                actors[i] = actor;
                actorIds[actorCount++] = (short) i;
            }
        }
        // Each count is stored as read, then that many actor indexes follow.
        groupOne = readShorts(in, groupOneCount = in.readShort());
        groupTwo = readShorts(in, groupTwoCount = in.readShort());
        groupThree = readShorts(in, groupThreeCount = in.readShort());
        in.close();
        elapsedFrames = 0;
        enemyIndex = -1;
        GameMenu.setBar(0, 0, 1, 0);
        GameMenu.showCombo(0);
        followHero();
    }

    /** Each actor in play thinks, the view follows the hero, then the mission's outcome acts. */
    private static void updateWorld() {
        elapsedFrames++;
        // The hero moves first, so the others think against its position from this tick.
        hero.think();
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[actorIds[i]];
            if (!actor.hasFlag(8192)) {
                actor.think();
            }
        }
        followHero();
        if (shakeFrames > 0) {
            shakeFrames--;
        }
        // 1 enters the next level or, after the last of LEVEL_COUNT, the main menu; -1 goes to the
        // menu.
        if (MissionCheck.state == 1) {
            if (level + 1 < LEVEL_COUNT) {
                enterLevel(level + 1);
            } else {
                setGameState((byte) 2);
            }
        } else if (MissionCheck.state == -1) {
            setGameState((byte) 2);
        }
    }

    private static void followHero() {
        // Centres the hero, clamped to the level: with levelWidth 1600, x 200 gives 0 and x 1500
        // gives 1180, cut to 960; a level narrower than 640 gives 0.
        viewport[0] = Math.max(0, Math.min(levelWidth - 640, hero.data[8] - 320));
        viewport[1] = 0;
        viewport[2] = viewport[0] + 640;
        viewport[3] = 360;
    }

    private static void drawWorld(Graphics g) {
        drawBackground(g, 0x303848);
        g.setColor(0x5a4a3a);
        g.fillRect(0, levelBounds[1] - 30, 640, 360);
        // Only x shakes, flipping sign each tick: even shakeFrames gives -shakeAmount, odd
        // +shakeAmount; without shake the offset is just the scroll.
        int dx = (shakeFrames & 1) == 0 ? -shakeAmount : shakeAmount;
        dx = (shakeFrames > 0 ? dx : 0) - viewport[0];
        // Actors draw in file order without depth sorting; the hero draws last, over them.
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[actorIds[i]];
            if (!actor.hasFlag(8192)) {
                actor.paint(g, actor.data[8] + dx, actor.data[9] - viewport[1]);
            }
        }
        hero.paint(g, hero.data[8] + dx, hero.data[9] - viewport[1]);
        GameMenu.drawHpBars(g);
    }

    /** Shakes the view by amount pixels for millis. */
    public static final void shake(int amount, int millis) {
        shakeAmount = amount;
        // Integer division: 300 ms gives 4 ticks at 70 ms, and under 70 ms gives none.
        shakeFrames = (int) (millis / frameDelay);
    }

    public static final Actor getActor(int id) {
        return actors[id];
    }

    /** Shows an enemy's bar and portrait (frame id of the enemy sheet) for a while. */
    public static final void drawHealthBar(Graphics g, int id, int value, int maxValue, boolean last) {
        // The portrait sheet is always 2; last passes 1 rather than 30 as setBar's final argument.
        enemyIndex = 2;
        GameMenu.setBar(id, value, maxValue, last ? 1 : 30);
    }

    /** op: 0 equal, 1 less, 2 greater, 3 at most, 4 at least, 5 not equal. */
    public static final boolean compare(int value, int op, int target) {
        switch (op) {
        case 0:
            return value == target;
        case 1:
            return value < target;
        case 2:
            return value > target;
        case 3:
            return value <= target;
        case 4:
            return value >= target;
        case 5:
            return value != target;
        }
        // An op outside 0 to 5 is false.
        return false;
    }

    private static void saveGame(int n) {
        try {
            RecordStore store = RecordStore.openRecordStore("RMS_GAME", true);
            // One byte in record 1: the first save adds it, since record IDs in a new store start
            // at 1, and later saves overwrite it.
            byte[] record = { (byte) n };
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, 1);
            } else {
                store.setRecord(1, record, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the saved level into savedLevel. */
    public static final void loadGame() {
        try {
            // Opened without creating, so before any save this throws and the level falls back to
            // 0.
            RecordStore store = RecordStore.openRecordStore("RMS_GAME", false);
            savedLevel = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (Exception e) {
            savedLevel = 0;
        }
    }

    public static final void openMoreGames(MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public static final DataInputStream openResource(String name) {
        // A missing resource gives a null stream, which fails only on the first read.
        return new DataInputStream(Game.class.getResourceAsStream("/" + name));
    }

    public static final short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static final void setColor(int color) {
        graphics.setColor(color);
    }

    public static final void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    public static final void drawBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 640, 360);
    }

    public static final void drawRegion(Graphics g, Image image, int x, int y, int width, int height, int destX, int destY, int anchor, int transform) {
        if (image != null) {
            // Graphics.drawRegion takes the transform before the destination, hence the
            // reordering.
            g.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
        }
    }

    /** Draws the next frame of an effect animation; true once the animation has run through. */
    public static final boolean drawEffectFrame(Graphics g, byte sheet, int anim, int x, int y) {
        // Draws, then advances; true means advanceCursor brought the cursor back to frame 0, tick
        // 0.
        short[] cursor = effectCursors[anim];
        sprites[sheet].drawSprite(g, anim, cursor[0], x, y, false);
        sprites[sheet].advanceCursor((short) anim, cursor);
        return cursor[0] == 0 && cursor[1] == 0;
    }
}
