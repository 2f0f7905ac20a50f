package FentaTro;
import com.ulysseo.mad.BaseCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

final class GameBoard extends BaseCanvas implements CommandListener {

    public int mainState;
    public int subState;
    public boolean active = false;
    public boolean pending = false;
    public byte phase = 0;
    /**
     * This is a fixed-point factor where 256 means 1, applied only to player 1's deliveries.
     */
    public int gravityScale = 256;
    /**
     * Per player, each building takes 4 ints: position, type, health in the low byte with flag
     * bits 28, 30 and 31, and type again.
     */
    public int[][] buildings;
    public short[][] jobs;
    /**
     * This is a 64x64 grid indexed x + (y << 6). The low 12 bits name the occupant: kind in bits
     * 8-9 (256 building, 512 unit, 768 resource), owner in bits 10-11, record index in the low
     * byte. Resource tiles hold the type in bits 0-1 and the amount left in bits 2-6.
     */
    public short[] tileMap;
    public int[][] playerStats;
    public int ageLevel;
    public int buttonState;
    public int effectValue;
    public int frameCounter;
    public byte[] counters;
    public String[] textLines;
    public int timerValue;
    public int selection;
    public Graphics offscreenGraphics;
    public boolean dirty2;
    public byte[] byteTable;
    public int[] intTable;
    public int stepCount;
    public byte[] bonusData;
    /**
     * Per player, each unit takes 8 shorts: position (x << 8 | y), previous position, target, type
     * in the low byte, health in the low byte, work tile, heading in the low byte, then state in
     * bits 0-3, resource type in bits 4-7 and a counter from bit 8.
     */
    public short[][] platformData;

