/*
 * Walks the main menu with real key events passed through MicroEmulator's display while the frame
 * timer runs, so each step waits for frames rather than running them. Methods run in name order,
 * which puts quitEndsTheMIDlet last.
 */
package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/* The main menu's sheets and text boxes; quitting comes last, as it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @Test
    public void helpAndRecordsOpenTheirTextBoxes() throws Exception
    {
        GameBoard game = mainMenu();
        for(int i = 0; i < 5; i++)
            press(DOWN);
        // Five DOWN presses must bring the focus to item 7, the help button.
        assertTrue(waitFor(() -> game.focusedItem == 7));
        press(SELECT);
        assertTrue("the help text", waitFor(() -> game.currentState == 2 && game.textTable == 63 && game.textEntry == 24));
        assertTrue("it is longer than the box", game.textScrollMax > 0);
        // Waits past frame 11 because keys are ignored during a text's first frames.
        assertTrue("keys wait for the text's first frames", waitFor(() -> game.frame > 11));
        press(DOWN);
        assertTrue("down scrolls it", waitFor(() -> game.textScroll > 0));
        press(UP);
        assertTrue("up scrolls back", waitFor(() -> game.textScroll == 0));
        press(SELECT);
        assertTrue(waitFor(() -> onSheet(0)));
        synchronized(game)
        {
            // Set under the lock before the records text is built on the next SELECT; index 2 is
            // level 3.
            game.bestScores[2] = 4321;
        }
        press(DOWN);
        assertTrue(waitFor(() -> game.focusedItem == 8));
        press(SELECT);
        assertTrue("the records text", waitFor(() -> game.currentState == 2 && game.textEntry == 26));
        assertTrue("the best score of level 3", java.util.Arrays.asList(game.menuTexts).contains("4321"));
        assertTrue(waitFor(() -> game.frame > 11));
        press(BACK);
        assertTrue(waitFor(() -> onSheet(0)));
    }

    @Test
    public void movesThroughTheSheetsAndBack() throws Exception
    {
        GameBoard game = mainMenu();
        // Items run from 2 at the top to 9 at the bottom, and UP from 2 wraps to 9.
        while(game.focusedItem != 2)
            press(UP);
        press(DOWN);
        press(DOWN);
        assertTrue(waitFor(() -> game.focusedItem == 4));
        press(SELECT);
        assertTrue("campaign sheet", waitFor(() -> onSheet(12)));
        press(BACK);
        assertTrue("back to the main menu", waitFor(() -> onSheet(0)));
        // Returning from a sheet leaves the focus on the button that opened it.
        assertEquals("the focus stays on Campaign", 4, game.focusedItem);
        press(UP);
        press(UP);
        assertTrue(waitFor(() -> game.focusedItem == 2));
        press(UP);
        assertTrue("the focus wraps to Exit", waitFor(() -> game.focusedItem == 9));
    }

    @Test
    public void quitEndsTheMIDlet() throws Exception
    {
        GameBoard game = mainMenu();
        while(game.focusedItem != 9)
            press(UP);
        press(SELECT);
        // Quitting is seen only as MicroEmulator's current MIDlet changing, since it stops the
        // frames press waits on.
        assertTrue("MicroEmulator takes the MIDlet off", waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
    }
}
