/*
 * Runs a frame loop and a screen lifecycle that game canvases extend by overriding update,
 * drawOverlay, handleKey, onKeyUp and reset. Each runLoop call measures the wall-clock time since
 * the last call, smooths it over a five-slot ring in recordFrameTime, and passes the average and
 * the running total to update. It then repaints if this canvas is on screen. Visibility callbacks
 * and the stop command only set the static pendingSuspend and pendingPause flags, and runLoop
 * applies them later. initMenu loads the persisted settings and builds the shared commands, and it
 * must run before start or restart, because updateCommands edits the menu Vector it creates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Base canvas for the game screens. runLoop does one frame per call. It also applies deferred
 * pause and suspend requests and routes the two dialog keys while a dialog is shown.
 */
public class GameCanvas extends Canvas implements CommandListener
{
  /**
   * keyPressed compares against this only while no dialog is visible; the dialog branch tests the
   * literal codes instead.
   */
  public int leftKeyCode = -6;
  private int totalTime;
  private Command backCommand;
  private List menuList;
  private Vector menuCommands;
  /**
   * Ring of partial sums: every recorded frame time is added to every slot, and one slot is
   * cleared per frame, so the slot at frameIndex holds the sum of the last five frames.
   */
  private int[] frameTimes;
  private CommandListener commandListener;
  private int frameIndex;
  /**
   * Smoothed frame time handed to update as its delta; starts equal to frameStep.
   */
  private int averageFrameTime;
  private int frameStep;
  /**
   * Cap on a single recorded frame, so a long stall adds at most 500 ms to the averages and
   * totalTime.
   */
  private int maxFrameTime;
  protected GameMIDlet midlet;
  boolean gameActive = false;
  /**
   * Starts true, so runLoop only sleeps until start or restart clears it.
   */
  private boolean suspended = true;
  private long lastTime;
  byte musicMode;
  /**
   * Static and shared by every canvas: hideNotify or the stop command sets these, and runLoop
   * consumes them on its next call.
   */
  static boolean pendingPause = false;
  static boolean pendingSuspend = false;
  public int screenHeight = 220;
  public int screenWidth = 176;
  boolean leftKeyHeld = false;
  static Command aboutCommand;
  static Command okCommand;
  static boolean resumeVisible = false;
  static Command resumeCommand;
  static Command exitCommand;
  static Command rankingCommand;
  static Command helpCommand;
  static Command startCommand;
  static Command submitCommand;
  static Command stopCommand;
  /**
   * Persisted as record 1 of the "AppData" store; index 1 is 1 for sound and music on and 0 for
   * off, and the other bytes are not read here.
   */
  static byte[] settings = { 1, 1, 1 };
  static Command soundCommand;
  static Command musicCommand;

  public GameCanvas()
  {
    super();
    setFullScreenMode(true);

    // The slots stay zero until resetTimer runs, so without it the first average is only frameTime
    // / 5.
    frameTimes = new int[5];
    averageFrameTime = 20;
    maxFrameTime = 500;
    frameStep = 20;
  }

  public void reset()
  {
  }

  public void commandAction(Command command, Displayable displayable)
  { 
    if (command == stopCommand)
    {
    	// Both flags are set: the next runLoop suspends, then returns to the main canvas once the
    	// midlet is not busy.
    	pendingSuspend = true;
    	pendingPause = true;
    	return;
    }
    
    if ((command == backCommand))
    {
      reset();
      
      Display.getDisplay(midlet).setCurrent(this);
      return;
    }
    
    // menuList is an IMPLICIT List, so a selection arrives as SELECT_COMMAND. The selected index
    // must line up with menuCommands.
    if (((command == List.SELECT_COMMAND) || command.getLabel() == "确定") && 
      (displayable == menuList))
    {
      // Selections are forwarded to the listener given to setCommandListener, with this canvas
      // passed as the displayable.
      this.commandListener.commandAction((Command)this.menuCommands.elementAt(this.menuList.getSelectedIndex()), this);
    }
  }

  public void onStart()
  {
  }

  public void drawOverlay(Graphics g)
  {
  }

  public void stop()
  {
    this.gameActive = false;
    this.suspended = true;
  }

  public final void runLoop()
  {
    // Any exception from update or the display calls is swallowed, which ends only the current
    // frame.
    try
    {
      if (!isSuspended())
      {
        long now;
        // recordFrameTime must run before update so that averageFrameTime already includes this
        // frame.
        recordFrameTime((int) ((now = System.currentTimeMillis()) - this.lastTime));
        this.lastTime = now;
        // update receives the smoothed average rather than the raw delta; totalTime is the sum of
        // clamped deltas since resetTimer.
        update(averageFrameTime, totalTime);
        if(Display.getDisplay(midlet).getCurrent() == this)
        {
          repaint();
        }
      }
      else
      {
        // Sleeping while suspended keeps repeated runLoop calls from spinning.
        Thread.sleep(10L);
      }
      
      Thread.yield();
      
      if (pendingSuspend)
      {
        if (!isSuspended())
        {
          suspend();
        }
        // The flag is cleared even if the canvas was already suspended.
        pendingSuspend = false;
      }
      
      // While midlet.busy is set, pendingPause stays set and is retried on each later call.
      if ((pendingPause) && (!this.midlet.busy))
      {
        if (!isSuspended())
        {
          suspend();
        }
        
        // While interrupted is set, pendingPause stays set and no switch happens; showNotify
        // clears interrupted.
        if (!GameMIDlet.interrupted)
        {
          returnToMain();
          pendingPause = false;
        }
      }
      
      return;
    }
    catch (Exception e)
    {
    }
  }

