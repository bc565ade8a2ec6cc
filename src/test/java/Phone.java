import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator's Headless phone runs it, started once and shared by the tests, and
 * the few looks inside it that the screens do not offer.
 */
class Phone {
  /** The first screen the MIDlet showed. */
  static SplashCanvas first;

  static FunOfSum midlet() throws Exception {
    MIDlet m = MIDletBridge.getCurrentMIDlet();
    if (!(m instanceof FunOfSum)) {
      // The classes stay loaded from an earlier start in this JVM; their static table is cleared
      // as a new start of the game would find it.
      restart();
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FunOfSum"});
      m = MIDletBridge.getCurrentMIDlet();
      Display display = Display.getDisplay(m);
      await(() -> display.getCurrent() != null);
      first = (SplashCanvas) display.getCurrent();
    }
    return (FunOfSum) m;
  }

  /** Waits until the phone shows a screen of this type. */
  static <T> T await(Class<T> type) throws Exception {
    Display display = Display.getDisplay(midlet());
    await(() -> type.isInstance(display.getCurrent()));
    return type.cast(display.getCurrent());
  }

  interface Check {
    boolean done() throws Exception;
  }

  /** Waits for the check, then for the phone's event thread to finish what it queued meanwhile. */
  static void await(Check check) throws Exception {
    for (int i = 0; i < 1000 && !check.done(); i++) {
      Thread.sleep(10);
    }
    assertTrue("waited 10 s", check.done());
    assertTrue(settles(10));
  }

  /** Whether the phone's event thread finishes what is queued on it within the seconds given. */
  static boolean settles(int seconds) throws Exception {
    CountDownLatch settled = new CountDownLatch(1);
    Display.getDisplay(midlet()).callSerially(settled::countDown);
    return settled.await(seconds, TimeUnit.SECONDS);
  }

  /**
   * A new round on the game screen, reached from the splash, with the given column count and
   * speed set by the player's keys.
   */
  static GameCanvas round(int columns, int speed) throws Exception {
    FunOfSum m = midlet();
    // Not when the game is shown already: MicroEmulator would hide it after showing it again.
    if (!(Display.getDisplay(m).getCurrent() instanceof GameCanvas)) {
      first.keyPressed(Canvas.KEY_NUM0);
    }
    GameCanvas game = await(GameCanvas.class);
    if (labels(game).contains("Reset")) {
      m.commandAction(m.resetCommand, game);
    }
    game.keyPressed('0' + columns);
    for (int i = 0; i < 8; i++) {
      game.keyPressed(game.getKeyCode(Canvas.DOWN));
    }
    for (int i = 1; i < speed; i++) {
      game.keyPressed(game.getKeyCode(Canvas.UP));
    }
    return game;
  }

  /** The labels of the commands on a screen, sorted. */
  static List<String> labels(Displayable d) throws Exception {
    List<String> labels = new ArrayList<String>();
    for (Command c : commands(d)) {
      labels.add(c.getLabel());
    }
    Collections.sort(labels);
    return labels;
  }

  /** The command on a screen with this label, as the player picks it. */
  static Command command(Displayable d, String label) throws Exception {
    for (Command c : commands(d)) {
      if (c.getLabel().equals(label)) {
        return c;
      }
    }
    throw new AssertionError("no command " + label);
  }

  @SuppressWarnings("unchecked")
  private static List<Command> commands(Displayable d) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    return (List<Command>) commands.invoke(d);
  }

  /** A field the screens keep to themselves; a class gives its static field. */
  static Object get(Object o, String name) throws Exception {
    return field(o, name).get(o);
  }

  private static Field field(Object o, String name) throws Exception {
    for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); ; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f;
        }
      }
    }
  }

  /** The high-score table as a new start of the game finds it: not loaded yet. */
  static void restart() throws Exception {
    field(HighScoreCanvas.class, "loaded").setBoolean(null, false);
    Arrays.fill((String[]) get(HighScoreCanvas.class, "names"), null);
    Arrays.fill((short[]) get(HighScoreCanvas.class, "scores"), (short) 0);
  }

  /** Whether the digits have stopped falling: after the tick under way, the first one keeps still. */
  static boolean stopped(GameCanvas game) throws Exception {
    Column column = ((Column[]) get(game, "columns"))[0];
    Thread.sleep(200);
    int fall = column.fallPos;
    Thread.sleep(300);
    return fall == column.fallPos;
  }

  /** How many threads run the game's loop. */
  static int gameThreads() {
    int n = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
          n++;
        }
      }
    }
    return n;
  }

  static Graphics graphics() {
    return Image.createImage(176, 176).getGraphics();
  }

  /** Row i of the record store "HighScores", as "NAME score". */
  static String stored(int i) throws Exception {
    RecordStore store = RecordStore.openRecordStore("HighScores", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1)));
    store.closeRecordStore();
    short score = in.readShort();
    return in.readUTF() + " " + score;
  }

  /** Row i of the table that HighScoreCanvas shows. */
  static String shown(int i) throws Exception {
    return ((String[]) get(HighScoreCanvas.class, "names"))[i] + " "
           + ((short[]) get(HighScoreCanvas.class, "scores"))[i];
  }
}
