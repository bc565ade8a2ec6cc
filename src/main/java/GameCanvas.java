import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas on which the game is played.
 */

public class GameCanvas extends Canvas implements Runnable {
  protected static final String resourcePrefix = "/res/";

  protected static final int maxPercent = 100;

  /** columns */
  private Column[] columns;

  private Display display;

  private Image firerImage;

  private int firerX;

  private Image noImage;

  private Image yesImage;

  private Image starImage;

  private Image alertImage;

  private Image feedbackImage;

  /** background number */
  private int background = 0;

  private static Image[] backgrounds = new Image[3];

  /** column count */
  int columnCount;

  /** last state */
  private boolean wasPaused;

  /** Is the game paused? */
  boolean paused;

  /** Is the whole game ready to draw? */
  private boolean ready;

  /** Has it started? */
  boolean started = false;

  /** Is the game in process? */
  boolean inGame;

  /** hits */
  private int hits;

  /** progress bar's fullness */
  private int progress;

  /** bar width */
  private int barWidth;

  /** score for basic */
  private int score;

  /** computed by score, hit percentage, etc. */
  private int bonus;

  /** Is the game over? */
  protected boolean gameOver;

  /** show firer? */
  private boolean showFirer = true;

  /** the parent */
  private FunOfSum midlet;

  private Image buffer;

  /** the game thread that the last resume started */
  private Thread thread;

  /**
   * Construct the game canvas by midlet, display and the column count.
   */
  public GameCanvas(Display display, int count, FunOfSum midlet) {
    this.midlet = midlet;
    this.display = display;

    try {
      firerImage = Image.createImage(resourcePrefix + "firer.png");
      noImage = Image.createImage(resourcePrefix + "no.png");
      yesImage = Image.createImage(resourcePrefix + "yes.png");
      starImage = Image.createImage(resourcePrefix + "star.png");
      alertImage = Image.createImage(resourcePrefix + "alert.png");
      backgrounds[0] = Image.createImage(resourcePrefix + "bg_iron.png");
      backgrounds[1] = Image.createImage(resourcePrefix + "bg_stars.png");
      backgrounds[2] = Image.createImage(resourcePrefix + "bg_wood.png");
    } catch (IOException e) {}
    // The cells leave 35 px at the bottom. The lowest 20 px hold the bars and text, the strip that
    // addScore repaints on its own.
    Column.setSize(
      getWidth() / count - 3, getHeight() - 20 - 15);
    barWidth = getWidth() / 2 - 3;
    buffer = Image.createImage(getWidth(), getHeight());
    initColumns(count);
  }

  private final void initColumns(int count) {
    columnCount = count;
    columns = new Column[columnCount];
    // Each column gets an equal share of the width, less a 3-pixel gap. The firer starts under the
    // middle column.
    int w = getWidth() / columnCount;
    Column.cellWidth = w - 3;
    for (int i = 0; i < columnCount; i++) {
      columns[i] = new Column(i, i * w + 2, 0, this);
    }
    firerX = columns[columnCount / 2].centerX;
    // A fresh layout always starts paused and outside a game, with progress, hits and score
    // cleared.
    paused = true;
    wasPaused = true;
    ready = true;
    hits = 0;
    progress = 0;
    feedbackImage = null;
    score = 0;
    gameOver = false;
    inGame = false;
  }

