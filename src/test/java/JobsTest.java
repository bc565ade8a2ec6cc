import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job of the game, run the way the player runs it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

  @Test
  public void job01Start() throws Exception {
    Phone.midlet();
    Phone.first.paint(Phone.graphics());
    Phone.first.keyPressed(Canvas.KEY_NUM1);
    GameCanvas game = Phone.await(GameCanvas.class);
    game.paint(Phone.graphics());
    Column[] columns = (Column[]) Phone.get(game, "columns");
    for (int i = 0; i < columns.length; i++) {
      assertEquals(i + 1, columns[i].digit);
    }
    assertEquals("C5 S3", "C" + columns.length + " S" + Column.getSpeed());
    assertEquals(Arrays.asList("About", "Exit", "Help", "High Score", "Start"), Phone.labels(game));
  }
}
