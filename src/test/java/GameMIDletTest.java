/*
 * Runs the MIDlet under MicroEmulator's headless host and judges each job by what shows: the
 * canvas on display, MainMenu's fields and statics, the record store and MusicPlayer's player.
 * start ends the last MIDlet and resets the shared statics, toMainMenu leaves each test on the
 * menu with input enabled, keys pass through host on the event thread, and waitFor polls what the
 * frame thread changes later.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Each job through GameMIDlet as MicroEmulator starts it (Headless, record stores in memory) and
 * the keys a player presses. Every test starts the MIDlet anew, with the statics of a new VM.
 */
public class GameMIDletTest
{
  GameMIDlet midlet;
  MainMenu menu;

  /**
   * With sameStores the running emulator restarts the MIDlet over its in-memory record stores;
   * otherwise a new Headless host brings new stores.
   */
  static GameMIDlet start(boolean sameStores) throws Exception
  {
    // Ends the previous MIDlet before the reset: its hideNotify and its last frame still set statics.
    MIDlet previous = MIDletBridge.getCurrentMIDlet();
    if (previous instanceof GameMIDlet)
    {
      // Read before destroyApp clears the field, so the old frame thread can still be joined.
      Thread loop = (Thread) field(GameMIDlet.class, "loop").get(previous);
      MIDletBridge.getMIDletAccess(previous).destroyApp(true);
      loop.join(1000);
    }
    GameCanvas.startCommand = null;
    GameCanvas.settings = new byte[] { 1, 1, 1 };
    GameCanvas.pendingPause = GameCanvas.pendingSuspend = false;
    GameMIDlet.dialogVisible = false;
    MainMenu.selected = 0;
    // Dropping the old player makes musicState read 0 until MusicPlayer creates one.
    musicPlayer((Player) null);
    if (sameStores)
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    else
      Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
    return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
  }

