/*
 * Keeps an eight-row high score table in static arrays shared by all instances, and mirrors each
 * row into the record store HighScores as one record holding a short score and a UTF name.
 * getScore reads the table from the store on first use, and saveScore writes single rows back. A
 * new instance either shows the table at once or first asks for a name, then inserts the entry and
 * shows the table with that row highlighted.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * High score display.
 */
public class HighScoreCanvas extends Canvas implements CommandListener {
  
  private Display display;

  private Canvas previousScreen;

  private boolean newEntry;

  private boolean backPressed = false;
  
  private Command okCommand;
  
  private Command backCommand = new Command("Back", Command.BACK, 1);
  
  private int newScore;
  
  private TextBox nameBox;
  
  private Image barImage;

  private int highlightRow = -1;
  
  private String input = "";
  
  protected static final int SLOT_COUNT = 8;

  /**
   * Row 0 holds the highest score and the last row the lowest, which getLowestScore reports.
   */
  private static short scores[] = new short[SLOT_COUNT];

  private static String names[] = new String[SLOT_COUNT];

  private static RecordStore store;

  private static boolean loaded;  
  
  public HighScoreCanvas(Display disp, Canvas prevScr, boolean newEntry,
                         int newScore) {
    display = disp;
    previousScreen = prevScr;
    addCommand(backCommand);
    setCommandListener(this);
    // Loads the static table if needed and closes the store again, before any painting or
    // insertion.
    getScore(1);
    try {
      barImage = Image.createImage(GameCanvas.resourcePrefix + "hsbar.png");
    } catch (IOException ex) {}
    
    if (newEntry) {
      this.newScore = newScore;
      nameBox = new TextBox("Enter Your Name", "",
                            6, TextField.ANY);
      okCommand = new Command("OK", Command.OK, 0);
      nameBox.setCommandListener(this);
      nameBox.addCommand(okCommand);
      display.setCurrent(nameBox);
    }
    else {
      display.setCurrent(this);
    }
  }

  /**
   * Typed keys build up input, and 0 clears it. At five keys the buffer is compared with a fixed
   * sequence: a match resets every row to score 0 and the name EMPTY, and anything else empties
   * the buffer.
   */
  protected void keyPressed(int keyCode) {
    char key = (char)keyCode;
    if (key == '0') {
      input = "";
      return;
    }
    input += key;
    if (input.length() >= 5) {
      if (input.equals("25327")) {
        for (int i = 0; i < SLOT_COUNT; i++) {
          saveScore(i, 0, "EMPTY");
        }
        repaint();
        return;
      }
      input = "";
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (c == okCommand) {
      String name = nameBox.getString();
      // Blank names become ANONYM; other names are stored in upper case.
      if (name == null || name.trim().equals("")) {
        name = "ANONYM";
      } else {
        name = name.toUpperCase();
      }
      // The returned row is drawn in red by paint.
      highlightRow = insertScore(name, newScore);
      display.setCurrent(this);
      nameBox = null;
    } else if (c == backCommand) {
      backPressed = true;
      display.setCurrent(previousScreen);
    }

  }

  protected void paint(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    // Rows are 12 pixels apart and centred vertically as a block: a height of 160 gives top = (160
    // - 96) / 2 = 32.
    int top = (h - SLOT_COUNT * 12) / 2;
    g.setColor(0x005500);
    g.fillRect(0, 0, w, h);
    g.setColor(0);
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(f);
    int up = (11 - f.getBaselinePosition()) / 2;
    for (int i = 0; i < SLOT_COUNT; i++) {
      g.drawImage(barImage, w / 2, i * 12 + top, Graphics.TOP
              | Graphics.HCENTER);
      if (i == highlightRow) {
        g.setColor(0xEE0000);
        g.drawString(names[i] + " " + scores[i], w / 2, i * 12 + top + up,
                     Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
      }
      else {
        g.drawString(names[i] + " " + scores[i], w / 2, i * 12 + top + up,
                     Graphics.TOP | Graphics.HCENTER);
      }
    }
  }
  
  /**
   * Fills an empty store with one record per row, all built from a single encoded score 0 and name
   * EMPTY. A write error is turned into RecordStoreException, so every failure closes the store
   * and leaves store null for loadScores to check.
   */
  private static void resetRecords() {
    ByteArrayOutputStream baos = null;
    DataOutputStream daos = null;
    try {
      byte[] rec = null;
      try {
        baos = new ByteArrayOutputStream();
        daos = new DataOutputStream(baos);
        daos.writeShort(0);
        daos.writeUTF("EMPTY");
        rec = baos.toByteArray();
        daos.close();
        daos = null;
      } catch(java.io.IOException e) {
        throw new RecordStoreException();
      }
      for (int n = 0; n < SLOT_COUNT; n++) {
        store.addRecord(rec, 0, rec.length);
      }
    } catch (RecordStoreException ex) {
      closeStore();
    }
  }

  static void loadScores() {
    try {
      // The store is opened even when the table is already loaded, which lets saveScore use this
      // call to get an open store.
      store = RecordStore.openRecordStore("HighScores", true); 
      if (loaded) {
        return;
      }
      if (store.getNumRecords() == 0) {
        resetRecords();
        // resetRecords closes the store when it fails.
        if (store == null) {
          return;
        }
      }
      for (int i = 0; i < SLOT_COUNT; i++) {
        // Record IDs start at 1, so row i is record i + 1; a row that fails to decode keeps its
        // previous value.
        byte[] rec = store.getRecord(i + 1);
        if (rec != null) {
          ByteArrayInputStream bais = null;
          DataInputStream dais = null;
          try {
            bais = new ByteArrayInputStream(rec);
            dais = new DataInputStream(bais);
            scores[i] = dais.readShort();
            names[i] = dais.readUTF();
            dais.close();
            dais = null;
          } catch (IOException e) {}
        }
      }
      loaded = true;
    } catch (RecordStoreException ex) {}
  }
  
  static void closeStore() {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreException e) {}
      store = null;
    }    
  }