  /**
   * Increases progress and hits.
   * 
   * @param progressInc
   *          The increase number of progress.
   * @param hitsInc
   *          The increase number of hits.
   */
  protected void addScore(int progressInc, int hitsInc) {
    progress += progressInc;
    hits += hitsInc;
    // just calculate the easiest score
    if (hitsInc == 1) {
      // Example at speed 3 with 5 columns: a single hit scores 3 + 2 + 5 = 10.
      score += Column.getSpeed() + 2 + columnCount;
    }
    else if (hitsInc > 1) {
      // Hitting n columns at once grows with n squared. For example, 2 hits at speed 3 with 5
      // columns give 2*2*10*2/5 = 16.
      score += hitsInc * hitsInc * (Column.getSpeed() + 2 + columnCount) * 2
               / columnCount;
    }
    else if (hitsInc < 0) {
      // A miss costs 4 per column, so 20 with 5 columns. The score never drops below zero.
      score += hitsInc * columnCount * 4;
    }
    if (score < 0) {
      score = 0;
    }
    // The game ends when progress reaches 100. Each column hit adds 1 progress, and so does each
    // digit reaching the bottom. A miss adds none.
    if (progress >= maxPercent) {
      inGame = false;
      pauseGame();
      bonus = computeBonus();
      gameOver = true;
      midlet.addReset();
      repaint();
      if (bonus + score > HighScoreCanvas.getLowestScore()) {
        final int total = bonus + score;
        // Keeps the summary on screen for three seconds before the name entry. A thread of its own
        // sleeps meanwhile, so the caller, often the event thread that draws the summary, goes on.
        new Thread() {
          public void run() {
            try {
              repaint();
              Thread.sleep(3000);
            } catch (InterruptedException e) {}
            // Only a total above the lowest stored score earns a name entry.
            new HighScoreCanvas(display, GameCanvas.this, true, total);
          }
        }.start();
      }
    }
    if (hits < 0) {
      hits = 0;
    }
    repaint(0, getHeight() - 20, getWidth(), 20);
  }

