import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.app.Headless;

/**
 * Runs the real Main MIDlet in MicroEmulator's headless runner, presses its keys and reads the
 * game's state. The game's classes live in MicroEmulator's class loader, so they are reached by
 * reflection. Each test class gets a JVM of its own, so one game runs per class.
 */
public class Game {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_L = -6, SOFT_R = -7;
    public static final int STAR = 42, POUND = 35;

    private static ClassLoader loader;

    /** Starts the MIDlet. */
    public static void launch() throws Exception {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--resizableDevice", "176", "208", "--appclasspath", "target/classes", "Main"});
            }
        });
        t.setDaemon(true);
        t.start();
        waitUntil("the MIDlet", new Check() {
            public boolean ok() {
                Object m = MIDletBridge.getCurrentMIDlet();
                if (m != null && m.getClass().getName().equals("Main")) loader = m.getClass().getClassLoader();
                return loader != null;
            }
        });
    }

    /** Starts the MIDlet and waits for the main menu. */
    public static void toMenu() throws Exception {
        launch();
        waitFor("main menu", "screenState", 1);
    }

    /** Starts a new game and steps through the chapter's dialogue to its map. */
    public static void toMap() throws Exception {
        toMenu();
        toMapFromMenu();
    }

    /** From the main menu's first item: starts the game and steps through the dialogue. */
    public static void toMapFromMenu() throws Exception {
        press(SELECT);
        toMapFromMenuDialogue();
    }

    /** Steps through the chapter's dialogue to the player turn. */
    public static void toMapFromMenuDialogue() throws Exception {
        for (int i = 0; i < 50 && isTrue("WarChessCanvas", "showDialog"); i++) press(SELECT);
        playerTurn();
    }

    /** The battle states entered, in order, until the given one is reached. */
    public static String statesUntil(int last) throws Exception {
        StringBuilder seen = new StringBuilder();
        int prev = -1;
        long end = System.currentTimeMillis() + 30000;
        while (prev != last) {
            if (System.currentTimeMillis() > end) throw new AssertionError("never reached " + last + ": " + seen);
            int s = state();
            if (s != prev) seen.append(seen.length() == 0 ? "" : " ").append(s);
            prev = s;
            Thread.sleep(5);
        }
        return seen.toString();
    }

    /** Lets the enemy turn run, declining every counter and fight scene, until the player's turn. */
    public static void enemyTurn() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!isPlayerTurn()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("enemy turn did not end");
            if (state() == 15 || state() == 34) {
                press(DOWN);
                press(SELECT);
            }
            Thread.sleep(10);
        }
    }

    /** The player turn has started and its banner has ended. */
    static boolean isPlayerTurn() throws Exception {
        return state() == 0 && isTrue("WarChessCanvas", "playerTurnStarted") && num("WarChessCanvas", "screenFlag") == 0;
    }

    public static void playerTurn() throws Exception {
        waitUntil("player turn", new Check() { public boolean ok() throws Exception { return isPlayerTurn(); } });
    }

    /** Presses and releases a key, then lets three frames be painted. */
    public static void press(int code) throws Exception {
        tap(code);
        frames(3);
    }

    /** Holds a key down while n frames are painted. */
    public static void hold(int code, int n) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        frames(n);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(2);
    }

    /** Takes enemies off the map the way a fight does, all but the one at row, col (-1 for none). */
    public static void removeEnemies(int row, int col) throws Exception {
        Object[] enemies = ((Vector) get("GameMap", "itemList")).toArray();
        for (int i = 0; i < enemies.length; i++) {
            if (num(enemies[i], "posY") != row || num(enemies[i], "posX") != col) call("GameMap", "removeItem", enemies[i]);
        }
    }

    /** Wins the current chapter by taking every enemy off the map, then waits for the pass menu. */
    public static void toPassMenu() throws Exception {
        removeEnemies(-1, -1);
        waitFor("pass menu", "subState", 17);
        waitUntil("pass menu fade", new Check() { public boolean ok() throws Exception { return num("WarChessCanvas", "fadeState") == 0; } });
    }

    /** From the unit under the cursor: 移动 one cell in a direction, then the after-move menu (4). */
    public static void moveOne(int code) throws Exception {
        press(SELECT);
        press(SELECT);
        step(code);
        press(SELECT);
        waitFor("after-move menu", "subState", 4);
    }

    /** From the unit under the cursor: 攻击, skill slot 1, the enemy at row, col, then the map
     * sequence entry, which the caller confirms. */
    public static void mapAttack(int row, int col) throws Exception {
        press(SELECT);
        press(DOWN);
        press(SELECT);
        press(DOWN);
        press(SELECT);
        cursorTo(row, col);
        press(SELECT);
        press(DOWN);
    }

    /** Moves a map unit or enemy to another cell, keeping the collision map in step. */
    public static void place(Object unit, int row, int col) throws Exception {
        call("GameMap", "freeCell", num(unit, "posY"), num(unit, "posX"));
        set(unit, "posY", row);
        set(unit, "posX", col);
        call("GameMap", "occupyCell", row, col);
    }

    /** Moves the map cursor cell by cell to row, col. */
    public static void cursorTo(int row, int col) throws Exception {
        while (num("GameMap", "selRow") > row) step(UP);
        while (num("GameMap", "selRow") < row) step(DOWN);
        while (num("GameMap", "selCol") > col) step(LEFT);
        while (num("GameMap", "selCol") < col) step(RIGHT);
    }

    /** Holds a key until the map cursor has moved one cell. */
    public static void step(int code) throws Exception {
        final int row = num("GameMap", "selRow"), col = num("GameMap", "selCol");
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        waitUntil("cursor step", new Check() {
            public boolean ok() throws Exception { return num("GameMap", "selRow") != row || num("GameMap", "selCol") != col; }
        });
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(1);
    }

    /** Presses and releases a key, looking the display up once: a key that ends the MIDlet drops it. */
    public static void tap(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
    }

    public static void frames(int n) throws InterruptedException {
        Thread.sleep(n * 80L + 20);
    }

    public static Class cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The game's canvas, which holds the few fields that are not static. */
    public static Object canvas() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** A static field of a game class, or a field of the canvas. */
    public static Object get(String cls, String name) throws Exception {
        Field f = field(cls(cls), name);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas());
    }

    /** A field of a game object. */
    public static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    public static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    public static boolean isTrue(String cls, String name) throws Exception {
        return ((Boolean) get(cls, name)).booleanValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        Field f = field(cls(cls), name);
        f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas(), value);
    }

    public static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    /** Calls a static method of a game class, or a method of a game object. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class c = target instanceof String ? cls((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The colour of a pixel of the last painted frame, as 0xRRGGBB. */
    public static int pixel(int x, int y) throws Exception {
        Object img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage bi = (BufferedImage) img.getClass().getMethod("getImage").invoke(img);
        return bi.getRGB(x, y) & 0xffffff;
    }

    public static int screen() throws Exception {
        return num("WarChessCanvas", "screenState");
    }

    public static int state() throws Exception {
        return num("WarChessCanvas", "subState");
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Waits until a static numeric field of WarChessCanvas has the value. */
    public static void waitFor(String what, final String name, final int value) throws Exception {
        waitUntil(what, new Check() { public boolean ok() throws Exception { return num("WarChessCanvas", name) == value; } });
    }
}
