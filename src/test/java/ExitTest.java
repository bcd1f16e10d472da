/*
 * Presses up then fire from the first screen, then checks that the game's stopped flag is set and
 * that its tick counter no longer advances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest
{
  @Test
  public void exitEndsTheGameLoop()
  {
    Phone.start();
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.sleep(500);
    assertTrue(GameCanvas.stopped);
    int tick = GameCanvas.tick;
    Phone.sleep(500);
    assertEquals(tick, GameCanvas.tick);
  }
}
