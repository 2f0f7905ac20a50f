package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void movesThroughTheSheetsAndBackAndQuits() throws Exception
    {
        GameBoard game = mainMenu();
        press(DOWN);
        press(DOWN);
        assertTrue(waitFor(() -> game.focusSprite == 4));
        press(SELECT);
        assertTrue("campaign sheet", waitFor(() -> onSheet(12)));
        press(BACK);
        assertTrue("back to the main menu", waitFor(() -> onSheet(0)));
        assertEquals("the focus stays on Campaign", 4, game.focusSprite);
        press(UP);
        press(UP);
        assertTrue(waitFor(() -> game.focusSprite == 2));
        press(UP);
        assertTrue("the focus wraps to Exit", waitFor(() -> game.focusSprite == 9));
        press(SELECT);
        assertTrue("quit", waitFor(() -> game.paused));
        Thread.sleep(300);
        int frames = game.frameCount;
        Thread.sleep(300);
        assertEquals("the MIDlet has ended: no more frames", frames, game.frameCount);
    }
}
