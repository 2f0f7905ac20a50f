package FentaTro;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// Game logic and rendering of the playing field.
final class GameBoard extends com.ulysseo.mad.BaseCanvas implements CommandListener {

    // ============================================================
    // Screen
    // ============================================================
    public int screenWidth;
    public int screenHeight;
    public int cols;                    // tiles drawn per row
    public int cursorSpan;              // rows drawn
    public int animFrame;
    public boolean dirty = false;

    // ============================================================
    // Map data
    // ============================================================
    public int[][] buildings; // per player, 4 ints per entry: [0] position, [2] state, [3] type
    public short[][] jobs; // per-player job records, 4 shorts each
    public short[] tileMap;             // 64x64 map as (y*64+x), each short encodes layers
    public int[][] playerStats; // per-player counters and stats

    // ============================================================
    // Timers / flags
    // ============================================================
    public boolean enabled;
    public boolean musicEnabled = true;
    public int frameCounter;
    public boolean dirtyFlag;
    /**
     * counters[23 + n] is set to 1 when entry n of the lists in updateUnits is granted.
     */
    public byte[] counters;

    // ============================================================
    // Camera
    // ============================================================
    public int cameraX;
    public int cameraY;
    public int cursorIndex;          // tile index under the cursor, negative for none

    public int cursorCol;
    public int bonusCount;
    public int frameCount;
    public int hardMode;
    public int index;
    public int messageTimer;
    public String title;
    public String bodyText;
    public boolean dirty2;
    public int[] actionCounts;
    public int effectCount;
    public int cursorOffsetX;
    public int cursorOffsetY;

    // ============================================================
    // Level header values
    // ============================================================
    public static int TILE_SIZE = 12;
    public static int FRAME_RATE = 45;

    // ============================================================
    // Animation
    // ============================================================
    public int animStep;
    public int holdCounter;
    public byte[] bonusData; // x/y offset pairs used to search around a tile
    public short[][] platformData; // records of 8 shorts each

    /** Clears the two top flag bits of the 3x3 tiles around the record's position. */
    final void clearNeighborFlags(int group, int slot) {
        // The position holds x in the high byte and y in the low byte, so the tile index is x + 64
        // * y.
        short entry = platformData[group][slot * 8 + 0];
        int tile = (entry >>> 8) + (((int)(entry & 255)) * 64);
        // Masking with 4095 wraps neighbours of edge cells to the other side of the map instead of
        // leaving the array. 0x3FFF clears only bits 14 and 15.
        tileMap[(tile - 64 - 1) & 4095] = (short)(tileMap[(tile - 64 - 1) & 4095] & 0x3FFF);
        tileMap[(tile - 64 - 0) & 4095] = (short)(tileMap[(tile - 64 - 0) & 4095] & 0x3FFF);
        tileMap[(tile - 64 + 1) & 4095] = (short)(tileMap[(tile - 64 + 1) & 4095] & 0x3FFF);
        tileMap[(tile - 1) & 4095] = (short)(tileMap[(tile - 1) & 4095] & 0x3FFF);
        tileMap[(tile + 0) & 4095] = (short)(tileMap[(tile + 0) & 4095] & 0x3FFF);
        tileMap[(tile + 1) & 4095] = (short)(tileMap[(tile + 1) & 4095] & 0x3FFF);
        // +63 is the neighbour at x - 1, y + 1.
        tileMap[(tile + 63) & 4095] = (short)(tileMap[(tile + 63) & 4095] & 0x3FFF);
        tileMap[(tile + 64) & 4095] = (short)(tileMap[(tile + 64) & 4095] & 0x3FFF);
        tileMap[(tile + 64 + 1) & 4095] = (short)(tileMap[(tile + 64 + 1) & 4095] & 0x3FFF);
    }

