/*
 * Plays one looping MIDI resource through a single static Player that every caller shares. init
 * must run first: it stores the MIDlet used to load resources and the one listener attached to
 * each new player. play replaces the current player, and stop halts it without closing it. The
 * listener's events then close and forget a player that has stopped.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MusicPlayer implements PlayerListener
{
  /**
   * The current player, or null when none is playing or the last one was closed by handleEvent.
   */
  private static Player player = null;
  private static MIDlet midlet;
  private static MusicPlayer listener;
  private static boolean soundEnabled = true;

  public static void setSoundEnabled(boolean enabled)
  {
    soundEnabled = enabled;
    // Disabling halts the current player; enabling starts nothing until play is called.
    if ((!enabled) && (player != null)) {
      try
      {
        player.stop();
      }
      catch (Exception e)
      {

      }
    }
  }

  public static void init(MIDlet app)
  {
    midlet = app;
    listener = new MusicPlayer();
  }

  private static Player createPlayer(String fName) throws Exception
  {
    // The resource is loaded relative to the MIDlet's class, so init must have run.
    InputStream stream = midlet.getClass().getResourceAsStream(fName);
    Player newPlayer = Manager.createPlayer(stream, "audio/midi");
    newPlayer.addPlayerListener(listener);

    return newPlayer;
  }

 /**
  * Does nothing while sound is disabled. Otherwise it closes any previous player and starts a fresh
  * one that loops forever (-1).
  */
 public static void play()
  {
    if (soundEnabled)
    {
      try
      {
        if (player != null)
          player.close();
        player = createPlayer("drive.mid");
        player.setLoopCount(-1);
        player.start();
      }
      catch (Exception e)
      {
      }
    }
  }

  public final void playerUpdate(Player aPlayer,String event,Object eventData)
  {
    handleEvent(aPlayer,event);
  }

  public static void stop()
  {
    // The player stays referenced here; its "stopped" event reaches handleEvent, which clears and
    // closes it.
    if (player != null)
      try
      {
        player.stop();
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Only the current player is cleared and closed. An end of media while still started is ignored.
   */
  private static void handleEvent(Player eventPlayer, String event)
  {
    if (((event == "endOfMedia" && eventPlayer.getState() != Player.STARTED) || (event == "stopped")) &&
      (eventPlayer == player))
    {
      player = null;
      eventPlayer.close();
    }
  }
}
