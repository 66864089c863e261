import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener
{
  public Config track = null;
  private Hud hud = null;
  private LevelData hud2 = null;
  private boolean paused = false;
  private boolean finished = false;
  private Image digitsImage = null;
  private Image menuSheet = null;
  private Image[] effectImages = new Image[6];
  private Image[] characterImages = new Image[13];
  private Image[] itemImages = null;
  private Image[] barImages = new Image[3];
  private Image panelSheet = null;
  private Image iconSheet = null;
  private Image frameSheet = null;
  private Image backgroundTile = null;
  private Image[] markImages = new Image[2];
  private Graphics gfx = null;
  private byte[][] mapData = null;
  private byte[][][][] animationData = new byte[6][][][];
  private int keyStates = 0;
  private boolean needsRepaint = true;
  private int animFlags = 0;
  private boolean panelVisible = true;
  private short tick = 0;
  private int frameCount = 0;
  private short popupY = 0;
  private short popupX = 0;
  private boolean popupShown = false;
  private boolean[] itemOwned = null;
  private int itemCount = 0;
  private byte[] itemIds = null;
  private byte[][] itemSlots = null;
  private int money = 0;
  private byte transitionStep = 0;
  private byte transitionTarget = 0;
  private short transitionX = 0;
  private boolean transitionActive = false;
  private byte transitionLength = 16;
  private byte scrollState = -1;
  private byte blinkState = -1;
  private byte scrollStart = 0;
  private byte scrollPos = 0;
  private byte scrollOffset = 0;
  private byte blinkCount = 0;
  private byte flashStep = 0;
  private byte panelRows = 0;
  private byte panelRowsShown = 0;
  private byte panelState = -1;
  private byte[] shopItems = null;
  private byte selectedIndex = 0;
  private byte visibleRows = 0;
  private byte scrollTop = 0;
  private short bannerY = 0;
  private short bannerX = 120;
  private byte bannerState = -1;
  private byte bannerStep = 0;
  private boolean sliding = false;
  private byte selectedOption = -1;
  private short slideOffset = 0;
  private boolean slideFromLeft = false;
  private String currentText = null;
  private String hintText = null;
  public static byte currentMode = -1;
  private byte messageState = -1;
  private byte titleState = -1;
  private byte headerState = -1;
  private byte footerState = -1;
  private byte statsState = -1;
  private byte arrowFrame = -1;
  private byte headerHighlight = -1;
  private byte statsHighlight = -1;
  private byte footerStep = 0;
  private boolean titleLanded = false;
  private short titleY = 0;
  private short titleHeight = 0;
  private short headerX = 0;
  private short statsX = 0;
  private short statsStep = 0;
  private short footerY = 0;
  private short footerX = 0;
  private short itemImageX = 0;
  private short footerOffset = 0;
  private int[] barWidths = new int[7];
  private int[] targetBarWidths = new int[7];

  /**
   * Clears the given animation bit and resets the state that belongs to it.
   */
  private void applyFlags(short bit)
  {
    // The mask is cleared only when all of its bits are set, so the XOR can never turn a bit on;
    // the state below is reset in either case.
    if ((animFlags & bit) == bit)
    {
      animFlags ^= bit;
    }

    switch (bit)
    {
      case 1:
        messageState = 0;
        return;
      case 2:
        // Unary minus binds before the shift, so a height of 41 gives -41 >> 1 = -21, rounding
        // toward negative and placing the title just above the top edge.
        titleY = (short) (-GameData.menuRects[0][3] >> 1);
        titleLanded = false;
        titleHeight = GameData.menuRects[5][3];
        titleState = 0;
        return;
      case 4:
        // Starts the header fully off the left edge by its own width, while the stats and item
        // image start at x = 240, just past the right edge of the 240 x 320 screen.
        headerX = (short) -GameData.menuRects[1][2];
        statsX = 240;
        statsStep = 0;
        arrowFrame = -1;
        headerHighlight = -1;
        itemImageX = 240;
        headerState = -1;
        return;
      case 8:
        // Starts the footer at y = 320, just below the bottom edge.
        footerY = 320;
        footerStep = 0;
        footerOffset = 0;
        footerX = 240;
        footerState = 0;
        return;
      case 16:
        statsHighlight = -1;
        itemImageX = 240;
        statsState = 0;
        return;
      case 32:
        panelRowsShown = 0;
        panelState = 0;
        return;
      case 64:
        // Starts the banner above the top by its full height; x = 120 is the horizontal centre.
        bannerY = (short) -GameData.panelRects[16][3];
        bannerX = 120;
        bannerStep = 0;
        bannerState = 0;
        return;
      case 128:
        scrollPos = scrollStart;
        scrollOffset = 0;
        scrollState = 0;
        return;
      case 256:
        blinkCount = 6;
        blinkState = 0;
        return;
      case 512:
        flashStep = 0;
        return;
      case 1024:
        // Step and target both start at transitionLength, 16 unless changed.
        transitionStep = transitionLength;
        transitionTarget = transitionLength;
        transitionX = 240;
        transitionActive = true;
        return;
      case 2048:
        popupY = 320;
        popupX = 240;
        popupShown = false;
        panelVisible = true;
        break;
      default:
        break;
    }
  }

  private void drawFooter()
  {//dialogue panel
    gfx.setColor(0x171a1c);
    gfx.fillRect(3, 238, 234, 80);

    // The +1 makes the edge row reach past the panel when the segment width doesn't divide 234;
    // with a width of 20 that is 12 segments covering 240 pixels.
    byte columns = (byte) (234 / GameData.frameRects[1][2] + 1);
    byte rows = (byte) (90 / GameData.frameRects[3][3] + 1);

    for (int i = 0; i < columns; i++)
    {//draw top/bottom segments
      drawSprite(gfx, frameSheet,
       GameData.frameRects[1][0], GameData.frameRects[1][1], GameData.frameRects[1][2], GameData.frameRects[1][3],
       (GameData.frameRects[0][0] + (i * GameData.frameRects[1][2])), 230);

      drawSprite(gfx, frameSheet,
       GameData.frameRects[5][0], GameData.frameRects[5][1], GameData.frameRects[5][2], GameData.frameRects[5][3],
       (GameData.frameRects[0][0] + (i * GameData.frameRects[1][2])),
       320 - GameData.frameRects[5][3]);
    }

    for (int i = 0; i < rows; i++)
    {//draw left/right segments
      drawSprite(gfx, frameSheet,
       GameData.frameRects[3][0], GameData.frameRects[3][1], GameData.frameRects[3][2], GameData.frameRects[3][3],
       0, (230 + GameData.frameRects[0][3] + (i * GameData.frameRects[3][3])));

      drawSprite(gfx, frameSheet,
       GameData.frameRects[7][0], GameData.frameRects[7][1], GameData.frameRects[7][2], GameData.frameRects[7][3],
       240 - GameData.frameRects[7][2],
       230 + GameData.frameRects[0][3] + (i * GameData.frameRects[3][3]));
    }

    // Corners are drawn after the edges so they cover any edge segments that run past them.
    drawSprite(gfx, frameSheet, GameData.frameRects[0][0],
     GameData.frameRects[0][1], GameData.frameRects[0][2], GameData.frameRects[0][3], 0, 230);

    drawSprite(gfx, frameSheet,
     GameData.frameRects[4][0], GameData.frameRects[4][1], GameData.frameRects[4][2], GameData.frameRects[4][3],
     0, 320 - GameData.frameRects[4][3]);

    drawSprite(gfx, frameSheet,
     GameData.frameRects[2][0], GameData.frameRects[2][1], GameData.frameRects[2][2],
     GameData.frameRects[0][3], 240 - GameData.frameRects[2][2], 230);

    drawSprite(gfx, frameSheet,
       GameData.frameRects[6][0], GameData.frameRects[6][1], GameData.frameRects[6][2], GameData.frameRects[6][3],
       240 - GameData.frameRects[6][2], 320 - GameData.frameRects[6][3]);

    if (!sliding)
    {
      byte index = hud2.selectItem(gfx, 10, 240, 220, 80, selectedOption);
      if (index != -1 && index != selectedOption)
      {
        // Options 7 and 13 never show a character; 13 also lies past the end of the 13-entry
        // characterImages array. Both still become the selection.
        if (index != 7 && index != 13)
        {
          sliding = true;
          // Each new character enters from the side opposite the last one, starting fully off
          // screen at minus its width.
          slideFromLeft = !slideFromLeft;
          slideOffset = (short) -characterImages[index].getWidth();
        }
        selectedOption = (byte) index;
      }
    }

    //draw the character, sliding in from the left or the right
    if (selectedOption != -1 && selectedOption != 7 && selectedOption != 13)
    {
      if (slideFromLeft)
      {
        drawSprite(gfx, characterImages[selectedOption],
         slideOffset, 230 - characterImages[selectedOption].getHeight());
        return;
      }
      // Mirror of the left case: with slideOffset at minus the width, x = 240, just past the right
      // edge.
      drawSprite(gfx, characterImages[selectedOption],
       240 - characterImages[selectedOption].getWidth() - slideOffset,
       230 - characterImages[selectedOption].getHeight());
    }
  }

  private void drawMainScreen()
  {
    // One extra tile so the row reaches x = 240 when the tile width doesn't divide 240.
    int tiles = 240 / GameData.menuRects[3][2] + 1;
    for (int i = 0; i < tiles; i++)
    {
      drawSprite(gfx, backgroundTile, i * backgroundTile.getWidth(), 0);
    }

    drawSprite(gfx, menuSheet,
      GameData.menuRects[1][0], GameData.menuRects[1][1], GameData.menuRects[1][2], GameData.menuRects[1][3],
      headerX, 5);

    if (headerHighlight != -1)
    {
      drawSprite(gfx, menuSheet, GameData.menuRects[19 + headerHighlight][0],
       GameData.menuRects[19 + headerHighlight][1], GameData.menuRects[19 + headerHighlight][2],
       GameData.menuRects[19 + headerHighlight][3],
         headerX + GameData.menuOffsets[2 + headerHighlight][0],
         5 + GameData.menuOffsets[2 + headerHighlight][1]);
    }

    //stat bars, each clipped to its current width
    for (int i = 0; i < GameData.barOffsets.length; i++)
    {
      // The clip width reveals only barWidths[i] pixels of the full bar image.
      gfx.setClip(headerX + 27, 5 + GameData.barOffsets[i], barWidths[i], barImages[0].getHeight());
      drawSprite(gfx, barImages[0], headerX + 27, 5 + GameData.barOffsets[i]);
    }
    // Restores the full-screen clip, otherwise everything drawn later would be cut to the last
    // bar.
    gfx.setClip(0, 0, 240, 320);

    drawSprite(gfx, menuSheet,
      GameData.menuRects[2][0], GameData.menuRects[2][1], GameData.menuRects[2][2], GameData.menuRects[2][3],
      statsX, 14);

    if (statsHighlight != -1)
    {
      drawSprite(gfx, menuSheet, GameData.menuRects[15 + statsHighlight][0],
       GameData.menuRects[15 + statsHighlight][1], GameData.menuRects[15 + statsHighlight][2],
       GameData.menuRects[15 + statsHighlight][3],
         statsX + GameData.menuOffsets[5][0],
         5 + GameData.menuOffsets[5][1] - GameData.menuRects[15 + statsHighlight][3] / 2 + 9);
    }

    if (arrowFrame != -1)
    {
      // Centred horizontally: a width of 16 gives (240 - 16) >> 1 = 112.
      drawSprite(gfx, menuSheet, GameData.menuRects[6 + arrowFrame][0],
       GameData.menuRects[6 + arrowFrame][1], GameData.menuRects[6 + arrowFrame][2],
       GameData.menuRects[6 + arrowFrame][3],
         (240 - GameData.menuRects[6 + arrowFrame][2]) >> 1,
          5);

      drawSprite(gfx, menuSheet, GameData.menuRects[6 + arrowFrame][0],
       GameData.menuRects[6 + arrowFrame][1], GameData.menuRects[6 + arrowFrame][2],
       GameData.menuRects[6 + arrowFrame][3],
          (240 - GameData.menuRects[6 + arrowFrame][2]) >> 1,
            5 + GameData.menuRects[2][3] - GameData.menuRects[6 + arrowFrame][2] + arrowFrame * 3);
    }

    drawSprite(gfx, itemImages[selectedIndex], itemImageX, 5);

    drawSprite(gfx, panelSheet,
       GameData.panelRects[0][0], GameData.panelRects[0][1], GameData.panelRects[0][2], GameData.panelRects[0][3],
       (240 - GameData.panelRects[0][2]) >> 1, 10 + GameData.menuRects[1][3]);

    for (int i = 0; i < panelRowsShown; i++)
    {
      drawSprite(gfx, panelSheet, GameData.panelRects[1][0],
       GameData.panelRects[1][1], GameData.panelRects[1][2], GameData.panelRects[1][3],
         (240 - GameData.panelRects[0][2]) >> 1,
           i * GameData.panelRects[1][3] + 10 + GameData.menuRects[1][3] + GameData.panelRects[0][3]);
    }

    // When every row is shown, the bottom cap is pinned at 310 minus its height; until then it
    // follows the last shown row, so the panel appears to grow downward.
    if (panelRowsShown == panelRows)
    {
      drawSprite(gfx, panelSheet,
       GameData.panelRects[2][0], GameData.panelRects[2][1], GameData.panelRects[2][2], GameData.panelRects[2][3],
       (240 - GameData.panelRects[0][2]) >> 1, 310 - GameData.panelRects[2][3]);
    }
    else
    {
      drawSprite(gfx, panelSheet, GameData.panelRects[2][0],
       GameData.panelRects[2][1], GameData.panelRects[2][2], GameData.panelRects[2][3],
         (240 - GameData.panelRects[0][2]) >> 1,
           10 + GameData.menuRects[1][3] + GameData.panelRects[0][3]
           + panelRowsShown * GameData.panelRects[1][3]);
    }

    //the list is drawn only once the panel is fully open
    if (panelRowsShown == panelRows)
    {
      // Horizontal and vertical inset of the list inside the panel.
      int[] padding = {35, 23};

      int columns = (GameData.panelRects[0][2] - (padding[0] << 1)) / GameData.panelRects[5][2] + 1;
      int rows = (268 - (10 + GameData.menuRects[1][3] + padding[1])) / (GameData.panelRects[4][3] + 1);
      int columnWidth = (GameData.panelRects[0][2] - (padding[0] << 1)) / 3;
      // Clips to the header strip so the extra tile from the +1 column count is trimmed at the
      // right padding.
      gfx.setClip(((240 - GameData.panelRects[0][2]) >> 1) + padding[0],
        10 + GameData.menuRects[1][3] + padding[1],
        GameData.panelRects[0][2] - (padding[0] << 1),
        GameData.panelRects[5][3]);

      for (int i = 0; i < columns; i++)
      {
        drawSprite(gfx, panelSheet, GameData.panelRects[5][0],
         GameData.panelRects[5][1], GameData.panelRects[5][2], GameData.panelRects[5][3],
           ((240 - GameData.panelRects[0][2]) >> 1) + padding[0] + i * GameData.panelRects[5][2],
           10 + GameData.menuRects[1][3] + padding[1]);
      }

      drawSprite(gfx, iconSheet, GameData.iconRects[0][0],
       GameData.iconRects[0][1], GameData.iconRects[0][2], GameData.iconRects[0][3],
         ((240 - GameData.panelRects[0][2]) >> 1) + padding[0],
          10 + GameData.menuRects[1][3] + padding[1]
            + ((GameData.panelRects[5][3] - GameData.iconRects[0][3]) >> 1));

      drawSprite(gfx, iconSheet, GameData.iconRects[10][0],
       GameData.iconRects[10][1], GameData.iconRects[10][2], GameData.iconRects[10][3],
         ((240 - GameData.panelRects[0][2]) >> 1) + padding[0] + (columnWidth << 1),
          10 + GameData.menuRects[1][3] + padding[1]
            + ((GameData.panelRects[5][3] - GameData.iconRects[0][3]) >> 1));

      drawSprite(gfx, iconSheet, GameData.iconRects[2][0],
       GameData.iconRects[2][1], GameData.iconRects[2][2], GameData.iconRects[2][3],
         ((240 - GameData.panelRects[0][2]) >> 1) + padding[0] + columnWidth + 20,
          10 + GameData.menuRects[1][3] + padding[1]
            + ((GameData.panelRects[5][3] - GameData.iconRects[0][3]) >> 1));

      // The grid is clipped at y = 298 so the last partial row stops above the money line.
      gfx.setClip(((240 - GameData.panelRects[0][2]) >> 1) + padding[0],
        10 + GameData.menuRects[1][3] + padding[1],
        GameData.panelRects[0][2] - (padding[0] << 1),
        298 - (10 + GameData.menuRects[1][3] + padding[1]));

      for (int i = 0; i < columns; i++)
      {
        for (int j = 0; j < rows; j++)
        {
          drawSprite(gfx, panelSheet, GameData.panelRects[4][0],
           GameData.panelRects[4][1], GameData.panelRects[4][2], GameData.panelRects[4][3],
             ((240 - GameData.panelRects[0][2]) >> 1) + padding[0] + i * GameData.panelRects[5][2],
              12 + GameData.menuRects[1][3] + padding[1]
                + GameData.panelRects[5][3]
                + j * (GameData.panelRects[4][3] + 1));
        }
      }

      // The full clip must be back before the rows, or their highlight, marks and prices would be
      // cut.
      gfx.setClip(0, 0, 240, 320);
      // Draws at most visibleRows rows starting at scrollTop, stopping early at the end of the
      // list.
      for (int row = scrollTop; row < shopItems.length && row < scrollTop + visibleRows; row++)
      {
        if (row == selectedIndex)
        {
          gfx.setColor(0x8d5f74);
          // The fill is inset by one pixel so the outline drawn next stays visible around it.
          gfx.fillRect(
            ((240 - GameData.panelRects[0][2]) >> 1) + padding[0] + 1,
            12 + GameData.menuRects[1][3] + padding[1]
              + GameData.panelRects[5][3]
              + (row - scrollTop) * (GameData.panelRects[4][3] + 1) + 1,
            GameData.panelRects[0][2] - (padding[0] << 1) - 2,
            GameData.panelRects[4][3] - 2);

          gfx.setColor(0x26343b);

          gfx.drawRect(((240 - GameData.panelRects[0][2]) >> 1) + padding[0],
            12 + GameData.menuRects[1][3] + padding[1]
              + GameData.panelRects[5][3]
              + (row - scrollTop) * (GameData.panelRects[4][3] + 1),
            GameData.panelRects[0][2] - (padding[0] << 1) - 1, GameData.panelRects[4][3]);
        }

        drawPanel(gfx, shopItems[row] + 7,
          ((240 - GameData.panelRects[0][2]) >> 1) + padding[0],
          12 + GameData.menuRects[1][3] + padding[1] + GameData.panelRects[5][3]
              + (row - scrollTop) * (GameData.panelRects[4][3] + 1), 2);

        // Ownership is looked up by item id, not by row; owned items show a centred mark in place
        // of the price.
        if (itemOwned[shopItems[row]])
        {
          drawSprite(gfx, markImages[1],
           120 - markImages[1].getWidth() / 2,
              12 + GameData.menuRects[1][3] + padding[1]
                + GameData.panelRects[5][3]
                + (row - scrollTop) * (GameData.panelRects[4][3] + 1)
                + ((GameData.panelRects[4][3] - markImages[1].getHeight()) >> 1));
        }
        else
        {
          drawFrame(gfx, ((240 - GameData.panelRects[0][2]) >> 1) + padding[0] + (columnWidth << 1) - 10,
            12 + GameData.menuRects[1][3] + padding[1]
              + GameData.panelRects[5][3]
              + (row - scrollTop) * (GameData.panelRects[4][3] + 1)
              + ((GameData.panelRects[4][3] - digitsImage.getHeight()) >> 1),
               GameData.itemPrices[shopItems[row]]);
        }

        drawPanel(gfx, findUnitGroup(shopItems[row] + 1),
                  ((240 - GameData.panelRects[0][2]) >> 1) + padding[0] + (columnWidth << 1) + 10,
                      12 + GameData.menuRects[1][3] + padding[1]
                      + GameData.panelRects[5][3]
                   + (row - scrollTop) * (GameData.panelRects[4][3] + 1), 2);
      }

      // The money total sits at the bottom right of the list.
      drawFrame(gfx,
        240 - ((240 - GameData.panelRects[0][2]) >> 1) - padding[0] - 10, 290, money);
    }
  }

  private void updateSelection()
  {
    if (currentText != GameData.headerText)
    {
      currentText = GameData.headerText;
    }

    if (hintText != GameData.footerHint)
    {
      hintText = GameData.footerText;
    }

    checkPointerInput();

    // With neither 0x100 nor 0x10 set the keys only navigate; either one attempts a purchase.
    if ((keyStates & 0x100) != 256 && (keyStates & 0x10) != 16)
    {
      // Back takes priority over up and down when several bits are set.
      if ((keyStates & 0x200) == 512)
      {
        loadScreen(GameData.backScreen);
      }
      else if ((keyStates & 1) == 1)
      {
        byte save = selectedIndex;
        // The selection stops at the first row rather than wrapping; handleInput runs only when
        // the index actually moved.
        selectedIndex--;

        if (selectedIndex < 0)
        {
          selectedIndex = 0;
        }

        if (save != selectedIndex)
        {
          handleInput((short) 4);
        }
      }
      else if ((keyStates & 2) == 2)
      {
        byte save = selectedIndex;
        selectedIndex++;

        // Likewise stops at the last row.
        if (selectedIndex >= shopItems.length)
        {
          selectedIndex = (byte) (shopItems.length - 1);
        }

        if (save != selectedIndex)
        {
          handleInput((short) 4);
        }
      }
    }
    else if (itemOwned[shopItems[selectedIndex]])
    {
      setScreen(15, GameData.msgAlreadyOwned);
    }
    else if (isAvailable(-GameData.itemPrices[shopItems[selectedIndex]]))
    {
      isAvailable(GameData.itemPrices[shopItems[selectedIndex]]);
      setScreen(22, GameData.msgPurchased);
    }
    else
    {
      setScreen(15, GameData.msgNoMoney);
    }

    // Copied on every call whatever the branch: the seven stats of the selected item match the
    // seven bars.
    for (int i = 0; i < targetBarWidths.length; i++)
    {
      targetBarWidths[i] = GameData.itemStats[shopItems[selectedIndex]][i];
    }

    // Cleared so each key press is handled once.
    keyStates = 0;
  }

  /**
   * Adds an item id unless it is already known, with a new row of seven empty (-1) slots.
   */
  public final void addItem(byte id)
  {
    // A duplicate id returns without changing anything.
    for (int i = 0; i < itemIds.length; i++)
    {
      if (itemIds[i] == id)
      {
        return;
      }
    }

    itemCount++;
    // Both arrays grow by exactly one entry per new id, so a copy is made on every add.
    byte[][] slots = new byte[itemCount][7];
    System.arraycopy(itemSlots, 0, slots, 0, itemSlots.length);
    for (int i = 0; i < itemSlots.length; i++)
    {
      System.arraycopy(itemSlots[i], 0, slots[i], 0, itemSlots[i].length);
    }
    // The new last row starts with all seven slots at -1.
    for (int i = 0; i < 7; i++)
    {
      slots[itemSlots.length][i] = -1;
    }
    itemSlots = slots;

    byte[] ids = new byte[itemCount];
    System.arraycopy(itemIds, 0, ids, 0, itemIds.length);
    // Appending at the end keeps ids[k] paired with slots row k.
    ids[itemCount - 1] = id;
    itemIds = ids;
  }
}
