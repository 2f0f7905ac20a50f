package FentaTro;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void framesRunAndAKeyMovesTheGameOn() throws Exception
    {
        GameBoard game = Phone.start();
        int frames = game.frameCount;
        Thread.sleep(400);
        assertTrue("frames run", game.frameCount > frames + 2);
        // The splash sheet (2) hands on to the title sheet (3), which waits for fire.
        assertTrue(Phone.waitFor(() -> Phone.onSheet(3)));
        Phone.press(53);
        assertTrue("key 5 opens the main menu", Phone.waitFor(() -> Phone.onSheet(0)));
    }
}
