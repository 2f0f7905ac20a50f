package FentaTro;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// Game screen: unit facing, target search, job slots and the computer player's logic.
final class GameBoard extends com.ulysseo.mad.GameCanvas implements CommandListener {
    public int mode;
    public boolean paused = false;
    public String statusText;
    public short resourceTarget1;
    public short resourceTarget3;
    public short resourceTarget2;
    public int[][] building;
    public short[][] job;
    public short[] tiles;
    public int[][] playerStats;
    public int timer;
    public int frameCounter;
    public int scrollY;
    public int index;
    public int attackMode;
    public Graphics graphics;
    public byte[] buffer;
    public String title;
    public boolean dirty;
    public int frame;
    public byte[] data;
    public boolean gg = true;
    public int servTick;
    public int idle = 0;
    public int buildIndex;
    public int deployX;
    public int pillageB;
    public int boostB;
    public int moveIt;
    public int unitRT;
    public int newMilitary;
    public int dailyRT;
    public int score;
    public int level;
    public short[][] platformData;

	/** Sets the facing of a unit from its current and its next cell. */
	final void updateFacing(int team, int unit) {
        int entry = unit << 3;
        int x1 = (platformData[team][entry + 0] & 65280) >>> 8, y1 = platformData[team][entry + 0] & 255,
            x2 = (platformData[team][entry + 1] & 65280) >>> 8, y2 = platformData[team][entry + 1] & 255,
            dx = (x2 - x1) << 8 & 65280 | (y2 - y1) & 255, ret = 0;
        switch (dx) {
            case 1: ret = 2; platformData[team][entry + 4] |= 1 << 13; platformData[team][entry + 4] |= 1 << 14; break;
            case 255: ret = 6; platformData[team][entry + 4] &= ~(1 << 13); platformData[team][entry + 4] &= ~(1 << 14); break;
            case 256: ret = 0; platformData[team][entry + 4] |= 1 << 13; platformData[team][entry + 4] &= ~(1 << 14); break;
            case 257: ret = 1; platformData[team][entry + 4] |= 1 << 13; break;
            case 511: ret = 7; platformData[team][entry + 4] &= ~(1 << 14); break;
            case 65280: ret = 4; platformData[team][entry + 4] &= ~(1 << 13); platformData[team][entry + 4] |= 1 << 14; break;
            case 65281: ret = 3; platformData[team][entry + 4] |= 1 << 14; break;
            case 65535: ret = 5; platformData[team][entry + 4] &= ~(1 << 13); break;
        }
        // Facing goes in the low bits. The nonzero high byte (15) makes moveIdleUnits skip this
        // unit.
        platformData[team][entry + 6] = (short)(ret | 15 << 8);
    }

	/** Sets the facing flags of a unit toward the given cell. */
    final void updateDirectionFlags(int team, int unit, int x, int y) {
        /* Determine position. */
        int ux = (platformData[team][unit + 0] & 0xFF00) >>> 8;
        int uy = platformData[team][unit + 0] & 0xFF;
        /* Compute direction, rotated by 45 degrees. */
        int dirx = (x - ux) * 181;
        int diry = (y - uy) * 181;
        int ncross = dirx - diry;
        int ndot = dirx + diry;
        if (ncross > 0) {
            platformData[team][unit + 4] |= 1 << 14;
        } else if (ncross < 0) {
            platformData[team][unit + 4] &= ~(1 << 14);
        }
        if (ndot < 0) {
            platformData[team][unit + 4] |= 1 << 13;
        } else if (ndot > 0) {
            platformData[team][unit + 4] &= ~(1 << 13);
        }
    }
    
