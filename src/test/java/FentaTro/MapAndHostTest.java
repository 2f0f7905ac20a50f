package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class MapAndHostTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        start();
        manual();
    }

    @Test
    public void theMinimapMovesTheViewOrGivesItBack()
    {
        GameBoard game = newGame(0, 1);
        int column = game.wood;
        int row = game.stone;
        key(48);
        assertEquals("key 0 opens the minimap", 1, game.ageLevel);
        key(RIGHT);
        key(RIGHT);
        key(BACK);
        assertTrue(frames(5, () -> game.ageLevel == 6));
        assertEquals("back keeps the view", column, game.wood);
        assertEquals(row, game.stone);
        key(48);
        key(RIGHT);
        key(RIGHT);
        key(SELECT);
        assertTrue(frames(5, () -> game.ageLevel == 6));
        assertEquals("fire moves the view", column + 2, game.wood);
        assertEquals(row - 2, game.stone);
    }

    @Test
    public void aPausedGameComesBackWhereItWas() throws Exception
    {
        GameBoard game = newGame(0, 1);
        frames(100, () -> false);
        int units = game.unitData[1][2];
        int buildings = game.unitData[1][4];
        int frame = game.frameCount;
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        assertFalse("the music stops", AudioControl.playing);
        assertTrue("a full repaint is due", AudioControl.repaintAll);
        host.startApp();
        assertSame("the same game", game, midlet.game);
        assertEquals("nothing ran meanwhile", frame, game.frameCount);
        assertEquals(units, game.unitData[1][2]);
        assertEquals(buildings, game.unitData[1][4]);
        frames(3, () -> false);
        assertFalse("repainted", AudioControl.repaintAll);
        assertEquals("still playing", 6, game.ageLevel);
    }
}
