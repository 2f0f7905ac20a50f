package FentaTro;

import com.ulysseo.mad.ImageTools;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * Main game screen: runs the state machine, the sprite sheets, key mapping and the settings record.
 */
final class GameBoard extends com.ulysseo.mad.GameScreen implements CommandListener
{

    public FentaTro_2 midlet;
    public int screenWidth;
    public int screenHeight;
    // screen x and y at which the view holds the cursor tile
    public int cursorAnchorX;
    public int cursorAnchorY;
    // tiles drawn per row
    public int viewColumns;
    // rows drawn
    public int viewRows;
    // screen row where the bottom panel starts
    public int tickerY;
    public int tickerHeight;
    public int minimapRows;
    public int lastMessageFrame;
    public boolean leftSoftkeyVisible = false;
    public boolean rightSoftkeyVisible = false;
    public int[] bestScores;
    public String[] scoreCaptions;
    // ticker line: the item's name and description
    public String tickerText;
    public byte difficulty = 0;
    public int lineHeight;
    public int textOffsetY;
    public Font font;
    /**
     * This is a fixed-point factor where 256 means 1, applied only to player 1's deliveries.
     */
    public int aiGatherScale = 256;
    public short resourceTile1;
    public short resourceTile3;
    public short resourceTile2;
    /**
     * Per player, each building takes 4 ints: position, type, health in the low byte with flag
     * bits 28, 30 and 31, and type again.
     */
    public int[][] buildingRecords;
    // per-player job records, 4 shorts each
    public short[][] jobRecords;
    /**
     * This is a 64x64 grid indexed x + (y << 6). The low 12 bits name the occupant: kind in bits
     * 8-9 (256 building, 512 unit, 768 resource), owner in bits 10-11, record index in the low
     * byte. Resource tiles hold the type in bits 0-1 and the amount left in bits 2-6.
     */
    public short[] mapData;
    /**
     * Per player: [2] unit count, [3] the limit checked against [2] + [49], [4] building count,
     * [5..7] the three amounts costs are paid from, [49] queued items.
     */
    public int[][] playerStats;
    public int currentState;
    public int nextState;
    public int stateAttempts;
    public boolean scrolling;
    public int tickerOffset;
    public int gameType;
    public int levelIndex;
    public int textTable;
    public int levelTextTable;
    public int[] shownScores;
    public boolean hintsEnabled = true;
    public int campaignProgress;
    public int tutorialProgress;
    public int frameCount;
    public boolean flushImages;
    public boolean gcPending;
    /**
     * unlockFlags[23 + n] is set to 1 when entry n of the lists in updateBuildings is granted.
     */
    public byte[] unlockFlags;
    public int scrollX;
    public int scrollY;
    public int scrollTargetX;
    public int scrollTargetY;
    // map cell under the cursor, -1 if none
    public int cursorCell;
    public int tickerCell;
    public int cursorTileX;
    public int cursorTileY;
    public int panelItem;
    public String[] menuTexts;
    public int textTitle;
    public int textEntry;
    public int textReturnState;
    public int textLineCount;
    public int textHeight;
    public int textWidth;
    public int textScroll;
    public int textScrollMax;
    // Selection state: 0 idle, 1 placing, 6 something selected
    public int selectionMode;
    public int placingType;
    public int selectionKind;
    public int selectionType;
    public int selectionOffset;
    public int selectionPlayer;
    public int aiAttackMode;
    public int frame;
    public Graphics bufferGraphics;
    public byte[] unitSprites;
    public byte[] imageAnchors;
    public byte[] buildingImageIds;
    public boolean quitRequested = false;
    public byte[] saveData;
    public int keyMapSize;
    public byte[] keyMap;
    public int keyCode;
    public int keyThisFrame;
    public int heldKey;
    public String versionText;
    public int messageTimer;
    public String messageLine1;
    public String messageLine2;
    public int panelTexts;
    public int panelIcons;
    public boolean panelChoosing;
    public boolean panelGrid;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public boolean topBarDirty;
    public int filteredCount;
    public int panelEntryCount;
    public int[] selectionList;
    public int panelCursor;
    public int panelBuilding;
    // three costs per item
    public byte[] costs;
    // 0 units, 1 buildings, 2 research
    public int panelKind;
    public int scriptEventCount;
    public int[] scriptEvents;
    public byte[] levelScript;
    public int[] scriptTimers;
    public int markerX;
    public int markerY;
    public int markerSize;
    public int markerTimer;
    public int cursorDrawX;
    public int cursorDrawY;
    /**
     * The state of nextRandom, reseeded from a level header. Not final; showText saves their current
     * values packed together.
     */
    public static int randomState = 12;
    public static int randomMix = 45;
    BoardLayout loader;
    public int mapResource;
    public byte[] menuData;
    public int currentSheet;
    public int pendingFocus;
    public int previousSheet;
    public int sheetOffset;
    public int itemCount;
    public int focusedItem;
    public int sheetScrollX;
    public int sheetScrollY;
    public boolean aiActive = true;
    public int aiBuildInterval;
    public int aiBuildTimer = 0;
    public int aiBuildListPos;
    public int aiBuildType;
    public int aiAttackMinStrength;
    public int aiAlertDistance;
    public int aiTrainTimer;
    public int aiTrainInterval;
    public int aiIncomeTimer;
    public int aiIncomeInterval;
    public Image[] images;
    public int keyRepeatCount;
    public int lastCode;
    public int savedScrollX;
    public int savedScrollY;
    public int savedCursorTileX;
    public int savedCursorTileY;
    public int musicTrack;
    public boolean pendingLoop;
    // x/y offset pairs used to search around a tile
    public byte[] directionTable;
    /**
     * Per player, each unit takes 8 shorts: position (x << 8 | y), previous position, target, type
     * in the low byte, health in the low byte, work tile, heading in the low byte, then state in
     * bits 0-3, resource type in bits 4-7 and a counter from bit 8.
     */
    public short[][] unitRecords;
    public int musicUnloadStep = 0;
    public byte[] aiBuildList = {11, 2, 10, 1, 12, 2, -1, 11, 3, 12, 5, 6, 1, 7, 1, 5, 1, 10, 1, -1, 11, 5, 12, 5, 8, 1, 7, 1,
            10, 1, 2, 1, -1, 11, 5, 8, 1, 12, 5, 7, 1, 3, 1, 2, 1, 10, 1, 10, 1, -2};

    GameBoard(FentaTro_2 midlet)
    {
        super(midlet, 139, 0);
        this.midlet = midlet;
        System.gc();
        // getAppProperty returns null when the attribute is absent, and StringBuffer then appends
        // "null".
        versionText = (new StringBuffer()).append("V").append(midlet.getAppProperty("MIDlet-Version")).toString();
        com.ulysseo.mad.Resources.init(0);
    }

    public final void pauseGame()
    {
        // Exits the MIDlet (midlet.exit()) only when quitRequested is already set.
        if(quitRequested)
            midlet.exit();
    }

    public final synchronized void resetGame()
    {
        // Ignored during the first 20 frames and while the MIDlet is not running.
        if(frameCount < 20 || !FentaTro_2.started)
            return;
        minimapRows = 0;
        topBarDirty = true;
        AudioControl.repaintAll = true;
        return;
    }

    public final void restartGame()
    {
        if(frameCount < 20 || !FentaTro_2.started)
        {
            return;
        } else
        {
            AudioControl.repaintAll = true;
            // With gcPending set, paint waits for 15000 free bytes before the full repaint.
            releaseImages();
            gcPending = true;
            heldKey = 0;
            return;
        }
    }

    public final void releaseResources()
    {
        canvas.cancel();
    }

    /**
    Initialises the game once at start-up: allocates the game-state arrays, loads the key map, the settings record
    and the screen data, and reads the stored options and best scores.
**/
    public final int initGame()
    {
        System.gc();
        AudioControl.reset();
        keyCode = 0;
        loadKeyMap(127);
        saveData = null;
        // saveData must exist before loadSaveData. When no record is stored yet, these 50 zero
        // bytes become the first record. An existing record replaces the array with whatever
        // length was stored.
        saveData = new byte[50];
        loadSaveData();
        loadTables();
        playerStats = new int[2][91];
        unitRecords = new short[2][208];
        buildingRecords = new int[2][88];
        jobRecords = new short[2][20];
        mapData = new short[4096];
        font = Font.getDefaultFont();
        lineHeight = 12;
        textOffsetY = 0;
        tickerHeight = 12;
        setScreenSize(canvas.getWidth(), canvas.getHeight());
        menuData = com.ulysseo.mad.Resources.load(115);
        nextState = 4;
        currentSheet = 2;
        frameCount = 0;
        bestScores = new int[7];
        shownScores = new int[7];
        scriptTimers = new int[4];
        // Byte 28 packs two option values into its high and low nibble.
        int settings = readSaveValue(28, 1);
        // Example: a stored 0x23 gives tutorialProgress 2 and campaignProgress 3. Each is 0 to 15.
        tutorialProgress = settings >> 4;
        campaignProgress = settings & 0xf;
        // A zero byte means on, so a newly created record starts with hints and sound enabled.
        if(saveData[29] == 0)
            hintsEnabled = true;
        else
            hintsEnabled = false;
        if(saveData[30] == 0)
        {
            AudioControl.soundEnabled = true;
        }
        else
        {
            AudioControl.soundEnabled = false;
        }
        // Best times take four bytes each at offsets 0, 4, ... 24. They fill bytes 0 to 27, just
        // below the option bytes 28 to 30.
        for(int i = 0; i < 7; i++)
            bestScores[i] = readSaveValue(0 + (i << 2), 4);

        tickerOffset = 0;
        return -1;
    }

    /**
    Switches the canvas into full-screen mode, registers this screen as its command listener and starts it.
**/
    public final void startDisplay()
    {
        canvas.reset();
        canvas.setFullScreenMode(true);
        canvas.setCommandListener(this);
        canvas.getWidth();
        canvas.getHeight();
        canvas.schedule(80, 1);
    }

    /**
    Nulls out every entry of a reference array.
**/
    public static final void clearArray(Object aobj[])
    {
        if(aobj == null)
            return;
        for(int i = 0; i < aobj.length; i++)
            aobj[i] = null;
    }

    /**
    Loads the two on-screen message lines from string table 97 (entries 5 and 4) and arms the message timer.
 **/
    public final void loadMessages()
    {
        // lastMessageFrame only moves once 50 frames have passed since it was last set. The lines
        // then show for 20 frames, counted in paint.
        if(frameCount - lastMessageFrame >= 50)
            lastMessageFrame = frameCount;
        messageTimer = 20;
        messageLine1 = null;
        messageLine2 = null;
        StringTable stringtable = new StringTable(97);
        messageLine1 = stringtable.get(5);
        messageLine2 = stringtable.get(4);
    }

    /**
    Requests a music track; it is started from paint() once memory allows.
**/
    public final void setMusic(int track, boolean loop)
    {
        // A request for the track already in musicTrack is ignored, even if that request was
        // dropped or has not started yet.
        if(musicTrack == track)
            return;
        AudioControl.musicPending = true;
        musicTrack = track;
        pendingLoop = loop;
        musicUnloadStep = 0;
    }

    /**
    Maps a raw key code to one of the game's logical key codes through the keyMap table and stores it in
    keyCode, heldKey and keyThisFrame.
**/
    public final void handleKey(int rawKey)
    {
        // Codes above 127 stand for negative key codes.
        if(rawKey > 127)
            rawKey = -(rawKey - 128);
        // Example: 130 becomes -2. With no matching pair keyCode stays 0.
        keyCode = 0;
        for(int entry = 0; entry < keyMapSize; entry++)
            if(rawKey == keyMap[entry << 1])
            {
                keyCode = keyMap[(entry << 1) + 1];
                break;
            }

        // Checked after the table so they override it. The table holds bytes and cannot list codes
        // below -128.
        if(rawKey == -203)
            keyCode = 47;
        if(rawKey == -202)
            keyCode = 38;
        heldKey = keyCode;
        // drawMenuSheet clears keyThisFrame every frame, so control items see a key for one frame
        // only. heldKey stays until it is consumed.
        keyThisFrame = heldKey;
    }

    /**
    Clears all pending key codes.
**/
    public final void resetInput(int i)
    {
        keyCode = 0;
        lastCode = 0;
        heldKey = 0;
        keyThisFrame = 0;
    }

    /**
    Loads a key-code remap table of (raw code, game code) pairs.
**/
    public final void loadKeyMap(int resourceId)
    {
        keyMap = com.ulysseo.mad.Resources.load(resourceId);
        // Two bytes per pair; an odd trailing byte is ignored.
        keyMapSize = keyMap.length >> 1;
    }

    /**
    Treats a command's type as a key code.
**/
    public final void commandAction(Command command, Displayable displayable)
    {
        // Command types go through the same remap table as raw key codes.
        handleKey(command.getCommandType());
    }