	/** Gives a free job slot of each side the first enemy unit within its range. */
	final void assignNearestTargets() {
        for (int team = 0; team < 2; ++team) {
            int count = playerStats[team][48];
            if (count != 0) {
                // Each slot is four shorts: owner building, target unit offset (1000 = free),
                // target cell and tick count. The first slot checked changes with the frame, so
                // every slot gets served in turn.
                int work = frameCounter % count << 2, i = count, end = count << 2;
                /* Find a free slot. */
                while (job[team][work + 1] != 1000) {
                    if ((work += 4) >= end) { work = 0; }
                    // i reaches 0 only when all count slots were busy.
                    if (--i <= 0) { break; }
                }
                if (i > 0) {
                    // Squared range, compared with squared distances.
                    int dist = playerStats[team][12];
                    short owner = job[team][work + 0];
                    int x1 = (building[team][owner + 0] >>> 8) & 63, y1 = building[team][owner + 0] & 63, t2 = team ^ 1;
                    for (int j = 0, idx = 0, units = playerStats[t2][2]; j < units; ++j) {
                        int x2 = (platformData[t2][idx + 0] >>> 8) & 63, y2 = platformData[t2][idx + 0] & 63, dx = x2 - x1, dy = y2 - y1;
                        if (dx * dx + dy * dy <= dist) {
                            job[team][work + 3] = 0;
                            job[team][work + 1] = (short)idx;
                            job[team][work + 2] = platformData[t2][idx + 0];
                            building[team][owner + 3] &= ~0xffff00;
                            // Bits 8 to 23 of the owner's word 3 hold the target cell. They are
                            // cleared again whenever the slot is freed.
                            building[team][owner + 3] |= (job[team][work + 2] & 65535) << 8;
                            // Ends the scan, so the first enemy in index order within range is
                            // taken, not the nearest.
                            j = 1000;
                        }
                        idx += 8;
                    }
                }
            }
        }
    }

	/** Advances the timers of the job slots and hits their targets. */
    final void advanceJobs() {
        for (int team = 0; team < 2; ++team)
            for (int i = 0, work = 0, count = playerStats[team][48]; i < count; ++i) {
                short target = job[team][work + 1];
                if (target != 1000) {
                    int ticks = job[team][work + 3] + 1;
                    // The tick wraps at 16, so a hit lands every sixteenth call.
                    job[team][work + 3] = (short)(ticks & 15);
                    if (ticks >= 16) {
                        // The hit is checked against the cell stored when the target was picked.
                        // If that cell is empty, holds the own side or holds a non-unit, the slot
                        // is freed.
                        int cell = ((job[team][work + 2] >>> 8) & 63) + ((job[team][work + 2] & 63) << 6),
                            e = ((tiles[cell] & 3072) >> 10);
                        /* Occupied by the other side. */
                        if (e != team && (tiles[cell] & 4095) != 0) {
                            /* Unit. */
                            if ((tiles[cell] & 768) == (1 << 9)) {
                                // Damage is attack times 16 divided by the defence of the target's
                                // type. Attack 3 against defence 4 removes 12 health. The defence
                                // entry must be nonzero.
                                int health = (platformData[e][target + 4] & 255)
                                        - (playerStats[team][46] << 4) / playerStats[e][23 + (platformData[e][target + 3] & 255)];
                                /* Kill. */
                                if (health <= 0) {
                                    /* Destroy. */
                                    removeUnit(e, tiles[cell] & 255); job[team][work + 1] = 1000; building[team][job[team][work + 0] + 3] &= ~0xffff00;
                                } else {
                                    /* Damage. */
                                    platformData[e][target + 4] &= 65280;
                                    // Keeps bits 8 to 15, replaces the health byte and sets bit 12
                                    // as the hit mark.
                                    platformData[e][target + 4] |= health | (1 << 12);
                                    /* Counter attack. */
                                    if (e == 0) {
                                        // A player's unit strikes back only when it stands still
                                        // and is not already fighting. Computer units strike back
                                        // whenever they are not fighting.
                                        if (platformData[e][target + 2] == platformData[e][target + 0] && (platformData[e][target + 7] & 255) != 1) {
                                            platformData[e][target + 2] = (short)building[team][job[team][work + 0] + 0];
                                        }
                                    } else if ((platformData[e][target + 7] & 255) != 1) {
                                        platformData[e][target + 2] = (short)building[team][job[team][work + 0] + 0];
                                    }
                                }
                            } else {
                                job[team][work + 1] = 1000; building[team][job[team][work + 0] + 3] &= ~0xffff00;
                            }
                        } else {
                            /* None. */
                            job[team][work + 1] = 1000; building[team][job[team][work + 0] + 3] &= ~0xffff00;
                        }
                    }
                }
                work += 4;
            }
    }

