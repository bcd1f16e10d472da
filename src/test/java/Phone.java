import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// the MIDlet in the in-process MicroEmulator host: starts it, presses its keys, waits on its state
public class Phone
{
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int FIRE = -5;
  public static final int MENU = -6;
  public static final int BACK = -7;

  private static ByteArrayOutputStream errors = new ByteArrayOutputStream();

  public static void start()
  {
    if (hotdog.instance == null)
    {
      System.setErr(new PrintStream(errors, true));
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "hotdog" });
    }
    waitFor(10);
  }

  // what the game printed to the error stream since the last call: paint() prints the exceptions it catches
  public static String errors()
  {
    String text = errors.toString();
    errors.reset();
    return text;
  }

  public static GameCanvas canvas()
  {
    return (GameCanvas) Display.getDisplay(hotdog.instance).getCurrent();
  }

  public static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException exception)
    {
      throw new RuntimeException(exception);
    }
  }

  public static void press(int key)
  {
    GameCanvas canvas = canvas();
    canvas.keyPressed(key);
    sleep(150);
    canvas.keyReleased(key);
    sleep(100);
  }

  public static void press(int key, int times)
  {
    for (int i = 0; i < times; i++) {
      press(key);
    }
  }

  public static void waitFor(int state)
  {
    long end = System.currentTimeMillis() + 20000;
    while (GameCanvas.state != state)
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(new StringBuffer().append("state ").append(GameCanvas.state).append(" never became ")
            .append(state).toString());
      }
      sleep(20);
    }
    sleep(150);
  }

  // true while the game waits for a key: a typed-out dialog page, a toast, a choice or a message box
  public static boolean waiting()
  {
    return GameCanvas.state == 21 && GameCanvas.subMode == 3 || GameCanvas.dialogMode != 0
        || GameCanvas.messageBoxText != null;
  }

  // presses fire at each wait until the game is back in the turn screen with no quest running
  public static void playOn()
  {
    long end = System.currentTimeMillis() + 60000;
    while (!(GameCanvas.state == 20 && GameCanvas.currentQuest == -1 && GameCanvas.dialogMode == 0))
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(new StringBuffer().append("stuck in state ").append(GameCanvas.state).toString());
      }
      if (waiting()) {
        press(FIRE);
      }
      else if (GameCanvas.state == 40 && GameCanvas.subMode == 0 && !GameCanvas.tutorialPending(0)
          && GameCanvas.playerHp[0] > 0 && GameCanvas.playerHp[1] > 0) {
        playCards();
      }
      sleep(30);
    }
    sleep(200);
  }

  // a card battle round: up lifts the last three cards, down drops the others, fire plays them
  public static void playCards()
  {
    int last = GameCanvas.handCards[0].length - 1;
    for (int card = 0; card <= last; card++)
    {
      moveCursor(card, last + 1);
      boolean lift = card >= last - 2;
      if (lift != (GameCanvas.handCards[2][card] == 1)) {
        press(lift ? UP : DOWN);
      }
    }
    press(FIRE);
  }

  // from the title: a new life, through the opening quest to the turn menu
  public static void newLife()
  {
    toTitle();
    press(FIRE);
    while (GameCanvas.state != 21) {
      sleep(20);
    }
    playOn();
  }

  // a life in the turn screen at city level, with money and hit points to spare
  public static void life()
  {
    if (GameCanvas.state != 20 || GameCanvas.characterStats[0][2] <= 0) {
      newLife();
    }
    while (GameCanvas.menuLevel != 0) {
      choose(GameCanvas.menuLevel < 0 ? GameCanvas.currentCity : -127);
    }
    GameCanvas.money = 5000;
    GameCanvas.characterStats[0][2] = GameCanvas.maxValue;
    GameCanvas.characterStats[0][10] = 0;
  }

  // puts the player in a city, as a road would, and enters one of its districts
  public static void visit(int city, int district)
  {
    GameCanvas.currentCity = (byte) city;
    GameCanvas.menuLevel = 0;
    GameCanvas.dirtyMenu = true;
    sleep(300);
    choose(district);
  }

  // from the turn screen at city level: one's own home, then an action there
  public static void atHome(int action)
  {
    visit(GameCanvas.characterStats[0][12], 0);
    choose(GameCanvas.playerId);
    choose(action);
  }

  public static void toTitle()
  {
    if (GameCanvas.state != 10)
    {
      playOn();
      press(MENU);
      waitFor(23);
      press(UP);
      press(FIRE);
      waitFor(10);
    }
  }

  // moves the turn menu's cursor to the item of this action and fires it
  public static void choose(int action)
  {
    int item = GameCanvas.menuCount - 1;
    while (item >= 0 && GameCanvas.menuActions[item] != action) {
      item--;
    }
    if (item < 0) {
      throw new AssertionError(new StringBuffer().append("no menu item ").append(action).append(" at menu level ")
          .append(GameCanvas.menuLevel).toString());
    }
    while (GameCanvas.menuCount - GameCanvas.selected - 1 != item) {
      press(LEFT);
    }
    press(FIRE);
  }

  // moves a grid cursor of this row width to a cell with the arrow keys
  public static void moveCursor(int target, int width)
  {
    for (int presses = 0; GameCanvas.cursor != target; presses++)
    {
      if (presses > 150) {
        throw new AssertionError(new StringBuffer().append("cursor ").append(GameCanvas.cursor).append(" never reached ")
            .append(target).append(" in state ").append(GameCanvas.state).append(" mode ").append(GameCanvas.subMode)
            .append(" limit ").append(GameCanvas.cursorLimit).toString());
      }
      press(GameCanvas.cursor / width != target / width ? DOWN : RIGHT);
    }
  }

  // presses fire at each wait until the game reaches this state
  public static void fireUntil(int state)
  {
    long end = System.currentTimeMillis() + 60000;
    while (GameCanvas.state != state)
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(new StringBuffer().append("stuck in state ").append(GameCanvas.state).toString());
      }
      if (waiting() || GameCanvas.state == 88 && (GameCanvas.subMode == 1 || GameCanvas.subMode == 2)) {
        press(FIRE);
      }
      sleep(30);
    }
  }
}
