package FentaTro;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/*
 * Test helper: the MIDlet started once in MicroEmulator without a window, its game, its keys and
 * frames driven by hand.
 */
final class Phone
{
    static FentaTro_2 midlet;
    static GameBoard game;

    /** Starts the MIDlet as MicroEmulator does and waits until its frames run. */
    static synchronized GameBoard start() throws InterruptedException
    {
        if(game == null)
        {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FentaTro.FentaTro_2", "--propertiesjad", "src/main/jad/FentaTro.jad"});
            for(int i = 0; i < 100 && (AudioControl.midlet == null || ((FentaTro_2)AudioControl.midlet).game == null); i++)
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
        waitFor(() -> game.frameCount > frame + 1);
    }

    /** Waits up to ten seconds of running frames for a condition. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for(int i = 0; i < 200; i++)
        {
            if(condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** True once menu sheet n is up and taking keys. */
    static boolean onSheet(int n)
    {
        return game.ageLevel == 4 && game.nextState == 4 && game.actionCode == n;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }
}
