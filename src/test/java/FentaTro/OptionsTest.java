/*
 * Toggles both options on the options sheet with real key presses, checks they are written to
 * bytes 29 and 30 of record 1 in ".nfo", then resets the fields and calls initGame to show the
 * stored values are read back.
 */
package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class OptionsTest
{
    @Test
    public void optionsAreKeptInTheRecordStore() throws Exception
    {
        GameBoard game = mainMenu();
        for(int i = 0; i < 4; i++)
            press(DOWN);
        assertTrue(waitFor(() -> game.focusedItem == 6));
        press(SELECT);
        assertTrue("options sheet", waitFor(() -> onSheet(7)));
        assertTrue(game.hintsEnabled);
        assertTrue(AudioControl.soundEnabled);
        // LEFT turns hints off on the first row, DOWN moves to sound and RIGHT turns it off; BACK
        // returns to the main menu, by which time the record is written.
        press(LEFT);
        press(DOWN);
        press(RIGHT);
        press(BACK);
        assertTrue(waitFor(() -> onSheet(0)));
        assertFalse(game.hintsEnabled);
        assertFalse(AudioControl.soundEnabled);
        RecordStore store = RecordStore.openRecordStore(".nfo", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, record[29]);
        assertEquals(1, record[30]);
        // The next start reads them back.
        synchronized(game)
        {
            game.hintsEnabled = true;
            AudioControl.soundEnabled = true;
            game.initGame();
        }
        assertFalse(game.hintsEnabled);
        assertFalse(AudioControl.soundEnabled);
    }
}