    final void updateUnitStates() {
        // Bit 3 of frameCounter is set for 8 frames out of every 16, so idle units at their target
        // gain one health point per update only then, capped at 255.
        boolean t = (this.frameCounter & 8) != 0;
        for (int player = 0; player < 2; player++) {
            int wc = 0;
            int offset = 0;
            while (wc < this.playerStats[player][2]) {
                int unit_state = this.platformData[player][offset + 7] & 15;
                switch (unit_state) {
                    case 0:
                        if (t && this.platformData[player][offset + 0] == this.platformData[player][offset + 2]) {
                            if ((this.platformData[player][offset + 4] & 255) < 255) {
                                short[] array4 = this.platformData[player];
                                int n = offset + 4;
                                array4[n]++;
                            }
                        }
                    // State 0 falls through, so idle units also run tickSlot.
                    case 3:
                        this.tickSlot(player, offset);
                        break;
                    case 2:
                        // State 2 counts down bits 8 and up of slot 7 once per update. At zero the
                        // unit switches to state 3, keeps its resource type in bits 4-7, and heads
                        // for the tile from nearestColor.
                        int timer = this.platformData[player][offset + 7] >>> 8;
                        if (--timer == 0) {
                            this.platformData[player][offset + 2] = (short)this.nearestColor(player, this.platformData[player][offset + 0], this.platformData[player][offset + 7]);
                            this.platformData[player][offset + 7] &= 240;
                            this.platformData[player][offset + 7] |= 3;
                            int n5 = this.platformData[player][offset + 5] >>> 8 | (this.platformData[player][offset + 5] & 255) << 6;
                            // Resource tiles keep the amount left in bits 2-6. While some remains,
                            // the lowered amount is written back with bit 7 set and the unit keeps
                            // this tile. Otherwise the tile's low 12 bits are cleared and the 8
                            // neighbours are searched for a tile of the same resource type.
                            int resLeft = (this.tileMap[n5] & 124) >> 2;
                            if (--resLeft != 0 && (this.tileMap[n5] & 768) == 768) {
                                this.tileMap[n5] &= 65411;
                                this.tileMap[n5] |= resLeft << 2;
                                this.tileMap[n5] |= 128;
                                break;
                            }
                            if ((this.tileMap[n5] & 768) == 768) {
                                this.tileMap[n5] &= 61440;
                            }
                            int i = 0;
                            while (i < 8) {
                                int ix = this.platformData[player][offset + 5] >>> 8;
                                int iy = this.platformData[player][offset + 5] & 255;
                                int new_x = ix + this.bonusData[i << 1];
                                int new_y = iy + this.bonusData[(i << 1) + 1];
                                // This is true only when both coordinates are in 0..63. A negative
                                // value fails too, because its high bits are set.
                                if (((new_x | new_y) & -64) == 0) {
                                    int new_i = new_x + (new_y << 6);
                                    if ((this.tileMap[new_i] & 768) == 768 && (this.platformData[player][offset + 7] & 240) >> 4 == (this.tileMap[new_i] & 3)) {
                                        this.platformData[player][offset + 5] = (short)(new_x << 8 | new_y);
                                        i = 10;
                                    }
                                }
                                ++i;
                            }
                        } else {
                            this.platformData[player][offset + 7] &= 255;
                            this.platformData[player][offset + 7] = (short)(this.platformData[player][offset + 7] | timer << 8);
                        }
                        break;
                    case 1:
                        // State 1 counts updates in bits 8-14 of slot 7, in steps of 256. Types 4
                        // and 8 strike when the count reaches 3840 (every 15th update), the others
                        // at 2048 (every 8th). The count then restarts from 0.
                        int unit_job = this.platformData[player][offset + 7] & 32512;
                        int job = unit_job + 256;
                        int unit_x = this.platformData[player][offset + 5] >>> 8;
                        int unit_y = this.platformData[player][offset + 5] & 255;
                        int tile = unit_x + (unit_y << 6);
                        int u = (this.tileMap[tile] & 3072) >> 10;
                        if (u != player && (this.tileMap[tile] & 4095) != 0) {
                            boolean attack = false;
                            int typ = this.platformData[player][offset + 3] & 255;
                            if (typ == 4 || typ == 8 ? job >= 3840 : job >= 2048) {
                                attack = true;
                            }
                            if (attack) {
                                this.platformData[player][offset + 7] &= 255;
                                this.applyDamage(player, offset, tile, u);
                            } else {
                                this.platformData[player][offset + 7] &= 255;
                                this.platformData[player][offset + 7] += job & 32512;
                            }
                        } else {
                            // The work tile is empty or belongs to this player, so the unit drops
                            // to state 0.
                            this.platformData[player][offset + 7] = 0;
                        }
                        break;
                    case 4:
                        // State 4 uses the same 256-step counter as state 1. The counter is put
                        // back after tickWaitCounter, which may have reset the state to 0.
                        job = this.platformData[player][offset + 7] & 32512;
                        int n6 = job + 256;
                        this.tickWaitCounter(player, offset);
                        this.platformData[player][offset + 7] &= 255;
                        this.platformData[player][offset + 7] |= n6;
                    }
                ++wc;
                offset += 8;
            }
        }
    }

