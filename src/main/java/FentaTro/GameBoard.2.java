package FentaTro;

import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas holding the 64 by 64 tile map, both players' units and buildings, the minimap camera
 * and menu text.
 */
final class GameBoard extends com.ulysseo.mad.GameCanvas implements CommandListener {
    public int screenWidth;
    public int screenHeight;
    public int cursorX;
    public int cursorY;
    public int cursorWidth;
    public int cursorHeight;
    public int subState;
    public int minimapRow;
    public boolean transitionActive = false;
    public boolean redrawNeeded = false;
    public byte difficulty = 0;
    public int fontHeight;
    public Font font;
    public int productionRate = 256;
    public short selectedUnit;
    public short selectedBuilding;
    public short targetUnit;
    public int[][] playerBuildings;
    public short[] mapTiles;
    public int[][] playerStats;
    public int pendingState;
    public boolean standardGame;
    public int gameType;
    public int levelIndex;
    public int introImage;
    public int frameCount;
    public boolean minimapClosed;
    public boolean menuActive;
    public byte[] techData;
    public int viewX;
    public int viewY;
    public int mapOffsetX;
    public int mapOffsetY;
    public int viewCol;
    public int viewRow;
    public int menuScroll;
    public String[] menuStrings;
    public int menuCursor;
    public int population;
    public int gameTicks;
    public int selectedEntity;
    public int eventTimer;
    public int messageTimer;
    public int revealCount;
    public int animFrame;
    public Graphics bufferGraphics;
    public int keyDirection;
    public int keyCode;
    public int menuOffset;
    public String loadingTitle;
    public int stringTableId;
    public boolean resetMenu;
    public boolean onlyUnlocked;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public boolean pendingReturn;
    public int menuCount;
    public int entryCount;
    public int[] menuIds;
    public int menuSelection;
    public byte[] unitTable;
    public int techLevel;
    public int objectCount;
    public int[] objectSlots;
    public byte[] levelData;
    public int[] buildingLevels;
    public static int randomSeed = 12;
    public static int randomMix = 45;
    Loader loader;
    public int levelPicture;
    public int hoverIndex;
    public boolean aiEnabled = true;
    public int startStock;
    public int messageCount = 0;
    public int aiStep;
    public int bonusPoints;
    public int mapLimit;
    public int elapsedTime;
    public int aiDelay;
    public int waveCount;
    public int attackInterval;
    public Image[] buildingImages;
    public int keyRepeat;
    public int lastKeyCode;
    public int savedViewX;
    public int savedViewY;
    public int savedViewCol;
    public int savedViewRow;
    public int musicState;
    public byte[] buildingTable;
    public short[][] playerUnits;
    public int loadStep = 0;

