/*
 * Keeps the state MainMenu builds on and hands the menu's choice to the midlet when it finishes.
 */
import javax.microedition.lcdui.Image;

/**
 * Base of MainMenu: a GameCanvas with a background image, the screen chosen next (1 new game,
 * 2 continue) and the sound label state, which starts as the loaded settings[1].
 */
public class BaseScreen extends GameCanvas
{
  Image background;
  int nextScreen;
  int soundState = settings[1];

  /** Hands the choice to the midlet, like TitleScreen's finish. */
  public void finish()
  {
    // Only 1 starts a new game, and any other value, such as 2, resumes the saved one.
    this.midlet.startGame(this.nextScreen == 1);
  }
}
