/*
 * Checks, against the shared game object, the rules the game code depends on: how raw key codes
 * turn into held keys, and which state requests are taken or refused. The phone is started and
 * switched to manual once for the whole class. Each test holds the game's lock for all its steps,
 * so nothing else synchronized on the game can run between them, and each test ends by putting the
 * game back.
 */
package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Rules the jobs rest on: the key map and the state requests.
 */
public class RulesTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        start();
        manual();
    }

    @Test
    public void keysGoThroughTheKeyMap()
    {
        synchronized(game)
        {
            game.handleKey(53);
            assertEquals("5 fires", 6, game.heldKey);
            game.handleKey(130);
            assertEquals("codes over 127 stand for negative ones: down", 25, game.heldKey);
            game.handleKey(-203);
            assertEquals(47, game.heldKey);
            game.handleKey(-202);
            assertEquals(38, game.heldKey);
            game.handleKey(65);
            assertEquals("an unmapped key", 0, game.keyThisFrame);
            // Lets go of the last key pressed before the lock is dropped.
            game.resetInput(65);
        }
    }

    @Test
    public void panelAndTopBarRequestsWaitForAPendingState()
    {
        synchronized(game)
        {
            game.currentState = 6;
            game.nextState = 4;
            // With a change pending (next state differs from current), the requests for 7 and 8
            // are refused while the one for 2 is taken.
            assertFalse(game.setState(7));
            assertFalse(game.setState(8));
            assertTrue(game.setState(2));
            game.currentState = 1;
            game.nextState = 1;
            // With no change pending, the request for 7 is still refused from state 1, while the
            // one for 6 is taken.
            assertFalse("not from the minimap", game.setState(7));
            assertTrue(game.setState(6));
            // Sets current and next to the same value, so the test ends with no change pending.
            game.nextState = game.currentState = 4;
        }
    }
}
