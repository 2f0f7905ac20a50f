package FentaTro;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/*
 * Test helper: the MIDlet started once in MicroEmulator without a window, its game, its keys and
 * frames driven by hand.
 */
final class Phone
{
    static FentaTro_2 midlet;
    static GameBoard game;
    /** Set by a frame that shows the loading screen. */
    static boolean loadingShown;
    private static javax.microedition.lcdui.Image screen;

    /** Starts the MIDlet as MicroEmulator does and waits until its first startApp is done and it is shown. */
    static synchronized GameBoard start() throws InterruptedException
    {
        if(game == null)
        {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FentaTro.FentaTro_2", "--propertiesjad", "src/main/jad/FentaTro.jad"});
            for(int i = 0; i < 400 && !(FentaTro_2.started && GameBoard.canvas.isShown()); i++)
                Thread.sleep(50);
            midlet = (FentaTro_2)AudioControl.midlet;
            game = midlet.game;
        }
        return game;
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -7;

    /** Starts the MIDlet and goes past the title to the main menu (sheet 0). */
    static GameBoard mainMenu() throws InterruptedException
    {
        start();
        if(!waitFor(() -> onSheet(3) || onSheet(0)))
            throw new AssertionError("no title sheet");
        if(onSheet(3))
            press(53);
        if(!waitFor(() -> onSheet(0)))
            throw new AssertionError("no main menu");
        return game;
    }

    /** Presses and lets go of a phone key, as MicroEmulator passes it to the current screen. */
    static void press(int keyCode) throws InterruptedException
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        int frame = game.frameCount;
        // Quit stops the frames: then there is nothing to wait for.
        waitFor(() -> game.frameCount > frame + 1 || game.quitRequested);
    }

    /** Waits for a condition while at most 150 frames run, however slowly they come. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        int end = game.frameCount + 150;
        for(int i = 0; i < 1200 && game.frameCount < end; i++)
        {
            if(condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** True once menu sheet n is up and taking keys. */
    static boolean onSheet(int n)
    {
        return game.currentState == 4 && game.nextState == 4 && game.currentSheet == n;
    }

    /** Stops the frame timer: from here the test runs the frames itself. */
    static GameBoard manual()
    {
        GameBoard.canvas.cancel();
        screen = javax.microedition.lcdui.Image.createImage(176, 220);
        return game;
    }

    /** One frame of the game, as the timer runs it. */
    static void frame()
    {
        synchronized(game)
        {
            game.paint(screen.getGraphics());
            loadingShown |= game.currentState == 11;
        }
        game.pauseGame();
    }

    /** Runs frames until the condition holds, at most max of them; true if it held. */
    static boolean frames(int max, java.util.function.BooleanSupplier condition)
    {
        for(int i = 0; i < max; i++)
        {
            if(condition.getAsBoolean())
                return true;
            frame();
        }
        return condition.getAsBoolean();
    }

    /** A key pressed for one frame, with the frame timer stopped. */
    static void key(int keyCode)
    {
        synchronized(game)
        {
            game.handleKey(keyCode);
        }
        frame();
        synchronized(game)
        {
            game.resetInput(keyCode);
        }
        frame();
    }

    /** The main menu's buttons that start games. */
    static final int SKIRMISH = 2, TUTORIAL = 3, CAMPAIGN = 4, RANDOM_MAP = 5;

    /**
     * Starts a game as a player does, up to the map: from the main menu the button, then on its
     * sheet the value (difficulty or level) chosen with left and right, then select.
     */
    static GameBoard newGame(int button, int value)
    {
        toMainMenu();
        focus(button);
        key(SELECT);
        if(button != RANDOM_MAP)
        {
            if(!frames(10, () -> game.currentState == 4 && game.nextState == 4 && game.currentSheet > 9))
                throw new AssertionError("no sheet for button " + button);
            int item = game.itemOffset(4) + 11;
            for(int i = 0; i < 10 && game.menuData[item] != value; i++)
                key(game.menuData[item] < value ? RIGHT : LEFT);
            if(game.menuData[item] != value)
                throw new AssertionError("value " + value + " is not open on sheet " + game.currentSheet);
            key(SELECT);
        }
        if(!frames(300, () -> game.currentState == 6 && game.nextState == 6 || game.currentState == 2))
            throw new AssertionError("no playing screen: state " + game.currentState + " next " + game.nextState + " sheet " + game.currentSheet + " text " + game.textTable + ":" + game.textEntry);
        return game;
    }

    /** Goes back to the main menu from wherever the game is: the title, a sheet, a text box or the map. */
    static void toMainMenu()
    {
        for(int i = 0; i < 30 && !onSheet(0); i++)
        {
            // The splash (sheet 2) gives way by itself, 40 frames after it is (re)entered.
            frames(100, () -> game.currentState == game.nextState && game.currentState != 0 && game.currentState != 11 && !onSheet(2));
            if(onSheet(0))
                break;
            if(onSheet(6))
            {
                focus(3);                  // Main menu
                key(SELECT);
            } else if(onSheet(3))
                key(53);
            else if(game.currentState == 6 || game.currentState == 4 && game.currentSheet > 9)
                key(BACK);
            else
                key(SELECT);
        }
        if(!frames(10, () -> onSheet(0)))
            throw new AssertionError("no main menu: state " + game.currentState + " sheet " + game.currentSheet);
    }

    /** Moves the menu focus down to an item of the sheet. */
    static void focus(int item)
    {
        for(int i = 0; i < 12 && game.focusedItem != item; i++)
            key(DOWN);
        assertEquals("focus", item, game.focusedItem);
    }

    /** Moves the map cursor with the number keys 1, 3, 7 and 9. */
    static void cursorTo(int column, int row)
    {
        for(int i = 0; i < 128 && game.cursorTileX != column; i++)
            key(game.cursorTileX < column ? 57 : 49);
        for(int i = 0; i < 128 && game.cursorTileY != row; i++)
            key(game.cursorTileY < row ? 55 : 51);
    }

    /** The map cell of the given resource kind nearest to a cell. */
    static int nearestResource(int kind, int column, int row)
    {
        int best = -1;
        for(int cell = 0; cell < 4096; cell++)
            if((game.mapData[cell] & 0x300) == 0x300 && (game.mapData[cell] & 3) == kind
                    && (best < 0 || distance(cell, column, row) < distance(best, column, row)))
                best = cell;
        return best;
    }

    /** An empty, uncovered cell at most two cells from the given one, for a building. */
    static int freeCellNear(int column, int row)
    {
        for(int d = 1; d <= 2; d++)
            for(int dy = -d; dy <= d; dy++)
                for(int dx = -d; dx <= d; dx++)
                    if((game.mapData[column + dx + (row + dy << 6)] & 0x8fff) == 0)
                        return column + dx + (row + dy << 6);
        throw new AssertionError("no free cell");
    }

    private static int distance(int cell, int column, int row)
    {
        int dx = (cell & 63) - column;
        int dy = (cell >> 6) - row;
        return dx * dx + dy * dy;
    }

    /** Reads and closes the text boxes that are up or come up within 15 frames. */
    static void closeTextBoxes()
    {
        for(int i = 0; i < 10 && frames(15, () -> game.currentState == 2 || game.nextState == 2); i++)
        {
            frames(15, () -> false);
            key(SELECT);
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }
}
