/*
 * Starts every campaign, tutorial, skirmish and random-map game and checks the board against the
 * raw map resource: buildings and units per player, and resource cells. assertHolds parses the
 * map's record list itself, compares it with the board's tables, then closes the opening text
 * boxes and runs frames until play is drawn.
 */
package FentaTro;

import static FentaTro.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* Every game type started from the menus, each level checked against what its map holds. */
public class LevelTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        start();
        manual();
    }

    @Test
    public void everyLevelHoldsWhatItsMapHolds()
    {
        // A record with every campaign and tutorial level open.
        synchronized(game)
        {
            // Opening six campaign and two tutorial levels lets newGame step its value to each
            // level; it throws on a level that is not open.
            game.campaignProgress = 6;
            game.tutorialProgress = 2;
        }
        for(int level = 0; level < 7; level++)
        {
            // Cleared before each start, since frame() only ever sets it.
            loadingShown = false;
            newGame(CAMPAIGN, level);
            assertTrue("through the loading screen", loadingShown);
            assertHolds(101 + level, "campaign " + level);
        }
        for(int level = 0; level < 3; level++)
        {
            newGame(TUTORIAL, level);
            assertHolds(116 + level, "tutorial " + level);
        }
    }

    @Test
    public void everyRandomMapLoads()
    {
        newGame(RANDOM_MAP, 0);
        assertHolds(game.mapResource, "the random map picked");
        // The other maps, each through the same setup and loader.
        for(int map = 133; map <= 137; map++)
        {
            synchronized(game)
            {
                game.setupLevel(0);
                game.setupLevel(1);
                game.mapResource = map;
                game.loadLevel(map);
            }
            assertHolds(map, "random map " + map);
        }
    }

    @Test
    public void theSkirmishDifficultyDecidesTheStartingStocks()
    {
        // For difficulty 0, 1 and 2 the computer's slots 5 to 7 start at these values, while the
        // player always starts with 200 wood.
        int[][] enemyStocks = {{50, 15, 15}, {50, 50, 50}, {20, 20, 20}};
        for(int difficulty = 0; difficulty < 3; difficulty++)
        {
            newGame(SKIRMISH, difficulty);
            String name = "difficulty " + difficulty;
            assertEquals(name, 200, game.playerStats[0][5]);
            assertArrayEquals(name, enemyStocks[difficulty], new int[] {game.playerStats[1][5], game.playerStats[1][6], game.playerStats[1][7]});
            assertTrue(name + ": both bases", game.playerStats[0][8] != -1 && game.playerStats[1][8] != -1);
        }
    }

    /** The map's buildings, units and resource cells stand on the board; the script runs and the top bar is drawn. */
    private static void assertHolds(int mapId, String name)
    {
        byte[] map = com.ulysseo.mad.Resources.load(mapId);
        int[] buildings = new int[2], units = new int[2];
        int resources = 0;
        // The record count is a little-endian 16-bit value in bytes 11 and 12, e.g. 0x2C, 0x01
        // gives 44 + 256 = 300; records begin at byte 13, and byte i + 2 of a building or unit
        // names its owner.
        for(int i = 13, record = 0; record < (map[11] & 255 | (map[12] & 255) << 8); record++)
            switch(map[i])
            {
            case 1: buildings[map[i + 2]]++; i += 6; break;
            case 2: units[map[i + 2]]++; i += 5; break;
            case 3: resources++; i += 4; break;
            /**
             * An unknown type byte advances one byte yet still counts as a record.
             */
            default: i++;
            }
        for(int player = 0; player < 2; player++)
        {
            // The map's buildings stand finished; the computer may have started more of its own.
            int finished = 0;
            // Bit 30 of a building's third int marks it as still being built, so only finished
            // ones are counted.
            for(int b = 0; b < game.playerStats[player][4]; b++)
                if((game.buildingRecords[player][(b << 2) + 2] & 0x40000000) == 0)
                    finished++;
            assertEquals(name + ": buildings of player " + player, buildings[player], finished);
            assertEquals(name + ": units of player " + player, units[player], game.playerStats[player][2]);
        }
        int cells = 0;
        // 4096 cells make the 64 by 64 board; a resource cell has both bits 8 and 9 set and a
        // nonzero kind in its low two bits.
        for(int cell = 0; cell < 4096; cell++)
            if((game.mapData[cell] & 0x300) == 0x300 && (game.mapData[cell] & 3) != 0)
                cells++;
        assertEquals(name + ": resource cells", resources, cells);
        assertNotNull(name + ": the script", game.levelScript);
        closeTextBoxes();
        assertTrue(name, frames(20, () -> game.currentState == 6));
        // Runs exactly 20 more frames, its condition never holding, so the top bar has been drawn
        // before clipTop is read.
        frames(20, () -> false);
        assertEquals(name + ": the top bar is drawn", 10, game.clipTop);
    }
}