    /**
     * Decides a unit's next state from what occupies (unit_x, unit_y); index is the unit's offset
     * in platformData, a multiple of 8. The final store replaces anything a branch wrote to slot
     * 7, so an empty tile or an unhandled case leaves state 0.
     */
    final void moveUnitTo(int player, int index, int unit_x, int unit_y) {
        int new_state = 0;
        int tile = unit_x + (unit_y << 6);
        switch (this.tileMap[tile] & 768) {
            case 256:
                int n;
                if ((n = (this.tileMap[tile] & 3072) >> 10) != player) {
                    new_state = 1;
                    int n11 = (this.tileMap[tile] & 255) << 2;
                    this.platformData[player][index + 5] = (short) ((unit_x << 8) | unit_y);
                    int[] array = this.buildings[n];
                    int n12 = n11 + 2;
                    array[n12] |= Integer.MIN_VALUE;
                } else {
                    int typ;
                    if ((typ = this.platformData[player][index + 3] & 255) < 2) {
                        if ((this.platformData[player][index + 7] & 15) == 3) { // state 3: unit brings carried resources to its own building
                            // Resource types 1..3 in bits 4-7 map to stat offsets 0..2.
                            int n5 = ((this.platformData[player][index + 7] & 240) >> 4) - 1;
                            this.platformData[player][index + 7] = 0;
                            // Only player 1's deliveries are scaled, by gravityScale / 256. Stat
                            // 50+n of 10 with a scale of 384 adds 15. Stat 90 grows by the whole
                            // part of the factor, so a scale below 256 adds nothing to it.
                            int gmod = 256;
                            if (player == 1) {
                                gmod = this.gravityScale;
                            }
                            int[] array2 = this.playerStats[player];
                            int n6 = 5 + n5;
                            array2[n6] += this.playerStats[player][50 + n5] * gmod >> 8;
                            int[] a2 = this.playerStats[player];
                            a2[90] += gmod >> 8;
                            this.dirty2 = true;
                            if (player == 0) {
                                this.platformData[player][index + 2] = this.platformData[player][index + 5];
                                short[] obj = this.platformData[player];
                                int n8 = index + 3;
                                obj[n8] &= 255;
                            } else {
                                int n16 = (this.platformData[player][index + 5] >>> 8) + ((this.platformData[player][index + 5] & 255) << 6);
                                int n7 = this.classifyBalance(player);
                                // Player 1 goes back to its work tile only if that tile still
                                // matches what classifyBalance asks for.
                                if (n7 == (this.tileMap[n16] & 771)) {
                                    this.platformData[player][index + 2] = this.platformData[player][index + 5];
                                    short[] obj2 = this.platformData[player];
                                    int n9 = index + 3;
                                    obj2[n9] &= 255;
                                } else {
                                    this.findNearestTile(this.platformData[player][index + 0], n7);
                                }
                            }
                        } else {
                            final int n2 = (this.tileMap[tile] & 255) << 2;
                            // A unit enters state 4 only at a building whose low byte is below
                            // 255.
                            if ((this.buildings[player][n2 + 2] & 255) < 255) {
                                short[] obj3 = this.platformData[player];
                                int n10 = index + 7;
                                new_state = 4;
                                obj3[n10] = (short)4;
                                this.platformData[player][index + 5] = (short) ((unit_x << 8) | unit_y);
                            }
                        }
                    }
                }
                break;
            case 512:
                int n19;
                if ((n19 = (this.tileMap[tile] & 3072) >> 10) != player) {
                    new_state = 1;
                    int n20 = (this.tileMap[tile] & 255) << 3;
                    this.platformData[player][index + 5] = (short) ((unit_x << 8) | unit_y);
                    int n21 = this.platformData[player][index + 0] >>> 8;
                    int n22 = this.platformData[player][index + 0] & 255;
                    // Both sides enter state 1 with their work tiles pointing at each other. The
                    // attacker's slot 0 holds its current tile here.
                    this.platformData[n19][n20 + 5] = (short) ((n21 << 8) | n22);
                    short[] obj5 = this.platformData[n19];
                    int n23 = n20 + 7;
                    obj5[n23] &= 65520;
                    short[] obj6 = this.platformData[n19];
                    int n24 = n20 + 7;
                    obj6[n24] |= 1;
                    // The defender turns to face the attacker: heading plus 4, mod 8.
                    this.platformData[n19][n20 + 6] = (short)((this.platformData[player][index + 6] & 255) + 4 & 7);
                    this.updateDirectionFlags(n19, n20, n21, n22);
                } else {
                    new_state = 0;
                    this.platformData[player][index + 7] = 0;
                }
                break;
            case 768:
                if ((this.tileMap[tile] & 3) == 0) {
                    break;
                }
                if (this.platformData[player][index + 3] > 1) {
                    break;
                }
                // 26114 puts state 2 in the low nibble and a timer of 102 in bits 8 and up. The
                // resource type goes into bits 4-7.
                new_state = 26114 | (this.tileMap[tile] & 3) << 4;
                this.platformData[player][index + 5] = (short) ((unit_x << 8) | unit_y);
                short[] array = this.platformData[player];
                int n26 = index + 3;
                array[n26] &= 255;
        }
        this.platformData[player][index + 7] = (short) new_state;
    }

