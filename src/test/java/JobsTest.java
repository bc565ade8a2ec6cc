/*
 * Drives the game MIDlet on MicroEmulator's headless phone, one test per job the player can do,
 * pressing keys and firing commands as the player would. The tests run in name order and share one
 * running MIDlet, along with static state such as the column generator, box and cell-height
 * settings and the high-score table. Most tests start a fresh round through Phone.round, which
 * presses the column digit, then DOWN eight times to reach speed 1, then UP speed−1 times. They
 * then check the screen shown, its sorted command labels and private fields read by reflection.
 * Phone.await polls for a screen or condition for up to 10 s and then waits for the event thread
 * to drain, so the checks see the finished work.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game, run the way the player runs it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

  @Test
  public void job01Start() throws Exception {
    // This starts the headless phone only when no FunOfSum is current, and keeps its splash screen
    // in Phone.first.
    Phone.midlet();
    Phone.first.paint(Phone.graphics());
    Phone.first.keyPressed(Canvas.KEY_NUM1);
    GameCanvas game = Phone.await(GameCanvas.class);
    game.paint(Phone.graphics());
    // The columns array is private to the game, so it is read by reflection; at the start each
    // column's digit equals its 1-based position.
    Column[] columns = (Column[]) Phone.get(game, "columns");
    for (int i = 0; i < columns.length; i++) {
      assertEquals(i + 1, columns[i].digit);
    }
    // Both values go in one string so that a failure shows the count and the speed together.
    assertEquals("C5 S3", "C" + columns.length + " S" + Column.getSpeed());
    // Phone.labels sorts the labels, so this list is alphabetical rather than in the order they
    // appear on screen.
    assertEquals(Arrays.asList("About", "Exit", "Help", "High Score", "Start"), Phone.labels(game));
  }

  @Test
  public void job02Help() throws Exception {
    form(Phone.midlet().helpCommand, "FoS Help", "* Key - show/hide firer.");
  }

  @Test
  public void job03About() throws Exception {
    form(Phone.midlet().aboutCommand, "About FoS", "Fun of Sum\nVersion 1.0.5\n© 2003 by\nJohn Sample");
  }

  /** A command that shows a form holding the text; Back returns to the game. */
  private void form(Command command, String title, String text) throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(5, 3);
    // The command is given with the game as its displayable, as the phone does when the player
    // picks it there.
    midlet.commandAction(command, game);
    Form form = Phone.await(Form.class);
    assertEquals(title, form.getTitle());
    assertTrue(((StringItem) form.get(0)).getText().contains(text));
    midlet.commandAction(midlet.backCommand, form);
    // assertSame shows that Back brings back the same GameCanvas rather than a new one.
    assertSame(game, Phone.await(GameCanvas.class));
  }

  @Test
  public void job04SetUp() throws Exception {
    GameCanvas game = Phone.round(5, 3);
    game.keyPressed('6');
    // '9' is outside the column range, so the count stays at 6, as the next check shows.
    game.keyPressed('9');
    assertEquals(6, ((Column[]) Phone.get(game, "columns")).length);
    // Before a round starts, LEFT lowers the count by one and RIGHT raises it again; UP then takes
    // the speed from 3 to 4.
    game.keyPressed(game.getKeyCode(Canvas.LEFT));
    assertEquals(5, game.columnCount);
    game.keyPressed(game.getKeyCode(Canvas.RIGHT));
    game.keyPressed(game.getKeyCode(Canvas.UP));
    assertEquals("C6 S4", "C" + game.columnCount + " S" + Column.getSpeed());
    game.keyPressed(game.getKeyCode(Canvas.DOWN));
    assertEquals(3, Column.getSpeed());
  }

  @Test
  public void job05Play() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(5, 1);
    // New columns with digits from a fixed generator: their sums are 6 8 8 0 3.
    Column.random = new Random(1);
    // Pressing '5' after seeding rebuilds the five columns from the seeded generator, so the sums
    // named above hold.
    game.keyPressed('5');
    midlet.commandAction(midlet.startCommand, game);
    Column[] columns = (Column[]) Phone.get(game, "columns");
    // '6' hits the one column with sum 6, so hits and progress each become 1.
    game.keyPressed('6');
    assertEquals(Arrays.asList(1, 1), Arrays.asList(Phone.get(game, "hits"), Phone.get(game, "progress")));
    assertTrue((Integer) Phone.get(game, "score") > 0);
    assertSame(Phone.get(game, "yesImage"), Phone.get(game, "feedbackImage"));
    // '8' hits both columns with sum 8 at once, taking hits and progress from 1 to 3 and showing
    // the star image.
    game.keyPressed('8');
    assertEquals(Arrays.asList(3, 3), Arrays.asList(Phone.get(game, "hits"), Phone.get(game, "progress")));
    assertSame(Phone.get(game, "starImage"), Phone.get(game, "feedbackImage"));
    Phone.await(() -> !columns[0].selected);
    // Once the hit column is released, its new digit comes from the same seeded generator.
    assertEquals(6, columns[0].digit);

    String sums = "";
    for (Column c : columns) {
      sums += c.sum();
    }
    // This finds the smallest digit character not among the current sums, so the key is sure to
    // miss: for sums "60803" '0' is present and '1' is not, so the miss is '1'.
    char miss = '0';
    while (sums.indexOf(miss) >= 0) {
      miss++;
    }
    game.keyPressed(miss);
    assertSame(Phone.get(game, "noImage"), Phone.get(game, "feedbackImage"));

    // A digit reaching the bottom.
    int progress = (Integer) Phone.get(game, "progress");
    // Seven UP presses take the speed from 1 to 8, so a digit soon reaches the bottom and progress
    // rises without a hit.
    for (int i = 0; i < 7; i++) {
      game.keyPressed(game.getKeyCode(Canvas.UP));
    }
    Phone.await(() -> (Integer) Phone.get(game, "progress") > progress);
    assertSame(Phone.get(game, "alertImage"), Phone.get(game, "feedbackImage"));
    game.paint(Phone.graphics());
  }

  @Test
  public void job06PauseAndResume() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(5, 1);
    midlet.commandAction(midlet.startCommand, game);
    midlet.commandAction(midlet.pauseCommand, game);
    assertEquals(Arrays.asList("About", "Exit", "Help", "High Score", "Reset", "Resume"), Phone.labels(game));
    // While paused, a key that matches the first column's sum counts no hit.
    game.keyPressed('0' + ((Column[]) Phone.get(game, "columns"))[0].sum());
    assertEquals(0, Phone.get(game, "hits"));
    // Phone.stopped waits 200 ms, then checks that the first column's fallPos does not change over
    // 300 ms.
    assertTrue(Phone.stopped(game));
    game.paint(Phone.graphics());

    midlet.commandAction(midlet.resumeCommand, game);
    assertFalse(Phone.stopped(game));
    // Paused and resumed within a tick: still one game thread.
    midlet.commandAction(midlet.pauseCommand, game);
    midlet.commandAction(midlet.resumeCommand, game);
    Thread.sleep(300);
    assertEquals(1, Phone.gameThreads());
    // Hiding the game behind the help form pauses it, and Back resumes it because the player had
    // not paused it.
    midlet.commandAction(midlet.helpCommand, game);
    Phone.await(() -> game.paused);
    midlet.commandAction(midlet.backCommand, Phone.await(Form.class));
    Phone.await(() -> !game.paused);
    midlet.pauseApp();
    assertTrue(game.paused);
    midlet.startApp();
    assertFalse(game.paused);
  }

  @Test
  public void job07DisplayOptions() throws Exception {
    GameCanvas game = Phone.round(5, 3);
    int background = (Integer) Phone.get(game, "background");
    // FIRE cycles through three backgrounds, so after three presses the value is back where it
    // began; for example 2 goes to 0, then 1, then 2.
    for (int i = 1; i <= 3; i++) {
      game.keyPressed(game.getKeyCode(Canvas.FIRE));
      assertEquals((background + i) % 3, Phone.get(game, "background"));
      game.paint(Phone.graphics());
    }
    boolean box = Column.showBox;
    game.keyPressed('#');
    assertEquals(!box, Column.showBox);
    int height = Column.cellHeight;
    // '*' adds 16 to the cell height, and a second press takes it back.
    game.keyPressed('*');
    assertEquals(height + 16, Column.cellHeight);
    game.paint(Phone.graphics());
    game.keyPressed('*');
    assertEquals(height, Column.cellHeight);
  }

  @Test
  public void job08GameOverAndNameEntry() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(8, 1);
    midlet.commandAction(midlet.startCommand, game);
    Column[] columns = (Column[]) Phone.get(game, "columns");
    Display display = Display.getDisplay(midlet);
    // Each batch runs on the event thread and presses the sum of each unselected column, so every
    // key is a hit; this repeats every 10 ms for up to 1000 batches or until the round ends.
    for (int i = 0; i < 1000 && !game.gameOver; i++) {
      // On the phone's event thread, as the player's keys come.
      display.callSerially(() -> {
        for (Column c : columns) {
          if (!c.selected) {
            game.keyPressed('0' + c.sum());
          }
        }
      });
      Thread.sleep(10);
    }
    assertTrue(game.gameOver);
    // The name entry waits 3 s without holding the event thread, which draws the summary meanwhile.
    assertTrue(Phone.settles(1));
    assertSame(game, display.getCurrent());
    game.paint(Phone.graphics());
    List<String> commands = Phone.labels(game);
    assertTrue(commands.contains("Reset"));
    // A finished round offers Reset but none of Pause, Resume or Start.
    assertFalse(commands.contains("Pause") || commands.contains("Resume") || commands.contains("Start"));
    // Score plus bonus is the total that the table should record.
    int total = (Integer) Phone.get(game, "score") + (Integer) Phone.get(game, "bonus");

    TextBox name = Phone.await(TextBox.class);
    assertEquals(6, name.getMaxSize());
    name.setString("ab");
    // The TextBox keeps its listener privately; that listener is the HighScoreCanvas that handles
    // OK.
    HighScoreCanvas table = (HighScoreCanvas) Phone.get(name, "listener");
    table.commandAction(Phone.command(name, "OK"), name);
    assertSame(table, Phone.await(HighScoreCanvas.class));
    int row = (Integer) Phone.get(table, "highlightRow");
    // The name typed as "ab" is stored in upper case beside the total, in the row that is
    // highlighted.
    assertEquals("AB " + total, Phone.shown(row));
    table.paint(Phone.graphics());
    table.commandAction(Phone.command(table, "Back"), table);
    assertSame(game, Phone.await(GameCanvas.class));
  }

  @Test
  public void job09HighScores() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(5, 3);
    // A first run: no record store, and nothing loaded.
    RecordStore.openRecordStore("HighScores", true).closeRecordStore();
    RecordStore.deleteRecordStore("HighScores");
    Phone.restart();
    midlet.commandAction(midlet.scoreCommand, game);
    HighScoreCanvas table = Phone.await(HighScoreCanvas.class);
    for (int i = 0; i < HighScoreCanvas.SLOT_COUNT; i++) {
      assertEquals("EMPTY 0", Phone.shown(i));
    }
    // Inserting writes through to the store, which is what the second restart reloads.
    HighScoreCanvas.insertScore("KEPT", 50);
    table.commandAction(Phone.command(table, "Back"), table);
    assertSame(game, Phone.await(GameCanvas.class));

    Phone.restart();
    midlet.commandAction(midlet.scoreCommand, game);
    Phone.await(HighScoreCanvas.class);
    for (int i = 0; i < HighScoreCanvas.SLOT_COUNT; i++) {
      assertEquals(i == 0 ? "KEPT 50" : "EMPTY 0", Phone.shown(i));
    }
  }

  @Test
  public void job10ClearTheTable() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(5, 3);
    midlet.commandAction(midlet.scoreCommand, game);
    HighScoreCanvas table = Phone.await(HighScoreCanvas.class);
    HighScoreCanvas.insertScore("GONE", 70);
    // Typing 2 5 3 2 7 on the table clears both the table shown and the record store.
    for (char key : "25327".toCharArray()) {
      table.keyPressed(key);
    }
    for (int i = 0; i < HighScoreCanvas.SLOT_COUNT; i++) {
      assertEquals("EMPTY 0", Phone.shown(i));
      assertEquals("EMPTY 0", Phone.stored(i));
    }
  }

  @Test
  public void job11Reset() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(6, 1);
    midlet.commandAction(midlet.startCommand, game);
    Column[] columns = (Column[]) Phone.get(game, "columns");
    game.keyPressed('0' + columns[0].sum());
    midlet.commandAction(midlet.resetCommand, game);
    // Reset keeps the column count chosen but sets score, progress and hits back to 0 and restores
    // the commands from before the start.
    assertEquals(6, ((Column[]) Phone.get(game, "columns")).length);
    assertEquals(Arrays.asList(0, 0, 0),
                 Arrays.asList(Phone.get(game, "score"), Phone.get(game, "progress"), Phone.get(game, "hits")));
    assertEquals(Arrays.asList("About", "Exit", "Help", "High Score", "Start"), Phone.labels(game));
  }

  @Test
  public void job12Exit() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(5, 3);
    midlet.commandAction(midlet.startCommand, game);
    midlet.commandAction(midlet.exitCommand, game);
    // Exit destroys the MIDlet, so its context is gone, and the digits stop falling.
    assertNull(MIDletBridge.getMIDletContext(midlet));
    assertTrue(Phone.stopped(game));
  }
}
