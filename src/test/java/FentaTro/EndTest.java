/*
 * Plays levels through their end screens with the frame timer stopped, forcing each outcome by
 * changing game state under the game's lock: removing the enemy town hall for a win, waiting out
 * the clock for a loss, or meeting a tutorial goal. Each test follows the text boxes and score
 * screen back to a menu sheet and checks what record 1 of ".nfo" kept, where byte 28 packs the
 * campaign rank in its low four bits and tutorial progress in its high four.
 */
package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Levels played to their end: campaign level 0 (map 101, script 108) won when the enemy town hall
 * falls and lost when its time runs out, a tutorial level won, a skirmish and a random map won.
 */
public class EndTest
{
    /**
     * Starts the shared MIDlet once and stops its frame timer, so every frame below runs only when
     * a test asks for it.
     */
    @BeforeClass
    public static void phone() throws Exception
    {
        start();
        manual();
    }

    @Test
    public void aWinIsScoredAndOpensTheNextLevelForGood() throws Exception
    {
        GameBoard game = newGame(CAMPAIGN, 0);
        closeTextBoxes();
        // Level 0 not yet won (another test may have won it).
        game.campaignProgress = 0;
        int rank = game.campaignProgress;
        // The enemy's town hall is its first building; its last hit point goes.
        synchronized(game)
        {
            // Locked on the game as each test frame is, so the removal never lands in the middle
            // of a paint.
            game.removeBuilding(1, 0);
        }
        assertTrue(frames(5, () -> game.currentState == 2));
        assertEquals("the victory text", 96, game.textTable);
        assertEquals(0, game.textEntry);
        assertEquals("the victory track", 130, game.musicTrack);
        assertTrue(frames(5, () -> AudioControl.playing));
        closeTextBoxes();
        assertEquals("the score screen", 12, game.currentState);
        key(SELECT);
        assertTrue("the campaign sheet", frames(10, () -> onSheet(12)));
        // The campaign sheet's entry one slot before the value newGame steps through must reach
        // rank + 2, which is 2 with rank 0.
        assertEquals("level 1 is open", rank + 2, game.menuData[game.itemOffset(4) + 10]);
        byte[] record = record();
        // The low nibble of byte 28; with rank 0 it must now read 1.
        assertEquals("the rank in the record", rank + 1, record[28] & 15);
        assertTrue("the best score is kept", game.readSaveValue(0, 4) > 0);
        // The next start reads the progress back.
        synchronized(game)
        {
            // Clearing the field first shows that initGame reloads it from the record.
            game.campaignProgress = 0;
            game.initGame();
        }
        assertEquals(rank + 1, game.campaignProgress);
    }

    @Test
    public void aLossOpensNothing() throws Exception
    {
        GameBoard game = newGame(CAMPAIGN, 0);
        int rank = game.campaignProgress;
        // Byte 28 is copied before play so the end can show the loss left it unchanged.
        byte progress = record()[28];
        // Its half-time warning is read on the way.
        for(int i = 0; i < 50 && !(game.currentState == 2 && game.textTable == 96); i++)
            if(frames(100, () -> game.currentState == 2) && game.textTable != 96)
                closeTextBoxes();
        // The loop above waits up to 50 times 100 frames, closing any text box outside table 96,
        // such as the half-time warning, until the end text comes up.
        assertEquals("the time runs out", 96, game.textTable);
        assertEquals("the defeat text", 1, game.textEntry);
        assertEquals("the defeat track", 131, game.musicTrack);
        closeTextBoxes();
        key(SELECT);
        assertTrue(frames(10, () -> onSheet(12)));
        assertEquals(rank, game.campaignProgress);
        assertEquals(rank + 1, game.menuData[game.itemOffset(4) + 10]);
        assertEquals(progress, record()[28]);
    }

    @Test
    public void aBestScoreGivesWayOnlyToAHigherOne() throws Exception
    {
        GameBoard game = newGame(CAMPAIGN, 0);
        closeTextBoxes();
        int best = game.bestScores[0];
        byte[] stored = java.util.Arrays.copyOf(record(), 4);
        try
        {
            // MAX_VALUE makes any real score lower; the finally block restores the old best so
            // later tests see it.
            game.bestScores[0] = Integer.MAX_VALUE;
            synchronized(game)
            {
                game.removeBuilding(1, 0);
            }
            assertTrue(frames(5, () -> game.currentState == 2 && game.textTable == 96));
            assertEquals("a lower score leaves the best one", Integer.MAX_VALUE, game.bestScores[0]);
            assertArrayEquals("and its record", stored, java.util.Arrays.copyOf(record(), 4));
        } finally
        {
            game.bestScores[0] = best;
        }
    }

    @Test
    public void winningATutorialLevelOpensTheNextForGood() throws Exception
    {
        GameBoard game = newGame(TUTORIAL, 0);
        closeTextBoxes();
        int retries = game.tutorialProgress;
        // Its script wins with 70 wood in store.
        synchronized(game)
        {
            game.playerStats[0][5] = 70;
        }
        assertTrue(frames(5, () -> game.currentState == 2 && game.textTable == 96));
        closeTextBoxes();
        assertTrue("the tutorial sheet", frames(10, () -> onSheet(11)));
        assertEquals("level 2 is open", retries + 2, game.menuData[game.itemOffset(4) + 10]);
        // The high nibble of byte 28 holds tutorial progress, one more than before the win.
        assertEquals(retries + 1, record()[28] >> 4);
        synchronized(game)
        {
            game.tutorialProgress = 0;
            game.initGame();
        }
        assertEquals(retries + 1, game.tutorialProgress);
    }

    @Test
    public void aSkirmishEndsOnItsScoreScreenAndARandomMapOnTheMainMenu()
    {
        GameBoard game = newGame(SKIRMISH, 1);
        destroyEnemyTownHall();
        closeTextBoxes();
        assertEquals("the score screen", 12, game.currentState);
        key(SELECT);
        // A skirmish win ends on the score screen and then sheet 1, while a random-map win goes
        // from its text boxes to sheet 0 with no score screen step.
        assertTrue("the sheet after a game", frames(10, () -> onSheet(1)));
        newGame(RANDOM_MAP, 0);
        destroyEnemyTownHall();
        closeTextBoxes();
        assertTrue(frames(10, () -> onSheet(0)));
    }

    private static void destroyEnemyTownHall()
    {
        closeTextBoxes();
        int hall = 0;
        // Building records take four ints each; the first whose fourth int has low byte 9 is taken
        // as the town hall.
        while((game.buildingRecords[1][(hall << 2) + 3] & 0xff) != 9)
            hall++;
        synchronized(game)
        {
            game.removeBuilding(1, hall);
        }
        assertTrue(frames(5, () -> game.currentState == 2));
        assertEquals("the victory text", 96, game.textTable);
        assertEquals(0, game.textEntry);
    }

    private static byte[] record() throws Exception
    {
        // Opens the store without creating it, so a missing ".nfo" throws; finally closes it even
        // when reading fails.
        RecordStore store = RecordStore.openRecordStore(".nfo", false);
        try
        {
            return store.getRecord(1);
        } finally
        {
            store.closeRecordStore();
        }
    }
}
