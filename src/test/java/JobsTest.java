/*
 * Plays the running MIDlet through Phone's key presses and waits, then asserts on GameCanvas's
 * static fields. One game is shared by every test, so each test first brings it to a known screen
 * with Phone.life() or Phone.toTitle(). After each test the captured error stream must hold no
 * exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// each job of the game, played through the MIDlet with its keys
public class JobsTest
{
  /**
   * Phone's own waits give up after 20 or 60 seconds each, while this rule bounds the whole test.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(150);

  /**
   * The emulator starts once for the class, and the game state carries over from one test to the
   * next.
   */
  @BeforeClass
  public static void startPhone()
  {
    Phone.start();
  }

  /**
   * Phone.errors() empties the captured stream, so an exception is charged to the test that caused
   * it, and the failure message is the whole captured text.
   */
  @After
  public void noScreenFailed()
  {
    String errors = Phone.errors();
    assertTrue(errors, errors.indexOf("Exception") < 0);
  }

  @Test
  public void startShowsTheSplashesThenTheTitleMenu()
  {
    Phone.toTitle();
    assertEquals("子丑寅卯辰巳午未申酉戌亥", GameCanvas.strings[16]);
    assertEquals(5, GameCanvas.itemCount);
  }

  @Test
  public void newGameRunsTheOpeningIntoTheTurnMenu()
  {
    Phone.newLife();
    assertEquals(0, GameCanvas.menuLevel);
    assertTrue(GameCanvas.menuCount > 1);
    // The opening must have set bit mask 4 of the first quest's flags.
    assertTrue((GameCanvas.questFlags[0] & 4) != 0);
    assertFalse(GameCanvas.tutorialPending(0));
  }

  @Test
  public void turnMenuTravelsByRoadAndEntersADistrict()
  {
    Phone.life();
    int from = GameCanvas.currentCity;
    int time = GameCanvas.gameTime;
    String date = GameCanvas.dateText;
    // Choosing -127 at city level leads to menu level -1, whose actions are destination cities.
    Phone.choose(-127);
    assertEquals(-1, GameCanvas.menuLevel);
    byte to = GameCanvas.menuActions[0];
    Phone.choose(to);
    assertEquals(to, GameCanvas.currentCity);
    // Time must advance by exactly the road's travel time between the two cities.
    assertEquals(time + GameCanvas.travelTime(from, to), GameCanvas.gameTime);
    assertFalse(date.equals(GameCanvas.dateText));
    // life() set money to 5000, and time passing costs money, so any travel leaves less.
    assertTrue(GameCanvas.money < 5000);
    Phone.choose(GameCanvas.menuActions[0]);
    assertEquals(1, GameCanvas.menuLevel);
  }

  @Test
  public void gameMenuShowsStatusAndResumes()
  {
    Phone.life();
    Phone.press(Phone.MENU);
    // The menu key leads to state 23. There the second item opens 25 and back returns to 20, the
    // state playOn waits for, while the first item resumes straight to 20.
    Phone.waitFor(23);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(25);
    Phone.press(Phone.BACK);
    Phone.waitFor(20);
    Phone.press(Phone.MENU);
    Phone.waitFor(23);
    Phone.press(Phone.FIRE);
    Phone.waitFor(20);
  }

  @Test
  public void saveWritesASlotAndAsksBeforeOverwriting() throws Exception
  {
    Phone.life();
    Phone.press(Phone.MENU);
    Phone.waitFor(23);
    // The third menu item opens state 16, and the first fire there saves into slot 0.
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    Phone.waitFor(16);
    Phone.press(Phone.FIRE);
    Phone.sleep(1500);
    assertEquals(GameCanvas.characterNames[0], GameCanvas.saveSlotTitles[0]);
    // Opening with create set to false throws if the store is missing, so this passes only if the
    // save wrote record store "s0".
    RecordStore.openRecordStore("s0", false).closeRecordStore();
    // Firing on the now-used slot opens a choice dialog asking whether to overwrite, and the fire
    // that follows accepts it.
    Phone.press(Phone.FIRE);
    Phone.sleep(300);
    assertEquals(2, GameCanvas.dialogMode);
    assertEquals("是否覆盖?", GameCanvas.choiceList.elementAt(0));
    Phone.press(Phone.FIRE);
    Phone.sleep(1500);
    assertEquals(0, GameCanvas.dialogMode);
    Phone.press(Phone.BACK);
    Phone.waitFor(20);
  }

  @Test
  public void continueLoadsTheSavedLife()
  {
    Phone.life();
    // The saved money is 1234 and the working copy is then set to 1. After loading, money above
    // 1000 shows that the saved value returned, less whatever time passing cost.
    GameCanvas.money = 1234;
    GameCanvas.saveSlot = 1;
    GameCanvas.saveGame();
    int city = GameCanvas.currentCity;
    int time = GameCanvas.gameTime;
    GameCanvas.money = 1;
    Phone.toTitle();
    // The second title item opens state 15, and one press down then picks slot 1.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(15);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(20);
    assertTrue(GameCanvas.saveLoaded);
    assertEquals(city, GameCanvas.currentCity);
    assertEquals(time, GameCanvas.gameTime);
    assertTrue(GameCanvas.money > 1000);
  }

  @Test
  public void albumPagesThroughTheCards()
  {
    // life() first puts the game in state 20, which toTitle() needs to get through the menu.
    Phone.life();
    Phone.toTitle();
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE);
    Phone.waitFor(31);
    Phone.press(Phone.DOWN, 2);
    // Two presses down must land on card 8 and turn to the second page.
    assertEquals(8, GameCanvas.cursor);
    assertEquals(1, GameCanvas.pageIndex);
    Phone.press(Phone.BACK);
    Phone.waitFor(10);
  }

  @Test
  public void helpScrollsAndGoesBack()
  {
    Phone.life();
    Phone.toTitle();
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.FIRE);
    Phone.waitFor(29);
    // The help text must wrap into more than ten lines.
    assertTrue(GameCanvas.lineBreaks.length > 10);
    Phone.press(Phone.DOWN);
    assertTrue(GameCanvas.cursor > 0);
    Phone.press(Phone.BACK);
    Phone.waitFor(10);
  }

  @Test
  public void cardBattleIsPlayedToItsEnd()
  {
    Phone.life();
    // District 3 of city 1 lists character 3. The first choice targets that character, and the
    // second starts a card battle against them.
    Phone.visit(1, 3);
    Phone.choose(3);
    int progress = GameCanvas.progress[3];
    Phone.choose(3);
    Phone.waitFor(40);
    // playOn() plays each round with playCards() until one side's hit points reach zero.
    Phone.playOn();
    assertTrue(GameCanvas.roundCount > 0);
    assertTrue(GameCanvas.playerHp[0] <= 0 || GameCanvas.playerHp[1] <= 0);
    assertTrue(GameCanvas.progress[3] > progress);
  }

  @Test
  public void lookShowsTheCharacter()
  {
    Phone.life();
    Phone.visit(1, 3);
    Phone.choose(3);
    Phone.choose(2);
    Phone.waitFor(39);
    // The look screen must show the same character that was chosen.
    assertEquals(3, GameCanvas.targetItem);
    Phone.press(Phone.BACK);
    Phone.waitFor(20);
  }

  @Test
  public void talkRaisesProgress()
  {
    Phone.life();
    Phone.visit(1, 3);
    Phone.choose(3);
    int progress = GameCanvas.progress[3];
    Phone.choose(1);
    Phone.playOn();
    assertTrue(GameCanvas.progress[3] > progress);
  }

  @Test
  public void theftTakesMoneyOrEndsInABattle()
  {
    Phone.life();
    // roundCount is reset here, so only a battle started by this theft can raise it.
    GameCanvas.characterStats[0][10] = 1;
    GameCanvas.roundCount = 0;
    Phone.visit(1, 3);
    Phone.choose(3);
    Phone.choose(5);
    Phone.waitFor(42);
    Phone.playOn();
    assertTrue(GameCanvas.money > 5000 || GameCanvas.roundCount > 0);
  }

  @Test
  public void goProblemIsAnsweredOnTheBoard()
  {
    Phone.life();
    Phone.visit(0, 4);
    Phone.choose(1);
    Phone.choose(7);
    Phone.waitFor(44);
    int answer = 0;
    // The correct move is the first cell holding 3 on the 12-wide board, and hitting it scores a
    // full 100 points.
    while (GameCanvas.minigameCells[answer] != 3) {
      answer++;
    }
    Phone.moveCursor(answer, 12);
    Phone.press(Phone.FIRE);
    assertEquals(100, GameCanvas.roundPoints);
    Phone.playOn();
    assertTrue(GameCanvas.scriptFlag);
  }

  @Test
  public void archeryHitsTargetsAndTheRangeEndsWhenArrowsRunOut()
  {
    Phone.life();
    Phone.visit(2, 5);
    Phone.choose(4);
    Phone.choose(9);
    Phone.waitFor(46);
    // Until the range ends, this dismisses any message box and presses 49 + cell, the MIDP number
    // keys 1 to 9, for every target cell above zero.
    while (GameCanvas.subMode == 0)
    {
      if (GameCanvas.messageBoxText != null) {
        Phone.press(Phone.FIRE);
      }
      for (int cell = 0; cell < 9 && GameCanvas.minigameCells != null; cell++) {
        if (GameCanvas.minigameCells[cell] > 0) {
          Phone.press(49 + cell);
        }
      }
      Phone.sleep(20);
    }
    assertTrue(GameCanvas.roundPoints > 0);
    Phone.playOn();
    Phone.choose(-127);
    Phone.visit(6, 10);
    Phone.choose(-15);
    Phone.waitFor(51);
    // Twenty presses of key 5 must use up every attempt.
    Phone.press(53, 20);
    assertEquals(0, GameCanvas.attempts);
    Phone.playOn();
  }

  @Test
  public void rhythmAtHomeScoresNotesOnThreeLanes()
  {
    Phone.life();
    GameCanvas.characterStats[0][10] = 32;
    Phone.atHome(11);
    Phone.waitFor(48);
    // Keys 2, 5 and 8 play the three lanes.
    int[] keys = { 50, 53, 56 };
    while (GameCanvas.state == 48 && GameCanvas.subMode < 2)
    {
      if (GameCanvas.messageBoxText != null) {
        Phone.press(Phone.FIRE);
      }
      for (int lane = 0; lane < 3 && GameCanvas.minigameCells != null; lane++) {
        // A lane is played when its cell is positive, its cell six further on is zero, and its
        // difference from the cell three further on lies between -7 and 4.
        int length = GameCanvas.minigameCells[lane + 3] - GameCanvas.minigameCells[lane];
        if (GameCanvas.minigameCells[lane] > 0 && GameCanvas.minigameCells[lane + 6] == 0 && length > -8 && length < 5)
        {
          // The key is pressed and released directly with a 40 ms hold, because Phone.press spends
          // 250 ms per key.
          Phone.canvas().keyPressed(keys[lane]);
          Phone.sleep(40);
          Phone.canvas().keyReleased(keys[lane]);
        }
      }
      Phone.sleep(5);
    }
    assertTrue(GameCanvas.roundPoints > 0);
    Phone.playOn();
  }

  @Test
  public void slidingPuzzleIsSolvedBySwappingTiles()
  {
    Phone.life();
    Phone.visit(4, 9);
    Phone.choose(5);
    Phone.choose(12);
    Phone.waitFor(49);
    Phone.sleep(300);
    // One fire is pressed before the grid takes moves.
    Phone.press(Phone.FIRE);
    // Tiles are placed by selection: for each cell in turn, the tile with that number is found and
    // swapped into place with two fires. With cells {1, 0, …}, cell 0 swaps positions 1 and 0, and
    // cell 1 then already matches.
    for (int cell = 0; cell < 12; cell++)
    {
      int from = 0;
      while (GameCanvas.minigameCells[from] != cell) {
        from++;
      }
      if (from != cell)
      {
        Phone.moveCursor(from, 4);
        Phone.press(Phone.FIRE);
        Phone.moveCursor(cell, 4);
        Phone.press(Phone.FIRE);
      }
    }
    assertEquals(2, GameCanvas.subMode);
    assertTrue(GameCanvas.roundPoints > 0);
    Phone.playOn();
  }

  @Test
  public void restAtHomeRefillsHitPoints()
  {
    Phone.life();
    GameCanvas.characterStats[0][2] = 20;
    int time = GameCanvas.gameTime;
    Phone.atHome(15);
    Phone.waitFor(52);
    Phone.playOn();
    // Resting must refill hit points from 20 to maxValue and take at least 12 time units.
    assertEquals(GameCanvas.maxValue, GameCanvas.characterStats[0][2]);
    assertTrue(GameCanvas.gameTime >= time + 12);
  }

  @Test
  public void trainingAtHomeAndInTheDojoPassesTime()
  {
    Phone.life();
    Phone.atHome(16);
    int time = GameCanvas.gameTime;
    Phone.choose(1);
    Phone.waitFor(53);
    Phone.playOn();
    // Training at home costs exactly 120 time units, and the dojo below costs exactly 60.
    assertEquals(time + 120, GameCanvas.gameTime);
    // This backs out with -127 until the menu returns to city level, so that visit can choose a
    // district.
    while (GameCanvas.menuLevel > 0) {
      Phone.choose(-127);
    }
    Phone.visit(5, 8);
    time = GameCanvas.gameTime;
    Phone.choose(-27);
    Phone.waitFor(63);
    Phone.playOn();
    assertEquals(time + 60, GameCanvas.gameTime);
  }

  @Test
  public void diceAreRolledForAStake()
  {
    Phone.life();
    Phone.visit(1, 3);
    Phone.choose(3);
    Phone.choose(21);
    Phone.waitFor(58);
    // Fire is pressed until a choice dialog is open with no message box over it.
    while (GameCanvas.dialogMode != 2 || GameCanvas.messageBoxText != null) {
      Phone.press(Phone.FIRE);
    }
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // The second choice sets the stake to 50.
    assertEquals(50, GameCanvas.threshold);
    Phone.press(Phone.FIRE);
    while (GameCanvas.roundCount == 0) {
      Phone.sleep(50);
    }
    int change = GameCanvas.statValues[3];
    // Once rolled, the stake is either won or lost in full, or nothing changes, so the change is 0
    // or at least 50 either way.
    assertTrue(change == 0 || Math.abs(change) >= 50);
    while (GameCanvas.dialogMode != 2) {
      Phone.press(Phone.FIRE);
    }
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.playOn();
  }

  @Test
  public void moveHouseTakesTheHomeToAnotherCity()
  {
    Phone.life();
    int home = GameCanvas.characterStats[0][12];
    // The new home is the next of 8 cities: home 7 gives city 0.
    int city = (home + 1) % 8;
    Phone.atHome(17);
    Phone.choose(city);
    Phone.sleep(300);
    assertEquals(city, GameCanvas.characterStats[0][12]);
    assertEquals(city, GameCanvas.currentCity);
    // The events of the home district move with the player: the new city's list starts with action
    // 0, and the old home's list is emptied.
    assertEquals(0, GameCanvas.eventActions[city][1][0]);
    assertEquals(0, GameCanvas.eventActions[home][1].length);
  }

  @Test
  public void ferrySailsBetweenYangzhouAndPenglai()
  {
    Phone.life();
    Phone.visit(3, 7);
    Phone.choose(-24);
    Phone.sleep(300);
    // The ferry leads to city 14, which has no road from city 0, and then sails back to city 3.
    assertEquals(14, GameCanvas.currentCity);
    Phone.choose(-127);
    assertFalse(-127 == GameCanvas.menuActions[GameCanvas.menuCount - 1]);
    Phone.choose(7);
    Phone.choose(-24);
    Phone.sleep(300);
    assertEquals(3, GameCanvas.currentCity);
  }

  @Test
  public void talkSideQuestBranchesOnTheAnswer()
  {
    // The quest runs twice, first with the right answer and then with a wrong one. Clearing the
    // quest's flags lets it start again on the second run.
    for (int right = 1; right >= 0; right--)
    {
      Phone.life();
      GameCanvas.questFlags[2] = 0;
      Phone.visit(7, 2);
      Phone.choose(2);
      Phone.choose(1);
      while (GameCanvas.dialogMode != 2)
      {
        if (Phone.waiting()) {
          Phone.press(Phone.FIRE);
        }
        Phone.sleep(200);
      }
      // Pressing down choiceDefault times reaches the right answer, and one press more picks a
      // wrong one.
      Phone.press(Phone.DOWN, right == 1 ? GameCanvas.choiceDefault : GameCanvas.choiceDefault + 1);
      Phone.press(Phone.FIRE);
      if (right == 1)
      {
        Phone.fireUntil(44);
        int answer = 0;
        while (GameCanvas.minigameCells[answer] != 3) {
          answer++;
        }
        Phone.moveCursor(answer, 12);
        Phone.press(Phone.FIRE);
      }
      Phone.playOn();
      // Only the right answer pays over 50 and sets flags 0 and 5, but either answer marks the
      // quest done.
      assertEquals(right == 1, GameCanvas.money > 5050);
      assertEquals(right == 1, GameCanvas.hasFlag(0, 0) && GameCanvas.hasFlag(0, 5));
      assertTrue((GameCanvas.questFlags[2] & 1) != 0);
      Phone.choose(-127);
    }
  }

  @Test
  public void deathAtZeroHitPointsAndOldAgeEndTheLife()
  {
    Phone.life();
    // With no money, time spent training drains hit points down to 0.
    GameCanvas.money = 0;
    Phone.atHome(16);
    Phone.choose(3);
    Phone.waitFor(53);
    Phone.playOn();
    assertEquals(0, GameCanvas.characterStats[0][2]);
    Phone.press(Phone.FIRE);
    // A dead character's menu offers only one item, and it leads to state 88 and then back to the
    // title.
    assertEquals(1, GameCanvas.menuCount);
    Phone.choose(25);
    Phone.waitFor(88);
    Phone.fireUntil(10);
    Phone.life();
    // Age 100 ends the life on the next city-level action as well, leaving hit points below zero.
    GameCanvas.age = 100;
    Phone.choose(-127);
    Phone.waitFor(88);
    assertTrue(GameCanvas.characterStats[0][2] < 0);
    Phone.fireUntil(10);
  }

  @Test
  public void pauseWaitsForStar()
  {
    Phone.life();
    Display display = Display.getDisplay(hotdog.instance);
    GameCanvas canvas = Phone.canvas();
    // Covering the canvas with another screen and then showing it again must leave the game
    // paused.
    display.setCurrent(new Form("x"));
    Phone.sleep(300);
    display.setCurrent(canvas);
    Phone.sleep(300);
    assertTrue(GameCanvas.paused);
    // Key 42 is the MIDP star key, and pressing it resumes the game.
    Phone.press(42);
    Phone.sleep(200);
    assertFalse(GameCanvas.paused);
  }
}
