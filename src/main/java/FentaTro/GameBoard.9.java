package FentaTro;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameBoard extends com.ulysseo.mad.GameCanvas implements CommandListener
{

    public int screenWidth;
    public int screenHeight;
    public int score;
    public boolean paused2 = false;
    public boolean dirty = false;
    public int[] bestScores;
    public String[] itemNames;
    public int fontHeight;
    public int lineSpacing;
    public Font font;
    public int[][] playerStats;
    public int ageLevel;
    public int nextState;
    public int buttonState;
    public int effectValue;
    public int levelId;
    public int textBank;
    public int[] levelTimes;
    public int rank;
    public int retries;
    public int frameCounter;
    public boolean enabled;
    public byte[] counters;
    public int cameraX;
    public int cameraY;
    public String[] labels;
    public int menuType;
    public int pendingSelection;
    public int homeValue;
    public int lineCount;
    public int contentHeight;
    public int maxLineWidth;
    public int frameCount;
    public int scrollMax;
    public int marker;
    public int index;
    public int charCount;
    public int mode;
    public int frame;
    public byte[] levelData;
    public byte[] terrainData;
    public byte[] objectData;
    public int inputCode2;
    public int inputCode;
    public String titleText;
    public String subtitleText;
    public int stageValue;
    public boolean ready;
    public int wrapMargin;
    public int bannerWidth;
    public int clipY;
    public int bottomBar;
    public boolean dirty2;
    public int keyState;
    public int[] records;
    public byte[] pathBuffer;
    public int[] actionCounts;
    public int centerX;
    public int centerY;
    public int diamondSize;
    public int effectCount;
    /**
     * Not final; handleAction saves their current values packed together.
     */
    public static int TILE_SIZE = 12;
    public static int FRAME_RATE = 45;
    GameApp app;
    public int actionCode;
    public int eventIndex = 0;
    public int moveCount;
    public int selection;
    public int nextIndex;
    public short[][] platformData;

    // Positions are packed as (x << 8 | y); returns the stored position of unit i
    // that lies nearest to position j, depending on the mode bits in k.
    final int pickTarget(int i, int j, int k)
    {
        int l;
        // -1 in field 8 means no stored position, so j comes back unchanged. In the fields below,
        // a value of 0 or less counts as empty.
        if((l = playerStats[i][8]) == -1)
        {
            return j;
        }
        switch(k & 0xf0)
        {
        case 16:
            {
                int i1;
                if((i1 = playerStats[i][9]) > 0)
                {
                    int x = j >>> 8;
                    int y = j & 0xff;
                    int dx = (l >>> 8) - x;
                    int dy = (l & 0xff) - y;
                    int dist = dx * dx + dy * dy;
                    int dx2 = (i1 >>> 8) - x;
                    int dy2 = (i1 & 0xff) - y;
                    // On equal distance the position in field 9 wins.
                    if(dx2 * dx2 + dy2 * dy2 <= dist)
                    {
                        return i1;
                    }
                }
                return l;
            }
        case 32:
        case 48:
            {
                int nearest = l;
                int x = j >>> 8;
                int y = j & 0xff;
                int dx = (l >>> 8) - x;
                int dy = (l & 0xff) - y;
                int dist = dx * dx + dy * dy;
                // Fields 10 and 11 are the candidates. Each only has to be no farther than the
                // best so far, so the later one wins ties.
                for(int n = 0; n < 2; n++)
                {
                    int candidate;
                    if((candidate = playerStats[i][10 + n]) > 0)
                    {
                        int cx = (candidate >>> 8) - x;
                        int cy = (candidate & 0xff) - y;
                        int candidateDist;
                        if((candidateDist = cx * cx + cy * cy) <= dist)
                        {
                            dist = candidateDist;
                            nearest = candidate;
                        }
                    }
                }
                return nearest;
            }
        // Any high nibble other than 16, 32 or 48 returns j as given.
        default:
            return j;
        }
    }

    final void drawDiamonds(Graphics graphics)
    {
        int i = centerX - cameraX;
        int j = centerY - cameraY;
        int k = 0xffffff;
        int colorStep = 0x7f007f;
        // Draws two nested diamonds, each half as tall as it is wide. The colour steps down from
        // white: 0x80ff80 for the outer one, 0x01ff01 for the inner. The inner size is (l + 31) >>
        // 1, e.g. 64 gives 47.
        for(int l = diamondSize, i1 = 0; i1 < 2; i1++)
        {
            int j1 = i + l;
            int k1 = j + (l >> 1);
            int l1 = i - l;
            int i2 = j - (l >> 1);
            k -= colorStep;
            graphics.setColor(k);
            graphics.drawLine(j1, j, i, k1);
            graphics.drawLine(i, k1, l1, j);
            graphics.drawLine(l1, j, i, i2);
            graphics.drawLine(i, i2, j1, j);
            l = l + 31 >> 1;
        }

        // The size moves halfway toward 32 on each call, e.g. 0, 16, 24, 28. effectCount counts
        // down once per call.
        diamondSize = diamondSize + 32 >> 1;
        effectCount--;
    }

    // Runs the level script: each entry is a condition followed by actions ending in 126,
    // the whole script ends with 127; disabled entries carry a negative opcode.
    public final void runScript()
    {
        // The entry start j is handed to executeOps so that an action can disable the very entry
        // it belongs to.
        for(int i = 0; pathBuffer[i] != 127;)
        {
            int j = i;
            if(pathBuffer[i] < 0)
            {
                i = skipOp(i);
            } else
            {
                int k = checkCondition(i);
                if(k >= 0)
                {
                    i = executeOps(k, j);
                } else
                {
                    // A failed condition returns the negated position just past itself, which is
                    // where its action list begins.
                    i = findOpEnd(-k);
                }
            }
        }

        // Every pass advances all four timers. Condition 2 compares them in tens of passes, and
        // action 3 resets one of them.
        for(int l = 0; l < 4; l++)
        {
            actionCounts[l]++;
        }

        // Records added with addRecord last only until the end of this pass.
        keyState = 0;
    }

    // Returns the position after the condition, negated when the condition fails.
    public final int checkCondition(int i)
    {
        switch(pathBuffer[i++])
        {
        case 1: // '\001'
            int k = pathBuffer[i++] & 0xff;
            int j1 = pathBuffer[i++] & 0xff;
            int j3 = pathBuffer[i++] & 0xff;
            int j5 = pathBuffer[i++] & 0xff;
            int i6 = pathBuffer[i++] & 0xff;
            int j6 = pathBuffer[i++] & 0xff;
            int k6 = pathBuffer[i++] & 0xff;
            // A first operand of 1 negates the position before the tests, which inverts the
            // condition: every return -i below then means success and the final return i means
            // failure. E.g. stopping at position 40, a passing test returns -40, which runScript
            // treats as failed.
            if(k == 1)
            {
                i = -i;
            }
            // Each platform slot takes 8 shorts. Word 0 holds the position as x<<8|y, and a
            // nonzero high byte in word 6 fails the test at once.
            int i7 = j3 << 3;
            if((platformData[j1][6 + i7] & 0xff00) != 0)
            {
                return -i;
            }
            short word0 = platformData[j1][0 + i7];
            int k7 = word0 >>> 8;
            int l7 = word0 & 0xff;
            // The point must lie in the half-open ranges [j5, j5 + j6) and [i6, i6 + k6). E.g. j5
            // = 10 and j6 = 4 accept x from 10 to 13.
            if(k7 < j5)
            {
                return -i;
            }
            if(l7 < i6)
            {
                return -i;
            }
            if(k7 >= j5 + j6)
            {
                return -i;
            }
            if(l7 >= i6 + k6)
            {
                return -i;
            } else
            {
                return i;
            }

        case 3: // '\003'
            if(pathBuffer[i++] == ageLevel)
            {
                return i;
            }
            break;

        case 7: // '\007'
            int l = pathBuffer[i++] & 0xff;
            int k1 = pathBuffer[i++] & 0xff;
            int k3 = pathBuffer[i++] & 0xff;
            int k5 = pathBuffer[i++] & 0xff;
            if(k3 == 0)
            {
                if(playerStats[l][k1] == k5)
                {
                    return i;
                }
            } else
            if(k3 == 1)
            {
                if(playerStats[l][k1] > k5)
                {
                    return i;
                }
            } else
            if(k3 == 2 && playerStats[l][k1] < k5)
            {
                return i;
            }
            break;

        case 2: // '\002'
            byte byte0 = pathBuffer[i++];
            int i1 = pathBuffer[i++] & 0xff;
            // The operand counts tens of passes: 3 is met once actionCounts has reached 30.
            if(i1 * 10 <= actionCounts[byte0])
            {
                return i;
            }
            break;

        case 6: // '\006'
            int i2 = pathBuffer[i++] & 0xff;
            int l3 = pathBuffer[i++] & 0xff;
            if(counters[i2] == l3)
            {
                return i;
            }
            break;

        case 4: // '\004'
            int j2 = pathBuffer[i++] & 0xff;
            int i4 = pathBuffer[i++] & 0xff;
            int l5 = (pathBuffer[i++] & 0xff) << 8;
            byte byte2 = pathBuffer[i++];
            byte byte3 = pathBuffer[i++];
            // Same inversion flag as opcode 1: with 1 here, a full match returns a negative
            // position and any mismatch a positive one.
            if(j2 == 1)
            {
                i = -i;
            }
            if(mode != i4)
            {
                return -i;
            }
            if(charCount != byte3)
            {
                return -i;
            }
            if(marker != l5)
            {
                return -i;
            }
            if(byte2 != -1 && index != byte2)
            {
                return -i;
            } else
            {
                return i;
            }

        case 5: // '\005'
            int j4 = pathBuffer[i++] & 0xff;
            int i5 = pathBuffer[i++] & 0xff;
            byte byte1 = pathBuffer[i++];
            int k4;
            if((k4 = findRecord(j4, i5)) < 0)
            {
                return -i;
            }
            // A byte1 of -1 accepts any stored value. A byte1 of 0 also accepts 1, since values
            // below 2 pass.
            if(byte1 != -1 && k4 != byte1)
            {
                if(byte1 == 0 && k4 < 2)
                {
                    return i;
                } else
                {
                    return -i;
                }
            } else
            {
                return i;
            }
        }
        return -i;
    }

    public final int executeOps(int i, int j)
    {
        do
        {
            switch(pathBuffer[i++])
            {
            case 0: // '\0'
                int l = pathBuffer[i++] & 0xff;
                int l1 = pathBuffer[i++] & 0xff;
                handleAction(l, textBank, l1);
                break;

            case 1: // '\001'
                int i2 = pathBuffer[i++] & 0xff;
                i2 = advanceOps(i2);
                // Enabling makes a negative opcode positive. advanceOps counts entries from the
                // script start, so operand n means the n-th entry, 0-based.
                if(pathBuffer[i2] < 0)
                {
                    pathBuffer[i2] = (byte)-pathBuffer[i2];
                }
                break;

            case 2: // '\002'
                byte byte0 = pathBuffer[i++];
                int i3 = j;
                // A negative operand disables the entry now running, so an entry can switch itself
                // off after one use.
                if(byte0 >= 0)
                {
                    i3 = advanceOps(byte0);
                }
                if(pathBuffer[i3] > 0)
                {
                    pathBuffer[i3] = (byte)-pathBuffer[i3];
                }
                break;

            case 3: // '\003'
                byte byte1 = pathBuffer[i++];
                actionCounts[byte1] = 0;
                break;

            case 4: // '\004'
                i++;
                handleAction(0, 96, 0);
                break;

            case 5: // '\005'
                i++;
                handleAction(0, 96, 1);
                break;

            case 6: // '\006'
                placeUnit(pathBuffer[i++] & 0xff, pathBuffer[i++] & 0xff, pathBuffer[i++] & 0xff, pathBuffer[i++] & 0xff, false);
                break;

            case 7: // '\007'
                int j1 = pathBuffer[i++] & 0xff;
                byte byte3 = pathBuffer[i++];
                int j2 = pathBuffer[i++] & 0xff;
                int j3 = pathBuffer[i++] & 0xff;
                int k2 = 0;
                // -1 retargets every slot whose word-3 low byte is below 2. Another negative value
                // -t retargets only slots whose low byte equals t. Word 2 gets the position packed
                // as x<<8|y, e.g. (5, 9) becomes 0x0509.
                if(byte3 == -1)
                {
                    for(int k3 = 0; k3 < playerStats[j1][2]; k3++)
                    {
                        if((platformData[j1][3 + k2] & 0xff) < 2)
                        {
                            platformData[j1][2 + k2] = (short)((j2 << 8 | j3) & 0xffff);
                        }
                        k2 += 8;
                    }

                } else
                if(byte3 < 0)
                {
                    int l3 = -byte3;
                    for(int l4 = 0; l4 < playerStats[j1][2]; l4++)
                    {
                        if((platformData[j1][3 + k2] & 0xff) == l3)
                        {
                            platformData[j1][2 + k2] = (short)((j2 << 8 | j3) & 0xffff);
                        }
                        k2 += 8;
                    }

                } else
                {
                    tickSlot(j1, i << 3);
                }
                break;

            case 8: // '\b'
                byte byte4 = pathBuffer[i++];
                int i4 = pathBuffer[i++] & 0xff;
                byte byte7 = pathBuffer[i++];
                // Writing fields 5 to 7 also sets dirty2.
                if(i4 >= 5 && i4 <= 7)
                {
                    dirty2 = true;
                }
                // -1 writes the field for both players, 0 and 1. The value is a signed byte, so it
                // ranges from -128 to 127.
                if(byte4 == -1)
                {
                    for(int i5 = 0; i5 < 2; i5++)
                    {
                        playerStats[i5][i4] = byte7;
                    }

                } else
                {
                    playerStats[byte4][i4] = byte7;
                }
                break;

            case 9: // '\t'
                int j4 = pathBuffer[i++] & 0xff;
                int j5 = pathBuffer[i++] & 0xff;
                counters[j4] = (byte)j5;
                break;

            // Returns the position just past 126, which is the next entry's opcode. An unknown
            // opcode reads no operand, and the loop moves on to the next byte.
            case 126: // '~'
                return i;
            }
        } while(true);
    }

    /**
     * Offset of entry number i from the script start; 0 gives 0. Disabled entries still count.
     */
    public final int advanceOps(int i)
    {
        int j = 0;
        for(; i > 0; i--)
        {
            j = skipOp(j);
        }

        return j;
    }

    /**
     * Skips one whole entry, enabled or not: the opcode's sign is dropped, the condition operands
     * are stepped over, and findOpEnd passes its actions.
     */
    public final int skipOp(int i)
    {
        int j;
        if((j = pathBuffer[i++]) < 0)
        {
            j = -j;
        }
        switch(j)
        {
        case 2: // '\002'
            i += 2;
            break;

        case 3: // '\003'
            i++;
            break;

        case 4: // '\004'
            i += 5;
            break;

        case 5: // '\005'
        case 6: // '\006'
            i += 3;
            break;

        case 7: // '\007'
            i += 4;
            break;

        case 1: // '\001'
            i += 7;
            break;
        }
        return findOpEnd(i);
    }

    /**
     * Walks one action list by each action's operand count and returns the position after its 126.
     * Bytes that are no known opcode are passed one at a time. The counts must match what
     * executeOps reads, or the walk lands inside an operand.
     */
    public final int findOpEnd(int i)
    {
        do
        {
            switch(pathBuffer[i++])
            {
            default:
                continue;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                i++;
                continue;

            case 6: // '\006'
            case 7: // '\007'
                i += 4;
                continue;

            case 9: // '\t'
            case 0: // '\0'
                i += 2;
                continue;

            case 8: // '\b'
                i += 3;
                continue;

            case 126: // '~'
                return i;
            }
        } while(true);
    }

    /**
     * Holds at most 15 triples, 45 ints in records. Further calls are dropped without notice.
     */
    final void addRecord(int i, int j, int k)
    {
        if(keyState >= 15)
        {
            return;
        } else
        {
            int l = keyState * 3;
            records[l++] = i;
            records[l++] = j;
            records[l] = k;
            keyState++;
            return;
        }
    }

    /**
     * A negative i matches any first field. Returns the third field of the first match, or -1 when
     * there is none, which condition 5 treats as failure.
     */
    final int findRecord(int i, int j)
    {
        for(int l = 0; l < keyState; l++)
        {
            int k = l * 3;
            if((i < 0 || records[k] == i) && records[k + 1] == j)
            {
                return records[k + 2];
            }
        }

        return -1;
    }

    public final boolean show(int i)
    {
        wrapMargin = 5;
        bannerWidth = screenWidth - 10;
        if(i == 0)
        {
            // With 0, closing the box returns to the current ageLevel, since drawTextBox copies
            // homeValue into nextState.
            homeValue = ageLevel;
        }
        wrapText(pendingSelection);
        frame = 0;
        paused2 = true;
        dirty = true;
        return true;
    }

    // Splits the text into lines; '@' followed by a code inserts a value, a title or an arrow.
    final void wrapText(int i)
    {
        String s = (new StringTable(levelId)).get(i);
        int j = 0;
        // The scan stops one before the last character. The final flush takes s up to k + 1, so
        // that character is still included.
        int k = s.length() - 1;
        labels = new String[40];
        // labels[0] holds the title: entry 1 of table 97 for menuType 1, entry 3 otherwise. Body
        // lines start at index 1.
        int l = 3;
        if(menuType == 1)
        {
            l = 1;
        }
        labels[0] = (new StringTable(97)).get(l);
        lineCount = 1;
        int j1 = 0;
        int k1 = 0;
        contentHeight = 0;
        maxLineWidth = 0;
        while(j < k)
        {
            int l1 = j;
            for(; j < k; j++)
            {
                char c = s.charAt(j);
                if(c == '@' || c == ' ')
                {
                    k1++;
                    break;
                }
            }
            if(s.charAt(j++) == '@')
            {
                int i2 = 0;
                int k2;
                switch(s.charAt(j++))
                {
                // '1' to '7' insert levelTimes[0..6], 'B' to 'G' insert itemNames[0..5], 'V'
                // inserts titleText and 'A' an arrow line. Any other character leaves i2 at 0 and
                // only ends the current line.
                case 49: // '1'
                    i2 = -1;
                    break;

                case 50: // '2'
                    i2 = -2;
                    break;

                case 51: // '3'
                    i2 = -3;
                    break;

                case 52: // '4'
                    i2 = -4;
                    break;

                case 53: // '5'
                    i2 = -5;
                    break;

                case 54: // '6'
                    i2 = -6;
                    break;

                case 55: // '7'
                    i2 = -7;
                    break;

                case 65: // 'A'
                    i2 = 8;
                    break;

                case 66: // 'B'
                    i2 = -8;
                    break;

                case 67: // 'C'
                    i2 = -9;
                    break;

                case 68: // 'D'
                    i2 = -10;
                    break;

                case 69: // 'E'
                    i2 = -11;
                    break;

                case 70: // 'F'
                    i2 = -12;
                    break;

                case 71: // 'G'
                    i2 = -13;
                    break;

                case 86: // 'V'
                    i2 = -1000;
                    break;
                }
                if(i2 < 0)
                {
                    int k3;
                    if(i2 == -1000)
                    {
                        labels[lineCount] = titleText;
                    } else
                    if((k3 = -i2) > 7)
                    {
                        labels[lineCount] = "" + itemNames[k3 - 8];
                    } else
                    {
                        labels[lineCount] = "" + levelTimes[k3 - 1];
                    }
                    k2 = measureText(labels[lineCount++]);
                    contentHeight += fontHeight + lineSpacing + 2;
                } else
                if(i2 == 0)
                {
                    // j has passed both '@' and its code, so j - 2 leaves them out of the line.
                    labels[lineCount] = s.substring(j1, j - 2);
                    k2 = measureText(labels[lineCount++]);
                    contentHeight += fontHeight + lineSpacing + 2;
                } else
                {
                    // A null label is drawn as the arrow. 64 is its width, and it reserves 32
                    // pixels plus two text heights.
                    labels[lineCount++] = null;
                    k2 = 64;
                    contentHeight += 32 + lineSpacing + 2 + (fontHeight << 1);
                }
                j1 = j;
                k1 = 0;
                if(maxLineWidth < k2)
                {
                    maxLineWidth = k2;
                }
                continue;
            }
            if(font.substringWidth(s, j1, j - j1) >= bannerWidth - wrapMargin)
            {
                // k1 is still 0 only when no space or '@' ended the scan, so there is no earlier
                // break to wrap at; the line start just moves to j.
                if(k1 < 1)
                {
                    j1 = j;
                    k1 = 0;
                    continue;
                }
                // Emits the text up to the start of the word that overflowed and rewinds j so that
                // word begins the next line.
                labels[lineCount] = s.substring(j1, l1);
                int l2 = measureText(labels[lineCount++]);
                contentHeight += fontHeight + lineSpacing + 2;
                j1 = l1;
                j = l1;
                k1 = 0;
                if(maxLineWidth < l2)
                {
                    maxLineWidth = l2;
                }
                if(j >= k)
                {
                    break;
                }
                continue;
            }
            if(j >= k)
            {
                labels[lineCount] = s.substring(j1, k + 1);
                int i3 = measureText(labels[lineCount++]);
                contentHeight += fontHeight + lineSpacing + 2;
                if(maxLineWidth < i3)
                {
                    maxLineWidth = i3;
                }
                break;
            }
        }
        frameCount = 0;
        // The scroll range is the overflow plus 16 pixels and two text lines. E.g. contentHeight
        // 200, a 160-pixel area and fontHeight 12 give 200 - 160 + 16 + 24 = 80.
        scrollMax = contentHeight - (bottomBar - clipY) + 16 + (fontHeight << 1);
        inputCode = 0;
        inputCode2 = 0;
    }

    public final void refreshLayout()
    {
        inputCode = 0;
        inputCode2 = 0;
        clearArray(labels);
        paused2 = true;
        dirty = true;
        wrapMargin = 0;
        bannerWidth = screenWidth;
    }

    public final void drawTextBox(Graphics graphics)
    {
        // Centres the box in the text area with 8 pixels of padding on each side.
        int i = (screenWidth - maxLineWidth >> 1) - 8;
        int j = (bottomBar - clipY - contentHeight >> 1) + clipY - 8;
        int k = maxLineWidth + 16;
        int l = contentHeight + 24;
        // Taken before clamping, so the title tab stays anchored to the unclamped bottom edge.
        int i1 = j + l - 8;
        if(i < 0)
        {
            i = 0;
        }
        if(k > screenWidth)
        {
            k = screenWidth;
        }
        if(j < clipY)
        {
            j = clipY;
        }
        if(l > bottomBar - clipY)
        {
            l = bottomBar - clipY;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, i, j, k, l);
        int boxX = i;
        i += 2;
        j += 6;
        k -= 4;
        // The inner clip keeps scrolled lines off the frame: 2 pixels in at the sides, 6 at top
        // and bottom.
        l -= 12;
        graphics.setClip(i, j, k, l);
        j += 2;
        for(int j1 = j - frameCount, k1 = 1; k1 < lineCount; k1++)
        {
            if(labels[k1] == null)
            {
                // Arrow marker drawn twice for a thicker outline
                int k2 = j1 + fontHeight;
                int l1 = screenWidth >> 1;
                int i2 = l1 - 32;
                int j2 = i2 + 64;
                int l2 = k2 + 16;
                int i3 = k2 + 32;
                graphics.setColor(0xff0000);
                graphics.drawLine(i2, l2, l1, k2);
                graphics.drawLine(j2, l2, l1, k2);
                graphics.drawLine(i2, l2, l1, i3);
                graphics.drawLine(j2, l2, l1, i3);
                i2++;
                graphics.drawLine(i2, l2, l1, k2);
                graphics.drawLine(j2, l2, l1, k2);
                graphics.drawLine(i2, l2, l1, i3);
                graphics.drawLine(j2, l2, l1, i3);
                j1 = i3;
            } else
            {
                int j3 = screenWidth - measureText(labels[k1]) >> 1;
                // frame - k1 delays each line one frame more than the line above, so the text
                // appears line by line.
                drawFadedText(graphics, labels[k1], j3, j1, frame - k1);
                j1 += fontHeight + lineSpacing + 2;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int k3 = measureText(labels[0]) + 12;
        // Centres the title tab on the box's left edge and keeps it on screen.
        int l3 = boxX - (k3 >> 1);
        int i4 = fontHeight + 12;
        int j4 = i1;
        if(l3 < 0)
        {
            l3 = 0;
        }
        if(j4 + i4 > bottomBar)
        {
            j4 = bottomBar - i4;
        }
        drawFrame(graphics, l3, j4, k3, i4);
        l3 += 6;
        int k4 = j4 + (6 + lineSpacing);
        // Pulsing title colour
        int j5 = (AudioControl.sin((frame << 6) + 512) >> 10) + 128;
        graphics.setColor(0xffffff);
        graphics.drawString(labels[0], l3 + 1, k4 + 1, 20);
        // Red is j5 and green is j5 >> 4, with blue cleared; e.g. j5 = 128 gives 0x800800.
        graphics.setColor(0xffff00 & (j5 << 16 | j5 << 4));
        graphics.drawString(labels[0], l3, k4, 20);
        // Keys are ignored until frame has passed 10, i.e. for the first 11 draws after show.
        if(frame++ > 10)
        {
            switch(inputCode)
            {
            case 3: // '\003'
            case 19: // '\023'
                // Scroll steps of 4 pixels are unbounded here. drawScrollArrows clamps frameCount
                // later in the same call.
                frameCount -= 4;
                break;

            case 9: // '\t'
            case 25: // '\031'
                frameCount += 4;
                break;

            case 6: // '\006'
            case 22: // '\026'
            case 38: // '&'
            case 47: // '/'
                // Clearing both codes consumes the key, so it is not handled again on the next
                // frame.
                nextState = homeValue;
                inputCode = 0;
                inputCode2 = 0;
                break;
            }
        }
        drawScrollArrows(graphics, screenWidth - 6 >> 1, k4);
    }

    public final void drawScrollArrows(Graphics graphics, int i, int j)
    {
        // Clamping runs on every call, before the blink test, so frameCount always ends within 0
        // to scrollMax.
        if(frameCount > scrollMax)
        {
            frameCount = scrollMax;
        }
        if(frameCount < 0)
        {
            frameCount = 0;
        }
        // Arrows are drawn only on odd frameCounter values, so they blink.
        if((frameCounter & 1) == 0)
        {
            return;
        }
        if(scrollMax > 0)
        {
            if(frameCount > 0)
            {
                drawSpriteRegion(graphics, 21, i, clipY + 2, 0, 0, 7, 6, 0, 0);
            }
            if(frameCount < scrollMax)
            {
                drawSpriteRegion(graphics, 21, i, bottomBar - 8, 7, 0, 7, 6, 0, 0);
            }
        }
    }

    final void handleAction(int i, int j, int k)
    {
        // Nothing changes unless setState(2) succeeds.
        if(setState(2))
        {
            menuType = i;
            levelId = j;
            pendingSelection = k;
            if(j == 96)
            {
                clipY = 0;
                wrapMargin = 0;
                bottomBar = screenHeight;
                bannerWidth = screenWidth;
                setMusic(130 + k, false);
                loadSaveData();
                switch(buttonState)
                {
                case 0: // '\0'
                    // Stores both statics as one 16-bit value: 12 << 8 | 45 = 3117.
                    writeSaveValue(31, 2, TILE_SIZE << 8 | FRAME_RATE);
                    ageLevel = 12;
                    actionCode = 1;
                    break;

                case 32: // ' '
                    if(rank < 6)
                    {
                        // rank only rises here, and only when k is 0.
                        if(k == 0 && rank < effectValue + 1)
                        {
                            rank = effectValue + 1;
                        }
                        actionCode = 12;
                    } else
                    {
                        actionCode = 1;
                    }
                    // Weighted score from both players' stats. It can come out negative.
                    int k1 = playerStats[0][90] * 3 + playerStats[1][87] * 124 + playerStats[0][86] * 421 - playerStats[0][87] * 9 - playerStats[1][86] * 12;
                    if(bestScores[effectValue] < k1)
                    {
                        bestScores[effectValue] = k1;
                        // Each best score takes 4 bytes at offset effectValue * 4; e.g.
                        // effectValue 2 writes bytes 8 to 11.
                        writeSaveValue(0 + (effectValue << 2), 4, k1);
                        saveRecord();
                    }
                    ageLevel = 12;
                    break;

                case 16: // '\020'
                    // A retry is counted only when retries equals effectValue. After two retries,
                    // pendingSelection becomes 2 instead.
                    if(k == 0 && retries == effectValue)
                    {
                        if(retries < 2)
                        {
                            retries++;
                            actionCode = 11;
                        } else
                        {
                            pendingSelection = 2;
                            actionCode = 1;
                        }
                    }
                    ageLevel = 4;
                    break;

                case 48: // '0'
                    ageLevel = 4;
                    actionCode = 0;
                    break;
                }
                if(k == 0)
                {
                    // retries and rank share one byte, e.g. retries 1 and rank 3 store 0x13. This
                    // holds only while both stay below 16.
                    writeSaveValue(28, 1, retries << 4 | rank);
                    saveRecord();
                }
            }
        }
    }

    final int measureText(String s)
    {
        // Null labels stand for arrow lines and measure 0.
        if(s == null)
        {
            return 0;
        } else
        {
            return font.stringWidth(s);
        }
    }
}
