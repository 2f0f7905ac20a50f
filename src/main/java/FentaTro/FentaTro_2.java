/*
 * Runs the app's lifecycle: the first startApp builds the GameBoard and publishes this
 * instance through AudioControl.midlet, while pause, destroy and exit pass on to GameBoard and
 * AudioControl.
 */
package FentaTro;

import javax.microedition.midlet.MIDlet;

public final class FentaTro_2 extends MIDlet
{
    GameBoard game;
    /**
     * Set only after the first startApp finishes, so pauseApp does nothing before the game exists.
     */
    static boolean started;

    public FentaTro_2()
    {
        System.gc();
        this.game = null;
        FentaTro_2.started = false;
        AudioControl.midlet = this;
    }

    @Override
    public final void startApp()
    {
        // Only initialise once; later calls resume from a pause
        if (!FentaTro_2.started) {
            AudioControl.midlet = this;
            this.game = new GameBoard(this);
            AudioControl.musicPending = false;
            this.game.musicTrack = -1;
            this.game.initGame();
            this.game.startDisplay();
            FentaTro_2.started = true;
        }
    }

    @Override
    public final void destroyApp( boolean unconditional )
    {
        GameBoard.canvas.cancel();
    }

    @Override
    public final void pauseApp()
    {
        if ( FentaTro_2.started ) {
            AudioControl.stop();
            this.game.musicUnloadStep = 0;
            this.game.resetGame();
            AudioControl.musicPending = true;
        }
    }

    public final void exit()
    {
        AudioControl.stop();
        this.game.releaseResources();
        // Called directly because notifyDestroyed does not make the platform call destroyApp.
        destroyApp( false );
        notifyDestroyed();
    }
}