    // ============================================================
    // Level loader
    // ============================================================
    public final void loadLevel(int level) {
        // -32768 is bit 15, the bit clearNeighborFlags clears. drawMap skips such cells in the
        // object layer, and its ground switch has no case for them.
        if (SaveStore.fogOfWar == 1) {
            setRegionFlags(0, 0, 64, 64, -32768);
        } else {
            setRegionFlags(0, 0, 64, 64, 0);
        }

        byte[] tiles;
        tiles = com.ulysseo.mad.ResourceLoader.load(level);

        // level header
        int frameRate = tiles[0] & 255;
        int tileSize = tiles[1] & 255;
        if ((frameRate | tileSize) != 0) {
            FRAME_RATE = frameRate;
            TILE_SIZE = tileSize;
        } else {
            enabled = true;
        }

        for (int i = 0; i < 4; i++)
            actionCounts[i] = 0;

        // player 1 stats
        playerStats[0][0] = tiles[2] & 255;
        playerStats[0][5] = tiles[3] & 255;
        playerStats[0][6] = tiles[4] & 255;
        playerStats[0][7] = tiles[5] & 255;

        // player 2 stats
        playerStats[1][5] = tiles[6] & 255;
        playerStats[1][6] = tiles[7] & 255;
        playerStats[1][7] = tiles[8] & 255;

        playerStats[0][8] = -1;
        playerStats[1][8] = -1;
        dirty2 = true;

        cursorCol = tiles[9] & 255;
        bonusCount = tiles[10] & 255;
        updateView();

        // A little-endian 16-bit count; bytes 0x2C, 0x01 give 300.
        int blockCount = (tiles[12] & 255) << 8 | (tiles[11] & 255);

        // processing blocks
        int tileIndex = 13;
        for (int block = 0; block < blockCount; block++) {
            switch (tiles[tileIndex++]) {
            case 1:
                // The type byte comes first but is passed second, so it goes into a local. The
                // remaining reads rely on Java evaluating arguments left to right.
                int addType = tiles[tileIndex++] & 255;
                addUnit(tiles[tileIndex++] & 255, addType, tiles[tileIndex++] & 255, tiles[tileIndex++] & 255, tiles[tileIndex++] & 255, false);
                break;
            case 2:
                int placeType = tiles[tileIndex++] & 255;
                placeUnit(tiles[tileIndex++] & 255, placeType, tiles[tileIndex++] & 255, tiles[tileIndex++] & 255, false);
                break;
            case 3:
                // 768 sets both layer bits 8-9, the layer drawMap hands to drawTile.
                int tile = tiles[tileIndex++] | 768;
                int x = tiles[tileIndex++] & 255;
                int y = tiles[tileIndex++] & 255;
                setTile(tile, x, y, 31);
            }
        }

        setRegionFlags(64, 0, 0, 64, 768);
        setRegionFlags(0, 64, 64, 0, 768);

        clearRegionFlags(64, 0, 0, 64);
        clearRegionFlags(0, 64, 64, 0);
    }

    // ============================================================
    // Tick updates
    // ============================================================

