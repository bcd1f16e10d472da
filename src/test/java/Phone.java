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

  public static GameCanvas start()
  {
    if (hotdog.instance == null) {
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "hotdog" });
    }
    waitFor(10);
    return canvas();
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
        throw new AssertionError("state " + GameCanvas.state + " never became " + state);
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
        throw new AssertionError("stuck in state " + GameCanvas.state);
      }
      if (waiting()) {
        press(FIRE);
      }
      else if (GameCanvas.state == 40 && GameCanvas.subMode == 0 && !GameCanvas.tutorialPending(0)) {
        playCards();
      }
      sleep(30);
    }
    sleep(200);
  }

  // a card battle round: lift the last three cards and play them
  public static void playCards()
  {
    for (int card = 0; card < GameCanvas.handCards[0].length; card++) {
      GameCanvas.handCards[2][card] = (byte) (card >= GameCanvas.handCards[0].length - 3 ? 1 : 0);
    }
    GameCanvas.selectedCount = 3;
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
      throw new AssertionError("no menu item " + action + " in state " + GameCanvas.state + " level " + GameCanvas.menuLevel
          + " count " + GameCanvas.menuCount + " first " + GameCanvas.menuActions[0]);
    }
    while (GameCanvas.menuCount - GameCanvas.selected - 1 != item) {
      press(LEFT);
    }
    press(FIRE);
  }

  // moves a grid cursor of this row width to a cell with the arrow keys
  public static void moveCursor(int target, int width)
  {
    while (GameCanvas.cursor / width != target / width) {
      press(DOWN);
    }
    while (GameCanvas.cursor != target) {
      press(RIGHT);
    }
  }

  // presses fire at each wait until the game reaches this state
  public static void fireUntil(int state)
  {
    long end = System.currentTimeMillis() + 60000;
    while (GameCanvas.state != state)
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("stuck in state " + GameCanvas.state);
      }
      if (waiting() || GameCanvas.state == 88 && (GameCanvas.subMode == 1 || GameCanvas.subMode == 2)) {
        press(FIRE);
      }
      sleep(30);
    }
  }
}
