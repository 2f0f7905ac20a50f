package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest
{
    @Test
    public void everyGameTypeLoadsItsLevelOntoThePlayingScreen() throws Exception
    {
        start();
        manual();
        assertTrue(frames(100, () -> onSheet(3)));
        key(53);
        assertTrue(frames(10, () -> onSheet(0)));
        key(DOWN);
        key(DOWN);
        key(SELECT);
        assertTrue("campaign sheet", frames(10, () -> onSheet(12)));
        key(SELECT);
        assertTrue("level 0 through the loading screen", frames(100, () -> game.ageLevel == 2));
        assertTrue(loadingShown);
        closeTextBoxes();
        assertPlaying(32, 0);
        for(int level = 1; level < 7; level++)
        {
            loadingShown = false;
            newGame(32, level);
            assertTrue(loadingShown);
            assertPlaying(32, level);
        }
        newGame(16, 0);
        assertPlaying(16, 0);
        newGame(48, 0);
        assertPlaying(48, 0);
        newGame(0, 0);
        assertPlaying(0, 0);
    }

    private static void assertPlaying(int type, int level)
    {
        closeTextBoxes();
        String name = "type " + type + " level " + level;
        assertTrue(name, frames(20, () -> game.ageLevel == 6));
        assertTrue(name + ": the player's units", game.unitData[0][2] > 0);
        assertTrue(name + ": the player's buildings", game.unitData[0][4] > 0);
        assertTrue(name + ": the enemy", game.unitData[1][2] + game.unitData[1][4] > 0);
        assertTrue(name + ": resources", nearestResource(1, 32, 32) >= 0);
        assertNotNull(name + ": the script", game.collisionData);
        frames(20, () -> false);
        assertEquals(name + ": the top bar is drawn", 10, game.clipX);
    }
}
