package FentaTro;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theSplashGivesWayToTheTitleAndAKeyMovesTheGameOn() throws Exception
    {
        Phone.start();
        // The splash sheet (2) hands on to the title sheet (3) after its frames, and waits for fire.
        assertTrue(Phone.waitFor(() -> Phone.onSheet(3)));
        Phone.press(53);
        assertTrue("key 5 opens the main menu", Phone.waitFor(() -> Phone.onSheet(0)));
    }
}