    /**
     * Damage is the attacker's stat 13+type shifted left 4, divided by the defender's stat
     * 33+building type or 23+unit type. For example, attack 3 against defense 4 takes 12 from the
     * low byte. A result of 0 or less removes the target and returns the attacker to state 0.
     */
    final void applyDamage(int player, int index, int tile, int u) {
        final int var = this.platformData[player][index + 3] & 255;
        switch (this.tileMap[tile] & 768) {
            case 256:
                int n = (this.tileMap[tile] & 255) << 2;
                int sfc = (this.buildings[u][n + 2] & 255) - (this.playerStats[player][13 + var] << 4) / this.playerStats[u][33 + (this.buildings[u][n + 3] & 255)];
                if (sfc > 0) {
                    int[] array = this.buildings[u];
                    int n5 = n + 2;
                    array[n5] &= -256;
                    int[] array2 = this.buildings[u];
                    int n6 = n + 2;
                    array2[n6] |= sfc;
                    int[] array3 = this.buildings[u];
                    int n7 = n + 2;
                    // Bits 31 and 28 are set on every hit the building survives.
                    array3[n7] |= Integer.MIN_VALUE;
                    int[] array4 = this.buildings[u];
                    int n8 = n + 2;
                    array4[n8] |= Integer.MIN_VALUE >>> 3;
                } else {
                    this.removeUnit2(u, this.tileMap[tile] & 255);
                    this.platformData[player][index + 7] = 0;
                }
                // Only hits on player 0's buildings reload messages.
                if (u == 0) {
                    this.loadMessages();
                    break;
                }
                break;
            case 512:
                int n17;
                int n9 = (this.tileMap[tile] & 255) << 3;
                int n10 = (this.platformData[u][n9 + 4] & 255) - (this.playerStats[player][13 + var] << 4) / this.playerStats[u][23 + (this.platformData[u][n9 + 3] & 255)];
                if (n10 > 0) {
                    final short[] array5 = this.platformData[u];
                    array5[n17 = n9 + 4] &= -256;
                    final short[] array6 = this.platformData[u];
                    array6[n17 = n9 + 4] |= (short)(0x1000 | n10);
                    // The damaged unit is marked with 0x1000 and retargeted to the attacker's
                    // tile.
                    this.platformData[u][n9 + 2] = this.platformData[player][index + 0];
                    break;
                }
                this.removeUnit(u, this.tileMap[tile] & 255);
                this.platformData[player][index + 7] = 0;
                break;
        }
    }

    /**
     * Raises the low byte of the building under the work tile by one when nextRandom's low bit is
     * 0, setting bit 31 on every call. Past 255 the byte is left as is and the unit returns to
     * state 0.
     */
    final void tickWaitCounter(int player, int index) {
        final int unit_x = this.platformData[player][index + 5] >>> 8;
        int u = unit_x + ((this.platformData[player][index + 5] & 255) << 6);
        int n2 = (this.tileMap[u] & 255) << 2;
        int count = this.buildings[player][n2 + 2] & 255;
        if ((nextRandom() & 1) == 0) {
            ++count;
        }
        if (count <= 255) {
            int[] array = this.buildings[player];
            int n3 = n2 + 2;
            array[n3] &= -256;
            int[] array2 = this.buildings[player];
            int n4 = n2 + 2;
            array2[n4] |= (count | Integer.MIN_VALUE);
        } else {
            this.platformData[player][index + 7] = 0;
        }
    }