	/** Lets one idle fighting unit of each side look for an enemy. */
    final void moveIdleUnits() {
        for (int team = 0; team < 2; ++team) {
            // The first unit tried rotates with the frame. A side with no units skips the loop,
            // which also keeps the modulo off zero.
            int i, work, loop; for (i = 0, work = frameCounter, loop = playerStats[team][2]; i < loop; ) {
                ++i;
                int unit = (work++ % loop) << 3;
                // Skips units that are fighting (state 1), that still have a facing timer, or
                // whose type is 0 or 1.
                if ((platformData[team][unit + 7] & 15) == 1 || (platformData[team][unit + 6] & 65280) != 0 || (platformData[team][unit + 3] & 255) < 2) continue;
                /* The player's units only when they stand still. */
                if (team == 0 && platformData[team][unit + 0] != platformData[team][unit + 2]) continue;
                if (!tryEngageNearby(team, unit)) seekTarget(team, unit);
                // At most one unit per side acts per call.
                break;
            }
        }
    }

    /** Engages an enemy unit: adjacent ones are fought, within range types 4 and 8 attack and the others approach. */
    final boolean tryEngageNearby(int team, int unit) {
        int typ = (platformData[team][unit + 3] & 255), x = (platformData[team][unit + 0] >>> 8), y = platformData[team][unit + 0] & 255, i, idx, t2, x2, y2, dx, dy, dist, range = 0;
        // Ranges are squared: 9 is three cells, 16 is four. Other types have range 0 and react
        // only to an adjacent enemy.
        switch (typ) { case 2: case 3: range = 9; break; case 6: case 7: range = 9; break; case 4: case 5: range = 16; break; case 8: case 9: range = 16; break; }
        for (t2 = team ^ 1, i = 0, idx = 0; i < playerStats[t2][2]; ++i) {
            x2 = (platformData[t2][idx + 0] >>> 8); y2 = platformData[t2][idx + 0] & 255; dx = (x2 - x); dy = (y2 - y); dist = (dx * dx + dy * dy);
            // Squared distance 1 covers orthogonal neighbours only. Diagonal ones give 2 and fall
            // through to the range test.
            if (dist <= 1) {
                // Both sides enter state 1, face each other and stop on their own cell. An enemy
                // that is already fighting keeps its current opponent.
                platformData[team][unit + 7] &= ~15; platformData[team][unit + 7] |= 1; platformData[team][unit + 5] = platformData[t2][idx + 0]; platformData[team][unit + 2] = platformData[team][unit + 0];
                updateDirectionFlags(team, unit, platformData[t2][idx + 0] >>> 8, platformData[t2][idx + 0] & 255);
                if ((platformData[t2][idx + 7] & 15) == 1) return true;
                platformData[t2][idx + 7] &= ~15; platformData[t2][idx + 7] |= 1; platformData[t2][idx + 5] = platformData[team][unit + 0]; platformData[t2][idx + 2] = platformData[t2][idx + 0];
                updateDirectionFlags(t2, idx, x, y);
                return true;
            } else if (dist <= range) {
                switch (typ) {
                    // Types 4 and 8 shoot from where they stand. The enemy, unless already
                    // fighting, is sent toward the shooter.
                    case 4: case 8:
                        platformData[team][unit + 7] &= ~15; platformData[team][unit + 7] |= 1; platformData[team][unit + 5] = platformData[t2][idx + 0]; platformData[team][unit + 2] = platformData[team][unit + 0];
                        updateDirectionFlags(team, unit, platformData[t2][idx + 0] >>> 8, platformData[t2][idx + 0] & 255);
                        if ((platformData[t2][idx + 7] & 15) == 1) return true;
                        platformData[t2][idx + 2] = platformData[team][unit + 0];
                        updateDirectionFlags(t2, idx, x, y);
                        return true;
                    default:
                        // Other types only walk toward the enemy's cell.
                        platformData[team][unit + 2] = platformData[t2][idx + 0];
                        return true;
                }
            }
            idx += 8;
        }
        return false;
    }