  static void saveScore(int slot, int score, String name) {
    try {
      byte[] rec = null;
      ByteArrayOutputStream baos = null;
      DataOutputStream daos = null;
      try {
        baos = new ByteArrayOutputStream();
        daos = new DataOutputStream(baos);
        daos.writeShort(score);
        daos.writeUTF(name);
        rec = baos.toByteArray();
        daos.close();
        daos = null;
      } catch(java.io.IOException e) {
        throw new RecordStoreException();
      }
      // With no open store, one is opened just for this write and closed afterwards; a store that
      // is already open is left open.
      if (store == null) {
        loadScores();
        // slots 1-based; a store that did not open is left unwritten
        if (store != null) {
          store.setRecord(slot + 1, rec, 0, rec.length);
        }
        closeStore();
      } else {
        store.setRecord(slot + 1, rec, 0, rec.length);
      }
    } catch (RecordStoreException ex) {}
    // The in-memory row changes even when the store write failed.
    scores[slot] = (short)score;
    names[slot] = name;
  }

  static short getScore(int slot)
  {
    if(!loaded) {
      loadScores();
      closeStore();
    }
    return scores[slot];
  }
  
  static int getLowestScore() {
    return getScore(SLOT_COUNT - 1);
  }

  /**
   * Overwrites the last row with the new entry, then moves it up while it beats the row above,
   * saving each row it displaces. Example: rows 5 to 7 hold 50, 40, 30 and 45 arrives; 30 is
   * dropped, 40 is saved to row 7, the loop stops below 50, and row 6 gets 45, so 6 is returned.
   * Equal scores do not pass, so the older entry stays above.
   */
  static int insertScore(String name, int score) {
    int tempScore;
    String tempName;
    names[SLOT_COUNT - 1] = name;
    scores[SLOT_COUNT - 1] = (short)score;
    int i;
    for (i = SLOT_COUNT - 1; i > 0 && scores[i] > scores[i - 1]; i--) {
      tempScore = scores[i - 1];
      scores[i - 1] = scores[i];
      scores[i] = (short)tempScore;
      tempName = names[i - 1];
      names[i - 1] = names[i];
      names[i] = tempName;
      saveScore(i, tempScore, tempName);
    }
    saveScore(i, scores[i], names[i]);
    return i;
  }
}