    public final void drawLoadingScreen(Graphics canvasGraphics) {
        int yOffset = 0;
        int textY = (screenHeight >> 1) - 10;
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(canvasGraphics, 0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(7039826);
        canvasGraphics.drawString(loadingTitle, 14, textY + 1, 20);
        canvasGraphics.setColor(16777215);
        canvasGraphics.drawString(loadingTitle, 13, textY, 20);
        int barY = textY + (fontHeight + 3);
        canvasGraphics.setColor(7039826);
        canvasGraphics.fillRect(11, barY + 2, screenWidth - 21, 10);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(10, barY + 1, screenWidth - 21, 10);
        canvasGraphics.setColor(16777215);
        canvasGraphics.fillRect(8, barY, screenWidth - 21, 9);
        // With a 240-pixel screen barWidth is 217, and progress 128 fills 217 * 128 >> 8 = 108
        // pixels.
        int barWidth = screenWidth - 23;
        // progress runs from 0 to 256
        int greenBarWidth = loader.progress * barWidth >> 8;
        int col = 128;
        int gradientHeight = 7;
        barY++;
        // Four passes, each one pixel lower and two shorter (7, 5, 3, 1), with col rising 128,
        // 168, 208, 248 so it never exceeds 255 and stays inside its color byte.
        for (int row = 0; row < 4; row++) {
            canvasGraphics.setColor(col << 16 | col << 8);
            canvasGraphics.fillRect(9, barY, greenBarWidth, gradientHeight);
            canvasGraphics.setColor(col << 16);
            canvasGraphics.fillRect(9 + greenBarWidth, barY, barWidth - greenBarWidth, gradientHeight);
            gradientHeight -= 2;
            col += 40;
            barY++;
        }
        // The loader is started only while animFrame is 0; later frames redraw the bar and poll
        // loader.done.
        if (animFrame == 0) {
            loader.run();
        }
        if (loader.done) {
            setState(6);
        }
        animFrame++;
    }

    /**
     * Returns 0 to 255. The state is static, so every board shares one sequence, starting from 12
     * and 45.
     */
    static final int nextRandom() {
        randomSeed += randomMix;
        randomSeed += (randomMix & 0xff) >> 2;
        randomMix ^= randomSeed;
        randomMix += (randomSeed & 0xff) >> 1;
        return randomSeed & 0xff;
    }

    /**
     * The index is (x + 64y) & 0xfff, so the map is 64 by 64 and out-of-range coordinates wrap;
     * e.g. (3, 2) is index 131. The top four flag bits survive and the low 12 bits are rewritten
     * from 0x300, tileType's low byte and amount.
     */
    public final void setTile(int tileType, int x, int y, int amount) {
        mapTiles[x + (y << 6) & 0xfff] &= 0xf000;
        // Capping amount at 31 keeps amount << 2 (at most 124) below the 0x300 type bits.
        if (amount > 31) {
            amount = 31;
        }
        mapTiles[x + (y << 6) & 0xfff] |= (short) (0x300 | tileType & 0xff | amount << 2);
    }

    /**
     * Converts the screen cursor into tile coordinates and centers the minimap on that tile.
     * worldY is doubled because tiles are half as tall as wide, and the result uses drawTile's
     * projection without its 120 offset. Example: worldX 64 and worldY 128 give tile (6, 2), so
     * viewX is 8 and viewY is 8.
     */
    public final boolean pushCamera(int slot) {
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        savedViewX = viewX;
        savedViewY = viewY;
        savedViewCol = viewCol;
        savedViewRow = viewRow;
        minimapRow = 0;
        int worldX = mapOffsetX + cursorX;
        int worldY = (mapOffsetY << 1) + cursorY;
        int tileX = worldX + worldY >> 5;
        int tileY = worldY - worldX >> 5;
        viewX = tileX - tileY << 1;
        viewY = tileX + tileY;
        menuOffset = 0;
        keyCode = 0;
        return true;
    }

    /**
     * Restores the view saved by pushCamera or by the closing keys in drawWorld, and clears key
     * state.
     */
    public final void popCamera() {
        viewX = savedViewX;
        viewY = savedViewY;
        viewCol = savedViewCol;
        viewRow = savedViewRow;
        keyDirection = 0;
        keyCode = 0;
    }

    public final void drawWorld(Graphics canvasGraphics) {
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(3276704);
        canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        Image offScreenBuffer;
        if ((offScreenBuffer = createBuffer(20, 240, 120, 3276704)) == null) {
            return;
        }
        // At 16 rows per frame the 64-row map takes four frames, and unit refresh starts only
        // after that.
        if (minimapRow < 64) {
            // build the minimap progressively, up to 16 rows per frame
            for (int rowStep = 0; rowStep < 16 && minimapRow < 64; rowStep++) {
                for (int col = 0; col < 64; col++) {
                    drawTile(bufferGraphics, col, minimapRow);
                }
                minimapRow++;
            }
        } else {
            // Once the minimap is complete only changed tiles are repainted. Each unit takes eight
            // shorts: index 0 holds x << 8 | y, index 1 the previous position, and a nonzero high
            // nibble of index 6 suppresses the moved-unit redraw. The modulo below is reached only
            // when unitCount is above zero.
            for (int player = 0; player < 2; player++) {
                int offset = 0;
                int unitCount = playerStats[player][2];
                int unit = 0;
                while (unit < unitCount) {
                    short position;
                    int x = (position = playerUnits[player][offset + 0]) >>> 8;
                    int y = position & 0xff;
                    short previous;
                    int previousX = (previous = playerUnits[player][offset + 1]) >>> 8;
                    int previousY = previous & 0xff;
                    int flags = playerUnits[player][offset + 6] & 0xf0;
                    // redraw moved units, plus one unit per frame; hidden tiles stay untouched
                    if (((previousX != x || previousY != y) && flags == 0 || unit == frameCount % unitCount) && (mapTiles[x + (y << 6)] & 0x8000) == 0) {
                        drawTile(bufferGraphics, previousX, previousY);
                        drawTile(bufferGraphics, x, y);
                    }
                    unit++;
                    offset += 8;
                }
                int buildingIndex;
                // Each building takes four ints starting with x << 8 | y. With a count above one a
                // single building is redrawn per frame; a count of 5 cycles the offset through 0,
                // 4, 8 and 12.
                if ((buildingIndex = playerStats[player][4]) != 0) {
                    if (buildingIndex > 1) {
                        buildingIndex = frameCount % (buildingIndex - 1) << 2;
                    }
                    int building;
                    int buildingX = (building = playerBuildings[player][buildingIndex + 0]) >>> 8;
                    drawTile(bufferGraphics, buildingX, building & 0xff);
                }
            }
        }
        // Subtracting 120 cancels the offset added in drawTile, so a tile at buffer column viewX +
        // 120 lands on the screen center.
        int imageX = centerX - viewX - 120;
        int imageY = centerY - viewY;
        canvasGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        canvasGraphics.drawImage(offScreenBuffer, imageX, imageY, 20);
        canvasGraphics.setColor(16777215);
        // pulse the cursor frame in the sequence 0, 1, 2, 1
        if ((frameCount & 3) >= 2) {
            animFrame = 4 - (frameCount & 3);
        } else {
            animFrame = frameCount & 3;
        }
        // The frame spans the full cursor width but only half its height, each side grown by
        // animFrame.
        int halfWidth = (cursorWidth >> 1) + animFrame;
        int halfHeight = (cursorHeight >> 2) + animFrame;
        int cornerLength = cursorWidth / 3 + 1;
        int left = centerX - halfWidth;
        int top = centerY - halfHeight;
        int right = centerX + halfWidth;
        int bottom = centerY + halfHeight;
        canvasGraphics.drawLine(right, bottom, right - cornerLength, bottom);
        canvasGraphics.drawLine(right, bottom, right, bottom - cornerLength);
        canvasGraphics.drawLine(left, top, left + cornerLength, top);
        canvasGraphics.drawLine(left, top, left, top + cornerLength);
        canvasGraphics.drawLine(right, top, right - cornerLength, top);
        canvasGraphics.drawLine(right, top, right, top + cornerLength);
        canvasGraphics.drawLine(left, bottom, left + cornerLength, bottom);
        canvasGraphics.drawLine(left, bottom, left, bottom - cornerLength);
        // Input is ignored until ten minimap rows are built. Once the same keyCode has been seen
        // five frames running, the raw keyCode drives the switch instead of keyDirection, so a
        // held key repeats the move.
        if (minimapRow >= 10) {
            int direction = this.keyDirection;
            if (keyCode == 0) {
                return;
            }
            if (keyCode == lastKeyCode) {
                this.keyRepeat++;
                if (this.keyRepeat >= 5) {
                    direction = keyCode;
                }
            } else {
                this.keyRepeat = 0;
                lastKeyCode = keyCode;
            }
            // high nibble: horizontal move (0xf0 left, 0x10 right); low nibble: vertical (0xf up, 0x1 down)
            switch (direction) {
                // These keys copy the current minimap view into the saved view and fall through,
                // so popCamera returns to the spot chosen here; key 47 skips the copy, so closing
                // with it returns to the view saved by pushCamera.
                case 1:
                case 6:
                case 22:
                case 38:
                    savedViewX = viewX;
                    savedViewY = viewY;
                    savedViewCol = viewCol;
                    savedViewRow = viewRow;
                case 47:
                    clipTop = 0;
                    clipBottom = screenHeight;
                    minimapClosed = true;
                    pendingState = 8;
                    updateView();
                    break;
                // 255 sets both nibbles to move left and up; 31, 241 and 17 are the other three
                // diagonals.
                case 2:
                    direction = 255;
                    break;
                case 3:
                case 19:
                    direction = 15;
                    break;
                case 4:
                    direction = 31;
                    break;
                case 5:
                case 21:
                    direction = 240;
                    break;
                case 7:
                case 23:
                    direction = 16;
                    break;
                case 8:
                    direction = 241;
                    break;
                case 9:
                case 25:
                    direction = 1;
                    break;
                case 10:
                    direction = 17;
                    break;
                default:
                    direction = 0;
                    break;
            }
            // A 4-pixel horizontal step moves one tile along x and one back along y, and a 2-pixel
            // vertical step moves one tile along both, matching drawTile's projection; viewCol and
            // viewRow change accordingly. viewX stays within -119..119 and viewY within 0..119 if
            // it starts there.
            if ((direction & 0xf0) == 240) {
                if (viewX > -119) {
                    viewX -= 4;
                    viewCol--;
                    viewRow++;
                }
            } else if ((direction & 0xf0) == 16 && viewX < 119) {
                viewX += 4;
                viewCol++;
                viewRow--;
            }
            if ((direction & 0xf) == 15) {
                if (viewY > 0) {
                    viewY -= 2;
                    viewCol--;
                    viewRow--;
                    return;
                }
            } else if ((direction & 0xf) == 1 && viewY < 119) {
                viewY += 2;
                viewCol++;
                viewRow++;
            }
        }
    }

    /**
     * Plots one map tile as a five-pixel cross in the 240 by 120 minimap buffer, at tx = 2x - 2y +
     * 120 and ty = x + y. Example: tile (10, 4) lands at (132, 14). Near the edges part of the
     * cross falls outside the clip.
     */
    public final void drawTile(Graphics canvasGraphics, int x, int y) {
        int centerColor = 0;
        int middleColor = 0;
        int leftColor = 0;
        int rightColor = 0;
        int bottomColor = 0;
        short tile = mapTiles[x + (y << 6) & 0xfff];
        canvasGraphics.setClip(0, 0, 240, 120);
        int doubleX = x + x;
        int doubleY = y + y;
        int tx = doubleX - doubleY + 120;
        int ty = doubleY + doubleX >> 1;
        // Owner sits in bits 10 and 11; the colors below only tell owner 0 from any other.
        int owner = (tile & 0xc00) >> 10;
        if (tile >= 0) {
            switch (tile & 0x300) {
                case 0:
                    if ((tile & 0x4000) != 0) {
                        centerColor = 7762180;
                        middleColor = 7762180;
                        leftColor = 7762180;
                        rightColor = 7762180;
                        bottomColor = 7762180;
                        break;
                    }
                    centerColor = 16445976;
                    middleColor = 16445976;
                    leftColor = 16445976;
                    rightColor = 16445976;
                    bottomColor = 16445976;
                    break;
                case 256:
                    if (owner == 0) {
                        centerColor = 128;
                        middleColor = 128;
                        leftColor = 128;
                        rightColor = 128;
                        bottomColor = 128;
                        canvasGraphics.setColor(128);
                        canvasGraphics.fillRect(tx + 1, ty, 1, 1);
                        canvasGraphics.setColor(128);
                        canvasGraphics.fillRect(tx - 1, ty, 1, 1);
                        break;
                    }
                    centerColor = 15728640;
                    middleColor = 15728640;
                    leftColor = 15728640;
                    rightColor = 15728640;
                    bottomColor = 15728640;
                    break;
                case 512:
                    // Tiles of type 0x200 leave their pixels untouched until all 64 rows are
                    // built.
                    if (minimapRow < 64) {
                        return;
                    }
                    rightColor = 2121728;
                    leftColor = 2121728;
                    bottomColor = 2121728;
                    if (owner == 0) {
                        centerColor = 15790320;
                        middleColor = 128;
                        break;
                    }
                    centerColor = 15790320;
                    middleColor = 15728640;
                    break;
                case 768:
                    {
                        int terrain;
                        // terrain is the low two bits of the tileType written by setTile.
                        if ((terrain = tile & 3) == 0) {
                            centerColor = 3276704;
                            middleColor = 3276704;
                            leftColor = 3276704;
                            rightColor = 3276704;
                            bottomColor = 3276704;
                            break;
                        }
                        if (terrain == 1) {
                            canvasGraphics.setColor(15393286);
                            canvasGraphics.fillRect(tx, ty - 2, 1, 1);
                            canvasGraphics.setColor(49152);
                            canvasGraphics.fillRect(tx, ty - 1, 1, 1);
                            canvasGraphics.setColor(15393286);
                            canvasGraphics.fillRect(tx + 1, ty, 1, 1);
                            canvasGraphics.setColor(15393286);
                            canvasGraphics.fillRect(tx - 1, ty, 1, 1);
                            centerColor = 4235264;
                            middleColor = 8404992;
                            leftColor = 15393286;
                            rightColor = 8404992;
                            bottomColor = 8404992;
                            break;
                        }
                        if (terrain == 2) {
                            centerColor = 15790080;
                            middleColor = 8421376;
                            leftColor = 16763186;
                            rightColor = 15790080;
                            bottomColor = 8421376;
                            break;
                        }
                        if (terrain == 3) {
                            centerColor = 8421504;
                            middleColor = 10526848;
                            leftColor = 10526848;
                            rightColor = 8421504;
                            bottomColor = 10526975;
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if ((tile & 0xfff) == 768) {
            centerColor = 3276704;
            middleColor = 3276704;
            leftColor = 3276704;
            rightColor = 3276704;
            bottomColor = 3276704;
        }
        canvasGraphics.setColor(centerColor);
        canvasGraphics.fillRect(tx, ty, 1, 1);
        canvasGraphics.setColor(middleColor);
        canvasGraphics.fillRect(tx, ty + 1, 1, 1);
        canvasGraphics.setColor(leftColor);
        canvasGraphics.fillRect(tx - 1, ty + 1, 1, 1);
        canvasGraphics.setColor(rightColor);
        canvasGraphics.fillRect(tx + 1, ty + 1, 1, 1);
        canvasGraphics.setColor(bottomColor);
        canvasGraphics.fillRect(tx, ty + 2, 1, 1);
    }

    public final boolean startTransition(int transitionType) {
        clipLeft = 0;
        clipRight = screenWidth;
        hoverIndex = -1;
        // clipTop 0 means the full screen is in use; only then does the next paintScreen switch to
        // state 8.
        if (clipTop == 0) {
            pendingReturn = true;
        }
        if (musicState == 129) {
            AudioControl.stop();
            AudioControl.playing = false;
        }
        transitionActive = true;
        redrawNeeded = true;
        return true;
    }

    /**
     * A pending return switches to state 8 before updateState runs. keyCode 22 is consumed after
     * one frame and keyDirection is cleared every frame, so both must be set again by new input.
     */
    public final void paintScreen(Graphics graphics) {
        if (pendingReturn) {
            setState(8);
        }
        updateState();
        if (keyCode == 22) {
            keyCode = 0;
        }
        keyDirection = 0;
        updateView();
        drawMap(graphics);
    }

    /**
     * Step 0 only releases and resets per-level state and returns false; any other step loads the
     * tables and the level and returns true.
     */
    public final boolean setupLevel(int step) {
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        if (step == 0) {
            objectCount = 0;
            objectSlots = null;
            objectSlots = new int[48];
            // buildingImages must hold at least 105 entries.
            for (int index = 0; index < 105; index++) {
                buildingImages[index] = null;
            }
            gameTicks = 0;
            this.selectedEntity = -1;
            eventTimer = 0;
            messageTimer = 0;
            population = 0;
            selectedUnit = -1;
            targetUnit = -1;
            selectedBuilding = -1;
            elapsedTime = 0;
            messageCount = 0;
            clearArray(menuStrings);
            buildingLevels[0] = 0;
            buildingLevels[1] = 0;
            buildingLevels[2] = 0;
            buildingLevels[3] = 0;
            unitTable = null;
            techData = null;
            levelData = null;
            buildingTable = null;
            return false;
        }
        unitTable = com.ulysseo.mad.ResourceLoader.loadBytes(120);
        techData = com.ulysseo.mad.ResourceLoader.loadBytes(125);
        buildingTable = com.ulysseo.mad.ResourceLoader.loadBytes(121);
        revealCount = 0;
        // 4096 tiles make the 64 by 64 map; -32768 sets only the hidden bit 0x8000.
        for (int index = 0; index < 4096; index++) {
            // with fog of war every tile starts hidden
            if (GameSettings.fogOfWar == 1) {
                mapTiles[index] = -32768;
            } else {
                mapTiles[index] = 0;
            }
        }
        for (int player = 0; player < 2; player++) {
            // Bytes are signed, so each copied stat is in -128..127 before index 56 is scaled by
            // 256; e.g. a stored 3 becomes 768.
            byte[] stats = com.ulysseo.mad.ResourceLoader.loadBytes(119);
            for (int index = 0; index < 91; index++) {
                playerStats[player][index] = stats[index];
            }
            playerStats[player][56] <<= 8;
            playerStats[player][54] = 16777215;
            playerStats[player][12] = 16;
        }
        playerStats[0][8] = -1;
        playerStats[0][9] = -1;
        playerStats[0][10] = -1;
        playerStats[0][11] = -1;
        playerStats[1][8] = -1;
        playerStats[1][9] = -1;
        playerStats[1][10] = -1;
        playerStats[1][11] = -1;
        productionRate = 256;
        bonusPoints = 0;
        waveCount = 0;
        elapsedTime = 0;
        revealCount = 0;
        // Only game type 0 uses this difficulty table.
        if (gameType == 0) {
            aiEnabled = true;
            switch (difficulty) {
                case 0:
                    playerStats[0][5] = 200;
                    playerStats[0][6] = 100;
                    playerStats[0][7] = 100;
                    playerStats[1][5] = 50;
                    playerStats[1][6] = 15;
                    playerStats[1][7] = 15;
                    productionRate = 512;
                    startStock = 250;
                    bonusPoints = 50;
                    aiDelay = 20;
                    mapLimit = 49;
                    attackInterval = Integer.MAX_VALUE;
                    break;
                case 1:
                    playerStats[0][5] = 200;
                    playerStats[0][6] = 100;
                    playerStats[0][7] = 100;
                    playerStats[1][5] = 50;
                    playerStats[1][6] = 50;
                    playerStats[1][7] = 50;
                    productionRate = 786;
                    startStock = 150;
                    bonusPoints = 60;
                    aiDelay = 20;
                    mapLimit = 36;
                    attackInterval = 2500;
                    break;
                case 2:
                    playerStats[0][5] = 200;
                    playerStats[0][6] = 100;
                    playerStats[0][7] = 100;
                    playerStats[1][5] = 20;
                    playerStats[1][6] = 20;
                    playerStats[1][7] = 20;
                    productionRate = 2048;
                    startStock = 100;
                    bonusPoints = 100;
                    aiDelay = 1;
                    mapLimit = 25;
                    attackInterval = 1000;
                    break;
                default:
                    break;
            }
        }
        int resourceId = 126;
        levelPicture = 0;
        // The tile fill above has already read GameSettings.fogOfWar, so the value set here (and 0
        // in the random-map case) only affects the next call to setupLevel, not the map just
        // cleared.
        GameSettings.fogOfWar = 1;
        switch (gameType) {
            case 16:
                if (levelIndex == 0) {
                    resourceId = 122;
                    introImage = 76;
                    levelPicture = 116;
                    break;
                }
                if (levelIndex == 1) {
                    resourceId = 123;
                    introImage = 77;
                    levelPicture = 117;
                    break;
                }
                if (levelIndex == 2) {
                    resourceId = 124;
                    introImage = 78;
                    levelPicture = 118;
                }
                break;
            // Levels 5 and 6 only pick resources and pictures; startStock, aiDelay, mapLimit and
            // attackInterval keep whatever they held before, and aiEnabled stays false.
            case 32:
                aiEnabled = false;
                switch (levelIndex) {
                    case 0:
                        resourceId = 108;
                        introImage = 69;
                        levelPicture = 101;
                        aiEnabled = false;
                        startStock = 100;
                        aiDelay = 200;
                        attackInterval = 1000;
                        productionRate = 256;
                        bonusPoints = 30;
                        mapLimit = 49;
                        break;
                    case 1:
                        resourceId = 109;
                        introImage = 70;
                        levelPicture = 102;
                        aiEnabled = false;
                        startStock = 100;
                        aiDelay = 200;
                        attackInterval = 1000;
                        productionRate = 256;
                        bonusPoints = 30;
                        mapLimit = 49;
                        break;
                    case 2:
                        resourceId = 110;
                        introImage = 71;
                        levelPicture = 103;
                        aiEnabled = false;
                        startStock = 100;
                        aiDelay = 200;
                        attackInterval = 1000;
                        productionRate = 256;
                        bonusPoints = 30;
                        mapLimit = 49;
                        break;
                    case 3:
                        resourceId = 111;
                        introImage = 72;
                        levelPicture = 104;
                        aiEnabled = true;
                        productionRate = 256;
                        startStock = 200;
                        bonusPoints = 30;
                        aiDelay = 200;
                        mapLimit = 49;
                        attackInterval = 1000;
                        break;
                    case 4:
                        resourceId = 112;
                        introImage = 73;
                        levelPicture = 105;
                        aiEnabled = true;
                        startStock = 100;
                        productionRate = 256;
                        startStock = 200;
                        bonusPoints = 30;
                        aiDelay = 200;
                        mapLimit = 49;
                        attackInterval = 1000;
                        break;
                    case 5:
                        resourceId = 113;
                        introImage = 74;
                        levelPicture = 106;
                        bonusPoints = -1000;
                        break;
                    case 6:
                        resourceId = 114;
                        introImage = 75;
                        levelPicture = 107;
                        break;
                    default:
                        break;
                }
                break;
            case 48:
                {
                    Random random = new Random();
                    // Masking to 0..255 keeps the value non-negative, so variant is 0 to 4 and
                    // levelPicture 133 to 137.
                    int variant = (random.nextInt() & 0xff) % 5;
                    resourceId = 132;
                    introImage = 0;
                    levelPicture = 133 + variant;
                    GameSettings.fogOfWar = 0;
                    break;
                }
            default:
                // An unknown game type still loads resource 126 and builds the map, but the next
                // paintScreen switches to state 8.
                standardGame = true;
                pendingReturn = true;
                break;
        }
        // initAi runs before this level's levelData is loaded and before buildMap.
        if (aiEnabled) {
            aiStep = 0;
            initAi();
        }
        levelData = com.ulysseo.mad.ResourceLoader.loadBytes(resourceId);
        buildMap();
        AudioControl.stop();
        AudioControl.playing = false;
        musicState = -1;
        loadStep = 0;
        return true;
    }

    /**
     * Levels 0 and 2 of game type 16 load their picture and go to state 6; everything else goes to
     * state 11.
     */
    public final void drawHud(Graphics graphics) {
        if (gameType == 16 && (levelIndex == 0 || levelIndex == 2)) {
            loadLevel(levelPicture);
            setState(6);
            return;
        }
        setState(11);
    }

    public final boolean loadStrings(int mode) {
        clipLeft = 0;
        clipRight = screenWidth;
        // A reset always clears the selection but clears the scroll only for the unlocked-only
        // list.
        if (resetMenu) {
            if (onlyUnlocked) {
                menuScroll = 0;
            }
            menuSelection = 0;
        }
        menuOffset = 0;
        loadingTitle = new StringTable(97).get(6);
        menuIds = new int[entryCount];
        menuStrings = new String[entryCount << 1];
        menuCount = 0;
        StringTable stringTable = new StringTable(stringTableId);
        // menuIds maps each shown row back to its entry, since with onlyUnlocked the list is
        // compacted; menuCount never exceeds entryCount.
        for (int entry = 0; entry < entryCount; entry++) {
            if (isEntryUnlocked(entry) || !onlyUnlocked) {
                int textIndex = entry;
                menuIds[menuCount] = entry;
                // At tech level 1 entry 12 takes its text from further down the table, offset by
                // techData[36], [40] and [43], while its id moves only by techData[36]; e.g.
                // values 2, 3 and 1 give text index 18 (strings 36 and 37) and id 14. techData
                // must already be loaded here.
                if (techLevel == 1 && textIndex == 12) {
                    int afterFirst;
                    int afterSecond;
                    textIndex = (afterSecond = (afterFirst = textIndex + techData[36]) + techData[40]) + techData[43];
                    menuIds[menuCount] += techData[36];
                }
                // each entry has two strings: title and description
                menuStrings[menuCount << 1] = stringTable.get(textIndex << 1);
                menuStrings[(menuCount << 1) + 1] = stringTable.get((textIndex << 1) + 1);
                menuCount++;
            }
        }
        return true;
    }

    public final void clearLevel() {
        menuIds = null;
        loadingTitle = null;
        clearArray(menuStrings);
    }
}
