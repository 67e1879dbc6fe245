/**
 * Game canvas whose hideNotify marks an interruption unless the left key caused the hide and
 * requests a pause when a running game is hidden. formatNumber gives a value's decimal digits, and
 * exists reports gameActive.
 */
public class PauseScreen extends GameCanvas
{
  public static String formatNumber(int value)
  {
    return new StringBuffer().append("").append(value).toString();
  }

  public void hideNotify()
  {
    if (!this.leftKeyHeld) {
      GameMIDlet.interrupted = true;
    }
    pendingPause = (this.gameActive) && (!isSuspended());
    super.hideNotify();
  }

  public static void init(){}

  /** True while this game can be continued. */
  public boolean exists()
  {
    return this.gameActive;
  }

}
