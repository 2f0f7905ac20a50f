package FentaTro;
import com.ulysseo.mad.BaseCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

final class GameBoard extends BaseCanvas implements CommandListener {

    public int screenWidth;
    public int screenHeight;
    public int statusValue;
    public boolean optionOn = false;
    public boolean featureOn = false;
    // Board geometry / layers
    public int[][] buildings;
    /**
     * Indexed col + 64*row. The low byte is a record number, bits 8-9 the kind (0, 256, 512 or
     * 768), bits 10-11 the layer and bits 12-15 flags.
     */
    public short[] tileMap;
    /**
     * Per layer: [2] unit count, [3] the limit checked against [2] + [49], [4] building count,
     * [5..7] the three amounts costs are paid from, [49] queued items.
     */
    public int[][] playerStats;
    public int delay;
    public int frameCounter;
    public boolean paused2;
    public byte[] counters;
    public int cameraX;
    public int cameraY;
    // Cursor position (grid cell)
    public int cursorIndex;
    public int lastTile;
    public int cursorCol;
    public int bonusCount;
    public int menuItem;
    public String[] texts;
    // Selection state: 0 idle, 1 placing, 6 something selected
    public int hardMode;
    public int projectLevel;
    public int marker;
    public int index;
    public int charCount;
    public int mode;
    // Input repeat/latch (holdCounter counts frames of the same key held)
    public int inputCode2;
    public int actionCode;
    public int spriteIndex;
    public int sheetId;
    public boolean gridMode;
    public boolean menuOpen;
    public int menuOffsetY;
    public int clipX;
    public int menuOffsetX;
    public int bottomBar;
    public boolean dirty2;
    public int pendingFrame;
    public int pendingCell;
    public byte[] buffer;
    public int menuType;
    public int centerX;
    public int centerY;
    public int diamondSize;
    public int effectCount;
    public int cursorOffsetX;
    public int cursorOffsetY;
    public int menuAction;
    public int lastAction;
    public int waitTime;
    public int holdCounter;
    public int lastCode;
    public int stepCount;
    public int roundValue;
    /**
     * Per layer, eight shorts per unit. Word 0 is the position (column << 8 | row), word 2 the
     * destination, word 3 holds the type in its low byte, and bit 15 of word 4 marks selection.
     * playerStats[layer][2] is the count.
     */
    public short[][] platformData;