	/** Goes for the nearest enemy building in range, preferring type 12. */
    final void seekTarget(int team, int work) {
        int x1 = ((platformData[team][work + 0] & 65280) >>> 8) & 63, y1 = platformData[team][work + 0] & 63, i, idx, x2, y2, dx, dy, dist, bestDist = Integer.MAX_VALUE, bestVal = -1, t2, range = 0;
        switch (platformData[team][work + 3] & 255) { case 2: case 3: range = 9; break; case 6: case 7: range = 9; break; case 4: case 5: range = 16; break; case 8: case 9: range = 16; break; }
        for (t2 = team ^ 1, i = 0, idx = 0; i < playerStats[t2][4]; ++i) {
            x2 = ((building[t2][idx + 0] >>> 8) & 63); y2 = building[t2][idx + 0] & 63; dx = (x2 - x1); dy = (y2 - y1); dist = (dx * dx + dy * dy);
            // dist > 0 skips a building on the unit's own cell. A type 12 building in range is
            // taken at once; otherwise the nearest wins.
            if (dist > 0 && dist <= range) { if ((building[t2][idx + 3] & 255) == 12) { bestVal = idx; break; } if (dist < bestDist) { bestDist = dist; bestVal = idx; } }
            idx += 4;
        }
        if (bestVal >= 0) {
            switch (platformData[team][work + 3] & 255) {
                case 4: case 8:
                    platformData[team][work + 7] &= ~15; platformData[team][work + 7] |= 1; platformData[team][work + 5] = (short)building[t2][bestVal + 0];
                    updateDirectionFlags(team, work, building[t2][bestVal + 0] >>> 8, building[t2][bestVal + 0] & 255);
                    platformData[team][work + 2] = platformData[team][work + 0];
                    return;
                default:
                    platformData[team][work + 2] = (short)building[t2][bestVal + 0];
                    break;
            }
        }
    }
	
	/** Runs the computer player for one tick. */
    final void updateSimulation() {
        int humanUnits = playerStats[0][2];
        if (humanUnits != 0) {
            int nextTech = playerStats[1][54], nextExec = playerStats[1][55], enemyStrength = playerStats[0][55],
                stati = (nextTech & 2130706432) >> 24, mind = nextTech & 16777215;
            /* All player units scanned: choose the attack mode. */
            if (stati >= humanUnits) {
                attackMode = 0;
                // Mode 2 applies when the player's strength is below 1.25 times nextExec and
                // nextExec reaches pillageB. With nextExec 40 the bar is 50.
                if (enemyStrength < nextExec + (nextExec >> 2) && nextExec >= pillageB) attackMode = 2;
                else if (mind <= boostB) attackMode = 1;
                // Restarts the scan with count 0 and the distance at its 24-bit maximum.
                playerStats[1][54] = 16777215;
            } else {
                int tofind = playerStats[1][8];
                if (tofind >= 0) {
                    int x = tofind >>> 8, y = tofind & 255;
                    // One player unit is checked per tick, so a full scan takes as many ticks as
                    // the player has units.
                    ++stati;
                    short pos = platformData[0][(stati << 3) + 0];
                    int dx = x - (pos >>> 8), dy = y - (pos & 255), dist = (dx * dx + dy * dy);
                    if (dist < mind) { mind = dist; playerStats[1][53] = platformData[0][(stati << 3) + 0]; }
                    playerStats[1][54] = mind & 16777215 | stati << 24;
                }
            }
        }
        if (gg) {
            // Every dailyRT+1 ticks the computer gains playerStats[1][57] of each of the three
            // resources.
            if (newMilitary++ >= dailyRT) { playerStats[1][5] += playerStats[1][57]; playerStats[1][6] += playerStats[1][57]; playerStats[1][7] += playerStats[1][57]; newMilitary = 0; }
            // idle is reset only when the build step succeeds, so an unaffordable building is
            // retried every tick.
            if (idle++ >= servTick) { selectNextBuild(); if (updateNewRes()) { idle = 0; } }
            if (moveIt++ >= unitRT && tryTrainUnit(frameCounter % 10)) { moveIt = 0; }
        }
        int idx = 0, q = playerStats[1][2];
        // Needed because the do-while below always runs at least once.
        if (q == 0) return;
        /* Send idle workers to resources. */
        do {
            // Workers (type 0 or 1) with no task are sent to the resource the computer has least
            // of. They must have reached their goal or have a next step onto their own cell.
            if ((platformData[1][idx + 3] & 255) < 2 && (platformData[1][idx + 7] & 255) == 0 && (platformData[1][idx + 2] == platformData[1][idx + 0] || platformData[1][idx + 1] == platformData[1][idx + 0])) {
                platformData[1][idx + 2] = findNearestTile(platformData[1][idx + 0], classifyBalance(1));
            }
            idx += 8;
        } while (--q > 0);
        if (gg == false) return;
        int lastInd = 0, t2 = playerStats[1][2];
        short ind = -1, ind2 = -1;
        switch (attackMode) {
            // The target is the player's base shifted by -2 to +1 in x and 0 to 1 in y by the
            // frame count, so units spread out. frameCounter 5 gives x-1, y+1.
            case 1: if (playerStats[1][8] != -1) { ind = (short)(playerStats[0][8] + (frameCounter & 1) + ((frameCounter & 3) - 2 << 8)); ind2 = (short)playerStats[1][53]; q >>= 3; lastInd = t2 - q; } break;
            case 2: if (playerStats[0][8] != -1) { ind = (short)(playerStats[0][8] + (frameCounter & 1) + ((frameCounter & 3) - 2 << 8)); q >>= 2; lastInd = t2 - q; } break;
        }
        if (attackMode != 0) {
            idx = 0;
            // Only fighting types that are not already fighting are redirected.
            if (ind >= 0) for (int i = 0; i < lastInd; ++i) { if ((platformData[1][idx + 3] & 255) >= 2 && (platformData[1][idx + 7] & 15) != 1) { platformData[1][idx + 2] = ind; } idx += 8; }
            if (ind2 >= 0) for (int i = lastInd; i < q; ++i) { if ((platformData[1][idx + 3] & 255) >= 2 && (platformData[1][idx + 7] & 15) != 1) { platformData[1][idx + 2] = ind2; } idx += 8; }
            // Orders are given once per decision; the next decision needs another full scan.
            attackMode = 0;
        }
    }