    /**
     * Adds a 4-int building record at slot = count * 4. It marks the tile as kind 256 with the
     * owner in bits 10-11 and the record index in the low byte. There are at most 22 per player;
     * the method returns -1 when full, else the slot offset. Coordinates wrap into 0..63. The cost
     * is deducted only when bWaive is true.
     */
    public final int addUnit(int player, int typ, int x, int y, int armor, boolean bWaive) {
        int count;
        if ((count = this.playerStats[player][4]) >= 22) {
            return -1;
        }
        ++this.playerStats[player][88];
        this.addRecord(player, 3, typ);
        int tx = x & 63;
        int ty = y & 63;
        this.tileMap[tx + (ty << 6)] |= (short)(256 | (player << 10 & 3072) | (count & 255));
        int slot = count << 2; //4 attribute values per unit
        // Bit 30 of armor skips the circle flags here, the type 12 job record and the +5 to stat
        // 3.
        if (player == 0 && (armor & 1073741824) == 0) {
            this.setCircleFlags(tx, ty, 3);
        }
        switch (typ) {
            case 1:
                if (this.ageLevel == 6) {
                    break;
                }
                if (this.playerStats[player][10] == -1) {
                    this.playerStats[player][10] = this.buildings[player][slot + 0];
                    break;
                }
                if (this.playerStats[player][11] == -1) {
                    this.playerStats[player][11] = this.buildings[player][slot + 0];
                }
                if (player == 0) {
                    this.counters[typ + 10] = 0;
                    break;
                }
                break;
            case 0:
                this.playerStats[player][9] = tx << 8 | ty;
                break;
            case 12:
                if ((armor & 1073741824) == 0) {
                    final int n3 = this.playerStats[player][48] << 2;
                    this.jobs[player][n3 + 0] = (short) slot;
                    this.jobs[player][n3 + 1] = 1000;
                    this.jobs[player][n3 + 2] = (short)((tx << 8) + ty);
                    this.jobs[player][n3 + 3] = 0;
                    // Type 12 keeps its job offset, already times 4, in the top byte of both type
                    // words; removeUnit2 reads it back from the fourth.
                    typ |= n3 << 24;
                    ++this.playerStats[player][48];
                }
                break;
            case 9:
                this.playerStats[player][8] = tx << 8 | ty;
                if ((armor & 1073741824) == 0) {
                    this.playerStats[player][3] += 5;
                    break;
                }
                break;
            case 11:
                if ((armor & 1073741824) == 0) {
                    this.playerStats[player][3] += 5;
                    break;
                }
                break;
        }
        final int[] array8 = this.buildings[player];
        final int n8 = slot + 0;
        array8[n8] = (tx << 8) + ty;
        final int[] array9 = this.buildings[player];
        final int n9 = slot + 1;
        array9[n9] = typ;
        final int[] array10 = this.buildings[player];
        final int n10 = slot + 2;
        array10[n10] = armor;
        final int[] array11 = this.buildings[player];
        final int n11 = slot + 3;
        array11[n11] = typ;
        int n12 = 0;
        int typ2 = typ & 255;
        ++this.playerStats[player][4];
        if (bWaive) {
            if (typ2 == 12) {
                // A type 12 cost index is shifted by the sum of counters 36, 40 and 43.
                n12 = this.counters[36] + this.counters[40] + this.counters[43] + 0;
            }
            this.deductCost(player, 1, typ2 + n12);
        }
        if (typ2 != 1 && typ2 != 11 && typ2 != 12 && player == 0) {
            this.counters[typ2 + 10] = 0;
        }
        return slot;
    }

    /**
     * Counts records whose fourth word has typ in its low byte. With idleOnly, records with bit 30
     * of the third word set are skipped.
     */
    final int countUnits(int player, int typ, boolean idleOnly) {
        int n = 0;
        int n2 = 0;
        int i = 0;
        int count = this.playerStats[player][4];
        while (n2 < count) {
            int test = 0;
            if ((this.buildings[player][i + 3] & 255) == typ) {
                test = 1;
            }
            if (test != 0) {
                if (idleOnly) {
                    if ((this.buildings[player][i + 2] & 1073741824) == 0) {
                        n += test;
                    }
                } else {
                    n += test;
                }
            }
            ++n2;
            i += 4;
        }
        return n;
    }