    public final void updateState2() {

        if (cursorIndex != lastTile) {
            bottomBar = screenHeight;
        }
        int key = inputCode2;

        // Cursor move; a key held for five frames repeats.
        if (actionCode == 0) {
            // This return also skips the command switch, so commands need a nonzero actionCode.
            return;
        }
        // Only the movement switch uses the repeated code; the command switch below still reads
        // inputCode2.
        if (actionCode == lastCode) {
            holdCounter++;
            if (holdCounter >= 5) {
                key = actionCode;
            }
        } else {
            holdCounter = 0;
            lastCode = actionCode;
        }
        // Codes 2 and 10 move the column, 4 and 8 move the row, and the rest move both. Codes 16
        // apart (3/19, 5/21, 7/23, 9/25) act alike.
        switch (key) {
            case 2:
                cursorCol--;
                break;
            case 3:
            case 19:
                cursorCol--;
                bonusCount--;
                break;
            case 4:
                bonusCount--;
                break;
            case 5:
            case 21:
                cursorCol--;
                bonusCount++;
                break;
            case 7:
            case 23:
                cursorCol++;
                bonusCount--;
                break;
            case 8:
                bonusCount++;
                break;
            case 9:
            case 25:
                cursorCol++;
                bonusCount++;
                break;
            case 10:
                cursorCol++;
                break;
            default:
                break;
        }

        switch (inputCode2) {
            case 6:
            case 22:
            case 38:
                {
                    handleAction();
                    break;
                }
            case 11:
                {
                    if (setState(7)) {
                        menuType = 0;
                        gridMode = true;
                        spriteIndex = 65;
                        sheetId = 17;
                        pendingFrame = 10;
                        menuOpen = true;
                    }
                    return;
                }
            case 12:
                {
                    if (setState(7)) {
                        menuType = 1;
                        gridMode = true;
                        spriteIndex = 61;
                        sheetId = 18;
                        pendingFrame = 13;
                        menuOpen = true;
                    }
                    break;
                }
            case 1:
                {
                    paused2 = true;
                    setState(1);
                    return;
                }
            case 47:
                {
                    if (cursorIndex != -1
                            && (tileMap[cursorIndex] & 0x300) == 256) {
                        int lvl = (tileMap[cursorIndex] & 0xc00) >> 10;
                        if (lvl == 0) {
                            // Building records are four ints, so the tile's low byte times four
                            // plus two is the building's flag word, e.g. building 5 uses
                            // buildings[0][22].
                            int packed = buildings[0][
                                    ((tileMap[cursorIndex] & 0xff) << 2) + 2];
                            if ((packed & 0x20000000) != 0) {
                                return;    // keep
                            } else if ((packed & 0xff0000) != 0) {
                                // Bits 16-23 of the flag word hold the queue count, so subtracting
                                // 65536 removes one queued item.
                                buildings[0][
                                        ((tileMap[cursorIndex] & 0xff) << 2)
                                        + 2] -= 65536;
                                buildings[0][
                                        ((tileMap[cursorIndex] & 0xff) << 2)
                                        + 2] &= 0xdfffffff;
                                if ((buildings[0][
                                            ((tileMap[cursorIndex] & 0xff)
                                             << 2) + 2]
                                        & 0xff0000) == 0) {
                                    // When the last queued item is gone, bits 8-15 are cleared as
                                    // well.
                                    buildings[0][
                                            ((tileMap[cursorIndex] & 0xff)
                                             << 2) + 2] &= ~0xff00;
                                }
                                int b = playerStats[0][0];
                                int unitType;
                                unitType = buildings[0][
                                        ((tileMap[cursorIndex] & 0xff)
                                         << 2) + 3] & 0xff;
                                if (unitType == 10) {
                                    if (b == 0) {
                                        b = 2;
                                    } else {
                                        b = 3;
                                    }
                                } else if (unitType == 7) {
                                    b = 4;
                                } else if (unitType == 8) {
                                    if (b >= 2) {
                                        b = 6;
                                    } else {
                                        b = 5;
                                    }
                                } else if (unitType == 6) {
                                    b = 8;
                                } else if (unitType == 2) {
                                    b = 7;
                                } else if (unitType == 3) {
                                    b = 9;
                                } else {
                                    b = 1;
                                }
                                // playerStats[0][49] counts queued items. The per-item counter
                                // uses the same rule as the increment in canBuildUnit: items 0 and
                                // 1 share slot 66, and item k uses 66 + k - 1, e.g. item 4 uses
                                // playerStats[0][69].
                                playerStats[0][49]--;
                                if (b < 2) {
                                    playerStats[0][66]--;
                                } else {
                                    playerStats[0][66 + b - 1]--;
                                }
                                return;
                            } else if ((buildings[0][
                                            ((tileMap[cursorIndex] & 0xff)
                                             << 2) + 2]
                                    & 0x40000000) != 0) {
                                // Remove the unit and refund its cost.
                                int bi = tileMap[cursorIndex] & 0xff;
                                int wt = buildings[0][(bi << 2) + 3] & 0xff;
                                removeUnit2(0, bi);
                                addCost(0, 1, wt);
                                return;
                            }
                        }
                    }

                    if (hardMode == 1) {
                        clearSelection();
                        break;
                    }

                    if (index != -1) {
                        if (index == 256 && mode == 0
                                && ((buildings[0][charCount + 2] & 0xff0000)
                                    != 0)) {
                            buildings[0][charCount + 2] -= 65536;
                            break;
                        }

                        clearSelection();
                        break;
                    }

                    if (hardMode != 0) {
                        clearSelection();
                        break;
                    }

                    if (setState(4)) {
                        menuOffsetX = (menuOffsetY = 0);
                        bottomBar = screenHeight;
                        clipX = screenWidth;
                        lastAction = (menuAction = 6);
                    }
                    return;
                }
            default:
                break;
        }

    }

