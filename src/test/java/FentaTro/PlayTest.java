/*
 * Starts skirmish or campaign games and plays them one frame at a time, giving orders with number
 * keys at the map cursor and sometimes placing units or editing stocks directly under the game's
 * lock. Each test waits, within a frame limit, for a playerStats counter to move: wood delivered,
 * buildings raised, units trained, a fight decided, or the player's base destroyed.
 */
package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Skirmish games on the map, run frame by frame. The player's base stands at (12, 12), the
 * computer's at (50, 50); each has two workers.
 */
public class PlayTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        start();
        manual();
    }

    @Test
    public void aWorkerOrderedToWoodCarriesItHome()
    {
        GameBoard game = newGame(SKIRMISH, 1);
        int wood = nearestResource(1, 14, 12);
        cursorTo(14, 12);
        // Key code 53 is the number key 5: it selects what stands under the cursor and, with a
        // worker selected, sends it to the cursor's cell.
        key(53);
        assertEquals("the worker is selected", 512, game.selectionKind);
        cursorTo(wood & 63, wood >> 6);
        key(53);
        int stock = game.playerStats[0][5];
        assertTrue("wood delivered", frames(1500, () -> game.playerStats[0][90] > 0));
        assertTrue("the stock rises", game.playerStats[0][5] > stock);
    }

    @Test
    public void theBuildPanelPlacesBuildingsTrainsAndResearches()
    {
        GameBoard game = newGame(SKIRMISH, 1);
        // # lists the buildings open: lumber mill, storehouse, barracks, house, tower.
        key(35);
        assertEquals(7, game.currentState);
        assertEquals(5, game.filteredCount);
        key(52);                       // key 4 picks slot 3, the house
        // The first press of key 4 only highlights the slot, where affordability can be checked;
        // the second picks it.
        key(52);
        assertEquals(11, game.placingType);
        int cell = freeCellNear(12, 10);
        cursorTo(cell & 63, cell >> 6);
        int wood = game.playerStats[0][5];
        key(53);
        assertEquals("the house costs 40 wood", wood - 40, game.playerStats[0][5]);
        // Building b's ints start at b * 4, so index 4 + 2 belongs to the second building, the
        // house; 255 there is taken as finished.
        assertTrue("the house goes up", frames(200, () -> game.buildingRecords[0][4 + 2] == 255));
        assertEquals("the house raises the unit cap", 10, game.playerStats[0][3]);
        // * lists the units: a worker, trained at the house.
        closeTextBoxes();
        key(42);
        key(SELECT);
        // Two workers stand at the start, so a count of 3 means the trained one has come out.
        assertTrue("a worker is trained", frames(300, () -> game.playerStats[0][2] == 3));
        // A barracks lets the base research the next age.
        closeTextBoxes();
        key(35);
        key(51);                       // key 3: slot 2, the barracks
        key(51);
        cell = freeCellNear(14, 14);
        cursorTo(cell & 63, cell >> 6);
        key(53);
        assertTrue(frames(200, () -> game.buildingRecords[0][8 + 2] == 255));
        closeTextBoxes();
        cursorTo(12, 12);
        key(53);
        // Selecting the base at (12, 12) opens the panel, state 7, with the next age on offer;
        // SELECT pays its gold at once.
        assertEquals("the base offers the next age", 7, game.currentState);
        int gold = game.playerStats[0][7];
        key(SELECT);
        assertTrue("research paid", game.playerStats[0][7] < gold);
        assertTrue("the second age", frames(300, () -> game.playerStats[0][0] == 1));
    }

    @Test
    public void theBuildPanelKeepsToTheStocksAndTheUnitCap()
    {
        GameBoard game = newGame(CAMPAIGN, 0);
        closeTextBoxes();
        // Campaign level 0: its town hall and house give room for ten, and eight people stand.
        assertEquals(10, game.playerStats[0][3]);
        assertEquals(8, game.playerStats[0][2]);
        int wood = game.playerStats[0][5];
        int gold = game.playerStats[0][7];
        // Less wood than a worker (10) or a house (40) costs.
        game.playerStats[0][5] = 5;
        // Key 42 is *, the unit list; with 5 wood the worker slot is greyed and SELECT queues
        // nothing.
        key(42);
        assertFalse("the worker is greyed", game.canAfford(0, 0, 0));
        key(SELECT);
        assertEquals("and not trained", 0, game.playerStats[0][49]);
        closeTextBoxes();
        key(35);
        key(52);                       // key 4: slot 3, the house
        assertFalse("the house is greyed", game.canAfford(0, 1, 11));
        key(52);
        assertNotEquals("and not placed", 11, game.placingType);
        closeTextBoxes();
        game.playerStats[0][5] = wood;
        // Three requests against a cap of 10 with 8 people standing: only 10 - 8 = 2 enter slot
        // 49, and the third is refused.
        for(int i = 0; i < 3; i++)
        {
            key(42);
            key(SELECT);
        }
        assertEquals("two workers fill the town", 2, game.playerStats[0][49]);
        assertTrue("a worker is trained", frames(600, () -> game.playerStats[0][2] == 9));
        // When the first worker is out, one worker's price has left the stocks, measured from the
        // values read before wood was cut to 5.
        assertEquals("it costs 10 wood", wood - 10, game.playerStats[0][5]);
        assertEquals("and 5 gold", gold - 5, game.playerStats[0][7]);
    }

    @Test
    public void fightersFightAndTheLoserDies()
    {
        GameBoard game = newGame(SKIRMISH, 1);
        synchronized(game)
        {
            game.placeUnit(0, 3, 30, 30, false);
            game.placeUnit(1, 2, 31, 30, false);
        }
        assertTrue(frames(1000, () -> game.playerStats[1][87] + game.playerStats[0][87] > 0));
        // The fight is over once either player's slot 87 moves; the swordsman's side, player 1,
        // must be the one at 1.
        assertEquals("the swordsman wins", 1, game.playerStats[1][87]);
        assertEquals(0, game.playerStats[0][87]);
    }

    @Test
    public void theComputerBuildsTrainsAndAttacks()
    {
        GameBoard game = newGame(SKIRMISH, 1);
        int buildings = game.playerStats[1][4];
        // Slot 4 counts a player's buildings; the computer must add more than two and have a
        // fighter in slot 58.
        assertTrue("it builds and trains fighters", frames(1500, () -> game.playerStats[1][4] > buildings + 2
                && game.playerStats[1][57 + 1] > 0));
        // Up to 3000 more frames for the attack to raze the player's base, which ends the game on
        // the defeat text.
        assertTrue("the player's base falls", frames(3000, () -> game.playerStats[0][89] > 0));
        assertEquals("the defeat text", 96, game.textTable);
        assertEquals(1, game.textEntry);
    }

}