    /**
     * Removes building record slot, given as an index, not an offset. Its tile is zeroed outright.
     */
    public final void removeUnit2(int player, int slot) {
        final int tail = this.playerStats[player][4] - 1;
        ++this.playerStats[player][89];
        final int n8 = slot << 2;
        final int i2 = tail << 2;
        final int movi2 = this.buildings[player][n8];
        final int n10 = (movi2 >>> 8 & 63) + ((movi2 & 63) << 6);
        this.tileMap[n10] = 0;
        final int movt = this.buildings[player][n8 + 3] & 255;
        if (player == 0) {
            this.counters[movt + 10] = 1;
            switch (movt) {
                case 2:
                    this.counters[7] = 0;
                    break;
                case 3:
                    this.counters[9] = 0;
                    break;
                case 6:
                    this.counters[8] = 0;
                    break;
                case 7:
                    this.counters[4] = 0;
                    break;
                case 8:
                    if (this.playerStats[0][0] > 1) {
                        this.counters[6] = 0;
                        break;
                    }
                    this.counters[5] = 0;
                    break;
                case 10:
                    if (this.playerStats[0][0] == 0) {
                        this.counters[2] = 0;
                        break;
                    }
                    this.counters[3] = 0;
                    break;
                case 11:
                    if (this.countUnits(0, 11, true) == 0) {
                        this.counters[0] = (this.counters[1] = 0);
                        break;
                    }
                    break;
            }
        }
        this.addRecord(player, 1, movt);
        switch (movt) {
            case 0:
                this.playerStats[player][9] = -1;
                break;
            case 1: {
                final int pos = this.buildings[player][n8 + 0];
                if (pos == this.playerStats[player][10]) {
                    this.playerStats[player][10] = -1;
                    break;
                } else if (pos == this.playerStats[player][11]) {
                    this.playerStats[player][11] = -1;
                    break;
                } else {
                    break;
                }
            }
            case 9:
                if (player == 0) {
                    this.handleAction(0, 96, 1);
                    break;
                }
                if (this.buttonState == 32 && this.effectValue != 0) {
                    break;
                }
                this.handleAction(0, 96, 0);
                break;
            case 11:
                if ((this.buildings[player][n8 + 2] & 1073741824) == 0) {
                    this.playerStats[player][3] -= 5;
                }
                this.dirty2 = true;
                break;
            case 12:
                if ((this.buildings[player][n8 + 2] & 1073741824) == 0) {
                    // Jobs are swap-removed too: the last job's 4 shorts move to the freed offset
                    // i_t.
                    final int max = this.playerStats[player][48];
                    // job offsets are stored already multiplied by 4
                    final int i_t = this.buildings[player][n8 + 3] >>> 24 & 255;
                    final int i_m = max - 1 << 2;
                    if (i_m != i_t) {
                        int n6 = 0;
                        while (n6 < 4) {
                            this.jobs[player][i_t + n6] = this.jobs[player][i_m + n6];
                            ++n6;
                        }
                        final int n7 = this.jobs[player][i_m + 0];
                        final int n11 = this.jobs[player][i_t + 2] & 65535;
                        // The job fix-up runs before the building swap below, so if the moved job
                        // belongs to the tail building, its rewritten fourth word (job offset in
                        // the top byte, position from bit 8 up, type 12 in the low byte) is what
                        // the swap then copies into the freed slot.
                        this.buildings[player][n7 + 3] = (i_t << 24 | n11 << 8 | 12);
                    }
                    --this.playerStats[player][48];
                }
                break;
        }
        // This is a swap-remove. The tail record fills the freed slot and its tile's low byte is
        // repointed to the new index, keeping records 0..count-1 packed. Removing the tail itself
        // just zeroes it.
        if (i2 != n8) {
            final int n12 = this.buildings[player][i2 + 0];
            final int tile_i = (n12 >>> 8 & 63) + ((n12 & 63) << 6);
            this.tileMap[tile_i] &= -256;
            this.tileMap[tile_i] |= slot;
            this.buildings[player][n8 + 0] = n12;
            this.buildings[player][n8 + 1] = this.buildings[player][i2 + 1];
            this.buildings[player][i2 + 1] = 0;
            this.buildings[player][n8 + 2] = this.buildings[player][i2 + 2];
            this.buildings[player][i2 + 2] = 0;
            this.buildings[player][n8 + 3] = this.buildings[player][i2 + 3];
            this.buildings[player][i2 + 3] = 0;
        } else {
            this.buildings[player][n8 + 0] = 0;
            this.buildings[player][n8 + 1] = 0;
            this.buildings[player][n8 + 2] = 0;
            this.buildings[player][n8 + 3] = 0;
        }
        --this.playerStats[player][4];
    }
    