    // Draws a panel with a two-line border.
    public final void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Panels narrower or shorter than the screen get a 3-pixel margin on each side; full-size
        // panels don't.
        if (w < screenWidth) {
            x += 3;
            w -= 6;
        }
        if (h < screenHeight) {
            y += 3;
            h -= 6;
        }
        // MIDP drawRect covers w+1 by h+1 pixels and fillRect covers w by h, so the three shapes
        // nest without overlap. For w = 100 on a wider screen, the outer border spans x+3..x+98,
        // the inner one x+4..x+97 and the fill x+5..x+96.
        w++;
        h++;
        g.setColor(0x6b4a00);
        g.drawRect(x, y, w, h);
        x++;
        y++;
        w -= 2;
        h -= 2;
        g.setColor(0xb59452);
        g.drawRect(x, y, w, h);
        x++;
        y++;
        w--;
        h--;
        g.setColor(0xfcdc7c);
        g.fillRect(x, y, w, h);
    }

    // Handles a click on one of the player's own buildings: picks the menu
    // item it offers and either queues it (menu type 0) or opens the menu
    // (menu type 2). Returns false when the click is left to the normal
    // selection.
    public final boolean canBuildUnit(int idx) {
        int slot = idx << 2;
        if ((buildings[0][slot + 2] & 0x40000000) != 0) {
            return false;
        }
        // While a selection with index below 2 is active on layer 0, a building whose flag low
        // byte isn't 255 leaves the click to that selection.
        if ((buildings[0][slot + 2] & 0xff) != 255 && index < 2 && mode == 0) {
            return false;
        }
        menuType = -1;
        int level = playerStats[0][0];
        // For most types, the first item whose counter byte is still zero and whose level
        // requirement holds is offered; if none is left, the result is false.
        switch (buildings[0][slot + 3] & 0xff) {
            case 0:
                if (counters[26] == 0 && level >= 1) {
                    menuItem = 3;
                } else {
                    if (counters[24] != 0 || level < 2) {
                        return false;
                    }
                    menuItem = 1;
                }
                menuType = 2;
                break;
            case 1:
                if (counters[28] == 0 && level >= 1) {
                    menuItem = 5;
                } else if (counters[32] == 0 && level >= 1) {
                    menuItem = 9;
                } else if (counters[42] == 0 && level >= 2) {
                    menuItem = 19;
                } else {
                    if (counters[41] != 0 || level < 2) {
                        return false;
                    }
                    menuItem = 18;
                }
                menuType = 2;
                break;
            case 2:
                menuItem = 7;
                menuType = 0;
                break;
            case 3:
                if (playerStats[0][74] + playerStats[0][65] > 0) {
                    return false;
                }
                menuItem = 9;
                menuType = 0;
                break;
            case 4:
                if (counters[37] == 0 && level >= 2) {
                    menuItem = 14;
                } else if (counters[34] == 0 && level >= 2) {
                    menuItem = 11;
                } else if (counters[33] == 0 && level >= 3) {
                    menuItem = 10;
                } else {
                    if (counters[35] != 0 || level < 3) {
                        return false;
                    }
                    menuItem = 12;
                }
                menuType = 2;
                break;
            case 5:
                if (counters[29] != 0) {
                    return false;
                }
                menuItem = 6;
                menuType = 2;
                break;
            case 6:
                if (counters[27] == 0 && level >= 1) {
                    menuItem = 4;
                } else if (counters[31] == 0 && level >= 1) {
                    menuItem = 8;
                } else if (counters[30] == 0 && level >= 2) {
                    menuItem = 7;
                } else if (counters[25] == 0 && level >= 2) {
                    menuItem = 2;
                } else if (counters[23] == 0 && level >= 3) {
                    menuItem = 0;
                } else {
                    // At level 3 or more with counters[38] already set, item 8 is queued instead
                    // of opening the menu.
                    if (counters[38] != 0 || level < 3) {
                        if (level < 3) {
                            return false;
                        }
                        menuItem = 8;
                        menuType = 0;
                        break;
                    }
                    menuItem = 15;
                }
                menuType = 2;
                break;
            case 7:
                menuItem = 4;
                menuType = 0;
                break;
            case 8:
                if (level == 1) {
                    menuItem = 5;
                } else {
                    menuItem = 6;
                }
                menuType = 0;
                break;
            case 9:
                menuType = 2;
                // The item is 21 + level. Level 0 needs countUnits(0, 10, true) of at least 1,
                // level 1 needs types 5 and 6 together to reach 2, and level 2 needs one of type
                // 3. Level 3 or more gives false.
                menuItem = 21 + level;
                if (level == 0) {
                    if (countUnits(0, 10, true) < 1) {
                        return false;
                    }
                    break;
                }
                if (level == 1) {
                    if (countUnits(0, 5, true) + countUnits(0, 6, true) < 2) {
                        return false;
                    }
                    break;
                }
                if (level == 2) {
                    if (countUnits(0, 3, true) < 1) {
                        return false;
                    }
                    break;
                }
                return false;
            case 10:
                if (level == 0) {
                    menuItem = 2;
                } else {
                    menuItem = 3;
                }
                menuType = 0;
                break;
            case 11:
                menuItem = 0;
                menuType = 0;
                break;
            case 12:
                if (counters[43] == 1) {
                    return false;
                }
                menuType = 2;
                if (counters[43] == 0 && counters[40] != 0 && level >= 3) {
                    menuItem = 20;
                    break;
                }
                if (counters[40] == 0 && counters[36] != 0 && level >= 2) {
                    menuItem = 17;
                    break;
                }
                if (counters[36] == 0 && level >= 1) {
                    menuItem = 13;
                    break;
                }
                return false;
            default:
                return false;
        }
        switch (menuType) {
            case 0:
                // No room for another unit: the click is used, nothing queued.
                if (playerStats[0][3] <= playerStats[0][49] + playerStats[0][2]) {
                    return true;
                }
                if (setState(7)) {
                    gridMode = false;
                    sheetId = 17;
                    spriteIndex = 65;
                    pendingFrame = 10;
                    menuOpen = false;
                }
                playerStats[0][49]++;
                if (menuItem < 2) {
                    playerStats[0][66]++;
                } else {
                    playerStats[0][66 + menuItem - 1]++;
                }
                // Adds one to the queue count in bits 16-23. Case 47 of updateState2 reverses this
                // and the two counter increments above.
                buildings[0][slot + 2] += 65536;
                break;
            case 2:
                // With bit 29 set the click is consumed and no menu opens.
                if ((buildings[0][slot + 2] & 0x20000000) != 0) {
                    return true;
                }
                if (setState(7)) {
                    sheetId = 19;
                    spriteIndex = 62;
                    pendingFrame = 24;
                    gridMode = true;
                    menuOpen = false;
                    pendingCell = slot;
                }
                // Marks the building selected and drops its whole queue count.
                buildings[0][slot + 2] |= 0x80000000;
                buildings[0][slot + 2] &= ~0xff0000;
                break;
            default:
                return false;
        }
        return true;
    }

    final void handleAction() {
        // Rejects any column or row outside 0..63 in one test. Masking with ~63 leaves bits only
        // for values of 64 or more and for negatives, e.g. 64 keeps bit 6 and -1 keeps every high
        // bit.
        if (((cursorCol | bonusCount) & (~63)) != 0 || cursorIndex == -1) {
            return;
        }
        int layer = (tileMap[cursorIndex] & 0xc00) >> 10;
        int kind = tileMap[cursorIndex] & 0x300;
        int idx = tileMap[cursorIndex] & 0xff;
        if (kind == 256 && layer == 0 && canBuildUnit(idx)) {
            return;
        }
        switch (hardMode) {
            case 0:
                if (kind == 256
                        && (buildings[layer][(idx << 2) + 2] & 0x40000000) != 0) {
                    return;
                }
                selectTarget(layer, kind, idx);
                // selectTarget leaves hardMode unchanged for kinds other than 256, 512 and 768, so
                // this line sets mode 6 for those too.
                hardMode = 6;
                return;
            case 1:
                // Placement works only on a kind 0 tile with bit 15 clear; a negative short has
                // bit 15 set.
                if (kind != 0 || tileMap[cursorIndex] < 0) {
                    return;
                }
                // canAfford only checks the three amounts and deducts nothing. 1 << 30 is the same
                // bit as 0x40000000 in the building flag words.
                if (canAfford(0, 1, projectLevel)) {
                    addUnit(0, projectLevel, cursorCol, bonusCount,
                            1 << 30, true);
                }
                // The selection is cleared whether or not the unit was affordable.
                clearSelection();
                hardMode = 0;
                break;
            case 6:
                if (layer == 0) {
                    if (mode == 0 && kind == 256 && marker == 512
                            && index >= 2) {
                        clearSelection();
                        selectTarget(layer, kind, idx);
                        return;
                    }
                    if (kind == 512) {
                        // A further click on a unit of the selected kind
                        // widens the selection to the whole kind.
                        if (marker == 512 && mode == 0) {
                            int type = platformData[0][(idx << 3) + 3] & 0xff;
                            if (index != -1 && index == type) {
                                // charCount is -1 after highlightTargets, so a click on a unit of
                                // the already widened kind widens again to every unit of kind 2 or
                                // above. A second click on the one selected unit (charCount equal
                                // to its offset) widens to its kind. So the order is: select a
                                // unit, click it again, then click any unit of that kind.
                                if (charCount == -1) {
                                    highlightTargets(0, -1);
                                    return;
                                }
                                if (charCount == idx << 3) {
                                    highlightTargets(0, type);
                                    return;
                                }
                            }
                        }
                        clearSelection();
                        selectTarget(layer, kind, idx);
                        return;
                    }
                }
                // Selected units get the cursor cell as their destination.
                if (mode == 0 && marker == 512) {

                    centerX = cameraX + cursorOffsetX;
                    centerY = cameraY + cursorOffsetY;
                    diamondSize = screenHeight;
                    effectCount = 8;
                    assignDestination(0, cursorCol, bonusCount);
                    // After units with index below 2 are sent to a kind 768 tile with bits 12-15
                    // clear, the selection is dropped.
                    if (index < 2
                            && kind
                            == 768
                            && ((tileMap[cursorIndex] & 0xf000)
                            == 0)) {

                        clearSelection();
                        hardMode = 0;
                        return;
                    }

                    break;
                }

                clearSelection();
                selectTarget(layer, kind, idx);
                return;
            default:
                break;
        }
    }

    public final void selectTarget(int layer, int kind, int idx) {
        marker = kind;
        mode = layer;
        delay = 40;
        switch (kind) {
            // charCount holds the record offset, idx*4 for buildings and idx*8 for units, while
            // index holds the type byte.
            case 256:
                buildings[layer][(idx << 2) + 2] |= 0x80000000;
                charCount = idx << 2;
                index = buildings[layer][
                        (idx << 2) + 3] & 0xff;
                paused2 = true;
                if (setState(7)) {
                    menuType = 1;
                    sheetId = 18;
                    spriteIndex = 61;
                    gridMode = false;
                    pendingFrame = 13;
                    menuItem = index;
                }
                break;
            case 512:
                platformData[layer][(idx << 3) + 4] |= 0x8000;
                charCount = idx << 3;
                index = platformData[layer][(idx << 3) + 3] & 0xff;
                paused2 = true;
                // A unit selection opens its menu only while bottomBar equals screenHeight.
                if (bottomBar == screenHeight && setState(7)) {
                    menuType = 0;
                    sheetId = 17;
                    spriteIndex = 65;
                    gridMode = false;
                    pendingFrame = 10;
                    menuItem = index;
                }
                break;
            case 768:
                tileMap[idx] |= 0x80;
                break;
            default:
                return;
        }
        hardMode = 6;
    }

    public final void highlightTargets(int layer, int type) {
        marker = 512;
        index = type;
        charCount = -1;
        mode = layer;
        hardMode = 6;
        int pd = 0;
        int n = playerStats[mode][2];
        if (type == -1) {
            // Highlight every unit of kind 2 or above.
            for (int e = 0; e < n; e++) {
                if ((platformData[mode][pd + 3] & 0xff) >= 2) {
                    platformData[mode][pd + 4] |= 0x8000;
                }
                pd += 8;
            }
        } else if (type < 2) {
            for (int e = 0; e < n; e++) {
                // Types below 2 are highlighted only while the low nibble of word 7 is zero.
                if ((platformData[mode][pd + 3] & 0xff) < 2
                        && (platformData[mode][pd + 7] & 0xf) == 0) {
                    platformData[mode][pd + 4] |= 0x8000;
                }
                pd += 8;
            }
        } else {
            for (int e = 0; e < n; e++) {
                if ((platformData[mode][pd + 3] & 0xff) == index) {
                    platformData[mode][pd + 4] |= 0x8000;
                }
                pd += 8;
            }
        }
    }

    public final void clearSelection() {
        int pd = 0;
        hardMode = 0;
        // hardMode is reset even when nothing is marked.
        if (marker == -1) {
            return;
        }
        // Drop the selected marks of every unit and building of the layer.
        for (int e = 0; e < playerStats[mode][2]; e++) {
            platformData[mode][pd + 4] &= 0x7fff;
            pd += 8;
        }
        int ip = 0;
        for (int e = 0; e < playerStats[mode][4]; e++) {
            buildings[mode][ip + 2] &= 0x7fffffff;
            ip += 4;
        }
        marker = -1;
        index = -1;
    }

    final void assignDestination(int layer, int col, int row) {
        // Packs the column into the high byte and the row into the low byte, the layout of word 0;
        // column 10, row 5 gives 0x0A05.
        short dest = (short) (col << 8 | row);
        int pd = 0;
        for (int m = 0; m < playerStats[layer][2]; m++) {
            if ((platformData[layer][pd + 4] & 0x8000) != 0) {
                // Only selected units (bit 15 of word 4) change: word 1 gets the current position,
                // and word 7 and the high byte of word 3 are cleared.
                platformData[layer][pd + 2] = dest;
                platformData[layer][pd + 1] = platformData[layer][pd + 0];
                platformData[layer][pd + 7] = 0;
                platformData[layer][pd + 3] &= 0xff;
            }
            pd += 8;
        }
    }

    // ===== Income: cost / credit / afford =====
    public final void deductCost(int playerNo, int catIdx, int type) {
        // buffer holds three signed bytes per entry, one for each amount in playerStats[5..7].
        // Category 1 starts at entry 10, category 2 at entry 26, and any other at 0, so category
        // 1, type 4 reads buffer[42..44].
        int base = catIdx == 1 ? 10 : (catIdx == 2 ? 26 : 0);
        int off = (base + type) * 3;
        playerStats[playerNo][5] -= buffer[off++];
        playerStats[playerNo][6] -= buffer[off++];
        playerStats[playerNo][7] -= buffer[off];
        // Each amount is clamped at zero here; addCost has no upper clamp.
        if (playerStats[playerNo][5] < 0) {
            playerStats[playerNo][5] = 0;
        }
        if (playerStats[playerNo][6] < 0) {
            playerStats[playerNo][6] = 0;
        }
        if (playerStats[playerNo][7] < 0) {
            playerStats[playerNo][7] = 0;
        }
        dirty2 = true;
    }

    public final void addCost(int playerNo, int catIdx, int type) {
        int base = catIdx == 1 ? 10 : (catIdx == 2 ? 26 : 0);
        int off = (base + type) * 3;
        playerStats[playerNo][5] += buffer[off++];
        playerStats[playerNo][6] += buffer[off++];
        playerStats[playerNo][7] += buffer[off];
        dirty2 = true;
    }

    public final boolean canAfford(int playerNo, int catIdx, int type) {
        int base = catIdx == 1 ? 10 : (catIdx == 2 ? 26 : 0);
        int off = (base + type) * 3;
        if (playerStats[playerNo][5] < buffer[off++]) {
            return false;
        }
        if (playerStats[playerNo][6] < buffer[off++]) {
            return false;
        }
        if (playerStats[playerNo][7] < buffer[off]) {
            return false;
        }
        return true;
    }

    // Each frame: clear the flags around every unit, then mark a circle
    // around one building (frameCounter % buildingCount): radius 6 for
    // type 12, radius 3 for the others.
    final void updateUnits2() {
        for (int i = 0; i < playerStats[0][2]; i++) {
            clearNeighborFlags(0, i);
        }
        if (playerStats[0][4] > 0) {
            // Handles one building per frame, round robin: with five buildings, frame 7 handles
            // building 2. Buildings with bit 30 set mark nothing.
            int idx = frameCounter % playerStats[0][4];
            int pos = buildings[0][(idx << 2) + 0];
            int row = pos & 0xff;
            int col = pos >>> 8;
            int t = buildings[0][(idx << 2) + 3] & 0xff;
            if ((buildings[0][(idx << 2) + 2] & 0x40000000) == 0) {
                if (t == 12) {
                    setCircleFlags(col, row, 6);
                    return;
                }
                setCircleFlags(col, row, 3);
            }
        }
    }

    // Midpoint circle fill on the 64x64 wrapping map.
    final void setCircleFlags(int col, int row, int radius) {
        int r = radius;
        // The decision term starts at 3 - 2*radius. For radius 3 the loop runs (d, r) = (0,3),
        // (1,3), (2,2) and stops once r drops below d.
        int op = 3 - (radius << 1);
        int d = 0;
        while (r >= d) {
            int j = 0;
            // Spans run from col - d to col + d - 1 (2d cells), one column further left than
            // right. Masking with 0xfff wraps a span past column 63 into the next row, and rows
            // past 63 back to row 0.
            while (j < (d << 1)) {
                int idx = (col - d + j + ((row + r) << 6)) & 0xfff;
                // These spans clear bits 12-15 before setting bit 12. The spans below keep bit 12
                // and clear only bits 13-15.
                tileMap[idx] &= 0xfff;
                tileMap[idx] |= 0x1000;
                int idx2 = (col - d + j + ((row - r) << 6)) & 0xfff;
                tileMap[idx2] &= 0xfff;
                tileMap[idx2] |= 0x1000;
                j++;
            }
            j = 0;
            while (j < (r << 1)) {
                int idx3 = (col - r + j + ((row + d) << 6)) & 0xfff;
                tileMap[idx3] &= 0x1fff;
                tileMap[idx3] |= 0x1000;
                int idx4 = (col - r + j + ((row - d) << 6)) & 0xfff;
                tileMap[idx4] &= 0x1fff;
                tileMap[idx4] |= 0x1000;
                j++;
            }
            if (op < 0) {
                op += (d << 1) + 3;
            } else {
                op += ((d - r) << 1) + 10;
                r--;
            }
            d++;
        }
    }

    final void setRegionFlags(int x, int y, int tileX, int tileY, int v) {
        short flag = (short) v;
        int i = tileY;
        // Rows run from y + tileY - 1 down to y, and a count of zero or less changes nothing. This
        // only ORs bits in and never clears any.
        while (i-- > 0) {
            int j = tileX;
            int row = (y + i) << 6;     // 64-wide grid
            int col = x;
            while (j-- > 0) {
                tileMap[((col + row)) & 0xfff] |= flag;
                col++;
            }
        }
    }

    final void clearRegionFlags(int x, int y, int tileX, int tileY) {
        int i = tileY;
        while (i-- > 0) {
            int j = tileX;
            int row = (y + i) << 6;     // 64-wide grid
            int col = x;
            while (j-- > 0) {
                // Gives the same result as the circle spans: bits 12-15 cleared, then bit 12 set.
                tileMap[((col + row)) & 0xfff] &= 0xfff;
                tileMap[((col + row)) & 0xfff] |= 0x1000;
                col++;
            }
        }
    }

    public final void markAreaFlags(int pi, int idx) {
        int off = idx << 3;
        int col = platformData[pi][off + 0] >>> 8;
        int row = (platformData[pi][off + 0] & 0xff) << 6;
        int pos = ((row + col) - 65) & 0xfff;           // 64*row + col - 64 - 1
        int y = 0;
        while (y < 3) {
            int x = 0;
            while (x < 3) {
                // Only cells without bit 12 get bit 14, and bit 15 is cleared with it. For
                // example, a unit at column 10, row 5 starts at 265, which is row 4, column 9.
                if ((tileMap[pos] & 0x1000) == 0) {
                    tileMap[pos] = (short) ((tileMap[pos] & 0x3fff)
                            | 0x4000);
                }
                pos++;
                pos &= 0xfff;
                x++;
            }
            // 64 - 3 = 61 moves from the cell after the third column to the first column of the
            // next row.
            pos += 61;
            pos &= 0xfff;
            y++;
        }
    }
}
