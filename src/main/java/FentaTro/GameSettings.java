package FentaTro;

/*
 * Settings shared by the whole game.
 */
final class GameSettings
{
    /** 1: fog of war, the map starts hidden and units uncover it. */
    static int fogOfWar;
}
