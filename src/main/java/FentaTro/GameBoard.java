package FentaTro;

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
    public int cursorX;
    public int cursorY;
    public int selectedUnit;
    public int selectedBuilding;
    public int tickerY;
    public int tickerHeight;
    public int idleTimer;
    public int lastMessageFrame;
    public boolean leftSoftkeyVisible = false;
    public boolean rightSoftkeyVisible = false;
    public int[] bestTimes;
    public String[] helpTexts;
    public String tickerText;
    public byte gameMode = 0;
    public int lineHeight;
    public int textOffsetY;
    public Font font;
    public int maxUnits = 256;
    public short mapOffsetX;
    public short mapOffsetY;
    public short mapTile;
    public int[][] buildingsPerAge;
    public short[][] jobsPerAge;
    public short[] mapData;
    public int[][] unitData;
    public int ageLevel;
    public int nextState;
    public int stateTimer;
    public boolean scrolling;
    public int tickerOffset;
    public int targetX;
    public int targetY;
    public int levelId;
    public int unitCount;
    public int[] currentTimes;
    public boolean vibrationEnabled = true;
    public int rank;
    public int retries;
    public int frameCount;
    public boolean renderFailed;
    public boolean gcPending;
    public byte[] fogData;
    public int mapWidth;
    public int mapHeight;
    public int viewX;
    public int viewY;
    public int population;
    public int food;
    public int wood;
    public int stone;
    public int gold;
    public String[] menuTexts;
    public int currentAge;
    public int enemyAge;
    public int homeValue;
    public int enemyCount;
    public int buildingCount;
    public int menuIndex;
    public int menuTop;
    public int menuSize;
    public int dialogId;
    public int dialogPage;
    public int levelNumber;
    public int lastPhase;
    public int sheetId;
    public int pendingCell;
    public int winCondition;
    public int frame;
    public Graphics canvasGraphics;
    public byte[] unitTypes;
    public byte[] buildingTypes;
    public byte[] techLevels;
    public boolean paused = false;
    public byte[] saveData;
    public int keyMapSize;
    public byte[] keyMap;
    public int keyCode;
    public int inputCode2;
    public int inputCode;
    public String titleText;
    public int messageTimer;
    public String messageLine1;
    public String messageLine2;
    public int timeLimit;
    public int elapsedTime;
    public boolean cheatEnabled;
    public boolean victory;
    public int clipY;
    public int bannerWidth;
    public int clipX;
    public int bottomBar;
    public boolean menuOpen;
    public int filteredCount;
    public int filterIndex;
    public int[] selectionList;
    public int alertTimer;
    public int alertType;
    public byte[] pathData;
    public int scrollSpeed;
    public int selectionCount;
    public int[] queueList;
    public byte[] collisionData;
    public int[] resourceTotals;
    public int attackTarget;
    public int scoreValue;
    public int bonusScore;
    public int textLength;
    public int textPos;
    public int textLines;
    public static int TILE_SIZE = 12;
    public static int FRAME_RATE = 45;
    BoardLayout canvasHelper;
    public int tutorialStep;
    public byte[] memory;
    public int actionCode;
    public int lastAction;
    public int itemIndex;
    public int pageOffset;
    public int itemCount;
    public int focusSprite;
    public int tick;
    public int scrollPos;
    public boolean firstRun = true;
    public int soundId;
    public int cheatCount = 0;
    public int researchId;
    public int researchTimer;
    public int productionTimer;
    public int productionType;
    public int buildX;
    public int buildY;
    public int buildType;
    public int lastUnit;
    public Image[] images;
    public int spriteCount;
    public int lastCode;
    public int animFrame;
    public int animTimer;
    public int blinkTimer;
    public int nextMessage;
    public int musicTrack;
    public boolean pendingLoop;
    public byte[] scriptData;
    public short[][] unitStates;
    public int transitionStep = 0;
    public byte[] introSequence = {11, 2, 10, 1, 12, 2, -1, 11, 3, 12, 5, 6, 1, 7, 1, 5, 1, 10, 1, -1, 11, 5, 12, 5, 8, 1, 7, 1,
            10, 1, 2, 1, -1, 11, 5, 8, 1, 12, 5, 7, 1, 3, 1, 2, 1, 10, 1, 10, 1, -2};

    GameBoard(FentaTro_2 midlet)
    {
        super(midlet, 139, 0);
        this.midlet = midlet;
        System.gc();
        // getAppProperty returns null when the attribute is absent, and StringBuffer then appends
        // "null".
        titleText = (new StringBuffer()).append("V").append(midlet.getAppProperty("MIDlet-Version")).toString();
        com.ulysseo.mad.Resources.init(0);
    }

    public final void pauseGame()
    {
        // Only suspends when paused is already set.
        if(paused)
            midlet.suspend();
    }

    public final synchronized void resetGame()
    {
        // Ignored during the first 20 frames and while the MIDlet is not running.
        if(frameCount < 20 || !FentaTro_2.running)
            return;
        idleTimer = 0;
        menuOpen = true;
        AudioControl.repaintAll = true;
        return;
    }

    public final void restartGame()
    {
        if(frameCount < 20 || !FentaTro_2.running)
        {
            return;
        } else
        {
            AudioControl.repaintAll = true;
            // With gcPending set, paint waits for 15000 free bytes before the full repaint.
            releaseImages();
            gcPending = true;
            inputCode = 0;
            return;
        }
    }

    public final void releaseResources()
    {
        canvas.cancel();
    }

    /**
    Initialises a new game: allocates the game-state arrays, loads the key map, the settings record and the screen
    data, and reads the stored options and best times.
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
        loadData();
        unitData = new int[2][91];
        unitStates = new short[2][208];
        buildingsPerAge = new int[2][88];
        jobsPerAge = new short[2][20];
        mapData = new short[4096];
        font = Font.getDefaultFont();
        lineHeight = 12;
        textOffsetY = 0;
        tickerHeight = 12;
        setViewSize(canvas.getWidth(), canvas.getHeight());
        memory = com.ulysseo.mad.Resources.load(115);
        nextState = 4;
        actionCode = 2;
        frameCount = 0;
        bestTimes = new int[7];
        currentTimes = new int[7];
        resourceTotals = new int[4];
        // Byte 28 packs two option values into its high and low nibble.
        int settings = readSaveValue(28, 1);
        // Example: a stored 0x23 gives retries 2 and rank 3. Each is 0 to 15.
        retries = settings >> 4;
        rank = settings & 0xf;
        // A zero byte means on, so a newly created record starts with vibration and sound enabled.
        if(saveData[29] == 0)
            vibrationEnabled = true;
        else
            vibrationEnabled = false;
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
            bestTimes[i] = readSaveValue(0 + (i << 2), 4);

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
    public final void setMusic(int i, boolean flag)
    {
        // A request for the track already in musicTrack is ignored, even if that request was
        // dropped or has not started yet.
        if(musicTrack == i)
            return;
        AudioControl.musicPending = true;
        musicTrack = i;
        pendingLoop = flag;
        transitionStep = 0;
    }

    /**
    Maps a raw key code to one of the game's logical key codes through the keyMap table and stores it in
    keyCode, inputCode and inputCode2.
**/
    public final void handleKey(int i)
    {
        // Codes above 127 stand for negative key codes.
        if(i > 127)
            i = -(i - 128);
        // Example: 130 becomes -2. With no matching pair keyCode stays 0.
        keyCode = 0;
        for(int entry = 0; entry < keyMapSize; entry++)
            if(i == keyMap[entry << 1])
            {
                keyCode = keyMap[(entry << 1) + 1];
                break;
            }

        // Checked after the table so they override it. The table holds bytes and cannot list codes
        // below -128.
        if(i == -203)
            keyCode = 47;
        if(i == -202)
            keyCode = 38;
        inputCode = keyCode;
        // drawSprites clears inputCode2 every frame, so control items see a key for one frame
        // only. inputCode stays until it is consumed.
        inputCode2 = inputCode;
    }

    /**
    Clears all pending key codes.
**/
    public final void resetInput(int i)
    {
        keyCode = 0;
        lastCode = 0;
        inputCode = 0;
        inputCode2 = 0;
    }

    /**
    Loads a key-code remap table of (raw code, game code) pairs.
**/
    public final void loadKeyMap(int i)
    {
        keyMap = com.ulysseo.mad.Resources.load(i);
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
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(".nfo", true);
            if(recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(saveData, 0, saveData.length);
            } else
            {
                // Record IDs start at 1, so this is the first record added. On a
                // RecordStoreException saveData keeps its current contents.
                saveData = recordstore.getRecord(1);
            }
            recordstore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception) { }
    }

    /**
    Writes the settings record to the record store.
**/
    public final void storeSaveData()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(".nfo", true);
            if(recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(saveData, 0, saveData.length);
            } else
            {
                // Overwrites record 1 in place, so this code only ever adds a record to an empty
                // store.
                recordstore.setRecord(1, saveData, 0, saveData.length);
            }
            recordstore.closeRecordStore();
        }
        catch(RecordStoreException recordstoreexception) { }
    }

    /**
    Reads an N-byte little-endian value from the settings record at the given offset.
**/
    public final int readSaveValue(int i, int j)
    {
        int k;
        // The loop starts at the highest byte and shifts it up, so saveData[i] ends as the lowest
        // byte. Example: bytes 0x10, 0x27 with j = 2 give 0x2710 = 10000. Each byte is masked to
        // 0..255; with j = 4 a top byte of 0x80 or more gives a negative int, and j = 0 gives 0.
        for(k = 0; --j >= 0; k |= saveData[i + j] & 0xff)
            k <<= 8;

        return k;
    }

    /**
    Writes an N-byte little-endian value into the settings record at the given offset; companion to readSaveValue().
**/
    public final void writeSaveValue(int i, int j, int k)
    {
        // Writes the lowest byte first, matching readSaveValue, so 10000 with j = 2 stores 0x10,
        // 0x27. The shift keeps the sign, so a negative value fills any extra bytes with 0xff.
        for(int l = k; j > 0; j--)
        {
            saveData[i++] = (byte)(l & 0xff);
            l >>= 8;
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
                clipY = 0;
                clipX = 0;
                bannerWidth = screenWidth;
                bottomBar = screenHeight;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                clipX = 0;
                bottomBar = screenHeight;
                AudioControl.repaintAll = false;
                releaseImages();
                renderFailed = false;
                gcPending = true;
                switch(ageLevel)
                {
                case 0: // '\0'
                case 10: // '\n'
                case 12: // '\f'
                    break;

                // Forces a fresh entry into the menu state. ageLevel now differs from nextState,
                // so updateMenu runs again from the next frame, replacing any other pending
                // request.
                case 4: // '\004'
                case 9: // '\t'
                    nextState = 4;
                    ageLevel = 9;
                    break;

                case 11: // '\013'
                    startLoading(0);
                    frame = 0;
                    break;

                case 1: // '\001'
                    pushCamera(0);
                    break;

                case 2: // '\002'
                    if(homeValue == 1)
                        drawWorld(g);
                    else
                    if(homeValue == 4 && levelId != 96)
                    {
                        drawFrame(g, 0, 0, screenWidth, screenHeight);
                    } else
                    {
                        drawMap(g);
                    }
                    clipY = 0;
                    clipX = 0;
                    bannerWidth = screenWidth;
                    bottomBar = screenHeight;
                    break;

                default:
                    drawMap(g);
                    paintHeader(g);
                    break;
                }
                return;
            }
            g.setFont(font);
            // clipY and bannerWidth act as the left and right edges here, and clipX and bottomBar
            // as the top and bottom. setClip takes a width and height, hence the differences.
            g.setClip(clipY, clipX, bannerWidth - clipY, bottomBar - clipX);
            if(updateState())
            {
                drawState(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Soft-key icons in the bottom corners.
                if(leftSoftkeyVisible)
                    drawSpriteRegion(g, 21, 4, screenHeight - 6, 14, 0, 7, 6, 0, 0);
                if(rightSoftkeyVisible)
                    drawSpriteRegion(g, 21, screenWidth - 10, screenHeight - 6, 21, 0, 7, 6, 0, 0);
                switch(ageLevel)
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
                    updateUnits2();
                    moveIdleUnits();
                    assignNearestTargets();
                    advanceJobs();
                    updateSimulation();
                    updateUnits();
                    runScript();
                    // The timer only runs down in states that reach this branch; elsewhere the
                    // lines stay pending.
                    if(messageTimer > 0)
                    {
                        // Each line is drawn twice: black shadow, then white text.
                        if(messageLine1 != null)
                        {
                            g.setColor(0);
                            // The black copy sits one pixel right and below the white one. 20 is
                            // Graphics.TOP | LEFT. Line 2 sits one line above line 1.
                            g.drawString(messageLine1, clipY + 2, bottomBar - (lineHeight - textOffsetY), 20);
                            g.setColor(0xffffff);
                            g.drawString(messageLine1, clipY + 1, bottomBar - (lineHeight - textOffsetY + 1), 20);
                        }
                        if(messageLine2 != null)
                        {
                            g.setColor(0);
                            g.drawString(messageLine2, clipY + 2, bottomBar - (lineHeight * 2 - textOffsetY), 20);
                            g.setColor(0xffffff);
                            g.drawString(messageLine2, clipY + 1, bottomBar - (lineHeight * 2 - textOffsetY + 1), 20);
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
                if(bottomBar != screenHeight && ageLevel == 6 || (ageLevel == 7 && filteredCount != 0))
                {
                    // Scrolling ticker line; text wider than the strip scrolls by two pixels a frame.
                    int x = 0;
                    int y = tickerY;
                    int w = screenWidth - (19 + x);
                    int l1 = textWidth(tickerText);
                    g.setClip(19 + x, y, w, tickerHeight);
                    g.setColor(0);
                    g.fillRect(19 + x, y, w, tickerHeight);
                    int i1;
                    if(l1 > w)
                        i1 = 19 + x - (tickerOffset++ << 1) % (w + l1);
                    else
                        i1 = 19 + x - w;
                    g.setColor(0xffffff);
                    g.drawString(tickerText, i1 + w, y + textOffsetY, 20);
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
                        if(transitionStep == 0)
                        {
                            AudioControl.unload();
                            transitionStep++;
                        }
                    } else
                    if(AudioControl.play(musicTrack, pendingLoop))
                    {
                        // Cleared only when play succeeds; a false result retries on the next
                        // frame, and transitionStep returns to 0 so a later request may unload
                        // again.
                        AudioControl.musicPending = false;
                        transitionStep = 0;
                    }
        }
        catch(Exception _ex)
        {
            renderFailed = true;
        }
        // Any exception in this frame frees the images and makes the next frames wait for free
        // memory, as restartGame does.
        if(renderFailed)
        {
            releaseImages();
            renderFailed = false;
            gcPending = true;
        }
    }

    /**
    Enters the requested state; returns true once it is ready, otherwise retries on the next frame.
**/
    final boolean updateState()
    {
        if(nextState == ageLevel)
            return true;
        boolean flag = false;
        // Each entry function gets the number of frames spent trying so far, starting at 0, and
        // returns true when ready. A nextState without a case here never becomes current.
        switch(nextState)
        {
        case 1: // '\001'
            flag = pushCamera(stateTimer);
            break;

        case 2: // '\002'
            flag = show(stateTimer);
            break;

        case 4: // '\004'
            flag = updateMenu(stateTimer);
            break;

        case 5: // '\005'
            flag = loadLevel2(stateTimer);
            break;

        case 6: // '\006'
            flag = startTransition(stateTimer);
            break;

        case 7: // '\007'
            flag = loadStrings(stateTimer);
            break;

        case 8: // '\b'
            flag = resetScroll(stateTimer);
            break;

        case 9: // '\t'
            flag = isEnabled(stateTimer);
            break;

        case 10: // '\n'
            flag = loadText(stateTimer);
            break;

        case 11: // '\013'
            flag = startLoading(stateTimer);
            break;

        case 12: // '\f'
            flag = enterMenu(stateTimer);
            break;
        }
        if(flag)
        {
            ageLevel = nextState;
            stateTimer = 0;
            return true;
        } else
        {
            // ageLevel is 0 while entering, so drawState draws nothing and paint skips the game
            // update.
            ageLevel = 0;
            stateTimer++;
            return false;
        }
    }

    final void drawState(Graphics g)
    {
        if(ageLevel == 0)
            return;
        switch(ageLevel)
        {
        case 1: // '\001'
            drawWorld(g);
            break;

        case 2: // '\002'
            drawTextBox(g);
            break;

        case 4: // '\004'
            drawSprites(g);
            break;

        case 5: // '\005'
            drawHud(g);
            break;

        case 6: // '\006'
            paintScreen(g);
            break;

        case 7: // '\007'
            drawPanel(g);
            break;

        case 8: // '\b'
            paintHeader(g);
            break;

        case 9: // '\t'
            drawTitle(g);
            break;

        case 10: // '\n'
            drawList(g);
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
        if(ageLevel == nextState)
            return;
        switch(ageLevel)
        {
        case 1: // '\001'
            popCamera();
            break;

        case 2: // '\002'
            refreshLayout();
            break;

        case 4: // '\004'
            resetMenu();
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 8: // '\b'
        case 9: // '\t'
        default:
            break;

        case 7: // '\007'
            clearLevel();
            break;

        case 10: // '\n'
            leaveScreen();
            break;

        case 11: // '\013'
            finishLoading();
            break;

        case 12: // '\f'
            showMenu();
            break;
        }
    }

    final boolean setState(int i)
    {
        // While a request is still pending, states 8 and 7 are refused, and they are also refused
        // from state 1. Any other state replaces a pending request. The result tells whether the
        // request was taken.
        if(nextState != ageLevel && i == 8)
            return false;
        if(nextState != ageLevel && i == 7)
            return false;
        if((i == 7 || i == 8) && ageLevel == 1)
            return false;
        else
        {
            nextState = i;
            return true;
        }
    }

    /**
    Sets up the menu sheet on the first call: restores the last selection, chooses the soft-key icons and the
    music, and writes the current option values into the menu items.
**/
    public final boolean updateMenu(int i)
    {
        // Runs on every entry attempt, so images are dropped and the menu is rebuilt each time
        // with a full-screen clip.
        releaseImages();
        clipY = 0;
        bannerWidth = screenWidth;
        clipX = 0;
        bottomBar = screenHeight;
        messageTimer = 0;
        buildMenu();
        switch(i)
        {
        // The first attempt does the setup and returns false, so the menu becomes current on the
        // second frame, when i is 1.
        case 0: // '\0'
            int offset;
            if(lastAction >= 0)
                memory[pageOffset + 0] = (byte)lastAction;
            leftSoftkeyVisible = true;
            rightSoftkeyVisible = true;
            switch(actionCode)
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
                // Item data starts at byte 9 of its record, as drawSprites reads it. Vibration
                // stores 1 when enabled, sound 1 when disabled.
                offset = itemOffset(4) + 9;
                memory[offset + 2] = (byte)(vibrationEnabled ? 1 : 0);
                offset = itemOffset(5) + 9;
                memory[offset + 2] = (byte)(!AudioControl.soundEnabled ? 1 : 0);
                break;

            case 8: // '\b'
                offset = itemOffset(5) + 9;
                memory[offset + 2] = (byte)lastAction;
                break;

            case 11: // '\013'
                offset = itemOffset(4) + 9;
                // Writes retries + 1 and retries into bytes 10 and 11 of the item; the rank case
                // does the same with rank.
                memory[offset + 1] = (byte)(retries + 1);
                memory[offset + 2] = (byte)retries;
                setMusic(129, true);
                break;

            case 12: // '\f'
                offset = itemOffset(4) + 9;
                memory[offset + 1] = (byte)(rank + 1);
                memory[offset + 2] = (byte)rank;
                setMusic(129, true);
                break;
            }
            return false;

        case 1: // '\001'
            return true;
        }
        return true;
    }

    public final void resetMenu()
    {
        clearArray(menuTexts);
        clipY = 0;
        bannerWidth = screenWidth;
        clipX = 0;
        bottomBar = screenHeight;
    }

    // Draws the active sheet: walks its item records, places each visible item relative to its parent or the
    // scrolled view, keeps the focused item on screen, and runs the timed, key-triggered and clip items.
    public final void drawSprites(Graphics g)
    {
        // Falls back to the first item record when focusSprite is not reached.
        int i = pageOffset + 6;
        // + binds before >>, so tick moves halfway to the sheet's scroll target each frame. From 0
        // toward 40 it goes 20, 30, 35, 37, 38, 39 and then stays within one pixel of it.
        int j = tick + memory[pageOffset + 4] >> 1;
        int k = scrollPos + memory[pageOffset + 5] >> 1;
        tick = j;
        scrollPos = k;
        int l = pageOffset + 6;
        int i1 = 0;
        int j1 = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        for(int l1 = 0; l1 < itemCount; l1++)
        {
            if(l1 == focusSprite)
                i = l;
            byte byte0;
            // Items without bit 0x20 are skipped. Bit 0x40 marks a placed and drawn item;
            // otherwise byte 8 picks a control action.
            if(((byte0 = memory[l + 0]) & 0x20) == 0)
            {
                l = nextItem(l);
                continue;
            }
            int i2;
            int j2;
            if((byte0 & 0x40) != 0)
            {
                byte byte1;
                // The low seven bits of byte 1 index the parent item. With 127 there is no parent,
                // and i1, j1 carry over from the previously placed item, or 0, 0 for the first.
                if(((byte1 = memory[l + 1]) & 0x7f) != 127)
                {
                    int parent = itemOffset(byte1 & 0x7f);
                    i1 = memory[parent + 4];
                    j1 = memory[parent + 5];
                }
                i2 = memory[l + 6] & 0xff;
                j2 = memory[l + 7] & 0xff;
                byte byte2 = memory[l + 2];
                int radius = memory[l + 3] & 0xff;
                // With the high bit of byte 1 set, byte 2 is a horizontal offset. The value -1
                // instead places the item an eighth of the screen height below the centre, before
                // anchoring.
                if((byte1 & 0xffffff80) != 0)
                {
                    if(byte2 == -1)
                        j1 = -(screenHeight >> 3);
                    else
                    {
                        i1 += byte2;
                        j1 = -4;
                    }
                } else
                {
                    // Otherwise byte 3, 0 to 255, is a radius and byte 2 an angle. The >> 16 drops
                    // the 16 fraction bits of the sin and cos results.
                    i1 += (radius * AudioControl.sin(byte2 << 3)) >> 16;
                    j1 += (radius * AudioControl.cos(byte2 << 3)) >> 16;
                }
                // Item coordinates have their origin at the screen centre with y pointing up. Bit
                // 4 of byte 0 keeps the item fixed while the sheet scrolls.
                int k2 = i1 + (screenWidth >> 1);
                int l2 = (screenHeight >> 1) - j1;
                if((byte0 & 4) == 0)
                {
                    k2 -= j;
                    l2 += k;
                }
                byte byte4 = memory[l + 8];
                // In byte 8, 0x10 puts the left edge at the point, 0x20 the right edge, and
                // neither centres it. 0x40 puts the top at the point, 0x80 centres it a quarter
                // down the screen, and neither centres it. Example: width 40 centred at x 88
                // starts at 68.
                if((byte4 & 0x10) == 0)
                    if((byte4 & 0x20) == 0)
                        k2 -= i2 >> 1;
                    else
                        k2 -= i2;
                if((byte4 & 0x40) == 0)
                    if((byte4 & 0xffffff80) == 0)
                        l2 -= j2 >> 1;
                    else
                        l2 = (screenHeight >> 2) - (j2 >> 1);
                // When the focused item leaves the clip rectangle, the scroll target moves by the
                // overhang and tick and scrollPos ease toward it. The target is a byte and wraps
                // outside -128..127.
                if(l1 == focusSprite)
                {
                    if(k2 < clipY)
                        memory[pageOffset + 4] -= clipY - k2;
                    if(l2 < clipX)
                        memory[pageOffset + 5] += clipX - l2;
                    if(k2 + i2 > bannerWidth)
                        memory[pageOffset + 4] += (k2 + i2) - bannerWidth;
                    if(l2 + j2 > bottomBar)
                        memory[pageOffset + 5] -= (l2 + j2) - bottomBar;
                }
                // Bit 0x10 of byte 0 pushes the item back inside the screen and shifts its stored
                // offset along.
                if((byte0 & 0x10) != 0)
                {
                    if(k2 < 0)
                    {
                        i1 -= k2;
                        k2 = 0;
                    }
                    if(l2 < 0)
                    {
                        j1 += l2;
                        l2 = 0;
                    }
                    if(k2 + i2 > screenWidth)
                    {
                        i1 += k2 - screenWidth;
                        k2 = screenWidth - i2;
                    }
                    if(l2 + j2 > screenHeight)
                    {
                        j1 -= l2 - screenHeight;
                        l2 = screenHeight - j2;
                    }
                }
                // Stored in centre-origin coordinates before scrolling and anchoring. Children
                // read these bytes as their parent offset, so a parent earlier in the list passes
                // on this frame's position and a later one last frame's. Values outside -128..127
                // wrap in the byte.
                memory[l + 4] = (byte)i1;
                memory[l + 5] = (byte)j1;
                switch(byte4 & 0xf)
                {
                case 0: // '\0'
                    drawLabel(g, k2, l2, l, l1);
                    break;

                case 3: // '\003'
                    drawSprite(g, 10 + memory[l + 9], k2, l2, 0);
                    break;

                case 2: // '\002'
                    drawButton(g, k2, l2, l, l1);
                    break;

                default:
                    break;

                case 6: // '\006'
                    drawFrame(g, 0, 0, screenWidth, screenHeight);
                    break;

                case 7: // '\007'
                    g.setColor(memory[l + 9] & 0xff, memory[l + 9 + 1] & 0xff, memory[l + 9 + 2] & 0xff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
            } else
            {
                switch(memory[l + 8])
                {
                default:
                    break;

                case 4: // '\004'
                    // Fires on every frame once frame exceeds byte 9.
                    if(frame > memory[l + 9])
                        executeCommand(l, 0);
                    break;

                case 5: // '\005'
                    // Reads inputCode2, so one key press triggers it on one frame only.
                    if(inputCode2 == 38 || inputCode2 == 22 || inputCode2 == 6)
                        executeCommand(l, 0);
                    break;

                case 10: // '\n'
                    // Clip rectangle given in percent of the screen.
                    clipY = screenWidth * memory[l + 9] / 100;
                    clipX = screenHeight * memory[l + 9 + 1] / 100;
                    bannerWidth = screenWidth * memory[l + 9 + 2] / 100;
                    bottomBar = screenHeight * memory[l + 9 + 3] / 100;
                    // Example: 10, 20, 90, 80 on a 176x208 screen gives edges 17, 41, 158, 166.
                    // This clip also bounds later items, focus scrolling and the next frame's clip
                    // in paint.
                    g.setClip(clipY, clipX, bannerWidth - clipY, bottomBar - clipX);
                    break;
                }
            }
            l = nextItem(l);
        }

        moveSelection(i);
        // Key code 22 is consumed here. inputCode2 is always cleared, so each key is seen for one
        // frame.
        if(inputCode == 22)
            inputCode = 0;
        inputCode2 = 0;
        frame++;
    }

}