  public void hideNotify()
  {
    // Only a running game reacts; the suspend itself is deferred to runLoop.
    if ((this.gameActive) && (!isSuspended()))
    {
      pendingSuspend = true;
      this.leftKeyHeld = false;
      if (this.musicMode == 1) {
        MusicPlayer.stop();
      }
    }
  }


  public final boolean isSuspended()
  {
    return this.suspended;
  }

  protected void keyPressed(int keyCode)
  {
    if (!GameMIDlet.dialogVisible)
    {
      if (keyCode == this.leftKeyCode)
      {
        // PauseScreen.hideNotify marks the hide as an interruption only when leftKeyHeld is false,
        // so the flag is set before the display switch.
        this.leftKeyHeld = true;
        returnToMain();
        return;
      }
      int gameAction = getGameAction(keyCode);
      handleKey(keyCode,gameAction);
    }
    else
    {
      switch (keyCode)
      {
      // With a dialog up, states 0 and 1 apply state 3 and state 2 chooses entry 1; any other key
      // or state changes nothing but still repaints.
      case -6:
        switch (this.midlet.dialog.state)
        {
        case 0:
        case 1:
          this.midlet.dialog.setState((byte) 3);
          this.midlet.dialog.apply();
          break;
        case 2:
          this.midlet.dialog.menuIndex = 1;
          this.midlet.handleDialog();
        }
        break;
      case -7:
        // State 0 chooses entry 2, and state 1 drops back to state 0.
        switch (this.midlet.dialog.state)
        {
        case 0:
          this.midlet.dialog.menuIndex = 2;
          this.midlet.handleDialog();
          break;
        case 1:
          this.midlet.dialog.setState((byte) 0);
          break;
        }
        break;
      }
      // serviceRepaints forces the dialog redraw to finish before the key event returns.
      repaint();
      serviceRepaints();
    }
  }

  public void handleKey(int keyCode,int gameAction){};

  protected void keyReleased(int keyCode)
  {
    // Releases are ignored while a dialog is visible.
    if (!GameMIDlet.dialogVisible)
    {
      getGameAction(keyCode);
      onKeyUp(keyCode);
    }
  }

  public void onKeyUp(int keyCode){};

  public final synchronized void returnToMain()
  {
    // MusicPlayer.play builds a new player, so with music on the track restarts from its beginning
    // on each return.
    Display.getDisplay(midlet).setCurrent(this.midlet.mainCanvas);
    if (this.musicMode == 1) {
      MusicPlayer.play();
    }
    else {
      MusicPlayer.stop();
    }
    ((Canvas) this.midlet.mainCanvas).repaint();
    ((Canvas) this.midlet.mainCanvas).serviceRepaints();
  }

  public synchronized void paint(Graphics g)
  {
    // An inactive canvas shows only a black fill of screenWidth by screenHeight; an active one
    // draws the overlay with any dialog on top.
    if (this.gameActive)
    {
      drawOverlay(g);
      if (GameMIDlet.dialogVisible)
      {
        this.midlet.dialog.paint(g);
      }
    }
    else
    {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }
  }

  public void suspend()
  {
    // Only suspended changes; gameActive stays set, so showNotify can resume through start.
    if (!this.suspended)
    {
      this.suspended = true;
    }
  }

  /**
   * Clears the slots, then slot j gets (length - j) * frameStep; with 5 slots and step 20 that is
   * 100, 80, 60, 40, 20. Early averages are then weighted toward frameStep.
   */
  private void resetTimer()
  {
    // elapsed, as passed to update, counts again from zero after a restart.
    this.totalTime = 0;
    this.frameIndex = 0;
    for (int i = this.frameTimes.length - 1; i >= 0; i--)
      this.frameTimes[i] = 0;
    for (int i = this.frameTimes.length - 1; i >= 0; i--)
      for (int j = i; j >= 0; j--)
        this.frameTimes[j] += this.frameStep;
    this.averageFrameTime = this.frameStep;
  }

  public void start()
  {
    // Clearing suspended lets runLoop update again. Resetting lastTime keeps the stopped period out
    // of the first delta.
    this.suspended = false;
    // Unlike restart, the timer history is kept, so the first averages still reflect frames from
    // before the stop.
    this.gameActive = true;
    
    updateCommands();
    this.lastTime = System.currentTimeMillis();
  }

  public static void setResumeVisible(boolean visible)
  {
    GameCanvas.resumeVisible = visible;
  }

