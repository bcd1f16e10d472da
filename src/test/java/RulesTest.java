import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the rules the jobs rest on, called directly with the game's own thread stopped
public class RulesTest
{
  static final int F = 30;

  @BeforeClass
  public static void stopGame() throws Exception
  {
    Phone.start();
    GameCanvas.stopped = true;
    Phone.sleep(500);
    GameCanvas.loadItems();
    GameCanvas.loadCities();
    GameCanvas.loadQuests();
  }

  @Before
  public void newLife() throws Exception
  {
    GameCanvas.resetGame();
    GameCanvas.startGame((byte) 0);
    GameCanvas.beginNewTurn();
    GameCanvas.tutorialEnabled = false;
    GameCanvas.dialogMode = 0;
    GameCanvas.playerIds = new byte[] { 0, 3 };
    GameCanvas.handCards = new byte[4][];
    GameCanvas.attackCards = new byte[2][];
    GameCanvas.actionSlots = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 };
    GameCanvas.playerHp = new int[] { 100, 100 };
    GameCanvas.damageOut = new int[2];
    GameCanvas.playerScores = new int[2];
    GameCanvas.handSlots = new byte[2];
    GameCanvas.playerHands = new byte[2][];
    GameCanvas.dealHands();
  }

  static byte tile(int suit, int rank)
  {
    return (byte) (F + suit * 9 + rank - 1);
  }

  static int play(byte[] hand, int[] chosen)
  {
    GameCanvas.handCards[0] = hand;
    GameCanvas.handCards[2] = new byte[hand.length];
    for (int i = 0; i < chosen.length; i++) {
      GameCanvas.handCards[2][chosen[i]] = 1;
    }
    GameCanvas.selectedCount = chosen.length;
    return GameCanvas.pickCard(0);
  }

  @Test
  public void playedCardsRankTriplesOverRunsOverPairsOverSums()
  {
    byte[] hand = { 5, 23, tile(0, 2), tile(0, 3), tile(0, 4), tile(0, 7), tile(0, 7), tile(0, 7) };
    int triple = play(hand, new int[] { 5, 6, 7 });
    int run = play(hand, new int[] { 2, 3, 4 });
    int pair = play(hand, new int[] { 2, 5, 6 });
    int sum = play(hand, new int[] { 2, 3, 5 });
    assertEquals(7 << 18, triple);
    assertEquals(2 << 12, run);
    assertEquals((7 << 6) + 2, pair);
    assertEquals(2 + 3 + 7, sum);
    assertTrue(play(new byte[] { tile(1, 1), tile(1, 1), tile(1, 1) }, new int[] { 0, 1, 2 }) > run);
    assertTrue(run > pair && pair > sum);
    assertEquals(GameCanvas.itemValues[5] << 24, play(hand, new int[] { 0 }));
    assertEquals(0, play(hand, new int[] { 1 }));
    assertEquals(23, GameCanvas.actionSlots[4]);
    assertEquals(-1, play(hand, new int[] { 2 }));
    assertEquals(-1, play(hand, new int[] { 0, 2, 3 }));
    assertEquals(-1, play(hand, new int[] { 2, 3 }));
  }

  @Test
  public void opponentPlaysItsStrongestCombination()
  {
    GameCanvas.handCards[3] = new byte[6];
    GameCanvas.handCards[1] = new byte[] { tile(2, 1), tile(2, 4), tile(2, 5), tile(2, 6), tile(2, 9), tile(2, 9) };
    assertEquals(4 << 12, GameCanvas.pickCard(1));
    assertArrayEquals(new byte[] { tile(2, 4), tile(2, 5), tile(2, 6) }, GameCanvas.attackCards[1]);
    GameCanvas.handCards[1] = new byte[] { tile(2, 1), tile(2, 3), tile(2, 5), tile(2, 8), tile(2, 9), tile(2, 9) };
    assertEquals((9 << 6) + 8, GameCanvas.pickCard(1));
    GameCanvas.handCards[1] = new byte[] { 4, tile(2, 1), tile(2, 3), tile(2, 5), tile(2, 8), tile(2, 9) };
    assertEquals(GameCanvas.itemValues[4] << 24, GameCanvas.pickCard(1));
  }

  static int damage(int loserEffect, int winnerEffect, int cards)
  {
    GameCanvas.random = new Random(7);
    GameCanvas.actionSlots = new byte[] { (byte) winnerEffect, (byte) loserEffect, 0, 0, -1, -1, -1, -1 };
    GameCanvas.playerScores = new int[] { 2, 1 };
    GameCanvas.attackCards = new byte[][] { cards == 1 ? new byte[] { 3 } : new byte[] { tile(0, 1), tile(0, 2), tile(0, 3) }, { tile(1, 5) } };
    GameCanvas.damageOut = new int[2];
    GameCanvas.evaluateAttackResult();
    assertEquals(loserEffect == 28 ? GameCanvas.damageOut[1] : 0, GameCanvas.damageOut[0]);
    return GameCanvas.damageOut[1];
  }

  @Test
  public void effectCardsChangeTheDamage()
  {
    int plain = damage(-1, -1, 3);
    assertTrue(plain > 0);
    assertEquals(0, damage(22, -1, 3));
    assertEquals(0, damage(23, -1, 1));
    assertEquals(plain, damage(23, -1, 3));
    assertEquals(plain >> 1, damage(24, -1, 3));
    assertEquals(plain + (plain >> 1), damage(-1, 25, 3));
    assertEquals(plain << 1, damage(-1, 27, 3));
    assertEquals(plain, damage(28, -1, 3));
    GameCanvas.playerScores = new int[] { 1, 1 };
    GameCanvas.damageOut = new int[2];
    GameCanvas.evaluateAttackResult();
    assertArrayEquals(new int[2], GameCanvas.damageOut);
  }

  @Test
  public void cardTakingEffectTakesACardUntilItWearsOff()
  {
    GameCanvas.handCards = new byte[][] { new byte[5], new byte[5], new byte[5], new byte[5] };
    GameCanvas.actionSlots = new byte[] { -1, -1, -1, -1, 29, -1, -1, -1 };
    GameCanvas.resolveAttack();
    assertEquals(29, GameCanvas.actionSlots[0]);
    assertEquals(4, GameCanvas.handCards[1].length);
    for (int round = 0; round < 5; round++) {
      GameCanvas.resolveAttack();
    }
    assertEquals(-1, GameCanvas.actionSlots[0]);
    assertEquals(5, GameCanvas.handCards[1].length);
  }

  static void script(int[] conditions, int[] actions, String[] texts)
  {
    byte[] bytes = new byte[conditions.length + actions.length + 2];
    bytes[0] = (byte) conditions.length;
    for (int i = 0; i < conditions.length; i++) {
      bytes[1 + i] = (byte) conditions[i];
    }
    bytes[conditions.length + 1] = (byte) actions.length;
    for (int i = 0; i < actions.length; i++) {
      bytes[conditions.length + 2 + i] = (byte) actions[i];
    }
    GameCanvas.questScripts = new byte[][] { bytes };
    GameCanvas.questTexts = new String[][] { texts };
    GameCanvas.questFlags = new byte[1];
    GameCanvas.questTimers = new int[1];
    GameCanvas.questCount = 0;
  }

  static void runQuest()
  {
    while (GameCanvas.currentQuest != -1)
    {
      GameCanvas.dialogMode = 0;
      GameCanvas.startQuest();
    }
  }

  @Test
  public void questConditionsMatchPlaceActionAndProgress()
  {
    script(new int[] { 0x35, 0x04, 0x70, 1, 0x86, 3, 10 }, new int[] { 0x20 }, new String[0]);
    GameCanvas.currentCity = 5;
    GameCanvas.currentSkill = 4;
    GameCanvas.actionType = 1;
    GameCanvas.progress[3] = 10;
    GameCanvas.registers[0] = 3;
    assertEquals(0, GameCanvas.checkQuests(true));
    GameCanvas.questFlags[0] = 0;
    GameCanvas.progress[3] = 9;
    assertEquals(-1, GameCanvas.checkQuests(true));
    GameCanvas.progress[3] = 10;
    GameCanvas.actionType = 2;
    assertEquals(-1, GameCanvas.checkQuests(true));
    GameCanvas.actionType = 1;
    GameCanvas.currentCity = 6;
    assertEquals(-1, GameCanvas.checkQuests(true));
    script(new int[] { 0x91, 2, 0 }, new int[] { 0x20 }, new String[0]);
    assertEquals(-1, GameCanvas.checkQuests(true));
    GameCanvas.characterStats[0][2] = -1;
    assertEquals(0, GameCanvas.checkQuests(true));
  }

  @Test
  public void questActionsBranchOnTheFlagAndGiveRewards()
  {
    int[] actions = { 0x25, 9, 0xB0, 0, 0, 50, 0x31, 5, 0x20, 0x50, GameCanvas.firstGroupSize, 0x71, 0, 0x22, 0xB0, 0, 1, 0 };
    script(new int[0], actions, new String[0]);
    int money = GameCanvas.money;
    int strength = GameCanvas.characterStats[0][1] & 0xFF;
    GameCanvas.scriptFlag = false;
    GameCanvas.characterStats[0][10] = 0;
    GameCanvas.checkQuests(true);
    runQuest();
    assertEquals(money + 50, GameCanvas.money);
    assertEquals(strength + 5, GameCanvas.characterStats[0][1] & 0xFF);
    assertFalse(GameCanvas.hasFlag(0, 0));
    assertEquals(2, GameCanvas.questFlags[0] & 2);
    GameCanvas.questFlags[0] = 0;
    GameCanvas.scriptFlag = true;
    GameCanvas.checkQuests(true);
    runQuest();
    assertTrue(GameCanvas.hasFlag(0, 0));
    assertEquals(money + 50 + 256, GameCanvas.money);
    assertEquals(4, GameCanvas.questFlags[0] & 4);
    assertEquals(-1, GameCanvas.checkQuests(true));
  }

  @Test
  public void choicesShuffleTheRightAnswerAndNarrationAndEndingsShowTheirText()
  {
    script(new int[0], new int[] { 0x90, 0, 0x92, 2, 0x23, 1 }, new String[] { "问|对|错", "终", "旁白" });
    GameCanvas.checkQuests(true);
    GameCanvas.startQuest();
    assertEquals(2, GameCanvas.dialogMode);
    assertEquals("对", GameCanvas.choiceList.elementAt(1 + GameCanvas.choiceDefault));
    GameCanvas.choiceList.removeAllElements();
    GameCanvas.dialogMode = 0;
    GameCanvas.lastSpeaker = 3;
    GameCanvas.startQuest();
    assertEquals("旁白", GameCanvas.speakerLines[1]);
    assertEquals(3, GameCanvas.lastSpeaker);
    GameCanvas.startQuest();
    assertEquals(88, GameCanvas.state);
    assertEquals("终", GameCanvas.currentText);
  }

  @Test
  public void timePassesWithADateAndCostsMoney()
  {
    GameCanvas.advanceTime(-GameCanvas.gameTime);
    assertEquals("正月初一子", GameCanvas.dateText);
    GameCanvas.money = 10000;
    GameCanvas.advanceTime(11 * 360 + 19 * 12 + 3);
    assertEquals("腊月二十卯", GameCanvas.dateText);
    assertEquals(10000 - (11 * 360 + 19 * 12 + 3), GameCanvas.money);
    GameCanvas.advanceTime(360 + 9 * 12);
    assertEquals("正月廿九卯", GameCanvas.dateText);
    assertEquals(24, GameCanvas.age);
    GameCanvas.money = 0;
    GameCanvas.characterStats[0][2] = 50;
    GameCanvas.advanceTime(30);
    assertEquals(35, GameCanvas.characterStats[0][2]);
    assertEquals(0, GameCanvas.money);
  }

  @Test
  public void statsStayWithinTheirLimitsAndSkillsGiveRanks()
  {
    GameCanvas.adjustStat(1, 1000);
    assertEquals(200, GameCanvas.characterStats[0][1] & 0xFF);
    GameCanvas.maxValue = 90;
    GameCanvas.adjustStat(2, 1000);
    assertEquals(90, GameCanvas.characterStats[0][2]);
    GameCanvas.adjustStat(2, -1000);
    assertEquals(0, GameCanvas.characterStats[0][2]);
    GameCanvas.characterStats[0][6] = 0;
    GameCanvas.adjustStat(6, 65);
    assertEquals(65, GameCanvas.characterStats[0][6]);
    assertEquals(2, GameCanvas.getStat(0, 6));
    assertTrue(GameCanvas.isKnown(GameCanvas.toGlobalIndex(1, 8 + 9), false));
    assertTrue(GameCanvas.isKnown(GameCanvas.toGlobalIndex(1, 8 + 10), false));
    assertFalse(GameCanvas.isKnown(GameCanvas.toGlobalIndex(1, 8 + 11), false));
    GameCanvas.adjustStat(6, 1000);
    assertEquals(100, GameCanvas.characterStats[0][6]);
  }

  @Test
  public void roadsAreFoundBothWaysAndOnlyWhereTheyAre()
  {
    assertEquals(6, GameCanvas.travelTime(0, 1));
    assertEquals(6, GameCanvas.travelTime(1, 0));
    assertEquals(12, GameCanvas.travelTime(14, 3));
    assertEquals(-1, GameCanvas.travelTime(0, 14));
  }

  @Test
  public void textWrapsAtTheWidthAtNewlinesAndSkipsColourCodes()
  {
    int width = GameCanvas.smallFont.charWidth('字');
    int[] breaks = GameCanvas.wrapText("字字字字字", width * 2);
    assertArrayEquals(new int[] { 0, 2, 4, 5 }, breaks);
    assertArrayEquals(new int[] { 0, 2, 3 }, GameCanvas.wrapText("字\n字", width * 2));
    assertArrayEquals(new int[] { 0, 4 }, GameCanvas.wrapText("$\u0001字字", width * 2));
  }
}