	/** Places the chosen building near the computer's base; false when it cannot be afforded. */
	final boolean updateNewRes() {
        // Nothing left to build counts as done, so idle gets reset.
        if (deployX == -1) return true;
        if (!canAfford(1, 1, deployX)) return false;
        int work = playerStats[1][8];
        // Without a base nothing is placed, but the step still counts as done.
        if (work == -1) return true;
        int pos = findFreeTileNear(work);
        addUnit(1, deployX, pos >>> 8, pos & 255, 1 << 30, false);
        return true;
    }

	/** Picks the next building of the build list that the computer still lacks. */
	final void selectNextBuild() {
        int entry;
        // The list holds pairs of type and wanted count and is ended by a negative entry.
        for (entry = buildIndex; scriptData[entry] >= 0; entry += 2) {
            if (countUnits(1, scriptData[entry], false) < scriptData[entry + 1]) {
                deployX = scriptData[entry];
                return;
            }
        }
        /* A -1 ends a stage of the list; the next search starts after it. */
        if (scriptData[entry] == -1) buildIndex = entry + 1;
        // -1 here means nothing to build. A negative end marker other than -1 leaves buildIndex
        // where it is.
        deployX = -1;
    }

	/** Searches growing rings around a cell for an empty tile; returns the cell itself when none is found. */
	final int findFreeTileNear(int pos) {
        int start = pos;
        int rings = 0;
        int from = -2;
        int to = 2;
        int x = pos >>> 8;
        int y = pos & 255;
        do {
            // Steps by two, so ring 0 tests offsets -2, 0 and 2. Each ring widens by one per side,
            // which alternates the parity, and inner cells are tested again.
            for (int dx = from; dx <= to; dx += 2) {
                for (int dy = from; dy <= to; dy += 2) {
                    int tx = x + dx;
                    int ty = y + dy;
                    // The bitwise or is negative when either coordinate is.
                    if ((tx | ty) >= 0 && tx < 64 && ty < 64) {
                        int cell = tx + (ty << 6);
                        // Empty means no kind bits and none of the low 12 bits set.
                        if ((tiles[cell] & 768) == 0 && (tiles[cell] & 4095) == 0) {
                            return tx << 8 | ty;
                        }
                    }
                }
            }
            from--;
            to++;
        } while (rings++ < 10);
        // After 11 rings (offsets up to 12) the given cell is returned even if occupied.
        return start;
    }

