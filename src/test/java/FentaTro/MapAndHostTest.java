/*
 * Drives the map's minimap and pause menu with single-frame key presses, then calls
 * MicroEmulator's pauseApp and startApp on the running MIDlet to check that music stops and is
 * asked for again, and that with the sound switch off a music request is dropped.
 */
package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/* The map's minimap and pause menu, and what the host's pause and resume and the sound switch do. */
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
        GameBoard game = newGame(SKIRMISH, 1);
        int column = game.cursorTileX;
        int row = game.cursorTileY;
        // Key code 48 is the number key 0.
        key(48);
        assertEquals("key 0 opens the minimap", 1, game.currentState);
        key(RIGHT);
        key(RIGHT);
        key(BACK);
        assertTrue(frames(5, () -> game.currentState == 6));
        assertEquals("back keeps the view", column, game.cursorTileX);
        assertEquals(row, game.cursorTileY);
        key(48);
        key(RIGHT);
        key(RIGHT);
        key(SELECT);
        assertTrue(frames(5, () -> game.currentState == 6));
        // Two RIGHT presses on the minimap shift the view two columns right and two rows up once
        // SELECT confirms.
        assertEquals("fire moves the view", column + 2, game.cursorTileX);
        assertEquals(row - 2, game.cursorTileY);
    }

    @Test
    public void backOnTheMapOpensThePauseMenu()
    {
        GameBoard game = newGame(SKIRMISH, 1);
        key(BACK);
        assertTrue("back with nothing selected", frames(10, () -> onSheet(6)));
        key(SELECT);
        assertTrue("Continue", frames(10, () -> game.currentState == 6 && game.nextState == 6));
        // The frame count before and after five frames shows the game itself runs again.
        int frame = game.frameCount;
        frames(5, () -> false);
        assertEquals("play goes on", 6, game.currentState);
        assertTrue(game.frameCount > frame);
        key(BACK);
        assertTrue(frames(10, () -> onSheet(6)));
        focus(3);
        key(SELECT);
        assertTrue("Main menu", frames(10, () -> onSheet(0)));
    }

    @Test
    public void aPauseStopsTheMenuMusicAndAResumeRequestsItAgain() throws Exception
    {
        GameBoard game = newGame(SKIRMISH, 1);
        // No track plays on the map; leaving it for the menu starts track 129.
        assertFalse("no music on the map", AudioControl.playing);
        toMainMenu();
        assertTrue("the menu track plays", frames(5, () -> AudioControl.playing));
        assertEquals(129, game.musicTrack);
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        // Pausing stops the player and sets repaintAll, so the first frame after resuming redraws
        // the whole screen.
        host.pauseApp();
        assertFalse("the music stops", AudioControl.playing);
        assertTrue("a full repaint is due", AudioControl.repaintAll);
        // Resuming keeps the same game object and only marks the track as pending; paint starts it
        // within three frames and clears repaintAll.
        host.startApp();
        assertSame("the same game", game, midlet.game);
        assertTrue("the track is requested again", AudioControl.musicPending);
        frames(3, () -> false);
        assertTrue("and plays", AudioControl.playing);
        assertFalse("repainted", AudioControl.repaintAll);
        assertTrue("still on the main menu", onSheet(0));
    }

    @Test
    public void withTheSoundOffNothingPlays()
    {
        GameBoard game = newGame(SKIRMISH, 1);
        // soundEnabled is static and shared by later tests, so the finally block turns it back on.
        AudioControl.soundEnabled = false;
        try
        {
            toMainMenu();
            frames(5, () -> false);
            // The menu still sets its track number; only the pending request is dropped.
            assertEquals("the menu asks for its track", 129, game.musicTrack);
            assertFalse("the request is dropped", AudioControl.musicPending);
            assertFalse("nothing plays", AudioControl.playing);
        } finally
        {
            AudioControl.soundEnabled = true;
        }
    }
}
