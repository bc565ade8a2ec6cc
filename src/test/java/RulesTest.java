import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest {

  /** A hit, several hits at once and a miss, which never takes the score below 0. */
  @Test
  public void score() throws Exception {
    GameCanvas game = Phone.round(5, 3);
    game.addScore(1, 1);
    assertEquals(3 + 2 + 5, Phone.get(game, "score"));
    game.addScore(2, 2);
    assertEquals(10 + 2 * 2 * 10 * 2 / 5, Phone.get(game, "score"));
    game.addScore(0, -1);
    assertEquals(26 - 4 * 5, Phone.get(game, "score"));
    game.addScore(0, -1);
    assertEquals(0, Phone.get(game, "score"));
  }

  /** The round ends at progress 100, with a bonus of the rate times the score, 1.5 times at 100 %. */
  @Test
  public void gameOverAndBonus() throws Exception {
    GameCanvas game = Phone.round(5, 3);
    for (int i = 0; i < HighScoreCanvas.SLOT_COUNT; i++) {
      // No name entry, which would keep the summary 3 s.
      HighScoreCanvas.saveScore(i, 30000, "HIGH");
    }
    for (int i = 0; i < 99; i++) {
      game.addScore(1, 1);
    }
    assertFalse(game.gameOver);
    game.addScore(1, 1);
    assertTrue(game.gameOver);
    assertEquals(1000 * 3 / 2, Phone.get(game, "bonus"));

    game = Phone.round(5, 3);
    for (int i = 0; i < 100; i++) {
      game.addScore(1, i < 80 ? 1 : 0);
    }
    assertEquals(800 * 80 / 100, Phone.get(game, "bonus"));
  }

  /** The column count stays within 3 to 8 and the speed within 1 to 8; a running round keeps its count. */
  @Test
  public void limits() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(3, 1);
    game.keyPressed(game.getKeyCode(Canvas.LEFT));
    game.keyPressed('2');
    game.keyPressed(game.getKeyCode(Canvas.DOWN));
    assertEquals("C3 S1", "C" + game.columnCount + " S" + Column.getSpeed());
    game.keyPressed('8');
    game.keyPressed(game.getKeyCode(Canvas.RIGHT));
    for (int i = 0; i < 8; i++) {
      game.keyPressed(game.getKeyCode(Canvas.UP));
    }
    assertEquals("C8 S8", "C" + game.columnCount + " S" + Column.getSpeed());
    midlet.commandAction(midlet.startCommand, game);
    game.keyPressed(game.getKeyCode(Canvas.LEFT));
    assertEquals(8, game.columnCount);
  }

  /** A new score goes below an equal older one, the rest move down, and the store keeps the table. */
  @Test
  public void insertScore() throws Exception {
    Phone.midlet();
    for (int i = 0; i < HighScoreCanvas.SLOT_COUNT; i++) {
      HighScoreCanvas.saveScore(i, 80 - 10 * i, "OLD" + i);
    }
    assertEquals(5, HighScoreCanvas.insertScore("NEW", 40));
    String[] table = {"OLD0 80", "OLD1 70", "OLD2 60", "OLD3 50", "OLD4 40", "NEW 40", "OLD5 30", "OLD6 20"};
    for (int i = 0; i < table.length; i++) {
      assertEquals(table[i], Phone.shown(i));
      assertEquals(table[i], Phone.stored(i));
    }
  }

  /** A blank name is entered as ANONYM. */
  @Test
  public void blankName() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(5, 3);
    HighScoreCanvas table = new HighScoreCanvas(Display.getDisplay(midlet), game, true, 99);
    TextBox name = Phone.await(TextBox.class);
    name.setString(" ");
    table.commandAction(Phone.command(name, "OK"), name);
    assertEquals("ANONYM 99", Phone.shown((Integer) Phone.get(table, "highlightRow")));
  }

  /** 0 clears the keys typed on the table, so 2 5 3 2 0 7 clears nothing, and 2 5 3 2 7 after it clears all. */
  @Test
  public void clearCode() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(5, 3);
    HighScoreCanvas.saveScore(0, 10, "KEEP");
    midlet.commandAction(midlet.scoreCommand, game);
    HighScoreCanvas table = Phone.await(HighScoreCanvas.class);
    for (char key : "253207".toCharArray()) {
      table.keyPressed(key);
    }
    assertEquals("KEEP 10", Phone.shown(0));
    for (char key : "025327".toCharArray()) {
      table.keyPressed(key);
    }
    assertEquals("EMPTY 0", Phone.stored(0));
  }

  /** A game paused before it is hidden, or before the phone pauses the MIDlet, stays paused. */
  @Test
  public void pausedGameStaysPaused() throws Exception {
    FunOfSum midlet = Phone.midlet();
    GameCanvas game = Phone.round(5, 1);
    midlet.commandAction(midlet.startCommand, game);
    midlet.commandAction(midlet.pauseCommand, game);
    midlet.commandAction(midlet.aboutCommand, game);
    midlet.commandAction(midlet.backCommand, Phone.await(Form.class));
    Phone.await(GameCanvas.class);
    assertTrue(game.paused);
    midlet.pauseApp();
    midlet.startApp();
    assertTrue(game.paused);
  }
}
