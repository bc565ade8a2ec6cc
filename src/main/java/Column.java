import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A digit column on GameCanvas, falling down constantly.
 * When anyone touches its surface or hits the bottom,
 * a new digit appears instead of the old one and falls from the top.
 */
public class Column {
  /** the cell width */
  static int cellWidth;

  /** the cell height */
  static int cellHeight;

  /**
   * Each tick a digit falls speed + 2 half-pixels. changeSpeed keeps speed in 1..8, so a digit
   * falls 1.5 to 5 pixels per tick.
   */
  private static int speed = 3;

  /** the random number generator */
  static Random random = new Random();

  // Sequence: red, green, yellow, blue, orange, magenta, pink, cyan.
  final static int[] colors = { 0xFF2222, 0x00FF00, 0xEEEE00, 0x0099FF,
                                0xFF7700, 0xFF00FF, 0xFF9898, 0x00EEEE, };

  static Image[] explosionImages;

  /** where am i */
  int x;

  /** top position */
  static int top;

  /** center x */
  int centerX;

  /** tracks fall position, in half pixels */
  int fallPos;

  /** digit at the bottom of the column */
  int digit;

  /** falling digit */
  int nextDigit;

  /** digit's color */
  int color;

  int explosionFrame = -1;

  /** start delay, staggered by column index */
  int delay;

  GameCanvas game;

  boolean selected = false;

  /** whether to draw the firing line */
  private boolean flash = false;

  private int reserved;

  static boolean showBox = false;

  private int explosionY;

  /**
   * Construct a column at index-position with top number index + 1.
   * 
   * @param index
   *          column index; the starting digit is index + 1
   * @param x
   *          left position
   * @param top
   *          top position
   * @param game
   *          to return feedback info
   */
  public Column(int index, int x, int top, GameCanvas game) {
    // Loaded once and shared by all columns.
    if (explosionImages == null) {
      try {
        explosionImages = new Image[7];
        for (int i = 0; i < explosionImages.length; i++) {
          explosionImages[i] = Image.createImage("/res/explosion" + i + ".png");
        }
      } catch (IOException e) {
        // Does missing images matter ? :)
      }
    }
    this.game = game;
    this.digit = index + 1;
    // The index picks the color, so it must be below colors.length (8). newGame only allows 3 to 8
    // columns.
    this.color = colors[index];
    this.x = x;
    // top is static, so the last column built sets it for all columns.
    Column.top = top;
    centerX = x + cellWidth / 2;
    fallPos = Column.top * 2;
    nextDigit = randomBelow(10);
    // Staggers the start: column i waits 2 * i ticks before falling.
    delay = index * 2;
  }

  /**
   * @param max
   *          ceiling
   * @return a random number from 0 to max - 1
   */
  protected static final int randomBelow(int max) {
    return (Math.abs(random.nextInt())) % max;
  }

  /**
   * Set size of the cells.
   * 
   * @param width
   * @param height
   */
  protected static void setSize(int width, int height) {
    cellWidth = width;
    cellHeight = height;
  }

  /** Returns the last digit of the sum of the digit and next digit. */
  protected final int sum() {
    // Example: 5 at the bottom and 8 falling gives 3.
    return (digit + nextDigit) % 10;
  }

  /** Draws the column */
  protected void draw(Graphics g) {
    g.setColor(color);
    if (showBox) {
      g.drawRect(x, top, cellWidth, cellHeight);
    }
    g.drawString(String.valueOf(digit), centerX, top + cellHeight - 1,
                 Graphics.HCENTER | Graphics.BOTTOM);
    if (explosionFrame== -1) {
      g.drawString(String.valueOf(nextDigit), centerX, fallPos / 2,
                   Graphics.HCENTER | Graphics.BOTTOM);
    }
    else {
      g.setColor(0xFFFFFF);
      if (flash) {
        // The firing line is drawn in two halves over frames 0 and 1, lower half first.
        if (explosionFrame== 0) {
          g.drawLine(centerX, cellHeight/2, centerX, cellHeight - 1);
        }
        else if (explosionFrame== 1) {
          g.drawLine(centerX, 0, centerX, cellHeight/2);
          flash = false;
        }
      }
      g.drawImage(explosionImages[explosionFrame], centerX, explosionY,
          Graphics.HCENTER | Graphics.BOTTOM);
    }
  }

  protected static void toggleBox() {
    showBox = !showBox;
  }

  protected void restart() {
    // Captured before fallPos is reset, so the explosion plays where the falling digit was.
    explosionY = fallPos / 2;
    // The answer becomes the new bottom digit, so the next sum builds on it.
    digit = sum();
    explosionFrame = 0;
    nextDigit = randomBelow(10);
    fallPos = top* 2;
  }

  public void update() {
    if (delay > 0) {
      delay--;
    }
    else {
      // A hit is handled before the explosion advances, so a hit during an explosion restarts it
      // at frame 0.
      if (selected) {
        restart();
        selected = false;
        flash = true;
      }
      else if (explosionFrame != -1) {
        explosionFrame++;
        if (explosionFrame >= explosionImages.length) {
          explosionFrame = -1;
        }
      }
      else {
        fallPos += speed + 2;
        if (fallPos / 2 > top + cellHeight - 1) {
          // Clamped to the bottom edge so the explosion shows there. A digit reaching the bottom
          // adds progress but no hit.
          fallPos = (top + cellHeight - 1) * 2;
          game.showAlert();
          game.addScore(1, 0);
          restart();
        }
      }
    }
  }

  protected static int getSpeed() {
    return speed;
  }

  protected static void changeSpeed(int delta) {
    int s = speed + delta;
    if (s > 0 && s < 9) {
      speed = s;
    }
  }
}
