/*
 * Runs the game from one thread: startApp builds the title, the game canvas and the menu once,
 * shows the title and starts run, which calls runLoop on whatever canvas screen holds. startGame
 * switches screen and the display together, and destroyApp stops the loop by clearing loop. The
 * static flags are shared with the screens.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It builds the screens once, shows the title and keeps calling
 * runLoop on the screen in play, one frame about every FRAME_TIME ms. It also holds the flags,
 * the labels and the dialog that the screens share.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
  /** The frame length that GameCanvas and TitleScreen assume (their frameStep). */
  private static final int FRAME_TIME = 20;
  private static final String[] TEXTS = {
    "继续游戏", "帮助", "排行榜", "退出", "提交", "确定", null, "输入名字", "名字", null,
    "开始游戏", "关于", null, null, null, null, null, null, "停止" };

  /** Set while a game screen is hidden by something other than the left key. */
  static boolean interrupted = false;
  /** While set, GameCanvas paints the dialog and routes the two soft keys to it. */
  static boolean dialogVisible = false;
  boolean busy = false;
  boolean inputEnabled = false;
  Dialog dialog = new Dialog();
  Displayable mainCanvas;
  PauseScreen savedGame;
  TitleScreen titleScreen;
  private volatile GameCanvas screen;
  private volatile Thread loop;

  public static String getText(int index)
  {
    return TEXTS[index];
  }

  /**
   * The host calls this again after a pause; the screens are built only the first time.
   */
  protected void startApp()
  {
    // A second call returns here, so the frame thread is never started twice.
    if (this.titleScreen != null)
    {
      return;
    }
    this.titleScreen = new TitleScreen();
    this.savedGame = new PauseScreen();
    // A failure while building is only printed; the title is still shown and the loop still
    // started.
    try
    {
      MusicPlayer.init(this);
      this.titleScreen.setMidlet(this);
      this.titleScreen.initMenu(this);
      this.savedGame.setMidlet(this);
      this.savedGame.initMenu(null);
      this.titleScreen.setGameRef(this.savedGame);
      MainMenu menu = new MainMenu();
      menu.setMidlet(this);
      this.mainCanvas = menu;
      this.titleScreen.setScoreTable(new ScoreTable("Scores", "---", 0, 1, 5, true));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    Display.getDisplay(this).setCurrent(this.titleScreen);
    this.titleScreen.restart();
    this.screen = this.titleScreen;
    this.loop = new Thread(this);
    this.loop.start();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    this.loop = null;
  }

  public void run()
  {
    // The loop ends once loop is cleared or replaced, as destroyApp does, after the frame in
    // progress finishes.
    while (this.loop == Thread.currentThread())
    {
      long next = System.currentTimeMillis() + FRAME_TIME;
      this.screen.runLoop();
      // The deadline is taken before runLoop, so a 15 ms frame sleeps 5 ms and one longer than 20
      // ms still sleeps 1 ms.
      long wait = next - System.currentTimeMillis();
      try
      {
        Thread.sleep(wait > 0 ? wait : 1);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * Stops the title and puts the game canvas in play: a new game restarts it, a continued one
   * resumes through its showNotify.
   */
  public void startGame(boolean newGame)
  {
    this.titleScreen.stop();
    if (newGame)
    {
      this.savedGame.restart();
    }
    // screen changes before setCurrent, so the next frame already drives the game canvas.
    this.screen = this.savedGame;
    Display.getDisplay(this).setCurrent(this.savedGame);
  }

  /** Ends the dialog; the choice stays in dialog.menuIndex. */
  public void handleDialog()
  {
    dialogVisible = false;
  }

  public void exit()
  {
    // destroyApp clears loop first, so the frame thread ends after its current frame.
    destroyApp(true);
    notifyDestroyed();
  }
}
