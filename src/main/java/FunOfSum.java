/*
 * Runs the game as a MIDlet: it builds one GameCanvas, shows a splash screen first, and handles
 * every command from the game, help and about screens in commandAction. Start, pause, resume and
 * reset are added to and removed from the canvas so that only the ones fitting the current state
 * are offered. GameCanvas calls addReset when a round ends. Platform pause and start calls go to
 * the canvas's own hide and show handlers, so pausing the MIDlet pauses a running round.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class FunOfSum extends MIDlet implements CommandListener {
  protected Command pauseCommand = new Command("Pause", Command.SCREEN, 2);

  protected Command resumeCommand = new Command("Resume", Command.SCREEN, 2);

  protected Command exitCommand = new Command("Exit", Command.SCREEN, 9);

  protected Command helpCommand = new Command("Help", Command.HELP, 100);

  protected Command aboutCommand = new Command("About", Command.HELP, 101);

  protected Command startCommand = new Command("Start", Command.SCREEN, 1);

  protected Command backCommand = new Command("Back", Command.BACK, 1);

  protected Command resetCommand = new Command("Reset", Command.SCREEN, 5);

  protected Command scoreCommand = new Command("High Score", Command.SCREEN, 20);

  private Display display = Display.getDisplay(this);

  /**
   * The canvas starts with five columns and keeps this MIDlet so it can reach the shared command
   * objects.
   */
  private GameCanvas game = new GameCanvas(display, 5, this);

  private Form helpForm;

  private Form aboutForm;

  public FunOfSum() {
    display.setCurrent(new SplashCanvas(display, game));
    // Only the commands that apply before a round are added here; pause, resume and reset come and
    // go as the game state changes.
    game.addCommand(helpCommand);
    game.addCommand(aboutCommand);
    game.addCommand(startCommand);
    game.addCommand(exitCommand);
    game.addCommand(scoreCommand);
    game.setCommandListener(this);
  }

  public void startApp() {
    // As when the game is shown again: only a game that pauseApp stopped resumes.
    if (game.isShown()) {
      game.showNotify();
    }
  }

  public void pauseApp() {
    if (game.isShown()) {
      game.hideNotify();
    }
  }

  /**
   * halt only sets the canvas's paused flag, which ends its run loop; the unconditional argument
   * is not used.
   */
  public void destroyApp(boolean unconditional) {
    game.halt();
    notifyDestroyed();
  }

  public void commandAction(Command c, Displayable s) {
    if (c == helpCommand) {
      showHelp();
    } else if (c == exitCommand) {
      destroyApp(false);
    } else if (c == aboutCommand) {
      showAbout();
    } else if (c == pauseCommand) {
      game.pauseGame();
    } else if (c == startCommand) {
      game.addCommand(pauseCommand);
      game.addCommand(resetCommand);
      game.removeCommand(resumeCommand);
      game.removeCommand(startCommand);
      // started must be set before resumeGame, which does nothing unless the canvas is both paused
      // and started.
      game.started = true;
      game.resumeGame();
    } else if (c == resumeCommand) {
      game.resumeGame();
    } else if (c == backCommand) {
      display.setCurrent(game);
    } else if (c == resetCommand) {
      // Rebuilds the columns with the same count, which pauses the game and offers Start again.
      game.addColumns(0);
    } else if (c == scoreCommand) {
      new HighScoreCanvas(display, game, false, 0);
    }
  }

  /**
   * Called by the canvas when progress reaches its maximum, so a finished round offers Reset but
   * neither Pause nor Resume.
   */
  protected void addReset() {
    game.addCommand(resetCommand);
    game.removeCommand(pauseCommand);
    game.removeCommand(resumeCommand);
  }

  void showHelp() {
    if (helpForm == null) {
      helpForm = new Form("FoS Help");
      helpForm
          .append("---- Basic ----\n"
                  + "Add up digits in the same column"
                  + " and press the sum (last digit if sum > 9),"
                  + " e.g. press 3 if you see 5 and 8."
                  + "\n---- Control ----\n0~9 - input as sum.\n"
                  + "3~8(before start) - set column number.\n"
                  + "Up/Down - set speed higher/lower.\n"
                  + "Left/Right(before start) - add/remove a column.\n"
                  + "Fire - change background.\n" + "# Key - show/hide box.\n"
                  + "* Key - show/hide firer.\n");
    }
    // Back returns to the game canvas; the command and listener are attached again on every visit.
    helpForm.addCommand(backCommand);
    helpForm.setCommandListener(this);
    display.setCurrent(helpForm);
  }

  void showAbout() {
    if (aboutForm == null) {
      aboutForm = new Form("About FoS");
      aboutForm.append("jsm - Fun of Sum\nVersion 1.0.5\n"
                       + "© 2003 by\nJohn Sample\n"
                       + "john.sample@mail.example\n");
    }
    aboutForm.addCommand(backCommand);
    aboutForm.setCommandListener(this);
    display.setCurrent(aboutForm);
  }
}
