/*
 * Title and menu screen built on GameCanvas. update advances actionTimer by the smoothed delta:
 * while titleImage is loaded it asks for redraws, and at 4000 ms it drops the image and resets the
 * timer. A later 5000 ms mark returns to the main canvas. commandAction handles the menu: start
 * and resume go to the midlet through finish, and help, ranking and about show forms that
 * okCommand closes. The sound command toggles and saves settings[1], and submit adds a name and
 * score to the table and shows the ranking.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class TitleScreen extends GameCanvas
{
  private Form aboutForm;
  /**
   * 1 starts a new game, 2 resumes, 0 means none pending.
   */
  private int pendingAction;
  /**
   * Milliseconds summed from update; stop and showNameEntry set it to 100000, beyond the 5000 ms
   * check in update, so that check cannot fire.
   */
  private int actionTimer;
  /**
   * Accumulates delta until it passes 20 ms, then frameCount advances by one.
   */
  private int tickCounter;
  private boolean scoreSaved;
  private boolean firstFrame = true;
  public boolean needsRedraw = true;
  private int frameCount;
  private PauseScreen gameRef;
  private ScoreTable scoreTable;
  private Form helpForm;
  private String helpText;
  private Form rankingList;
  private int pendingScore;
  private int pendingLevel;
  private boolean finished;
  /**
   * Screen that was current when a form opened; okCommand resets actionTimer only when it is this
   * canvas.
   */
  private Displayable previousScreen;
  private Form nameForm;
  private TextField nameField;

  private Image titleImage;
  public Image logoImage;
  public Image titleScreenImage;

  public TitleScreen()
  {
    this.scoreSaved = false;
    this.firstFrame = true;
    this.actionTimer = 0;
  }

  public final void reset()
  {
    this.actionTimer = 0;
  }

  public synchronized void commandAction(Command command, Displayable displayable)
  {
    // The base handler runs first, so list selections and the stop command are processed before
    // the checks below.
    super.commandAction(command, displayable);
    if (command == exitCommand)
    {
      midlet.exit();
      MusicPlayer.stop();
      return;
    }

    if (((displayable == this.aboutForm) || (displayable == this.helpForm) || (displayable == this.rankingList)) &&
      (command == okCommand))
    {
      if (this.previousScreen == this) {
        this.actionTimer = 0;
      }
      // The form always closes to the main canvas, whatever previousScreen holds.
      returnToMain();
      this.previousScreen = null;
      return;
    }

    if ((command == startCommand))
    {
      this.pendingAction = 1;
      finish();
      return;
    }	

    if (command == resumeCommand)
    {
      this.pendingAction = 2;
      finish();
      return;
    }

    if (command == helpCommand)
    {
      // The old help form is dropped and collected before a new one is built.
      this.helpForm = null;
      System.gc();
      this.helpForm = new Form("");
      this.helpForm.setTitle(GameMIDlet.getText(1));
      this.helpForm.append(this.helpText);
      this.helpForm.addCommand(okCommand);
      this.helpForm.setCommandListener(this);
      Display display = Display.getDisplay(this.midlet);
      // Recorded before the switch, so it is the screen that opened help.
      this.previousScreen = display.getCurrent();
      display.setCurrent(this.helpForm);
      return;
    }

    if (command == rankingCommand)
    {
      showRanking(Display.getDisplay(this.midlet).getCurrent());
      return;
    }

    if (command == aboutCommand)
    {
      Display display = Display.getDisplay(this.midlet);
      this.previousScreen = display.getCurrent();
      display.setCurrent(this.aboutForm);
      return;
    }

    if ((command == musicCommand) || (command == soundCommand))
    {
      // Toggles between 0 and 1: 1 becomes 2 % 2 = 0, and 0 becomes 1.
      settings[1] += 1;
      settings[1] = (byte) (settings[1] % 2);
      updateCommands();
      // gameRef must have been set through setGameRef, or this throws.
      this.gameRef.updateCommands();
      MusicPlayer.setSoundEnabled(settings[1] == 1);
      saveSettings();
      return;
    }

    if (command == submitCommand)
    {
      if (this.scoreTable != null)
      {
        // pendingLevel selects the table row; showNameEntry set it along with pendingScore.
        this.scoreTable.insert(this.pendingLevel, this.nameField.getString(), this.pendingScore);
        try
        {
	        // A failed save is ignored; the in-memory table keeps the new entry.
	        this.scoreTable.save();
        } catch (Exception e) {
        }
      }
      // A missing table still shows the ranking form, with empty text.
      showRanking(this);
      return;
    }
  }


  public final void drawOverlay(Graphics g)
  {
    // Drawing happens only when flagged, so the overlay is not redrawn every frame; update,
    // showNotify and restart set the flag.
    if (this.needsRedraw)
    {
      this.needsRedraw = false;
      drawLogo(g);
    }
  }

  /**
   * Draws nothing until restart loads logoImage. While titleImage exists it is drawn only after
   * 1000 ms, on white.
   */
  public final void drawLogo(Graphics g)
  {
    if (this.logoImage == null) {
      return;
    }
    if (this.titleImage != null) {
      // update clears titleImage at 4000 ms, so the title is drawn only between 1000 and 4000 ms.
      if (this.actionTimer >= 1000) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), this.screenHeight);
        g.drawImage(this.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
    } else if (this.titleScreenImage != null) g.drawImage(this.titleScreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public final void stop()
  {
    super.stop();
    // Pushes the timer past the return-to-main check and releases the images.
    this.actionTimer = 100000;
   	this.logoImage = null;
	this.titleImage = null;
  }

  public final void resetActionTimer()
  {
    this.actionTimer = 0;
  }

  public final void handleKey(int keyCode,int gameAction)
  {
    // FIRE is ignored; any other key returns to the main canvas.
    if (gameAction == FIRE) {
      return;
    }
    returnToMain();
  }


  public final boolean isFinished()
  {
    return this.finished;
  }

  public final void setGameRef(PauseScreen screen)
  {
    this.gameRef = screen;
  }

  public final void setScoreTable(ScoreTable table)
  {
    this.scoreTable = table;
  }

  public final void setHelpText(String text)
  {
    this.helpText = text;
  }

  public final void showNameEntry(int score, int level)
  {
    this.pendingLevel = level;
    this.pendingScore = score;
    Display.getDisplay(this.midlet).setCurrent(this.nameForm);
    // Same timer jump as stop, so the return-to-main check cannot fire while a name is entered.
    this.actionTimer = 100000;
  }

  public final void initMenu(Object startOption) throws Exception
  {
    super.initMenu(startOption);
    try {
    	// If this image is missing, titleImage stays null and update skips the timed title phase.
    	this.titleImage = Image.createImage("/titlescreen.png");
    } 
    catch (Exception e) {
    	this.titleImage = null;
    }

    this.aboutForm = new Form("");
    this.aboutForm.setTitle(GameMIDlet.getText(11));
    this.aboutForm.addCommand(okCommand);
    this.aboutForm.setCommandListener(this);
    this.aboutForm.append("版权所有\n示例游戏工作室\nwww.studio.example\n客服电话:\n客服EMAIL:\n中国总发行： \n");
    
 
    this.rankingList = new Form("");
    this.rankingList.addCommand(okCommand);
    this.rankingList.setCommandListener(this);
    this.rankingList.setTitle(GameMIDlet.getText(2));
    // Names are capped at 8 characters.
    this.nameField = new TextField(GameMIDlet.getText(8), "", 8, TextField.ANY);
    this.nameField.setMaxSize(8);
    this.nameForm = new Form(GameMIDlet.getText(7));
    // Submit is the only command on the name form.
    this.nameForm.addCommand(submitCommand);
    this.nameForm.setCommandListener(this);
    this.nameForm.append(this.nameField);
  }

  private void showRanking(Displayable returnTo)
  {
    String str = "";
    // Old lines are removed so a repeated view does not append a second copy.
    while (this.rankingList.size() > 0) {
      this.rankingList.delete(0);
    }
    if (this.scoreTable != null)
    {
      // Only row 0 is shown, one line per column, for example "1. name - 90".
      for (int j = 0; j < this.scoreTable.getColumns(); j++)
      {
        str = new StringBuffer().append(str).append("").append(j + 1).append(". ").toString();
        str = new StringBuffer().append(str).append(this.scoreTable.getName(0, j)).toString();
        str = new StringBuffer().append(str).append(" - ").toString();
        str = new StringBuffer().append(str).append(PauseScreen.formatNumber(this.scoreTable.getValue(0, j))).toString();
        str = new StringBuffer().append(str).append("\n").toString();
      }
    }
    this.rankingList.append(str);
    this.previousScreen = returnTo;
    Display.getDisplay(this.midlet).setCurrent(this.rankingList);
  }

  public void showNotify()
  {
    super.showNotify();
    this.needsRedraw = true;
  }

  private void finish()
  {
    // startGame gets true for a new game and false for a resume; the finished flag is read through
    // isFinished.
    this.midlet.startGame(this.pendingAction == 1);
    this.finished = true;
    this.pendingAction = 0;
  }

  public final void restart()
  {
    try
    {
      // Any failure leaves the remaining images null, and with no logoImage drawLogo draws
      // nothing.
      this.logoImage = Image.createImage("/logo.png");
      this.titleScreenImage = Image.createImage("/titlescreen.png");
      Image.createImage("/tom.png");
    }
    catch (Exception lException)
    {
    }

    this.pendingAction = 0;
    this.finished = false;
    this.needsRedraw = true;
    // The base restart refills the timer history, updates the commands and marks the game active.
    super.restart();
  }

  public final void update(int delta, int elapsed)
  {
    try
    {
      this.tickCounter += delta;
      // Leftover time past 20 ms is discarded: two frames of 20 ms tick once, after the second
      // frame, not the first.
      if (this.tickCounter > 20)
      {
        this.tickCounter = 0;
        this.frameCount += 1;
      }
      this.actionTimer += delta;
      if (this.titleImage != null) {
        this.needsRedraw = true;
        // Everything below waits until the title phase ends.
        if (this.actionTimer < 4000) {
          return;
        }
        this.titleImage = null;
        this.actionTimer = 0;
      }
      // Fires when the time after this frame plus one more delta reaches 5000 ms: with actionTimer
      // 4990 and delta 20 it fires, and the next frame, at 5010, no longer does. Exceptions in
      // update, including an interrupted sleep, are swallowed.
      if ((this.actionTimer + delta >= 5000) && (this.actionTimer <= 5000) && (!this.scoreSaved))
      {
        returnToMain();
      }
      if (this.firstFrame)
      {
        this.firstFrame = false;
        // Music starts on the first update only, and only when musicMode is 1.
        if (this.musicMode == 1) {
          MusicPlayer.play();
        }
      }
      // With no action pending, each frame sleeps 10 ms.
      switch (this.pendingAction)
      {
      case 1:
      case 2:
        break;
      default:
        Thread.sleep(10L);
      }
    }
    catch (Exception lException)
    {
    }
  }
}