  public void setCommandListener(CommandListener listener)
  {
    // Kept so commandAction can forward menu selections to the same listener.
    super.setCommandListener(listener);
    this.commandListener = listener;
  }


  public final void setMidlet(GameMIDlet gameMidlet)
  {
    this.midlet = gameMidlet;
  }

  public void initMenu(Object startOption) throws Exception
  {
    this.menuList = new List("侠盗猎手", List.IMPLICIT);
    this.menuList.setCommandListener(this);
    this.menuCommands = new Vector();
    // A null startCommand marks the shared static commands as not yet built, so the store read and
    // the command creation happen once across all instances.
    if (startCommand == null)
    {
      try
      {
        RecordStore recordStore;
        // On the first run the defaults are stored as record 1; later runs replace settings with
        // record 1.
        if ((recordStore = RecordStore.openRecordStore("AppData", true)).getNumRecords() == 0) {
          recordStore.addRecord(settings, 0, settings.length);
        }
        else
        {
          settings = recordStore.getRecord(1);
        }
        // If the store fails, settings keeps whatever it held, the defaults on a first run.
        recordStore.closeRecordStore();
      }
      catch (Exception e)
      {
      }
      
      // settings[1] drives both the player's sound switch and this canvas's musicMode.
      MusicPlayer.setSoundEnabled(settings[1] == 1);
      this.musicMode = settings[1];
      submitCommand = new Command(GameMIDlet.getText(4), Command.OK, 1);
      okCommand = new Command(GameMIDlet.getText(5), Command.BACK, 2);
      resumeCommand = new Command(GameMIDlet.getText(0), Command.SCREEN, 1);
      startCommand = new Command(GameMIDlet.getText(10), Command.SCREEN, 2);
      rankingCommand = new Command(GameMIDlet.getText(2), Command.SCREEN, 5);
      helpCommand = new Command(GameMIDlet.getText(1), Command.SCREEN, 6);
      aboutCommand = new Command(GameMIDlet.getText(11), Command.SCREEN, 7);
      exitCommand = new Command(GameMIDlet.getText(3), Command.EXIT, 8);
      stopCommand = new Command(GameMIDlet.getText(18), Command.BACK, 2);
    }
    // Menu order is optional start, help, ranking, about, exit; updateCommands may put resume at
    // index 0, and list selection indexes this order.
    if (startOption != null)
    {
      this.menuCommands.addElement(startCommand);
    }
    this.menuCommands.addElement(helpCommand);
    this.menuCommands.addElement(rankingCommand);
    if (aboutCommand != null)
    {
      this.menuCommands.addElement(aboutCommand);
    }
    this.menuCommands.addElement(exitCommand);
  }

  public void showNotify()
  {
    // Clearing pendingSuspend here cancels a hide that runLoop has not yet applied.
    GameMIDlet.interrupted = false;
    pendingSuspend = false;
    if ((this.gameActive) && (isSuspended()))
    {
      // A game that was suspended by a hide resumes, and its music restarts if enabled.
      start();
      if (musicMode == 1) {
        MusicPlayer.play();
      }
    }
  }


  public void restart()
  {
    updateCommands();
    this.gameActive = true;
    this.suspended = false;
    // Refilling the timer history weights the first averages toward frameStep; lastTime is set
    // last, so the first delta counts only from here.
    resetTimer();
    this.lastTime = System.currentTimeMillis();
  }


  public static void saveSettings()
  {
    try
    {
      // The store is opened without create, so if initMenu never created it the exception is
      // swallowed and nothing is saved.
      RecordStore recordStore;
      (recordStore = RecordStore.openRecordStore("AppData", false)).setRecord(1, settings, 0, settings.length);
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  public void update(int delta, int elapsed)
  {
  }


  final void updateCommands() {
    // Brings musicMode in line with a settings change made on another canvas.
    if (this.musicMode != settings[1]) {
      this.musicMode = settings[1];
    }
    // Removing first keeps at most one resume entry; removing an absent element changes nothing.
    this.menuCommands.removeElement(resumeCommand);
    if (resumeVisible)
    {
      this.menuCommands.insertElementAt(resumeCommand, 0);
    }
  }

  private void recordFrameTime(int frameTime)
  {
    // Example after resetTimer, slots [100, 80, 60, 40, 20] and index 0: recording 30 gives [130,
    // 110, 90, 70, 50], average 130 / 5 = 26, slot 0 cleared, index 1.
    if (frameTime > this.maxFrameTime) {
      frameTime = this.maxFrameTime;
    }
    this.totalTime += frameTime;
    for (int i = 0; i < this.frameTimes.length; i++)
    {
      this.frameTimes[i] += frameTime;
    }
    // A second 30 gives [30, 140, 120, 100, 80], average 140 / 5 = 28; each slot was cleared five
    // calls before it is read, so it holds exactly five frames.
    int average = this.frameTimes[this.frameIndex] / this.frameTimes.length;
    this.frameTimes[this.frameIndex] = 0;
    this.frameIndex = (++this.frameIndex % this.frameTimes.length);
    this.averageFrameTime = average;
  }
}