    /**
    Reads the settings record from the record store, creating it from the current data if it does not exist.
**/
    public final void loadSaveData()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(".nfo", true);
            if(recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(saveData, 0, saveData.length);
            } else
            {
                // Record IDs start at 1, so this is the first record added. On a
                // RecordStoreException saveData keeps its current contents.
                saveData = recordstore.getRecord(1);
            }
        }
        catch(RecordStoreException recordstoreexception) { }
        finally
        {
            // Closed also when a read or write fails, e.g. on a full store.
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception) { }
        }
    }

    /**
    Writes the settings record to the record store.
**/
    public final void storeSaveData()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(".nfo", true);
            if(recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(saveData, 0, saveData.length);
            } else
            {
                // Overwrites record 1 in place, so this code only ever adds a record to an empty
                // store.
                recordstore.setRecord(1, saveData, 0, saveData.length);
            }
        }
        catch(RecordStoreException recordstoreexception) { }
        finally
        {
            // Closed also when a read or write fails, e.g. on a full store.
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception) { }
        }
    }

    /**
    Reads an N-byte little-endian value from the settings record at the given offset.
**/
    public final int readSaveValue(int offset, int length)
    {
        int value;
        // The loop starts at the highest byte and shifts it up, so saveData[offset] ends as the lowest
        // byte. Example: bytes 0x10, 0x27 with length = 2 give 0x2710 = 10000. Each byte is masked to
        // 0..255; with length = 4 a top byte of 0x80 or more gives a negative int, and length = 0 gives 0.
        for(value = 0; --length >= 0; value |= saveData[offset + length] & 0xff)
            value <<= 8;

        return value;
    }

    /**
    Writes an N-byte little-endian value into the settings record at the given offset; companion to readSaveValue().
**/
    public final void writeSaveValue(int offset, int length, int value)
    {
        // Writes the lowest byte first, matching readSaveValue, so 10000 with length = 2 stores 0x10,
        // 0x27. The shift keeps the sign, so a negative value fills any extra bytes with 0xff.
        for(int rest = value; length > 0; length--)
        {
            saveData[offset++] = (byte)(rest & 0xff);
            rest >>= 8;
        }

    }

    /**
    Draws one frame: repaints everything after a full-repaint request, runs the state machine and the game
    update, draws the message lines and the ticker, and starts pending music.
**/
    public final void paint(Graphics g)
    {
        try
        {
            frameCount++;
            // Set after a full repaint, a restart or a failed frame. The whole frame, including
            // game logic, is skipped until at least 15000 bytes are free.
            if(gcPending)
            {
                // Wait until enough heap is free before drawing again.
                if(Runtime.getRuntime().freeMemory() < 15000L)
                {
                    System.gc();
                    return;
                }
                gcPending = false;
            }
            // A full repaint takes a frame of its own. It clears the screen, drops the images and
            // redraws a background for the current state. It then returns without running the
            // state machine, and gcPending makes the next frame wait for memory first.
            if(AudioControl.repaintAll)
            {
                clipLeft = 0;
                clipTop = 0;
                clipRight = screenWidth;
                clipBottom = screenHeight;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                AudioControl.repaintAll = false;
                releaseImages();
                flushImages = false;
                gcPending = true;
                switch(currentState)
                {
                case 0: // '\0'
                case 10: // '\n'
                case 12: // '\f'
                    break;

                // Forces a fresh entry into the menu state. currentState now differs from nextState,
                // so enterMenuSheet runs again from the next frame, replacing any other pending
                // request.
                case 4: // '\004'
                case 9: // '\t'
                    nextState = 4;
                    currentState = 9;
                    break;

                case 11: // '\013'
                    startLoading(0);
                    frame = 0;
                    break;

                case 1: // '\001'
                    enterMinimap(0);
                    break;

                case 2: // '\002'
                    if(textReturnState == 1)
                        drawMinimap(g);
                    else
                    if(textReturnState == 4 && textTable != 96)
                    {
                        drawFrame(g, 0, 0, screenWidth, screenHeight);
                    } else
                    {
                        drawMap(g);
                    }
                    clipLeft = 0;
                    clipTop = 0;
                    clipRight = screenWidth;
                    clipBottom = screenHeight;
                    break;

                default:
                    drawMap(g);
                    showTopBar(g);
                    break;
                }
                return;
            }
            g.setFont(font);
            // setClip takes a width and height, hence the differences.
            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            if(updateState())
            {
                drawState(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Soft-key icons in the bottom corners.
                if(leftSoftkeyVisible)
                    drawSprite(g, 21, 4, screenHeight - 6, 14, 0, 7, 6, 0, 0);
                if(rightSoftkeyVisible)
                    drawSprite(g, 21, screenWidth - 10, screenHeight - 6, 21, 0, 7, 6, 0, 0);
                switch(currentState)
                {
                case 7: // '\007'
                    runScript();
                    break;

                case 2: // '\002'
                case 4: // '\004'
                case 5: // '\005'
                case 9: // '\t'
                case 10: // '\n'
                case 11: // '\013'
                case 12: // '\f'
                case 13: // '\r'
                case 14: // '\016'
                    break;

                default:
                    updateUnitStates();
                    updateSight();
                    moveIdleUnits();
                    assignJobTargets();
                    advanceJobs();
                    updateAi();
                    updateBuildings();
                    runScript();
                    // The timer only runs down in states that reach this branch; elsewhere the
                    // lines stay pending.
                    if(messageTimer > 0)
                    {
                        // Each line is drawn twice: black shadow, then white text.
                        if(messageLine1 != null)
                        {
                            g.setColor(0);
                            // The black copy sits one pixel right and below the white one.
                            // Line 2 sits one line above line 1.
                            g.drawString(messageLine1, clipLeft + 2, clipBottom - (lineHeight - textOffsetY), Graphics.TOP | Graphics.LEFT);
                            g.setColor(0xffffff);
                            g.drawString(messageLine1, clipLeft + 1, clipBottom - (lineHeight - textOffsetY + 1), Graphics.TOP | Graphics.LEFT);
                        }
                        if(messageLine2 != null)
                        {
                            g.setColor(0);
                            g.drawString(messageLine2, clipLeft + 2, clipBottom - (lineHeight * 2 - textOffsetY), Graphics.TOP | Graphics.LEFT);
                            g.setColor(0xffffff);
                            g.drawString(messageLine2, clipLeft + 1, clipBottom - (lineHeight * 2 - textOffsetY + 1), Graphics.TOP | Graphics.LEFT);
                        }
                        messageTimer--;
                        if(messageTimer == 0)
                        {
                            messageLine1 = null;
                            messageLine2 = null;
                        }
                    }
                    break;
                }
                // && binds tighter than ||. The ticker shows in state 6 with a clip that stops
                // short of the bottom, or in state 7 with a nonzero filteredCount.
                if(clipBottom != screenHeight && currentState == 6 || (currentState == 7 && filteredCount != 0))
                {
                    // Scrolling ticker line; text wider than the strip scrolls by two pixels a frame.
                    int x = 0;
                    int y = tickerY;
                    int w = screenWidth - (19 + x);
                    int textWidth = measureText(tickerText);
                    g.setClip(19 + x, y, w, tickerHeight);
                    g.setColor(0);
                    g.fillRect(19 + x, y, w, tickerHeight);
                    int textX;
                    if(textWidth > w)
                        textX = 19 + x - (tickerOffset++ << 1) % (w + textWidth);
                    else
                        textX = 19 + x - w;
                    g.setColor(0xffffff);
                    g.drawString(tickerText, textX + w, y + textOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                finishState();
            }
            // A request made while sound is off is dropped, not kept for later. A negative
            // musicTrack leaves the request pending without playing.
            if(AudioControl.musicPending)
                if(!AudioControl.soundEnabled)
                    AudioControl.musicPending = false;
                else
                if(musicTrack >= 0)
                    if(Runtime.getRuntime().freeMemory() < 30000L)
                    {
                        // Low on memory: unload audio once instead of starting the track.
                        if(musicUnloadStep == 0)
                        {
                            AudioControl.unload();
                            musicUnloadStep++;
                        }
                    } else
                    if(AudioControl.play(musicTrack, pendingLoop))
                    {
                        // Cleared only when play succeeds; a false result retries on the next
                        // frame, and musicUnloadStep returns to 0 so a later request may unload
                        // again.
                        AudioControl.musicPending = false;
                        musicUnloadStep = 0;
                    }
        }
        catch(Exception _ex)
        {
            flushImages = true;
        }
        // Any exception in this frame frees the images and makes the next frames wait for free
        // memory, as restartGame does.
        if(flushImages)
        {
            releaseImages();
            flushImages = false;
            gcPending = true;
        }
    }

    /**
    Enters the requested state; returns true once it is ready, otherwise retries on the next frame.
**/
    final boolean updateState()
    {
        if(nextState == currentState)
            return true;
        boolean ready = false;
        // Each entry function gets the number of frames spent trying so far, starting at 0, and
        // returns true when ready. A nextState without a case here never becomes current.
        switch(nextState)
        {
        case 1: // '\001'
            ready = enterMinimap(stateAttempts);
            break;

        case 2: // '\002'
            ready = enterTextBox(stateAttempts);
            break;

        case 4: // '\004'
            ready = enterMenuSheet(stateAttempts);
            break;

        case 5: // '\005'
            ready = setupLevel(stateAttempts);
            break;

        case 6: // '\006'
            ready = enterPlay(stateAttempts);
            break;

        case 7: // '\007'
            ready = openPanel(stateAttempts);
            break;

        case 8: // '\b'
            ready = resetClip(stateAttempts);
            break;

        case 9: // '\t'
            ready = enterSheetChange(stateAttempts);
            break;

        case 10: // '\n'
            ready = enterBlankScreen(stateAttempts);
            break;

        case 11: // '\013'
            ready = startLoading(stateAttempts);
            break;

        case 12: // '\f'
            ready = enterScoreScreen(stateAttempts);
            break;
        }
        if(ready)
        {
            currentState = nextState;
            stateAttempts = 0;
            return true;
        } else
        {
            // currentState is 0 while entering, so paint skips drawing and the game update until
            // the entry succeeds.
            currentState = 0;
            stateAttempts++;
            return false;
        }
    }

    final void drawState(Graphics g)
    {
        if(currentState == 0)
            return;
        switch(currentState)
        {
        case 1: // '\001'
            drawMinimap(g);
            break;

        case 2: // '\002'
            drawTextBox(g);
            break;

        case 4: // '\004'
            drawMenuSheet(g);
            break;

        case 5: // '\005'
            startLevel(g);
            break;

        case 6: // '\006'
            drawPlay(g);
            break;

        case 7: // '\007'
            drawPanel(g);
            break;

        case 8: // '\b'
            showTopBar(g);
            break;

        case 9: // '\t'
            drawSheetChange(g);
            break;

        case 10: // '\n'
            drawBlankScreen(g);
            break;

        case 11: // '\013'
            drawLoadingScreen(g);
            break;

        case 12: // '\f'
            drawScoreBars(g);
            break;
        }
    }

    /**
    Leaves the current state when another one has been requested.
**/
    final void finishState()
    {
        // Runs at the end of the frame in which a new state was requested. The old state's exit
        // work happens once, before updateState starts the new entry on the next frame.
        if(currentState == nextState)
            return;
        switch(currentState)
        {
        case 1: // '\001'
            leaveMinimap();
            break;

        case 2: // '\002'
            leaveTextBox();
            break;

        case 4: // '\004'
            leaveMenuSheet();
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 8: // '\b'
        case 9: // '\t'
        default:
            break;

        case 7: // '\007'
            closePanel();
            break;

        case 10: // '\n'
            leaveBlankScreen();
            break;

        case 11: // '\013'
            finishLoading();
            break;

        case 12: // '\f'
            leaveScoreScreen();
            break;
        }
    }

    final boolean setState(int state)
    {
        // While a request is still pending, states 8 and 7 are refused, and they are also refused
        // from state 1. Any other state replaces a pending request. The result tells whether the
        // request was taken.
        if(nextState != currentState && state == 8)
            return false;
        if(nextState != currentState && state == 7)
            return false;
        if((state == 7 || state == 8) && currentState == 1)
            return false;
        else
        {
            nextState = state;
            return true;
        }
    }

    /**
    Sets up the menu sheet on the first call: restores the last selection, chooses the soft-key icons and the
    music, and writes the current option values into the menu items.
**/
    public final boolean enterMenuSheet(int attempt)
    {
        // Runs on every entry attempt, so images are dropped and the menu is rebuilt each time
        // with a full-screen clip.
        releaseImages();
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        messageTimer = 0;
        buildMenu();
        switch(attempt)
        {
        // The first attempt does the setup and returns false, so the menu becomes current on the
        // second frame, when attempt is 1.
        case 0: // '\0'
            int offset;
            if(pendingFocus >= 0)
                menuData[sheetOffset + 0] = (byte)pendingFocus;
            leftSoftkeyVisible = true;
            rightSoftkeyVisible = true;
            switch(currentSheet)
            {
            case 0: // '\0'
            case 10: // '\n'
                setMusic(129, true);
                break;

            // Plays the menu track, then falls through to hide both soft-key icons.
            case 3: // '\003'
                setMusic(129, true);
                // fall through
            case 2: // '\002'
            case 4: // '\004'
            case 5: // '\005'
                leftSoftkeyVisible = false;
                rightSoftkeyVisible = false;
                break;

            case 6: // '\006'
                leftSoftkeyVisible = true;
                rightSoftkeyVisible = false;
                break;

            default:
                break;

            case 7: // '\007'
                // Item data starts at byte 9 of its record, as drawMenuSheet reads it. Hints
                // stores 1 when enabled, sound 1 when disabled.
                offset = itemOffset(4) + 9;
                menuData[offset + 2] = (byte)(hintsEnabled ? 1 : 0);
                offset = itemOffset(5) + 9;
                menuData[offset + 2] = (byte)(!AudioControl.soundEnabled ? 1 : 0);
                break;

            case 8: // '\b'
                offset = itemOffset(5) + 9;
                menuData[offset + 2] = (byte)pendingFocus;
                break;

            case 11: // '\013'
                offset = itemOffset(4) + 9;
                // Writes tutorialProgress + 1 and tutorialProgress into bytes 10 and 11 of the item; the campaignProgress case
                // does the same with campaignProgress.
                menuData[offset + 1] = (byte)(tutorialProgress + 1);
                menuData[offset + 2] = (byte)tutorialProgress;
                setMusic(129, true);
                break;

            case 12: // '\f'
                offset = itemOffset(4) + 9;
                menuData[offset + 1] = (byte)(campaignProgress + 1);
                menuData[offset + 2] = (byte)campaignProgress;
                setMusic(129, true);
                break;
            }
            return false;

        case 1: // '\001'
            return true;
        }
        return true;
    }

    public final void leaveMenuSheet()
    {
        clearArray(menuTexts);
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
    }

    // Draws the active sheet: walks its item records, places each visible item relative to its parent or the
    // scrolled view, keeps the focused item on screen, and runs the timed, key-triggered and clip items.
    public final void drawMenuSheet(Graphics g)
    {
        // Falls back to the first item record when focusedItem is not reached.
        int focusItem = sheetOffset + 6;
        // + binds before >>, so sheetScrollX moves halfway to the sheet's scroll target each frame. From 0
        // toward 40 it goes 20, 30, 35, 37, 38, 39 and then stays within one pixel of it.
        int newScrollX = sheetScrollX + menuData[sheetOffset + 4] >> 1;
        int newScrollY = sheetScrollY + menuData[sheetOffset + 5] >> 1;
        sheetScrollX = newScrollX;
        sheetScrollY = newScrollY;
        int item = sheetOffset + 6;
        int itemX = 0;
        int itemY = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        for(int index = 0; index < itemCount; index++)
        {
            if(index == focusedItem)
                focusItem = item;
            byte flags;
            // Items without bit 0x20 are skipped. Bit 0x40 marks a placed and drawn item;
            // otherwise byte 8 picks a control action.
            if(((flags = menuData[item + 0]) & 0x20) == 0)
            {
                item = nextItem(item);
                continue;
            }
            int width;
            int height;
            if((flags & 0x40) != 0)
            {
                byte link;
                // The low seven bits of byte 1 index the parent item. With 127 there is no parent,
                // and itemX, itemY carry over from the previously placed item, or 0, 0 for the first.
                if(((link = menuData[item + 1]) & 0x7f) != 127)
                {
                    int parent = itemOffset(link & 0x7f);
                    itemX = menuData[parent + 4];
                    itemY = menuData[parent + 5];
                }
                width = menuData[item + 6] & 0xff;
                height = menuData[item + 7] & 0xff;
                byte angle = menuData[item + 2];
                int radius = menuData[item + 3] & 0xff;
                // With the high bit of byte 1 set, byte 2 is a horizontal offset. The value -1
                // instead places the item an eighth of the screen height below the centre, before
                // anchoring.
                if((link & 0xffffff80) != 0)
                {
                    if(angle == -1)
                        itemY = -(screenHeight >> 3);
                    else
                    {
                        itemX += angle;
                        itemY = -4;
                    }
                } else
                {
                    // Otherwise byte 3, 0 to 255, is a radius and byte 2 an angle. The >> 16 drops
                    // the 16 fraction bits of the sin and cos results.
                    itemX += (radius * AudioControl.sin(angle << 3)) >> 16;
                    itemY += (radius * AudioControl.cos(angle << 3)) >> 16;
                }
                // Item coordinates have their origin at the screen centre with y pointing up. Bit
                // 0x04 of byte 0 keeps the item fixed while the sheet scrolls.
                int screenX = itemX + (screenWidth >> 1);
                int screenY = (screenHeight >> 1) - itemY;
                if((flags & 4) == 0)
                {
                    screenX -= newScrollX;
                    screenY += newScrollY;
                }
                byte layout = menuData[item + 8];
                // In byte 8, 0x10 puts the left edge at the point, 0x20 the right edge, and
                // neither centres it. 0x40 puts the top at the point, 0x80 centres it a quarter
                // down the screen, and neither centres it. Example: width 40 centred at x 88
                // starts at 68.
                if((layout & 0x10) == 0)
                    if((layout & 0x20) == 0)
                        screenX -= width >> 1;
                    else
                        screenX -= width;
                if((layout & 0x40) == 0)
                    if((layout & 0xffffff80) == 0)
                        screenY -= height >> 1;
                    else
                        screenY = (screenHeight >> 2) - (height >> 1);
                // When the focused item leaves the clip rectangle, the scroll target moves by the
                // overhang and sheetScrollX and sheetScrollY ease toward it. The target is a byte and wraps
                // outside -128..127.
                if(index == focusedItem)
                {
                    if(screenX < clipLeft)
                        menuData[sheetOffset + 4] -= clipLeft - screenX;
                    if(screenY < clipTop)
                        menuData[sheetOffset + 5] += clipTop - screenY;
                    if(screenX + width > clipRight)
                        menuData[sheetOffset + 4] += (screenX + width) - clipRight;
                    if(screenY + height > clipBottom)
                        menuData[sheetOffset + 5] -= (screenY + height) - clipBottom;
                }
                // Bit 0x10 of byte 0 pushes the item back inside the screen and shifts its stored
                // offset along.
                if((flags & 0x10) != 0)
                {
                    if(screenX < 0)
                    {
                        itemX -= screenX;
                        screenX = 0;
                    }
                    if(screenY < 0)
                    {
                        itemY += screenY;
                        screenY = 0;
                    }
                    if(screenX + width > screenWidth)
                    {
                        itemX += screenX - screenWidth;
                        screenX = screenWidth - width;
                    }
                    if(screenY + height > screenHeight)
                    {
                        itemY -= screenY - screenHeight;
                        screenY = screenHeight - height;
                    }
                }
                // Stored in centre-origin coordinates before scrolling and anchoring. Children
                // read these bytes as their parent offset, so a parent earlier in the list passes
                // on this frame's position and a later one last frame's. Values outside -128..127
                // wrap in the byte.
                menuData[item + 4] = (byte)itemX;
                menuData[item + 5] = (byte)itemY;
                switch(layout & 0xf)
                {
                case 0: // '\0'
                    drawLabel(g, screenX, screenY, item, index);
                    break;

                case 3: // '\003'
                    drawImage(g, 10 + menuData[item + 9], screenX, screenY, 0);
                    break;

                case 2: // '\002'
                    drawButton(g, screenX, screenY, item, index);
                    break;

                default:
                    break;

                case 6: // '\006'
                    drawFrame(g, 0, 0, screenWidth, screenHeight);
                    break;

                case 7: // '\007'
                    g.setColor(menuData[item + 9] & 0xff, menuData[item + 9 + 1] & 0xff, menuData[item + 9 + 2] & 0xff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
            } else
            {
                switch(menuData[item + 8])
                {
                default:
                    break;

                case 4: // '\004'
                    // Fires on every frame once frame exceeds byte 9.
                    if(frame > menuData[item + 9])
                        executeCommand(item, 0);
                    break;

                case 5: // '\005'
                    // Reads keyThisFrame, so one key press triggers it on one frame only.
                    if(keyThisFrame == 38 || keyThisFrame == 22 || keyThisFrame == 6)
                        executeCommand(item, 0);
                    break;

                case 10: // '\n'
                    // Clip rectangle given in percent of the screen.
                    clipLeft = screenWidth * menuData[item + 9] / 100;
                    clipTop = screenHeight * menuData[item + 9 + 1] / 100;
                    clipRight = screenWidth * menuData[item + 9 + 2] / 100;
                    clipBottom = screenHeight * menuData[item + 9 + 3] / 100;
                    // Example: 10, 20, 90, 80 on a 176x208 screen gives edges 17, 41, 158, 166.
                    // This clip also bounds later items, focus scrolling and the next frame's clip
                    // in paint.
                    g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    break;
                }
            }
            item = nextItem(item);
        }

        moveSelection(focusItem);
        // Key code 22 is consumed here. keyThisFrame is always cleared, so each key is seen for one
        // frame.
        if(heldKey == 22)
            heldKey = 0;
        keyThisFrame = 0;
        frame++;
    }

    /**
    Finds sheet currentSheet in the menu sheets: each sheet is a 6-byte header (focused item, item
    count, back item, 0, scroll x, scroll y) and then its items of 16 bytes each. Loads the menu
    texts (string table 63) again, since the text box and the build panel reuse menuTexts.
**/
    public final void buildMenu()
    {
        sheetOffset = 0;
        for(int sheet = 0; sheet < currentSheet; sheet++)
            sheetOffset += 6 + (menuData[sheetOffset + 1] << 4);
        itemCount = menuData[sheetOffset + 1];
        focusedItem = menuData[sheetOffset + 0];
        frame = 0;
        StringTable stringtable = new StringTable(63);
        menuTexts = new String[stringtable.size()];
        for(int i = 0; i < menuTexts.length; i++)
            menuTexts[i] = stringtable.get(i);
    }

    public final int itemOffset(int index)
    {
        return sheetOffset + 6 + (index << 4);
    }

    public final int nextItem(int item)
    {
        return item + 16;
    }

    /**
    Draws an item's text centred in its box. Byte 9 is the text; an item with a value count in
    byte 10 adds the text of its value (byte 11): text byte 14 + value, or value + 1 when byte 14
    is -1.
**/
    public final void drawLabel(Graphics g, int x, int y, int item, int index)
    {
        String s = menuTexts[menuData[item + 9]];
        if(menuData[item + 10] > 0)
            if(menuData[item + 14] == -1)
                s = s + " " + (menuData[item + 11] + 1);
            else
                s = s + " " + menuTexts[menuData[item + 14] + menuData[item + 11]];
        g.setColor(index == focusedItem ? 0 : 0xffffff);
        g.drawString(s, x + (menuData[item + 6] & 0xff) / 2, y + ((menuData[item + 7] & 0xff) - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
    Draws a button: a box, light while it has the focus, and its text.
**/
    public final void drawButton(Graphics g, int x, int y, int item, int index)
    {
        int w = menuData[item + 6] & 0xff;
        int h = menuData[item + 7] & 0xff;
        g.setColor(index == focusedItem ? 0xffffff : 0x6b6b52);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        drawLabel(g, x, y, item, index);
    }

    /**
    Menu keys: up and down move the focus over the sheet's buttons, left and right change the
    focused button's value, fire runs its command and back runs the sheet's back item.
**/
    public final void moveSelection(int focusItem)
    {
        int step = 0;
        switch(keyThisFrame)
        {
        case 3: // '\003'
        case 19: // '\023'
            step = -1;
            break;

        case 9: // '\t'
        case 25: // '\031'
            step = 1;
            break;

        case 5: // '\005'
        case 21: // '\025'
            if(menuData[focusItem + 11] > 0)
                menuData[focusItem + 11]--;
            return;

        case 7: // '\007'
        case 23: // '\027'
            if(menuData[focusItem + 11] < menuData[focusItem + 10] - 1)
                menuData[focusItem + 11]++;
            return;

        case 6: // '\006'
        case 22: // '\026'
        case 38: // '&'
            // Only a focused button runs; a sheet without buttons fires through its key item.
            if((menuData[focusItem + 0] & 0x60) == 0x60 && (menuData[focusItem + 8] & 0xf) == 2)
                executeCommand(focusItem, 0);
            return;

        case 47: // '/'
            if(menuData[sheetOffset + 2] != 127)
                executeCommand(itemOffset(menuData[sheetOffset + 2]), 0);
            return;

        default:
            return;
        }
        for(int n = 0, k = focusedItem; n < itemCount; n++)
        {
            k = (k + step + itemCount) % itemCount;
            int o = itemOffset(k);
            if((menuData[o + 0] & 0x60) == 0x60 && (menuData[o + 8] & 0xf) == 2)
            {
                focusedItem = k;
                menuData[sheetOffset + 0] = (byte)k;
                return;
            }
        }
    }

    /**
    Runs an item's command, byte 12, with its argument in byte 13 and its value in byte 11:
    1 go to sheet, 2 start a game of type arg, 3 text box of table arg, 4 resume the game,
    5 quit, 6 keep the options and go back, 7 go back to the sheet this one was opened from.
**/
    public final void executeCommand(int item, int j)
    {
        int arg = menuData[item + 13];
        int value = menuData[item + 11];
        switch(menuData[item + 12])
        {
        case 1: // '\001'
            previousSheet = currentSheet;
            currentSheet = arg;
            pendingFocus = -1;
            setState(9);
            break;

        case 2: // '\002'
            gameType = arg;
            if(arg == 0)
                difficulty = (byte)value;
            else
                levelIndex = value;
            pendingFocus = -1;
            setState(5);
            break;

        case 3: // '\003'
            // The texts show the best campaign scores as @1 to @7.
            System.arraycopy(bestScores, 0, shownScores, 0, 7);
            showText(0, arg, value);
            break;

        case 4: // '\004'
            setState(6);
            break;

        case 5: // '\005'
            quitRequested = true;
            break;

        case 6: // '\006'
            // Hints are on at value 1, sound is off at value 1; the record stores 0 for on.
            hintsEnabled = menuData[itemOffset(4) + 11] == 1;
            AudioControl.soundEnabled = menuData[itemOffset(5) + 11] == 0;
            saveData[29] = (byte)(hintsEnabled ? 0 : 1);
            saveData[30] = (byte)(AudioControl.soundEnabled ? 0 : 1);
            storeSaveData();
            if(AudioControl.soundEnabled)
                musicTrack = -1;
            else
                AudioControl.stop();
            // fall through

        case 7: // '\007'
            currentSheet = previousSheet;
            pendingFocus = -1;
            setState(9);
            break;
        }
    }

    // State 9 passes straight back into state 4, so a new sheet is set up by enterMenuSheet.
    public final boolean enterSheetChange(int i)
    {
        return true;
    }

    public final void drawSheetChange(Graphics g)
    {
        nextState = 4;
    }

    // State 10: a blank screen that fire or back leaves for the menu.
    public final boolean enterBlankScreen(int i)
    {
        return true;
    }

    public final void drawBlankScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(keyThisFrame == 6 || keyThisFrame == 22 || keyThisFrame == 38 || keyThisFrame == 47)
            nextState = 4;
        keyThisFrame = 0;
    }

    public final void leaveBlankScreen()
    {
    }

    /**
    Enters the loading screen: the worker that lays out the level (kept when it already ran) and
    its caption, entry 0 of string table 97.
**/
    public final boolean startLoading(int i)
    {
        if(loader == null)
            loader = new BoardLayout(this);
        frame = 0;
        messageLine1 = new StringTable(97).get(0);
        return true;
    }

    public final void finishLoading()
    {
        loader = null;
    }

    /**
    Enters the score screen; its captions (string table 97, entries 7 to 12) are the scoreCaptions
    that texts show as @B to @G.
**/
    public final boolean enterScoreScreen(int i)
    {
        StringTable stringtable = new StringTable(97);
        scoreCaptions = new String[6];
        for(int n = 0; n < 6; n++)
            scoreCaptions[n] = stringtable.get(7 + n);
        clipLeft = 0;
        clipTop = 0;
        clipRight = screenWidth;
        clipBottom = screenHeight;
        heldKey = 0;
        keyThisFrame = 0;
        return true;
    }

    /**
    The score screen: one pair of bars a score input (units made and lost, buildings made and
    lost, deliveries), the player's in white over the computer's in red. Fire or back returns to
    the menu sheet the end of the level chose.
**/
    public final void drawScoreBars(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int max = 1;
        for(int p = 0; p < 2; p++)
            for(int i = 86; i <= 90; i++)
                if(playerStats[p][i] > max)
                    max = playerStats[p][i];
        int w = screenWidth - 20;
        int y = (screenHeight - 5 * 3 * lineHeight) >> 1;
        for(int i = 0; i < 5; i++)
        {
            g.setColor(0xffffff);
            g.drawString(scoreCaptions[i], 10, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight + 1;
            g.fillRect(10, y, playerStats[0][86 + i] * w / max, 4);
            g.setColor(0xff0000);
            g.fillRect(10, y + 5, playerStats[1][86 + i] * w / max, 4);
            y += 2 * lineHeight - 1;
        }
        if(keyThisFrame == 6 || keyThisFrame == 22 || keyThisFrame == 38 || keyThisFrame == 47)
        {
            nextState = 4;
            pendingFocus = -1;
        }
        heldKey = 0;
        keyThisFrame = 0;
    }

    public final void leaveScoreScreen()
    {
        clipLeft = 0;
        clipTop = 0;
        clipRight = screenWidth;
        clipBottom = screenHeight;
    }

    /**
    The computer player starts each level with nothing chosen to build.
**/
    public final void initAi()
    {
        aiBuildType = -1;
    }

    /**
    Lays out the skirmish board (game type 0), which has no map resource: each player's base in
    an opposite corner with two workers, and fields of wood, stone and gold from the random
    sequence, near both bases and over the map.
**/
    public final void buildMap()
    {
        if(gameType != 0)
            return;
        for(int p = 0; p < 2; p++)
        {
            int x = 12 + p * 38;
            addBuilding(p, 9, x, x, 255, false);
            placeUnit(p, 0, x + 2, x, false);
            placeUnit(p, 0, x, x + 2, false);
            for(int i = 0; i < 24; i++)
            {
                int tx = x - 8 + (nextRandom() & 15);
                int ty = x - 8 + (nextRandom() & 15);
                if((mapData[tx + (ty << 6)] & 0xfff) == 0 && (tx - x) * (tx - x) + (ty - x) * (ty - x) > 8)
                    setTile(1 + i % 3, tx, ty, 31);
            }
        }
        for(int i = 0; i < 150; i++)
        {
            int cell = (nextRandom() << 4 ^ nextRandom()) & 0xfff;
            if((mapData[cell] & 0xfff) == 0)
                setTile(1 + i % 3, cell & 63, cell >> 6, 31);
        }
        cursorTileX = 12;
        cursorTileY = 12;
        topBarDirty = true;
        updateCamera();
    }



    public final void drawLoadingScreen(Graphics g) {
        int yOffset = 0;
        int textY = (screenHeight >> 1) - 10;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, 0, 0, screenWidth, screenHeight);
        g.setColor(7039826);
        g.drawString(messageLine1, 14, textY + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(messageLine1, 13, textY, Graphics.TOP | Graphics.LEFT);
        int barY = textY + (lineHeight + 3);
        g.setColor(7039826);
        g.fillRect(11, barY + 2, screenWidth - 21, 10);
        g.setColor(0);
        g.fillRect(10, barY + 1, screenWidth - 21, 10);
        g.setColor(16777215);
        g.fillRect(8, barY, screenWidth - 21, 9);
        // With a 240-pixel screen barWidth is 217, and progress 128 fills 217 * 128 >> 8 = 108
        // pixels.
        int barWidth = screenWidth - 23;
        // progress runs from 0 to 256
        int filledWidth = loader.progress * barWidth >> 8;
        int col = 128;
        int gradientHeight = 7;
        barY++;
        // Four passes, each one pixel lower and two shorter (7, 5, 3, 1), with col rising 128,
        // 168, 208, 248 so it never exceeds 255 and stays inside its color byte.
        for (int row = 0; row < 4; row++) {
            g.setColor(col << 16 | col << 8);
            g.fillRect(9, barY, filledWidth, gradientHeight);
            g.setColor(col << 16);
            g.fillRect(9 + filledWidth, barY, barWidth - filledWidth, gradientHeight);
            gradientHeight -= 2;
            col += 40;
            barY++;
        }
        // The loader is started only while frame is 0; later frames redraw the bar
        // and poll loader.done.
        if (frame == 0) {
            loader.run();
        }
        if (loader.done) {
            setState(6);
        }
        frame++;
    }

    /**
     * Returns 0 to 255. The state is static, so every board shares one sequence, starting from 12
     * and 45 unless a level header reseeds it (loadLevel).
     */
    static final int nextRandom() {
        randomState += randomMix;
        randomState += (randomMix & 0xff) >> 2;
        randomMix ^= randomState;
        randomMix += (randomState & 0xff) >> 1;
        return randomState & 0xff;
    }

    /**
     * The index is (x + 64y) & 0xfff, so the map is 64 by 64 and out-of-range coordinates wrap;
     * e.g. (3, 2) is index 131. The top four flag bits survive and the low 12 bits are rewritten
     * from 0x300, tileType's low byte and amount.
     */
    public final void setTile(int tileType, int x, int y, int amount) {
        mapData[x + (y << 6) & 0xfff] &= 0xf000;
        // Capping amount at 31 keeps amount << 2 (at most 124) below the 0x300 type bits.
        if (amount > 31) {
            amount = 31;
        }
        mapData[x + (y << 6) & 0xfff] |= 0x300 | tileType & 0xff | amount << 2;
    }

    /**
     * Converts the screen cursor into tile coordinates and centers the minimap on that tile.
     * scrollTargetY is doubled because tiles are half as tall as wide, and the result uses drawMinimapTile's
     * projection without its 120 offset. Example: worldX 64 and worldY 128 give tile (6, 2), so
     * scrollX is 8 and scrollY is 8.
     */
    public final boolean enterMinimap(int attempt) {
        clipLeft = 0;
        clipRight = screenWidth;
        clipTop = 0;
        clipBottom = screenHeight;
        savedScrollX = scrollX;
        savedScrollY = scrollY;
        savedCursorTileX = cursorTileX;
        savedCursorTileY = cursorTileY;
        minimapRows = 0;
        int worldX = scrollTargetX + cursorAnchorX;
        int worldY = (scrollTargetY << 1) + cursorAnchorY;
        int tileX = worldX + worldY >> 5;
        int tileY = worldY - worldX >> 5;
        scrollX = tileX - tileY << 1;
        scrollY = tileX + tileY;
        messageTimer = 0;
        heldKey = 0;
        return true;
    }

    /**
     * Restores the view saved by enterMinimap or by the closing keys in drawMinimap, and clears key
     * state.
     */
    public final void leaveMinimap() {
        scrollX = savedScrollX;
        scrollY = savedScrollY;
        cursorTileX = savedCursorTileX;
        cursorTileY = savedCursorTileY;
        keyThisFrame = 0;
        heldKey = 0;
    }

    public final void drawMinimap(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3276704);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int centerY = screenHeight >> 1;
        Image offScreenBuffer;
        if ((offScreenBuffer = createBuffer(20, 240, 120, 3276704)) == null) {
            return;
        }
        // At 16 rows per frame the 64-row map takes four frames, and unit refresh starts only
        // after that.
        if (minimapRows < 64) {
            // build the minimap progressively, up to 16 rows per frame
            for (int rowStep = 0; rowStep < 16 && minimapRows < 64; rowStep++) {
                for (int col = 0; col < 64; col++) {
                    drawMinimapTile(this.bufferGraphics, col, minimapRows);
                }
                minimapRows++;
            }
        } else {
            // Once the minimap is complete only changed tiles are repainted. Each unit takes eight
            // shorts: index 0 holds x << 8 | y, index 1 the previous position, and a nonzero high
            // nibble of index 6 suppresses the moved-unit redraw. The modulo below is reached only
            // when levelTextTable is above zero.
            for (int player = 0; player < 2; player++) {
                int offset = 0;
                int units = playerStats[player][2];
                int unit = 0;
                while (unit < units) {
                    short position;
                    int x = (position = unitRecords[player][offset + 0]) >>> 8;
                    int y = position & 0xff;
                    short previous;
                    int previousX = (previous = unitRecords[player][offset + 1]) >>> 8;
                    int previousY = previous & 0xff;
                    int flags = unitRecords[player][offset + 6] & 0xf0;
                    // redraw moved units, plus one unit per frame; hidden tiles stay untouched
                    if (((previousX != x || previousY != y) && flags == 0 || unit == frameCount % units) && (mapData[x + (y << 6)] & 0x8000) == 0) {
                        drawMinimapTile(this.bufferGraphics, previousX, previousY);
                        drawMinimapTile(this.bufferGraphics, x, y);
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
                    int buildingX = (building = buildingRecords[player][buildingIndex + 0]) >>> 8;
                    drawMinimapTile(this.bufferGraphics, buildingX, building & 0xff);
                }
            }
        }
        // Subtracting 120 cancels the offset added in drawMinimapTile, so a tile at buffer column scrollX
        // + 120 lands on the screen center.
        int imageX = centerX - scrollX - 120;
        int imageY = centerY - scrollY;
        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        g.drawImage(offScreenBuffer, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        // pulse the cursor frame in the sequence 0, 1, 2, 1
        if ((frameCount & 3) >= 2) {
            frame = 4 - (frameCount & 3);
        } else {
            frame = frameCount & 3;
        }
        // The frame spans the play view's columns but only half its rows, each side grown by
        // frame.
        int halfWidth = (viewColumns >> 1) + frame;
        int halfHeight = (viewRows >> 2) + frame;
        int cornerLength = viewColumns / 3 + 1;
        int left = centerX - halfWidth;
        int top = centerY - halfHeight;
        int right = centerX + halfWidth;
        int bottom = centerY + halfHeight;
        g.drawLine(right, bottom, right - cornerLength, bottom);
        g.drawLine(right, bottom, right, bottom - cornerLength);
        g.drawLine(left, top, left + cornerLength, top);
        g.drawLine(left, top, left, top + cornerLength);
        g.drawLine(right, top, right - cornerLength, top);
        g.drawLine(right, top, right, top + cornerLength);
        g.drawLine(left, bottom, left + cornerLength, bottom);
        g.drawLine(left, bottom, left, bottom - cornerLength);
        // Input is ignored until ten minimap rows are built. Once the same heldKey has been seen
        // five frames running, the held heldKey drives the switch instead of keyThisFrame, so a
        // held key repeats the move.
        if (minimapRows >= 10) {
            int direction = this.keyThisFrame;
            if (heldKey == 0) {
                return;
            }
            if (heldKey == lastCode) {
                this.keyRepeatCount++;
                if (this.keyRepeatCount >= 5) {
                    direction = heldKey;
                }
            } else {
                this.keyRepeatCount = 0;
                lastCode = heldKey;
            }
            // high nibble: horizontal move (0xf0 left, 0x10 right); low nibble: vertical (0xf up, 0x1 down)
            switch (direction) {
                // These keys copy the current minimap view into the saved view and fall through,
                // so leaveMinimap returns to the spot chosen here; key 47 skips the copy, so closing
                // with it returns to the view saved by enterMinimap.
                case 1:
                case 6:
                case 22:
                case 38:
                    savedScrollX = scrollX;
                    savedScrollY = scrollY;
                    savedCursorTileX = cursorTileX;
                    savedCursorTileY = cursorTileY;
                case 47:
                    clipTop = 0;
                    clipBottom = screenHeight;
                    flushImages = true;
                    nextState = 8;
                    updateCamera();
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
            // vertical step moves one tile along both, matching drawMinimapTile's projection; cursorTileX and
            // cursorTileY change accordingly. scrollX moves left only while above -119 and right only
            // while below 119, scrollY up only while above 0 and down only while below 119, so
            // each can pass its bound by less than one step (4 or 2 pixels).
            if ((direction & 0xf0) == 240) {
                if (scrollX > -119) {
                    scrollX -= 4;
                    cursorTileX--;
                    cursorTileY++;
                }
            } else if ((direction & 0xf0) == 16 && scrollX < 119) {
                scrollX += 4;
                cursorTileX++;
                cursorTileY--;
            }
            if ((direction & 0xf) == 15) {
                if (scrollY > 0) {
                    scrollY -= 2;
                    cursorTileX--;
                    cursorTileY--;
                    return;
                }
            } else if ((direction & 0xf) == 1 && scrollY < 119) {
                scrollY += 2;
                cursorTileX++;
                cursorTileY++;
            }
        }
    }

    /**
     * Plots one map tile as a five-pixel cross in the 240 by 120 minimap buffer, at tx = 2x - 2y +
     * 120 and ty = x + y. Example: tile (10, 4) lands at (132, 14). Near the edges part of the
     * cross falls outside the clip.
     */
    public final void drawMinimapTile(Graphics g, int x, int y) {
        int topColor = 0;
        int centerColor = 0;
        int leftColor = 0;
        int rightColor = 0;
        int bottomColor = 0;
        short tile = mapData[x + (y << 6) & 0xfff];
        g.setClip(0, 0, 240, 120);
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
                        topColor = 7762180;
                        centerColor = 7762180;
                        leftColor = 7762180;
                        rightColor = 7762180;
                        bottomColor = 7762180;
                        break;
                    }
                    topColor = 16445976;
                    centerColor = 16445976;
                    leftColor = 16445976;
                    rightColor = 16445976;
                    bottomColor = 16445976;
                    break;
                case 256:
                    if (owner == 0) {
                        topColor = 128;
                        centerColor = 128;
                        leftColor = 128;
                        rightColor = 128;
                        bottomColor = 128;
                        g.setColor(128);
                        g.fillRect(tx + 1, ty, 1, 1);
                        g.setColor(128);
                        g.fillRect(tx - 1, ty, 1, 1);
                        break;
                    }
                    topColor = 15728640;
                    centerColor = 15728640;
                    leftColor = 15728640;
                    rightColor = 15728640;
                    bottomColor = 15728640;
                    break;
                case 512:
                    // Tiles of type 0x200 leave their pixels untouched until all 64 rows are
                    // built.
                    if (minimapRows < 64) {
                        return;
                    }
                    rightColor = 2121728;
                    leftColor = 2121728;
                    bottomColor = 2121728;
                    if (owner == 0) {
                        topColor = 15790320;
                        centerColor = 128;
                        break;
                    }
                    topColor = 15790320;
                    centerColor = 15728640;
                    break;
                case 768:
                    {
                        int terrain;
                        // terrain is the low two bits of the tileType written by setTile.
                        if ((terrain = tile & 3) == 0) {
                            topColor = 3276704;
                            centerColor = 3276704;
                            leftColor = 3276704;
                            rightColor = 3276704;
                            bottomColor = 3276704;
                            break;
                        }
                        if (terrain == 1) {
                            g.setColor(15393286);
                            g.fillRect(tx, ty - 2, 1, 1);
                            g.setColor(49152);
                            g.fillRect(tx, ty - 1, 1, 1);
                            g.setColor(15393286);
                            g.fillRect(tx + 1, ty, 1, 1);
                            g.setColor(15393286);
                            g.fillRect(tx - 1, ty, 1, 1);
                            topColor = 4235264;
                            centerColor = 8404992;
                            leftColor = 15393286;
                            rightColor = 8404992;
                            bottomColor = 8404992;
                            break;
                        }
                        if (terrain == 2) {
                            topColor = 15790080;
                            centerColor = 8421376;
                            leftColor = 16763186;
                            rightColor = 15790080;
                            bottomColor = 8421376;
                            break;
                        }
                        if (terrain == 3) {
                            topColor = 8421504;
                            centerColor = 10526848;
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
            topColor = 3276704;
            centerColor = 3276704;
            leftColor = 3276704;
            rightColor = 3276704;
            bottomColor = 3276704;
        }
        g.setColor(topColor);
        g.fillRect(tx, ty, 1, 1);
        g.setColor(centerColor);
        g.fillRect(tx, ty + 1, 1, 1);
        g.setColor(leftColor);
        g.fillRect(tx - 1, ty + 1, 1, 1);
        g.setColor(rightColor);
        g.fillRect(tx + 1, ty + 1, 1, 1);
        g.setColor(bottomColor);
        g.fillRect(tx, ty + 2, 1, 1);
    }

    public final boolean enterPlay(int attempt) {
        clipLeft = 0;
        clipRight = screenWidth;
        pendingFocus = -1;
        // clipTop 0 means the full screen is in use; only then does the next drawPlay switch to
        // state 8.
        if (clipTop == 0) {
            topBarDirty = true;
        }
        if (musicTrack == 129) {
            AudioControl.stop();
            AudioControl.playing = false;
        }
        leftSoftkeyVisible = true;
        rightSoftkeyVisible = true;
        return true;
    }

    /**
     * A pending return switches to state 8 before updateState runs. heldKey 22 is consumed after
     * one frame and keyThisFrame is cleared every frame, so both must be set again by new input.
     */
    public final void drawPlay(Graphics graphics) {
        if (topBarDirty) {
            setState(8);
        }
        handlePlayKeys();
        if (heldKey == 22) {
            heldKey = 0;
        }
        keyThisFrame = 0;
        updateCamera();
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
            scriptEventCount = 0;
            scriptEvents = null;
            scriptEvents = new int[48];
            // images must hold at least 105 entries.
            for (int index = 0; index < 105; index++) {
                images[index] = null;
            }
            placingType = 0;
            this.selectionType = -1;
            selectionOffset = 0;
            selectionPlayer = 0;
            selectionMode = 0;
            resourceTile1 = -1;
            resourceTile2 = -1;
            resourceTile3 = -1;
            aiTrainTimer = 0;
            aiBuildTimer = 0;
            clearArray(menuTexts);
            scriptTimers[0] = 0;
            scriptTimers[1] = 0;
            scriptTimers[2] = 0;
            scriptTimers[3] = 0;
            costs = null;
            unlockFlags = null;
            levelScript = null;
            directionTable = null;
            return false;
        }
        costs = com.ulysseo.mad.Resources.load(120);
        unlockFlags = com.ulysseo.mad.Resources.load(125);
        directionTable = com.ulysseo.mad.Resources.load(121);
        aiAttackMode = 0;
        // 4096 tiles make the 64 by 64 map; -32768 sets only the hidden bit 0x8000.
        for (int index = 0; index < 4096; index++) {
            // with fog of war every tile starts hidden
            if (GameSettings.fogOfWar == 1) {
                mapData[index] = -32768;
            } else {
                mapData[index] = 0;
            }
        }
        for (int player = 0; player < 2; player++) {
            // Bytes are signed, so each copied stat is in -128..127 before index 56 is scaled by
            // 256; e.g. a stored 3 becomes 768.
            byte[] stats = com.ulysseo.mad.Resources.load(119);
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
        aiGatherScale = 256;
        aiAttackMinStrength = 0;
        aiIncomeTimer = 0;
        aiTrainTimer = 0;
        aiAttackMode = 0;
        // Only game type 0 uses this difficulty table.
        if (gameType == 0) {
            aiActive = true;
            switch (difficulty) {
                case 0:
                    playerStats[0][5] = 200;
                    playerStats[0][6] = 100;
                    playerStats[0][7] = 100;
                    playerStats[1][5] = 50;
                    playerStats[1][6] = 15;
                    playerStats[1][7] = 15;
                    aiGatherScale = 512;
                    aiBuildInterval = 250;
                    aiAttackMinStrength = 50;
                    aiTrainInterval = 20;
                    aiAlertDistance = 49;
                    aiIncomeInterval = Integer.MAX_VALUE;
                    break;
                case 1:
                    playerStats[0][5] = 200;
                    playerStats[0][6] = 100;
                    playerStats[0][7] = 100;
                    playerStats[1][5] = 50;
                    playerStats[1][6] = 50;
                    playerStats[1][7] = 50;
                    aiGatherScale = 786;
                    aiBuildInterval = 150;
                    aiAttackMinStrength = 60;
                    aiTrainInterval = 20;
                    aiAlertDistance = 36;
                    aiIncomeInterval = 2500;
                    break;
                case 2:
                    playerStats[0][5] = 200;
                    playerStats[0][6] = 100;
                    playerStats[0][7] = 100;
                    playerStats[1][5] = 20;
                    playerStats[1][6] = 20;
                    playerStats[1][7] = 20;
                    aiGatherScale = 2048;
                    aiBuildInterval = 100;
                    aiAttackMinStrength = 100;
                    aiTrainInterval = 1;
                    aiAlertDistance = 25;
                    aiIncomeInterval = 1000;
                    break;
                default:
                    break;
            }
        }
        int scriptId = 126;
        mapResource = 0;
        // The tile fill above has already read GameSettings.fogOfWar. The value set here (0 only
        // for the random map) is what loadLevel and the unit code see for this level.
        GameSettings.fogOfWar = 1;
        switch (gameType) {
            case 16:
                if (levelIndex == 0) {
                    scriptId = 122;
                    levelTextTable = 76;
                    mapResource = 116;
                    break;
                }
                if (levelIndex == 1) {
                    scriptId = 123;
                    levelTextTable = 77;
                    mapResource = 117;
                    break;
                }
                if (levelIndex == 2) {
                    scriptId = 124;
                    levelTextTable = 78;
                    mapResource = 118;
                }
                break;
            // Levels 5 and 6 only pick their script, text table and map (level 5 also sets
            // aiAttackMinStrength to -1000); aiBuildInterval, aiTrainInterval, aiAlertDistance and
            // aiIncomeInterval keep whatever they held before, and aiActive stays false.
            case 32:
                aiActive = false;
                switch (levelIndex) {
                    case 0:
                        scriptId = 108;
                        levelTextTable = 69;
                        mapResource = 101;
                        aiActive = false;
                        aiBuildInterval = 100;
                        aiTrainInterval = 200;
                        aiIncomeInterval = 1000;
                        aiGatherScale = 256;
                        aiAttackMinStrength = 30;
                        aiAlertDistance = 49;
                        break;
                    case 1:
                        scriptId = 109;
                        levelTextTable = 70;
                        mapResource = 102;
                        aiActive = false;
                        aiBuildInterval = 100;
                        aiTrainInterval = 200;
                        aiIncomeInterval = 1000;
                        aiGatherScale = 256;
                        aiAttackMinStrength = 30;
                        aiAlertDistance = 49;
                        break;
                    case 2:
                        scriptId = 110;
                        levelTextTable = 71;
                        mapResource = 103;
                        aiActive = false;
                        aiBuildInterval = 100;
                        aiTrainInterval = 200;
                        aiIncomeInterval = 1000;
                        aiGatherScale = 256;
                        aiAttackMinStrength = 30;
                        aiAlertDistance = 49;
                        break;
                    case 3:
                        scriptId = 111;
                        levelTextTable = 72;
                        mapResource = 104;
                        aiActive = true;
                        aiGatherScale = 256;
                        aiBuildInterval = 200;
                        aiAttackMinStrength = 30;
                        aiTrainInterval = 200;
                        aiAlertDistance = 49;
                        aiIncomeInterval = 1000;
                        break;
                    case 4:
                        scriptId = 112;
                        levelTextTable = 73;
                        mapResource = 105;
                        aiActive = true;
                        aiBuildInterval = 100;
                        aiGatherScale = 256;
                        aiBuildInterval = 200;
                        aiAttackMinStrength = 30;
                        aiTrainInterval = 200;
                        aiAlertDistance = 49;
                        aiIncomeInterval = 1000;
                        break;
                    case 5:
                        scriptId = 113;
                        levelTextTable = 74;
                        mapResource = 106;
                        aiAttackMinStrength = -1000;
                        break;
                    case 6:
                        scriptId = 114;
                        levelTextTable = 75;
                        mapResource = 107;
                        break;
                    default:
                        break;
                }
                break;
            case 48:
                {
                    Random random = new Random();
                    // Masking to 0..255 keeps the value non-negative, so variant is 0 to 4 and
                    // mapResource 133 to 137.
                    int variant = (random.nextInt() & 0xff) % 5;
                    scriptId = 132;
                    levelTextTable = 0;
                    mapResource = 133 + variant;
                    GameSettings.fogOfWar = 0;
                    break;
                }
            default:
                // An unknown game type still loads resource 126 as its script (buildMap does nothing
                // for it), and the next drawPlay switches to state 8.
                scrolling = true;
                topBarDirty = true;
                break;
        }
        // initAi runs before this level's levelScript is loaded and before buildMap.
        if (aiActive) {
            aiBuildListPos = 0;
            initAi();
        }
        levelScript = com.ulysseo.mad.Resources.load(scriptId);
        buildMap();
        AudioControl.stop();
        AudioControl.playing = false;
        musicTrack = -1;
        musicUnloadStep = 0;
        return true;
    }

    /**
     * Levels 0 and 2 of game type 16 lay out their map at once (loadLevel) and go to state 6;
     * everything else goes to the loading screen, state 11.
     */
    public final void startLevel(Graphics graphics) {
        if (gameType == 16 && (levelIndex == 0 || levelIndex == 2)) {
            loadLevel(mapResource);
            setState(6);
            return;
        }
        setState(11);
    }

    public final boolean openPanel(int attempt) {
        clipLeft = 0;
        clipRight = screenWidth;
        // With panelChoosing set, panelCursor is always cleared but panelItem only for the unlocked-only
        // list (panelGrid).
        if (panelChoosing) {
            if (panelGrid) {
                panelItem = 0;
            }
            panelCursor = 0;
        }
        messageTimer = 0;
        messageLine1 = new StringTable(97).get(6);
        selectionList = new int[panelEntryCount];
        menuTexts = new String[panelEntryCount << 1];
        filteredCount = 0;
        StringTable stringTable = new StringTable(panelTexts);
        // selectionList maps each shown row back to its entry, since with panelGrid set the list is
        // compacted; filteredCount never exceeds panelEntryCount.
        for (int entry = 0; entry < panelEntryCount; entry++) {
            if (isItemAvailable(entry) || !panelGrid) {
                int textIndex = entry;
                selectionList[filteredCount] = entry;
                // In the building list (panelKind 1) entry 12 takes its text from further down
                // the table, offset by unlockFlags[36], [40] and [43], while its id moves only by
                // unlockFlags[36]; e.g. values 2, 3 and 1 give text index 18 (strings 36 and 37) and
                // id 14. unlockFlags must already be loaded here.
                if (panelKind == 1 && textIndex == 12) {
                    textIndex = textIndex + unlockFlags[36] + unlockFlags[40] + unlockFlags[43];
                    selectionList[filteredCount] += unlockFlags[36];
                }
                // each entry has two strings: title and description
                menuTexts[filteredCount << 1] = stringTable.get(textIndex << 1);
                menuTexts[(filteredCount << 1) + 1] = stringTable.get((textIndex << 1) + 1);
                filteredCount++;
            }
        }
        return true;
    }

    public final void closePanel() {
        selectionList = null;
        messageLine1 = null;
        clearArray(menuTexts);
    }


  public final void drawPanel(Graphics g)
  {
    // Nothing to build? escape
    if (filteredCount == 0) { nextState = 6; return; }

    int panelTop = clipBottom = tickerY;
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, panelTop, screenWidth, screenHeight - panelTop);

    if (panelChoosing) {
      if (panelGrid) {
        // ── Expanded grid ───────────────────────────────────────────────────
        int cx = (screenWidth - 45) >> 1;
        int cy = (panelTop - clipTop - 45) >> 1;
        if (cy < clipTop) cy = clipTop;

        g.setColor(0x408040);
        g.fillRect(cx - 1, cy - 1, 46, 46);
        moveCursor();
        keyThisFrame = 0;
        heldKey = 0;

        int slot = 0;
        for (int row = 0; row < 3; row++)
          for (int column = 0; column < 3; column++, slot++) {
            int sx = column * 15 + cx, sy = row * 15 + cy;
            if (slot == panelCursor) {
              // The selection frame alternates white and red on even and odd frames.
              if ((frameCount & 1) == 0) g.setColor(0xFFFFFF);
              else                          g.setColor(0xFF0000);
              g.fillRect(sx - 1, sy - 1, 16, 16);
            }
            if (slot < filteredCount) {
              int variant;
              if (panelKind == 0) {
                // For units, an item also greys out unless playerStats[0][3] exceeds playerStats[0][2]
                // plus playerStats[0][49]. This is the same test activateItem makes before queueUnit.
                if (playerStats[0][3] > playerStats[0][49] + playerStats[0][2]) {
                  variant = canAfford(0, panelKind, selectionList[slot]) ? 0 : 4;
                } else {
                  variant = 4;
                }
              } else {
                variant = canAfford(0, panelKind, selectionList[slot]) ? 0 : 4;
              }
              drawSprite(g, panelIcons, sx, sy,
                         selectionList[slot] * 14, 0, 14, 14, 0, variant);
              // Digit badge
              g.setColor(0);
              g.fillRect(sx + 14 - 5, sy + 14 - 7, 4, 6);
              // The badge shows 1 to 9, matching number keys 2 to 10, which moveCursor maps to
              // slots 0 to 8.
              drawNumber(g, slot + 1, sx + 14 - 4, sy + 14 - 6, 1);
            } else {
              g.fillRect(sx, sy, 14, 14);
            }
          }
      } else {
        // ── Single-item card ────────────────────────────────────────────────
        boolean affordable = canAfford(0, 2, panelItem);
        switch (keyThisFrame) {
          case 21:
          case 5:
            if (panelCursor > 0) panelCursor--;
            break;
          case 23:
          case 7:
            if (panelCursor < 2) panelCursor++;
            break;
          case 22:
          case 6:
          case 38:
            // Confirming on the third button opens the text box with string table 79 instead of buying.
            if (panelCursor == 2) {
              showText(0, 79, panelItem);
              break;
            }
            if (affordable && panelCursor == 0)
              activateItem();
            nextState = 6;
            break;
          case 47:
            panelCursor = 1;
            nextState = 6;
            break;
        }
        keyThisFrame = 0; heldKey = 0;

        int variant = affordable ? 0 : 4;
        // Buying is not possible: move off the buy button
        if (!affordable && panelCursor == 0) panelCursor = 1;

        int titleWidth = measureText(messageLine1);
        // The card is at least 29 px plus 30 px of margin wide, and at least 22 px tall.
        if (titleWidth < 29) titleWidth = 29;
        int popW = titleWidth + 30;
        int popH = 6 + lineHeight + 11;
        if (popH < 22) popH = 22;
        int popX = (screenWidth - popW) >> 1;
        int popY = ((panelTop - clipTop) >> 1) + clipTop - (popH >> 1);

        g.setColor(0x000000);
        g.fillRect(popX + 1, popY + 1, popW, popH);
        g.setColor(0x6B4A00);
        g.fillRect(popX, popY, popW, popH);
        g.setColor(0xB59452);
        g.fillRect(popX + 1, popY + 1, popW - 2, popH - 2);

        g.setColor(0xFCDC7C);
        // The title is drawn twice, one pixel apart, to give it a shadow. Anchor 20 is top-left.
        g.drawString(messageLine1, popX + 14 + 8, popY + 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.drawString(messageLine1, popX + 14 + 7, popY + 3, Graphics.TOP | Graphics.LEFT);

        drawSprite(g, panelIcons, popX + 3, popY + ((popH - 14) >> 1),
                   panelItem * 14, 0, 14, 14, 0, variant);

        int buttonY = popY + popH - 4 - 7;
        if ((frameCount & 1) == 0) g.setColor(0xFFFFFF);
        else                          g.setColor(0xFF0000);
        int buttonStep = (popW - 17) / 3;
        int buttonX = popX + 22;
        if (panelCursor == 0) g.drawRect(buttonX - 2, buttonY - 2, 10 + 1, 7 + 1);
        drawSprite(g, panelIcons, buttonX, buttonY, 336, 0, 8, 6, 0, 0);
        if (panelCursor == 1) g.drawRect(buttonX+buttonStep - 2, buttonY - 2, 10 + 1, 7 + 1);
        drawSprite(g, panelIcons, buttonX + buttonStep, buttonY, 336, 6, 8, 6, 0, 0);
        if (panelCursor == 2)
          g.drawRect(buttonX + (buttonStep << 1) - 2, buttonY - 2, 7 + 1, 8 + 1);
        drawSprite(g, panelIcons, buttonX + (buttonStep << 1), buttonY, 344, 0, 5, 7, 0, 0);
      }
    }

    drawCardInfo(g, selectionList[panelItem],
                 menuTexts[panelItem << 1],
                 menuTexts[(panelItem << 1) + 1]);

    if (!panelChoosing) { tickerCell = cursorCell; nextState = 6; }
  }

  final void moveCursor()
  {
    boolean stayCursor = false, pick = false;
    int target = 1000;
    switch (keyThisFrame) {
      // Number keys pick a grid slot directly
      case 2:  target = 0; break;
      case 3:  target = 1; break;
      case 4:  target = 2; break;
      case 5:  target = 3; break;
      case 6:  target = 4; break;
      case 7:  target = 5; break;
      case 8:  target = 6; break;
      case 9:  target = 7; break;
      case 10:  target = 8; break;
      case 22: case 38: pick = true; break;

      case 47:  setState(6);               tickerCell = cursorCell; return;
      case 21:  target = panelCursor - 1; stayCursor = true; break;
      case 23:  target = panelCursor + 1; stayCursor = true; break;
      case 19: target = panelCursor - 3; stayCursor = true; break;
      case 25: target = panelCursor + 3; stayCursor = true; break;
    }
    // Masking to 8 bits turns the default 1000 and any negative move into values of 232 or more,
    // which fail the bounds check below, so the cursor stays.
    int slot = (target & 255);
    // Pressing the key of the slot already selected picks it.
    if (slot == panelCursor) pick = true;
    else if (slot < filteredCount) panelCursor = slot;
    // Arrow moves return before panelItem is updated, so the card info keeps the previous item
    // until a number key, a pick or a frame with no key.
    if (stayCursor) return;
    if (panelCursor != panelItem) {
      // Restarts the ticker scroll only when the selection actually changes.
      tickerOffset = 40;
    }
    panelItem = panelCursor;
    if (pick) {
      activateItem();
      setState(8);
      tickerCell = cursorCell;
    }
  }

  final void activateItem()
  {
    switch (panelKind) {
      case 0:
        if (playerStats[0][2] + playerStats[0][49] < playerStats[0][3] && canAfford(0, 0, selectionList[panelItem])) {
          queueUnit(0, selectionList[panelItem]);
          return;
        }
        break;
      case 1: {
        int type = selectionList[panelItem];
        // The building type to place is capped at 12.
        if (type > 12) type = 12;
        if (canAfford(0, 1, selectionList[panelItem])) {
          selectionMode = 1;
          placingType   = type;
          markerX    = scrollX + cursorDrawX;
          markerY   = scrollY + cursorDrawY;
          markerSize    = screenHeight;
          markerTimer    = 8;
          return;
        }
        break;
      }
      case 2:
        if (canAfford(0, 2, selectionList[panelItem])) {
          // Sets bits 0x20000000 and 0x10000 and clears bits 8 to 15 of that building's flag word. The cost is
          // charged only when the item was affordable.
          buildingRecords[0][panelBuilding + 2] |= 0x20000000;
          buildingRecords[0][panelBuilding + 2] |= 0x10000;
          buildingRecords[0][panelBuilding + 2] &= ~0xFF00;
          deductCost(0, 2, selectionList[panelItem]);
        }
        break;
      }
  }

  final boolean isItemAvailable(int idx)
  {
    if (!panelChoosing) return true;
    switch (panelKind) {
      case 0:
        // unlockFlags is offset per kind: 0 for units, 10 for buildings and 23 for research. A zero
        // disables the item.
        if (unlockFlags[0 + idx] == 0) return false;
        if (idx == 9 && playerStats[0][74] + playerStats[0][65] > 0) return false;
        break;
       case 1:
        if (unlockFlags[10 + idx] == 0) return false;
        switch (idx) {
          // Per-item limits: fewer than 2 buildings of type 1, 4 of type 11 and 5 of type 12.
          case 1:  return countBuildings(0,  1, false) < 2;
          case 11:  return countBuildings(0, 11, false) < 4;
          case 12: return countBuildings(0, 12, false) < 5;
          default: return true;
        }
      case 2:
        if (unlockFlags[23 + idx] == 0) return false;
        break;
    }
    return true;
  }

  public final boolean resetClip(int attempt)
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
    // Unless the screen is at least 103 px wide (bx > 0), only the bottom line of the bar is cleared.
    if (bx > 0) {
      g.fillRect(0, 0, screenWidth, 10);
    } else {
      g.fillRect(0, 9, screenWidth, 1);
    }
    drawSprite(g, 16, bx, 0, 0, 0, 101, 9, 0, 0);
    // The three stocks are drawn with 3 digits (capped at 999) and the last two values with 2
    // digits (capped at 99).
    drawNumber(g, playerStats[0][5], bx + 9, 2, 3);
    drawNumber(g, playerStats[0][6], bx + 31, 2, 3);
    drawNumber(g, playerStats[0][7], bx + 53, 2, 3);
    drawNumber(g, playerStats[0][2], bx + 80, 2, 2);
    drawNumber(g, playerStats[0][3], bx + 92, 2, 2);
    clipTop = 10;
    topBarDirty = false;
  }

  // Draws a number with a fixed count of digits from the digit strip
  public final void drawNumber(Graphics g, int value, int x, int y, int digits)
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

  public final void drawCardInfo(Graphics g, int item, String title, String description)
  {
    int iconX = 0;
    if (screenWidth > 128) {
      iconX += 2;
    }
    int costRow = 0;
    int sheet = 17;
    switch (panelKind) {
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
    // costs holds three bytes per row. Units use rows from 0, buildings from 10 and research
    // from 26. Example: building 2 is row 12, bytes 36 to 38.
    int costIndex = costRow * 3;
    int variant = 0;
    // The icon is greyed when any of the three costs exceeds the matching stock shown in the top
    // bar.
    if (panelChoosing && (costs[costIndex] > playerStats[0][5] || costs[costIndex + 1] > playerStats[0][6] || costs[costIndex + 2] > playerStats[0][7])) {
      variant = 4;
    }
    int costY = screenHeight - 9 + 2;
    drawSprite(g, sheet, iconX, tickerY + ((screenHeight - tickerY - 14) >> 1), item * 14, 0, 14, 14, 0, variant);
    drawSprite(g, 16, 19, costY, 1, 1, 12, 7, 0, 0);
    // Costs are drawn with two digits, so any cost above 99 shows as 99.
    drawNumber(g, costs[costIndex++], 28, costY, 2);
    drawSprite(g, 16, 41, costY, 23, 1, 12, 7, 0, 0);
    drawNumber(g, costs[costIndex++], 50, costY, 2);
    drawSprite(g, 16, 63, costY, 45, 1, 12, 7, 0, 0);
    drawNumber(g, costs[costIndex], 72, costY, 2);
    tickerText = new StringBuffer().append(title).append(" ").append(description).toString();
  }

  public final void updateCamera()
  {
    // Isometric projection: a step in column moves 16 px right and 8 px down, a step in row moves
    // 16 px left and 8 px down.
    scrollTargetX = ((cursorTileX - cursorTileY) << 4) - cursorAnchorX;
    scrollTargetY = ((cursorTileX + cursorTileY) << 3) - (cursorAnchorY >> 1) + 8;
    // Each call moves the scroll two thirds of the way to the target, so the view eases in over
    // several frames. Example: target 30 from 0 gives 20, then 27, then 29.
    scrollX = ((scrollTargetX << 1) + scrollX + 1) / 3;
    scrollY = ((scrollTargetY << 1) + scrollY + 1) / 3;
    // Cell index is column plus row times 64, kept to 12 bits.
    cursorCell = (cursorTileX + (cursorTileY << 6)) & 0xfff;
    if ((cursorCell & ~0xfff) != 0) {
      cursorCell = -1;
      return;
    }
    // Cells whose low 12 bits equal 768 give no hover cell.
    if ((mapData[cursorCell] & 0xfff) == 768) {
      cursorCell = -1;
    }
  }

  public final void setScreenSize(int width, int height)
  {
    this.screenWidth = width;
    this.screenHeight = height;
    // Example at 128 by 142: 5 columns, 13 rows, offsets 64 and 95.
    viewColumns = (this.screenWidth >> 6) + 3;
    viewRows = (this.screenHeight >> 4) + 5;
    cursorAnchorX = ((this.screenWidth >> 1) + 64) >> 1;
    cursorAnchorY = (this.screenHeight + 48) >> 1;
    // tickerHeight must be set before this call. The panel is at least 14 px tall, and tickerY
    // ends up as the screen row where it starts.
    tickerY = tickerHeight + 9 + 2;
    if (tickerY < 14) {
      tickerY = 14;
    }
    tickerY = this.screenHeight - tickerY;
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
    unitSprites = null;
    imageAnchors = null;
    images = null;
    buildingImageIds = null;
    unitSprites = com.ulysseo.mad.Resources.load(100);
    imageAnchors = com.ulysseo.mad.Resources.load(98);
    // A fresh cache discards every loaded image.
    images = new Image[105];
    buildingImageIds = com.ulysseo.mad.Resources.load(99);
  }

  public final void releaseImages()
  {
    // Slots 0 to 5 are kept.
    for (int n = 6; n < 105; n++) {
      images[n] = null;
    }
    bufferGraphics = null;
    System.gc();
  }

  public final Image createBuffer(int slot, int width, int height, int color)
  {
    // An existing buffer is returned as it is, without refilling it with color.
    if (images[slot] != null) {
      return images[slot];
    }
    try {
      images[slot] = Image.createImage(width, height);
    } catch (Exception e1) {
      flushImages = true;
      return null;
    }
    // bufferGraphics is left pointing at the newly created buffer.
    bufferGraphics = images[slot].getGraphics();
    bufferGraphics.setColor(color);
    bufferGraphics.fillRect(0, 0, width, height);
    return images[slot];
  }

  public final Image loadImage(int resId, int mode, int variant)
  {
    byte[] data;
    if ((data = com.ulysseo.mad.Resources.load(resId)) == null) {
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
    if (images[id] == null) {
      // Below 15000 bytes free, nothing is loaded and flushImages is raised.
      if (Runtime.getRuntime().freeMemory() < 15000L) {
        flushImages = true;
        return null;
      }
      try {
        images[id] = loadImage(resId, 0, variant);
      } catch (Exception e1) {
        flushImages = true;
        return null;
      }
      // A failed decode leaves the slot empty, so the next call tries again.
      if (images[id] == null) {
        flushImages = true;
      }
    }
    return images[id];
  }

  public final void drawImage(Graphics g, int id, int x, int y, int variant)
  {
    if (variant == 3) {
      return;
    }
    int o = id << 1;
    // imageAnchors holds an x and y anchor per id. These are subtracted from the requested
    // position.
    int dx = x - imageAnchors[o++];
    int dy = y - imageAnchors[o];
    Image image;
    if ((image = getImage(id, variant)) != null) {
      g.drawImage(image, dx, dy, 0);
    }
  }

  public final void drawSprite(Graphics g, int id, int x, int y, int srcX, int srcY, int w, int h, int transform, int variant)
  {
    int o = id << 1;
    int dx = x - imageAnchors[o++];
    int dy = y - imageAnchors[o];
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
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

    public final void handlePlayKeys() {

        if (cursorCell != tickerCell) {
            clipBottom = screenHeight;
        }
        int key = keyThisFrame;

        // Cursor move; a key held for five frames repeats.
        if (heldKey == 0) {
            // This return also skips the command switch, so commands need a nonzero heldKey.
            return;
        }
        // Only the movement switch uses the repeated code; the command switch below still reads
        // keyThisFrame.
        if (heldKey == lastCode) {
            keyRepeatCount++;
            if (keyRepeatCount >= 5) {
                key = heldKey;
            }
        } else {
            keyRepeatCount = 0;
            lastCode = heldKey;
        }
        // Codes 2 and 10 move the column, 4 and 8 move the row, and the rest move both. Codes 16
        // apart (3/19, 5/21, 7/23, 9/25) act alike.
        switch (key) {
            case 2:
                cursorTileX--;
                break;
            case 3:
            case 19:
                cursorTileX--;
                cursorTileY--;
                break;
            case 4:
                cursorTileY--;
                break;
            case 5:
            case 21:
                cursorTileX--;
                cursorTileY++;
                break;
            case 7:
            case 23:
                cursorTileX++;
                cursorTileY--;
                break;
            case 8:
                cursorTileY++;
                break;
            case 9:
            case 25:
                cursorTileX++;
                cursorTileY++;
                break;
            case 10:
                cursorTileX++;
                break;
            default:
                break;
        }

        switch (keyThisFrame) {
            case 6:
            case 22:
            case 38:
                {
                    clickCursorCell();
                    break;
                }
            case 11:
                {
                    if (setState(7)) {
                        panelKind = 0;
                        panelChoosing = true;
                        panelTexts = 65;
                        panelIcons = 17;
                        panelEntryCount = 10;
                        panelGrid = true;
                    }
                    return;
                }
            case 12:
                {
                    if (setState(7)) {
                        panelKind = 1;
                        panelChoosing = true;
                        panelTexts = 61;
                        panelIcons = 18;
                        panelEntryCount = 13;
                        panelGrid = true;
                    }
                    break;
                }
            case 1:
                {
                    flushImages = true;
                    setState(1);
                    return;
                }
            case 47:
                {
                    if (cursorCell != -1
                            && (mapData[cursorCell] & 0x300) == 256) {
                        int player = (mapData[cursorCell] & 0xc00) >> 10;
                        if (player == 0) {
                            // Building records are four ints, so the tile's low byte times four
                            // plus two is the building's flag word, e.g. building 5 uses
                            // buildingRecords[0][22].
                            int flags = buildingRecords[0][
                                    ((mapData[cursorCell] & 0xff) << 2) + 2];
                            if ((flags & 0x20000000) != 0) {
                                return;    // research under way: nothing to cancel
                            } else if ((flags & 0xff0000) != 0) {
                                // Bits 16-23 of the flag word hold the queue count, so subtracting
                                // 65536 removes one queued item.
                                buildingRecords[0][
                                        ((mapData[cursorCell] & 0xff) << 2)
                                        + 2] -= 65536;
                                buildingRecords[0][
                                        ((mapData[cursorCell] & 0xff) << 2)
                                        + 2] &= 0xdfffffff;
                                if ((buildingRecords[0][
                                            ((mapData[cursorCell] & 0xff)
                                             << 2) + 2]
                                        & 0xff0000) == 0) {
                                    // When the last queued item is gone, bits 8-15 are cleared as
                                    // well.
                                    buildingRecords[0][
                                            ((mapData[cursorCell] & 0xff)
                                             << 2) + 2] &= ~0xff00;
                                }
                                int b = playerStats[0][0];
                                int unitType;
                                unitType = buildingRecords[0][
                                        ((mapData[cursorCell] & 0xff)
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
                                // uses the same rule as the increment in clickOwnBuilding: items 0 and
                                // 1 share slot 66, and item k uses 66 + k - 1, e.g. item 4 uses
                                // playerStats[0][69].
                                playerStats[0][49]--;
                                if (b < 2) {
                                    playerStats[0][66]--;
                                } else {
                                    playerStats[0][66 + b - 1]--;
                                }
                                return;
                            } else if ((buildingRecords[0][
                                            ((mapData[cursorCell] & 0xff)
                                             << 2) + 2]
                                    & 0x40000000) != 0) {
                                // Cancel the building still under construction and refund its cost.
                                int building = mapData[cursorCell] & 0xff;
                                int buildingType = buildingRecords[0][(building << 2) + 3] & 0xff;
                                removeBuilding(0, building);
                                refundCost(0, 1, buildingType);
                                return;
                            }
                        }
                    }

                    if (selectionMode == 1) {
                        clearSelection();
                        break;
                    }

                    if (selectionType != -1) {
                        if (selectionType == 256 && selectionPlayer == 0
                                && ((buildingRecords[0][selectionOffset + 2] & 0xff0000)
                                    != 0)) {
                            buildingRecords[0][selectionOffset + 2] -= 65536;
                            break;
                        }

                        clearSelection();
                        break;
                    }

                    if (selectionMode != 0) {
                        clearSelection();
                        break;
                    }

                    if (setState(4)) {
                        clipLeft = 0;
                        clipTop = 0;
                        clipBottom = screenHeight;
                        clipRight = screenWidth;
                        currentSheet = 6;
                        pendingFocus = 6;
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
    // item it offers and either queues it (panelKind 0) or opens the menu
    // (panelKind 2). Returns false when the click is left to the normal
    // selection.
    public final boolean clickOwnBuilding(int idx) {
        int slot = idx << 2;
        if ((buildingRecords[0][slot + 2] & 0x40000000) != 0) {
            return false;
        }
        // While a selection with selectionType below 2 is active on layer 0, a building whose flag low
        // byte isn't 255 leaves the click to that selection.
        if ((buildingRecords[0][slot + 2] & 0xff) != 255 && selectionType < 2 && selectionPlayer == 0) {
            return false;
        }
        panelKind = -1;
        int level = playerStats[0][0];
        // For most types, the first item whose counter byte is still zero and whose level
        // requirement holds is offered; if none is left, the result is false.
        switch (buildingRecords[0][slot + 3] & 0xff) {
            case 0:
                if (unlockFlags[26] == 0 && level >= 1) {
                    panelItem = 3;
                } else {
                    if (unlockFlags[24] != 0 || level < 2) {
                        return false;
                    }
                    panelItem = 1;
                }
                panelKind = 2;
                break;
            case 1:
                if (unlockFlags[28] == 0 && level >= 1) {
                    panelItem = 5;
                } else if (unlockFlags[32] == 0 && level >= 1) {
                    panelItem = 9;
                } else if (unlockFlags[42] == 0 && level >= 2) {
                    panelItem = 19;
                } else {
                    if (unlockFlags[41] != 0 || level < 2) {
                        return false;
                    }
                    panelItem = 18;
                }
                panelKind = 2;
                break;
            case 2:
                panelItem = 7;
                panelKind = 0;
                break;
            case 3:
                if (playerStats[0][74] + playerStats[0][65] > 0) {
                    return false;
                }
                panelItem = 9;
                panelKind = 0;
                break;
            case 4:
                if (unlockFlags[37] == 0 && level >= 2) {
                    panelItem = 14;
                } else if (unlockFlags[34] == 0 && level >= 2) {
                    panelItem = 11;
                } else if (unlockFlags[33] == 0 && level >= 3) {
                    panelItem = 10;
                } else {
                    if (unlockFlags[35] != 0 || level < 3) {
                        return false;
                    }
                    panelItem = 12;
                }
                panelKind = 2;
                break;
            case 5:
                if (unlockFlags[29] != 0) {
                    return false;
                }
                panelItem = 6;
                panelKind = 2;
                break;
            case 6:
                if (unlockFlags[27] == 0 && level >= 1) {
                    panelItem = 4;
                } else if (unlockFlags[31] == 0 && level >= 1) {
                    panelItem = 8;
                } else if (unlockFlags[30] == 0 && level >= 2) {
                    panelItem = 7;
                } else if (unlockFlags[25] == 0 && level >= 2) {
                    panelItem = 2;
                } else if (unlockFlags[23] == 0 && level >= 3) {
                    panelItem = 0;
                } else {
                    // At level 3 or more with unlockFlags[38] already set, item 8 is queued instead
                    // of opening the menu.
                    if (unlockFlags[38] != 0 || level < 3) {
                        if (level < 3) {
                            return false;
                        }
                        panelItem = 8;
                        panelKind = 0;
                        break;
                    }
                    panelItem = 15;
                }
                panelKind = 2;
                break;
            case 7:
                panelItem = 4;
                panelKind = 0;
                break;
            case 8:
                if (level == 1) {
                    panelItem = 5;
                } else {
                    panelItem = 6;
                }
                panelKind = 0;
                break;
            case 9:
                panelKind = 2;
                // The item is 21 + level. Level 0 needs countBuildings(0, 10, true) of at least 1,
                // level 1 needs types 5 and 6 together to reach 2, and level 2 needs one of type
                // 3. Level 3 or more gives false.
                panelItem = 21 + level;
                if (level == 0) {
                    if (countBuildings(0, 10, true) < 1) {
                        return false;
                    }
                    break;
                }
                if (level == 1) {
                    if (countBuildings(0, 5, true) + countBuildings(0, 6, true) < 2) {
                        return false;
                    }
                    break;
                }
                if (level == 2) {
                    if (countBuildings(0, 3, true) < 1) {
                        return false;
                    }
                    break;
                }
                return false;
            case 10:
                if (level == 0) {
                    panelItem = 2;
                } else {
                    panelItem = 3;
                }
                panelKind = 0;
                break;
            case 11:
                panelItem = 0;
                panelKind = 0;
                break;
            case 12:
                if (unlockFlags[43] == 1) {
                    return false;
                }
                panelKind = 2;
                if (unlockFlags[43] == 0 && unlockFlags[40] != 0 && level >= 3) {
                    panelItem = 20;
                    break;
                }
                if (unlockFlags[40] == 0 && unlockFlags[36] != 0 && level >= 2) {
                    panelItem = 17;
                    break;
                }
                if (unlockFlags[36] == 0 && level >= 1) {
                    panelItem = 13;
                    break;
                }
                return false;
            default:
                return false;
        }
        switch (panelKind) {
            case 0:
                // No room for another unit: the click is used, nothing queued.
                if (playerStats[0][3] <= playerStats[0][49] + playerStats[0][2]) {
                    return true;
                }
                if (setState(7)) {
                    panelChoosing = false;
                    panelIcons = 17;
                    panelTexts = 65;
                    panelEntryCount = 10;
                    panelGrid = false;
                }
                playerStats[0][49]++;
                if (panelItem < 2) {
                    playerStats[0][66]++;
                } else {
                    playerStats[0][66 + panelItem - 1]++;
                }
                // Adds one to the queue count in bits 16-23. Case 47 of handlePlayKeys reverses this
                // and the two counter increments above.
                buildingRecords[0][slot + 2] += 65536;
                break;
            case 2:
                // With bit 29 set the click is consumed and no menu opens.
                if ((buildingRecords[0][slot + 2] & 0x20000000) != 0) {
                    return true;
                }
                if (setState(7)) {
                    panelIcons = 19;
                    panelTexts = 62;
                    panelEntryCount = 24;
                    panelChoosing = true;
                    panelGrid = false;
                    panelBuilding = slot;
                }
                // Marks the building selected and drops its whole queue count.
                buildingRecords[0][slot + 2] |= 0x80000000;
                buildingRecords[0][slot + 2] &= ~0xff0000;
                break;
            default:
                return false;
        }
        return true;
    }

    final void clickCursorCell() {
        // Rejects any column or row outside 0..63 in one test. Masking with ~63 leaves bits only
        // for values of 64 or more and for negatives, e.g. 64 keeps bit 6 and -1 keeps every high
        // bit.
        if (((cursorTileX | cursorTileY) & (~63)) != 0 || cursorCell == -1) {
            return;
        }
        int owner = (mapData[cursorCell] & 0xc00) >> 10;
        int kind = mapData[cursorCell] & 0x300;
        int idx = mapData[cursorCell] & 0xff;
        if (kind == 256 && owner == 0 && clickOwnBuilding(idx)) {
            return;
        }
        switch (selectionMode) {
            case 0:
                if (kind == 256
                        && (buildingRecords[owner][(idx << 2) + 2] & 0x40000000) != 0) {
                    return;
                }
                selectTarget(owner, kind, idx);
                // selectTarget leaves selectionMode unchanged for kinds other than 256, 512 and 768, so
                // this line sets mode 6 for those too.
                selectionMode = 6;
                return;
            case 1:
                // Placement works only on a kind 0 tile with bit 15 clear; a negative short has
                // bit 15 set.
                if (kind != 0 || mapData[cursorCell] < 0) {
                    return;
                }
                // canAfford only checks the three amounts and deducts nothing. 1 << 30 is the same
                // bit as 0x40000000 in the building flag words.
                if (canAfford(0, 1, placingType)) {
                    addBuilding(0, placingType, cursorTileX, cursorTileY,
                            1 << 30, true);
                }
                // The selection is cleared whether or not the unit was affordable.
                clearSelection();
                selectionMode = 0;
                break;
            case 6:
                if (owner == 0) {
                    if (selectionPlayer == 0 && kind == 256 && selectionKind == 512
                            && selectionType >= 2) {
                        clearSelection();
                        selectTarget(owner, kind, idx);
                        return;
                    }
                    if (kind == 512) {
                        // A further click on a unit of the selected kind
                        // widens the selection to the whole kind.
                        if (selectionKind == 512 && selectionPlayer == 0) {
                            int type = unitRecords[0][(idx << 3) + 3] & 0xff;
                            if (selectionType != -1 && selectionType == type) {
                                // selectionOffset is -1 after selectUnitsOfType, so a click on a unit of
                                // the already widened kind widens again to every unit of kind 2 or
                                // above. A second click on the one selected unit (selectionOffset equal
                                // to its offset) widens to its kind. So the order is: select a
                                // unit, click it again, then click any unit of that kind.
                                if (selectionOffset == -1) {
                                    selectUnitsOfType(0, -1);
                                    return;
                                }
                                if (selectionOffset == idx << 3) {
                                    selectUnitsOfType(0, type);
                                    return;
                                }
                            }
                        }
                        clearSelection();
                        selectTarget(owner, kind, idx);
                        return;
                    }
                }
                // Selected units get the cursor cell as their destination.
                if (selectionPlayer == 0 && selectionKind == 512) {

                    markerX = scrollX + cursorDrawX;
                    markerY = scrollY + cursorDrawY;
                    markerSize = screenHeight;
                    markerTimer = 8;
                    assignDestination(0, cursorTileX, cursorTileY);
                    // After units with selectionType below 2 are sent to a kind 768 tile with bits
                    // 12-15 clear, the selection is dropped.
                    if (selectionType < 2
                            && kind
                            == 768
                            && ((mapData[cursorCell] & 0xf000)
                            == 0)) {

                        clearSelection();
                        selectionMode = 0;
                        return;
                    }

                    break;
                }

                clearSelection();
                selectTarget(owner, kind, idx);
                return;
            default:
                break;
        }
    }

    public final void selectTarget(int player, int kind, int idx) {
        selectionKind = kind;
        selectionPlayer = player;
        tickerOffset = 40;
        switch (kind) {
            // selectionOffset holds the record offset, idx*4 for buildings and idx*8 for units, while
            // selectionType holds the type byte.
            case 256:
                buildingRecords[player][(idx << 2) + 2] |= 0x80000000;
                selectionOffset = idx << 2;
                selectionType = buildingRecords[player][
                        (idx << 2) + 3] & 0xff;
                flushImages = true;
                if (setState(7)) {
                    panelKind = 1;
                    panelIcons = 18;
                    panelTexts = 61;
                    panelChoosing = false;
                    panelEntryCount = 13;
                    panelItem = selectionType;
                }
                break;
            case 512:
                unitRecords[player][(idx << 3) + 4] |= 0x8000;
                selectionOffset = idx << 3;
                selectionType = unitRecords[player][(idx << 3) + 3] & 0xff;
                flushImages = true;
                // A unit selection opens its menu only while clipBottom equals screenHeight.
                if (clipBottom == screenHeight && setState(7)) {
                    panelKind = 0;
                    panelIcons = 17;
                    panelTexts = 65;
                    panelChoosing = false;
                    panelEntryCount = 10;
                    panelItem = selectionType;
                }
                break;
            case 768:
                mapData[idx] |= 0x80;
                break;
            default:
                return;
        }
        selectionMode = 6;
    }

    public final void selectUnitsOfType(int player, int type) {
        selectionKind = 512;
        selectionType = type;
        selectionOffset = -1;
        selectionPlayer = player;
        selectionMode = 6;
        int offset = 0;
        int unitCount = playerStats[selectionPlayer][2];
        if (type == -1) {
            // Highlight every unit of kind 2 or above.
            for (int e = 0; e < unitCount; e++) {
                if ((unitRecords[selectionPlayer][offset + 3] & 0xff) >= 2) {
                    unitRecords[selectionPlayer][offset + 4] |= 0x8000;
                }
                offset += 8;
            }
        } else if (type < 2) {
            for (int e = 0; e < unitCount; e++) {
                // Types below 2 are highlighted only while the low nibble of word 7 is zero.
                if ((unitRecords[selectionPlayer][offset + 3] & 0xff) < 2
                        && (unitRecords[selectionPlayer][offset + 7] & 0xf) == 0) {
                    unitRecords[selectionPlayer][offset + 4] |= 0x8000;
                }
                offset += 8;
            }
        } else {
            for (int e = 0; e < unitCount; e++) {
                if ((unitRecords[selectionPlayer][offset + 3] & 0xff) == selectionType) {
                    unitRecords[selectionPlayer][offset + 4] |= 0x8000;
                }
                offset += 8;
            }
        }
    }

    public final void clearSelection() {
        int unitOffset = 0;
        selectionMode = 0;
        // selectionMode is reset even when nothing is marked.
        if (selectionKind == -1) {
            return;
        }
        // Drop the selected marks of every unit and building of the layer.
        for (int e = 0; e < playerStats[selectionPlayer][2]; e++) {
            unitRecords[selectionPlayer][unitOffset + 4] &= 0x7fff;
            unitOffset += 8;
        }
        int buildingOffset = 0;
        for (int e = 0; e < playerStats[selectionPlayer][4]; e++) {
            buildingRecords[selectionPlayer][buildingOffset + 2] &= 0x7fffffff;
            buildingOffset += 4;
        }
        selectionKind = -1;
        selectionType = -1;
    }

    final void assignDestination(int player, int col, int row) {
        // Packs the column into the high byte and the row into the low byte, the layout of word 0;
        // column 10, row 5 gives 0x0A05.
        short dest = (short) (col << 8 | row);
        int offset = 0;
        for (int m = 0; m < playerStats[player][2]; m++) {
            if ((unitRecords[player][offset + 4] & 0x8000) != 0) {
                // Only selected units (bit 15 of word 4) change: word 1 gets the current position,
                // and word 7 and the high byte of word 3 are cleared.
                unitRecords[player][offset + 2] = dest;
                unitRecords[player][offset + 1] = unitRecords[player][offset + 0];
                unitRecords[player][offset + 7] = 0;
                unitRecords[player][offset + 3] &= 0xff;
            }
            offset += 8;
        }
    }

    // ===== Costs: deduct / refund / afford =====
    public final void deductCost(int playerNo, int catIdx, int type) {
        // costs holds three signed bytes per entry, one for each amount in playerStats[5..7].
        // Category 1 starts at entry 10, category 2 at entry 26, and any other at 0, so category
        // 1, type 4 reads costs[42..44].
        int base = catIdx == 1 ? 10 : (catIdx == 2 ? 26 : 0);
        int off = (base + type) * 3;
        playerStats[playerNo][5] -= costs[off++];
        playerStats[playerNo][6] -= costs[off++];
        playerStats[playerNo][7] -= costs[off];
        // Each amount is clamped at zero here; refundCost has no upper clamp.
        if (playerStats[playerNo][5] < 0) {
            playerStats[playerNo][5] = 0;
        }
        if (playerStats[playerNo][6] < 0) {
            playerStats[playerNo][6] = 0;
        }
        if (playerStats[playerNo][7] < 0) {
            playerStats[playerNo][7] = 0;
        }
        topBarDirty = true;
    }

    public final void refundCost(int playerNo, int catIdx, int type) {
        int base = catIdx == 1 ? 10 : (catIdx == 2 ? 26 : 0);
        int off = (base + type) * 3;
        playerStats[playerNo][5] += costs[off++];
        playerStats[playerNo][6] += costs[off++];
        playerStats[playerNo][7] += costs[off];
        topBarDirty = true;
    }

    public final boolean canAfford(int playerNo, int catIdx, int type) {
        int base = catIdx == 1 ? 10 : (catIdx == 2 ? 26 : 0);
        int off = (base + type) * 3;
        if (playerStats[playerNo][5] < costs[off++]) {
            return false;
        }
        if (playerStats[playerNo][6] < costs[off++]) {
            return false;
        }
        if (playerStats[playerNo][7] < costs[off]) {
            return false;
        }
        return true;
    }

    // Each frame: clear the flags around every unit, then mark a circle
    // around one building (frameCount % playerStats[0][4]): radius 6 for
    // type 12, radius 3 for the others.
    final void updateSight() {
        for (int i = 0; i < playerStats[0][2]; i++) {
            clearNeighborFlags(0, i);
        }
        if (playerStats[0][4] > 0) {
            // Handles one building per frame, round robin: with five buildings, frame 7 handles
            // building 2. Buildings with bit 30 set mark nothing.
            int building = frameCount % playerStats[0][4];
            int pos = buildingRecords[0][(building << 2) + 0];
            int row = pos & 0xff;
            int col = pos >>> 8;
            int type = buildingRecords[0][(building << 2) + 3] & 0xff;
            if ((buildingRecords[0][(building << 2) + 2] & 0x40000000) == 0) {
                if (type == 12) {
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
        int decision = 3 - (radius << 1);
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
                mapData[idx] &= 0xfff;
                mapData[idx] |= 0x1000;
                int idx2 = (col - d + j + ((row - r) << 6)) & 0xfff;
                mapData[idx2] &= 0xfff;
                mapData[idx2] |= 0x1000;
                j++;
            }
            j = 0;
            while (j < (r << 1)) {
                int idx3 = (col - r + j + ((row + d) << 6)) & 0xfff;
                mapData[idx3] &= 0x1fff;
                mapData[idx3] |= 0x1000;
                int idx4 = (col - r + j + ((row - d) << 6)) & 0xfff;
                mapData[idx4] &= 0x1fff;
                mapData[idx4] |= 0x1000;
                j++;
            }
            if (decision < 0) {
                decision += (d << 1) + 3;
            } else {
                decision += ((d - r) << 1) + 10;
                r--;
            }
            d++;
        }
    }

    final void setRegionFlags(int x, int y, int width, int height, int bits) {
        short flag = (short) bits;
        int i = height;
        // Rows run from y + height - 1 down to y, and a count of zero or less changes nothing. This
        // only ORs bits in and never clears any.
        while (i-- > 0) {
            int j = width;
            int row = (y + i) << 6;     // 64-wide grid
            int col = x;
            while (j-- > 0) {
                mapData[(col + row) & 0xfff] |= flag;
                col++;
            }
        }
    }

    final void clearRegionFlags(int x, int y, int width, int height) {
        int i = height;
        while (i-- > 0) {
            int j = width;
            int row = (y + i) << 6;     // 64-wide grid
            int col = x;
            while (j-- > 0) {
                // Gives the same result as the circle spans: bits 12-15 cleared, then bit 12 set.
                mapData[(col + row) & 0xfff] &= 0xfff;
                mapData[(col + row) & 0xfff] |= 0x1000;
                col++;
            }
        }
    }

    public final void markAreaFlags(int player, int unit) {
        int off = unit << 3;
        int col = unitRecords[player][off + 0] >>> 8;
        int rowBase = (unitRecords[player][off + 0] & 0xff) << 6;
        int pos = ((rowBase + col) - 65) & 0xfff;           // 64*row + col - 64 - 1
        int y = 0;
        while (y < 3) {
            int x = 0;
            while (x < 3) {
                // Only cells without bit 12 get bit 14, and bit 15 is cleared with it. For
                // example, a unit at column 10, row 5 starts at 265, which is row 4, column 9.
                if ((mapData[pos] & 0x1000) == 0) {
                    mapData[pos] = (short) ((mapData[pos] & 0x3fff)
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

    /** Clears the two top flag bits of the 3x3 tiles around the record's position. */
    final void clearNeighborFlags(int player, int unit) {
        // The position holds x in the high byte and y in the low byte, so the tile index is x + 64
        // * y.
        short pos = unitRecords[player][unit * 8 + 0];
        int tile = (pos >>> 8) + (pos & 255) * 64;
        // Masking with 4095 wraps neighbours of edge cells to the other side of the map instead of
        // leaving the array. 0x3FFF clears only bits 14 and 15.
        mapData[(tile - 64 - 1) & 4095] &= 0x3FFF;
        mapData[(tile - 64 - 0) & 4095] &= 0x3FFF;
        mapData[(tile - 64 + 1) & 4095] &= 0x3FFF;
        mapData[(tile - 1) & 4095] &= 0x3FFF;
        mapData[(tile + 0) & 4095] &= 0x3FFF;
        mapData[(tile + 1) & 4095] &= 0x3FFF;
        // +63 is the neighbour at x - 1, y + 1.
        mapData[(tile + 63) & 4095] &= 0x3FFF;
        mapData[(tile + 64) & 4095] &= 0x3FFF;
        mapData[(tile + 64 + 1) & 4095] &= 0x3FFF;
    }

    // ============================================================
    // Level loader
    // ============================================================
    public final void loadLevel(int level) {
        // -32768 is bit 15, the bit clearNeighborFlags clears. drawMap skips such cells in the
        // object layer, and its ground switch has no case for them.
        if (GameSettings.fogOfWar == 1) {
            setRegionFlags(0, 0, 64, 64, -32768);
        } else {
            setRegionFlags(0, 0, 64, 64, 0);
        }

        byte[] data = com.ulysseo.mad.Resources.load(level);

        // level header
        int mixSeed = data[0] & 255;
        int stateSeed = data[1] & 255;
        if ((mixSeed | stateSeed) != 0) {
            randomMix = mixSeed;
            randomState = stateSeed;
        } else {
            scrolling = true;
        }

        for (int i = 0; i < 4; i++)
            scriptTimers[i] = 0;

        // player 1 stats
        playerStats[0][0] = data[2] & 255;
        playerStats[0][5] = data[3] & 255;
        playerStats[0][6] = data[4] & 255;
        playerStats[0][7] = data[5] & 255;

        // player 2 stats
        playerStats[1][5] = data[6] & 255;
        playerStats[1][6] = data[7] & 255;
        playerStats[1][7] = data[8] & 255;

        playerStats[0][8] = -1;
        playerStats[1][8] = -1;
        topBarDirty = true;

        cursorTileX = data[9] & 255;
        cursorTileY = data[10] & 255;
        updateCamera();

        // A little-endian 16-bit count; bytes 0x2C, 0x01 give 300.
        int blockCount = (data[12] & 255) << 8 | (data[11] & 255);

        // processing blocks
        int pos = 13;
        for (int block = 0; block < blockCount; block++) {
            switch (data[pos++]) {
            case 1:
                // The type byte comes first but is passed second, so it goes into a local. The
                // remaining reads rely on Java evaluating arguments left to right.
                int buildingType = data[pos++] & 255;
                addBuilding(data[pos++] & 255, buildingType, data[pos++] & 255, data[pos++] & 255, data[pos++] & 255, false);
                break;
            case 2:
                int unitType = data[pos++] & 255;
                placeUnit(data[pos++] & 255, unitType, data[pos++] & 255, data[pos++] & 255, false);
                break;
            case 3:
                // 768 sets both layer bits 8-9, the layer drawMap hands to drawMinimapTile.
                int tile = data[pos++] | 768;
                int x = data[pos++] & 255;
                int y = data[pos++] & 255;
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

    final void updateBuildings() {
        // Each player's entries are 4 ints apart, and their number is playerStats[player][4].
        for (int player = 0; player < 2; player++) {
            int offset = 0;
            int building = 0;
            while (building < playerStats[player][4]) {
                int state = buildingRecords[player][offset + 2];
                // While bit 30 is set, the low 16 bits count up by 8 per update. From 0 they pass
                // the 255 threshold on the 32nd update, at 256.
                if ((state & 1 << 30) != 0) {
                    state += 8;

                    int buildingType = buildingRecords[player][offset + 3] & 0xFF;

                    if ((state & 65535) >= 255) {
                        // Writing 255 drops bit 30 and every queue and progress bit, and keeps
                        // only the low byte.
                        buildingRecords[player][offset + 2] = 255;

                        if (player == 0) {
                            messageTimer = 20;
                            StringTable strings = new StringTable(67);

                            // For type 12 the text index rises by one for each of unlockFlags[36],
                            // [40] and [43], the flags of researchItem 13, 17 and 20, giving 12 to
                            // 15.
                            int textIndex = buildingType;
                            if (buildingType == 12) {
                                textIndex += unlockFlags[36] + unlockFlags[40] + unlockFlags[43];
                            }

                            messageLine2 = strings.get(textIndex);
                            messageLine1 = strings.get(16);
                            // Fires only when countBuildings reports exactly one such building, and
                            // only with hintsEnabled.
                            if (hintsEnabled && countBuildings(0, buildingType, true) == 1) {
                                showText(0, 68, buildingType);
                            }
                        }

                        switch (buildingType) {
                        case 1:
                            // Slots 10 and 11 hold the positions of the first two type-1 entries,
                            // with -1 meaning free. Later ones change neither slot, and for player
                            // 0 they reset unlockFlags[11].
                            if (playerStats[player][10] == -1) {
                                playerStats[player][10] = buildingRecords[player][offset];
                            } else {
                                if (playerStats[player][11] == -1) {
                                    playerStats[player][11] = buildingRecords[player][offset];
                                }
                                if (player == 0) {
                                    unlockFlags[buildingType + 10] = 0;
                                }
                            }
                            break;
                        case 2:
                            if (player == 0) {
                                unlockFlags[7] = 1;
                            }
                            break;
                        case 3:
                            if (player == 0) {
                                unlockFlags[9] = 1;
                            }
                            break;
                        case 5:
                            // Adds half the current speed, rounded down: 40 becomes 60, 3 becomes
                            // 4.
                            playerStats[player][56] += playerStats[player][56] >> 1;
                            break;
                        case 7:
                            if (player == 0) {
                                unlockFlags[4] = 1;
                            }
                            break;
                        case 8:
                            if (player == 0) {
                                if (playerStats[0][0] >= 2) {
                                    unlockFlags[6] = 1;
                                } else {
                                    unlockFlags[5] = 1;
                                }
                            }
                            break;
                        case 9:
                            playerStats[player][3] += 5;
                            if (player == 0) {
                                topBarDirty = true;
                            }
                            break;
                        case 10:
                            if (player == 0) {
                                unlockFlags[2] = 1;
                            }
                            break;
                        case 11:
                            if (player == 0) {
                                unlockFlags[0] = 1;
                                topBarDirty = true;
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
                            jobRecords[player][jobOffset + 0] = (short)offset;
                            jobRecords[player][jobOffset + 1] = 1000;
                            jobRecords[player][jobOffset + 3] = 0;
                            playerStats[player][48]++;
                            // store the job offset in the top byte of the type word
                            buildingRecords[player][offset + 3] &= 16777215;
                            // Readers mask the type with 0xFF, so the top byte does not disturb
                            // it. Only offsets below 256, that is up to 64 records, survive the
                            // shift.
                            buildingRecords[player][offset + 3] |= jobOffset << 24;
                        }
                    } else {
                        buildingRecords[player][offset + 2] += 8;
                    }
                } else {
                    // queued count in bits 16-23
                    int queued = state & 16711680;
                    if (queued != 0) {
                        // With bit 29 set, bits 8-15 advance by 8 per update (256 * 8 in the
                        // word). The step ends once that byte reaches 247, so from 0 it takes 32
                        // updates (0, 8, ..., 248).
                        if ((state & 1 << 29) != 0) {
                            if ((state & 65280) + 256 * 8 >= 65280) {
                                // Only player 0 gets the effects. For player 1 the step just ends
                                // when the bits are cleared below.
                                if (player == 0) {
                                    int researchItem = -1;
                                    // Each type walks its list in a fixed order and takes the
                                    // first entry whose flag is still 0. Every tested flag index
                                    // is 23 plus the researchItem it picks, which is the same index
                                    // set when the entry is granted. Once a list is used up,
                                    // researchItem stays -1 and no message appears.
                                    switch (buildingRecords[0][offset + 3] & 0xFF) {
                                    case 0:
                                        if (unlockFlags[26] == 0) {
                                            researchItem = 3;
                                            playerStats[0][50] += 5;
                                        } else if (unlockFlags[24] == 0) {
                                            researchItem = 1;
                                            playerStats[0][50] += 5;
                                        }
                                        break;
                                    case 1:
                                        if (unlockFlags[28] == 0) {
                                            researchItem = 5;
                                            playerStats[0][52] += 3;
                                        } else if (unlockFlags[32] == 0) {
                                            researchItem = 9;
                                            playerStats[0][51] += 3;
                                        } else if (unlockFlags[42] == 0) {
                                            researchItem = 19;
                                            playerStats[0][52] += 3;
                                        } else if (unlockFlags[41] == 0) {
                                            researchItem = 18;
                                            playerStats[0][51] += 3;
                                        }
                                        break;
                                    case 4:
                                        if (unlockFlags[37] == 0) {
                                            researchItem = 14;
                                            for (int i = 0; i < 13; i++) {
                                                playerStats[0][33 + i] += 1;
                                            }
                                        } else if (unlockFlags[34] == 0) {
                                            researchItem = 11;
                                            playerStats[0][42] += 1;
                                            playerStats[0][45] += 1;
                                        } else if (unlockFlags[33] == 0) {
                                            researchItem = 10;
                                            for (int i = 0; i < 13; i++) {
                                                playerStats[0][33 + i] += 1;
                                            }
                                        } else if (unlockFlags[35] == 0) {
                                            researchItem = 12;
                                            playerStats[0][42] += 1;
                                            playerStats[0][45] += 1;
                                        }
                                        break;
                                    case 5:
                                        researchItem = 6;
                                        // Type 5 has no flag check, so it can be granted again and
                                        // again, each time adding half the speed.
                                        playerStats[0][56] += playerStats[0][56] >> 1;
                                        break;
                                    case 6:
                                        if (unlockFlags[27] == 0) {
                                            researchItem = 4;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][13 + i] += 1;
                                            }
                                        } else if (unlockFlags[31] == 0) {
                                            researchItem = 8;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][23 + i] += 1;
                                            }
                                        } else if (unlockFlags[30] == 0) {
                                            researchItem = 7;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][13 + i] += 1;
                                            }
                                        } else if (unlockFlags[25] == 0) {
                                            researchItem = 2;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][23 + i] += 1;
                                            }
                                        } else if (unlockFlags[23] == 0) {
                                            researchItem = 0;
                                            for (int i = 0; i < 9; i++) {
                                                playerStats[0][13 + i] += 1;
                                            }
                                        } else if (unlockFlags[38] == 0) {
                                            researchItem = 15;
                                            unlockFlags[8] = 1;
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
                                            unlockFlags[15] = 1;
                                            unlockFlags[16] = 1;
                                            unlockFlags[17] = 1;
                                            unlockFlags[18] = 1;
                                            unlockFlags[2] = 0;
                                            unlockFlags[3] = 1;
                                            remapUnitType(2, 3);
                                        } else if (playerStats[0][0] == 2) {
                                            unlockFlags[12] = 1;
                                            unlockFlags[14] = 1;
                                            unlockFlags[13] = 1;
                                            // The type-8 flag moves from unlockFlags[5] to [6],
                                            // matching the completion code, which uses 6 once stat
                                            // 0 is 2 or more.
                                            unlockFlags[6] = unlockFlags[5];
                                            unlockFlags[5] = 0;
                                            remapUnitType(5, 6);
                                        }
                                        topBarDirty = true;
                                        // No researchItem is chosen here, so the message block is
                                        // skipped.
                                        showText(0, 60, playerStats[0][0] - 1);
                                        break;
                                    case 12:
                                        if (unlockFlags[36] == 0) {
                                            researchItem = 13;
                                            playerStats[0][47] = 0;
                                            playerStats[0][46] = 2;
                                            playerStats[0][45] = 15;
                                            playerStats[0][12] = 25;
                                            playerStats[1][12] = 25;
                                        } else if (unlockFlags[40] == 0) {
                                            researchItem = 17;
                                            playerStats[0][47] = 3;
                                            playerStats[0][46] = 3;
                                            playerStats[0][45] = 20;
                                            playerStats[0][12] = 36;
                                            playerStats[1][12] = 36;
                                        } else if (unlockFlags[43] == 0) {
                                            researchItem = 20;
                                            playerStats[0][47] = 2;
                                            playerStats[0][46] = 4;
                                            playerStats[0][45] = 25;
                                            playerStats[0][12] = 36;
                                            playerStats[1][12] = 36;
                                        }
                                        break;
                                    }
                                    if (researchItem >= 0) {
                                        // Marks this entry as granted so the list moves on to the
                                        // next entry next time.
                                        unlockFlags[23 + researchItem] = 1;
                                        messageTimer = 20;
                                        StringTable strings = new StringTable(66);
                                        messageLine2 = strings.get(24);
                                        messageLine1 = strings.get(researchItem);
                                    }
                                    // setState(8) runs for player 0 even when nothing was granted.
                                    setState(8);
                                }
                                // Keeping only the low byte ends the step and drops bit 29
                                // together with any queue.
                                buildingRecords[player][offset + 2] &= 255;
                            } else {
                                buildingRecords[player][offset + 2] += 256 * 8;
                            }
                        } else {
                            int speed = playerStats[player][56];
                            // The check keeps progress below 65280, so the sum never carries into
                            // bit 16. Masking the added speed keeps it out of the low byte.
                            if ((state & 65280) + speed < 65280) {
                                buildingRecords[player][offset + 2] +=
                                        speed & 65280;
                            } else {
                                int unitType = 0;
                                switch (buildingRecords[player][offset + 3] & 0xFF) {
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
                                    // parity of frameCount.
                                    if ((frameCount & 1) != 0) {
                                        unitType = 0;
                                    }
                                    break;
                                }
                                if (canAfford(player, 0, unitType)) {
                                    int baseX = buildingRecords[player][offset + 0] >>> 8;
                                    int baseY = buildingRecords[player][offset + 0] & 0xff;
                                    int x = baseX + 1;
                                    int y = baseY + 1;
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
                                        if ((mapData[x + (y << 6) & 4095] & 0x0FFF) == 0 && (
                                                (x | y) & ~63) == 0) {
                                            // One queued unit is worth 65536 (bit 16), so this is
                                            // the queue count minus one, still in bits 16-23 and
                                            // ready to be ORed back in.
                                            int remaining = queued - 65536;
                                            // The message is set before placement, so player 0
                                            // sees it even when placeUnit fails.
                                            if (player == 0) {
                                                messageTimer = 20;
                                                StringTable strings = new StringTable(64);
                                                messageLine2 = strings.get(unitType);
                                                messageLine1 = strings.get(10);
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
                                                    buildingRecords[player][offset + 2] &= ~0xffff00;
                                                } else {
                                                    buildingRecords[player][offset + 2] &= ~0xffff00;
                                                    buildingRecords[player][offset + 2] |= remaining;
                                                }
                                            } else {
                                                // A failed placement drops the whole queue, not just
                                                // one unit.
                                                buildingRecords[player][offset + 2] &= ~0xffff00;
                                                buildingRecords[player][offset + 2] &= ~0xff0000;
                                            }
                                            if (player == 0) {
                                                setState(8);
                                            }
                                            break;
                                        }
                                        // After nine failed probes the distance grows by one and
                                        // the direction restarts at 1. Each probe is a directionTable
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
                                        x = baseX
                                                + directionTable[idx]
                                                        * dist;
                                        y = baseY
                                                + directionTable[idx + 1]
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
                building++;
            }
        }
    }

    // ============================================================
    // Drawing: world
    // ============================================================

    final void drawMap(Graphics g) {
        int cursorColor = 16711680;
        if (selectionMode == 1) {
            cursorColor = 65280;
        }

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int rows = viewRows;

        // camera position in isometric map coordinates
        int mapX = scrollX + (scrollY << 1);
        int mapY = (scrollY << 1) - scrollX;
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
        cursorDrawX = -64;
        cursorDrawY = -64;

        // ground layer
        while (rows-- > 0) {
            int tileX = baseX - indent;
            int columns = this.viewColumns;
            while (columns-- > 0) {
                // Cells outside 0 to 63 on either axis, negatives included, get sprite 0, the same
                // as a 768 cell.
                if (((col | row) & ~63) == 0) {
                    int cell = col + (row << 6);
                    // remember where the cursor tile is drawn
                    if (cell == cursorCell) {
                        cursorDrawX = tileX;
                        cursorDrawY = tileY;
                    }

                    if ((mapData[cell] & 0xFFF) == 768) {
                        drawImage(g, 0, tileX, tileY, 0);
                    } else {
                        // Only the top four bits choose the ground. Other values, including any
                        // with bit 15 set, draw nothing and leave the black fill.
                        switch (mapData[cell] & 61440) {
                        case 0:
                        case 4096:
                            drawImage(g, 4, tileX, tileY, 0);
                            break;
                        case 16384:
                            drawImage(g, 5, tileX, tileY, 0);
                        }
                    }
                } else {
                    drawImage(g, 0, tileX, tileY, 0);
                }

                // One tile right on screen is one diagonal map step, col up and row down.
                tileX += 64;
                col++;
                row--;
            }

            // alternate the half-tile indent of each row
            if (indent == 0) {
                indent = 32;
                col -= this.viewColumns;
                row += this.viewColumns + 1;
            } else {
                indent = 0;
                col -= this.viewColumns - 1;
                row += this.viewColumns;
            }

            tileY += 16;
        }

        // upper half of the cursor
        if (cursorCell >= 0 && (selectionMode != 1 || mapData[cursorCell] >= 0)) {
            g.setColor(cursorColor);
            g.drawLine(cursorDrawX - 32, cursorDrawY, cursorDrawX, cursorDrawY - 16);
            g.drawLine(cursorDrawX + 32, cursorDrawY, cursorDrawX, cursorDrawY - 16);
            // The line is redrawn one pixel right to make it two pixels wide. The offset is
            // restored because the lower half reuses it.
            cursorDrawX += 1;
            g.drawLine(cursorDrawX - 32, cursorDrawY, cursorDrawX, cursorDrawY - 16);
            g.drawLine(cursorDrawX + 32, cursorDrawY, cursorDrawX, cursorDrawY - 16);
            cursorDrawX -= 1;
        }

        // if any effects to show
        if (markerTimer > 0) {
            drawDiamonds(g);
        }

        // object layer
        tileY = startY;
        col = startCol;
        row = startRow;
        indent = 32;
        rows = this.viewRows;
        while (rows-- > 0) {
            int tileX = baseX - indent;
            int columns = this.viewColumns;
            while (columns-- > 0) {
                if (((col | row) & ~63) == 0) {
                    int cell = col + (row << 6);
                    short value = mapData[cell];
                    int kind = value & 0x300;
                    // value > 0 skips empty cells and cells with bit 15 set, and bits 8-9 then
                    // choose the drawer.
                    if (value > 0) {
                        switch (kind) {
                        case 256:
                            drawBuilding(g, tileX, tileY, cell);
                            break;
                        case 512:
                            drawUnit(g, tileX, tileY, cell);
                            break;
                        case 768:
                            if ((mapData[cell] & 3) != 0) {
                                drawResource(g, tileX, tileY, cell);
                            }
                            break;
                        }
                    } else if (kind == 512) {
                        int owner = (value & 0xc00) >> 10;
                        int slot = value & 0xff;
                        if ((unitRecords[owner][(slot << 3) + 7] & 0xff) == 1) {
                            clearNeighborFlags(owner, slot);
                            drawUnit(g, tileX, tileY, cell);
                        }
                    }

                    // lower half of the cursor
                    if (cell == cursorCell && (selectionMode != 1 || mapData[cursorCell] >= 0)) {
                        g.setColor(cursorColor);
                        g.drawLine(cursorDrawX - 32, cursorDrawY, cursorDrawX,
                                   cursorDrawY + 16);
                        g.drawLine(cursorDrawX + 32, cursorDrawY, cursorDrawX,
                                   cursorDrawY + 16);
                        cursorDrawX += 1;
                        g.drawLine(cursorDrawX - 32, cursorDrawY, cursorDrawX,
                                   cursorDrawY + 16);
                        g.drawLine(cursorDrawX + 32, cursorDrawY, cursorDrawX,
                                   cursorDrawY + 16);
                        cursorDrawX -= 1;
                    }
                }

                tileX += 64;
                col++;
                row--;
            }

            if (indent == 0) {
                indent = 32;
                col -= this.viewColumns;
                row += this.viewColumns + 1;
            } else {
                indent = 0;
                col -= this.viewColumns - 1;
                row += this.viewColumns;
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
    final void drawActionEffect(Graphics g, int kind, int x, int y, int segment, int transform) {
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
            drawSprite(g, spriteId, x, y, 0, 0, 20, 2, transform, 0);
            break;
        case 1:
            drawSprite(g, spriteId, x, y, 0, 2, 20, 14, transform, 0);
            break;
        case 2:
            drawSprite(g, spriteId, x, y, 0, 16, 20, 18, transform, 0);
            break;
        case 3:
            drawSprite(g, spriteId, x, y, 0, 34, 20, 4, transform, 0);
            break;
        }
    }
  
  // Draws one segment of an arced projectile path; step selects the point along the arc
  final void drawTrajectory(Graphics g, int sx, int sy, int ex, int ey, int step, int type) {
    int t1 = step & 15;
    int t2 = t1 - 1;
    if (t2 < 0) t2 = 0;
    
    int dx = ex - sx;
    int dy = ey - sy;
    
    // Step 0 gives t1 = t2 = 0, so the two points match and nothing is drawn. With dx=100 and
    // t1=8, the offset is 16000>>8 = 62.
    int p1x = ((dx * 20) * t1) >> 8;
    int p1y = (((dy * 20) * t1) - (AudioControl.sin( 64 + (t1 << 6) ) >> 4)) >> 8;
    int px1 = sx + p1x;
    int py1 = sy + p1y;
    
    int p2x = ((dx * 20) * t2) >> 8;
    int p2y = (((dy * 20) * t2) - (AudioControl.sin( 64 + (t2 << 6) ) >> 4)) >> 8;
    int px2 = sx + p2x;
    int py2 = sy + p2y;
    
    if (px1 == px2 && py1 == py2) return;
    
    switch (type)
    {
      case 0: // Yellow
        g.setColor(0xFFFF00);
        g.drawLine(px1, py1, px2, py2);
        g.fillRect(px1 - 1, py1 - 1, 3, 3);
        break;
      case 1: // White
        g.setColor(0xFFFFFF);
        g.drawLine(px1, py1, px2, py2);
        break;
      default: // Gray
        g.setColor(0xC0C0C0);
        g.drawLine(px1, py1, px2, py2);
        g.fillRect(px1 - 1, py1 - 1, 3, 3);
        break;
    }
  }
  
  final void drawUnit(Graphics g, int x, int y, int index) {
    short tile = mapData[index];
    int tOff = (tile & 255) << 3;
    int player = (tile & 3072) >> 10;
    
    int unitType = unitRecords[player][tOff + 3] & 255;
    int variant = player; 
    int status = unitRecords[player][tOff + 7] & 15;
    
    // Other players' units on flagged tiles are only drawn while in status 1
    if (variant != 0) {
       if ((tile & 0x4000) != 0 && status != 1) return; 
    }

    int state = 0;
    int z = 0;
    int fr = (unitRecords[player][tOff + 7] >>> 8) & 255;

    switch (status) {
      case 0: case 3: state = 0; 

              z = (unitRecords[player][tOff + 6] & 0xFF00) >> 8; break;
      case 1:
              if (unitType == 4 || unitType == 8) { state = 3; break; }
              z = -AudioControl.abs( AudioControl.cos( (fr & 0x7) << 7 ) >> 14 );
              state = 4; break;
      case 2: z = -AudioControl.abs( AudioControl.cos( (fr & 0x7) << 7 ) >> 14 );
              state = 2; break;
      case 4: z = -AudioControl.abs( AudioControl.cos( (fr & 0x7) << 7 ) >> 14 );
              state = 1; break;
    }

    int h = 80 + ((unitRecords[player][tOff + 6] & 0xFF) << 1);
    int animFrame = (z != 0) ? (this.frameCount & 1) : 0;

    int drawX = x + this.directionTable[h++] * z; 
    int drawY = y + this.directionTable[h] * z;

    int flipX = ((unitRecords[player][tOff + 4] & 0x4000) != 0) ? 2 : 0;
    animFrame += (unitRecords[player][tOff + 4] & 0x2000) != 0 ? 2 : 0;
    
    if ((unitRecords[player][tOff + 4] & 0x1000) != 0) {
       variant = 3; 
       // The 0x1000 flag lasts for one draw only; variant 3 makes drawUnitSprite draw nothing, so the
       // unit is skipped for this frame.
       unitRecords[player][tOff + 4] &= 0xefff;
    }
    
    switch (state) {
      case 0: drawUnitSprite(g, unitType, drawX, drawY, animFrame, flipX, variant); break;
      case 1: case 2: case 4:
        // animFrame decides whether the sprite goes under or over the effect.
        if (animFrame == 0) drawUnitSprite(g, unitType, drawX, drawY, animFrame, flipX, variant);
              // fr is local here and never written back, so the effect shows only for the advanced
              // phases 0-3.
              fr = (fr + 2) & 7;
              if (fr < 4) {
                  int attackX = x - 12 * this.directionTable[h - 1] - 8;
                  int attackY = y - (12 * this.directionTable[h]) - 8;
                  drawActionEffect(g, state, attackX, attackY, fr, flipX);
              }
            if (animFrame != 0) drawUnitSprite(g, unitType, drawX, drawY, animFrame, flipX, variant);
            break;
      case 3:
        if (animFrame == 0) drawUnitSprite(g, unitType, drawX, drawY, animFrame, flipX, variant);
              int destX = unitRecords[player][tOff + 5] >>> 8;
              int destY = unitRecords[player][tOff + 5] & 255;
              int sX = destX - (unitRecords[player][tOff + 0] >>> 8);
              int sY = destY - (unitRecords[player][tOff + 0] & 255);
              // Isometric offset of the target tile; e.g. sX=2, sY=1 gives fx=26 and fy=36.
              int fx = 26 * (sX - sY);
              int fy = (sX + sY) * 12;
              if (unitType == 4) drawTrajectory(g, x, y - 4, x + fx, y + fy, fr, 1);
              else drawTrajectory(g, x, y - 4, x + fx, y + fy, fr, 0);
        if (animFrame != 0) drawUnitSprite(g, unitType, drawX, drawY, animFrame, flipX, variant);
        break;
    }

    tile = unitRecords[player][tOff + 4];
    x = drawX; y = drawY + (-5); // Health bar offset
    y -= (this.unitSprites[unitType] >> 1) + 5;

    int iconSrcY = 0;
    switch (unitRecords[player][tOff + 7] & 0xF) {
      case 0: iconSrcY = -1; break;
      case 1: iconSrcY = 16; break;
      case 4: iconSrcY = 32; break;
    }
    if (iconSrcY >= 0) {
      drawSprite(g, 9, x - 20, y - 9, 0, iconSrcY, 16, 16, 0, 0);
      x += 9;
    }

    int health = tile & 0xFF;
    if (health < 255 || (tile & 0x8000) != 0) {
      x -= 9;
      int color = 0xFF00;
      if ((tile & 0x8000) != 0) {
        g.setColor(0);
        g.fillRect(x, y, 18, 4);
        g.setColor((this.selectionOffset != -1) ? 0xffffff : 0);
        g.fillRect(x - 1, y - 1, 18, 4);
        color = (this.selectionType != -1) ? color : 0x21ff;
      } else {
        g.setColor(0);
        g.fillRect(x - 1, y - 1, 18, 4);
      }
      // Health 0-255 maps to 1-16 pixels; e.g. health 100 gives 7 green and 9 red.
      int bar = (health >> 4) + 1;
      g.setColor(color);
      g.fillRect(x, y, bar, 2);
      g.setColor(0xff0000);
      g.fillRect(x + bar, y, 16 - bar, 2);
    }
  }

  final void drawResource(Graphics g, int x, int y, int index) {
    int i = 0, j = 0;
    i += mapData[index] & 3;
    if (i == 1) drawImage(g, i, x + 12, y + 16, 0);
    else drawImage(g, i, x, y, 0);

    if ((mapData[index] & 128) != 0) {
      x -= 8; y -= 4;
      g.setColor(0);g.fillRect(x, y, 18, 4);
      g.setColor(14474460);g.fillRect(x - 1, y - 1, 18, 4);
      i = (mapData[index] & 124) >> 2;
      // The amount in bits 2-6 (0-31) is halved to a 0-16 pixel bar; 31 gives a full 16.
      j = (i + 1 >> 1);
      g.setColor(65280);g.fillRect(x, y, j, 2);
      g.setColor(16711680);g.fillRect(x + j, y, 16 - j, 2);
    }
  }

  
  final void drawUnitSprite(Graphics g, int unitType, int x, int y, int frameIdx, int transform, int variant) {
    if (variant == 3) return;
    int height = this.unitSprites[unitType];

    // Per-type frame offsets start at byte 10 of the type's 8-byte block
    int i = (unitType << 3) + (10 + (frameIdx << 1));

    int srcX = this.unitSprites[i++];
    int width = this.unitSprites[i];
    int imageId = 22 + unitType;
    
    drawSprite(g, imageId, x, y, srcX, 0, width, height, transform, variant);
  }

  final void drawBuilding(Graphics g, int x, int y, int index) {
    short tile = mapData[index];
    int tOff = (tile & 255) << 2;
    int player = (tile & 3072) >> 10;
    
    int state = buildingRecords[player][tOff + 2];
    int typeWord = buildingRecords[player][tOff + 3];
    int age = playerStats[player][0];
    int variant = player;

    int imageId = 0;

    if (typeWord >= 12) {
      imageId = this.unlockFlags[36];
      imageId += this.unlockFlags[40];
      imageId += this.unlockFlags[43];
      imageId = 33 + this.buildingImageIds[imageId + ((typeWord & 255) << 2)];
    } else {
              imageId = 33 + this.buildingImageIds[age + ((typeWord & 255) << 2)];
    }

    // While bit 30 is set, the low byte takes the hit points, or the whole word becomes 255 once
    // they reach 255, which also clears every flag.
    if ((state & 1073741824) != 0) {
      int hp = state & 65535;
              if (hp >= 255) {
        buildingRecords[player][tOff + 2] = 255;
              } else {
        buildingRecords[player][tOff + 2] &= -256;
        buildingRecords[player][tOff + 2] |= hp;
      }
              imageId = 32;
    }

    if ((state & 268435456) != 0) {
      buildingRecords[player][tOff + 2] &= -268435457;
      variant = 3;
    }
          
    // The job id sits in the top byte of the type word; without one, or while in frame 32, only
    // the building is drawn.
    if ((typeWord & ~0xff) == 0 || imageId == 32) {
              drawImage(g, imageId, x, y, variant);
    } else {
        
        int jobOffset = typeWord >>> 24;
        
              int targetCell = this.jobRecords[player][jobOffset + 2];
        int targetX = targetCell >>> 8;
        int targetY = targetCell & 255;
        
              int sX = targetX - (buildingRecords[player][tOff + 0] >>> 8);
              int sY = targetY - (buildingRecords[player][tOff + 0] & 255);
              
              int fx = 26 * (sX - sY);
              int fy = (sX + sY) * 12;
              
              int shotStyle = playerStats[player][0x2F];
              
        // Draw the building and its path in depth order
        if (fy >= -10) {
          drawImage(g, imageId, x, y, variant);
                  drawTrajectory(g, x, y - 32, x + fx, y + fy, this.jobRecords[player][jobOffset + 3], shotStyle);
        } else {
          drawTrajectory(g, x, y - 32, x + fx, y + fy, this.jobRecords[player][jobOffset + 3], shotStyle);
          drawImage(g, imageId, x, y, variant);
        }
    }

    // The bar shows while any of bits 16-31 is set.
    if ((state & 4294901760L) != 0 || (state & 2147483648L) != 0) {
      int f = (imageId << 1) + 1;
      int frameH = this.imageAnchors[f];
      y -= frameH; 
      
      x -= 16; 
      y -= 5;
      
      g.setColor(0);g.fillRect(x, y, 34, 4);
      g.setColor(0);g.fillRect(x - 1, y - 1, 34, 4);
      
      int bar = 0;
      if ((state & 16711680) == 0) {
         // The low byte plus one (1-256) shifted by 3 gives up to 32 pixels; 255 fills the bar.
         bar = (state & 0xFF) + 1; 
         g.setColor(0xFF00);
      } else {
        bar = ((state & 0xFF00) >> 8) + 1; 
        
        // Bit 29 hides the queue count and tints the bar magenta.
        if ((state & 536870912) == 0) {
             String s = "" + ((state >> 16) & 0xFF);
             int sw = measureText(s);
             int centerY = y - (this.lineHeight >> 1);
             g.drawString(s, x - sw - 4, centerY, Graphics.TOP | Graphics.LEFT);
          g.setColor(0x0000ff);
        } else g.setColor(0xff00ff);
      }
      int bar_w = bar >> 3;
      g.fillRect(x, y, bar_w, 2);
      if ((state & 16711680) == 0) g.setColor(16711680);
      else g.setColor(0x8080ff);
      g.fillRect(x + bar_w, y, 32 - bar_w, 2);
    }
  }

  public final boolean placeUnit(int player, int type, int cx, int cy, boolean payCost)
  {
    int px = cx & 63, py = cy & 63; 
    int idx = px + (py << 6);

    if ((this.mapData[idx] & 4095) != 0) return false;
    
    if (payCost) {
      deductCost(player, 0, type);
    }
    addRecord(player, 2, type);
        
    int n = this.playerStats[player][2]; 
    // The cost and the record above are already applied when this limit rejects the unit. 26 slots
    // of 8 shorts fit the slot number in the tile's low byte.
    if (n >= 26) { return false; }
    
    int base = n << 3;
    // Tile layout: top four bits kept, bit 9 marks a unit, bits 10-11 hold the owner, the low byte
    // holds the slot.
    this.mapData[idx] = (short)((this.mapData[idx] & 61440) | 512 | n | (player << 10) & 3072);
    int enc = px << 8 | py;
    // Packed as x<<8|y. Word 0 is the current tile and word 2 the target; tickUnitMovement moves the unit
    // while they differ.
    this.unitRecords[player][base + 0] = (short) enc;
    this.unitRecords[player][base + 2] = (short) enc;
    this.unitRecords[player][base + 1] = (short) enc;
    this.unitRecords[player][base + 3] = (short) type; 
    // Word 4 low byte is health, so 255 means full and hides the health bar.
    this.unitRecords[player][base + 4] = 255;
    this.unitRecords[player][base + 6] = 0;
    this.unitRecords[player][base + 7] = 0;
    
    if ((this.selectionType == type || this.selectionType == -1) && (this.selectionPlayer == 0) && (this.selectionOffset == -1) && (player == 0) && ((this.selectionType != -1) || (type >= 2)))
      this.unitRecords[player][base + 4] |= -32768;
      
    if (player == 0) clearNeighborFlags(0, this.playerStats[player][2]); 

    this.playerStats[player][0x37] += this.playerStats[player][0x17 + type] + this.playerStats[player][0x0D + type];
    this.playerStats[player][2]++;
    this.playerStats[player][86]++;
    
    // Types 0 and 1 share the first per-type counter.
    type--; if (type < 0) type = 0;
    this.playerStats[player][0x39 + type]++;
    
    return true;
  }

  
  final int queueUnit(int player, int kind)
  {
    int producerType = 0;
    switch (kind) {
      case 7: producerType = 2; break;
      case 9: producerType = 3; break;
      case 2: case 3: producerType = 10; break;
      case 5: case 6: producerType = 8; break;
      case 8: producerType = 6; break;
      case 4: producerType = 7; break;
      case 0: producerType = 11; break;
    }

    int idx = 0;
    for (int n = 0; n < this.playerStats[player][4]; n++) {
      int type = this.buildingRecords[player][idx + 3] & 255;
      if (type == producerType) {
        // Only the first building of the matching type is tried; if its bit 30 is set the claim
        // fails without looking further.
        if ((this.buildingRecords[player][idx + 2] & 1073741824) != 0) return -1;
        // Adding 65536 bumps the queue count in bits 16-23, which drawBuilding prints beside the
        // bar. The returned value is the building's array offset, which is four times its slot
        // number.
        this.buildingRecords[player][idx + 2] += 65536;
        this.playerStats[player][0x31]++;
        
        int typeSlot = kind - 1;
        if (typeSlot < 0) typeSlot = 0;
        this.playerStats[player][0x42 + typeSlot]++;
        
        return idx;
      }
      idx += 4;
    }
    return -1;
  }

  final void remapUnitType(int oldId, int newId) {
    int oldIdx = oldId - 1, newIdx = newId - 1;
    int oldSlot = oldIdx; int newSlot = newIdx;
    if (oldSlot < 0) oldSlot = 0; if (newSlot < 0) newSlot = 0;
    
    for (int player = 0; player < 2; player++) {
      int idx = 0;
      int count = this.playerStats[player][2];
      for (int n = 0; n < count; n++) {
        int type = this.unitRecords[player][idx + 3] & 255;
        if (type == oldId) {
          // The high byte of word 3 is kept and only the type byte is replaced.
          this.unitRecords[player][idx + 3] &= 0xff00;
          this.unitRecords[player][idx + 3] |= newId;
        }
        idx += 8;
      }
      this.playerStats[player][0x39 + newSlot] = this.playerStats[player][0x39 + oldSlot];
      this.playerStats[player][0x39 + oldSlot] = 0;
      this.playerStats[player][0x42 + newSlot] = this.playerStats[player][0x42 + oldSlot];
      this.playerStats[player][0x42 + oldSlot] = 0;
    }
  }

  final void tickUnitMovement(int player, int offset)
  {
    short s = 0;
    // Count down the cooldown in bits 8-11, else move the unit toward its target
    if (((s = this.unitRecords[player][offset + 6]) & 3840) != 0) {
      short m = 0;
      switch (this.unitRecords[player][offset + 3] & 255) {
        case 0: case 1: m = 512; break;
        case 2: case 4: m = 768; break;
        case 3: case 5: case 6: m = 1024; break;
        case 7: case 8: m = 256; break;
        case 9: m = 1536; break;
        default: return;
      }
      // The cooldown drops by the per-type step and the low byte is kept. If the drop wraps, the
      // masked result exceeds s and the cooldown is zeroed; e.g. 0x100 minus step 0x200 gives
      // 0xF00, which is then cleared.
      this.unitRecords[player][offset + 6] = 
        (short)(((s - m) & 3840) | (s & 255));
      if (s < this.unitRecords[player][offset + 6]) this.unitRecords[player][offset + 6] &= 255;
    } 
    else if (this.unitRecords[player][offset + 0] != this.unitRecords[player][offset + 2]) {
      int idx = offset >> 3;
      if (player == 0) {
        // With fogOfWar 1 the player's neighbor flags are lifted before the move check and set
        // again afterwards, so the unit's own flags neither block it nor stay at its old tile.
        if (GameSettings.fogOfWar == 1) markAreaFlags(0, idx);
        if (moveUnitStep(0, idx)) updateFacing(0, idx);
        if (GameSettings.fogOfWar == 1) clearNeighborFlags(0, idx);
      } else {
        if (moveUnitStep(player, idx)) updateFacing(player, idx);
      }
    }
  }
  
  public final void removeUnit(int player, int index)
  {
    if (GameSettings.fogOfWar == 1) {
       markAreaFlags(0, index);
    }
    this.playerStats[player][2]--;
    
    // This is computed after the decrement, so last is the offset of the final occupied slot;
    // offset equal to last means the removed unit was already last and nothing moves.
    int last = this.playerStats[player][2] << 3;
    int offset = index << 3;
    
    if ((player == 0) && (last == 0) && (this.playerStats[0][4] == 0)) {
      showText(0, 96, 1);
    }
    
    int pos = this.unitRecords[player][offset + 0];
    pos = ((pos >>> 8 & 63) + ((pos & 63) << 6));
    // The tile keeps only bit 14; the unit marker, owner bits and slot number are all cleared.
    this.mapData[pos] = 16384;
    
    int type = this.unitRecords[player][offset + 3] & 255;
    addRecord(player, 0, type);
    
    this.playerStats[player][0x37] -= this.playerStats[player][0x17 + type] + this.playerStats[player][0x0D + type];
    type--; if (type < 0) type = 0;
    this.playerStats[player][0x39 + type]--;
    
    // Move the last unit into the freed slot
    if (offset < last)
    {
      pos = this.unitRecords[player][last + 0];
      pos = ((pos >>> 8 & 63) + ((pos & 63) << 6));
      
      this.mapData[pos] &= -256;
      this.mapData[pos] |= index;
      
      for (int i = 0; i < 8; i++) {
        this.unitRecords[player][offset++] = this.unitRecords[player][last];
        this.unitRecords[player][last++] = 0;
      }
    }
    
    this.playerStats[player][87]++;
    if (player == 0) this.topBarDirty = true;
  }

    final void updateUnitStates() {
        // Bit 3 of frameCount is set for 8 frames out of every 16, so idle units at their target
        // gain one health point per update only then, capped at 255.
        boolean t = (this.frameCount & 8) != 0;
        for (int player = 0; player < 2; player++) {
            int wc = 0;
            int offset = 0;
            while (wc < this.playerStats[player][2]) {
                int unit_state = this.unitRecords[player][offset + 7] & 15;
                switch (unit_state) {
                    case 0:
                        if (t && this.unitRecords[player][offset + 0] == this.unitRecords[player][offset + 2]) {
                            if ((this.unitRecords[player][offset + 4] & 255) < 255) {
                                this.unitRecords[player][offset + 4]++;
                            }
                        }
                    // State 0 falls through, so idle units also run tickUnitMovement.
                    case 3:
                        this.tickUnitMovement(player, offset);
                        break;
                    case 2:
                        // State 2 counts down bits 8 and up of slot 7 once per update. At zero the
                        // unit switches to state 3, keeps its resource type in bits 4-7, and heads
                        // for the tile from findDropOff.
                        int timer = this.unitRecords[player][offset + 7] >>> 8;
                        if (--timer == 0) {
                            this.unitRecords[player][offset + 2] = (short)this.findDropOff(player, this.unitRecords[player][offset + 0], this.unitRecords[player][offset + 7]);
                            this.unitRecords[player][offset + 7] &= 240;
                            this.unitRecords[player][offset + 7] |= 3;
                            int workTile = this.unitRecords[player][offset + 5] >>> 8 | (this.unitRecords[player][offset + 5] & 255) << 6;
                            // Resource tiles keep the amount left in bits 2-6. While some remains,
                            // the lowered amount is written back with bit 7 set and the unit keeps
                            // this tile. Otherwise the tile's low 12 bits are cleared and the 8
                            // neighbours are searched for a tile of the same resource type.
                            int resLeft = (this.mapData[workTile] & 124) >> 2;
                            if (--resLeft != 0 && (this.mapData[workTile] & 768) == 768) {
                                this.mapData[workTile] &= 65411;
                                this.mapData[workTile] |= resLeft << 2;
                                this.mapData[workTile] |= 128;
                                break;
                            }
                            if ((this.mapData[workTile] & 768) == 768) {
                                this.mapData[workTile] &= 61440;
                            }
                            int i = 0;
                            while (i < 8) {
                                int ix = this.unitRecords[player][offset + 5] >>> 8;
                                int iy = this.unitRecords[player][offset + 5] & 255;
                                int new_x = ix + this.directionTable[i << 1];
                                int new_y = iy + this.directionTable[(i << 1) + 1];
                                // This is true only when both coordinates are in 0..63. A negative
                                // value fails too, because its high bits are set.
                                if (((new_x | new_y) & -64) == 0) {
                                    int new_i = new_x + (new_y << 6);
                                    if ((this.mapData[new_i] & 768) == 768 && (this.unitRecords[player][offset + 7] & 240) >> 4 == (this.mapData[new_i] & 3)) {
                                        this.unitRecords[player][offset + 5] = (short)(new_x << 8 | new_y);
                                        i = 10;
                                    }
                                }
                                ++i;
                            }
                        } else {
                            this.unitRecords[player][offset + 7] &= 255;
                            this.unitRecords[player][offset + 7] = (short)(this.unitRecords[player][offset + 7] | timer << 8);
                        }
                        break;
                    case 1:
                        // State 1 counts updates in bits 8-14 of slot 7, in steps of 256. Types 4
                        // and 8 strike when the count reaches 3840 (every 15th update), the others
                        // at 2048 (every 8th). The count then restarts from 0.
                        int unit_job = this.unitRecords[player][offset + 7] & 32512;
                        int job = unit_job + 256;
                        int unit_x = this.unitRecords[player][offset + 5] >>> 8;
                        int unit_y = this.unitRecords[player][offset + 5] & 255;
                        int tile = unit_x + (unit_y << 6);
                        int u = (this.mapData[tile] & 3072) >> 10;
                        if (u != player && (this.mapData[tile] & 4095) != 0) {
                            boolean attack = false;
                            int typ = this.unitRecords[player][offset + 3] & 255;
                            if (typ == 4 || typ == 8 ? job >= 3840 : job >= 2048) {
                                attack = true;
                            }
                            if (attack) {
                                this.unitRecords[player][offset + 7] &= 255;
                                this.applyDamage(player, offset, tile, u);
                            } else {
                                this.unitRecords[player][offset + 7] &= 255;
                                this.unitRecords[player][offset + 7] += job & 32512;
                            }
                        } else {
                            // The work tile is empty or belongs to this player, so the unit drops
                            // to state 0.
                            this.unitRecords[player][offset + 7] = 0;
                        }
                        break;
                    case 4:
                        // State 4 uses the same 256-step counter as state 1. The counter is put
                        // back after tickRepair, which may have reset the state to 0.
                        job = this.unitRecords[player][offset + 7] & 32512;
                        int n6 = job + 256;
                        this.tickRepair(player, offset);
                        this.unitRecords[player][offset + 7] &= 255;
                        this.unitRecords[player][offset + 7] |= n6;
                    }
                ++wc;
                offset += 8;
            }
        }
    }

    /**
     * Decides a unit's next state from what occupies (unit_x, unit_y); index is the unit's offset
     * in unitRecords, a multiple of 8. The final store replaces anything a branch wrote to slot
     * 7, so an empty tile or an unhandled case leaves state 0.
     */
    final void startTileAction(int player, int offset, int unit_x, int unit_y) {
        int new_state = 0;
        int tile = unit_x + (unit_y << 6);
        switch (this.mapData[tile] & 768) {
            case 256:
                int buildingOwner;
                if ((buildingOwner = (this.mapData[tile] & 3072) >> 10) != player) {
                    new_state = 1;
                    int buildingOffset = (this.mapData[tile] & 255) << 2;
                    this.unitRecords[player][offset + 5] = (short) ((unit_x << 8) | unit_y);
                    this.buildingRecords[buildingOwner][buildingOffset + 2] |= Integer.MIN_VALUE;
                } else {
                    int typ;
                    if ((typ = this.unitRecords[player][offset + 3] & 255) < 2) {
                        if ((this.unitRecords[player][offset + 7] & 15) == 3) { // state 3: unit brings carried resources to its own building
                            // Resource types 1..3 in bits 4-7 map to stat offsets 0..2.
                            int resourceSlot = ((this.unitRecords[player][offset + 7] & 240) >> 4) - 1;
                            this.unitRecords[player][offset + 7] = 0;
                            // Only player 1's deliveries are scaled, by aiGatherScale / 256. Stat
                            // 50+n of 10 with a scale of 384 adds 15. Stat 90 grows by the whole
                            // part of the factor, so a scale below 256 adds nothing to it.
                            int scale = 256;
                            if (player == 1) {
                                scale = this.aiGatherScale;
                            }
                            this.playerStats[player][5 + resourceSlot] += this.playerStats[player][50 + resourceSlot] * scale >> 8;
                            this.playerStats[player][90] += scale >> 8;
                            this.topBarDirty = true;
                            if (player == 0) {
                                this.unitRecords[player][offset + 2] = this.unitRecords[player][offset + 5];
                                this.unitRecords[player][offset + 3] &= 255;
                            } else {
                                int workTile = (this.unitRecords[player][offset + 5] >>> 8) + ((this.unitRecords[player][offset + 5] & 255) << 6);
                                int wanted = this.classifyBalance(player);
                                // Player 1 goes back to its work tile only if that tile still
                                // matches what classifyBalance asks for.
                                if (wanted == (this.mapData[workTile] & 771)) {
                                    this.unitRecords[player][offset + 2] = this.unitRecords[player][offset + 5];
                                    this.unitRecords[player][offset + 3] &= 255;
                                } else {
                                    this.findNearestTile(this.unitRecords[player][offset + 0], wanted);
                                }
                            }
                        } else {
                            final int ownBuildingOffset = (this.mapData[tile] & 255) << 2;
                            // A unit enters state 4 only at a building whose low byte is below
                            // 255.
                            if ((this.buildingRecords[player][ownBuildingOffset + 2] & 255) < 255) {
                                new_state = 4;
                                this.unitRecords[player][offset + 7] = 4;
                                this.unitRecords[player][offset + 5] = (short) ((unit_x << 8) | unit_y);
                            }
                        }
                    }
                }
                break;
            case 512:
                int unitOwner;
                if ((unitOwner = (this.mapData[tile] & 3072) >> 10) != player) {
                    new_state = 1;
                    int unitOffset = (this.mapData[tile] & 255) << 3;
                    this.unitRecords[player][offset + 5] = (short) ((unit_x << 8) | unit_y);
                    int attackerX = this.unitRecords[player][offset + 0] >>> 8;
                    int attackerY = this.unitRecords[player][offset + 0] & 255;
                    // Both sides enter state 1 with their work tiles pointing at each other. The
                    // attacker's slot 0 holds its current tile here.
                    this.unitRecords[unitOwner][unitOffset + 5] = (short) ((attackerX << 8) | attackerY);
                    this.unitRecords[unitOwner][unitOffset + 7] &= 65520;
                    this.unitRecords[unitOwner][unitOffset + 7] |= 1;
                    // The defender turns to face the attacker: heading plus 4, mod 8.
                    this.unitRecords[unitOwner][unitOffset + 6] = (short)((this.unitRecords[player][offset + 6] & 255) + 4 & 7);
                    this.updateDirectionFlags(unitOwner, unitOffset, attackerX, attackerY);
                } else {
                    new_state = 0;
                    this.unitRecords[player][offset + 7] = 0;
                }
                break;
            case 768:
                if ((this.mapData[tile] & 3) == 0) {
                    break;
                }
                if (this.unitRecords[player][offset + 3] > 1) {
                    break;
                }
                // 26114 puts state 2 in the low nibble and a timer of 102 in bits 8 and up. The
                // resource type goes into bits 4-7.
                new_state = 26114 | (this.mapData[tile] & 3) << 4;
                this.unitRecords[player][offset + 5] = (short) ((unit_x << 8) | unit_y);
                this.unitRecords[player][offset + 3] &= 255;
        }
        this.unitRecords[player][offset + 7] = (short) new_state;
    }

    /**
     * Damage is the attacker's stat 13+type shifted left 4, divided by the defender's stat
     * 33+building type or 23+unit type. For example, attack 3 against defense 4 takes 12 from the
     * low byte. A result of 0 or less removes the target and returns the attacker to state 0.
     */
    final void applyDamage(int player, int index, int tile, int targetOwner) {
        final int attackerType = this.unitRecords[player][index + 3] & 255;
        switch (this.mapData[tile] & 768) {
            case 256:
                int buildingOffset = (this.mapData[tile] & 255) << 2;
                int buildingHp = (this.buildingRecords[targetOwner][buildingOffset + 2] & 255) - (this.playerStats[player][13 + attackerType] << 4) / this.playerStats[targetOwner][33 + (this.buildingRecords[targetOwner][buildingOffset + 3] & 255)];
                if (buildingHp > 0) {
                    this.buildingRecords[targetOwner][buildingOffset + 2] &= -256;
                    this.buildingRecords[targetOwner][buildingOffset + 2] |= buildingHp;
                    // Bits 31 and 28 are set on every hit the building survives.
                    this.buildingRecords[targetOwner][buildingOffset + 2] |= Integer.MIN_VALUE;
                    this.buildingRecords[targetOwner][buildingOffset + 2] |= Integer.MIN_VALUE >>> 3;
                } else {
                    this.removeBuilding(targetOwner, this.mapData[tile] & 255);
                    this.unitRecords[player][index + 7] = 0;
                }
                // Only hits on player 0's buildings reload messages.
                if (targetOwner == 0) {
                    this.loadMessages();
                    break;
                }
                break;
            case 512:
                int unitOffset = (this.mapData[tile] & 255) << 3;
                int unitHp = (this.unitRecords[targetOwner][unitOffset + 4] & 255) - (this.playerStats[player][13 + attackerType] << 4) / this.playerStats[targetOwner][23 + (this.unitRecords[targetOwner][unitOffset + 3] & 255)];
                if (unitHp > 0) {
                    this.unitRecords[targetOwner][unitOffset + 4] &= -256;
                    this.unitRecords[targetOwner][unitOffset + 4] |= 0x1000 | unitHp;
                    // The damaged unit is marked with 0x1000 and retargeted to the attacker's
                    // tile.
                    this.unitRecords[targetOwner][unitOffset + 2] = this.unitRecords[player][index + 0];
                    break;
                }
                this.removeUnit(targetOwner, this.mapData[tile] & 255);
                this.unitRecords[player][index + 7] = 0;
                break;
        }
    }

    /**
     * Raises the low byte of the building under the work tile by one when nextRandom's low bit is
     * 0, setting bit 31 on every call. Past 255 the byte is left as is and the unit returns to
     * state 0.
     */
    final void tickRepair(int player, int index) {
        final int unit_x = this.unitRecords[player][index + 5] >>> 8;
        int tile = unit_x + ((this.unitRecords[player][index + 5] & 255) << 6);
        int buildingOffset = (this.mapData[tile] & 255) << 2;
        int hp = this.buildingRecords[player][buildingOffset + 2] & 255;
        if ((nextRandom() & 1) == 0) {
            ++hp;
        }
        if (hp <= 255) {
            this.buildingRecords[player][buildingOffset + 2] &= -256;
            this.buildingRecords[player][buildingOffset + 2] |= hp | Integer.MIN_VALUE;
        } else {
            this.unitRecords[player][index + 7] = 0;
        }
    }

    /**
     * Adds a 4-int building record at slot = count * 4. It marks the tile as kind 256 with the
     * owner in bits 10-11 and the record index in the low byte. There are at most 22 per player;
     * the method returns -1 when full, else the slot offset. Coordinates wrap into 0..63. The cost
     * is deducted only when payCost is true.
     */
    public final int addBuilding(int player, int type, int x, int y, int status, boolean payCost) {
        int count;
        if ((count = this.playerStats[player][4]) >= 22) {
            return -1;
        }
        ++this.playerStats[player][88];
        this.addRecord(player, 3, type);
        int tx = x & 63;
        int ty = y & 63;
        this.mapData[tx + (ty << 6)] |= 256 | (player << 10 & 3072) | (count & 255);
        int slot = count << 2; // 4 ints per building record
        // Bit 30 of status skips the circle flags here, the type 12 job record and the +5 to stat
        // 3.
        if (player == 0 && (status & 1073741824) == 0) {
            this.setCircleFlags(tx, ty, 3);
        }
        switch (type) {
            case 1:
                if (this.currentState == 6) {
                    break;
                }
                if (this.playerStats[player][10] == -1) {
                    this.playerStats[player][10] = this.buildingRecords[player][slot + 0];
                    break;
                }
                if (this.playerStats[player][11] == -1) {
                    this.playerStats[player][11] = this.buildingRecords[player][slot + 0];
                }
                if (player == 0) {
                    this.unlockFlags[type + 10] = 0;
                    break;
                }
                break;
            case 0:
                this.playerStats[player][9] = tx << 8 | ty;
                break;
            case 12:
                if ((status & 1073741824) == 0) {
                    final int jobOffset = this.playerStats[player][48] << 2;
                    this.jobRecords[player][jobOffset + 0] = (short) slot;
                    this.jobRecords[player][jobOffset + 1] = 1000;
                    this.jobRecords[player][jobOffset + 2] = (short)((tx << 8) + ty);
                    this.jobRecords[player][jobOffset + 3] = 0;
                    // Type 12 keeps its job offset, already times 4, in the top byte of both type
                    // words; removeBuilding reads it back from the fourth.
                    type |= jobOffset << 24;
                    ++this.playerStats[player][48];
                }
                break;
            case 9:
                this.playerStats[player][8] = tx << 8 | ty;
                if ((status & 1073741824) == 0) {
                    this.playerStats[player][3] += 5;
                    break;
                }
                break;
            case 11:
                if ((status & 1073741824) == 0) {
                    this.playerStats[player][3] += 5;
                    break;
                }
                break;
        }
        this.buildingRecords[player][slot] = (tx << 8) + ty;
        this.buildingRecords[player][slot + 1] = type;
        this.buildingRecords[player][slot + 2] = status;
        this.buildingRecords[player][slot + 3] = type;
        int costShift = 0;
        int baseType = type & 255;
        ++this.playerStats[player][4];
        if (payCost) {
            if (baseType == 12) {
                // A type 12 cost index is shifted by the sum of unlockFlags[36], [40] and [43].
                costShift = this.unlockFlags[36] + this.unlockFlags[40] + this.unlockFlags[43];
            }
            this.deductCost(player, 1, baseType + costShift);
        }
        if (baseType != 1 && baseType != 11 && baseType != 12 && player == 0) {
            this.unlockFlags[baseType + 10] = 0;
        }
        return slot;
    }

    /**
     * Counts records whose fourth word has type in its low byte. With builtOnly, records with bit 30
     * of the third word set are skipped.
     */
    final int countBuildings(int player, int type, boolean builtOnly) {
        int found = 0;
        int n2 = 0;
        int i = 0;
        int count = this.playerStats[player][4];
        while (n2 < count) {
            int test = 0;
            if ((this.buildingRecords[player][i + 3] & 255) == type) {
                test = 1;
            }
            if (test != 0) {
                if (builtOnly) {
                    if ((this.buildingRecords[player][i + 2] & 1073741824) == 0) {
                        found += test;
                    }
                } else {
                    found += test;
                }
            }
            ++n2;
            i += 4;
        }
        return found;
    }

    /**
     * Removes building record slot, given as an index, not an offset. Its tile is zeroed outright.
     */
    public final void removeBuilding(int player, int slot) {
        final int tail = this.playerStats[player][4] - 1;
        ++this.playerStats[player][89];
        final int offset = slot << 2;
        final int tailOffset = tail << 2;
        final int posWord = this.buildingRecords[player][offset];
        final int tile = (posWord >>> 8 & 63) + ((posWord & 63) << 6);
        this.mapData[tile] = 0;
        final int type = this.buildingRecords[player][offset + 3] & 255;
        if (player == 0) {
            this.unlockFlags[type + 10] = 1;
            switch (type) {
                case 2:
                    this.unlockFlags[7] = 0;
                    break;
                case 3:
                    this.unlockFlags[9] = 0;
                    break;
                case 6:
                    this.unlockFlags[8] = 0;
                    break;
                case 7:
                    this.unlockFlags[4] = 0;
                    break;
                case 8:
                    if (this.playerStats[0][0] > 1) {
                        this.unlockFlags[6] = 0;
                        break;
                    }
                    this.unlockFlags[5] = 0;
                    break;
                case 10:
                    if (this.playerStats[0][0] == 0) {
                        this.unlockFlags[2] = 0;
                        break;
                    }
                    this.unlockFlags[3] = 0;
                    break;
                case 11:
                    if (this.countBuildings(0, 11, true) == 0) {
                        this.unlockFlags[0] = (this.unlockFlags[1] = 0);
                        break;
                    }
                    break;
            }
        }
        this.addRecord(player, 1, type);
        switch (type) {
            case 0:
                this.playerStats[player][9] = -1;
                break;
            case 1: {
                final int pos = this.buildingRecords[player][offset + 0];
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
                    this.showText(0, 96, 1);
                    break;
                }
                if (this.gameType == 32 && this.levelIndex != 0) {
                    break;
                }
                this.showText(0, 96, 0);
                break;
            case 11:
                if ((this.buildingRecords[player][offset + 2] & 1073741824) == 0) {
                    this.playerStats[player][3] -= 5;
                }
                this.topBarDirty = true;
                break;
            case 12:
                if ((this.buildingRecords[player][offset + 2] & 1073741824) == 0) {
                    // Jobs are swap-removed too: the last job's 4 shorts move to the freed offset
                    // jobOffset.
                    final int jobCount = this.playerStats[player][48];
                    // job offsets are stored already multiplied by 4
                    final int jobOffset = this.buildingRecords[player][offset + 3] >>> 24 & 255;
                    final int lastJobOffset = jobCount - 1 << 2;
                    if (lastJobOffset != jobOffset) {
                        int n6 = 0;
                        while (n6 < 4) {
                            this.jobRecords[player][jobOffset + n6] = this.jobRecords[player][lastJobOffset + n6];
                            ++n6;
                        }
                        final int jobOwner = this.jobRecords[player][lastJobOffset + 0];
                        final int jobCell = this.jobRecords[player][jobOffset + 2] & 65535;
                        // The job fix-up runs before the building swap below, so if the moved job
                        // belongs to the tail building, its rewritten fourth word (job offset in
                        // the top byte, position from bit 8 up, type 12 in the low byte) is what
                        // the swap then copies into the freed slot.
                        this.buildingRecords[player][jobOwner + 3] = (jobOffset << 24 | jobCell << 8 | 12);
                    }
                    --this.playerStats[player][48];
                }
                break;
        }
        // This is a swap-remove. The tail record fills the freed slot and its tile's low byte is
        // repointed to the new index, keeping records 0..count-1 packed. Removing the tail itself
        // just zeroes it.
        if (tailOffset != offset) {
            final int tailPos = this.buildingRecords[player][tailOffset + 0];
            final int tailTile = (tailPos >>> 8 & 63) + ((tailPos & 63) << 6);
            this.mapData[tailTile] &= -256;
            this.mapData[tailTile] |= slot;
            this.buildingRecords[player][offset + 0] = tailPos;
            this.buildingRecords[player][offset + 1] = this.buildingRecords[player][tailOffset + 1];
            this.buildingRecords[player][tailOffset + 1] = 0;
            this.buildingRecords[player][offset + 2] = this.buildingRecords[player][tailOffset + 2];
            this.buildingRecords[player][tailOffset + 2] = 0;
            this.buildingRecords[player][offset + 3] = this.buildingRecords[player][tailOffset + 3];
            this.buildingRecords[player][tailOffset + 3] = 0;
        } else {
            this.buildingRecords[player][offset + 0] = 0;
            this.buildingRecords[player][offset + 1] = 0;
            this.buildingRecords[player][offset + 2] = 0;
            this.buildingRecords[player][offset + 3] = 0;
        }
        --this.playerStats[player][4];
    }
    
    /**
     * Moves unit index one tile toward its target; returns true only when it moved.
     */
    final boolean moveUnitStep(int player, int index) {
        int slot = index << 3;
        short pos = this.unitRecords[player][slot + 0];
        short target;
        if ((target = this.unitRecords[player][slot + 2]) == pos) {
            return false;
        }
        short prev = this.unitRecords[player][slot + 1];
        int unit_y = pos & 255;
        int unit_x = pos >>> 8;
        short occupant = (short)(this.mapData[unit_x + (unit_y << 6)] & 4095);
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
        int err = this.unitRecords[player][slot + 3] >> 8;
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
        this.unitRecords[player][slot + 3] &= 255;
        // Only the low byte of error lands in the high byte, and the >> 8 read above sign-extends it
        // back. An error of -2 is stored as 0xFE in the high byte.
        this.unitRecords[player][slot + 3] |= error << 8;
        int next = (unit_x << 8) + unit_y;
        if ((this.mapData[unit_x + (unit_y << 6)] & 4095) != 0 || next == prev) {
            this.unitRecords[player][slot + 3] &= 255;
            // The blocking tile is the target itself. The unit is placed there just long enough
            // for updateFacing to turn it toward the target. Position and target are then both
            // reset to the previous tile so the unit stays put, and startTileAction picks the new state
            // from what occupies the target.
            if (next == this.unitRecords[player][slot + 2]) {
                short last = this.unitRecords[player][slot + 0];
                this.unitRecords[player][slot + 1] = last;
                this.unitRecords[player][slot + 0] = (short) next;
                this.updateFacing(player, slot >> 3);
                this.unitRecords[player][slot + 6] &= 255;
                this.unitRecords[player][slot + 2] = last;
                this.unitRecords[player][slot + 0] = last;
                this.startTileAction(player, slot, unit_x, unit_y);
                return false;
            }
            // blocked: try the detour directions listed for the current heading
            int detourIndex = ((this.unitRecords[player][slot + 6] & 255) << 3) + 16;
            unit_x = oldX;
            unit_y = oldY;
            int k;
            // Each of the 7 bytes at 16 + heading * 8 is a byte index into the direction pairs at
            // the start of directionTable. The first free in-grid tile that is not the previous
            // position wins. Setting k = 10 ends the loop, so k == 7 only when every candidate
            // failed.
            for (k = 0; k < 7; k++) {
                byte directionIndex = this.directionTable[detourIndex++];
                int candidateX = unit_x + this.directionTable[directionIndex];
                int candidateY = unit_y + this.directionTable[directionIndex + 1];
                if (((candidateX | candidateY) & -64) == 0 && (this.mapData[candidateX + (candidateY << 6)] & 4095) == 0 && (candidateX << 8 | candidateY) != prev) {
                    unit_x = candidateX;
                    unit_y = candidateY;
                    this.unitRecords[player][slot + 3] &= 255;
                    k = 10;
                }
            }
            if (k == 7) {
                this.unitRecords[player][slot + 6] &= 255;
                return false;
            }
        }
        int newX = unit_x & 63;
        int newY = unit_y & 63;
        // Only the low 12 occupant bits move; the top 4 bits stay with each tile.
        this.mapData[oldX + (oldY << 6)] &= ~4095;
        this.mapData[newX + (newY << 6)] = (short)(this.mapData[newX + (newY << 6)] & ~4095 | occupant);
        this.unitRecords[player][slot + 1] = this.unitRecords[player][slot + 0];
        this.unitRecords[player][slot + 0] = (short)(newX << 8 | newY);
        return true;
    }

	/** Sets the facing of a unit from its current and its next cell. */
	final void updateFacing(int team, int unit) {
        int entry = unit << 3;
        int x1 = (unitRecords[team][entry + 0] & 65280) >>> 8, y1 = unitRecords[team][entry + 0] & 255,
            x2 = (unitRecords[team][entry + 1] & 65280) >>> 8, y2 = unitRecords[team][entry + 1] & 255,
            delta = (x2 - x1) << 8 & 65280 | (y2 - y1) & 255, heading = 0;
        switch (delta) {
            case 1: heading = 2; unitRecords[team][entry + 4] |= 1 << 13; unitRecords[team][entry + 4] |= 1 << 14; break;
            case 255: heading = 6; unitRecords[team][entry + 4] &= ~(1 << 13); unitRecords[team][entry + 4] &= ~(1 << 14); break;
            case 256: heading = 0; unitRecords[team][entry + 4] |= 1 << 13; unitRecords[team][entry + 4] &= ~(1 << 14); break;
            case 257: heading = 1; unitRecords[team][entry + 4] |= 1 << 13; break;
            case 511: heading = 7; unitRecords[team][entry + 4] &= ~(1 << 14); break;
            case 65280: heading = 4; unitRecords[team][entry + 4] &= ~(1 << 13); unitRecords[team][entry + 4] |= 1 << 14; break;
            case 65281: heading = 3; unitRecords[team][entry + 4] |= 1 << 14; break;
            case 65535: heading = 5; unitRecords[team][entry + 4] &= ~(1 << 13); break;
        }
        // Facing goes in the low bits. The nonzero high byte (15) makes moveIdleUnits skip this
        // unit.
        unitRecords[team][entry + 6] = (short)(heading | 15 << 8);
    }

	/** Sets the facing flags of a unit toward the given cell. */
    final void updateDirectionFlags(int team, int unit, int x, int y) {
        /* Determine position. */
        int ux = (unitRecords[team][unit + 0] & 0xFF00) >>> 8;
        int uy = unitRecords[team][unit + 0] & 0xFF;
        /* Compute direction, rotated by 45 degrees. */
        int dirx = (x - ux) * 181;
        int diry = (y - uy) * 181;
        int ncross = dirx - diry;
        int ndot = dirx + diry;
        if (ncross > 0) {
            unitRecords[team][unit + 4] |= 1 << 14;
        } else if (ncross < 0) {
            unitRecords[team][unit + 4] &= ~(1 << 14);
        }
        if (ndot < 0) {
            unitRecords[team][unit + 4] |= 1 << 13;
        } else if (ndot > 0) {
            unitRecords[team][unit + 4] &= ~(1 << 13);
        }
    }
    
	/** Gives a free job slot of each side the first enemy unit within its range. */
	final void assignJobTargets() {
        for (int team = 0; team < 2; ++team) {
            int count = playerStats[team][48];
            if (count != 0) {
                // Each slot is four shorts: owner building, target unit offset (1000 = free),
                // target cell and tick count. The first slot checked changes with the frame, so
                // every slot gets served in turn.
                int jobOffset = frameCount % count << 2, i = count, end = count << 2;
                /* Find a free slot. */
                while (jobRecords[team][jobOffset + 1] != 1000) {
                    if ((jobOffset += 4) >= end) { jobOffset = 0; }
                    // i reaches 0 only when all count slots were busy.
                    if (--i <= 0) { break; }
                }
                if (i > 0) {
                    // Squared range, compared with squared distances.
                    int rangeSquared = playerStats[team][12];
                    short owner = jobRecords[team][jobOffset + 0];
                    int x1 = (buildingRecords[team][owner + 0] >>> 8) & 63, y1 = buildingRecords[team][owner + 0] & 63, enemy = team ^ 1;
                    for (int j = 0, idx = 0, units = playerStats[enemy][2]; j < units; ++j) {
                        int x2 = (unitRecords[enemy][idx + 0] >>> 8) & 63, y2 = unitRecords[enemy][idx + 0] & 63, dx = x2 - x1, dy = y2 - y1;
                        if (dx * dx + dy * dy <= rangeSquared) {
                            jobRecords[team][jobOffset + 3] = 0;
                            jobRecords[team][jobOffset + 1] = (short)idx;
                            jobRecords[team][jobOffset + 2] = unitRecords[enemy][idx + 0];
                            buildingRecords[team][owner + 3] &= ~0xffff00;
                            // Bits 8 to 23 of the owner's word 3 hold the target cell. They are
                            // cleared again whenever the slot is freed.
                            buildingRecords[team][owner + 3] |= (jobRecords[team][jobOffset + 2] & 65535) << 8;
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
            for (int i = 0, jobOffset = 0, count = playerStats[team][48]; i < count; ++i) {
                short target = jobRecords[team][jobOffset + 1];
                if (target != 1000) {
                    int ticks = jobRecords[team][jobOffset + 3] + 1;
                    // The tick wraps at 16, so a hit lands every sixteenth call.
                    jobRecords[team][jobOffset + 3] = (short)(ticks & 15);
                    if (ticks >= 16) {
                        // The hit is checked against the cell stored when the target was picked.
                        // If that cell is empty, holds the own side or holds a non-unit, the slot
                        // is freed.
                        int cell = ((jobRecords[team][jobOffset + 2] >>> 8) & 63) + ((jobRecords[team][jobOffset + 2] & 63) << 6),
                            enemy = ((mapData[cell] & 3072) >> 10);
                        /* Occupied by the other side. */
                        if (enemy != team && (mapData[cell] & 4095) != 0) {
                            /* Unit. */
                            if ((mapData[cell] & 768) == (1 << 9)) {
                                // Damage is attack times 16 divided by the defence of the target's
                                // type. Attack 3 against defence 4 removes 12 health. The defence
                                // entry must be nonzero.
                                int health = (unitRecords[enemy][target + 4] & 255)
                                        - (playerStats[team][46] << 4) / playerStats[enemy][23 + (unitRecords[enemy][target + 3] & 255)];
                                /* Kill. */
                                if (health <= 0) {
                                    /* Destroy. */
                                    removeUnit(enemy, mapData[cell] & 255); jobRecords[team][jobOffset + 1] = 1000; buildingRecords[team][jobRecords[team][jobOffset + 0] + 3] &= ~0xffff00;
                                } else {
                                    /* Damage. */
                                    unitRecords[enemy][target + 4] &= 65280;
                                    // Keeps bits 8 to 15, replaces the health byte and sets bit 12
                                    // as the hit mark.
                                    unitRecords[enemy][target + 4] |= health | (1 << 12);
                                    /* Counter attack. */
                                    if (enemy == 0) {
                                        // A player's unit strikes back only when it stands still
                                        // and is not already fighting. Computer units strike back
                                        // whenever they are not fighting.
                                        if (unitRecords[enemy][target + 2] == unitRecords[enemy][target + 0] && (unitRecords[enemy][target + 7] & 255) != 1) {
                                            unitRecords[enemy][target + 2] = (short)buildingRecords[team][jobRecords[team][jobOffset + 0] + 0];
                                        }
                                    } else if ((unitRecords[enemy][target + 7] & 255) != 1) {
                                        unitRecords[enemy][target + 2] = (short)buildingRecords[team][jobRecords[team][jobOffset + 0] + 0];
                                    }
                                }
                            } else {
                                jobRecords[team][jobOffset + 1] = 1000; buildingRecords[team][jobRecords[team][jobOffset + 0] + 3] &= ~0xffff00;
                            }
                        } else {
                            /* None. */
                            jobRecords[team][jobOffset + 1] = 1000; buildingRecords[team][jobRecords[team][jobOffset + 0] + 3] &= ~0xffff00;
                        }
                    }
                }
                jobOffset += 4;
            }
    }

	/** Lets one idle fighting unit of each side look for an enemy. */
    final void moveIdleUnits() {
        for (int team = 0; team < 2; ++team) {
            // The first unit tried rotates with the frame. A side with no units skips the loop,
            // which also keeps the modulo off zero.
            int i, work, loop; for (i = 0, work = frameCount, loop = playerStats[team][2]; i < loop; ) {
                ++i;
                int unit = (work++ % loop) << 3;
                // Skips units that are fighting (state 1), that still have a facing timer, or
                // whose type is 0 or 1.
                if ((unitRecords[team][unit + 7] & 15) == 1 || (unitRecords[team][unit + 6] & 65280) != 0 || (unitRecords[team][unit + 3] & 255) < 2) continue;
                /* The player's units only when they stand still. */
                if (team == 0 && unitRecords[team][unit + 0] != unitRecords[team][unit + 2]) continue;
                if (!tryEngageNearby(team, unit)) seekTarget(team, unit);
                // At most one unit per side acts per call.
                break;
            }
        }
    }

    /** Engages an enemy unit: adjacent ones are fought, within range types 4 and 8 attack and the others approach. */
    final boolean tryEngageNearby(int team, int unit) {
        int type = (unitRecords[team][unit + 3] & 255), x = (unitRecords[team][unit + 0] >>> 8), y = unitRecords[team][unit + 0] & 255, i, idx, enemy, x2, y2, dx, dy, dist, range = 0;
        // Ranges are squared: 9 is three cells, 16 is four. Other types have range 0 and react
        // only to an adjacent enemy.
        switch (type) { case 2: case 3: range = 9; break; case 6: case 7: range = 9; break; case 4: case 5: range = 16; break; case 8: case 9: range = 16; break; }
        for (enemy = team ^ 1, i = 0, idx = 0; i < playerStats[enemy][2]; ++i) {
            x2 = (unitRecords[enemy][idx + 0] >>> 8); y2 = unitRecords[enemy][idx + 0] & 255; dx = (x2 - x); dy = (y2 - y); dist = (dx * dx + dy * dy);
            // Squared distance 1 covers orthogonal neighbours only. Diagonal ones give 2 and fall
            // through to the range test.
            if (dist <= 1) {
                // Both sides enter state 1, face each other and stop on their own cell. An enemy
                // that is already fighting keeps its current opponent.
                unitRecords[team][unit + 7] &= ~15; unitRecords[team][unit + 7] |= 1; unitRecords[team][unit + 5] = unitRecords[enemy][idx + 0]; unitRecords[team][unit + 2] = unitRecords[team][unit + 0];
                updateDirectionFlags(team, unit, unitRecords[enemy][idx + 0] >>> 8, unitRecords[enemy][idx + 0] & 255);
                if ((unitRecords[enemy][idx + 7] & 15) == 1) return true;
                unitRecords[enemy][idx + 7] &= ~15; unitRecords[enemy][idx + 7] |= 1; unitRecords[enemy][idx + 5] = unitRecords[team][unit + 0]; unitRecords[enemy][idx + 2] = unitRecords[enemy][idx + 0];
                updateDirectionFlags(enemy, idx, x, y);
                return true;
            } else if (dist <= range) {
                switch (type) {
                    // Types 4 and 8 shoot from where they stand. The enemy, unless already
                    // fighting, is sent toward the shooter.
                    case 4: case 8:
                        unitRecords[team][unit + 7] &= ~15; unitRecords[team][unit + 7] |= 1; unitRecords[team][unit + 5] = unitRecords[enemy][idx + 0]; unitRecords[team][unit + 2] = unitRecords[team][unit + 0];
                        updateDirectionFlags(team, unit, unitRecords[enemy][idx + 0] >>> 8, unitRecords[enemy][idx + 0] & 255);
                        if ((unitRecords[enemy][idx + 7] & 15) == 1) return true;
                        unitRecords[enemy][idx + 2] = unitRecords[team][unit + 0];
                        updateDirectionFlags(enemy, idx, x, y);
                        return true;
                    default:
                        // Other types only walk toward the enemy's cell.
                        unitRecords[team][unit + 2] = unitRecords[enemy][idx + 0];
                        return true;
                }
            }
            idx += 8;
        }
        return false;
    }

	/** Goes for the nearest enemy building in range, preferring type 12. */
    final void seekTarget(int team, int work) {
        int x1 = ((unitRecords[team][work + 0] & 65280) >>> 8) & 63, y1 = unitRecords[team][work + 0] & 63, i, idx, x2, y2, dx, dy, dist, bestDist = Integer.MAX_VALUE, bestOffset = -1, enemy, range = 0;
        switch (unitRecords[team][work + 3] & 255) { case 2: case 3: range = 9; break; case 6: case 7: range = 9; break; case 4: case 5: range = 16; break; case 8: case 9: range = 16; break; }
        for (enemy = team ^ 1, i = 0, idx = 0; i < playerStats[enemy][4]; ++i) {
            x2 = ((buildingRecords[enemy][idx + 0] >>> 8) & 63); y2 = buildingRecords[enemy][idx + 0] & 63; dx = (x2 - x1); dy = (y2 - y1); dist = (dx * dx + dy * dy);
            // dist > 0 skips a building on the unit's own cell. A type 12 building in range is
            // taken at once; otherwise the nearest wins.
            if (dist > 0 && dist <= range) { if ((buildingRecords[enemy][idx + 3] & 255) == 12) { bestOffset = idx; break; } if (dist < bestDist) { bestDist = dist; bestOffset = idx; } }
            idx += 4;
        }
        if (bestOffset >= 0) {
            switch (unitRecords[team][work + 3] & 255) {
                case 4: case 8:
                    unitRecords[team][work + 7] &= ~15; unitRecords[team][work + 7] |= 1; unitRecords[team][work + 5] = (short)buildingRecords[enemy][bestOffset + 0];
                    updateDirectionFlags(team, work, buildingRecords[enemy][bestOffset + 0] >>> 8, buildingRecords[enemy][bestOffset + 0] & 255);
                    unitRecords[team][work + 2] = unitRecords[team][work + 0];
                    return;
                default:
                    unitRecords[team][work + 2] = (short)buildingRecords[enemy][bestOffset + 0];
                    break;
            }
        }
    }
	
	/** Runs the computer player for one tick. */
    final void updateAi() {
        int humanUnits = playerStats[0][2];
        if (humanUnits != 0) {
            int scanState = playerStats[1][54], aiStrength = playerStats[1][55], playerStrength = playerStats[0][55],
                scanned = (scanState & 2130706432) >> 24, nearestDist = scanState & 16777215;
            /* All player units scanned: choose the attack mode. */
            if (scanned >= humanUnits) {
                aiAttackMode = 0;
                // Mode 2 applies when the player's strength is below 1.25 times aiStrength and
                // aiStrength reaches aiAttackMinStrength. With aiStrength 40 the bar is 50.
                if (playerStrength < aiStrength + (aiStrength >> 2) && aiStrength >= aiAttackMinStrength) aiAttackMode = 2;
                else if (nearestDist <= aiAlertDistance) aiAttackMode = 1;
                // Restarts the scan with count 0 and the distance at its 24-bit maximum.
                playerStats[1][54] = 16777215;
            } else {
                int aiBase = playerStats[1][8];
                if (aiBase >= 0) {
                    int x = aiBase >>> 8, y = aiBase & 255;
                    // One player unit is checked per tick, so a full scan takes as many ticks as
                    // the player has units.
                    ++scanned;
                    short pos = unitRecords[0][(scanned << 3) + 0];
                    int dx = x - (pos >>> 8), dy = y - (pos & 255), dist = (dx * dx + dy * dy);
                    if (dist < nearestDist) { nearestDist = dist; playerStats[1][53] = unitRecords[0][(scanned << 3) + 0]; }
                    playerStats[1][54] = nearestDist & 16777215 | scanned << 24;
                }
            }
        }
        if (aiActive) {
            // Every aiIncomeInterval+1 ticks the computer gains playerStats[1][57] of each of the three
            // resources.
            if (aiIncomeTimer++ >= aiIncomeInterval) { playerStats[1][5] += playerStats[1][57]; playerStats[1][6] += playerStats[1][57]; playerStats[1][7] += playerStats[1][57]; aiIncomeTimer = 0; }
            // aiBuildTimer is reset only when the build step succeeds, so an unaffordable building is
            // retried every tick.
            if (aiBuildTimer++ >= aiBuildInterval) { selectNextBuild(); if (placeAiBuilding()) { aiBuildTimer = 0; } }
            if (aiTrainTimer++ >= aiTrainInterval && tryTrainUnit(frameCount % 10)) { aiTrainTimer = 0; }
        }
        int idx = 0, remaining = playerStats[1][2];
        // Needed because the do-while below always runs at least once.
        if (remaining == 0) return;
        /* Send idle workers to resources. */
        do {
            // Workers (type 0 or 1) with no task are sent to the resource the computer has least
            // of. They must have reached their goal or have a next step onto their own cell.
            if ((unitRecords[1][idx + 3] & 255) < 2 && (unitRecords[1][idx + 7] & 255) == 0 && (unitRecords[1][idx + 2] == unitRecords[1][idx + 0] || unitRecords[1][idx + 1] == unitRecords[1][idx + 0])) {
                unitRecords[1][idx + 2] = findNearestTile(unitRecords[1][idx + 0], classifyBalance(1));
            }
            idx += 8;
        } while (--remaining > 0);
        if (aiActive == false) return;
        int splitAt = 0, aiUnits = playerStats[1][2];
        short attackPos = -1, intruderPos = -1;
        switch (aiAttackMode) {
            // The target is the player's base shifted by -2 to +1 in x and 0 to 1 in y by the
            // frame count, so units spread out. frameCount 5 gives x-1, y+1.
            case 1: if (playerStats[1][8] != -1) { attackPos = (short)(playerStats[0][8] + (frameCount & 1) + ((frameCount & 3) - 2 << 8)); intruderPos = (short)playerStats[1][53]; remaining >>= 3; splitAt = aiUnits - remaining; } break;
            case 2: if (playerStats[0][8] != -1) { attackPos = (short)(playerStats[0][8] + (frameCount & 1) + ((frameCount & 3) - 2 << 8)); remaining >>= 2; splitAt = aiUnits - remaining; } break;
        }
        if (aiAttackMode != 0) {
            idx = 0;
            // Only fighting types that are not already fighting are redirected.
            if (attackPos >= 0) for (int i = 0; i < splitAt; ++i) { if ((unitRecords[1][idx + 3] & 255) >= 2 && (unitRecords[1][idx + 7] & 15) != 1) { unitRecords[1][idx + 2] = attackPos; } idx += 8; }
            if (intruderPos >= 0) for (int i = splitAt; i < remaining; ++i) { if ((unitRecords[1][idx + 3] & 255) >= 2 && (unitRecords[1][idx + 7] & 15) != 1) { unitRecords[1][idx + 2] = intruderPos; } idx += 8; }
            // Orders are given once per decision; the next decision needs another full scan.
            aiAttackMode = 0;
        }
    }

	/** Places the chosen building near the computer's base; false when it cannot be afforded. */
	final boolean placeAiBuilding() {
        // Nothing left to build counts as done, so aiBuildTimer gets reset.
        if (aiBuildType == -1) return true;
        if (!canAfford(1, 1, aiBuildType)) return false;
        int base = playerStats[1][8];
        // Without a base nothing is placed, but the step still counts as done.
        if (base == -1) return true;
        int pos = findFreeTileNear(base);
        addBuilding(1, aiBuildType, pos >>> 8, pos & 255, 1 << 30, false);
        return true;
    }

	/** Picks the next building of the build list that the computer still lacks. */
	final void selectNextBuild() {
        int entry;
        // The list holds pairs of type and wanted count and is ended by a negative entry.
        for (entry = aiBuildListPos; aiBuildList[entry] >= 0; entry += 2) {
            if (countBuildings(1, aiBuildList[entry], false) < aiBuildList[entry + 1]) {
                aiBuildType = aiBuildList[entry];
                return;
            }
        }
        /* A -1 ends a stage of the list; the next search starts after it. */
        if (aiBuildList[entry] == -1) aiBuildListPos = entry + 1;
        // -1 here means nothing to build. A negative end marker other than -1 leaves aiBuildListPos
        // where it is.
        aiBuildType = -1;
    }

	/** Searches growing rings around a cell for an empty tile; returns the cell itself when none is found. */
	final int findFreeTileNear(int pos) {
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
                        if ((mapData[cell] & 768) == 0 && (mapData[cell] & 4095) == 0) {
                            return tx << 8 | ty;
                        }
                    }
                }
            }
            from--;
            to++;
        } while (rings++ < 10);
        // After 11 rings (offsets up to 12) the given cell is returned even if occupied.
        return pos;
    }

	/** Searches in a spiral for the nearest resource tile of the given kind and remembers it. */
	final short findNearestTile(int pos, int kind) {
        int type = kind & 3;
        int steps = 0;
        int dir = 0;
        int run = 0;
        int turns = 0;
        int length = 2;
        int x = pos >>> 8 & 63;
        int y = pos & 63;
        short cached = 0;
        switch (type) {
            case 1: cached = resourceTile1; break;
            case 2: cached = resourceTile2; break;
            case 3: cached = resourceTile3; break;
        }
        // A cached tile is reused while any of its low 15 bits is set. If that tile is empty, the
        // spiral starts from the cached cell rather than from pos.
        if (cached >= 0) {
            x = cached >>> 8 & 63;
            y = cached & 63;
            if ((mapData[x + (y << 6)] & 0x7fff) != 0) {
                return cached;
            }
        }
        do {
            // Skips cells off the 64x64 map, including negative coordinates.
            if (((x | y) & ~63) == 0) {
                int cell = x | y << 6;
                if ((mapData[cell] & 768) == 768 && (mapData[cell] & 3) == type) {
                    short found = (short)(x << 8 | y);
                    switch (type) {
                        case 1: resourceTile1 = found; break;
                        case 2: resourceTile2 = found; break;
                        case 3: resourceTile3 = found; break;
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
        return (short)pos;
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
        if (type == 8 && countBuildings(1, 3, true) == 0) {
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
        queueUnit(1, type);
        return true;
    }

    // Positions are packed as (x << 8 | y); returns the stored position of player
    // that lies nearest to position pos, depending on the mode bits in carry.
    final int findDropOff(int player, int pos, int carry)
    {
        int base;
        // -1 in field 8 means no stored position, so pos comes back unchanged. In the fields below,
        // a value of 0 or less counts as empty.
        if((base = playerStats[player][8]) == -1)
        {
            return pos;
        }
        switch(carry & 0xf0)
        {
        case 16:
            {
                int depot;
                if((depot = playerStats[player][9]) > 0)
                {
                    int x = pos >>> 8;
                    int y = pos & 0xff;
                    int dx = (base >>> 8) - x;
                    int dy = (base & 0xff) - y;
                    int dist = dx * dx + dy * dy;
                    int dx2 = (depot >>> 8) - x;
                    int dy2 = (depot & 0xff) - y;
                    // On equal distance the position in field 9 wins.
                    if(dx2 * dx2 + dy2 * dy2 <= dist)
                    {
                        return depot;
                    }
                }
                return base;
            }
        case 32:
        case 48:
            {
                int nearest = base;
                int x = pos >>> 8;
                int y = pos & 0xff;
                int dx = (base >>> 8) - x;
                int dy = (base & 0xff) - y;
                int dist = dx * dx + dy * dy;
                // Fields 10 and 11 are the candidates. Each only has to be no farther than the
                // best so far, so the later one wins ties.
                for(int n = 0; n < 2; n++)
                {
                    int candidate;
                    if((candidate = playerStats[player][10 + n]) > 0)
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
        // Any high nibble other than 16, 32 or 48 returns pos as given.
        default:
            return pos;
        }
    }

    final void drawDiamonds(Graphics graphics)
    {
        int centerX = markerX - scrollX;
        int centerY = markerY - scrollY;
        int color = 0xffffff;
        int colorStep = 0x7f007f;
        // Draws two nested diamonds, each half as tall as it is wide. The colour steps down from
        // white: 0x80ff80 for the outer one, 0x01ff01 for the inner. The inner size is (size + 31) >>
        // 1, e.g. 64 gives 47.
        for(int size = markerSize, i1 = 0; i1 < 2; i1++)
        {
            int right = centerX + size;
            int bottom = centerY + (size >> 1);
            int left = centerX - size;
            int top = centerY - (size >> 1);
            color -= colorStep;
            graphics.setColor(color);
            graphics.drawLine(right, centerY, centerX, bottom);
            graphics.drawLine(centerX, bottom, left, centerY);
            graphics.drawLine(left, centerY, centerX, top);
            graphics.drawLine(centerX, top, right, centerY);
            size = size + 31 >> 1;
        }

        // The size moves halfway toward 32 on each call, e.g. 0, 16, 24, 28. markerTimer counts
        // down once per call.
        markerSize = markerSize + 32 >> 1;
        markerTimer--;
    }

    // Runs the level script: each entry is a condition followed by actions ending in 126,
    // the whole script ends with 127; disabled entries carry a negative opcode.
    public final void runScript()
    {
        // The entry start entryStart is handed to executeOps so that an action can disable the very entry
        // it belongs to.
        for(int pos = 0; levelScript[pos] != 127;)
        {
            int entryStart = pos;
            if(levelScript[pos] < 0)
            {
                pos = skipOp(pos);
            } else
            {
                int actionsPos = checkCondition(pos);
                if(actionsPos >= 0)
                {
                    pos = executeOps(actionsPos, entryStart);
                } else
                {
                    // A failed condition returns the negated position just past itself, which is
                    // where its action list begins.
                    pos = findOpEnd(-actionsPos);
                }
            }
        }

        // Every pass advances all four timers. Condition 2 compares them in tens of passes, and
        // action 3 resets one of them.
        for(int l = 0; l < 4; l++)
        {
            scriptTimers[l]++;
        }

        // Records added with addRecord last only until the end of this pass.
        scriptEventCount = 0;
    }

    // Returns the position after the condition, negated when the condition fails.
    public final int checkCondition(int pos)
    {
        switch(levelScript[pos++])
        {
        case 1: // '\001'
            int invert = levelScript[pos++] & 0xff;
            int player = levelScript[pos++] & 0xff;
            int slot = levelScript[pos++] & 0xff;
            int minX = levelScript[pos++] & 0xff;
            int minY = levelScript[pos++] & 0xff;
            int width = levelScript[pos++] & 0xff;
            int height = levelScript[pos++] & 0xff;
            // A first operand of 1 negates the position before the tests, which inverts the
            // condition: every return -pos below then means success and the final return pos means
            // failure. E.g. stopping at position 40, a passing test returns -40, which runScript
            // treats as failed.
            if(invert == 1)
            {
                pos = -pos;
            }
            // Each unit record takes 8 shorts. Word 0 holds the position as x<<8|y, and a
            // nonzero high byte in word 6 fails the test at once.
            int offset = slot << 3;
            if((unitRecords[player][6 + offset] & 0xff00) != 0)
            {
                return -pos;
            }
            short word0 = unitRecords[player][0 + offset];
            int x = word0 >>> 8;
            int y = word0 & 0xff;
            // The point must lie in the half-open ranges [minX, minX + width) and [minY, minY +
            // height). E.g. minX = 10 and width = 4 accept x from 10 to 13.
            if(x < minX)
            {
                return -pos;
            }
            if(y < minY)
            {
                return -pos;
            }
            if(x >= minX + width)
            {
                return -pos;
            }
            if(y >= minY + height)
            {
                return -pos;
            } else
            {
                return pos;
            }

        case 3: // '\003'
            if(levelScript[pos++] == currentState)
            {
                return pos;
            }
            break;

        case 7: // '\007'
            int statPlayer = levelScript[pos++] & 0xff;
            int field = levelScript[pos++] & 0xff;
            int compare = levelScript[pos++] & 0xff;
            int value = levelScript[pos++] & 0xff;
            if(compare == 0)
            {
                if(playerStats[statPlayer][field] == value)
                {
                    return pos;
                }
            } else
            if(compare == 1)
            {
                if(playerStats[statPlayer][field] > value)
                {
                    return pos;
                }
            } else
            if(compare == 2 && playerStats[statPlayer][field] < value)
            {
                return pos;
            }
            break;

        case 2: // '\002'
            byte timer = levelScript[pos++];
            int tens = levelScript[pos++] & 0xff;
            // The operand counts tens of passes: 3 is met once scriptTimers[timer] reaches 30.
            if(tens * 10 <= scriptTimers[timer])
            {
                return pos;
            }
            break;

        case 6: // '\006'
            int flag = levelScript[pos++] & 0xff;
            int flagValue = levelScript[pos++] & 0xff;
            if(unlockFlags[flag] == flagValue)
            {
                return pos;
            }
            break;

        case 4: // '\004'
            int invert2 = levelScript[pos++] & 0xff;
            int owner = levelScript[pos++] & 0xff;
            int kind = (levelScript[pos++] & 0xff) << 8;
            byte type = levelScript[pos++];
            byte offset2 = levelScript[pos++];
            // Same inversion flag as opcode 1: with 1 here, a full match returns a negative
            // position and any mismatch a positive one.
            if(invert2 == 1)
            {
                pos = -pos;
            }
            if(selectionPlayer != owner)
            {
                return -pos;
            }
            if(selectionOffset != offset2)
            {
                return -pos;
            }
            if(selectionKind != kind)
            {
                return -pos;
            }
            if(type != -1 && selectionType != type)
            {
                return -pos;
            } else
            {
                return pos;
            }

        case 5: // '\005'
            int eventPlayer = levelScript[pos++] & 0xff;
            int eventKind = levelScript[pos++] & 0xff;
            byte eventType = levelScript[pos++];
            int found;
            if((found = findRecord(eventPlayer, eventKind)) < 0)
            {
                return -pos;
            }
            // An eventType of -1 accepts any stored value. An eventType of 0 also accepts 1, since values
            // below 2 pass.
            if(eventType != -1 && found != eventType)
            {
                if(eventType == 0 && found < 2)
                {
                    return pos;
                } else
                {
                    return -pos;
                }
            } else
            {
                return pos;
            }
        }
        return -pos;
    }

    public final int executeOps(int pos, int entryStart)
    {
        do
        {
            switch(levelScript[pos++])
            {
            case 0: // '\0'
                int titleMode = levelScript[pos++] & 0xff;
                int entry = levelScript[pos++] & 0xff;
                showText(titleMode, levelTextTable, entry);
                break;

            case 1: // '\001'
                int target = advanceOps(levelScript[pos++] & 0xff);
                // Enabling makes a negative opcode positive. advanceOps counts entries from the
                // script start, so operand n means the n-th entry, 0-based.
                if(levelScript[target] < 0)
                {
                    levelScript[target] = (byte)-levelScript[target];
                }
                break;

            case 2: // '\002'
                byte entryNo = levelScript[pos++];
                int target2 = entryStart;
                // A negative operand disables the entry now running, so an entry can switch itself
                // off after one use.
                if(entryNo >= 0)
                {
                    target2 = advanceOps(entryNo);
                }
                if(levelScript[target2] > 0)
                {
                    levelScript[target2] = (byte)-levelScript[target2];
                }
                break;

            case 3: // '\003'
                byte timer = levelScript[pos++];
                scriptTimers[timer] = 0;
                break;

            case 4: // '\004'
                pos++;
                showText(0, 96, 0);
                break;

            case 5: // '\005'
                pos++;
                showText(0, 96, 1);
                break;

            case 6: // '\006'
                placeUnit(levelScript[pos++] & 0xff, levelScript[pos++] & 0xff, levelScript[pos++] & 0xff, levelScript[pos++] & 0xff, false);
                break;

            case 7: // '\007'
                int player = levelScript[pos++] & 0xff;
                byte typeSelect = levelScript[pos++];
                int x = levelScript[pos++] & 0xff;
                int y = levelScript[pos++] & 0xff;
                int offset = 0;
                // -1 retargets every slot whose word-3 low byte is below 2. Another negative value
                // -t retargets only slots whose low byte equals t. Word 2 gets the position packed
                // as x<<8|y, e.g. (5, 9) becomes 0x0509.
                if(typeSelect == -1)
                {
                    for(int k3 = 0; k3 < playerStats[player][2]; k3++)
                    {
                        if((unitRecords[player][3 + offset] & 0xff) < 2)
                        {
                            unitRecords[player][2 + offset] = (short)((x << 8 | y) & 0xffff);
                        }
                        offset += 8;
                    }

                } else
                if(typeSelect < 0)
                {
                    int type = -typeSelect;
                    for(int l4 = 0; l4 < playerStats[player][2]; l4++)
                    {
                        if((unitRecords[player][3 + offset] & 0xff) == type)
                        {
                            unitRecords[player][2 + offset] = (short)((x << 8 | y) & 0xffff);
                        }
                        offset += 8;
                    }

                } else
                {
                    tickUnitMovement(player, pos << 3);
                }
                break;

            case 8: // '\b'
                byte statPlayer = levelScript[pos++];
                int field = levelScript[pos++] & 0xff;
                byte value = levelScript[pos++];
                // Writing fields 5 to 7 also sets topBarDirty.
                if(field >= 5 && field <= 7)
                {
                    topBarDirty = true;
                }
                // -1 writes the field for both players, 0 and 1. The value is a signed byte, so it
                // ranges from -128 to 127.
                if(statPlayer == -1)
                {
                    for(int i5 = 0; i5 < 2; i5++)
                    {
                        playerStats[i5][field] = value;
                    }

                } else
                {
                    playerStats[statPlayer][field] = value;
                }
                break;

            case 9: // '\t'
                int flag = levelScript[pos++] & 0xff;
                int flagValue = levelScript[pos++] & 0xff;
                unlockFlags[flag] = (byte)flagValue;
                break;

            // Returns the position just past 126, which is the next entry's opcode. An unknown
            // opcode reads no operand, and the loop moves on to the next byte.
            case 126: // '~'
                return pos;
            }
        } while(true);
    }

    /**
     * Offset of the given entry from the script start; 0 gives 0. Disabled entries still count.
     */
    public final int advanceOps(int entry)
    {
        int pos = 0;
        for(; entry > 0; entry--)
        {
            pos = skipOp(pos);
        }

        return pos;
    }

    /**
     * Skips one whole entry, enabled or not: the opcode's sign is dropped, the condition operands
     * are stepped over, and findOpEnd passes its actions.
     */
    public final int skipOp(int pos)
    {
        int op;
        if((op = levelScript[pos++]) < 0)
        {
            op = -op;
        }
        switch(op)
        {
        case 2: // '\002'
            pos += 2;
            break;

        case 3: // '\003'
            pos++;
            break;

        case 4: // '\004'
            pos += 5;
            break;

        case 5: // '\005'
        case 6: // '\006'
            pos += 3;
            break;

        case 7: // '\007'
            pos += 4;
            break;

        case 1: // '\001'
            pos += 7;
            break;
        }
        return findOpEnd(pos);
    }

    /**
     * Walks one action list by each action's operand count and returns the position after its 126.
     * Bytes that are no known opcode are passed one at a time. The counts must match what
     * executeOps reads, or the walk lands inside an operand.
     */
    public final int findOpEnd(int pos)
    {
        do
        {
            switch(levelScript[pos++])
            {
            default:
                continue;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                pos++;
                continue;

            case 6: // '\006'
            case 7: // '\007'
                pos += 4;
                continue;

            case 9: // '\t'
            case 0: // '\0'
                pos += 2;
                continue;

            case 8: // '\b'
                pos += 3;
                continue;

            case 126: // '~'
                return pos;
            }
        } while(true);
    }

    /**
     * Holds at most 15 triples, 45 ints in scriptEvents. Further calls are dropped without notice.
     */
    final void addRecord(int player, int kind, int type)
    {
        if(scriptEventCount >= 15)
        {
            return;
        } else
        {
            int pos = scriptEventCount * 3;
            scriptEvents[pos++] = player;
            scriptEvents[pos++] = kind;
            scriptEvents[pos] = type;
            scriptEventCount++;
            return;
        }
    }

    /**
     * A negative player matches any first field. Returns the third field of the first match, or -1 when
     * there is none, which condition 5 treats as failure.
     */
    final int findRecord(int player, int kind)
    {
        for(int l = 0; l < scriptEventCount; l++)
        {
            int pos = l * 3;
            if((player < 0 || scriptEvents[pos] == player) && scriptEvents[pos + 1] == kind)
            {
                return scriptEvents[pos + 2];
            }
        }

        return -1;
    }

    public final boolean enterTextBox(int attempt)
    {
        clipLeft = 5;
        clipRight = screenWidth - 10;
        if(attempt == 0)
        {
            // With 0, closing the box returns to the current currentState, since drawTextBox copies
            // textReturnState into nextState.
            textReturnState = currentState;
        }
        wrapText(textEntry);
        frame = 0;
        leftSoftkeyVisible = true;
        rightSoftkeyVisible = true;
        return true;
    }

    // Splits the text into lines; '@' followed by a code inserts a value, a title or an arrow.
    final void wrapText(int entry)
    {
        String text = (new StringTable(textTable)).get(entry);
        int pos = 0;
        // The scan stops one before the last character. The final flush takes text up to last + 1, so
        // that character is still included.
        int last = text.length() - 1;
        menuTexts = new String[40];
        // menuTexts[0] holds the title: entry 1 of table 97 for textTitle 1, entry 3 otherwise.
        // Body lines start at index 1.
        int titleEntry = 3;
        if(textTitle == 1)
        {
            titleEntry = 1;
        }
        menuTexts[0] = (new StringTable(97)).get(titleEntry);
        textLineCount = 1;
        int lineStart = 0;
        int breaks = 0;
        textHeight = 0;
        textWidth = 0;
        while(pos < last)
        {
            int wordStart = pos;
            for(; pos < last; pos++)
            {
                char c = text.charAt(pos);
                if(c == '@' || c == ' ')
                {
                    breaks++;
                    break;
                }
            }
            if(text.charAt(pos++) == '@')
            {
                int code = 0;
                int width;
                switch(text.charAt(pos++))
                {
                // '1' to '7' insert shownScores[0..6], 'B' to 'G' insert scoreCaptions[0..5], 'V'
                // inserts versionText and 'A' an arrow line. Any other character leaves code at 0 and
                // only ends the current line.
                case 49: // '1'
                    code = -1;
                    break;

                case 50: // '2'
                    code = -2;
                    break;

                case 51: // '3'
                    code = -3;
                    break;

                case 52: // '4'
                    code = -4;
                    break;

                case 53: // '5'
                    code = -5;
                    break;

                case 54: // '6'
                    code = -6;
                    break;

                case 55: // '7'
                    code = -7;
                    break;

                case 65: // 'A'
                    code = 8;
                    break;

                case 66: // 'B'
                    code = -8;
                    break;

                case 67: // 'C'
                    code = -9;
                    break;

                case 68: // 'D'
                    code = -10;
                    break;

                case 69: // 'E'
                    code = -11;
                    break;

                case 70: // 'F'
                    code = -12;
                    break;

                case 71: // 'G'
                    code = -13;
                    break;

                case 86: // 'V'
                    code = -1000;
                    break;
                }
                if(code < 0)
                {
                    int index;
                    if(code == -1000)
                    {
                        menuTexts[textLineCount] = versionText;
                    } else
                    if((index = -code) > 7)
                    {
                        menuTexts[textLineCount] = "" + scoreCaptions[index - 8];
                    } else
                    {
                        menuTexts[textLineCount] = "" + shownScores[index - 1];
                    }
                    width = measureText(menuTexts[textLineCount++]);
                    textHeight += lineHeight + textOffsetY + 2;
                } else
                if(code == 0)
                {
                    // pos has passed both '@' and its code, so pos - 2 leaves them out of the line.
                    menuTexts[textLineCount] = text.substring(lineStart, pos - 2);
                    width = measureText(menuTexts[textLineCount++]);
                    textHeight += lineHeight + textOffsetY + 2;
                } else
                {
                    // A null label is drawn as the arrow. 64 is its width, and it reserves 32
                    // pixels plus two text heights.
                    menuTexts[textLineCount++] = null;
                    width = 64;
                    textHeight += 32 + textOffsetY + 2 + (lineHeight << 1);
                }
                lineStart = pos;
                breaks = 0;
                if(textWidth < width)
                {
                    textWidth = width;
                }
                continue;
            }
            if(font.substringWidth(text, lineStart, pos - lineStart) >= clipRight - clipLeft)
            {
                // breaks is still 0 only when no space or '@' ended the scan, so there is no earlier
                // break to wrap at; the line start just moves to pos.
                if(breaks < 1)
                {
                    lineStart = pos;
                    breaks = 0;
                    continue;
                }
                // Emits the text up to the start of the word that overflowed and rewinds pos so that
                // word begins the next line.
                menuTexts[textLineCount] = text.substring(lineStart, wordStart);
                int width = measureText(menuTexts[textLineCount++]);
                textHeight += lineHeight + textOffsetY + 2;
                lineStart = wordStart;
                pos = wordStart;
                breaks = 0;
                if(textWidth < width)
                {
                    textWidth = width;
                }
                if(pos >= last)
                {
                    break;
                }
                continue;
            }
            if(pos >= last)
            {
                menuTexts[textLineCount] = text.substring(lineStart, last + 1);
                int width = measureText(menuTexts[textLineCount++]);
                textHeight += lineHeight + textOffsetY + 2;
                if(textWidth < width)
                {
                    textWidth = width;
                }
                break;
            }
        }
        textScroll = 0;
        // The scroll range is the overflow plus 16 pixels and two text lines. E.g. textHeight
        // 200, a 160-pixel area and lineHeight 12 give 200 - 160 + 16 + 24 = 80.
        textScrollMax = textHeight - (clipBottom - clipTop) + 16 + (lineHeight << 1);
        heldKey = 0;
        keyThisFrame = 0;
    }

    public final void leaveTextBox()
    {
        heldKey = 0;
        keyThisFrame = 0;
        clearArray(menuTexts);
        leftSoftkeyVisible = true;
        rightSoftkeyVisible = true;
        clipLeft = 0;
        clipRight = screenWidth;
    }

    public final void drawTextBox(Graphics graphics)
    {
        // Centres the box in the text area with 8 pixels of padding on each side.
        int x = (screenWidth - textWidth >> 1) - 8;
        int y = (clipBottom - clipTop - textHeight >> 1) + clipTop - 8;
        int w = textWidth + 16;
        int h = textHeight + 24;
        // Taken before clamping, so the title tab stays anchored to the unclamped bottom edge.
        int tabY = y + h - 8;
        if(x < 0)
        {
            x = 0;
        }
        if(w > screenWidth)
        {
            w = screenWidth;
        }
        if(y < clipTop)
        {
            y = clipTop;
        }
        if(h > clipBottom - clipTop)
        {
            h = clipBottom - clipTop;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, x, y, w, h);
        int boxX = x;
        x += 2;
        y += 6;
        w -= 4;
        // The inner clip keeps scrolled lines off the frame: 2 pixels in at the sides, 6 at top
        // and bottom.
        h -= 12;
        graphics.setClip(x, y, w, h);
        y += 2;
        for(int lineY = y - textScroll, line = 1; line < textLineCount; line++)
        {
            if(menuTexts[line] == null)
            {
                // Arrow marker drawn twice for a thicker outline
                int top = lineY + lineHeight;
                int midX = screenWidth >> 1;
                int left = midX - 32;
                int right = left + 64;
                int midY = top + 16;
                int bottom = top + 32;
                graphics.setColor(0xff0000);
                graphics.drawLine(left, midY, midX, top);
                graphics.drawLine(right, midY, midX, top);
                graphics.drawLine(left, midY, midX, bottom);
                graphics.drawLine(right, midY, midX, bottom);
                left++;
                graphics.drawLine(left, midY, midX, top);
                graphics.drawLine(right, midY, midX, top);
                graphics.drawLine(left, midY, midX, bottom);
                graphics.drawLine(right, midY, midX, bottom);
                lineY = bottom;
            } else
            {
                int textX = screenWidth - measureText(menuTexts[line]) >> 1;
                // frame - line delays each line one frame more than the line above, so the text
                // appears line by line.
                drawFadingText(graphics, menuTexts[line], textX, lineY, frame - line);
                lineY += lineHeight + textOffsetY + 2;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int tabW = measureText(menuTexts[0]) + 12;
        // Centres the title tab on the box's left edge and keeps it on screen.
        int tabX = boxX - (tabW >> 1);
        int tabH = lineHeight + 12;
        int j4 = tabY;
        if(tabX < 0)
        {
            tabX = 0;
        }
        if(j4 + tabH > clipBottom)
        {
            j4 = clipBottom - tabH;
        }
        drawFrame(graphics, tabX, j4, tabW, tabH);
        tabX += 6;
        int titleY = j4 + (6 + textOffsetY);
        // Pulsing title colour
        int pulse = (AudioControl.sin((frame << 6) + 512) >> 10) + 128;
        graphics.setColor(0xffffff);
        graphics.drawString(menuTexts[0], tabX + 1, titleY + 1, Graphics.TOP | Graphics.LEFT);
        // Red is pulse and green is pulse >> 4, with blue cleared; e.g. pulse = 128 gives 0x800800.
        graphics.setColor(0xffff00 & (pulse << 16 | pulse << 4));
        graphics.drawString(menuTexts[0], tabX, titleY, Graphics.TOP | Graphics.LEFT);
        // Keys are ignored until frame has passed 10, i.e. for the first 11 draws after enterTextBox.
        if(frame++ > 10)
        {
            switch(heldKey)
            {
            case 3: // '\003'
            case 19: // '\023'
                // Scroll steps of 4 pixels are unbounded here. drawScrollArrows clamps textScroll
                // later in the same call.
                textScroll -= 4;
                break;

            case 9: // '\t'
            case 25: // '\031'
                textScroll += 4;
                break;

            case 6: // '\006'
            case 22: // '\026'
            case 38: // '&'
            case 47: // '/'
                // Clearing both codes consumes the key, so it is not handled again on the next
                // frame.
                nextState = textReturnState;
                heldKey = 0;
                keyThisFrame = 0;
                break;
            }
        }
        drawScrollArrows(graphics, screenWidth - 6 >> 1, titleY);
    }

    public final void drawScrollArrows(Graphics graphics, int i, int j)
    {
        // Clamping runs on every call, before the blink test, so textScroll always ends within 0
        // to textScrollMax (at 0 when textScrollMax is negative).
        if(textScroll > textScrollMax)
        {
            textScroll = textScrollMax;
        }
        if(textScroll < 0)
        {
            textScroll = 0;
        }
        // Arrows are drawn only on odd frameCount values, so they blink.
        if((frameCount & 1) == 0)
        {
            return;
        }
        if(textScrollMax > 0)
        {
            if(textScroll > 0)
            {
                drawSprite(graphics, 21, i, clipTop + 2, 0, 0, 7, 6, 0, 0);
            }
            if(textScroll < textScrollMax)
            {
                drawSprite(graphics, 21, i, clipBottom - 8, 7, 0, 7, 6, 0, 0);
            }
        }
    }

    final void showText(int titleMode, int table, int entry)
    {
        // Nothing changes unless setState(2) succeeds.
        if(setState(2))
        {
            textTitle = titleMode;
            textTable = table;
            textEntry = entry;
            if(table == 96)
            {
                clipTop = 0;
                clipLeft = 0;
                clipBottom = screenHeight;
                clipRight = screenWidth;
                setMusic(130 + entry, false);
                loadSaveData();
                switch(gameType)
                {
                case 0: // '\0'
                    // Stores both statics as one 16-bit value: 12 << 8 | 45 = 3117.
                    writeSaveValue(31, 2, randomState << 8 | randomMix);
                    currentState = 12;
                    currentSheet = 1;
                    break;

                case 32: // ' '
                    if(campaignProgress < 6)
                    {
                        // campaignProgress only rises here, and only when entry is 0.
                        if(entry == 0 && campaignProgress < levelIndex + 1)
                        {
                            campaignProgress = levelIndex + 1;
                        }
                        currentSheet = 12;
                    } else
                    {
                        currentSheet = 1;
                    }
                    // Weighted score from both players' stats. It can come out negative.
                    int score = playerStats[0][90] * 3 + playerStats[1][87] * 124 + playerStats[0][86] * 421 - playerStats[0][87] * 9 - playerStats[1][86] * 12;
                    if(bestScores[levelIndex] < score)
                    {
                        bestScores[levelIndex] = score;
                        // Each best score takes 4 bytes at offset levelIndex * 4; e.g.
                        // levelIndex 2 writes bytes 8 to 11.
                        writeSaveValue(0 + (levelIndex << 2), 4, score);
                        storeSaveData();
                    }
                    currentState = 12;
                    break;

                case 16: // '\020'
                    // Progress is counted only when tutorialProgress equals levelIndex. Once it is 2,
                    // textEntry becomes 2 instead.
                    if(entry == 0 && tutorialProgress == levelIndex)
                    {
                        if(tutorialProgress < 2)
                        {
                            tutorialProgress++;
                            currentSheet = 11;
                        } else
                        {
                            textEntry = 2;
                            currentSheet = 1;
                        }
                    }
                    currentState = 4;
                    break;

                case 48: // '0'
                    currentState = 4;
                    currentSheet = 0;
                    break;
                }
                if(entry == 0)
                {
                    // tutorialProgress and campaignProgress share one byte, e.g. tutorialProgress 1 and campaignProgress 3 store 0x13. This
                    // holds only while both stay below 16.
                    writeSaveValue(28, 1, tutorialProgress << 4 | campaignProgress);
                    storeSaveData();
                }
            }
        }
    }

    final int measureText(String s)
    {
        // Null menuTexts entries stand for arrow lines and measure 0.
        if(s == null)
        {
            return 0;
        } else
        {
            return font.stringWidth(s);
        }
    }}
