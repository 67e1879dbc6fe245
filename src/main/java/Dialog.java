/*
 * Keeps the dialog's state and choice, closes it once apply sees it answered, and draws its white
 * framed box.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The dialog that GameCanvas paints over a game screen while GameMIDlet.dialogVisible is set.
 * state picks what the two soft keys do (0, 1, 2; 3 once answered); menuIndex holds the choice.
 */
public class Dialog
{
  byte state;
  int menuIndex;

  public void setState(byte state)
  {
    this.state = state;
  }

  /** Ends an answered dialog. */
  public void apply()
  {
    // Any state but 3 leaves dialogVisible as it is, so the dialog keeps showing.
    if (this.state == 3)
    {
      GameMIDlet.dialogVisible = false;
    }
  }

  public void paint(Graphics g)
  {
    g.setColor(0xffffff);
    g.fillRect(20, 70, 136, 60);
    g.setColor(0);
    g.drawRect(20, 70, 136, 60);
  }
}