	/** Searches in a spiral for the nearest resource tile of the given kind and remembers it. */
	final short findNearestTile(int pos, int kind) {
        int type = kind & 3;
        int start = pos;
        int steps = 0;
        int dir = 0;
        int run = 0;
        int turns = 0;
        int length = 2;
        int x = pos >>> 8 & 63;
        int y = pos & 63;
        short cached = 0;
        switch (type) {
            case 1: cached = resourceTarget1; break;
            case 2: cached = resourceTarget2; break;
            case 3: cached = resourceTarget3; break;
        }
        // A cached tile is reused while any of its low 15 bits is set. If that tile is empty, the
        // spiral starts from the cached cell rather than from pos.
        if (cached >= 0) {
            x = cached >>> 8 & 63;
            y = cached & 63;
            if ((tiles[x + (y << 6)] & 0x7fff) != 0) {
                return cached;
            }
        }
        do {
            // Skips cells off the 64x64 map, including negative coordinates.
            if (((x | y) & ~63) == 0) {
                int cell = x | y << 6;
                if ((tiles[cell] & 768) == 768 && (tiles[cell] & 3) == type) {
                    short found = (short)(x << 8 | y);
                    switch (type) {
                        case 1: resourceTarget1 = found; break;
                        case 2: resourceTarget2 = found; break;
                        case 3: resourceTarget3 = found; break;
                    }
                    return found;
                }
            }
            switch (dir) {
                case 0: x++; break;
                case 1: y++; break;
                case 2: x--; break;
                case 3: y--; break;
            }
            /* Turn after each leg; the leg grows every second turn. */
            if (++run == length) {
                run = 0;
                turns++;
                dir = dir + 1 & 3;
                if (turns == 2) {
                    turns = 0;
                    length++;
                }
            }
        } while (steps++ < 65536);
        // After 65537 steps pos comes back, so the worker stays where it is.
        return (short)start;
    }

	/** Returns the resource kind the side is shortest of, as a tile code. */
	final int classifyBalance(int side) {
        int first = playerStats[side][5];
        int third = playerStats[side][7];
        int total = first + third + playerStats[side][6];
        // The share is measured in 1/65536 parts, and 21845 is a third. With amounts 10, 20 and 30
        // the first share is 10922, so 769 is returned. The total must be nonzero and each amount
        // below 32768 for the shift to stay in range.
        if ((first << 16) / total < 21845) {
            return 769;
        }
        if ((third << 16) / total < 21845) {
            return 771;
        }
        return 770;
    }

	/** Trains a unit of the given type for the computer when the limits and resources allow it. */
	final boolean tryTrainUnit(int type) {
        // Units plus playerStats[1][49] are held against the side's limit and a fixed cap of 26.
        int units = playerStats[1][2] + playerStats[1][49];
        if (units >= playerStats[1][3]) {
            return false;
        }
        if (units >= 26) {
            return false;
        }
        // Cost is checked for the requested type, before the swaps below change it.
        if (!canAfford(1, 0, type)) {
            return false;
        }
        // The player's age, not the computer's, picks between types 2 and 3 and between types 5
        // and 6.
        int age = playerStats[0][0];
        if (age != 0 && type == 2) {
            type = 3;
        }
        if (age == 0 && type == 3) {
            type = 2;
        }
        if (age < 2 && type == 6) {
            type = 5;
        }
        if (age >= 2 && type == 5) {
            type = 6;
        }
        // Type 8 needs at least one unit of type 3.
        if (type == 8 && countUnits(1, 3, true) == 0) {
            return false;
        }
        // Type 0 shares slot 0 with type 1.
        int slot = type - 1;
        if (slot < 0) {
            slot = 0;
        }
        if (playerStats[1][57 + slot] + playerStats[1][66 + slot] >= playerStats[1][75 + slot]) {
            return false;
        }
        claimUnit(1, type);
        return true;
    }
}