  /**
   * Draw the columns and the progress bar by displaying progress and hits.
   */
  protected void paint(Graphics graphics) {
    int i;
    // Drawing goes to the off-screen buffer with the same clip. The buffer is then copied to the
    // screen in one step at the end.
    Graphics g = buffer.getGraphics();
    g.setClip(graphics.getClipX(), graphics.getClipY(), graphics
            .getClipWidth(), graphics.getClipHeight());
    // Nothing is drawn while newGame rebuilds the columns.
    if (!ready) {
      return;
    }

    int displayWidth = getWidth();
    int displayHeight = getHeight();

    // backgrounds
    int clipTop = g.getClipY();
    int clipBottom = g.getClipY() + g.getClipHeight();
    int bgWidth = backgrounds[background].getWidth();
    int bgHeight = backgrounds[background].getHeight();
    // Tiles the current background image across the whole screen.
    for (int y = 0; y * bgHeight < displayHeight; y++) {
      for (int x = 0; x * bgWidth < displayWidth; x++) {
        g.drawImage(backgrounds[background], bgWidth * x, bgHeight * y, Graphics.TOP
                                             | Graphics.LEFT);
      }
    }

    // columns
    if (clipTop < Column.top + Column.cellHeight) {
      g.setColor(0xFFFFFF); // white
      if (!Column.showBox) {
        g.drawLine(0, Column.cellHeight + Column.top - 1, displayWidth - 1,
                   Column.cellHeight + Column.top - 1);
      }
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                             Font.SIZE_LARGE));
      for (i = 0; i < columnCount; i++) {
        columns[i].draw(g);
      }
    }

    // The firer and bars are drawn only when the clip reaches below the cells. Likewise, the
    // column area above is drawn only when the clip starts above the cell bottom.
    if (clipBottom > Column.top + Column.cellHeight) {
      // firer
      if (showFirer) {
        g.drawImage(firerImage, firerX, Column.cellHeight + 2,
                    Graphics.HCENTER | Graphics.TOP);
      }
      // bars
      // blue back
      g.setColor(0x0055FF);
      g.fillRect(1, displayHeight - 15, barWidth, 14);
      // orange progress bar
      g.setColor(0xFF7D00);
      // The bars scale to barWidth, so progress 50 fills half of it. Hits never exceed progress,
      // so the green bar lies within the orange one.
      g.fillRect(1, displayHeight - 15, (barWidth * progress) / maxPercent, 14);
      // green hits bar
      g.setColor(0x00BB00);
      g.fillRect(1, displayHeight - 15, (barWidth * hits) / maxPercent, 14);
      // strings
      g.setColor(0xFFFFFF);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                             Font.SIZE_MEDIUM));
      g.drawString(String.valueOf(score), barWidth / 2 + 1, displayHeight,
                   Graphics.BOTTOM | Graphics.HCENTER);
      g.setColor(0x00FF00);
      g.drawString("C" + columnCount + " S" + Column.getSpeed(),
                   displayWidth - 1, displayHeight, Graphics.BOTTOM
                                                    | Graphics.RIGHT);
      if (feedbackImage != null) {
        g.drawImage(feedbackImage, ((3 * displayWidth) / 4) - 24,
                    displayHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
      }
    }

    if (gameOver) {
      drawSummary(g, displayWidth, displayHeight);
    }

    if (inGame && paused && !gameOver) {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                             Font.SIZE_LARGE));
      g.setColor(0xEEEEEE);
      g.drawString("PAUSED", displayWidth / 2, displayHeight / 2,
                   Graphics.BOTTOM | Graphics.HCENTER);
    }
    graphics.drawImage(buffer, 0, 0, Graphics.TOP |Graphics.LEFT);
  }

  protected void halt() {
    paused = true;
  }

  /**
   * Draw summary infobar.
   */
  protected void drawSummary(Graphics g, int displayWidth, int displayHeight) {
    final int x = displayWidth / 2 + 5;
    g.setColor(0x333333);
    // Centers the 50-pixel summary box on the cells, never placing it above the top edge.
    int barY = Column.cellHeight / 2 - 27;
    if (barY < 0) {
      barY = 0;
    }
    if (displayWidth > 100) {
      g.fillRect(displayWidth / 2 - 50, barY, 100, 50);
    }
    else {
      g.fillRect(0, barY, displayWidth - 1, 50);
    }
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0xFFFFFF);
    g.drawString("BASIC:", x, Column.cellHeight / 2 - 20,
                 Graphics.TOP | Graphics.RIGHT);
    g.drawString(" " + score, x, Column.cellHeight / 2 - 20,
                 Graphics.TOP | Graphics.LEFT);
    g.drawString("RATE :", x, Column.cellHeight / 2 - 10,
                 Graphics.TOP | Graphics.RIGHT);
    // This is drawn only at game over, when progress is at least 100, so the divisor is never
    // zero.
    g.drawString(" " + hits * maxPercent / progress + "%",
                 x, Column.cellHeight / 2 - 10, Graphics.TOP | Graphics.LEFT);
    g.drawString("BONUS:", x, Column.cellHeight / 2,
                 Graphics.TOP | Graphics.RIGHT);
    g.drawString(" " + bonus, x, Column.cellHeight / 2,
                 Graphics.TOP | Graphics.LEFT);
    g.drawString("SCORE:", x, Column.cellHeight / 2 + 10,
                 Graphics.TOP | Graphics.RIGHT);
    g.drawString(" " + (bonus + score),
                 x, Column.cellHeight / 2 + 10, Graphics.TOP | Graphics.LEFT);
  }

  private int computeBonus() {
    // This is the same rate shown in the summary. A perfect rate gives 1.5 times the score: score
    // 200 gives a bonus of 300, while rate 80 gives 160.
    int rate = maxPercent * hits / progress;
    if (rate == maxPercent) {
      return score * rate * 3 / (maxPercent * 2);
    }
    else {
      return score * rate / maxPercent;
    }
  }

  /**
   * Pauses the running game and offers the resume command.
   */
  void pauseGame() {
    // Commands swap only for a running, started game. The repaint always happens, so the PAUSED
    // text appears or clears.
    if (!paused && started) {
      paused = true;
      addCommand(midlet.resumeCommand);
      removeCommand(midlet.pauseCommand);
    }
    repaint();
  }

  void resumeGame() {
    if (paused && started) {
      if (!inGame) {
        inGame = true;
      }
      paused = false;
      addCommand(midlet.pauseCommand);
      removeCommand(midlet.resumeCommand);
      // Each resume starts a new game thread. run exits once paused is set, or once a later resume
      // has started another.
      thread = new Thread(this);
      thread.start();
      repaint();
    }
  }

  /**
   * Handle keyboard input.
   * <p>
   * A number figures out the sum of some columns.
   * <p>*, change whether to display the firer.
   * <p>#, change whether to display the box of columns.
   * <p>Up/Down, speed higher and lower.
   * <p>Left/Right, columns less and more.
   * <p>Fire, change background image.
   * 
   * @see Column#sum
   */
  public void keyPressed(int keyCode) {
    char key = (char)keyCode;
    int gameAction;
    if (gameOver) {
      return;
    }
    // Before a game starts, a digit key chooses the column count. newGame ignores values outside 3
    // to 8.
    if (key >= '0' && key <= '9') {
      if (!inGame) {
        newGame(key - '0');
        return;
      }
      if (paused) {
        return;
      }
      int n = 0;
      int digit = key - '0';
      // One key can hit several columns at once. Columns already selected are skipped until the
      // next tick restarts them. The firer moves to the last column matched.
      for (int i = 0; i < columnCount; i++) {
        if (columns[i].sum() == digit && !columns[i].selected) {
          columns[i].selected = true;
          n++;
          firerX = columns[i].centerX;
        }
      }
      if (n == 0) {
        this.addScore(0, -1);
        feedbackImage = noImage;
      }
      else if (n == 1) {
        this.addScore(1, 1);
        feedbackImage = yesImage;
      }
      else {
        this.addScore(n, n);
        feedbackImage = starImage;
      }
      repaint();
    }
    else if (key == '#') { // box size 
      Column.toggleBox();
      repaint();
    }
    else if (key == '*') { // whether to display the firer
      toggleFirer();
    }
    else {
      gameAction = getGameAction(keyCode);
      switch (gameAction) {
        case UP: // speed higher
          Column.changeSpeed(1);
          break;
        case LEFT: // reduce a column
          if (!inGame) {
            addColumns(-1);
          }
          break;
        case RIGHT: // add a column
          if (!inGame) {
            addColumns(1);
          }
          break;
        case DOWN: // speed lower
          Column.changeSpeed(-1);
          break;
        case FIRE: // change background image
          // Cycles through the three backgrounds.
          if (++background >= backgrounds.length) {
            background %= backgrounds.length;
          }
          repaint();
          break;
      }
      repaint();
    }
  }

  /**
   * The game should pause when hiding (e.g. incoming a message).
   */
  public void hideNotify() {
    super.hideNotify();
    // Remembers whether the game was running, so showNotify resumes only a game that this hide
    // paused.
    wasPaused = paused;
    if (!paused) {
      pauseGame();
    }
  }

  /**
   * Resume the game when showing after hide.
   */
  public void showNotify() {
    super.showNotify();
    if (!wasPaused) {
      resumeGame();
    }
  }

  /**
   * Show alert image while columns hits bottom.
   */
  protected void showAlert() {
    feedbackImage = alertImage;
  }

  /**
   * Add/Remove a column.
   * <p>
   * Clear the display and automatically pause.
   * 
   * @param count
   *          The number of columns to add (or remove if negative).
   */
  protected void addColumns(int count) {
    newGame(columnCount + count);
  }

  private void newGame(int count) {
    if (count > 8 || count < 3) {
      return;
    }
    // ready stays false until initColumns finishes, so paint draws nothing while the columns are
    // replaced.
    ready = false;
    pauseGame();
    // pauseGame swaps commands only for a running game. halt sets paused in every case, which ends
    // the game thread.
    halt();
    addCommand(midlet.startCommand);
    removeCommand(midlet.pauseCommand);
    removeCommand(midlet.resumeCommand);
    removeCommand(midlet.resetCommand);
    initColumns(count);
  }

  /**
   * Show or hide the firer.
   */
  protected void toggleFirer() {
    if (showFirer) {
      showFirer = false;
      // Hiding the firer gives its 16 pixels to the cells. Showing it takes them back.
      Column.cellHeight += 16;
    }
    else {
      showFirer = true;
      Column.cellHeight -= 16;
    }
    repaint();
  }

  public void run() {
    while (!paused && thread == Thread.currentThread()) {
      for (int i = 0; i < columnCount; i++) {
        columns[i].update();
      }
      repaint();
      try {
        // One tick every 150 ms.
        Thread.sleep(150);
      } catch (InterruptedException e) {}
    }
  }
}
