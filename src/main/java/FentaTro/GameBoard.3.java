package FentaTro;
import com.ulysseo.mad.GameCore;
import com.ulysseo.mad.ImageTools;
import com.ulysseo.mad.ResourceLoader;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameBoard
  extends GameCore
  implements CommandListener
{
  public int  screenWidth;
  public int  screenHeight;
  public int  viewOffsetX;    // map x offset of the view
  public int  viewOffsetY;    // map y offset of the view
  public int  visibleCols;
  public int  visibleRows;
  public int  panelTop;       // screen row where the bottom panel starts
  public int  lineHeight;
  public boolean dirty = false;
  public  String caption; // icon caption string
  public int  FontHeight;
  public Font font;
  public short cachedTile;
  public int[][] levelMap;
  public short[] tileMap;
  public  int[][] playerStats;
  public int  nextState;
  public boolean dirtyFlag;
  public int  highlightTimer;
  public int  frameCounter;
  public boolean outOfMemory;
  public boolean enabled;
  public byte[] counters;
  public int  scrollX, scrollY;   // smooth pan
  public int  scrollTargetX, scrollTargetY;
  public int  hoverTile;          // map cell under the cursor, -1 if none
  public int  savedTile;
  public int  cursorCol, cursorRow;
  public int  menuCursor;
  public String[] labels;
  public int     placingMode;
  public int     projectLevel;
  public int  index;
  public Graphics gfx;
  public byte[] script, spriteOffsets, metaData;
  public int key, savedKey;
  public String title;
  public int iconSheet;
  public boolean menuOpen, gridMode;
  public int clipLeft, clipRight;
  public int topBarHeight;
  public int bottomBar;
  public boolean topBarDirty;
  public int   filteredCount;
  public int[] filteredIndex;
  public int cursorIndex2;
  public int indexEnd;
  public byte[] costTable;        // three costs per item
  public int     buildKind;   // 0=villager, 1=upgrades, 2=buildings
  public int centerX, centerY, diamondSize, effectCount;
  public int panX, panY;
  public static int TILE_SIZE = 12;
  public byte[]       memory;
  public int  mode;
  public Image[] imageCache;


  public final void drawPanel(Graphics g)
  {
    // Nothing to build? escape
    if (filteredCount == 0) { nextState = 6; return; }

    int py = bottomBar = panelTop;
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, py, screenWidth, screenHeight - py);

    if (menuOpen) {
      if (gridMode) {
        // ── Expanded grid ───────────────────────────────────────────────────
        int cx = (screenWidth - 45) >> 1;
        int cy = (py - topBarHeight - 45) >> 1;
        if (cy < topBarHeight) cy = topBarHeight;

        g.setColor(0x408040);
        g.fillRect(cx - 1, cy - 1, 46, 46);
        moveCursor();
        key = 0;
        savedKey = 0;

        int slot = 0;
        for (int row = 0; row < 3; row++)
          for (int colc = 0; colc < 3; colc++, slot++) {
            int sx = colc * 15 + cx, sy = row * 15 + cy;
            if (slot == cursorIndex2) {
              // The selection frame alternates white and red on even and odd frames.
              if ((frameCounter & 1) == 0) g.setColor(0xFFFFFF);
              else                          g.setColor(0xFF0000);
              g.fillRect(sx - 1, sy - 1, 16, 16);
            }
            if (slot < filteredCount) {
              int cc;
              if (buildKind == 0) {
                // For villagers, an item also greys out unless stats[0][3] exceeds stats[0][2]
                // plus stats[0][49]. This is the same test activateItem makes before genUnit.
                if (playerStats[0][3] > playerStats[0][49] + playerStats[0][2]) {
                  cc = canAfford(0, buildKind, filteredIndex[slot]) ? 0 : 4;
                } else {
                  cc = 4;
                }
              } else {
                cc = canAfford(0, buildKind, filteredIndex[slot]) ? 0 : 4;
              }
              drawSprite(g, iconSheet, sx, sy,
                         filteredIndex[slot] * 14, 0, 14, 14, 0, cc);
              // Digit badge
              g.setColor(0);
              g.fillRect(sx + 14 - 5, sy + 14 - 7, 4, 6);
              // The badge shows 1 to 9, matching number keys 2 to 10, which moveCursor maps to
              // slots 0 to 8.
              PopulateN(g, slot + 1, sx + 14 - 4, sy + 14 - 6, 1);
            } else {
              g.fillRect(sx, sy, 14, 14);
            }
          }
      } else {
        // ── Single-item card ────────────────────────────────────────────────
        boolean canAfford = canAfford(0, 2, menuCursor);
        move:
            switch (key) {
          case 21:
          case 5:
            if (cursorIndex2 > 0) cursorIndex2--;
            break;
          case 23:
          case 7:
            if (cursorIndex2 < 2) cursorIndex2++;
            break;
          case 22:
          case 6:
          case 38:
            // Confirming on the third button opens state 79 instead of buying.
            if (cursorIndex2 == 2) {
              beginState(0, 79, menuCursor);
              break move;
            }
            if (canAfford && cursorIndex2 == 0)
              activateItem();
            nextState = 6;
            break;
          case 47:
            cursorIndex2 = 1;
            nextState = 6;
            break;
        }
        key = 0; savedKey = 0;

        int col = canAfford ? 0 : 4;
        // Buying is not possible: move off the buy button
        if (!canAfford && cursorIndex2 == 0) cursorIndex2 = 1;

        int cxPos = Populate(title);
        // The card is at least 29 px plus 30 px of margin wide, and at least 22 px tall.
        if (cxPos < 29) cxPos = 29;
        int popW = cxPos + 30;
        int popH = 6 + FontHeight + 11;
        if (popH < 22) popH = 22;
        int popX = (screenWidth - popW) >> 1;
        int popY = ((py - topBarHeight) >> 1) + topBarHeight - (popH >> 1);

        g.setColor(0x000000);
        g.fillRect(popX + 1, popY + 1, popW, popH);
        g.setColor(0x6B4A00);
        g.fillRect(popX, popY, popW, popH);
        g.setColor(0xB59452);
        g.fillRect(popX + 1, popY + 1, popW - 2, popH - 2);

        g.setColor(0xFCDC7C);
        // The title is drawn twice, one pixel apart, to give it a shadow. Anchor 20 is top-left.
        g.drawString(title, popX + 14 + 8, popY + 4, 20);
        g.setColor(0x000000);
        g.drawString(title, popX + 14 + 7, popY + 3, 20);

        drawSprite(g, iconSheet, popX + 3, popY + ((popH - 14) >> 1),
                   menuCursor * 14, 0, 14, 14, 0, col);

        int iy = popY + popH - 4 - 7;
        if ((frameCounter & 1) == 0) g.setColor(0xFFFFFF);
        else                          g.setColor(0xFF0000);
        int sp = (popW - 17) / 3;
        int ix = popX + 22;
        if (cursorIndex2 == 0) g.drawRect(ix - 2, iy - 2, 10 + 1, 7 + 1);
        drawSprite(g, iconSheet, ix, iy, 336, 0, 8, 6, 0, 0);
        if (cursorIndex2 == 1) g.drawRect(ix+sp - 2, iy - 2, 10 + 1, 7 + 1);
        drawSprite(g, iconSheet, ix + sp, iy, 336, 6, 8, 6, 0, 0);
        if (cursorIndex2 == 2)
          g.drawRect(ix + (sp << 1) - 2, iy - 2, 7 + 1, 8 + 1);
        drawSprite(g, iconSheet, ix + (sp << 1), iy, 344, 0, 5, 7, 0, 0);
      }
    }

    drawCardInfo(g, filteredIndex[menuCursor],
                 labels[menuCursor << 1],
                 labels[(menuCursor << 1) + 1]);

    if (!menuOpen) { savedTile = hoverTile; nextState = 6; }
  }

  final void moveCursor()
  {
    boolean stayCursor = false, pick = false;
    int idx = 1000;
    switch (key) {
      // Number keys pick a grid slot directly
      case 2:  idx = 0; break;
      case 3:  idx = 1; break;
      case 4:  idx = 2; break;
      case 5:  idx = 3; break;
      case 6:  idx = 4; break;
      case 7:  idx = 5; break;
      case 8:  idx = 6; break;
      case 9:  idx = 7; break;
      case 10:  idx = 8; break;
      case 22: case 38: pick = true; break;

      case 47:  gotoState(6);               savedTile = hoverTile; return;
      case 21:  idx = cursorIndex2 - 1; stayCursor = true; break;
      case 23:  idx = cursorIndex2 + 1; stayCursor = true; break;
      case 19: idx = cursorIndex2 - 3; stayCursor = true; break;
      case 25: idx = cursorIndex2 + 3; stayCursor = true; break;
    }
    // Masking to 8 bits turns the default 1000 and any negative move into values of 232 or more,
    // which fail the bounds check below, so the cursor stays.
    int nidx1 = (idx & 255);
    // Pressing the key of the slot already selected picks it.
    if (nidx1 == cursorIndex2) pick = true;
    else if (nidx1 < filteredCount) cursorIndex2 = nidx1;
    // Arrow moves return before menuCursor is updated, so the card info keeps the previous item
    // until a number key, a pick or a frame with no key.
    if (stayCursor) return;
    if (cursorIndex2 != menuCursor) {
      // Restarts the highlight only when the selection actually changes.
      highlightTimer = 40;
    }
    menuCursor = cursorIndex2;
    if (pick) {
      activateItem();
      gotoState(8);
      savedTile = hoverTile;
    }
  }

  final void activateItem()
  {
    switch (buildKind) {
      case 0:
        if (playerStats[0][2] + playerStats[0][49] < playerStats[0][3] && canAfford(0, 0, filteredIndex[menuCursor])) {
          genUnit(0, filteredIndex[menuCursor]);
          return;
        }
        break;
      case 1: {
        int lvl = filteredIndex[menuCursor];
        // The project level is capped at 12.
        if (lvl > 12) lvl = 12;
        if (canAfford(0, 1, filteredIndex[menuCursor])) {
          placingMode = 1;
          projectLevel   = lvl;
          centerX    = scrollX + panX;
          centerY   = scrollY + panY;
          diamondSize    = screenHeight;
          effectCount    = 8;
          return;
        }
        break;
      }
      case 2:
        if (canAfford(0, 2, filteredIndex[menuCursor])) {
          // Sets bits 0x20000000 and 0x10000 and clears bits 8 to 15 of this cell. The cost is
          // charged only when the item was affordable.
          levelMap[0][indexEnd + 2] |= 0x20000000;
          levelMap[0][indexEnd + 2] |= 0x10000;
          levelMap[0][indexEnd + 2] &= ~0xFF00;
          useResource(0, 2, filteredIndex[menuCursor]);
        }
        break;
      }
  }

  final boolean isEnabled2(int idx)
  {
    if (!menuOpen) return true;
    switch (buildKind) {
      case 0:
        // counters are offset per kind: 0 for villagers, 10 for upgrades and 23 for buildings. A
        // zero disables the item.
        if (counters[0 + idx] == 0) return false;
        if (idx == 9 && playerStats[0][74] + playerStats[0][65] > 0) return false;
        break;
       case 1:
        if (counters[10 + idx] == 0) return false;
        switch (idx) {
          // Per-item limits: item 1 below 2 units, item 11 below 4 and item 12 below 5.
          case 1:  return countUnits(0,  1, false) < 2;
          case 11:  return countUnits(0, 11, false) < 4;
          case 12: return countUnits(0, 12, false) < 5;
          default: return true;
        }
      case 2:
        if (counters[23 + idx] == 0) return false;
        break;
    }
    return true;
  }

  public final boolean resetClip(int idx)
  {
    clipLeft = 0;
    clipRight = screenWidth;
    return true;
  }

  public final void showTopBar(Graphics g)
  {
    drawTopBar(g);
    nextState = 6;
  }

  public final void drawTopBar(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    int bx = (screenWidth - 101) >> 1;
    g.setColor(0);
    // On screens narrower than the 101 px bar, only the bottom line of the bar is cleared.
    if (bx > 0) {
      g.fillRect(0, 0, screenWidth, 10);
    } else {
      g.fillRect(0, 9, screenWidth, 1);
    }
    drawSprite(g, 16, bx, 0, 0, 0, 101, 9, 0, 0);
    // The three stocks are drawn with 3 digits (capped at 999) and the last two values with 2
    // digits (capped at 99).
    PopulateN(g, playerStats[0][5], bx + 9, 2, 3);
    PopulateN(g, playerStats[0][6], bx + 31, 2, 3);
    PopulateN(g, playerStats[0][7], bx + 53, 2, 3);
    PopulateN(g, playerStats[0][2], bx + 80, 2, 2);
    PopulateN(g, playerStats[0][3], bx + 92, 2, 2);
    topBarHeight = 10;
    topBarDirty = false;
  }

  // Draws a number with a fixed count of digits from the digit strip
  public final void PopulateN(Graphics g, int value, int x, int y, int digits)
  {
    int div = 1;
    // Example: 3 digits gives div 100; 1234 is drawn as 999 and -5 as 000.
    for (int n = 0; n < digits - 1; n++) {
      div *= 10;
    }
    if (value >= div * 10) {
      value = div * 10 - 1;
    } else if (value < 0) {
      value = 0;
    }
    while (digits > 0) {
      int digit = value / div;
      // Digit glyphs are 4 px wide and start at x 101 in strip 16.
      drawSprite(g, 16, x, y, digit * 4 + 101, 0, 4, 6, 0, 0);
      x += 4;
      value -= digit * div;
      digits--;
      div /= 10;
    }
  }

  public final void drawCardInfo(Graphics g, int item, String s, String s1)
  {
    int iconX = 0;
    if (screenWidth > 128) {
      iconX += 2;
    }
    int costRow = 0;
    int sheet = 17;
    switch (buildKind) {
      case 0:
        costRow = item + 0;
        sheet = 17;
        break;
      case 1:
        costRow = item + 10;
        sheet = 18;
        break;
      case 2:
        costRow = item + 26;
        sheet = 19;
        break;
    }
    // costTable holds three bytes per row. Villagers use rows from 0, upgrades from 10 and
    // buildings from 26. Example: upgrade 2 is row 12, bytes 36 to 38.
    int ci = costRow * 3;
    int cc = 0;
    // The icon is greyed when any of the three costs exceeds the matching stock shown in the top
    // bar.
    if (menuOpen && (costTable[ci] > playerStats[0][5] || costTable[ci + 1] > playerStats[0][6] || costTable[ci + 2] > playerStats[0][7])) {
      cc = 4;
    }
    int ty = screenHeight - 9 + 2;
    drawSprite(g, sheet, iconX, panelTop + ((screenHeight - panelTop - 14) >> 1), item * 14, 0, 14, 14, 0, cc);
    drawSprite(g, 16, 19, ty, 1, 1, 12, 7, 0, 0);
    // Costs are drawn with two digits, so any cost above 99 shows as 99.
    PopulateN(g, costTable[ci++], 28, ty, 2);
    drawSprite(g, 16, 41, ty, 23, 1, 12, 7, 0, 0);
    PopulateN(g, costTable[ci++], 50, ty, 2);
    drawSprite(g, 16, 63, ty, 45, 1, 12, 7, 0, 0);
    PopulateN(g, costTable[ci], 72, ty, 2);
    caption = new StringBuffer().append(s).append(" ").append(s1).toString();
  }

  public final void updateCamera()
  {
    // Isometric projection: a step in column moves 16 px right and 8 px down, a step in row moves
    // 16 px left and 8 px down.
    scrollTargetX = ((cursorCol - cursorRow) << 4) - viewOffsetX;
    scrollTargetY = ((cursorCol + cursorRow) << 3) - (viewOffsetY >> 1) + 8;
    // Each call moves the scroll two thirds of the way to the target, so the view eases in over
    // several frames. Example: target 30 from 0 gives 20, then 27, then 29.
    scrollX = ((scrollTargetX << 1) + scrollX + 1) / 3;
    scrollY = ((scrollTargetY << 1) + scrollY + 1) / 3;
    // Cell index is column plus row times 64, kept to 12 bits.
    hoverTile = (cursorCol + (cursorRow << 6)) & 0xfff;
    if ((hoverTile & ~0xfff) != 0) {
      hoverTile = -1;
      return;
    }
    // Cells whose low 12 bits equal 768 give no hover cell.
    if ((tileMap[hoverTile] & 0xfff) == 768) {
      hoverTile = -1;
    }
  }

  public final void setScreenSize(int width, int height)
  {
    this.screenWidth = width;
    this.screenHeight = height;
    // Example at 128 by 142: 5 columns, 13 rows, offsets 64 and 95.
    visibleCols = (this.screenWidth >> 6) + 3;
    visibleRows = (this.screenHeight >> 4) + 5;
    viewOffsetX = ((this.screenWidth >> 1) + 64) >> 1;
    viewOffsetY = (this.screenHeight + 48) >> 1;
    // lineHeight must be set before this call. The panel is at least 14 px tall, and panelTop ends
    // up as the screen row where it starts.
    panelTop = lineHeight + 9 + 2;
    if (panelTop < 14) {
      panelTop = 14;
    }
    panelTop = this.screenHeight - panelTop;
  }

  public final void resetScreenSize(int w, int h)
  {
    // The arguments are ignored; the size is always reset to 128 by 142.
    setScreenSize(128, 142);
  }

  public final void loadTables()
  {
    // Drops the old tables before loading, so they can be collected before the new arrays are
    // allocated.
    script = null;
    spriteOffsets = null;
    imageCache = null;
    metaData = null;
    script = ResourceLoader.load(100);
    spriteOffsets = ResourceLoader.load(98);
    // A fresh cache discards every loaded image.
    imageCache = new Image[105];
    metaData = ResourceLoader.load(99);
  }

  public final void releaseImages()
  {
    // Slots 0 to 5 are kept.
    for (int n = 6; n < 105; n++) {
      imageCache[n] = null;
    }
    gfx = null;
    System.gc();
  }

  public final Image createBuffer(int slot, int width, int height, int color)
  {
    // An existing buffer is returned as it is, without refilling it with color.
    if (imageCache[slot] != null) {
      return imageCache[slot];
    }
    try {
      imageCache[slot] = Image.createImage(width, height);
    } catch (Exception e1) {
      outOfMemory = true;
      return null;
    }
    // gfx is left pointing at the newly created buffer.
    gfx = imageCache[slot].getGraphics();
    gfx.setColor(color);
    gfx.fillRect(0, 0, width, height);
    return imageCache[slot];
  }

  public final Image loadImage(int resId, int mode, int variant)
  {
    byte[] data;
    if ((data = ResourceLoader.load(resId)) == null) {
      return null;
    }
    if (data.length < 1) {
      return null;
    }
    return ImageDecoder.decode(data, mode, variant);
  }

  public final Image getImage(int id, int variant)
  {
    int resId = id;
    if (variant == 3) {
      return null;
    }
    // Recoloured variants are cached in their own slots
    if (id <= 3) {
      if (variant == 2) {
        id += 97;
      }
    } else if (id >= 17 && id <= 19) {
      if (variant != 0) {
        id = id - 17 + 101;
      }
    } else if (id >= 22) {
      // Variant 3 has already returned, so the offsets here are 0, 38 or 76.
      id += (variant & 3) * 38;
    }
    if (imageCache[id] == null) {
      // Below 15000 bytes free, nothing is loaded and outOfMemory is raised.
      if (Runtime.getRuntime().freeMemory() < 15000L) {
        outOfMemory = true;
        return null;
      }
      try {
        imageCache[id] = loadImage(0 + resId, 0, variant);
      } catch (Exception e1) {
        outOfMemory = true;
        return null;
      }
      // A failed decode leaves the slot empty, so the next call tries again.
      if (imageCache[id] == null) {
        outOfMemory = true;
      }
    }
    return imageCache[id];
  }

  public final void drawImage(Graphics g, int id, int x, int y, int variant)
  {
    if (variant == 3) {
      return;
    }
    int o = id << 1;
    // spriteOffsets holds an x and y anchor per id. These are subtracted from the requested
    // position.
    int dx = x - spriteOffsets[o++];
    int dy = y - spriteOffsets[o];
    Image image;
    if ((image = getImage(id, variant)) != null) {
      g.drawImage(image, dx, dy, 0);
    }
  }

  public final void drawSprite(Graphics g, int id, int x, int y, int srcX, int srcY, int w, int h, int transform, int variant)
  {
    int o = id << 1;
    int dx = x - spriteOffsets[o++];
    int dy = y - spriteOffsets[o];
    Image image;
    if ((image = getImage(id, variant)) != null) {
      ImageTools.drawRegion(g, image, srcX, srcY, w, h, transform, dx, dy, 0);
    }
  }

  // Blends from base towards target in step of steps
  public final int blendColor(int target, int base, int step, int steps)
  {
    int tr = target >> 16 & 0xff;
    int tg = target >> 8 & 0xff;
    int tb = target & 0xff;
    int br = base >> 16 & 0xff;
    int bg = base >> 8 & 0xff;
    int bb = base & 0xff;
    if (step < 0) {
      step = 0;
    }
    // A step at or past the end returns the target exactly. This also covers steps of 0 or less,
    // so the division below never divides by zero.
    if (step >= steps) {
      return target;
    }
    // Each channel is interpolated in 16.16 fixed point. Example: red from 252 to 0 at step 2 of 5
    // gives 151.
    int r = (((tr - br) << 16) / steps * step >> 16) + br;
    int gr = (((tg - bg) << 16) / steps * step >> 16) + bg;
    int b = (((tb - bb) << 16) / steps * step >> 16) + bb;
    if (r < 0) {
      r = 0;
    } else if (r > 255) {
      r = 255;
    }
    if (gr < 0) {
      gr = 0;
    } else if (gr > 255) {
      gr = 255;
    }
    if (b < 0) {
      b = 0;
    } else if (b > 255) {
      b = 255;
    }
    return r << 16 | gr << 8 | b;
  }

  public final void drawFadingText(Graphics g, String s, int x, int y, int step)
  {
    // Step 0 gives 0xFCDC7C, and step 5 or more gives black.
    g.setColor(blendColor(0, 0xFCDC7C, step, 5));
    g.drawString(s, x, y, 20);
  }

}