    /**
     * Moves unit index one tile toward its target; returns true only when it moved.
     */
    final boolean moveUnitStep(int player, int index) {
        int slot = index << 3;
        short pos = this.platformData[player][slot + 0];
        short target;
        if ((target = this.platformData[player][slot + 2]) == pos) {
            return false;
        }
        short prev = this.platformData[player][slot + 1];
        int unit_y = pos & 255;
        int unit_x = pos >>> 8;
        short occupant = (short)(this.tileMap[unit_x + (unit_y << 6)] & 4095);
        int oldX = unit_x;
        int oldY = unit_y;
        int targetY = target & 255;
        int dx = (target >>> 8) - unit_x;
        int stepX = 1;
        if (dx == 0) {
            stepX = 0;
        } else if (dx < 0) {
            stepX = -1;
            dx = -dx;
        }
        int dy = targetY - unit_y;
        int stepY = 1;
        if (dy == 0) {
            stepY = 0;
        } else if (dy < 0) {
            stepY = -1;
            dy = -dy;
        }
        // line-stepping error term is kept in the high byte of slot + 3
        int err = this.platformData[player][slot + 3] >> 8;
        int error;
        // This is a line step along the major axis. From (0,0) toward (4,2), dx is 4 and dy is 2.
        // The error before each test runs 2, 0, 2, 0, giving the path (1,1), (2,1), (3,2), (4,2).
        if (dx > dy) {
            if ((error = err + dy) << 1 >= dx) {
                unit_y += stepY;
                error -= dx;
            }
            unit_x += stepX;
        } else {
            if ((error = err + dx) << 1 >= dy) {
                unit_x += stepX;
                error -= dy;
            }
            unit_y += stepY;
        }
        if ((unit_x & 255) > 63) {
            oldX = unit_x;
        }
        if ((unit_y & 255) > 63) {
            oldY = unit_y;
        }
        this.platformData[player][slot + 3] &= 255;
        // Casting to short keeps the sign, and the >> 8 read above sign-extends it back. An error
        // of -2 is stored as 0xFE in the high byte.
        this.platformData[player][slot + 3] |= (short) error << 8;
        int next = (unit_x << 8) + unit_y;
        if ((this.tileMap[unit_x + (unit_y << 6)] & 4095) != 0 || next == prev) {
            this.platformData[player][slot + 3] &= 255;
            // The blocking tile is the target itself. The unit is placed there just long enough
            // for updateFacing to turn it toward the target. Position and target are then both
            // reset to the previous tile so the unit stays put, and moveUnitTo picks the new state
            // from what occupies the target.
            if (next == this.platformData[player][slot + 2]) {
                short last = this.platformData[player][slot + 0];
                this.platformData[player][slot + 1] = last;
                this.platformData[player][slot + 0] = (short) next;
                this.updateFacing(player, slot >> 3);
                this.platformData[player][slot + 6] &= 255;
                this.platformData[player][slot + 2] = last;
                this.platformData[player][slot + 0] = last;
                this.moveUnitTo(player, slot, unit_x, unit_y);
                return false;
            }
            // blocked: try the detour directions listed for the current heading
            int n6 = ((this.platformData[player][slot + 6] & 255) << 3) + 16;
            unit_x = oldX;
            unit_y = oldY;
            int k;
            // Each of the 7 bytes at 16 + heading * 8 is a byte index into the direction pairs at
            // the start of bonusData. The first free in-grid tile that is not the previous
            // position wins. Setting k = 10 ends the loop, so k == 7 only when every candidate
            // failed.
            for (k = 0; k < 7; k++) {
                byte n15 = this.bonusData[n6++];
                int n16 = unit_x + this.bonusData[n15];
                int n17 = unit_y + this.bonusData[n15 + 1];
                if (((n16 | n17) & -64) == 0 && (this.tileMap[n16 + (n17 << 6)] & 4095) == 0 && (n16 << 8 | n17) != prev) {
                    unit_x = n16;
                    unit_y = n17;
                    this.platformData[player][slot + 3] &= 255;
                    k = 10;
                }
            }
            if (k == 7) {
                this.platformData[player][slot + 6] &= 255;
                return false;
            }
        }
        int newX = unit_x & 63;
        int newY = unit_y & 63;
        // Only the low 12 occupant bits move; the top 4 bits stay with each tile.
        this.tileMap[oldX + (oldY << 6)] &= ~4095;
        this.tileMap[newX + (newY << 6)] = (short)(this.tileMap[newX + (newY << 6)] & ~4095 | occupant);
        this.platformData[player][slot + 1] = this.platformData[player][slot + 0];
        this.platformData[player][slot + 0] = (short)(newX << 8 | newY);
        return true;
    }
}