    final void updateUnits() {
        // Each player's entries are 4 ints apart, and their number is playerStats[player][4].
        for (int player = 0; player < 2; player++) {
            int offset = 0;
            int unit = 0;
            while (unit < playerStats[player][4]) {
                int selfInt;
                // While bit 30 is set, the low 16 bits count up by 8 per update. From 0 they pass
                // the 255 threshold on the 32nd update, at 256.
                if (((selfInt = buildings[player][offset + 2]) & 1 << 30) != 0) {
                    selfInt += 8;

                    int personType = buildings[player][offset + 3] & 0xFF;

                    if ((selfInt & 65535) >= 255) {
                        // Writing 255 drops bit 30 and every queue and progress bit, and keeps
                        // only the low byte.
                        buildings[player][offset + 2] = 255;

                        if (player == 0) {
                            messageTimer = 20;
                            StringTable strings = new StringTable(67);

                            // For type 12 the text index rises by one for each of counters[36],
                            // [40] and [43], the flags of spawnTypes 13, 17 and 20, giving 12 to
                            // 15.
                            int textIndex = personType;
                            if (personType == 12) {
                                textIndex += counters[36] + counters[40] + counters[43];
                            }

                            bodyText = strings.get(textIndex);
                            title = strings.get(16);
                            // Fires only when countUnits reports exactly one such building, and
                            // only with musicEnabled.
                            if (musicEnabled && countUnits(0, personType, true) == 1) {
                                handleAction(0, 68, personType);
                            }
                        }

                        switch (personType) {
                        case 1:
                            // Slots 10 and 11 hold the positions of the first two type-1 entries,
                            // with -1 meaning free. Later ones change neither slot, and for player
                            // 0 they reset counters[11].
                            if (playerStats[player][100 - 90] == -1) {
                                playerStats[player][100 - 90] = buildings[player][offset];
                            } else {
                                if (playerStats[player][101 - 90] == -1) {
                                    playerStats[player][101 - 90] = buildings[player][offset];
                                }
                                if (player == 0) {
                                    counters[personType + 10] = 0;
                                }
                            }
                            break;
                        case 2:
                            if (player == 0) {
                                counters[7] = 1;
                            }
                            break;
                        case 3:
                            if (player == 0) {
                                counters[9] = 1;
                            }
                            break;
                        case 5:
                            // Adds half the current speed, rounded down: 40 becomes 60, 3 becomes
                            // 4.
                            playerStats[player][56] += playerStats[player][56] >> 1;
                            break;
                        case 7:
                            if (player == 0) {
                                counters[4] = 1;
                            }
                            break;
                        case 8:
                            if (player == 0) {
                                if (playerStats[0][0] >= 2) {
                                    counters[6] = 1;
                                } else {
                                    counters[5] = 1;
                                }
                            }
                            break;
                        case 9:
                            playerStats[player][3] += 5;
                            if (player == 0) {
                                dirty2 = true;
                            }
                            break;
                        case 10:
                            if (player == 0) {
                                counters[2] = 1;
                            }
                            break;
                        case 11:
                            if (player == 0) {
                                counters[0] = 1;
                                dirty2 = true;
                            }
                            playerStats[player][3] += 5;
                            break;
                        case 12:
                            // Stats 45 and 46 are the values set by the type-12 entries below.
                            playerStats[player][55] +=
                                    playerStats[player][45] +
                                    playerStats[player][46];
                            // Job records are 4 shorts each, so the record count times 4 is the
                            // new record's first index.
                            int jobOffset = playerStats[player][48] << 2;
                            jobs[player][jobOffset + 0] = (short)offset;
                            jobs[player][jobOffset + 1] = 1000;
                            jobs[player][jobOffset + 3] = 0;
                            playerStats[player][48]++;
                            // store the job offset in the top byte of the type word
                            buildings[player][offset + 3] &= 16777215;
                            // Readers mask the type with 0xFF, so the top byte does not disturb
                            // it. Only offsets below 256, that is up to 64 records, survive the
                            // shift.
                            buildings[player][offset + 3] |= jobOffset << 24;
                        }
                    } else {
                        buildings[player][offset + 2] += 8;
                    }
                } else {
                    // queued count in bits 16-23
                    int pending;
                    if ((pending = selfInt & 16711680) != 0) {
                        // With bit 29 set, bits 8-15 advance by 8 per update (256 * 8 in the
                        // word). The step ends once that byte reaches 247, so from 0 it takes 32
                        // updates (0, 8, ..., 248).
                        if ((selfInt & 1 << 29) != 0) {
                            if ((selfInt & 65280) + 256 * 8 >= 65280) {
                                // Only player 0 gets the effects. For player 1 the step just ends
                                // when the bits are cleared below.
                                if (player == 0) {
                                    int spawnType = -1;
                                    // Each type walks its list in a fixed order and takes the
                                    // first entry whose flag is still 0. Every tested flag index
                                    // is 23 plus the spawnType it picks, which is the same index
                                    // set when the entry is granted. Once a list is used up,
                                    // spawnType stays -1 and no message appears.
                                    switch (buildings[0][offset + 3] & 0xFF) {
                                    case 0:
                                        if (counters[26] == 0) {
                                            spawnType = 3;
                                            playerStats[0][50] += 5;
                                        } else if (counters[24] == 0) {
                                            spawnType = 1;
                                            playerStats[0][50] += 5;
                                        }
                                        break;
                                    case 1:
                                        if (counters[28] == 0) {
                                            spawnType = 5;
                                            playerStats[0][52] += 3;
                                        } else if (counters[32] == 0) {
                                            spawnType = 9;
                                            playerStats[0][51] += 3;
                                        } else if (counters[42] == 0) {
                                            spawnType = 19;
                                            playerStats[0][52] += 3;
                                        } else if (counters[41] == 0) {
                                            spawnType = 18;
                                            playerStats[0][51] += 3;
                                        }
                                        break;
                                    case 4:
                                        if (counters[37] == 0) {
                                            spawnType = 14;
                                            for (int i = 0; i < 13; i++) {
                                                playerStats[0][33 + i] += 1;
                                            }
                                        } else if (counters[34] == 0) {
                                            spawnType = 11;
                                            playerStats[0][42] += 1;
                                            playerStats[0][45] += 1;
                                        } else if (counters[33] == 0) {
                                            spawnType = 10;
                                            for (int i = 0; i < 13; i++) {
                                                playerStats[0][33 + i] += 1;
                                            }
                                        } else if (counters[35] == 0) {
                                            spawnType = 12;
                                            playerStats[0][42] += 1;
                                            playerStats[0][45] += 1;
                                        }
                                        break;
                                    case 5:
                                        spawnType = 6;
                                        // Type 5 has no flag check, so it can be granted again and
                                        // again, each time adding half the speed.
                                        playerStats[0][56] += playerStats[0][56] >> 1;
                                        break;
                                    case 6:
                                        if (counters[27] == 0) {
                                            spawnType = 4;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][13 + i] += 1;
                                            }
                                        } else if (counters[31] == 0) {
                                            spawnType = 8;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][23 + i] += 1;
                                            }
                                        } else if (counters[30] == 0) {
                                            spawnType = 7;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][13 + i] += 1;
                                            }
                                        } else if (counters[25] == 0) {
                                            spawnType = 2;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][23 + i] += 1;
                                            }
                                        } else if (counters[23] == 0) {
                                            spawnType = 0;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][13 + i] += 1;
                                            }
                                        } else if (counters[38] == 0) {
                                            spawnType = 15;
                                            counters[8] = 1;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][23 + i] += 1;
                                            }
                                        }
                                        break;
                                    case 9:
                                        // Only the steps to 1 and 2 unlock anything. Stat 0 also
                                        // selects unit types below and chooses between flags 5 and
                                        // 6 on completion above.
                                        playerStats[0][0] += 1;
                                        if (playerStats[0][0] == 1) {
                                            counters[15] = 1;
                                            counters[16] = 1;
                                            counters[17] = 1;
                                            counters[18] = 1;
                                            counters[2] = 0;
                                            counters[3] = 1;
                                            remapOwner(2, 3);
                                        } else if (playerStats[0][0] == 2) {
                                            counters[12] = 1;
                                            counters[14] = 1;
                                            counters[13] = 1;
                                            // The type-8 flag moves from counters[5] to [6],
                                            // matching the completion code, which uses 6 once stat
                                            // 0 is 2 or more.
                                            counters[6] = counters[5];
                                            counters[5] = 0;
                                            remapOwner(5, 6);
                                        }
                                        dirty2 = true;
                                        // No spawnType is chosen here, so the message block is
                                        // skipped.
                                        handleAction(0, 60, playerStats[0][0] - 1);
                                        break;
                                    case 12:
                                        if (counters[36] == 0) {
                                            spawnType = 13;
                                            playerStats[0][47] = 0;
                                            playerStats[0][46] = 2;
                                            playerStats[0][45] = 15;
                                            playerStats[0][12] = 25;
                                            playerStats[1][12] = 25;
                                        } else if (counters[40] == 0) {
                                            spawnType = 17;
                                            playerStats[0][47] = 3;
                                            playerStats[0][46] = 3;
                                            playerStats[0][45] = 20;
                                            playerStats[0][12] = 36;
                                            playerStats[1][12] = 36;
                                        } else if (counters[43] == 0) {
                                            spawnType = 20;
                                            playerStats[0][47] = 2;
                                            playerStats[0][46] = 4;
                                            playerStats[0][45] = 25;
                                            playerStats[0][12] = 36;
                                            playerStats[1][12] = 36;
                                        }
                                        break;
                                    }
                                    if (spawnType >= 0) {
                                        // Marks this entry as granted so the list moves on to the
                                        // next entry next time.
                                        counters[23 + spawnType] = 1;
                                        messageTimer = 20;
                                        StringTable strings = new StringTable(66);
                                        bodyText = strings.get(24);
                                        title = strings.get(spawnType);
                                    }
                                    // setState(8) runs for player 0 even when nothing was granted.
                                    setState(8);
                                }
                                // Keeping only the low byte ends the step and drops bit 29
                                // together with any queue.
                                buildings[player][offset + 2] &= 255;
                            } else {
                                buildings[player][offset + 2] += 256 * 8;
                            }
                        } else {
                            int speed = playerStats[player][56];
                            // The check keeps progress below 65280, so the sum never carries into
                            // bit 16. Masking the added speed keeps it out of the low byte.
                            if ((selfInt & 65280) + speed < 65280) {
                                buildings[player][offset + 2] +=
                                        speed & 65280;
                            } else {
                                int unitType = 0;
                                switch (buildings[player][offset + 3] & 0xFF) {
                                case 2:
                                    unitType = 7;
                                    break;
                                case 3:
                                    unitType = 9;
                                    break;
                                case 6:
                                    unitType = 8;
                                    break;
                                case 7:
                                    unitType = 4;
                                    break;
                                case 8:
                                    if (playerStats[0][0] >= 2) {
                                        unitType = 6;
                                    } else {
                                        unitType = 5;
                                    }
                                    break;
                                case 10:
                                    if (playerStats[0][0] == 0) {
                                        unitType = 2;
                                    } else {
                                        unitType = 3;
                                    }
                                    break;
                                case 11:
                                    unitType = 1;
                                    // Type 11 alternates between unit types 0 and 1 with the
                                    // parity of frameCounter.
                                    if ((frameCounter & 1) != 0) {
                                        unitType = 0;
                                    }
                                    break;
                                }
                                if (canAfford(player, 0, unitType)) {
                                    int base_x = buildings[player][offset + 0] >>> 8;
                                    int base_y = buildings[player][offset + 0] & 0xff;
                                    int x = base_x + 1;
                                    int y = base_y + 1;
                                    int ringStep = 0;
                                    int direction = 1;
                                    int tries = 0;
                                    int dist = 1;

                                    // search outwards for a free tile to place the unit on
                                    while (true) {
                                        // The & 4095 keeps the array read in range even when x or
                                        // y has left the map. The second test then rejects such
                                        // wrapped cells, including negative coordinates, whose
                                        // high bits are set. Since + binds tighter than &, the
                                        // whole index is masked.
                                        if ((tileMap[x + (y << 6) & 4095] & 0x0FFF) == 0 && (
                                                (x | y) & ~63) == 0) {
                                            // One queued unit is worth 65536 (bit 16), so this is
                                            // the queue count minus one, still in bits 16-23 and
                                            // ready to be ORed back in.
                                            int remaining = pending - 65536;
                                            // The message is set before placement, so player 0
                                            // sees it even when placeUnit fails.
                                            if (player == 0) {
                                                messageTimer = 20;
                                                StringTable strings = new StringTable(64);
                                                bodyText = strings.get(unitType);
                                                title = strings.get(10);
                                            }
                                            if (placeUnit(player, unitType, x, y, true)) {
                                                playerStats[player][49]--;
                                                // Types 0 and 1 both map to counter 66, and any
                                                // higher type n maps to 65 + n; for example, type 4
                                                // uses index 69.
                                                if (--unitType < 0) {
                                                    unitType = 0;
                                                }
                                                playerStats[player][unitType + 66]--;
                                                // Clearing bits 8-23 resets production progress, so
                                                // the next queued unit starts from zero.
                                                if (remaining == 0) {
                                                    buildings[player][offset + 2] &= ~0xffff00;
                                                } else {
                                                    buildings[player][offset + 2] &= ~0xffff00;
                                                    buildings[player][offset + 2] |= remaining;
                                                }
                                            } else {
                                                // A failed placement drops the whole queue, not just
                                                // one unit.
                                                buildings[player][offset + 2] &= ~0xffff00;
                                                buildings[player][offset + 2] &= ~0xff0000;
                                            }
                                            if (player == 0) {
                                                setState(8);
                                            }
                                            break;
                                        }
                                        // After nine failed probes the distance grows by one and
                                        // the direction restarts at 1. Each probe is a bonusData
                                        // offset scaled by dist, so only those scaled points are
                                        // tried on outer rings.
                                        if (++ringStep > 8) {
                                            dist++;
                                            ringStep = 0;
                                            direction = 1;
                                        }
                                        // Direction cycles 1 to 6 and then 0, so idx is an even
                                        // index from 0 to 12, each x followed by its y.
                                        int idx = direction << 1 & 15;
                                        x = base_x
                                                + bonusData[idx]
                                                        * dist;
                                        y = base_y
                                                + bonusData[idx + 1]
                                                        * dist;
                                        if (++direction >= 7) {
                                            direction = 0;
                                        }
                                        // This is a return, not a break. The remaining entries of
                                        // this player and all of the next player are skipped this
                                        // tick. The state word keeps its full progress, so
                                        // placement is tried again next update.
                                        if (tries++ >= 64) {
                                            // no free tile found, stop this update
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                offset += 4;
                unit++;
            }
        }
    }

    // ============================================================
    // Drawing: world
    // ============================================================

    final void drawMap(Graphics g) {
        int cursorColor = 16711680;
        if (hardMode == 1) {
            cursorColor = 65280;
        }

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int rows = cursorSpan;

        // camera position in isometric map coordinates
        int mapX = cameraX + (cameraY << 1);
        int mapY = (cameraY << 1) - cameraX;
        int shiftX = -(mapX & 0x1f) + (mapY & 0x1f);
        // Since + binds tighter than >>, the sum of both remainders is halved.
        int shiftY = (mapX & 0x1f) + (mapY & 0x1f) >> 1;
        int baseX = shiftX - 32;
        int tileY = -7 - shiftY;
        int col = mapX >> 5;
        int row = mapY >> 5;
        int indent = 64;
        int startY = tileY;
        int startCol = col;
        int startRow = row;
        // -64 keeps the cursor off screen when its cell is not drawn, because its lines then reach
        // at most x -31 and y -48.
        cursorOffsetX = -64;
        cursorOffsetY = -64;

        // ground layer
        while (rows-- > 0) {
            int tileX = baseX - indent;
            int columns = this.cols;
            while (columns-- > 0) {
                // Cells outside 0 to 63 on either axis, negatives included, get sprite 0, the same
                // as a 768 cell.
                if (((col | row) & ~63) == 0) {
                    int cell;
                    // remember where the cursor tile is drawn
                    if ((cell = col + (row << 6)) == cursorIndex) {
                        cursorOffsetX = tileX;
                        cursorOffsetY = tileY;
                    }

                    if ((tileMap[cell] & 0xFFF) == 768) {
                        drawSprite(g, 0, tileX, tileY, 0);
                    } else {
                        // Only the top four bits choose the ground. Other values, including any
                        // with bit 15 set, draw nothing and leave the black fill.
                        switch (tileMap[cell] & 61440) {
                        case 0:
                        case 4096:
                            drawSprite(g, 4, tileX, tileY, 0);
                            break;
                        case 16384:
                            drawSprite(g, 5, tileX, tileY, 0);
                        }
                    }
                } else {
                    drawSprite(g, 0, tileX, tileY, 0);
                }

                // One tile right on screen is one diagonal map step, col up and row down.
                tileX += 64;
                col++;
                row--;
            }

            // alternate the half-tile indent of each row
            if (indent == 0) {
                indent = 32;
                col -= this.cols;
                row += this.cols + 1;
            } else {
                indent = 0;
                col -= this.cols - 1;
                row += this.cols;
            }

            tileY += 16;
        }

        // upper half of the cursor
        if (cursorIndex >= 0 && (hardMode != 1 || tileMap[cursorIndex] >= 0)) {
            g.setColor(cursorColor);
            g.drawLine(cursorOffsetX - 32, cursorOffsetY, cursorOffsetX, cursorOffsetY - 16);
            g.drawLine(cursorOffsetX + 32, cursorOffsetY, cursorOffsetX, cursorOffsetY - 16);
            // The line is redrawn one pixel right to make it two pixels wide. The offset is
            // restored because the lower half reuses it.
            cursorOffsetX += 1;
            g.drawLine(cursorOffsetX - 32, cursorOffsetY, cursorOffsetX, cursorOffsetY - 16);
            g.drawLine(cursorOffsetX + 32, cursorOffsetY, cursorOffsetX, cursorOffsetY - 16);
            cursorOffsetX -= 1;
        }

        // if any effects to show
        if (effectCount > 0) {
            drawDiamonds(g);
        }

        // object layer
        tileY = startY;
        col = startCol;
        row = startRow;
        indent = 32;
        rows = this.cursorSpan;
        while (rows-- > 0) {
            int tileX = baseX - indent;
            int columns = this.cols;
            while (columns-- > 0) {
                if (((col | row) & ~63) == 0) {
                    int cell = col + (row << 6);
                    short value;
                    int layer = (value = tileMap[cell]) & 0x300;
                    // value > 0 skips empty cells and cells with bit 15 set, and bits 8-9 then
                    // choose the drawer.
                    if (value > 0) {
                        switch (layer) {
                        case 256:
                            drawCell(g, tileX, tileY, cell);
                            break;
                        case 512:
                            drawUnit(g, tileX, tileY, cell);
                            break;
                        case 768:
                            if ((tileMap[cell] & 3) != 0) {
                                drawTile(g, tileX, tileY, cell);
                            }
                            break;
                        }
                    } else if (layer == 512) {
                        int group = (value & 0xc00) >> 10;
                        int slot = value & 0xff;
                        if ((platformData[group][(slot << 3) + 7] & 0xff) == 1) {
                            clearNeighborFlags(group, slot);
                            drawUnit(g, tileX, tileY, cell);
                        }
                    }

                    // lower half of the cursor
                    if (cell == cursorIndex && (hardMode != 1 || tileMap[cursorIndex] >= 0)) {
                        g.setColor(cursorColor);
                        g.drawLine(cursorOffsetX - 32, cursorOffsetY, cursorOffsetX,
                                   cursorOffsetY + 16);
                        g.drawLine(cursorOffsetX + 32, cursorOffsetY, cursorOffsetX,
                                   cursorOffsetY + 16);
                        cursorOffsetX += 1;
                        g.drawLine(cursorOffsetX - 32, cursorOffsetY, cursorOffsetX,
                                   cursorOffsetY + 16);
                        g.drawLine(cursorOffsetX + 32, cursorOffsetY, cursorOffsetX,
                                   cursorOffsetY + 16);
                        cursorOffsetX -= 1;
                    }
                }

                tileX += 64;
                col++;
                row--;
            }

            if (indent == 0) {
                indent = 32;
                col -= this.cols;
                row += this.cols + 1;
            } else {
                indent = 0;
                col -= this.cols - 1;
                row += this.cols;
            }

            tileY += 16;
        }
    }

    /**
     * Kind 2 uses sprite 7, kinds 3 and 4 use sprite 8, and all others sprite 6. Segments 0 to 3
     * pass starts 0, 2, 16 and 34 with sizes 2, 14, 18 and 4, each start being the previous start
     * plus its size, so together they cover 0 to 38 without gaps. Other segment values draw
     * nothing.
     */
    final void drawPanelIcon(Graphics g, int kind, int x, int y, int segment, int anchor) {
        int spriteId = 6;
        switch (kind) {
        case 2:
            spriteId = 7;
            break;
        case 3:
        case 4:
            spriteId = 8;
            break;
        }

        switch (segment) {
        case 0:
            drawSpriteRegion(g, spriteId, x, y, 0, 0, 20, 2, anchor, 0);
            break;
        case 1:
            drawSpriteRegion(g, spriteId, x, y, 0, 2, 20, 14, anchor, 0);
            break;
        case 2:
            drawSpriteRegion(g, spriteId, x, y, 0, 16, 20, 18, anchor, 0);
            break;
        case 3:
            drawSpriteRegion(g, spriteId, x, y, 0, 34, 20, 4, anchor, 0);
            break;
        }
    }
}
