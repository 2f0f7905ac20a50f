package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Campaign level 0 (map 101, script 108) played to its end: won when the enemy town hall falls,
 * lost when its time runs out.
 */
public class EndTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        start();
        manual();
    }

    @Test
    public void aWinIsScoredAndOpensTheNextLevelForGood() throws Exception
    {
        GameBoard game = newGame(32, 0);
        closeTextBoxes();
        int rank = game.rank;
        // The enemy's town hall is its first building; its last hit point goes.
        synchronized(game)
        {
            game.removeUnit2(1, 0);
        }
        assertTrue(frames(5, () -> game.ageLevel == 2));
        assertEquals("the victory text", 96, game.levelId);
        assertEquals(0, game.enemyAge);
        closeTextBoxes();
        assertEquals("the score screen", 12, game.ageLevel);
        key(SELECT);
        assertTrue("the campaign sheet", frames(10, () -> onSheet(12)));
        assertEquals("level 1 is open", rank + 2, game.memory[game.itemOffset(4) + 10]);
        byte[] record = record();
        assertEquals(rank + 1, record[28]);
        assertTrue("the best score is kept", game.readSaveValue(0, 4) > 0);
        // The next start reads the progress back.
        synchronized(game)
        {
            game.rank = 0;
            game.initGame();
        }
        assertEquals(rank + 1, game.rank);
    }

    @Test
    public void aLossOpensNothing() throws Exception
    {
        GameBoard game = newGame(32, 0);
        int rank = game.rank;
        byte progress = record()[28];
        // Its half-time warning is read on the way.
        for(int i = 0; i < 50 && !(game.ageLevel == 2 && game.levelId == 96); i++)
            if(frames(100, () -> game.ageLevel == 2) && game.levelId != 96)
                closeTextBoxes();
        assertEquals("the time runs out", 96, game.levelId);
        assertEquals("the defeat text", 1, game.enemyAge);
        closeTextBoxes();
        key(SELECT);
        assertTrue(frames(10, () -> onSheet(12)));
        assertEquals(rank, game.rank);
        assertEquals(rank + 1, game.memory[game.itemOffset(4) + 10]);
        assertEquals(progress, record()[28]);
    }

    private static byte[] record() throws Exception
    {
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
