import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas
  extends FullCanvas
  implements Runnable
{
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int lineHeight = 13;
  public static int frameDelay = 50;
  public static boolean paused;
  public static boolean stopped;
  public static int selected;
  public static int itemCount;
  public static int tick;
  public static Random random = new Random(System.currentTimeMillis());
  public static int menuChoice;
  public static String currentText;
  public static int state = 0;
  public static int previousState = 0;
  public static int lastPendingState = 0;
  public static int pendingState = 0;
  public static int returnState;
  public static int selectedIndex = -1;
  public static boolean saveLoaded;
  public static int saveSlot;
  public static int loadProgress;
  public static int subMode;
  public static boolean stateChanged = true;
  public static long stateChangeTime;
  public static boolean pendingStateChanged = true;
  public static boolean needsRedraw = false;
  public static byte firstGroupSize;
  public static byte secondGroupSize;
  public static byte thirdGroupSize;
  public static byte fourthGroupSize;
  public static String[] strings;
  public static String[] characterNames;
  public static byte[][] characterStats;
  public static byte[][] characterItems;
  public static byte[][] itemPools;
  public static String[] statLabels;
  public static String[] tagLabels;
  public static String[] itemNames;
  public static byte[] itemFlags;
  public static byte[] itemValues;
  public static byte[] itemCategories;
  public static int pageIndex;
  public static String[] messageTexts;
  public static byte[] eventTypes;
  public static Image backgroundImage;
  public static String[] extraNames;
  public static int questCount;
  public static byte[][] questScripts;
  public static String[][] questTexts;
  public static byte[] questFlags;
  public static int[] questTimers;
  public static byte[] registers;
  public static boolean scriptFlag;
  public static int currentQuest;
  public static int scriptPos;
  public static int savedState;
  public static String[] cityNames;
  public static String[] districtNames;
  public static byte[] districtLevels;
  public static byte[][] cityEvents;
  public static byte[] cityData;
  public static byte[][][] eventActions;
  public static byte[][][] eventChances;
  public static int[] colorPalette = { 14483456, 47872, 255, 16776960, 16711680, 9927505, 0 };
  public static int outlineColor;
  public static int textColor;
  public static String helpText;
  public static byte[] bonusItems;
  public static byte[] comboRules;
  public static byte[] pairRules;
  public static byte eventType;
  public static byte eventParam;
  public static boolean holdFlag = false;
  public static int threshold;
  public static int scoreDelta;
  public static int roundCount;
  public static int winCount;
  public static int rerollCount;
  public static byte mode;
  public static byte[] playerIds;
  public static byte[] cardDeck;
  public static byte[] combinationTable;
  public static byte[] avatarIndices;
  public static byte defaultAvatar;
  public static byte[] handSlots;
  public static byte[][] playerHands;
  public static int[] playerScores;
  public static byte[] actionSlots;
  public static int[] playerHp;
  public static int[] damageOut;
  public static int[] rowOffsets;
  public static byte[][] handCards;
  public static byte[][] attackCards;
  public static int selectedCount;
  public static boolean questLoaded = false;
  public static int gameTime;
  public static int age;
  public static int timer;
  public static int money;
  public static String dateText;
  public static byte playerId = 0;
  public static byte maxValue = 100;
  public static byte[] knownBits;
  public static byte[] seenBits;
  public static byte[] progress;
  public static byte[] counters;
  public static byte currentCity;
  public static int currentSkill;
  public static int targetItem;
  public static int actionType;
  public static byte menuLevel;
  public static boolean dirtyMenu;
  public static byte menuCount;
  public static byte[] menuActions;
  public static String[] menuLabels;
  public static ImageBank imageBank;
  public static ImageBank charBank;
  public static Image cityBackground;
  public static Image loadingBackground;
  public static byte[] curvePoints = { 124, 93, 124, 93, 114, 48, 110, 48, 88, 48, 84, 48, 71, 51, 64, 54, 50, 62, 44, 67, 37,
      82, 33, 88, 6, 8, 10, 10, 11, 11, 11, 12, 9, 10 };
  public static byte menuPhase;
  public static byte[] minigameCells;
  public static byte sequenceRow;
  public static byte sequenceCol;
  public static int attempts;
  public static int roundPoints;
  public static int comboCount;
  public static int[] statValues;
  public static int selectedCell;
  public static Graphics currentGraphics;
  public static int[] lineBreaks;
  public static byte[] saveSlotIcons;
  public static String[] saveSlotTitles;
  public static Vector choiceList = new Vector(5, 1);
  public static byte choiceDefault;
  public static int cursor;
  public static int cursorLimit;
  public static int pageSize;
  public static int dialogChoice;
  public static int choiceCount;
  public static int dialogMode = 0;
  public static String dialogText;
  public static int dialogIcon;
  public static final int[] dialogX = { 1, 25 };
  public static final int[] dialogY = { 1, 99 };
  public static byte lastSpeaker;
  public static byte[] speakerIds = { -1, -1 };
  public static String[] speakerLines = new String[2];
  public static int[][] lineOffsets = new int[2][];
  public static int lineIndex;
  public static int pageOffset;
  public static int speakerIndex;
  public static int charIndex;
  public static int nextMode;
  public static Image frameBuffer;
  public static short[] shakeOffsets = new short[5];
  public static short[] shakeSteps = { -1197, -957, -718, -479, -256 };
  public static byte prevCity;
  public static byte nextCity;
  public static String pauseText = "";
  public static final int titleHeight = lineHeight + 8;
  public static final int titleBoxHeight = 8 + titleHeight;
  public static int[] cardColors = { 12625594, 11703468, 14403287, 11451292, 13226939, 14279627, 13537162, 14922155, 15448242,
      13873028, 15255973, 15716780, 10855605, 12763599, 13224150, 13880458, 15526319, 15526319, 9218507, 11848680,
      11848680, 13882323, 16777215, 16777215 };
  public static byte pendingEvent = -1;
  public static boolean returnPending = false;
  public static byte[] tutorialBits;
  public static boolean tutorialEnabled;
  public static String messageBoxText;
  public static int[] messageBoxLines;
  public static byte tutorialStep;
  public static int messageBoxLine;
  public static int messageBoxX;
  public static int messageBoxY;
  public static int messageBoxWidth;
  public static int messageBoxHeight;
  public static int previousSelected = 0;
  public static int timeRemainder = 0;
  public static byte[] tutorialDraws = { 1, 1, 2, 3, 5, 6, 8, 9, 6, 8, 8, 7, 8, 9, 8, 8, 8, 9, 9, 9, 5, 1, 8 };
  public static byte[] defenseSequence = { 4, 6, 8, 6, 8, 9, 9, 9, 8, 7, 8, 9, -1 };
  public static int drawIndex = 0;
  public static int attackIndex = 0;
  private static byte[] dataBuffer;
  private static int dataPos;
  public static final int[] directionBits = { 0, 16384, 8192, 180, 16474, 270, 90, 8282 };
  private static int frameKeys;
  private static int heldKeys;
  private static int newKeys;
  private static int lastFrameKeys;
  private static int lastKey;
  private static int repeatCount;
  private static int repeatPauseKeys;
  private static int unreportedKeys;
  private static int pendingKeysC;
  private static int pendingKeysD;

  public GameCanvas()
  {
    new Thread(this).start();
  }

  public void hideNotify()
  {
    needsRedraw = false;
    paused = true;
  }

  public static int randomInt(int bound)
  {
    if (bound <= 0) {
      return 0;
    }
    return Math.abs(random.nextInt()) % bound;
  }

  public static boolean chance(int percent)
  {
    return randomInt(100) < percent;
  }

  public void paint(Graphics graphics)
  {
    currentGraphics = graphics;
    graphics.setFont(smallFont);
    updateKeyState();
    graphics.setClip(0, 0, 128, 128);
    graphics.clipRect(0, 0, 128, 128);
    if (paused)
    {
      fillScreen(0, graphics);
      graphics.setColor(16777215);
      drawText("暂停(*)", 64, 64, 3, graphics);
      if (isJustPressed(16384)) {
        paused = false;
      }
      int[] breaks = wrapText(pauseText, 128);
      graphics.setColor(16777215);
      drawTextLines(pauseText, 0, 0, breaks, 0, -1, graphics);
      return;
    }
    try
    {
      renderState(graphics);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    tick++;
  }

  public static void drawBackdrop(Graphics graphics)
  {
    if (frameBuffer != null) {
      graphics.drawImage(frameBuffer, 0, 0, 20);
    }
  }

  public static void drawSpeakerFrame(Graphics graphics)
    throws IOException
  {
    drawBackground(graphics);
    drawPortraitCard(-1, 2, 28, graphics);
    graphics.setColor(9927505);
    for (int side = 0; side < 2; side++) {
      if (speakerIds[side] >= 0)
      {
        if (side == 0) {
          graphics.setClip(0, 0, 128, 29);
        }
        drawPortrait(speakerIds[side], side == 0 ? 115 : 13, dialogY[side] - 1, 17, graphics);
        if (side == 0) {
          graphics.setClip(0, 0, 128, 128);
        }
      }
    }
  }

  public static void drawPanelAtCenter(int width, int height, Graphics graphics)
  {
    if (height % 2 == 0) {
      height--;
    }
    int top = (128 - height) / 2;
    drawPanel((128 - width) / 2, top, width, height, graphics);
  }

  public static void drawPanel(int x, int y, int width, int height, Graphics graphics)
  {
    graphics.translate(x, y);
    graphics.setColor(16774627);
    graphics.fillRect(0, 0, width, height);
    graphics.setColor(15654314);
    for (int lineY = 3; lineY < height - 3; lineY += 2) {
      graphics.drawLine(1, lineY, width - 1, lineY);
    }
    graphics.setColor(9927505);
    graphics.drawRect(0, 0, width - 1, height - 1);
    graphics.drawRect(1, 1, width - 3, height - 3);
    graphics.translate(-x, -y);
  }

  public static void drawFrame(int x, int y, int width, int height, Graphics graphics)
  {
    graphics.setColor(15517346);
    for (int lineY = y + 1; lineY < y + height; lineY += 2) {
      graphics.drawLine(x, lineY, x + width - 1, lineY);
    }
    graphics.setColor(9266231);
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
    // corner ornaments, drawn as a spiral of alternating horizontal and vertical strokes
    int leftX = 6 + x;
    int rightX = x + width - 7;
    int cornerY = y + 6;
    int step = -1;
    int horizontal = 1;
    while (++step < 7)
    {
      horizontal = horizontal == 0 ? 1 : 0;
      int length = step % 4 < 2 ? step : -step;
      graphics.drawLine(leftX, cornerY, leftX += horizontal != 0 ? length : 0, cornerY + (horizontal != 0 ? 0 : length));
      graphics.drawLine(rightX, cornerY, rightX -= horizontal != 0 ? length : 0, cornerY += horizontal != 0 ? 0 : length);
    }
    graphics.setColor(16114384);
    graphics.drawLine(x + 10, y + 2, x + width - 11, y + 2);
  }

  public static void drawLoadingScreen(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setColor(16777215);
    drawText("读取中...", 64, 64, 3, graphics);
  }

  public static void drawProgressBar(int x, int y, int value, Graphics graphics)
  {
    drawProgressFill(x, y, value, 100, graphics);
  }

  public static void drawProgressFill(int x, int y, int value, int maximum, Graphics graphics)
  {
    if (value > maximum) {
      value = maximum;
    }
    graphics.setColor(3025477);
    graphics.drawRect(x + 1, y, 1 + maximum, 8);
    graphics.drawRect(x, y + 1, 3 + maximum, 6);
    graphics.setColor(7460851);
    graphics.drawLine(x + 2, y + 2, x + 1 + value, y + 2);
    graphics.setColor(1873619);
    graphics.drawLine(x + 2, y + 3, x + 1 + value, y + 3);
    graphics.drawLine(x + 2, y + 4, x + 1 + value, y + 4);
    graphics.setColor(1598858);
    graphics.drawLine(x + 2, y + 5, x + 1 + value, y + 5);
    graphics.drawLine(x + 2, y + 6, x + 1 + value, y + 6);
  }

  public static void drawTitleBox(String title, Graphics graphics)
  {
    drawFrame(8, 4, 112, titleHeight, graphics);
    graphics.setColor(0);
    drawText(title, 64, titleHeight - 3, 33, graphics);
  }

  public static void drawCityInfo(int index, Graphics graphics)
  {
    drawBackground(graphics);
    drawPortrait(index, 24, 34, 33, graphics);
    graphics.setColor(8213543);
    drawText(characterNames[index], 24, 35, 17, graphics);
    if (state == 25)
    {
      drawMoneyLabel(money, 65, 45, false, graphics);
    }
    else
    {
      imageBank.draw(13, 0, 60, 30, 20, graphics);
      imageBank.draw(13, 0, 72, 30, 20, graphics);
      imageBank.draw(13, 0, 84, 30, 20, graphics);
      graphics.setClip(60, 0, progress[index] * 36 / 90, 128);
      imageBank.draw(14, 0, 60, 30, 20, graphics);
      imageBank.draw(14, 0, 72, 30, 20, graphics);
      imageBank.draw(14, 0, 84, 30, 20, graphics);
      graphics.setClip(0, 0, 256, 208);
    }
    drawText(new StringBuffer().append(statLabels[1]).append(" ").append(getStat(index, 1)).toString(), 2, 68, 20, graphics);
    drawText(new StringBuffer().append(statLabels[9]).append(" ").append(getStat(index, 9)).toString(), 65, 68, 20, graphics);
    int labelWidth = smallFont.stringWidth(statLabels[0]);
    for (int stat = 0; stat < 6; stat++)
    {
      int x = stat % 2 == 0 ? 2 : 65;
      int y = stat / 2 * lineHeight + 68 + lineHeight;
      drawText(statLabels[stat + 3], x, y, 20, graphics);
      int iconX = x + (labelWidth + 2);
      int level = getStat(index, stat + 3);
      imageBank.draw(level > 0 ? 16 : 15, 0, iconX, y, 20, graphics);
      iconX += 11;
      imageBank.draw(level > 1 ? 16 : 15, 0, iconX, y, 20, graphics);
      iconX += 11;
      imageBank.draw(level > 2 ? 16 : 15, 0, iconX, y, 20, graphics);
    }
  }

  public static DirectGraphics getDirectGraphics(Graphics graphics)
  {
    return DirectUtils.getDirectGraphics(graphics);
  }

  public static void drawBackground(Graphics graphics)
  {
    graphics.setColor(15523009);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setColor(10980194);
    graphics.drawRect(0, 0, 127, 127);
  }

  public static void drawSaveSlots(Graphics graphics)
  {
    if (stateChanged) {
      drawBackground(currentGraphics);
    }
    drawBackdrop(graphics);
    int offsetX = 0;
    int offsetY = 0;
    graphics.translate(offsetX, offsetY);
    for (int slot = 0; slot < 3; slot++)
    {
      drawFrame(4, 2 + 41 * slot, 120, 40, graphics);
      if (saveSlotTitles[slot * 3].length() > 0)
      {
        charBank.load(saveSlotIcons[slot] & 0x7F, 0);
        charBank.draw(saveSlotIcons[slot] & 0x7F, 0, 20, 37 + 41 * slot, 33, graphics);
        graphics.setColor(0);
        drawText(saveSlotTitles[slot * 3], 40, 18 + 41 * slot, 36, graphics);
        drawText(saveSlotTitles[slot * 3 + 1], 116, 18 + 41 * slot, 40, graphics);
        drawText(saveSlotTitles[slot * 3 + 2], 40, 32 + 41 * slot, 36, graphics);
      }
      if (slot == cursor)
      {
        graphics.setColor(16711680);
        graphics.drawRect(5, 3 + 41 * slot, 117, 37);
      }
    }
    graphics.translate(-offsetX, -offsetY);
  }

  public static void drawHighlightBox(int x, int y, int size, Graphics graphics)
  {
    graphics.setColor(16771584);
    graphics.drawRect(x, y + 1, size - 1, size - 3);
    graphics.drawRect(x + 1, y, size - 3, size - 1);
    graphics.setColor(9927505);
    graphics.drawRect(x + 1, y + 1, size - 3, size - 3);
  }

  public static void drawMoneyLabel(int amount, int x, int y, boolean alignRight, Graphics graphics)
  {
    drawText(new StringBuffer().append("金钱:").append(amount / 10).append("两").toString(), x, y,
        (alignRight ? 8 : 4) | 0x20, graphics);
  }

  public static void drawPortrait(int index, int x, int y, int anchor, Graphics graphics)
  {
    charBank.draw(avatarIndices[index] & 0xFF, 0, x, y, anchor, graphics);
  }

  public static void drawStatusItem(int item, int x, int y, boolean highlighted, Graphics graphics)
  {
    int category = getCategory(item);
    drawCardSlot(category, toLocalIndex(category, item), x, y, highlighted, graphics);
  }

  public static void drawCardBack(int style, int x, int y, Graphics graphics)
  {
    graphics.setColor(8612174);
    graphics.drawRect(x, y + 1, 25, 33);
    graphics.drawRect(x + 1, y, 23, 35);
    graphics.setColor(cardColors[style * 3 + 2]);
    graphics.fillRect(x + 1, y + 1, 24, 34);
    graphics.setColor(cardColors[style * 3 + 1]);
    graphics.drawLine(x + 3, y + 2, x + 26 - 4, y + 2);
    graphics.drawLine(x + 3, y + 36 - 3, x + 26 - 4, y + 36 - 3);
    graphics.drawLine(x + 2, y + 3, x + 2, y + 36 - 4);
    graphics.drawLine(x + 26 - 3, y + 3, x + 26 - 3, y + 36 - 4);
  }

  public static void drawCardSlot(int category, int value, int x, int y, boolean highlighted, Graphics graphics)
  {
    int style = value < 0 ? -value - 1 : value;
    switch (category)
    {
    case 0:
      drawCardBack(style < 1 ? 0 : 1, x, y, graphics);
      if (value >= 0) {
        drawPortrait(value, x + 13, y + 36 - 2, 33, graphics);
      }
      break;
    case 3:
      if (value < fourthGroupSize)
      {
        drawCardBack(value < 22 ? 6 : 7, x, y, graphics);
        if (value >= 0)
        {
          imageBank.draw(4, 0, x + 13, y + 18, 3, graphics);
          getDirectGraphics(graphics).setARGBColor(1728053247);
          graphics.fillRect(x + 1, y + 1, 24, 34);
          graphics.setColor(12255232);
          graphics.drawString(itemNames[value].substring(0, 2), x + 13, y + 18, 33);
          graphics.drawString(itemNames[value].substring(2, itemNames[value].length()), x + 13, y + 18, 17);
        }
        break;
      }
      drawCardBack(5, x, y, graphics);
      if (value >= 0)
      {
        int tile = value - fourthGroupSize;
        imageBank.draw(7 + tile / 9, 0, x + 13, y + 18, 3, graphics);
        graphics.setColor(16711680);
        graphics.drawChar(strings[15].charAt(tile % 9), x + 2, y + 2, 20);
      }
      break;
    case 11:
      drawCardBack(6, x, y, graphics);
      imageBank.draw(7, 0, x + 13, y + 18, 3, graphics);
      break;
    case 42:
      drawCardBack(value, x, y, graphics);
      imageBank.draw(5, 0, x + 13, y + 18, 3, graphics);
      break;
    default:
      break;
    }
    if (highlighted)
    {
      graphics.setColor(16750848);
      graphics.drawRect(x - 2, y, 29, 35);
      graphics.drawRect(x - 1, y - 1, 27, 37);
      graphics.drawRect(x, y - 2, 25, 39);
      graphics.setColor(16711680);
      graphics.drawRect(x - 1, y, 27, 35);
      graphics.drawRect(x, y - 1, 25, 37);
    }
    graphics.setColor(8612174);
    graphics.drawLine(x, y + 1, x, y + 36 - 2);
    graphics.drawLine(x + 26 - 1, y + 1, x + 26 - 1, y + 36 - 2);
    graphics.drawLine(x + 1, y, x + 26 - 2, y);
    graphics.drawLine(x + 1, y + 36 - 1, x + 26 - 2, y + 36 - 1);
  }

  public static void drawPortraitCard(int index, int x, int y, Graphics graphics)
    throws IOException
  {
    drawCardFace(index, x, y, true, graphics);
  }

  public static void drawCardFace(int index, int x, int y, boolean framed, Graphics graphics)
    throws IOException
  {
    graphics.setColor(12097640);
    graphics.drawRect(x++, y++, 122, 69);
    drawImageAt(backgroundImage, x, y, 20, graphics);
    if (state < 37)
    {
      String name = menuLevel < 1 ? cityNames[currentCity] : districtNames[currentSkill];
      int boxWidth = smallFont.charWidth(cityNames[currentCity].charAt(0)) + 6;
      int boxHeight = lineHeight * name.length() + 8;
      int boxX = x + (120 - boxWidth);
      int boxY = y + (71 - boxHeight) / 2;
      int textY = boxY + boxHeight / 2 - (name.length() == 2 ? lineHeight : lineHeight * 3 / 2);
      drawBubble(boxX, boxY, boxWidth, boxHeight, graphics);
      graphics.setColor(8213543);
      for (int c = 0; c < name.length(); c++)
      {
        graphics.drawChar(name.charAt(c), boxX + boxWidth / 2, textY, 17);
        textY += lineHeight;
      }
    }
  }

  public static void drawBubble(int x, int y, int width, int height, Graphics graphics)
  {
    graphics.setColor(0);
    graphics.drawRect(x + 2, y, width - 5, height - 1);
    graphics.drawRect(x, y + 2, width - 1, height - 5);
    graphics.setColor(11176038);
    graphics.drawRect(x + 3, y + 1, width - 7, height - 3);
    graphics.drawRect(x + 1, y + 3, width - 3, height - 7);
    graphics.setColor(15654331);
    graphics.fillRect(x + 4, y + 2, width - 8, height - 4);
    graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
    graphics.drawRect(x + 2, y + 4, width - 5, height - 9);
  }

  private void renderState(Graphics graphics)
    throws Exception
  {
    int oldState = state;
    int oldPendingState = pendingState;
    boolean rememberState = true;
    int oldSubMode = subMode;
    switch (state)
    {
    case 0:
      fillScreen(16777215, graphics);
      drawImageAt(Image.createImage("/m.png"), 64, 64, 3, graphics);
      state = 1;
      break;
    case 1:
      loadSeenBits();
      loadResource("/ss.bin");
      strings = new String[readUnsignedByte()];
      for (int i = 0; i < strings.length; i++) {
        strings[i] = readString();
      }
      dataBuffer = null;
      loadSmallImages();
      state = 2;
      break;
    case 2:
      fillScreen(16777215, graphics);
      drawImageAt(Image.createImage("/v.png"), 64, 64, 3, graphics);
      if (tick == 0 || tick == 1 || System.currentTimeMillis() - stateChangeTime <= 2000L) {
        break;
      }
      loadingBackground = null;
      state = 10;
      break;
    case 10:
    {
      if (stateChanged)
      {
        if (avatarIndices != null) {
          avatarIndices[0] = defaultAvatar;
        }
        selected = 0;
        itemCount = 5;
        menuPhase = 0;
      }
      if (!needsRedraw)
      {
        drawImageAt(Image.createImage("/bg.jpg"), 0, 0, 20, graphics);
        imageBank.draw(6, 0, 1, 127, 36, graphics);
        graphics.setColor(10027008);
        graphics.drawChar('贰', 100, 25, 20);
        graphics.drawRect(99, 24, 13, 13);
        collectGarbage();
        needsRedraw = true;
      }
      String[] items = { "开始", "继续", "卡册", "帮助", "退出" };
      graphics.setColor(0);
      for (int i = 0; i < 5; i++) {
        drawText(items[i], 76, 50 + i * (1 + lineHeight), 20, graphics);
      }
      graphics.setColor(16716338);
      drawText(items[selected], 76, 50 + selected * (1 + lineHeight), 20, graphics);
      moveMenuCursor();
      menuChoice = selected;
      if (isJustPressed(5374464)) {
        stopped = 9 == (state = menuChoice == 3 ? 29 : menuChoice == 4 ? 9 : 11);
      }
      break;
    }
    case 11:
    {
      frameDelay = 0;
      drawBackdrop(graphics);
      drawProgressFill(14, 100, tick * 100 / 11, 100, graphics);
      collectGarbage();
      boolean albumOnly = menuChoice == 2;
      if (0 == tick)
      {
        loadItems();
        break;
      }
      if (1 == tick)
      {
        loadCities();
        break;
      }
      if (2 == tick)
      {
        if (!albumOnly && backgroundImage == null) {
          backgroundImage = Image.createImage("/t.jpg");
        }
        break;
      }
      if (3 == tick)
      {
        if (charBank == null) {
          charBank = loadImageBank("/char");
        }
        break;
      }
      if (7 == tick)
      {
        if (!albumOnly) {
          loadQuests();
        }
        break;
      }
      if (11 == tick)
      {
        state = menuChoice == 0 ? 12 : menuChoice == 1 ? 15 : 31;
        if (state != 31) {
          resetGame();
        }
        if (menuChoice == 0) {
          startGame((byte) 0);
        }
        frameDelay = 50;
      }
      break;
    }
    case 15:
      if (stateChanged)
      {
        loadSaveSlots();
        cursorLimit = 3;
        cursor = 0;
      }
      drawBackground(graphics);
      drawSaveSlots(graphics);
      if (isJustPressed(2162688))
      {
        state = 10;
        releaseResources();
      }
      if (isJustPressed(5374464) && saveSlotTitles[cursor * 3].length() > 0)
      {
        saveSlot = cursor;
        loadGame();
        state = 19;
      }
      moveListCursor();
      break;
    case 16:
      if (stateChanged)
      {
        loadSaveSlots();
        cursorLimit = 3;
        cursor = 0;
      }
      drawBackground(graphics);
      drawSaveSlots(graphics);
      if (subMode == 0)
      {
        moveListCursor();
        if (isJustPressed(2162688)) {
          state = previousState;
        }
        if (isJustPressed(5374464))
        {
          saveSlot = cursor;
          if (saveSlotTitles[cursor * 3].length() > 0)
          {
            subMode = 1;
            showChoices("是否覆盖?", false);
            break;
          }
          saveGame();
          subMode = 0;
        }
        break;
      }
      if (updateDialogs(graphics))
      {
        if (choiceDefault == 0) {
          saveGame();
        }
        subMode = 0;
      }
      break;
    case 19:
      beginNewTurn();
      state = 20;
      break;
    case 20:
    {
      if (!needsRedraw)
      {
        drawBackground(currentGraphics);
        drawPortraitCard(-1, 2, 2, currentGraphics);
        drawTurnHistory(currentGraphics);
        needsRedraw = true;
      }
      boolean noDialog = dialogMode == 0;
      if (noDialog) {
        handleTurn();
      }
      if (state == 20)
      {
        if (isJustPressed(131072)) {
          state = 23;
        }
        getDirectGraphics(graphics).setARGBColor(-1148804667);
        graphics.fillRect(3, 3, 122, 12);
        graphics.setColor(16777215);
        drawText(new StringBuffer().append(age).append("岁").toString(), 4, 3, 20, graphics);
        drawText(dateText, 29, 3, 20, graphics);
        imageBank.draw(0, 0, 105, 3, 24, graphics);
        drawText(new StringBuffer().append("").append(characterStats[0][2]).toString(), 106, 3, 20, graphics);
        int spacing = menuCount > 8 ? 13 : 15;
        int centerY = 99;
        int previousX = 116 + (previousSelected - menuCount + 1) * spacing;
        graphics.setColor(15523009);
        graphics.drawRect(previousX - spacing / 2, centerY - 26, spacing, 52);
        int selectedX = 116 + (selected - menuCount + 1) * spacing;
        graphics.setColor(8213543);
        graphics.drawRect(selectedX - spacing / 2, centerY - 26, spacing, 52);
      }
      if (!noDialog) {
        updateDialogs(graphics);
      }
      break;
    }
    case 21:
      if (stateChanged)
      {
        subMode = 2;
        currentGraphics.setColor(9927505);
        outlineColor = 9927505;
        textColor = 9927505;
      }
      if (!needsRedraw)
      {
        drawSpeakerFrame(currentGraphics);
        currentGraphics.setColor(9927505);
        for (int side = 0; side < 2; side++) {
          if (side != speakerIndex && speakerLines[side] != null) {
            drawTextLines(speakerLines[side], dialogX[side], dialogY[side], lineOffsets[side], 0, 2, currentGraphics);
          }
        }
        needsRedraw = true;
      }
      if (subMode == 0)
      {
        state = previousState;
      }
      else if (subMode == 2)
      {
        if (isJustPressed(-1)) {
          frameDelay = 5;
        }
        int lineStart = lineOffsets[speakerIndex][pageOffset + lineIndex];
        int lineEnd = lineOffsets[speakerIndex][pageOffset + lineIndex + 1];
        currentGraphics.setColor(outlineColor);
        drawText(speakerLines[speakerIndex].substring(lineStart, lineStart + charIndex), dialogX[speakerIndex],
            dialogY[speakerIndex] + lineHeight * lineIndex, 20, currentGraphics);
        if (lineStart + ++charIndex > lineEnd)
        {
          charIndex = 0;
          lineIndex++;
          outlineColor = textColor;
          if (pageOffset + lineIndex >= lineOffsets[speakerIndex].length - 1)
          {
            subMode = 3;
            nextMode = 0;
            if (lineOffsets[speakerIndex].length > 3)
            {
              int[] lastLines = new int[lineIndex + 1];
              System.arraycopy(lineOffsets[speakerIndex], lineOffsets[speakerIndex].length - lineIndex - 1, lastLines, 0, lastLines.length);
              lineOffsets[speakerIndex] = null;
              lineOffsets[speakerIndex] = lastLines;
            }
          }
          else if (lineIndex >= 2)
          {
            subMode = 3;
            nextMode = 2;
            currentGraphics.setColor(9927505);
            pageOffset += 2;
            lineIndex = 0;
            frameDelay = 50;
          }
        }
      }
      else if (subMode == 3)
      {
        frameDelay = 50;
        if (isJustPressed(-1))
        {
          if ((subMode = nextMode) == 0) {
            speakerIndex = -1;
          }
          needsRedraw = false;
        }
      }
      drawBackdrop(graphics);
      break;
    case 22:
      if (currentQuest == -1)
      {
        state = 20;
        break;
      }
      if (updateDialogs(graphics)) {
        startQuest();
      }
      break;
    case 23:
    {
      int rowHeight = lineHeight + 2;
      int boxWidth = 80;
      int boxHeight = rowHeight * 4 + 12;
      int boxX = 128 - boxWidth >> 1;
      int boxY = 128 - boxHeight >> 1;
      if (stateChanged)
      {
        cursor = 0;
        cursorLimit = 4;
      }
      currentGraphics.setColor(13087897);
      currentGraphics.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
      currentGraphics.setColor(9927505);
      currentGraphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
      currentGraphics.setColor(16774627);
      currentGraphics.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
      for (int row = 0; row < 4; row++)
      {
        int textX = 64;
        int textY = boxY + 9 + row * rowHeight;
        currentGraphics.setColor(16774627);
        drawText(strings[row], textX, textY + 1, 17, currentGraphics);
        currentGraphics.setColor(0);
        drawText(strings[row], textX, textY, 17, currentGraphics);
      }
      moveListCursor();
      graphics.setColor(6976390);
      int selectedY = boxY + 9 + cursor * rowHeight;
      graphics.fillRect(boxX + 4, selectedY - 1, boxWidth - 8, lineHeight + 1);
      graphics.setColor(268435200);
      drawText(strings[cursor], 64, selectedY, 17, graphics);
      imageBank.draw(0, 0, boxX + 7, selectedY + lineHeight / 2, 6, graphics);
      if (isJustPressed(2162688)) {
        state = previousState;
      }
      if (isJustPressed(5374464))
      {
        switch (cursor)
        {
        case 0:
          state = previousState;
          break;
        case 1:
          state = 25;
          break;
        case 2:
          state = 16;
          break;
        case 3:
          state = 10;
          releaseResources();
          break;
        default:
          break;
        }
        rememberState = false;
      }
      break;
    }
    case 25:
    case 39:
    {
      int index = state == 25 ? 0 : targetItem;
      if (stateChanged) {
        imageBank.loadRange(13, 17, 0);
      }
      drawCityInfo(index, graphics);
      if (isJustPressed(2162688))
      {
        state = previousState;
        imageBank.unloadRange(13, 17, 0);
      }
      break;
    }
    case 29:
    {
      int visibleLines = 124 / lineHeight;
      if (stateChanged)
      {
        loadResource("/help.bin");
        char[] chars = new char[readShort()];
        for (int i = 0; i < chars.length; i++) {
          chars[i] = (char) (dataBuffer[dataPos++] << 8 | dataBuffer[dataPos++] & 0xFF);
        }
        helpText = new String(chars);
        dataBuffer = null;
        collectGarbage();
        lineBreaks = wrapText(helpText, 119);
        cursor = 0;
        cursorLimit = lineBreaks.length - visibleLines;
      }
      if (isPressed(65) && cursor > 0) {
        cursor--;
      }
      if (isPressed(4098) && cursor < cursorLimit - 1) {
        cursor++;
      }
      if (isJustPressed(2162688)) {
        state = 10;
      }
      drawBackground(currentGraphics);
      int barX = 123;
      int barY = 4;
      int barWidth = 5;
      int barHeight = 120;
      graphics.setColor(13021336);
      graphics.fillRect(barX, barY + 1, barWidth, barHeight - 2);
      graphics.drawRect(barX + 1, barY, barWidth - 3, barHeight - 1);
      int range = cursorLimit;
      int thumbHeight = Math.max(barHeight / range, 10);
      int thumbY = cursor * (barHeight - thumbHeight) / range + barY;
      graphics.setColor(9927505);
      graphics.drawRect(barX, thumbY + 1, 4, thumbHeight - 3);
      graphics.drawRect(barX + 1, thumbY, 2, thumbHeight - 1);
      graphics.setColor(15257783);
      graphics.fillRect(barX + 1, thumbY + 1, 3, thumbHeight - 2);
      graphics.setColor(12097640);
      for (int dotY = thumbY + 3; dotY < thumbY + thumbHeight - 3; dotY += 2) {
        graphics.drawLine(barX + 2, dotY, barX + 2, dotY);
      }
      graphics.setColor(8213543);
      drawTextLines(helpText, 1, 2, lineBreaks, cursor, visibleLines, graphics);
      if (state != 29)
      {
        helpText = null;
        lineBreaks = null;
      }
      break;
    }
    case 31:
    {
      if (stateChanged)
      {
        pageIndex = 0;
        cursorLimit = 8 * ((firstGroupSize + 8 - 1) / 8);
        cursor = 0;
        pageSize = 4;
      }
      drawBackground(graphics);
      int index = pageIndex * 8;
      for (int slot = 0; slot < 8; slot++)
      {
        int x = slot % 4 * 32 + 3;
        int y = slot / 4 * 50 + 35;
        if (index < firstGroupSize)
        {
          if (isKnown(index, true)) {
            drawCardSlot(0, index, x, y, index == cursor, graphics);
          } else {
            drawCardSlot(42, 0, x, y, index == cursor, graphics);
          }
        }
        else
        {
          drawCardSlot(-1, 0, x, y, index == cursor, graphics);
        }
        index++;
      }
      if (cursor < firstGroupSize)
      {
        graphics.setColor(0);
        graphics.drawString(new StringBuffer().append(isKnown(cursor, true) ? characterNames[cursor] : "未知").append("(")
            .append(cursor + 1).append("/").append(firstGroupSize).append(")").toString(), 64, 8, 17);
      }
      moveGridCursor();
      while (cursor < pageIndex * 8) {
        pageIndex--;
      }
      while (cursor >= (pageIndex + 1) * 8) {
        pageIndex++;
      }
      if (isJustPressed(2162688)) {
        state = 10;
      }
      break;
    }
    case 40:
    {
      if (stateChanged)
      {
        drawLoadingScreen(graphics);
        questLoaded = false;
        break;
      }
      if (!questLoaded)
      {
        questLoaded = true;
        backgroundImage = null;
        for (int quest = 0; quest < questScripts.length; quest++)
        {
          questScripts[quest] = null;
          for (int text = 0; text < questTexts[quest].length; text++) {
            questTexts[quest][text] = null;
          }
          questTexts[quest] = null;
        }
        questTexts = null;
        questScripts = null;
        collectGarbage();
        frameBuffer = Image.createImage(128, 128);
        currentGraphics = frameBuffer.getGraphics();
        currentGraphics.setFont(smallFont);
        imageBank.loadRange(7, 11, 0);
        imageBank.load(4, 0);
        clearSpeakers();
        if (handCards == null)
        {
          handCards = new byte[4][];
          attackCards = new byte[2][];
          handSlots = new byte[2];
          playerScores = new int[2];
          rowOffsets = new int[2];
          playerHp = new int[2];
          actionSlots = new byte[8];
          playerHands = new byte[2][];
          damageOut = new int[2];
        }
        else
        {
          handCards[0] = null;
          handCards[1] = null;
          handCards[2] = null;
        }
        dealHands();
        fillBytes(actionSlots, 0, -1, (byte) -1);
        for (byte side = 0; side < 2; side++)
        {
          handCards[side] = new byte[5 + getStat(playerIds[side], 3)];
          handCards[side + 2] = new byte[handCards[side].length];
          fillBytes(handCards[side + 2], 0, -1, (byte) 1);
          playerHp[side] = characterStats[playerIds[side]][2];
        }
        if (tutorialPending(0))
        {
          drawIndex = 8 - handCards[0].length;
          attackIndex = 0;
        }
        tickHands();
        cursor = 0;
        cursorLimit = (byte) handCards[0].length;
        selectedCount = 0;
        roundCount = 0;
        fillScreen(15523009, currentGraphics);
        for (int side = playerIds[0] == 0 ? 1 : 0; side < 2; side++)
        {
          byte[] hand = handCards[side];
          int cardX = side == 1 ? 3 : 99 - 7 * (hand.length - 1);
          int cardY = side == 1 ? 2 : 91;
          for (int card = 0; card < hand.length - 1; card++)
          {
            drawCardSlot(11, 0, cardX, cardY, false, currentGraphics);
            cardX += 15;
          }
          int faceX = side == 1 ? 4 : 100;
          int faceY = side == 1 ? 40 : 64;
          currentGraphics.setClip(faceX, faceY, 24, 24);
          drawPortrait(playerIds[side], faceX, faceY, 20, currentGraphics);
          currentGraphics.setClip(0, 0, 128, 128);
        }
        if (playerIds[0] != 0 && playerIds[1] != 0)
        {
          subMode = 2;
          oldSubMode = 2;
          playerScores[0] = 10;
          playerScores[1] = 0;
        }
      }
      drawBackdrop(graphics);
      for (int side = 0; side < 2; side++)
      {
        if (actionSlots[side] != -1 && actionSlots[side + 2] != -1)
        {
          int boxX = side == 0 ? 2 : 102;
          int boxY = side == 0 ? 65 : 40;
          drawHighlightBox(boxX, boxY, 24, graphics);
          imageBank.draw(4, 0, boxX + 2, boxY + 2, 20, graphics);
          if (subMode == 2 && actionSlots[side + 6] >= 0 && tick > actionSlots[side + 6]
              && tick < actionSlots[side + 6] + 8 && tick % 2 == 0)
          {
            graphics.setColor(65280);
            graphics.fillRect(boxX + 2, boxY + 2, 20, 20);
          }
          if (handCards[0][cursor] >= fourthGroupSize)
          {
            graphics.setColor(0);
            int textX = 64;
            int textY = side == 1 ? 56 : 84;
            drawText(itemNames[actionSlots[side]], textX, textY, 33, graphics);
          }
        }
        int barX = side == 0 ? 28 : 30;
        int barY = side == 0 ? 85 : 40;
        graphics.drawRect(barX, barY, 65, 4);
        barX++;
        barY++;
        int barEnd = barX + 63 * playerHp[side] / (playerIds[side] == 0 ? maxValue : characterStats[playerIds[side]][2]);
        graphics.setColor(16751001);
        graphics.drawLine(barX, barY, barEnd, barY++);
        graphics.setColor(16711680);
        graphics.drawLine(barX, barY, barEnd, barY++);
        graphics.setColor(13369344);
        graphics.drawLine(barX, barY, barEnd, barY++);
      }
      for (int side = playerIds[0] == 0 ? 1 : 0; side < 2; side++)
      {
        byte[] hand = handCards[side];
        drawCardSlot(11, 0, side == 1 ? 3 + 15 * (hand.length - 1) : 99, side == 1 ? 2 : 91, false, currentGraphics);
      }
      if (oldSubMode == 2)
      {
        if (tick < 6)
        {
          for (int side = 0; side < 2; side++) {
            if (damageOut[side] > 0)
            {
              int damageStep = damageOut[side] / (5 - tick);
              playerHp[side] -= damageStep;
              damageOut[side] -= damageStep;
            }
          }
        }
        else if (playerIds[0] != 0 && playerIds[1] != 0)
        {
          subMode = 10;
        }
        else
        {
          resolveAttack();
        }
      }
      if (oldSubMode == 0)
      {
        if (playerIds[0] == 0)
        {
          int cardX = 3;
          int cardY = 91;
          byte[] hand = handCards[0];
          for (int card = 0; card < hand.length; card++)
          {
            drawCardSlot(3, hand[card], cardX, handCards[2][card] == 1 ? cardY - 4 : cardY, cursor == card, graphics);
            cardX += 14;
          }
        }
        if (handCards[0][cursor] < fourthGroupSize)
        {
          graphics.setColor(0);
          drawText(itemNames[handCards[0][cursor]], 64, 84, 33, graphics);
        }
      }
      else if (oldSubMode == 1)
      {
        frameDelay = 20;
        if (tick < 13)
        {
          rowOffsets[0] -= 2;
          rowOffsets[1] += 2;
        }
        else if (tick >= 20)
        {
          if (tick < 29)
          {
            if (playerScores[0] >= playerScores[1]) {
              rowOffsets[1] -= 3;
            }
            if (playerScores[0] <= playerScores[1]) {
              rowOffsets[0] += 3;
            }
          }
          else if (tick > 39)
          {
            if (playerScores[0] == playerScores[1])
            {
              resolveAttack();
            }
            else
            {
              evaluateAttackResult();
              subMode = 2;
              tick = -1;
            }
          }
        }
        for (int side = 0; side < 2; side++)
        {
          byte[] cards = attackCards[side];
          int cardX = 51 - cards.length / 2 * 24;
          int cardY = rowOffsets[side];
          for (int card = 0; card < cards.length; card++)
          {
            drawCardSlot(3, cards[card], cardX, cardY, false, graphics);
            cardX += 28;
          }
        }
      }
      if (oldSubMode == 0)
      {
        boolean play = false;
        if (tutorialPending(0))
        {
          if (tutorialStep % 2 == 0)
          {
            if (!drawMessageBox(strings[5 + tutorialStep / 2], graphics)) {
              tutorialStep++;
            }
            if (tutorialStep == 11)
            {
              markTutorialSeen(0);
              subMode = 10;
            }
          }
          else
          {
            int last = handCards[0].length - 1;
            handCards[2][last - 2] = 1;
            handCards[2][last - 1] = 1;
            handCards[2][last] = 1;
            selectedCount = 3;
            play = true;
            tutorialStep++;
          }
        }
        else
        {
          if (isJustPressed(65))
          {
            if (handCards[2][cursor] == 0)
            {
              handCards[2][cursor] = 1;
              selectedCount++;
            }
          }
          else if (isJustPressed(4098))
          {
            if (handCards[2][cursor] == 1)
            {
              handCards[2][cursor] = 0;
              selectedCount--;
            }
          }
          else
          {
            moveListCursor();
          }
          if (isJustPressed(5374464)) {
            play = true;
          }
        }
        if (play && (playerScores[0] = pickCard(0)) != -1)
        {
          if (tutorialPending(0))
          {
            if (defenseSequence[attackIndex] < 0)
            {
              attackCards[1] = new byte[] { (byte) (-defenseSequence[attackIndex++] - 1) };
              playerScores[1] = Integer.MAX_VALUE;
            }
            else
            {
              attackCards[1] = new byte[] { (byte) (defenseSequence[attackIndex++] - 1 + handSlots[1] * 9 + fourthGroupSize),
                  (byte) (defenseSequence[attackIndex++] - 1 + handSlots[1] * 9 + fourthGroupSize),
                  (byte) (defenseSequence[attackIndex++] - 1 + handSlots[1] * 9 + fourthGroupSize) };
              playerScores[1] = 1;
            }
          }
          else
          {
            playerScores[1] = pickCard(1);
          }
          rowOffsets[0] = 90;
          rowOffsets[1] = 2;
          subMode = 1;
          tick = -1;
        }
        if (playerHp[0] > 0 && playerHp[1] > 0) {
          break;
        }
        subMode = 10;
        break;
      }
      if (subMode == 10)
      {
        scriptFlag = playerHp[1] <= 0;
        roundPoints = scriptFlag ? 100 : 0;
        state = previousState;
        if (playerIds[0] == 0)
        {
          int reward = -1;
          if (scriptFlag && progress[playerIds[1]] >= 90)
          {
            byte[] items = characterItems[playerIds[1]];
            for (int i = 0; i < items.length; i++)
            {
              reward = toGlobalIndex(3, items[i]);
              if (!isKnown(reward, false))
              {
                learnItem(reward);
                break;
              }
              reward = -1;
            }
            if (reward == -1 && playerIds[1] >= 1 && !isKnown(playerIds[1], false)) {
              learnItem(playerIds[1]);
            }
          }
          money += playerHp[0] + randomInt(100);
          characterStats[0][2] = (byte) Math.min(Math.max(10, playerHp[0]), characterStats[0][2]);
          if (currentQuest == -1) {
            adjustProgress(playerIds[1], (roundPoints == 100 ? 10 : 2) / (progress[playerIds[1]] / 30 + 1));
          }
          adjustStat(9, (-Math.abs(getStat(0, 9)) + Math.abs(getStat(playerIds[1], 9))) / 20 + 1
              + (characterStats[playerIds[1]][1] - characterStats[0][1]) / 80);
          applyOutcome(1, 1, 6, 2, 100, 3, 3);
          applyOutcome(4, 4, 4, 2, 50, 2, 3);
          applyOutcome(3, 3, 4, 2, 50, 2, 3);
          applyOutcome(handSlots[0] + 5, handSlots[1] + 5, 4, 2, 50, 2, 3);
        }
        currentGraphics = null;
        frameBuffer = null;
        loadQuests();
        backgroundImage = Image.createImage("/t.jpg");
        imageBank.unloadRange(7, 11, 0);
        imageBank.load(4, 0);
      }
      break;
    }
    case 42:
    {
      if (stateChanged)
      {
        int stealChance = ((characterStats[0][4] << 1) - characterStats[playerIds[1]][4] + 700) / 10;
        if (hasFlag(playerIds[1], 2)) {
          stealChance = stealChance * (200 - characterStats[playerIds[1]][4]) / 400;
        }
        if (chance(stealChance))
        {
          int amount = Math.abs(getPlayerStat(9)) + 5;
          money += amount * 10;
          showToast(new StringBuffer().append("偷到").append(amount).append("两").toString(), -1);
          attempts = 0;
          break;
        }
        adjustStat(9, -(characterStats[0][9] / 25 + 1) / (hasFlag(0, 1) ? 2 : 1));
        adjustProgress(playerIds[1], -(10 - progress[playerIds[1]] / 30) / (hasFlag(0, 1) ? 2 : 1));
        showToast(strings[11], -1);
        attempts = 1;
        break;
      }
      drawProgressBar(12, 108, tick, graphics);
      if (tick < 100)
      {
        tick += 5;
        break;
      }
      if (updateDialogs(graphics))
      {
        if (attempts == 0)
        {
          state = previousState;
          break;
        }
        startEvent((byte) 3, eventParam, playerIds[0], playerIds[1]);
        rememberState = false;
      }
      break;
    }
    case 44:
    {
      if (stateChanged)
      {
        int puzzleCount = cardDeck.length / 31;
        if (actionType == -1) {
          attempts = eventParam == 0 ? randomInt(puzzleCount) : eventParam / (100 / puzzleCount);
        } else {
          attempts = characterStats[0][11] / (100 / puzzleCount);
        }
        if (attempts >= puzzleCount) {
          attempts = puzzleCount - 1;
        }
        minigameCells = new byte[120];
        int dataIndex = attempts * 31;
        // each puzzle byte packs four 2-bit cells
        for (int cell = 0; cell < 120; cell++)
        {
          minigameCells[cell] = (byte) (cardDeck[dataIndex] >> 6 - (cell % 4 << 1) & 3);
          if (cell % 4 == 3) {
            dataIndex++;
          }
        }
        sequenceRow = (byte) (cardDeck[dataIndex] >> 4 & 0xF);
        sequenceCol = (byte) (cardDeck[dataIndex] & 0xF);
        cursor = 0;
        pageSize = 12;
        cursorLimit = 120;
      }
      if (!needsRedraw)
      {
        drawBackground(currentGraphics);
        currentGraphics.translate(4, 24);
        currentGraphics.setColor(0);
        for (int row = 0; row < 10; row++) {
          currentGraphics.drawLine(0, row * 10, 115, row * 10);
        }
        currentGraphics.drawLine(-1, 91, 115, 91);
        for (int column = 0; column < 12; column++) {
          currentGraphics.drawLine(column * 10, -5, column * 10, 90);
        }
        currentGraphics.drawLine(-1, -5, -1, 91);
        currentGraphics.fillRect(29, 59, 3, 3);
        currentGraphics.fillRect(89, 59, 3, 3);
        currentGraphics.fillRect(29, -1, 3, 3);
        currentGraphics.fillRect(89, -1, 3, 3);
        currentGraphics.translate(-4, -24);
        imageBank.load(11, 0);
        imageBank.load(12, 0);
        currentGraphics.translate(4, 24);
        for (int cell = 0; cell < 120; cell++) {
          if (minigameCells[cell] == 1 || minigameCells[cell] == 2) {
            imageBank.draw(13 - minigameCells[cell], 0, cell % 12 * 10, cell / 12 * 10, 3, currentGraphics);
          }
        }
        currentGraphics.translate(-4, -24);
        imageBank.unload(11, 0);
        imageBank.unload(12, 0);
        String labels = strings[18];
        currentGraphics.setColor(0);
        drawShadowText(labels.substring(sequenceRow * 3, (sequenceRow + 1) * 3), 64, 4, 17, currentGraphics);
      }
      drawBackdrop(graphics);
      if (!updateDialogs(graphics)) {
        break;
      }
      graphics.setColor(16711680);
      int markX = 4 + cursor % 12 * 10;
      int markY = 24 + cursor / 12 * 10;
      int gap = tick / 4 % 2 * 2 + 2;
      graphics.drawLine(markX - gap - 1, markY - gap, markX - gap - 5, markY - gap);
      graphics.drawLine(markX - gap, markY - gap - 1, markX - gap, markY - gap - 5);
      graphics.drawLine(markX - gap - 1, markY + gap, markX - gap - 5, markY + gap);
      graphics.drawLine(markX - gap, markY + gap + 1, markX - gap, markY + gap + 5);
      graphics.drawLine(markX + gap + 1, markY + gap, markX + gap + 5, markY + gap);
      graphics.drawLine(markX + gap, markY + gap + 1, markX + gap, markY + gap + 5);
      graphics.drawLine(markX + gap + 1, markY - gap, markX + gap + 5, markY - gap);
      graphics.drawLine(markX + gap, markY - gap - 1, markX + gap, markY - gap - 5);
      if (subMode == 0)
      {
        moveGridCursor();
        if (isJustPressed(5374464))
        {
          subMode = 2;
          if (minigameCells[cursor] == 3)
          {
            showToast("对了", -1);
            roundPoints = 100;
            break;
          }
          showToast("错了", -1);
          roundPoints = 0;
        }
        break;
      }
      adjustStat(11, roundPoints / (20 + characterStats[0][11] / 3));
      scriptFlag = roundPoints == 100;
      state = previousState;
      minigameCells = null;
      break;
    }
    case 46:
    case 51:
      if (stateChanged)
      {
        minigameCells = new byte[18];
        attempts = hasFlag(0, 3) ? 30 : 20;
        roundPoints = 0;
        frameDelay = 50;
        if (actionType == 9) {
          eventParam = characterStats[0][4];
        } else if (actionType == 14) {
          eventParam = (byte) (100 - characterStats[0][11]);
        }
        imageBank.loadRange(23, 26, 0);
      }
      drawBackground(currentGraphics);
      drawPortraitCard(2, 2, 28, currentGraphics);
      currentGraphics.setColor(12303291);
      currentGraphics.drawLine(2, 51, 126, 51);
      currentGraphics.drawLine(2, 75, 126, 75);
      currentGraphics.drawLine(43, 28, 43, 99);
      currentGraphics.drawLine(84, 28, 84, 99);
      currentGraphics.setColor(0);
      drawText("箭枝", 55, 120, 40, currentGraphics);
      currentGraphics.setColor(8213543);
      currentGraphics.drawRect(59, 120 - lineHeight - 1, 40, lineHeight + 2);
      currentGraphics.setColor(16774627);
      currentGraphics.fillRect(60, 120 - lineHeight, 39, lineHeight + 1);
      if (tick > 0 && tutorialPending(11))
      {
        if (!drawMessageBox(strings[22], graphics)) {
          markTutorialSeen(11);
        }
        tick--;
        break;
      }
      graphics.setColor(0);
      drawText(new StringBuffer().append("").append(attempts).toString(), 98, 118, 72, graphics);
      graphics.setColor(16711680);
      for (int cell = 0; cell < 9; cell++) {
        if (minigameCells[cell] != 0)
        {
          imageBank.draw(minigameCells[cell + 9], 0, 22 + cell % 3 * 41, 38 + cell / 3 * 24, 3, graphics);
          if (minigameCells[cell] < 0 && minigameCells[cell] > -5) {
            imageBank.draw(25, 0, 22 + cell % 3 * 41, 38 + cell / 3 * 24, 3, graphics);
          }
        }
      }
      if (subMode == 0)
      {
        drawProgressBar(12, 12, (700 - tick) / 7, graphics);
        if (tick >= 700) {
          subMode = 1;
        }
        for (int cell = 0; cell < 9; cell++)
        {
          if (isJustPressed(32 << cell))
          {
            if (minigameCells[cell] > 0)
            {
              roundPoints += 5;
              minigameCells[cell] = -1;
            }
            if (--attempts == 0)
            {
              showToast(new StringBuffer().append("得分:").append(roundPoints).toString(), -1);
              subMode = 1;
              break;
            }
          }
          if (minigameCells[cell] != 0 && --minigameCells[cell] == -5) {
            minigameCells[cell] = 0;
          }
        }
        if (state == 51)
        {
          if (tick % (20 - eventParam / 15) == 0)
          {
            int slot;
            while (minigameCells[slot = randomInt(3) * 3] != 0) {}
            dealMinigameCell(slot);
            while (minigameCells[slot = randomInt(3) * 3 + 2] != 0) {}
            dealMinigameCell(slot);
          }
          break;
        }
        if (tick % (19 - eventParam / 15) == 0)
        {
          int slot;
          while (minigameCells[slot = randomInt(9)] != 0) {}
          dealMinigameCell(slot);
        }
        break;
      }
      if (subMode == 1 && updateDialogs(graphics))
      {
        dialogMode = 0;
        if (46 == state)
        {
          adjustStat(1, (randomInt(characterStats[0][11]) > 50 ? 2 : 1) * (roundPoints / (33 + (characterStats[0][1] & 0xFF) / 3)));
          adjustStat(4, (randomInt(characterStats[0][11]) > 50 ? 2 : 1) * (roundPoints / (33 + (characterStats[0][4] << 1) / 3)));
          adjustStat(3, (randomInt(characterStats[0][11]) > 50 ? 2 : 1) * (roundPoints / (33 + (characterStats[0][3] << 1) / 3)));
        }
        minigameCells = null;
        if (roundPoints > 100) {
          roundPoints = 100;
        }
        state = previousState;
        imageBank.unloadRange(23, 26, 0);
      }
      break;
    case 48:
    {
      boolean bonus = hasFlag(0, 5);
      String label = "连击";
      int boxX = 12 + smallFont.stringWidth(label) + 3;
      if (stateChanged)
      {
        backgroundImage = null;
        imageBank.unload(0, 0);
        collectGarbage();
        minigameCells = new byte[9];
        roundPoints = 0;
        comboCount = 0;
        attempts = 100;
        if (actionType == 11) {
          eventParam = characterStats[0][11];
        }
        frameDelay = (bonus ? 50 : 40) - eventParam / 5;
        imageBank.loadRange(2, 4, 0);
        imageBank.loadImage(1);
      }
      drawBackground(currentGraphics);
      imageBank.draw(1, 0, 3, 47, 20, currentGraphics);
      currentGraphics.setColor(0);
      drawText(label, 12, 18, 36, currentGraphics);
      currentGraphics.setColor(8213543);
      currentGraphics.drawRect(boxX, 18 - lineHeight - 1, 36, lineHeight + 1);
      currentGraphics.setColor(16775139);
      currentGraphics.drawRect(boxX + 1, 18 - lineHeight, 35, lineHeight);
      if (tick > 0 && tutorialPending(12))
      {
        if (!drawMessageBox(strings[23], graphics)) {
          markTutorialSeen(12);
        }
        break;
      }
      graphics.setColor(0);
      drawText(new StringBuffer().append("").append(comboCount).toString(), boxX + 36 - 1, 18, 40, graphics);
      graphics.translate(3, 47);
      // cells 0-2: target position, 3-5: current length, 6-8: hit/miss countdown
      for (int lane = 0; lane < 3; lane++) {
        if (minigameCells[lane] > 0)
        {
          int laneX = 6 + lane % 2;
          int laneY = 10 + 7 * lane;
          if (minigameCells[lane + 6] >= 0) {
            imageBank.draw(minigameCells[lane + 6] == 0 ? 2 : 3, 0, laneX + minigameCells[lane], laneY, 3, graphics);
          }
          graphics.setColor(minigameCells[lane + 6] >= 0 ? 255 : 16711680);
          graphics.drawLine(laneX, laneY, laneX + minigameCells[lane + 3], laneY);
        }
      }
      graphics.translate(-3, -47);
      drawProgressBar(12, 108, attempts, graphics);
      if (subMode == 0)
      {
        subMode = 1;
        break;
      }
      if (subMode == 1)
      {
        int[] laneKeys = { 65, 5243392, 4098 };
        for (int lane = 0; lane < 3; lane++) {
          if (minigameCells[lane] > 0)
          {
            if (minigameCells[lane + 6] == 0)
            {
              minigameCells[lane + 3]++;
              if (minigameCells[lane + 3] >= minigameCells[lane] + 8)
              {
                attempts -= 4;
                minigameCells[lane + 6] = -6;
                comboCount = 0;
              }
              else if (isJustPressed(laneKeys[lane]))
              {
                if (Math.abs(minigameCells[lane + 3] - minigameCells[lane]) < 10)
                {
                  minigameCells[lane + 6] = 6;
                  attempts += Math.min(bonus ? 16 : 12, comboCount >> 1);
                  if (attempts > 100) {
                    attempts = 100;
                  }
                  roundPoints += 2;
                  comboCount++;
                }
                else
                {
                  minigameCells[lane + 6] = -6;
                  attempts -= 8;
                  comboCount = 0;
                }
              }
            }
            else if ((minigameCells[lane + 6] > 0 && --minigameCells[lane + 6] == 0)
                || (minigameCells[lane + 6] < 0 && ++minigameCells[lane + 6] == 0))
            {
              minigameCells[lane] = 0;
            }
          }
          else
          {
            minigameCells[lane]--;
            if (chance(Math.abs(minigameCells[lane]) + (eventParam >> 1)))
            {
              int target = randomInt(85) + 14;
              if (target < 85 - eventParam) {
                target = randomInt(85) + 14;
              }
              minigameCells[lane] = (byte) target;
              minigameCells[lane + 3] = 1;
            }
          }
        }
        if (tick % (bonus ? 8 : 6 - eventParam / 30) == 0) {
          attempts--;
        }
        if (attempts > 0 && roundPoints < 100) {
          break;
        }
        subMode = 2;
        if (roundPoints > 100) {
          roundPoints = 100;
        }
        showToast(new StringBuffer().append("得分: ").append(roundPoints).toString(), -1);
        break;
      }
      if (subMode == 2 && updateDialogs(graphics))
      {
        adjustStat(11, roundPoints / (20 + characterStats[0][11] / 3));
        frameDelay = 50;
        state = previousState;
        minigameCells = null;
        imageBank.unloadRange(2, 4, 0);
        imageBank.unload(1, 0);
        backgroundImage = Image.createImage("/t.jpg");
        imageBank.loadImage(0);
      }
      break;
    }
    case 49:
      if (stateChanged)
      {
        minigameCells = new byte[12];
        for (byte piece = 0; piece < 12; piece++) {
          minigameCells[piece] = piece;
        }
        for (int shuffle = 0; shuffle < 50; shuffle++)
        {
          int first;
          int second;
          for (second = first = randomInt(12); second == first; second = randomInt(12)) {}
          byte swap = minigameCells[first];
          minigameCells[first] = minigameCells[second];
          minigameCells[second] = swap;
        }
        cursor = 0;
        selectedCell = 0;
        cursorLimit = 12;
        roundPoints = 0;
        eventParam = 0;
        drawBackground(currentGraphics);
        drawTitleBox(messageTexts[12], currentGraphics);
        currentGraphics.setColor(8213543);
        drawText("步数:", 64, 108, 24, currentGraphics);
      }
      drawBackdrop(graphics);
      if (subMode < 2)
      {
        graphics.setColor(15523009);
        graphics.fillRect(63, 106, 40, 20);
        graphics.setColor(0);
        drawText(new StringBuffer().append("").append(roundPoints).toString(), 64, 108, 20, graphics);
      }
      for (int cell = 0; cell < 12; cell++)
      {
        int cellX = 30 * (cell % 4) + 2 + 1;
        int cellY = 23 * (cell / 4) + 28 + 1;
        graphics.setClip(cellX, cellY, 30, 23);
        drawImageAt(backgroundImage, cellX - minigameCells[cell] % 4 * 30, cellY - minigameCells[cell] / 4 * 23, 20, graphics);
        if (cell == cursor)
        {
          graphics.setColor(16711680);
          graphics.drawRect(cellX, cellY, 29, 22);
        }
        if (cell == selectedCell && subMode == 1)
        {
          graphics.setColor(65280);
          graphics.drawRect(cellX, cellY, 29, 22);
          graphics.drawRect(cellX + 1, cellY + 1, 27, 20);
        }
      }
      graphics.setClip(0, 0, 128, 128);
      graphics.clipRect(0, 0, 128, 128);
      if (tick > 0 && tutorialPending(6))
      {
        if (!drawMessageBox(strings[17], graphics)) {
          markTutorialSeen(6);
        }
        break;
      }
      if (subMode < 2)
      {
        if (isJustPressed(2162688))
        {
          showChoices("退出?", false);
          subMode = 3;
        }
        if (isJustPressed(65))
        {
          cursor += 8;
          cursor %= 12;
        }
        if (isJustPressed(4098))
        {
          cursor += 4;
          cursor %= 12;
        }
        if (isJustPressed(260)) {
          if (cursor % 4 == 0) {
            cursor += 3;
          } else {
            cursor--;
          }
        }
        if (isJustPressed(1032)) {
          if (cursor % 4 == 3) {
            cursor -= 3;
          } else {
            cursor++;
          }
        }
      }
      if (subMode == 0)
      {
        if (isJustPressed(5374464))
        {
          selectedCell = cursor;
          subMode = 1;
        }
        break;
      }
      if (subMode == 1)
      {
        if (isJustPressed(5374464) && selectedCell != cursor)
        {
          byte swap = minigameCells[selectedCell];
          minigameCells[selectedCell] = minigameCells[cursor];
          minigameCells[cursor] = swap;
          roundPoints++;
          boolean solved = true;
          for (int cell = 0; cell < 12; cell++) {
            if (minigameCells[cell] != cell)
            {
              subMode = 0;
              solved = false;
              break;
            }
          }
          if (solved)
          {
            subMode = 2;
            roundPoints = 120 - roundPoints;
            if (roundPoints < 0) {
              roundPoints = 0;
            }
            if (roundPoints > 100) {
              roundPoints = 100;
            }
            showToast(new StringBuffer().append("得分:").append(roundPoints).toString(), -1);
          }
        }
        if (isJustPressed(2162688)) {
          subMode = 0;
        }
        break;
      }
      if (subMode == 2)
      {
        if (updateDialogs(graphics))
        {
          adjustStat(11, roundPoints / (20 + characterStats[0][11] / 3));
          state = previousState;
          minigameCells = null;
        }
        break;
      }
      if (updateDialogs(graphics))
      {
        if (choiceDefault == 0)
        {
          subMode = 2;
          roundPoints = 0;
          break;
        }
        subMode = 0;
      }
      break;
    case 52:
      if (stateChanged)
      {
        adjustStat(2, 1000);
        showToast(strings[12], -1);
        advanceTime(12);
        break;
      }
      drawProgressBar(12, 108, tick, graphics);
      if (tick < 100)
      {
        tick += 4;
        break;
      }
      if (updateDialogs(graphics)) {
        state = previousState;
      }
      break;
    case 63:
      if (stateChanged)
      {
        advanceTime(60);
        eventParam = 1;
      }
    case 53:
    {
      int[] durations = { 12, 120, 360, 4320 };
      if (stateChanged)
      {
        if (state == 53) {
          advanceTime(durations[eventParam]);
        }
        boolean improved = false;
        short[] table = { 2000, 1000, 500, 100, 50, 30, 20, 5, 2, 6, 20, 50 };
        if (chance(table[eventParam] / (table[eventParam + 4] + (characterStats[0][1] & 0xFF))))
        {
          adjustStat(1, (randomInt(characterStats[0][11]) > 50 ? 2 : 1) * table[eventParam + 8]);
          improved = true;
        }
        for (int stat = 3; stat <= 8; stat++) {
          if (chance(table[eventParam] / (table[eventParam + 4] + characterStats[0][stat] * 2)))
          {
            adjustStat(stat, (randomInt(characterStats[0][11]) > 50 ? 2 : 1) * table[eventParam + 8]);
            improved = true;
            if (stat >= 5) {
              break;
            }
          }
        }
        showToast(strings[improved ? 13 : 14], -1);
        subMode = 1;
        break;
      }
      int scale = 1 << eventParam;
      drawProgressBar(12, 108, tick / scale, graphics);
      if (tick < 100 * scale)
      {
        tick += 10;
        if (tick > 100 * scale) {
          tick = 100 * scale;
        }
      }
      else if (updateDialogs(graphics))
      {
        state = previousState;
      }
      break;
    }
    case 57:
    case 58:
    case 59:
      if (stateChanged)
      {
        minigameCells = new byte[6];
        speakerIds[0] = playerIds[1];
        speakerIds[1] = playerIds[0];
        scoreDelta = 0;
        threshold = 10;
        roundCount = 0;
        winCount = 0;
        roundPoints = 0;
        mode = 1;
        showChoices(strings[20], false);
        imageBank.loadRange(17, 23, 0);
      }
      drawSpeakerFrame(currentGraphics);
      if (tick > 0 && state == 58 && tutorialPending(9))
      {
        if (!drawMessageBox(strings[19], graphics)) {
          markTutorialSeen(9);
        }
        break;
      }
      drawBackdrop(graphics);
      if (oldSubMode > 0)
      {
        for (int die = 0; die < 3; die++) {
          imageBank.draw(17 + minigameCells[die], 0, 20 + 25 * die, 5, 20, graphics);
        }
        for (int die = 0; die < 3; die++) {
          imageBank.draw(17 + minigameCells[die + 3], 0, 40 + 25 * die, 105, 20, graphics);
        }
      }
      drawMoneyLabel(money, 40, 125 + lineHeight, false, graphics);
      if (!updateDialogs(graphics)) {
        break;
      }
      if (subMode == 0)
      {
        if (choiceDefault > 0) {
          threshold = 50 * (1 << choiceDefault - 1);
        }
        subMode = 1;
      }
      if (subMode < 9 && money < threshold)
      {
        showToast(strings[50], -1);
        subMode = 9;
        break;
      }
      if (state == 58)
      {
        if (oldSubMode == 1)
        {
          showChoices(strings[21], false);
          rerollCount = 20;
          subMode = 2;
        }
        if (oldSubMode == 2) {
          if (choiceDefault == 1)
          {
            subMode = 9;
          }
          else if (rerollCount-- > 0)
          {
            for (int die = 0; die < 6; die++) {
              minigameCells[die] = (byte) randomInt(6);
            }
          }
          else
          {
            // [0..1]: hand ranks, [2..3]: stakes
            int[] results = new int[4];
            for (int side = 0; side < 2; side++)
            {
              int first = side * 3;
              results[side + 2] = threshold;
              results[side] = 0;
              if (minigameCells[first] == minigameCells[1 + first] && minigameCells[first] == minigameCells[2 + first])
              {
                if (minigameCells[first] == 0) {
                  results[side + 2] = results[side] = threshold * 10;
                } else {
                  results[side + 2] = results[side] = threshold * (minigameCells[first] + 1);
                }
              }
              else if (minigameCells[first] == minigameCells[1 + first]) {
                results[side] = minigameCells[2 + first] + 1;
              } else if (minigameCells[first] == minigameCells[2 + first]) {
                results[side] = minigameCells[1 + first] + 1;
              } else if (minigameCells[1 + first] == minigameCells[2 + first]) {
                results[side] = minigameCells[first] + 1;
              }
            }
            if (results[0] > results[1]) {
              scoreDelta = -results[2];
            } else if (results[0] < results[1]) {
              scoreDelta = results[3];
            } else {
              scoreDelta = 0;
            }
            subMode = 7;
          }
        }
      }
      if (oldSubMode == 7)
      {
        roundCount++;
        if (scoreDelta == 0)
        {
          winCount++;
          roundCount++;
          showToast("平局", -1);
        }
        else
        {
          if (scoreDelta > 0) {
            winCount++;
          }
          showToast(new StringBuffer().append(scoreDelta > 0 ? "赢了" : "输了").append(Math.abs(scoreDelta / 10))
              .append("两").toString(), -1);
        }
        roundPoints = winCount * 100 / roundCount;
        money += scoreDelta;
        statValues[3] += scoreDelta;
        subMode = 1;
        break;
      }
      if (oldSubMode == 9 && updateDialogs(graphics))
      {
        minigameCells = null;
        state = previousState;
        imageBank.unloadRange(17, 23, 0);
      }
      break;
    case 88:
    {
      int charWidth = smallFont.charWidth('捷') + 2;
      int columns = 120 / charWidth;
      int rows = 84 / lineHeight;
      if (stateChanged)
      {
        releaseResources();
        if (null == cityBackground) {
          cityBackground = Image.createImage("/bg.jpg");
        }
        drawImageAt(cityBackground, 0, 0, 20, currentGraphics);
        cursor = 0;
        scoreDelta = 0;
        threshold = 0;
        subMode = 0;
        currentGraphics.setColor(0);
      }
      // vertical text, right to left: scoreDelta is the column, threshold the row
      if (subMode == 0)
      {
        if (tick % 2 == 0)
        {
          int charX = 122 - charWidth * scoreDelta;
          int charY = 41 + lineHeight * threshold;
          for (char ch = currentText.charAt(cursor); ch == '$'; ch = currentText.charAt(cursor))
          {
            char colorCode = currentText.charAt(cursor + 1);
            currentGraphics.setColor(colorCode != '\u0005' ? colorPalette[colorCode] : 0);
            cursor += 2;
          }
          currentGraphics.drawChar(currentText.charAt(cursor), charX, charY, 24);
          cursor++;
          if (cursor >= currentText.length())
          {
            subMode = 2;
          }
          else if (++threshold >= rows)
          {
            threshold = 0;
            scoreDelta++;
            if (scoreDelta >= columns) {
              subMode = 1;
            }
          }
        }
      }
      else if (subMode == 1)
      {
        if (isJustPressed(-1))
        {
          drawImageAt(cityBackground, 0, 0, 20, currentGraphics);
          subMode = 0;
          scoreDelta = 0;
          threshold = 0;
        }
      }
      else if (subMode == 2)
      {
        if (isJustPressed(-1))
        {
          subMode = 3;
          tick = -1;
          frameDelay = 5;
        }
      }
      else
      {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        if (tick < 64)
        {
          int insetY;
          graphics.setClip(tick, insetY = tick * 128 / 128, 128 - tick * 2, 128 - insetY * 2);
        }
        else if (tick == 64)
        {
          graphics.setClip(0, 0, 0, 0);
        }
        else if (tick < 128)
        {
          int inset = 128 - tick;
          int insetY;
          graphics.setClip(inset, insetY = inset * 128 / 128, 128 - inset * 2, 128 - insetY * 2);
        }
        else
        {
          state = 10;
          releaseResources();
          frameDelay = 50;
        }
      }
      drawBackdrop(graphics);
      break;
    }
    case 99:
    {
      if (stateChanged) {
        frameDelay = 10;
      }
      fillScreen(16777215, graphics);
      int width = (16 - tick) * 128 / 16;
      int height = (16 - tick) * 128 / 16;
      int left = (128 - width) / 2;
      int top = (128 - height) / 2;
      graphics.setClip(left, top, width, height);
      drawBackdrop(graphics);
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(9266231);
      graphics.drawRect(left, top, width - 1, height - 1);
      if (tick >= 15)
      {
        state = returnState;
        returnPending = true;
      }
      break;
    }
    default:
      break;
    }
    pendingStateChanged = oldPendingState != pendingState;
    stateChanged = oldState != state;
    if (stateChanged)
    {
      stateChangeTime = System.currentTimeMillis();
      needsRedraw = false;
      if (oldState != 99)
      {
        if ((state == 21 && previousState == 20) || (state == 20 && previousState == 21))
        {
          returnState = state;
          state = 99;
        }
        if (rememberState) {
          previousState = oldState;
        }
      }
      lastPendingState = oldPendingState;
      subMode = 0;
      tick = -1;
      lineBreaks = null;
    }
  }

  public static boolean compare(int operator, int left, int right)
  {
    switch (operator)
    {
    case 1:
      return left < right;
    case 2:
      return left == right;
    case 3:
      return left <= right;
    case 4:
      return left > right;
    case 5:
      return left != right;
    case 6:
      return left >= right;
    default:
      return false;
    }
  }

  public static int checkQuests(boolean sideQuests)
  {
    return findQuest(sideQuests ? questCount : 0, sideQuests ? questScripts.length : questCount);
  }

  public static int findQuest(int from, int to)
  {
    if (age * 12 * 30 * 12 > timer) {
      characterStats[0][2] = -1;
    }
    byte found = 0;
    boolean anyMatch = false;
    for (int quest = from; quest < to; quest++) {
      if ((questFlags[quest] & 4) == 0)
      {
        byte[] script = questScripts[quest];
        byte conditionEnd = script[0];
        int pos = 1;
        int orCount = 0;
        while (true)
        {
          if (pos > conditionEnd)
          {
            beginQuest(quest);
            return quest;
          }
          int opcode = script[pos] & 0xF0;
          boolean ok = true;
          switch (opcode)
          {
          case 0:
          case 16:
            ok = (script[pos] & 0x1F) == currentSkill;
            break;
          case 32:
            ok = (script[pos] & 0xF) == playerId;
            break;
          case 48:
            ok = (script[pos] & 0xF) == currentCity;
            break;
          case 64:
          {
            int kind = script[pos] & 0xF;
            int flags = questFlags[script[++pos] & 0xFF] & 3;
            ok = kind == 0 && (flags & 1) == 0 || kind == 3 && (flags & 2) == 2 || kind == 1 && (flags & 3) == 1;
            break;
          }
          case 80:
            pos++;
            ok = isKnown(script[pos] & 0xFF, false);
            break;
          case 96:
            ok = (script[pos] & 0xF) != playerId;
            break;
          case 112:
            ok = actionType == (script[++pos] & 0xFF);
            break;
          case 128:
          {
            int operator = script[pos] & 0xF;
            pos++;
            byte value = progress[resolveRegister(script[pos])];
            pos++;
            ok = compare(operator, value, script[pos] & 0xFF);
            break;
          }
          case 144:
          {
            if ((script[pos] & 8) == 0)
            {
              int stat = script[pos + 1] & 0xFF;
              if (stat == 2)
              {
                int operator = script[pos++] & 7;
                byte value = characterStats[0][stat];
                pos++;
                ok = compare(operator, value, script[pos] & 0xFF);
                break;
              }
              int operator = script[pos++] & 7;
              int value = characterStats[0][stat] & 0xFF;
              pos++;
              ok = compare(operator, value, script[pos] & 0xFF);
              break;
            }
            if ((script[pos + 1] & 0xF) == 15)
            {
              int operator = script[pos++] & 7;
              int value = money;
              int high = (script[pos] & 0xF0) << 12;
              pos++;
              int middle = script[pos] << 8;
              pos++;
              ok = compare(operator, value, high | (middle | script[pos] & 0xFF) & 0xFFFF);
              break;
            }
            int operator = script[pos++] & 7;
            int value = statValues[script[pos] & 0xFF];
            pos++;
            int middle = script[pos] << 8;
            pos++;
            ok = compare(operator, value, (middle | script[pos] & 0xFF) & 0xFFFF);
            break;
          }
          case 160:
          {
            int part = dateComponent((script[pos] & 0xF) >> 2);
            int kind = script[pos] & 3;
            pos++;
            byte value = script[pos];
            if (kind == 0)
            {
              ok = part == value;
              break;
            }
            if (kind == 1)
            {
              ok = part % (value >> 4 & 0xF) == (value & 0xF);
              break;
            }
            if (kind == 2)
            {
              ok = part > value;
              break;
            }
            ok = part < value;
            break;
          }
          case 176:
            orCount = (script[pos] & 0xF) + 1;
            ok = false;
            anyMatch = false;
            break;
          case 192:
          case 208:
          {
            int delay = (script[pos] << 8 | script[++pos] & 0xFF) & 0xFFF;
            int started = questTimers[script[++pos] & 0xFF];
            ok = started != -1 && (opcode == 192 ? delay + started < gameTime : delay + started > gameTime);
            break;
          }
          case 224:
          {
            if ((script[pos] & 0xFF) == 224)
            {
              boolean listed;
              if (menuLevel == 1)
              {
                pos++;
                listed = indexOf(menuActions, found = resolveRegister(script[pos])) != -1;
              }
              else
              {
                listed = false;
              }
              ok = listed;
              if (listed) {
                registers[0] = found;
              }
              break;
            }
            pos++;
            byte target = resolveRegister(script[pos]);
            if (ok = menuLevel == 2 && targetItem == target) {
              registers[0] = (byte) targetItem;
            }
            break;
          }
          case 240:
            ok = registers[script[pos] & 0xF] == currentCity;
            break;
          default:
            break;
          }
          pos++;
          if (orCount-- > 0)
          {
            anyMatch = anyMatch || ok;
            if (orCount == 0 && !anyMatch) {
              break;
            }
          }
          else if (!ok)
          {
            break;
          }
        }
      }
    }
    currentQuest = -1;
    return -1;
  }

  public static void beginQuest(int quest)
  {
    currentQuest = quest;
    scriptPos = questScripts[quest][0] + 2;
    questFlags[quest] |= quest < questCount ? 5 : 1;
    questTimers[currentQuest] = gameTime;
    savedState = state;
    clearSpeakers();
    state = 22;
  }

  public static byte resolveRegister(byte value)
  {
    return (value & 0x80) == 0 ? value == playerId ? (byte) 0 : value : registers[value & 0x7F];
  }

  public static String questText(boolean ownQuest)
  {
    int quest = currentQuest;
    if (!ownQuest) {
      quest = questScripts[currentQuest][++scriptPos] & 0xFF;
    }
    String text = questTexts[quest][questScripts[currentQuest][++scriptPos] & 0xFF];
    for (int c = 0; c < text.length(); c++)
    {
      char ch = text.charAt(c);
      int kind = ch >> 8 & 0xFF;
      int value = ch & 0xFF;
      if (kind > 0 && kind < 4)
      {
        String insert;
        if (kind == 1) {
          insert = characterNames[resolveRegister((byte) value)];
        } else if (kind == 2) {
          insert = "";
        } else {
          insert = itemNames[value];
        }
        text = new StringBuffer().append(text.substring(0, c)).append("$").append((char) (kind - 1)).append(insert)
            .append("$").append('\u0005').append(text.substring(c + 1)).toString();
        c += 3 + insert.length();
      }
    }
    return text;
  }

  public static void startQuest()
  {
    byte[] script = questScripts[currentQuest];
    interpret:
    while (scriptPos < script.length)
    {
      switch (script[scriptPos] & 0xF0)
      {
      case 0:
        if ((script[scriptPos] & 0xF8) == 0) {
          scriptFlag = chance(script[++scriptPos] & 0xFF);
        } else {
          scriptFlag = compare(script[scriptPos++] & 7, progress[registers[0]], script[scriptPos] & 0xFF);
        }
        scriptPos++;
        continue;
      case 16:
        startEvent((byte) ((script[scriptPos++] & 0xF | script[scriptPos] >> 3 & 0x10) & 0xFF), (byte) (script[scriptPos] & 0x7F), (byte) 0, lastSpeaker);
        break;
      case 32:
      {
        int code;
        if ((code = script[scriptPos] & 0xF) == 3)
        {
          state = 88;
          currentText = questText(true);
          break;
        }
        if ((code & 3) != 0 && ((code & 3) != 1 || !scriptFlag) && ((code & 3) != 2 || scriptFlag))
        {
          scriptPos += code >> 2 == 0 ? 1 : 2;
          continue;
        }
        if (code >> 2 == 0)
        {
          questFlags[currentQuest] |= 2;
          scriptPos = 0;
          break interpret;
        }
        scriptPos = questScripts[currentQuest][0] + 2 + (script[++scriptPos] & 0xFF);
        continue;
      }
      case 48:
        adjustStat(script[scriptPos++] & 0xF, script[scriptPos++]);
        continue;
      case 64:
      {
        int code;
        if ((code = script[scriptPos++] & 0xF) == 0)
        {
          startEvent((byte) 3, (byte) 0, (byte) 0, resolveRegister(script[scriptPos]));
          break;
        }
        if (code == 1)
        {
          progress[resolveRegister(script[scriptPos++])] = -1;
          continue;
        }
        if (code == 2)
        {
          int pool = script[scriptPos] >> 4 & 0xF;
          int pick = 0;
          while (pick == 0 || pick == playerId || pick == targetItem || progress[pick] < 0)
          {
            if (pool == 15)
            {
              pick = randomInt(characterNames.length);
              continue;
            }
            byte[] candidates = itemPools[pool];
            pick = candidates[randomInt(candidates.length)];
          }
          registers[script[scriptPos++] & 0xF] = (byte) pick;
          continue;
        }
      }
      // other codes fall through to the item opcode
      case 80:
      {
        int item = script[scriptPos + 1] & 0xFF;
        if ((script[scriptPos] & 8) != 0) {
          item = registers[item];
        }
        int kind;
        if ((kind = script[scriptPos++] & 3) == 2)
        {
          scriptFlag = isKnown(item, false);
          scriptPos++;
          continue;
        }
        if (kind == 0)
        {
          if (getCategory(item) == 2 || !isKnown(item, false)) {
            learnItem(item);
          }
        }
        else
        {
          loseItem(item);
        }
        break;
      }
      case 96:
      {
        clearSpeakers();
        currentCity = (byte) (script[++scriptPos] >> 4 & 0xF);
        if (currentCity == 15)
        {
          currentCity = characterStats[0][12];
          currentSkill = 0;
          menuLevel = 2;
        }
        else
        {
          int district = script[scriptPos] & 0xF;
          if (district == 15)
          {
            menuLevel = 0;
          }
          else
          {
            menuLevel = 1;
            currentSkill = (byte) (cityEvents[currentCity][district] & 0x7F);
          }
        }
        advanceTime(1);
        dirtyMenu = true;
        break;
      }
      case 112:
      {
        int quest = script[scriptPos + 1] & 0xFF;
        int kind = script[scriptPos++] & 0xF;
        if (kind == 2) {
          questFlags[quest] &= ~1;
        } else if (kind == 1) {
          questFlags[quest] |= 4;
        } else {
          questFlags[quest] &= ~4;
        }
        scriptPos++;
        continue;
      }
      case 128:
        scriptFlag = compare(script[scriptPos++] & 0xF, roundPoints, script[scriptPos++] & 0xFF);
        continue;
      case 144:
      {
        int kind = script[scriptPos] & 0xF;
        String text = questText(0 == (kind & 1));
        if (kind < 2)
        {
          showChoices(text, true);
          break;
        }
        showDialog((byte) -1, text);
        break;
      }
      case 160:
        if ((script[scriptPos] & 0xF) == 0)
        {
          startEvent((byte) 3, (byte) 0, resolveRegister(script[++scriptPos]), resolveRegister(script[++scriptPos]));
          break;
        }
        scriptFlag = compare(script[scriptPos++] & 7, characterStats[0][script[scriptPos++] & 0xFF], script[scriptPos++] & 0xFF);
        continue;
      case 176:
        if ((script[scriptPos++] & 0xF) == 0)
        {
          int amount;
          money += amount = script[scriptPos++] << 16 | (script[scriptPos++] & 0xFF) << 8 | script[scriptPos] & 0xFF;
          showToast(new StringBuffer().append("金钱").append(amount > 0 ? "\u52a0" : "\u51cf")
              .append(Math.abs(amount / 10)).append("两").toString(), -1);
          break;
        }
        adjustProgress(resolveRegister(script[scriptPos++]), script[scriptPos++]);
        continue;
      case 192:
      {
        int visitChance = Math.min(100, (script[scriptPos] & 0xF) * 7);
        int city = script[++scriptPos] >> 4 & 0xF;
        int district = script[scriptPos++] & 0xF;
        eventActions[city][district] = append(eventActions[city][district], resolveRegister(script[scriptPos++]), false);
        eventChances[city][district] = append(eventChances[city][district], (byte) visitChance, false);
        continue;
      }
      case 208:
        advanceTimeScaled((script[scriptPos] & 0xF) << 16 | script[++scriptPos] << 8 & 0xFF00 | script[++scriptPos] & 0xFF, 0);
        break;
      case 224:
        if ((script[scriptPos++] & 0xF) == 0) {
          cityEvents[script[scriptPos] >> 4 & 0xF][script[scriptPos] & 0xF] &= 0x7F;
        } else {
          cityEvents[script[scriptPos] >> 4 & 0xF][script[scriptPos] & 0xF] |= 0x80;
        }
        scriptPos++;
        continue;
      case 240:
      {
        int kind = script[scriptPos] & 0xF;
        showDialog(resolveRegister(script[++scriptPos]), questText(kind == 0));
        break;
      }
      default:
        break;
      }
      scriptPos++;
      return;
    }
    if (scriptPos >= script.length) {
      questFlags[currentQuest] &= ~2;
    }
    if (currentQuest == 0) {
      markTutorialSeen(0);
    }
    int finished = currentQuest;
    currentQuest = -1;
    state = savedState;
    findQuest(finished + 1, finished < questCount ? questCount : questScripts.length);
  }

  public static int dateComponent(int part)
  {
    if (part == 0) {
      return gameTime / 4320;
    }
    if (part == 1) {
      return gameTime / 360 % 12;
    }
    if (part == 2) {
      return gameTime / 12 % 30;
    }
    return gameTime % 12;
  }

  public static void releaseResources()
  {
    if (charBank != null) {
      charBank.unload(-1, 0);
    }
    backgroundImage = null;
    questScripts = null;
    questTexts = null;
    collectGarbage();
  }

  public static void resetGame()
  {
    advanceTime(-gameTime);
    menuLevel = 0;
    actionType = 0;
    targetItem = 0;
    currentSkill = 0;
    currentQuest = -1;
    cursor = 0;
    selected = 0;
    characterItems[0] = null;
    characterItems[0] = new byte[0];
    tutorialStep = 0;
    if (knownBits == null)
    {
      knownBits = new byte[32];
      progress = new byte[characterNames.length];
      questFlags = new byte[questScripts.length];
      questTimers = new int[questScripts.length];
      registers = new byte[16];
      tutorialBits = new byte[8];
      menuActions = new byte[10];
      menuLabels = new String[10];
    }
    else
    {
      fillBytes(knownBits, 0, -1, (byte) 0);
      fillBytes(progress, 0, -1, (byte) 1);
      fillBytes(questFlags, 0, -1, (byte) 0);
      fillBytes(tutorialBits, 0, -1, (byte) 0);
    }
    fillBytes(registers, 0, -1, (byte) -1);
    statValues = null;
    statValues = new int[4];
    registers[14] = 0;
    for (int quest = questTimers.length - 1; quest >= 0; quest--) {
      questTimers[quest] = -1;
    }
    pendingEvent = -1;
  }

  public static void beginNewTurn()
  {
    cursor = 0;
    selected = 0;
    dirtyMenu = true;
    timeRemainder = 0;
    menuCount = 0;
    timer = 259200 + (maxValue / 2 + randomInt(maxValue) - characterStats[0][11] / 4) % 60 * 12 * 30;
    avatarIndices[0] = avatarIndices[playerId];
  }

  public static void startGame(byte id)
    throws IOException
  {
    playerId = id;
    characterNames[0] = "\u5434\u8317";
    age = 23;
    state = 19;
    for (int stat = 1; stat <= 9; stat++) {
      characterStats[0][stat] = (byte) (randomInt(24) + 5);
    }
    characterStats[0][2] = 100;
    characterStats[0][9] = (byte) (randomInt(30) + 40);
    characterStats[0][10] = (byte) randomInt(256);
    characterStats[0][11] = (byte) randomInt(100);
    byte homeCity = characterStats[0][12] = (byte) randomInt(8);
    eventActions[homeCity][1] = append(eventActions[homeCity][1], playerId, true);
    eventChances[homeCity][1] = append(eventChances[homeCity][1], (byte) 100, true);
    currentCity = characterStats[0][12] = homeCity;
    tutorialEnabled = true;
    maxValue = characterStats[0][2];
    money = 500;
  }

  public static int getPlayerStat(int stat)
  {
    return getStat(0, stat);
  }

  public static int getStat(int who, int stat)
  {
    int value = characterStats[who][stat] & 0xFF;
    if (stat == 1) {
      value /= 2;
    } else if (stat >= 3 && stat <= 8) {
      value /= 30;
    } else if (stat == 9) {
      value -= 50;
    }
    return value;
  }

  public static boolean hasFlag(int who, int bit)
  {
    return 0 != (characterStats[who][10] & 1 << bit);
  }

  public static void adjustStat(int stat, int delta)
  {
    int limit = 100;
    if (stat == 1) {
      limit = 200;
    } else if (stat == 2) {
      limit = maxValue;
    }
    int value = (characterStats[0][stat] & 0xFF) + delta;
    if (value > limit) {
      value = limit;
    }
    if (value < 0) {
      value = 0;
    }
    if (stat >= 3 && stat <= 8)
    {
      int level = value / 30;
      for (int rank = 1; rank <= level; rank++) {
        gainItem(toGlobalIndex(1, 8 + (stat - 3) * 3 + rank - 1), false);
      }
    }
    characterStats[0][stat] = (byte) value;
  }

  public static boolean isKnown(int item, boolean seen)
  {
    return ((seen ? seenBits : knownBits)[item / 8] & 1 << item % 8) != 0;
  }

  public static void learnItem(int item)
  {
    gainItem(item, true);
  }

  public static void gainItem(int item, boolean announce)
  {
    if (item <= 255)
    {
      knownBits[item / 8] |= 1 << item % 8;
      seenBits[item / 8] |= 1 << item % 8;
      int category = getCategory(item);
      if (category == 1)
      {
        if (item - firstGroupSize < 8) {
          characterStats[0][10] |= 1 << item - firstGroupSize;
        }
      }
      else if (category == 2)
      {
        counters[toLocalIndex(category, item)]++;
      }
      else if (category == 3)
      {
        characterItems[0] = append(characterItems[0], toLocalIndex(category, item), false);
      }
      if (state >= 20 && state != 43 && announce) {
        showToast(new StringBuffer().append("\u5f97\u5230:").append(itemName(item)).toString(), item);
      }
    }
  }

  public static void loseItem(int item)
  {
    showToast(new StringBuffer().append("\u5931\u53bb:").append(itemName(item)).toString(), item);
    knownBits[item / 8] &= ~(1 << item % 8);
  }

  public static void adjustProgress(int who, int delta)
  {
    progress[who] += delta;
    if (progress[who] < 0) {
      progress[who] = 0;
    }
    if (progress[who] > 100) {
      progress[who] = 100;
    }
    int total = 0;
    int counted = firstGroupSize;
    for (int c = 0; c < firstGroupSize; c++) {
      if (progress[c] >= 0) {
        total += progress[c];
      } else {
        counted--;
      }
    }
    progress[progress.length - 1] = (byte) (total / counted);
  }

  public static void applyOutcome(int stat, int enemyStat, int winGain, int loseGain, int divisor, int winBase, int loseBase)
  {
    adjustStat(stat, (randomInt(characterStats[0][11]) > 50 ? 2 : 1) * ((roundPoints == 100 ? winGain : loseGain)
        / (((characterStats[0][stat] & 0xFF) - (characterStats[playerIds[1]][enemyStat] & 0xFF)) / divisor + (roundPoints == 100 ? winBase : loseBase))));
  }

  public static void dealMinigameCell(int slot)
  {
    minigameCells[slot + 9] = (byte) (23 + randomInt(2));
    minigameCells[slot] = (byte) (15 + randomInt(10) - eventParam / 9);
  }

  public static void startEvent(byte type, byte param, byte first, byte second)
  {
    eventType = type;
    eventParam = param;
    if (playerIds == null) {
      playerIds = new byte[2];
    }
    playerIds[0] = first;
    playerIds[1] = second;
    if (eventType == 23)
    {
      nextCity = (byte) (currentCity == 14 ? 3 : 14);
      advanceTime(travelTime(currentCity, nextCity));
      currentCity = nextCity;
      advanceTime(eventTypes[eventType]);
    }
    else if (eventType >= 3)
    {
      if (eventType == 20 || eventType == 22) {
        eventType = 21;
      }
      state = eventType + 37;
      advanceTime(eventTypes[eventType]);
    }
  }

  public static void clearSpeakers()
  {
    speakerIds[1] = -1;
    speakerIds[0] = -1;
    speakerIndex = -1;
    speakerLines[1] = null;
    speakerLines[0] = null;
  }

  public static void showDialog(byte speaker, String text)
  {
    if (speaker < -1) {
      speaker = registers[speaker & 0x7F];
    }
    if (speaker > 0) {
      lastSpeaker = speaker;
    }
    String line = speaker == -1 ? text : new StringBuffer().append("$\u0006").append(characterNames[speaker]).append(":$").append('\u0005').append(text)
        .toString();
    speakerIndex = speaker <= 0 ? 1 : 0;
    speakerIds[speakerIndex] = speaker;
    speakerLines[speakerIndex] = line;
    lineOffsets[speakerIndex] = wrapText(line, 99);
    charIndex = 0;
    lineIndex = 0;
    pageOffset = 0;
    state = 21;
    pendingState = 2;
  }

  public static void showToast(String text, int icon)
  {
    dialogIcon = icon;
    dialogText = text;
    dialogMode = 1;
  }

  public static void showChoices(String text, boolean shuffle)
  {
    int end;
    for (int start = 0; start < text.length(); start = end + 1)
    {
      if ((end = text.indexOf(124, start)) == -1) {
        end = text.length();
      }
      choiceList.addElement(text.substring(start, end));
    }
    choiceDefault = 0;
    if (choiceList.size() == 1)
    {
      choiceList.addElement("\u662f");
      choiceList.addElement("\u5426");
    }
    else if (shuffle)
    {
      int last = choiceList.size() - 1;
      int rotations;
      choiceDefault = (byte) (rotations = randomInt(last));
      while (rotations-- > 0)
      {
        Object option = choiceList.elementAt(last);
        choiceList.removeElementAt(last);
        choiceList.insertElementAt(option, 1);
      }
    }
    lineBreaks = wrapText((String) choiceList.elementAt(0), 110);
    choiceCount = (byte) (choiceList.size() - 1);
    dialogChoice = 0;
    dialogMode = 2;
  }

  public static void markTutorialSeen(int id)
  {
    tutorialBits[id / 8] |= 1 << id % 8;
    tutorialStep = 0;
  }

  public static boolean tutorialPending(int id)
  {
    return tutorialEnabled && (tutorialBits[id / 8] & 1 << id % 8) == 0;
  }

  public static boolean drawMessageBox(String text, Graphics graphics)
  {
    if (messageBoxText != text)
    {
      messageBoxWidth = 118;
      messageBoxHeight = lineHeight * 3 + 6;
      messageBoxX = (128 - messageBoxWidth) / 2;
      messageBoxY = (128 - messageBoxHeight) / 2;
      messageBoxText = text;
      messageBoxLines = wrapText(messageBoxText, messageBoxWidth - 8);
      messageBoxLine = 0;
    }
    drawPanelAtCenter(messageBoxWidth, messageBoxHeight, graphics);
    graphics.setColor(0);
    drawTextLines(messageBoxText, messageBoxX + 3, messageBoxY + 3, messageBoxLines, messageBoxLine, 3, graphics);
    if (isJustPressed(7542282) && (messageBoxLine += 3) >= messageBoxLines.length - 1)
    {
      messageBoxText = null;
      messageBoxLines = null;
      return false;
    }
    return true;
  }

  public static boolean updateDialogs(Graphics graphics)
  {
    boolean idle = dialogMode == 0;
    switch (dialogMode)
    {
    case 1:
    {
      boolean showCard = dialogIcon != -1 && getCategory(dialogIcon) == 0;
      int boxWidth = smallFont.stringWidth(dialogText) + 20;
      int boxHeight = lineHeight + 12 + (showCard ? 36 : 0);
      drawPanelAtCenter(boxWidth, boxHeight, graphics);
      int boxX = (128 - boxWidth) / 2;
      int boxY = (128 - boxHeight) / 2;
      graphics.translate(boxX, boxY);
      if (showCard) {
        drawStatusItem(dialogIcon, (boxWidth - 26) / 2, 3, false, graphics);
      }
      graphics.setColor(8213543);
      drawText(dialogText, boxWidth / 2, boxHeight - 5, 33, graphics);
      graphics.translate(-boxX, -boxY);
      if (isJustPressed(7542282))
      {
        dialogMode = 0;
        dialogText = null;
      }
      break;
    }
    case 2:
    {
      int boxWidth = 115;
      moveChoiceCursor();
      int boxHeight = (lineBreaks.length - 1 + choiceCount) * lineHeight + 4 + 4 + 2 + 2;
      drawPanelAtCenter(boxWidth, boxHeight, graphics);
      int boxX = (128 - boxWidth) / 2;
      int boxY = (128 - boxHeight) / 2;
      graphics.setColor(8213543);
      int textX;
      int textY;
      drawTextLines((String) choiceList.elementAt(0), textX = boxX + 4, textY = boxY + 4, lineBreaks, 0, lineBreaks.length - 1, graphics);
      int optionY = textY + ((lineBreaks.length - 1) * lineHeight + 4);
      for (int option = 1; option < choiceList.size(); option++)
      {
        if (option == dialogChoice + 1)
        {
          graphics.setColor(1118549);
          graphics.fillRect(textX, optionY, boxWidth - 8, lineHeight);
          graphics.setColor(16777215);
        }
        else
        {
          graphics.setColor(0);
        }
        drawText((String) choiceList.elementAt(option), textX, optionY, 20, graphics);
        optionY += lineHeight;
      }
      if (isJustPressed(5374464))
      {
        dialogMode = 0;
        scriptFlag = choiceDefault == dialogChoice;
        choiceDefault = (byte) ((dialogChoice - choiceDefault + choiceCount) % choiceCount);
        choiceList.removeAllElements();
      }
      break;
    }
    default:
      break;
    }
    return idle;
  }

  public static void handleTurn()
    throws IOException
  {
    previousSelected = selected;
    moveMenuCursor();
    int action = menuCount - selected - 1;
    if (menuLevel == 4 || menuLevel == 3 && actionType != 17 && actionType != 16)
    {
      menuLevel = 2;
      if (actionType != 2 && currentSkill != 0)
      {
        menuLevel = 1;
        targetItem = -1;
      }
      actionType = -1;
      dirtyMenu = true;
    }
    if (menuCount != 0)
    {
      if (menuActions[action] == 25 && menuLevel == 0 && characterStats[0][2] != 0)
      {
        dirtyMenu = true;
      }
      else if (isJustPressed(5243392))
      {
        dirtyMenu = true;
        if (menuActions[action] == 25 && menuLevel == 0)
        {
          dirtyMenu = false;
          actionType = 25;
          checkQuests(true);
          actionType = -1;
        }
        else if (characterStats[0][2] == 0)
        {
          menuLevel = 0;
          currentSkill = -1;
          targetItem = -1;
          actionType = -1;
        }
        else if (menuActions[action] == -127)
        {
          clearSpeakers();
          if (menuLevel > 0) {
            if (menuLevel == 1) {
              currentSkill = -1;
            } else if (menuLevel == 2) {
              targetItem = -1;
            } else if (menuLevel == 3) {
              actionType = -1;
            }
          }
          menuLevel--;
        }
        else if (menuLevel == -1)
        {
          menuLevel++;
          if (currentCity != menuActions[action])
          {
            advanceTime(travelTime(currentCity, menuActions[action]));
            currentCity = menuActions[action];
          }
        }
        else if (menuLevel == 0)
        {
          menuLevel++;
          currentSkill = menuActions[action];
          advanceTime(1);
        }
        else if (menuLevel == 1)
        {
          if (menuActions[action] >= 0)
          {
            menuLevel++;
            targetItem = registers[0] = menuActions[action];
            if (targetItem == playerId) {
              targetItem = 0;
            }
          }
          else
          {
            startEvent((byte) (-menuActions[action] - 1), (byte) 0, (byte) 0, (byte) 0);
            dirtyMenu = false;
          }
        }
        else if (menuLevel == 2)
        {
          menuLevel++;
          actionType = menuActions[action];
          if (actionType == 2)
          {
            state = 39;
            dirtyMenu = false;
          }
          else if (actionType == 4)
          {
            state = 27;
            dirtyMenu = false;
          }
          else if (actionType != 16 && actionType != 17)
          {
            if (actionType != 0 && actionType != 2 && actionType != 5) {
              adjustProgress(targetItem, 6 / (progress[targetItem] / 30 + 1));
            }
            checkQuests(true);
            if (currentQuest == -1) {
              startEvent((byte) actionType, (byte) 0, (byte) 0, (byte) targetItem);
            }
            dirtyMenu = false;
          }
        }
        else if (menuLevel == 3)
        {
          menuLevel++;
          if (actionType == 17)
          {
            prevCity = currentCity;
            eventActions[currentCity][1] = removeOne(eventActions[currentCity][1], true);
            eventChances[currentCity][1] = removeOne(eventChances[currentCity][1], true);
            nextCity = characterStats[0][12] = menuActions[action];
            eventActions[nextCity][1] = append(eventActions[nextCity][1], playerId, true);
            eventChances[nextCity][1] = append(eventChances[nextCity][1], (byte) 100, true);
            advanceTime(120);
            currentCity = nextCity;
          }
          else if (actionType == 16)
          {
            eventParam = menuActions[action];
            state = 53;
          }
          dirtyMenu = false;
        }
      }
    }
    if (dirtyMenu)
    {
      buildMenu();
      itemCount = menuCount;
      selected = itemCount - 1;
      if (characterStats[0][2] != 0) {
        checkQuests(false);
      }
      dirtyMenu = false;
    }
  }

  private static void addMenuItem(byte action, String label)
  {
    menuActions[menuCount] = action;
    menuLabels[menuCount++] = label;
  }

  public static void drawVerticalText(String text, int x, int y, Graphics graphics)
  {
    y -= 26;
    int step = (52 - lineHeight) / (text.length() - 1);
    for (int c = 0; c < text.length(); c++)
    {
      char ch = text.charAt(c);
      graphics.setColor(13153171);
      graphics.drawChar(ch, x + 2, y, 17);
      graphics.setColor(9927505);
      graphics.drawChar(ch, x + 1, y, 17);
      y += step;
    }
  }

  public static void drawTurnHistory(Graphics graphics)
  {
    int spacing = menuCount > 8 ? 13 : 15;
    int x = 116 - menuCount * spacing;
    for (int item = menuCount - 1; item >= 0; item--)
    {
      x += spacing;
      drawVerticalText(menuLabels[item], x, 100, graphics);
    }
  }

  public static int travelTime(int from, int to)
  {
    byte forward = (byte) (from << 4 | to);
    byte backward = (byte) (to << 4 | from);
    for (int i = 0; i < combinationTable.length; i += 2) {
      if (forward == combinationTable[i] || backward == combinationTable[i]) {
        return combinationTable[i + 1];
      }
    }
    return -1;
  }

  public static void buildMenu()
  {
    needsRedraw = false;
    menuCount = 0;
    if (menuLevel == -1)
    {
      for (int i = 0; i < combinationTable.length - 2; i += 2)
      {
        int other = -1;
        if ((combinationTable[i] & 0xF) == currentCity) {
          other = 0xF & combinationTable[i] >> 4;
        } else if ((combinationTable[i] >> 4 & 0xF) == currentCity) {
          other = 0xF & combinationTable[i];
        }
        if (other != -1) {
          addMenuItem((byte) other, cityNames[other]);
        }
      }
      addMenuItem(currentCity, "\u8fd4\u56de");
    }
    else if (menuLevel == 0)
    {
      if (characterStats[0][2] == 0)
      {
        addMenuItem((byte) 25, messageTexts[25]);
        return;
      }
      for (int i = 0; i < cityEvents[currentCity].length; i++)
      {
        byte district;
        if (((district = cityEvents[currentCity][i]) & 0x80) == 0) {
          addMenuItem(district, districtNames[district]);
        }
      }
    }
    else if (menuLevel == 1)
    {
      int slot = cityEvents[currentCity].length - 1;
      while (cityEvents[currentCity][slot] != currentSkill && --slot >= 0) {}
      if (slot >= 0) {
        for (int i = 0; i < eventActions[currentCity][slot].length && menuCount < 7; i++)
        {
          byte who;
          if ((who = eventActions[currentCity][slot][i]) >= 0)
          {
            if (who == playerId)
            {
              if (currentSkill == 0) {
                addMenuItem(who, "\u81ea\u5b85");
              }
            }
            else if (chance(eventChances[currentCity][slot][i]) && progress[who] >= 0)
            {
              addMenuItem(who, characterNames[who]);
            }
          }
          else
          {
            addMenuItem(who, messageTexts[-who - 1]);
          }
        }
      }
    }
    else if (menuLevel == 2)
    {
      if (targetItem != 0 && targetItem != playerId)
      {
        for (int i = 0; i < bonusItems.length; i++) {
          addMenuItem(bonusItems[i], messageTexts[bonusItems[i]]);
        }
        for (int i = 0; i < pairRules.length; i += 2) {
          if (currentSkill == pairRules[i]) {
            addMenuItem(pairRules[i + 1], messageTexts[pairRules[i + 1]]);
          }
        }
        for (int i = 0; i < comboRules.length; i += 3) {
          if (comboRules[i] == targetItem && progress[targetItem] >= comboRules[i + 2]) {
            addMenuItem(comboRules[i + 1], messageTexts[comboRules[i + 1]]);
          }
        }
        if (hasFlag(0, 0)) {
          addMenuItem((byte) 5, messageTexts[5]);
        }
      }
      else
      {
        if (hasFlag(0, 5)) {
          addMenuItem((byte) 11, messageTexts[11]);
        }
        addMenuItem((byte) 15, messageTexts[15]);
        addMenuItem((byte) 16, messageTexts[16]);
        addMenuItem((byte) 17, messageTexts[17]);
      }
    }
    else if (menuLevel == 3)
    {
      if (actionType == 17)
      {
        for (byte city = 0; city < 8; city++) {
          addMenuItem(city, cityNames[city]);
        }
      }
      else if (actionType == 16)
      {
        addMenuItem((byte) 0, "\u4e00\u5929");
        addMenuItem((byte) 1, "\u5341\u5929");
        addMenuItem((byte) 2, "\u4e00\u6708");
        addMenuItem((byte) 3, "\u4e00\u5e74");
      }
    }
    if ((menuLevel != 0 || currentCity != 14) && menuLevel != -1) {
      addMenuItem((byte) -127, messageTexts[0]);
    }
  }

  public static void advanceTime(int amount)
  {
    advanceTimeScaled(amount, 100);
  }

  public static void advanceTimeScaled(int amount, int costPercent)
  {
    int oldYear = gameTime / 4320;
    int oldMonth = gameTime / 360;
    gameTime += amount;
    int newYear = gameTime / 4320;
    int newMonth = gameTime / 360;
    age += newYear - oldYear;
    if (age >= 50)
    {
      adjustStat(1, -(age / 30 + 1) * (newMonth - oldMonth));
      for (int stat = 3; stat <= 8; stat++) {
        adjustStat(stat, (age + 40) / 55 * (newMonth - oldMonth));
      }
    }
    timeRemainder += amount * costPercent;
    int cost = timeRemainder / 100;
    timeRemainder -= cost * 100;
    money -= cost;
    if (money < 0)
    {
      if (characterStats[0][2] >= 0) {
        adjustStat(2, Math.min(-1, money / 2));
      }
      money = 0;
    }
    int month = dateComponent(1);
    dateText = new StringBuffer()
        .append(month == 0 ? "\u6b63" : new StringBuffer().append("").append(strings[15].charAt(month)).toString())
        .append("\u6708").toString();
    int day = dateComponent(2);
    dateText = new StringBuffer().append(dateText).append(strings[15].charAt(day != 19 && day != 29 ? 12 + day / 10 : (day - 9) / 10))
        .append("").append(strings[15].charAt(day % 10)).toString();
    int hour = dateComponent(3);
    dateText = new StringBuffer().append(dateText).append("").append(strings[16].charAt(hour)).toString();
  }

  public static void dealHands()
  {
    for (byte side = 0; side < 2; side++)
    {
      int suit;
      if (playerIds[side] == 0)
      {
        suit = randomInt(4);
      }
      else
      {
        suit = randomInt(4);
        if (maxOf(characterStats[playerIds[side]], 5, 4) >= 30) {
          for (; characterStats[playerIds[side]][suit + 5] < 30; suit = randomInt(4)) {}
        }
      }
      handSlots[side] = (byte) suit;
      int mask = 0x10 | 1 << handSlots[side];
      playerHands[side] = null;
      playerHands[side] = new byte[0];
      byte[] owned = characterItems[playerIds[side]];
      for (int i = owned.length - 1; i >= 0; i--) {
        if ((itemFlags[owned[i]] & mask) != 0) {
          playerHands[side] = append(playerHands[side], owned[i], false);
        }
      }
    }
  }

  public static void resolveAttack()
  {
    for (int side = 0; side < 2; side++)
    {
      if (actionSlots[side + 4] != -1)
      {
        if (actionSlots[side + 4] == 29 && actionSlots[side] != 29)
        {
          byte[] hand = new byte[handCards[1 - side].length - 1];
          for (int i = 0; i < hand.length; i++) {
            if (handCards[3 - side][i] == 1)
            {
              hand[i] = handCards[1 - side][hand.length];
              handCards[3 - side][i] = handCards[3 - side][hand.length];
            }
            else
            {
              hand[i] = handCards[1 - side][i];
            }
          }
          handCards[1 - side] = null;
          handCards[1 - side] = hand;
          if (playerIds[1 - side] == 0)
          {
            cursorLimit = hand.length;
            if (cursor >= cursorLimit) {
              cursor = cursorLimit - 1;
            }
          }
        }
        actionSlots[side] = actionSlots[side + 4];
        actionSlots[side + 2] = 0;
        actionSlots[side + 4] = -1;
      }
      else if (++actionSlots[side + 2] >= (actionSlots[side] != 22 && actionSlots[side] != 27 ? 5 : 3))
      {
        if (actionSlots[side] == 29)
        {
          byte[] hand = new byte[handCards[1 - side].length + 1];
          System.arraycopy(handCards[1 - side], 0, hand, 0, hand.length - 1);
          handCards[1 - side] = hand;
          if (playerIds[1 - side] == 0) {
            cursorLimit = hand.length;
          }
        }
        actionSlots[side] = -1;
      }
      actionSlots[7] = -1;
      actionSlots[6] = -1;
      if (hasFlag(playerIds[side], 7))
      {
        playerHp[side] += playerHp[side] * 5 / 100;
        byte maxHp = playerIds[side] == 0 ? maxValue : characterStats[playerIds[side]][2];
        if (playerHp[side] > maxHp) {
          playerHp[side] = maxHp;
        }
      }
    }
    subMode = 0;
    tickHands();
    roundCount++;
  }

  public static void evaluateAttackResult()
  {
    if (playerScores[0] == playerScores[1]) {
      return;
    }
    damageOut[1] = 0;
    damageOut[0] = 0;
    int winner = playerScores[0] > playerScores[1] ? 0 : 1;
    int damage = (9 * getStat(playerIds[winner], 1) / 2 - 40 * getStat(playerIds[1 - winner], 1) / 2 + 4100) / 150;
    if (damage < 1) {
      damage = 1;
    }
    if (attackCards[winner].length == 1) {
      damage += damage * itemValues[attackCards[winner][0]] / 10;
    }
    int dealt = (damage * 9 + randomInt(damage * 2)) / 10;
    byte ownEffect = actionSlots[winner];
    if (ownEffect != -1 && actionSlots[winner + 2] != -1)
    {
      if (ownEffect == 25)
      {
        actionSlots[winner + 6] = 0;
        dealt += dealt >> 1;
      }
      else if (ownEffect == 27)
      {
        actionSlots[winner + 6] = 0;
        dealt <<= 1;
      }
    }
    byte otherEffect = actionSlots[1 - winner];
    if (otherEffect != -1 && actionSlots[1 - winner + 2] != -1)
    {
      if (otherEffect != 22 && (otherEffect != 23 || attackCards[winner].length != 1))
      {
        if (otherEffect == 24)
        {
          actionSlots[-winner + 7] = 12;
          dealt >>= 1;
        }
        else if (otherEffect == 28)
        {
          damageOut[winner] = dealt;
          if (playerHp[winner] - dealt < 0) {
            damageOut[winner] = playerHp[winner];
          }
          actionSlots[-winner + 7] = 12;
        }
      }
      else
      {
        actionSlots[-winner + 7] = 12;
        dealt = 0;
      }
    }
    damageOut[1 - winner] = dealt;
    if (playerHp[1 - winner] - dealt < 0) {
      damageOut[1 - winner] = playerHp[1 - winner];
    }
    if (tutorialPending(0)) {
      damageOut[1 - winner] = 10;
    }
  }

  public static byte drawCard(int side, boolean tilesOnly)
  {
    if (side == 0 && tutorialPending(0)) {
      return (byte) (tutorialDraws[drawIndex++] - 1 + 9 * handSlots[0] + fourthGroupSize);
    }
    int itemChance = getStat(playerIds[side], 4) << 1;
    if (!tilesOnly && chance(itemChance) && playerHands[side].length > 0) {
      return playerHands[side][randomInt(playerHands[side].length)];
    }
    int skill = getStat(playerIds[side], 5 + handSlots[side]);
    int lowLimit = 30 - skill * 3;
    int middleLimit = 60 - skill * 3;
    int roll = randomInt(90);
    return (byte) ((roll < lowLimit ? 0 : roll < middleLimit ? 1 : 2) * 3 + randomInt(3) + handSlots[side] * 9 + fourthGroupSize);
  }

  public static void tickHands()
  {
    for (int side = 0; side < 2; side++)
    {
      for (int i = handCards[side].length - 1; i >= 0; i--) {
        if (handCards[side + 2][i] == 1)
        {
          handCards[side][i] = drawCard(side, false);
          handCards[side + 2][i] = 0;
        }
      }
      sort(handCards[side]);
      if (playerIds[side] != 0 && handCards[side][handCards[side].length - 3] < fourthGroupSize) {
        for (int i = handCards[side].length - 3; i <= handCards[side].length - 1; i++) {
          handCards[side][i] = drawCard(side, true);
        }
      }
    }
    selectedCount = 0;
  }

  public static void takeCards(int side, int first, int second, int third)
  {
    attackCards[side][0] = handCards[side][first];
    handCards[side + 2][first] = 1;
    if (second != -1)
    {
      attackCards[side][1] = handCards[side][second];
      handCards[side + 2][second] = 1;
      attackCards[side][2] = handCards[side][third];
      handCards[side + 2][third] = 1;
    }
  }

  // returns the strength of the played cards: items in the top byte, triples << 18, runs << 12, pairs << 6
  public static int pickCard(int side)
  {
    byte[] hand = handCards[side];
    if (playerIds[side] == 0)
    {
      if (selectedCount != 1 && selectedCount != 3) {
        return -1;
      }
      attackCards[0] = null;
      byte[] chosen = attackCards[0] = new byte[selectedCount];
      int count = 0;
      byte item = -1;
      for (int i = 0; i < hand.length; i++) {
        if (handCards[2][i] == 1 && (chosen[count++] = hand[i]) < fourthGroupSize) {
          item = hand[i];
        }
      }
      if (selectedCount == 1)
      {
        if (item == -1) {
          return -1;
        }
        if ((itemFlags[item] & 0x10) == 0) {
          return itemValues[item] << 24;
        }
        actionSlots[4] = item;
        return 0;
      }
      if (item != -1) {
        return -1;
      }
      if (actionSlots[0] == 26 && actionSlots[2] != -1) {
        return (chosen[chosen.length - 1] - fourthGroupSize) % 9 + 1 << 18;
      }
      if (chosen[0] == chosen[1] && chosen[1] == chosen[2]) {
        return (chosen[0] - fourthGroupSize) % 9 + 1 << 18;
      }
      if (chosen[0] + 1 == chosen[1] && chosen[1] + 1 == chosen[2]) {
        return (chosen[0] - fourthGroupSize) % 9 + 1 << 12;
      }
      int kicker;
      if (chosen[0] == chosen[1]) {
        kicker = 2;
      } else if (chosen[1] == chosen[2]) {
        kicker = 0;
      } else {
        return (chosen[0] - fourthGroupSize) % 9 + (chosen[1] - fourthGroupSize) % 9 + (chosen[2] - fourthGroupSize) % 9 + 3;
      }
      return ((chosen[1] - fourthGroupSize) % 9 + 1 << 6) + (chosen[kicker] - fourthGroupSize) % 9 + 1;
    }
    if (actionSlots[side] == 26 && actionSlots[side + 2] != -1)
    {
      attackCards[side] = new byte[3];
      for (int i = 0; i < hand.length; i++) {
        if (hand[i] >= fourthGroupSize)
        {
          takeCards(side, i, i + 1, hand.length - 1);
          return (attackCards[side][2] - fourthGroupSize) % 9 + 1 << 18;
        }
      }
    }
    if (hand[0] < fourthGroupSize)
    {
      byte item = hand[0];
      attackCards[side] = new byte[] { item };
      handCards[side + 2][0] = 1;
      if ((itemFlags[item] & 0x10) == 0) {
        return itemValues[item] << 24;
      }
      if (actionSlots[side] == -1)
      {
        actionSlots[side + 4] = item;
        return 0;
      }
      int next = 0;
      while (true)
      {
        next++;
        if (hand[next] >= fourthGroupSize) {
          break;
        }
        if (next == hand.length - 1 || (itemFlags[hand[next]] & 0x10) == 0)
        {
          attackCards[side][0] = hand[next];
          handCards[side + 2][next] = 1;
          handCards[side + 2][0] = 0;
          return itemValues[hand[next]] << 24;
        }
      }
    }
    byte[] chosen = attackCards[side] = new byte[3];
    for (int i = hand.length - 3; i >= 0; i--) {
      if (hand[i] >= fourthGroupSize && hand[i] == hand[i + 1] && hand[i] == hand[i + 2])
      {
        takeCards(side, i, i + 1, i + 2);
        return (hand[i] - fourthGroupSize) % 9 + 1 << 18;
      }
    }
    for (int i = hand.length - 3; i >= 0; i--) {
      if (hand[i] >= fourthGroupSize && hand[i] + 1 == hand[i + 1] && hand[i + 1] + 1 == hand[i + 2])
      {
        takeCards(side, i, i + 1, i + 2);
        return (hand[i] - fourthGroupSize) % 9 + 1 << 12;
      }
    }
    for (int i = hand.length - 4; i >= 0; i--) {
      if (hand[i] >= fourthGroupSize && hand[i] + 1 == hand[i + 1] && hand[i + 1] == hand[i + 2] && hand[i + 2] + 1 == hand[i + 3])
      {
        takeCards(side, i, i + 1, i + 3);
        return (hand[i] - fourthGroupSize) % 9 + 1 << 12;
      }
    }
    for (int i = hand.length - 2; i >= 0; i--) {
      if (hand[i] >= fourthGroupSize && hand[i] == hand[i + 1])
      {
        int kicker;
        if (i == hand.length - 2)
        {
          takeCards(side, i - 1, i, i + 1);
          kicker = 0;
        }
        else
        {
          takeCards(side, i, i + 1, hand.length - 1);
          kicker = 2;
        }
        return ((hand[i] - fourthGroupSize) % 9 + 1 << 6) + (attackCards[side][kicker] - fourthGroupSize) % 9 + 1;
      }
    }
    int last = hand.length - 3;
    takeCards(side, last++, last++, last);
    return (chosen[0] - fourthGroupSize) % 9 + (chosen[1] - fourthGroupSize) % 9 + (chosen[2] - fourthGroupSize) % 9 + 3;
  }

  public static int getCategory(int item)
  {
    if (item < firstGroupSize) {
      return 0;
    }
    int rest;
    if ((rest = item - firstGroupSize) < secondGroupSize) {
      return 1;
    }
    if ((rest -= secondGroupSize) < thirdGroupSize) {
      return 2;
    }
    if ((rest -= thirdGroupSize) < fourthGroupSize) {
      return 3;
    }
    return 4;
  }

  public static int toGlobalIndex(int category, int index)
  {
    if (category > 0) {
      index += firstGroupSize;
    }
    if (category > 1) {
      index += secondGroupSize;
    }
    if (category > 2) {
      index += thirdGroupSize;
    }
    if (category > 3) {
      index += fourthGroupSize;
    }
    return index;
  }

  public static byte toLocalIndex(int category, int item)
  {
    if (category > 0) {
      item -= firstGroupSize;
    }
    if (category > 1) {
      item -= secondGroupSize;
    }
    if (category > 2) {
      item -= thirdGroupSize;
    }
    if (category > 3) {
      item -= fourthGroupSize;
    }
    return (byte) item;
  }

  public static String itemName(int item)
  {
    if (item < firstGroupSize) {
      return characterNames[item];
    }
    int rest;
    if ((rest = item - firstGroupSize) < secondGroupSize)
    {
      if (rest < 8) {
        return tagLabels[rest];
      }
      rest -= 8;
      return new StringBuffer().append(statLabels[rest / 3 + 3]).append(strings[15].charAt(rest % 3)).toString();
    }
    if ((rest -= secondGroupSize) < thirdGroupSize) {
      return "";
    }
    if ((rest -= thirdGroupSize) < fourthGroupSize) {
      return itemNames[rest];
    }
    return extraNames[(rest - fourthGroupSize) * 2];
  }

  public static String readString()
  {
    return readChars(dataBuffer[dataPos++] & 0xFF);
  }

  public static String readChars(int length)
  {
    char[] chars = new char[length];
    for (int i = 0; i < length; i++) {
      chars[i] = (char) (dataBuffer[dataPos++] << 8 | dataBuffer[dataPos++] & 0xFF);
    }
    return new String(chars);
  }

  public static byte readByte()
  {
    return dataBuffer[dataPos++];
  }

  public static int readUnsignedByte()
  {
    return dataBuffer[dataPos++] & 0xFF;
  }

  public static int readShort()
  {
    return (dataBuffer[dataPos++] & 0xFF) << 8 | dataBuffer[dataPos++] & 0xFF;
  }

  public static int readInt()
  {
    return (dataBuffer[dataPos++] & 0xFF) << 24 | (dataBuffer[dataPos++] & 0xFF) << 16 | (dataBuffer[dataPos++] & 0xFF) << 8
        | dataBuffer[dataPos++] & 0xFF;
  }

  public static byte[] readBytes(byte[] target, int count)
  {
    if (count == -1) {
      count = dataBuffer.length - dataPos;
    }
    if (target == null) {
      target = new byte[count];
    }
    System.arraycopy(dataBuffer, dataPos, target, 0, count);
    dataPos += count;
    return target;
  }

  public static void loadResource(String path)
    throws IOException
  {
    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
    dataBuffer = null;
    dataBuffer = new byte[stream.readShort() & 0xFFFF];
    stream.readFully(dataBuffer);
    stream.close();
    dataPos = 0;
  }

  public static boolean loadRecord(String name)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, false);
      dataBuffer = store.getRecord(1);
      store.closeRecordStore();
      dataPos = 0;
      return true;
    }
    catch (RecordStoreException exception)
    {
      return false;
    }
  }

  public static void loadQuests()
    throws IOException
  {
    if (questScripts == null)
    {
      DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/quest.bin"));
      stream.skip(2L);
      int count = stream.readUnsignedByte();
      questCount = stream.readUnsignedByte();
      questScripts = new byte[count][];
      questTexts = new String[count][];
      for (int quest = 0; quest < count; quest++) {
        questTexts[quest] = new String[stream.readUnsignedByte()];
      }
      // script layout: [condition length][conditions][action length][actions]
      for (int quest = 0; quest < count; quest++)
      {
        int conditionLength = stream.readUnsignedByte();
        byte[] conditions = new byte[conditionLength];
        stream.readFully(conditions);
        int actionLength = stream.readUnsignedByte();
        byte[] actions = new byte[actionLength];
        stream.readFully(actions);
        questScripts[quest] = new byte[2 + conditions.length + actions.length];
        questScripts[quest][0] = (byte) conditionLength;
        System.arraycopy(conditions, 0, questScripts[quest], 1, conditionLength);
        questScripts[quest][conditionLength + 1] = (byte) actionLength;
        System.arraycopy(actions, 0, questScripts[quest], conditionLength + 2, actionLength);
        for (int text = 0; text < questTexts[quest].length; text++)
        {
          char[] chars = new char[stream.readUnsignedByte()];
          for (int c = 0; c < chars.length; c++) {
            chars[c] = stream.readChar();
          }
          questTexts[quest][text] = new String(chars);
        }
      }
      stream.close();
      dataBuffer = null;
    }
  }

  public static void loadItems()
    throws IOException
  {
    if (messageTexts == null)
    {
      loadResource("/x.bin");
      loadCharacters();
      fourthGroupSize = readByte();
      itemNames = new String[fourthGroupSize];
      itemFlags = new byte[fourthGroupSize];
      itemValues = new byte[fourthGroupSize];
      itemCategories = new byte[fourthGroupSize];
      for (int item = 0; item < fourthGroupSize; item++)
      {
        int info = readUnsignedByte();
        itemFlags[item] = (byte) (info >> 3 & 0x1F);
        itemValues[item] = (byte) ((info & 7) + 1);
        int nameInfo = readUnsignedByte();
        itemCategories[item] = (byte) (nameInfo & 0x1F);
        itemNames[item] = readChars(nameInfo >> 5 & 7);
      }
      statLabels = new String[13];
      for (int i = 0; i < 13; i++) {
        statLabels[i] = readChars(2);
      }
      comboRules = readBytes(null, readUnsignedByte() * 3);
      pairRules = readBytes(null, readUnsignedByte() << 1);
      bonusItems = readBytes(null, readUnsignedByte());
      itemPools = new byte[readUnsignedByte()][];
      for (int i = 0; i < itemPools.length; i++) {
        itemPools[i] = readBytes(null, readUnsignedByte());
      }
      secondGroupSize = 26;
      tagLabels = new String[8];
      for (int i = 0; i < 8; i++) {
        tagLabels[i] = readChars(2);
      }
      loadMessages();
      cardDeck = readBytes(null, readShort());
      combinationTable = readBytes(null, readShort());
      avatarIndices = readBytes(null, readShort());
      defaultAvatar = avatarIndices[0];
      dataBuffer = null;
    }
  }

  public static void loadMessages()
    throws IOException
  {
    int count = readUnsignedByte();
    messageTexts = new String[count];
    eventTypes = new byte[count];
    for (int i = 0; i < count; i++)
    {
      eventTypes[i] = readByte();
      messageTexts[i] = readChars(2);
    }
  }

  public static void loadCities()
    throws IOException
  {
    if (cityNames != null)
    {
      cityNames = null;
      cityData = null;
      cityEvents = null;
      eventActions = null;
      eventChances = null;
    }
    loadResource("/city.bin");
    loadCityNames();
    loadCityEvents();
    dataBuffer = null;
  }

  public static void loadCityNames()
    throws IOException
  {
    int cityCount = readUnsignedByte();
    cityNames = new String[cityCount];
    cityData = new byte[cityCount * 5];
    cityEvents = new byte[cityCount][];
    eventActions = new byte[cityCount][][];
    eventChances = new byte[cityCount][][];
    int pos = 0;
    for (int city = 0; city < cityCount; city++)
    {
      cityNames[city] = readChars(2);
      cityData[pos++] = readByte();
      cityData[pos++] = readByte();
      cityData[pos++] = readByte();
      cityData[pos++] = readByte();
      cityData[pos++] = readByte();
    }
    int districtCount = readUnsignedByte();
    districtNames = new String[districtCount];
    districtLevels = new byte[districtCount];
    for (int district = 0; district < districtCount; district++)
    {
      byte info = readByte();
      districtNames[district] = readChars(info >> 4 & 0xF);
      districtLevels[district] = (byte) (info & 0xF);
    }
  }

  public static void loadCityEvents()
    throws IOException
  {
    int cityCount = cityNames.length;
    int city = 0;
    while (city < cityCount)
    {
      int count;
      cityEvents[city] = new byte[count = readUnsignedByte()];
      eventActions[city] = new byte[count][];
      eventChances[city++] = new byte[count][];
    }
    for (city = 0; city < cityCount; city++) {
      for (int slot = 0; slot < cityEvents[city].length; slot++) {
        cityEvents[city][slot] = (byte) readUnsignedByte();
      }
    }
    for (city = 0; city < cityCount; city++) {
      for (int slot = 0; slot < cityEvents[city].length; slot++)
      {
        int count;
        eventActions[city][slot] = new byte[count = readUnsignedByte()];
        eventChances[city][slot] = new byte[count];
      }
    }
    for (city = 0; city < cityCount; city++) {
      for (int slot = 0; slot < cityEvents[city].length; slot++) {
        for (int i = 0; i < eventActions[city][slot].length; i++)
        {
          eventActions[city][slot][i] = (byte) readUnsignedByte();
          eventChances[city][slot][i] = (byte) readUnsignedByte();
        }
      }
    }
  }

  public static void loadCharacters()
    throws IOException
  {
    int count = readUnsignedByte();
    firstGroupSize = (byte) readUnsignedByte();
    characterNames = new String[count];
    characterStats = new byte[count][11];
    characterStats[0] = new byte[13];
    characterItems = new byte[count][];
    for (int who = 0; who < count; who++)
    {
      int header = readUnsignedByte();
      characterNames[who] = readChars(7 & header >> 4);
      characterStats[who][1] = (byte) (readUnsignedByte() * 2);
      int packed = readUnsignedByte();
      characterStats[who][2] = (byte) ((packed >> 4 & 0xF) * 2 + 100);
      characterStats[who][3] = (byte) ((packed >> 2 & 3) * 30);
      characterStats[who][4] = (byte) ((packed & 3) * 30);
      int skills = readUnsignedByte();
      characterStats[who][5] = (byte) ((skills >> 6 & 3) * 30);
      characterStats[who][6] = (byte) ((skills >> 4 & 3) * 30);
      characterStats[who][7] = (byte) ((skills >> 2 & 3) * 30);
      characterStats[who][8] = (byte) ((skills & 3) * 30);
      characterStats[who][9] = (byte) readUnsignedByte();
      characterStats[who][10] = (byte) readUnsignedByte();
      characterItems[who] = new byte[header & 0xF];
      for (int i = 0; i < characterItems[who].length; i++) {
        characterItems[who][i] = readByte();
      }
      characterStats[who][0] = (byte) ((who < firstGroupSize ? who : characterStats[who][10]) | header & 0x80);
    }
  }

  public static void loadSmallImages()
    throws IOException
  {
    if (imageBank == null)
    {
      imageBank = loadImageBank("/small");
      imageBank.load(0, 0);
      imageBank.load(5, 0);
    }
  }

  public static ImageBank loadImageBank(String name)
    throws IOException
  {
    loadResource(new StringBuffer().append(name).append(".cng").toString());
    ImageBank bank = new ImageBank(dataBuffer);
    dataBuffer = null;
    return bank;
  }

  public static void saveRecord(String name, byte[] data)
  {
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (RecordStoreException exception) {}
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, true);
      store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    }
    catch (RecordStoreException exception) {}
  }

  public static void loadGame()
  {
    long waitUntil = System.currentTimeMillis() + 1000L;
    saveLoaded = false;
    try
    {
      if (loadRecord(new StringBuffer().append("s").append(saveSlot).toString()))
      {
        readBytes(characterStats[0], characterStats[0].length);
        readBytes(knownBits, knownBits.length);
        characterItems[0] = null;
        characterItems[0] = readBytes(null, readByte());
        readBytes(progress, progress.length);
        readBytes(questFlags, questFlags.length);
        readBytes(tutorialBits, tutorialBits.length);
        for (int quest = 0; quest < questTimers.length; quest++) {
          questTimers[quest] = readInt();
        }
        readBytes(registers, registers.length);
        for (int city = 0; city < cityEvents.length; city++)
        {
          cityEvents[city] = readBytes(cityEvents[city], cityEvents[city].length);
          for (int slot = 0; slot < cityEvents[city].length; slot++)
          {
            eventActions[city][slot] = null;
            eventActions[city][slot] = readBytes(null, readUnsignedByte());
            eventChances[city][slot] = null;
            eventChances[city][slot] = readBytes(null, eventActions[city][slot].length);
          }
        }
        for (int i = 0; i < 4; i++) {
          statValues[i] = readInt();
        }
        characterNames[0] = null;
        characterNames[0] = readString();
        gameTime = readInt();
        advanceTime(0);
        money = readInt();
        menuLevel = readByte();
        currentCity = readByte();
        currentSkill = readByte();
        targetItem = readByte();
        actionType = readInt();
        playerId = readByte();
        age = readByte();
        maxValue = readByte();
        tutorialEnabled = readByte() == 1;
        saveLoaded = true;
      }
    }
    catch (Exception exception) {}
    while (System.currentTimeMillis() < waitUntil) {
      Thread.yield();
    }
    loadProgress = 100;
  }

  public static void saveGame()
  {
    long waitUntil = System.currentTimeMillis() + 1000L;
    saveLoaded = false;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.write(characterStats[0]);
      out.write(knownBits);
      out.writeByte(characterItems[0].length);
      out.write(characterItems[0]);
      out.write(progress);
      out.write(questFlags);
      out.write(tutorialBits);
      for (int quest = 0; quest < questTimers.length; quest++) {
        out.writeInt(questTimers[quest]);
      }
      out.write(registers);
      for (int city = 0; city < cityEvents.length; city++)
      {
        out.write(cityEvents[city]);
        for (int slot = 0; slot < cityEvents[city].length; slot++)
        {
          out.writeByte(eventActions[city][slot].length);
          out.write(eventActions[city][slot]);
          out.write(eventChances[city][slot]);
        }
      }
      for (int i = 0; i < 4; i++) {
        out.writeInt(statValues[i]);
      }
      out.writeByte(characterNames[0].length());
      out.writeChars(characterNames[0]);
      out.writeInt(gameTime);
      out.writeInt(money);
      out.writeByte(menuLevel);
      out.writeByte(currentCity);
      out.writeByte(currentSkill);
      out.writeByte(targetItem);
      out.writeInt(actionType);
      out.writeByte(playerId);
      out.writeByte(age);
      out.writeByte(maxValue);
      out.writeByte(tutorialEnabled ? 1 : 0);
      out.flush();
      out.close();
      bytes.close();
      saveRecord(new StringBuffer().append("s").append(saveSlot).toString(), bytes.toByteArray());
      loadSaveSlots();
      saveSlotIcons[saveSlot] = avatarIndices[0];
      saveSlotTitles[saveSlot * 3] = characterNames[0];
      saveSlotTitles[saveSlot * 3 + 1] = cityNames[currentCity];
      saveSlotTitles[saveSlot * 3 + 2] = dateText;
      ByteArrayOutputStream slotBytes = new ByteArrayOutputStream();
      DataOutputStream slotOut = new DataOutputStream(slotBytes);
      slotOut.write(saveSlotIcons);
      for (int i = 0; i < saveSlotTitles.length; i++)
      {
        slotOut.writeByte(saveSlotTitles[i].length());
        slotOut.writeChars(saveSlotTitles[i]);
      }
      slotOut.flush();
      slotOut.close();
      saveRecord("ss", slotBytes.toByteArray());
      saveSeenBits();
      saveLoaded = true;
    }
    catch (Exception exception) {}
    while (System.currentTimeMillis() < waitUntil) {
      Thread.yield();
    }
    loadProgress = 100;
  }

  public static void loadSaveSlots()
  {
    if (saveSlotTitles == null)
    {
      saveSlotTitles = new String[9];
      if (loadRecord("ss"))
      {
        saveSlotIcons = readBytes(null, 4);
        for (int i = 0; i < saveSlotTitles.length; i++) {
          saveSlotTitles[i] = readString();
        }
        dataBuffer = null;
      }
      else
      {
        saveSlotIcons = new byte[4];
        for (int i = 0; i < saveSlotTitles.length; i++) {
          saveSlotTitles[i] = "";
        }
      }
    }
  }

  public static void loadSeenBits()
  {
    if (seenBits == null) {
      if (loadRecord("g"))
      {
        seenBits = readBytes(null, -1);
        dataBuffer = null;
      }
      else
      {
        seenBits = new byte[32];
      }
    }
  }

  public static void saveSeenBits()
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.write(seenBits);
      out.flush();
      out.close();
      bytes.close();
      saveRecord("g", bytes.toByteArray());
    }
    catch (IOException exception) {}
  }

  public static void moveMenuCursor()
  {
    if (isJustPressed(325)) {
      selected += itemCount - 1;
    }
    if (isJustPressed(5130)) {
      selected++;
    }
    selected %= itemCount;
  }

  public static void moveListCursor()
  {
    if (isJustPressed(325)) {
      cursor += cursorLimit - 1;
    }
    if (isJustPressed(5130)) {
      cursor++;
    }
    cursor %= cursorLimit;
  }

  public static void moveChoiceCursor()
  {
    if (isJustPressed(325)) {
      dialogChoice += choiceCount - 1;
    }
    if (isJustPressed(5130)) {
      dialogChoice++;
    }
    dialogChoice %= choiceCount;
  }

  public static void moveGridCursor()
  {
    if (isJustPressed(65)) {
      cursor = cursor % pageSize + (cursor / pageSize == 0 ? (cursorLimit - 1) / pageSize : cursor / pageSize - 1) * pageSize;
    }
    if (isJustPressed(4098)) {
      cursor = cursor % pageSize + (cursor / pageSize == (cursorLimit - 1) / pageSize ? 0 : cursor / pageSize + 1) * pageSize;
    }
    if (isJustPressed(260)) {
      if (cursor % pageSize == 0) {
        cursor += pageSize - 1;
      } else {
        cursor--;
      }
    }
    if (isJustPressed(1032)) {
      if (cursor % pageSize == pageSize - 1) {
        cursor -= pageSize - 1;
      } else {
        cursor++;
      }
    }
  }

  public static void collectGarbage()
  {
    System.gc();
  }

  public void run()
  {
    tick = -1;
    state = 0;
    paused = false;
    while (!stopped)
    {
      long frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      long frameEnd = frameStart + frameDelay;
      collectGarbage();
      Thread.yield();
      while (frameEnd > System.currentTimeMillis()) {
        Thread.yield();
      }
    }
    hotdog.instance.destroyApp(false);
    ((MIDlet) hotdog.instance).notifyDestroyed();
  }

  public static final int indexOf(byte[] values, byte value)
  {
    int i = values.length - 1;
    while (values[i] != value && --i >= 0) {}
    return i;
  }

  public static final int[] resize(int[] values, int length)
  {
    int[] resized = new int[length];
    System.arraycopy(values, 0, resized, 0, Math.min(length, values.length));
    return resized;
  }

  public static final byte[] removeOne(byte[] values, boolean fromStart)
  {
    byte[] shorter = new byte[values.length - 1];
    System.arraycopy(values, fromStart ? 1 : 0, shorter, 0, shorter.length);
    return shorter;
  }

  public static final byte[] append(byte[] values, byte value, boolean atStart)
  {
    byte[] longer = new byte[values.length + 1];
    System.arraycopy(values, 0, longer, atStart ? 1 : 0, values.length);
    longer[atStart ? 0 : values.length] = value;
    return longer;
  }

  public static final void sort(byte[] values)
  {
    for (int i = 0; i < values.length; i++) {
      for (int j = i + 1; j < values.length; j++) {
        if (values[i] > values[j])
        {
          byte swap = values[i];
          values[i] = values[j];
          values[j] = swap;
        }
      }
    }
  }

  public static final byte maxOf(byte[] values, int start, int count)
  {
    int best = -1000;
    int end = start + count;
    for (int i = start; i < end; i++) {
      if (values[i] > best) {
        best = values[i];
      }
    }
    return (byte) best;
  }

  public static final void fillBytes(byte[] values, int start, int count, byte value)
  {
    int end = count == -1 ? values.length : count + start;
    while (end > start)
    {
      end--;
      values[end] = value;
    }
  }

  // returns the start offsets of each wrapped line, followed by the text length; "$x" colour codes take no width
  public static final int[] wrapText(String text, int maxWidth)
  {
    int pos = 0;
    int width = 0;
    char[] chars = text.toCharArray();
    int length = chars.length;
    int[] breaks = new int[5];
    int count = 0;
    while (pos <= length)
    {
      if (pos < length)
      {
        int charWidth = 0;
        if (chars[pos] == '$')
        {
          pos += 2;
          continue;
        }
        if (chars[pos] == '\n' || (width += charWidth = smallFont.charWidth(chars[pos])) > maxWidth)
        {
          if (breaks.length <= ++count) {
            breaks = resize(breaks, count + 4);
          }
          breaks[count] = chars[pos] == '\n' ? 1 + pos : pos;
          width = charWidth;
        }
        pos++;
        continue;
      }
      if (breaks[count] < length)
      {
        if (breaks.length <= ++count) {
          breaks = resize(breaks, count + 1);
        }
        breaks[count] = length;
      }
      break;
    }
    if (breaks.length > count + 1) {
      breaks = resize(breaks, count + 1);
    }
    return breaks;
  }

  public static void drawImageAt(Image image, int x, int y, int anchor, Graphics graphics)
  {
    graphics.drawImage(image, x, y, anchor);
  }

  public static void drawTextLines(String text, int x, int y, int[] breaks, int firstLine, int lineCount, Graphics graphics)
  {
    if (text.length() == 0) {
      return;
    }
    int end = Math.min(firstLine + lineCount, breaks.length - 1);
    for (int line = firstLine; line < end; line++)
    {
      drawText(text.substring(breaks[line], text.charAt(breaks[line + 1] - 1) == '\n' ? breaks[line + 1] - 1 : breaks[line + 1]), x, y, 20,
          graphics);
      y += lineHeight;
    }
  }

  public static final void drawShadowText(String text, int x, int y, int anchor, Graphics graphics)
  {
    graphics.setColor(16777215);
    drawText(text, x + 1, y + 1, anchor, graphics);
    graphics.setColor(0);
    drawText(text, x, y, anchor, graphics);
  }

  // anchors 1/2/8 are centred or right-aligned by hand; "$" followed by a palette index switches colour
  public static final void drawText(String text, int x, int y, int anchor, Graphics graphics)
  {
    if ((anchor & 2) != 0)
    {
      anchor = anchor & ~2 | 0x10;
      y -= lineHeight / 2;
    }
    if ((anchor & 1) != 0)
    {
      anchor = anchor & ~1 | 4;
      x -= smallFont.stringWidth(text) / 2;
    }
    if ((anchor & 8) != 0)
    {
      anchor = anchor & ~8 | 4;
      x -= smallFont.stringWidth(text);
    }
    int start = 0;
    int marker;
    for (; (marker = text.indexOf(36, start)) != -1; start = marker + 2)
    {
      if (start < marker)
      {
        String part = text.substring(start, marker);
        graphics.drawString(part, x, y, anchor);
        x += smallFont.stringWidth(part);
      }
      if (marker == text.length() - 1) {
        return;
      }
      graphics.setColor(textColor = colorPalette[text.charAt(marker + 1)]);
    }
    graphics.drawString(text.substring(start, text.length()), x, y, anchor);
  }

  public static final void fillScreen(int color, Graphics graphics)
  {
    graphics.setColor(color);
    graphics.fillRect(0, 0, 128, 128);
  }

  public void updateKeyState()
  {
    newKeys = ~lastFrameKeys & frameKeys;
    lastFrameKeys = frameKeys;
    if ((frameKeys & lastKey) == 0) {
      repeatCount = 0;
    }
    frameKeys = 0;
  }

  public void keyPressed(int keyCode)
  {
    int bit = keyBit(keyCode);
    frameKeys |= bit;
    heldKeys |= bit;
    repeatPauseKeys |= bit;
    unreportedKeys |= bit;
    pendingKeysC |= bit;
    pendingKeysD |= bit;
    repeatCount++;
    if (lastKey != bit) {
      repeatCount = 0;
    }
    lastKey = bit;
  }

  public void keyRepeated(int keyCode)
  {
    heldKeys |= keyBit(keyCode);
  }

  public void keyReleased(int keyCode)
  {
    heldKeys &= ~keyBit(keyCode);
  }

  public static boolean isPressed(int mask)
  {
    boolean pressed = (newKeys & mask) != 0 || (heldKeys & mask) != 0;
    if (pressed && (repeatPauseKeys & mask) != 0) {
      if ((unreportedKeys & mask) != 0)
      {
        unreportedKeys &= ~mask;
      }
      else
      {
        repeatPauseKeys &= ~mask;
        pressed = false;
      }
    }
    return pressed;
  }

  public static boolean isJustPressed(int mask)
  {
    return (newKeys & mask) != 0;
  }

  private static final int keyBit(int keyCode)
  {
    switch (keyCode)
    {
    case -42:
    case KEY_STAR:
      return 16384;
    case -10:
      return 4194304;
    case -7:
      return 65536;
    case -6:
      return 131072;
    case -5:
      return 1048576;
    case -4:
      return 8;
    case -3:
      return 4;
    case -2:
      return 2;
    case -1:
      return 1;
    case KEY_POUND:
      return 32768;
    case KEY_NUM0:
      return 16;
    case KEY_NUM1:
      return 32;
    case KEY_NUM2:
      return 64;
    case KEY_NUM3:
      return 128;
    case KEY_NUM4:
      return 256;
    case KEY_NUM5:
      return 512;
    case KEY_NUM6:
      return 1024;
    case KEY_NUM7:
      return 2048;
    case KEY_NUM8:
      return 4096;
    case KEY_NUM9:
      return 8192;
    default:
      return Integer.MIN_VALUE;
    }
  }
}