  static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException
  {
    // Polls every 10 ms and fails only when the condition is still false past the deadline; a
    // condition already true returns at once.
    for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(10))
      assertTrue("timed out", System.currentTimeMillis() < end);
  }

  Displayable current()
  {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Starts the MIDlet and skips the title with a key, as a player may. */
  @Before
  public void toMainMenu() throws Exception
  {
    midlet = start(false);
    menu = (MainMenu) midlet.mainCanvas;
    waitFor(() -> current() == midlet.titleScreen, 2000);
    press(50);
    waitFor(() -> current() == menu && midlet.inputEnabled, 2000);
  }

  /** Runs the action on the emulator's event thread, where the host delivers keys and commands. */
  void host(Runnable action) throws InterruptedException
  {
    // host blocks until the action has run, so its effects are in place for the next assert; it
    // fails after two seconds.
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(midlet).callSerially(() -> {
      action.run();
      done.countDown();
    });
    assertTrue("event thread", done.await(2, TimeUnit.SECONDS));
  }

  /** Presses each key on the canvas on display. */
  void press(int... keys) throws InterruptedException
  {
    // current() is read on the event thread for each key, so a key that switches screens sends the
    // next key to the new canvas.
    for (int key : keys)
      host(() -> ((GameCanvas) current()).keyPressed(key));
  }

  static Field field(Class<?> type, String name) throws NoSuchFieldException
  {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** MusicPlayer's player, or with a value, sets it. */
  static Player musicPlayer(Player... value)
  {
    try
    {
      Field field = field(MusicPlayer.class, "player");
      if (value.length > 0)
        field.set(null, value[0]);
      return (Player) field.get(null);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  static int musicState()
  {
    Player player = musicPlayer();
    return player == null ? 0 : player.getState();
  }

  @Test
  public void titleSplashThenMainMenuByItself() throws Exception
  {
    midlet = start(false);
    long begin = System.currentTimeMillis();
    waitFor(() -> current() == midlet.titleScreen, 2000);
    // The title must leave by itself within 15 s, but not before 8 s have passed.
    waitFor(() -> current() == midlet.mainCanvas, 15000);
    long took = System.currentTimeMillis() - begin;
    assertTrue("title ended after " + took + " ms", took > 8000);
  }

  @Test
  public void titleIgnoresFireAndLeavesOnOtherKeys() throws Exception
  {
    midlet = start(false);
    waitFor(() -> current() == midlet.titleScreen, 2000);
    press(-5);
    Thread.sleep(300);
    assertSame(midlet.titleScreen, current());
    press(56);
    waitFor(() -> current() == midlet.mainCanvas, 500);
  }

  @Test
  public void menuCursorWrapsWithAndWithoutAGameToContinue() throws Exception
  {
    // Without a saved game, key -1 wraps the cursor from 0 to 4 and 56 wraps it back to 0.
    press(-1);
    assertEquals(4, MainMenu.selected);
    press(56);
    assertEquals(0, MainMenu.selected);
    press(-5);
    waitFor(() -> current() == midlet.savedGame, 1000);
    press(-6);
    // Waiting until no pause is pending and the game is suspended lets the next keys reach the
    // menu.
    waitFor(() -> current() == menu && midlet.savedGame.isSuspended() && !GameCanvas.pendingPause, 1000);
    // With a game saved the range becomes -1 to 4: 50 from 0 lands on -1, and -1 and -2 wrap
    // between the two ends.
    press(50);
    assertEquals(-1, MainMenu.selected);
    press(-1);
    assertEquals(4, MainMenu.selected);
    press(-2);
    assertEquals(-1, MainMenu.selected);
  }

  @Test
  public void newGamePauseAndContinue() throws Exception
  {
    assertFalse(midlet.savedGame.exists());
    press(53);
    waitFor(() -> current() == midlet.savedGame, 1000);
    assertTrue(midlet.savedGame.exists());
    assertFalse(midlet.savedGame.isSuspended());

    press(-6);
    waitFor(() -> current() == menu && midlet.savedGame.isSuspended() && !GameCanvas.pendingPause, 1000);
    assertFalse(GameMIDlet.interrupted);
    press(-1, -6);
    waitFor(() -> current() == midlet.savedGame && !midlet.savedGame.isSuspended(), 1000);
  }

  @Test
  public void interruptionPausesTheGameOnceItEnds() throws Exception
  {
    press(53);
    waitFor(() -> current() == midlet.savedGame, 1000);
    press(-6);
    waitFor(() -> current() == menu && midlet.savedGame.isSuspended() && !GameCanvas.pendingPause, 1000);
    press(-1, -6);
    // Music must be playing first, so the check below shows that the interruption stopped it.
    waitFor(() -> current() == midlet.savedGame && musicState() == Player.STARTED, 1000);
    Form call = new Form("call");
    // Another Displayable hides the game canvas; this must set interrupted and stop the music but
    // leave the display alone.
    Display.getDisplay(midlet).setCurrent(call);
    waitFor(() -> GameMIDlet.interrupted, 1000);
    Thread.sleep(200);
    assertSame(call, current());
    assertNotEquals(Player.STARTED, musicState());
    Display.getDisplay(midlet).setCurrent(midlet.savedGame);
    waitFor(() -> current() == menu, 1000);
  }

  @Test
  public void soundToggleIsSavedAndReadBackAtTheNextStart() throws Exception
  {
    // Keys 56 and 53 turn sound off: the label is 0, byte 1 of record 1 in AppData is 0 and no
    // music plays.
    press(56, 53);
    assertEquals(0, menu.soundState);
    assertEquals(0, RecordStore.openRecordStore("AppData", false).getRecord(1)[1]);
    assertNotEquals(Player.STARTED, musicState());
    Player stopped = musicPlayer();
    press(53);
    assertEquals(1, menu.soundState);
    assertEquals(Player.STARTED, musicState());
    // Turning sound back on closes the stopped player and plays a different one, which is STARTED.
    assertEquals(Player.CLOSED, stopped.getState());
    press(53);

    midlet.exit();
    // start(true) keeps the stores but resets settings to all 1, so 0 here can come only from the
    // saved record.
    midlet = start(true);
    assertEquals(0, GameCanvas.settings[1]);
    assertEquals(0, ((MainMenu) midlet.mainCanvas).soundState);
  }

  @Test
  public void helpScrollsWithinItsLimitsAndAboutReturns() throws Exception
  {
    // Help opens at scrollY 6, and twenty presses of -2 must end at -264.
    press(56, 56, 53, 50);
    assertTrue(menu.showingHelp);
    assertEquals(6, menu.scrollY);
    for (int i = 0; i < 20; i++)
      press(-2);
    assertEquals(-264, menu.scrollY);
    press(-7, 56, 53);
    assertFalse(menu.showingHelp);
    assertTrue(menu.showingAbout);
    press(-7);
    assertFalse(menu.showingAbout);
  }

  @Test
  public void exitStopsTheMusicAndEndsTheMidlet() throws Exception
  {
    press(53);
    waitFor(() -> current() == midlet.savedGame, 1000);
    press(-6);
    waitFor(() -> current() == menu && midlet.savedGame.isSuspended() && !GameCanvas.pendingPause && musicState() == Player.STARTED, 1000);
    // Four presses of -2 reach item 4; 53 there ends the MIDlet, and the music must not be
    // playing.
    press(-2, -2, -2, -2, 53);
    assertEquals(4, MainMenu.selected);
    MIDlet now = MIDletBridge.getCurrentMIDlet();
    assertFalse(now instanceof GameMIDlet);
    assertNotEquals(Player.STARTED, musicState());
  }

  @Test
  public void nameEntryShowsTheRankingThenTheMainMenu() throws Exception
  {
    // Asks for a name for score 150 without playing; the form's first item is an 8-character text
    // field.
    midlet.titleScreen.showNameEntry(150, 0);
    waitFor(() -> current() instanceof Form, 1000);
    Form form = (Form) current();
    TextField name = (TextField) form.get(0);
    assertEquals(8, name.getMaxSize());
    name.setString("Ann");
    // Commands go through the event thread like keys; submit puts Ann with 150 above the default
    // rows, then ok returns to the menu.
    host(() -> midlet.titleScreen.commandAction(GameCanvas.submitCommand, form));
    waitFor(() -> current() != form, 1000);
    String ranking = ((StringItem) ((Form) current()).get(0)).getText();
    assertTrue(ranking, ranking.startsWith("1. Ann - 150\n2. --- - 0\n"));
    host(() -> midlet.titleScreen.commandAction(GameCanvas.okCommand, current()));
    waitFor(() -> current() == menu, 1000);
  }

  @Test
  public void dialogSoftKeysFollowTheState() throws Exception
  {
    press(53);
    waitFor(() -> current() == midlet.savedGame, 1000);
    Dialog dialog = midlet.dialog;
    // Each row sets the state with menuIndex 0, presses one key and checks the new state,
    // menuIndex and visibility; key 53 must change nothing.
    int[][] cases = { // state, key, state after, menuIndex after, still visible
      { 0, -6, 3, 0, 0 }, { 1, -6, 3, 0, 0 }, { 2, -6, 2, 1, 0 },
      { 0, -7, 0, 2, 0 }, { 1, -7, 0, 0, 1 }, { 2, -7, 2, 0, 1 }, { 0, 53, 0, 0, 1 } };
    for (int[] c : cases)
    {
      GameMIDlet.dialogVisible = true;
      dialog.setState((byte) c[0]);
      dialog.menuIndex = 0;
      press(c[1]);
      String at = "state " + c[0] + " key " + c[1];
      assertEquals(at, c[2], dialog.state);
      assertEquals(at, c[3], dialog.menuIndex);
      assertEquals(at, c[4] == 1, GameMIDlet.dialogVisible);
    }
    assertSame(midlet.savedGame, current());
  }
}
