package FentaTro;

/*
 * The loading screen's worker: lays out the level's map on the board.
 */
final class BoardLayout
{
    private final GameBoard board;
    /** 0 to 256. */
    int progress;
    boolean done;

    BoardLayout(GameBoard board)
    {
        this.board = board;
    }

    /** Lays out the map once; a repaint of the loading screen runs it again. */
    void run()
    {
        if(done)
            return;
        if(board.mapResource != 0)
            board.loadLevel(board.mapResource);
        progress = 256;
        done = true;
    }
}
