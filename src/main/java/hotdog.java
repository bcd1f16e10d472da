/*
 * Serves as the MIDlet entry point: it keeps itself in a static so tests can reach its Display,
 * and creates the canvas once, reusing it on each start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class hotdog
  extends MIDlet
{
  public static hotdog instance;
  private GameCanvas canvas;

  public hotdog()
  {
    instance = this;
  }

  public void startApp()
  {
    if (canvas == null) {
      canvas = new GameCanvas();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
  }
}
