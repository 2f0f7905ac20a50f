/*
 * Runs the app's lifecycle: the first startApp builds the b game object and publishes this
 * instance through e.a, while pause, destroy and exit pass on to b and e.
 */
package FentaTro;

import javax.microedition.midlet.MIDlet;

public final class FentaTro_2 extends MIDlet
{
    b game;
    /**
     * Set only after the first startApp finishes, so pauseApp does nothing before the game exists.
     */
    static boolean started;

    public FentaTro_2()
    {
        System.gc();
        this.game = null;
        FentaTro_2.started = false;
        e.a = this;
    }

    @Override
    public final void startApp()
    {
        // Only initialise once; later calls resume from a pause
        if (!FentaTro_2.started) {
            e.a = this;
            this.game = new b(this);
            e.a_2 = false;
            this.game.o = -1;
            this.game.b();
            this.game.b_3();
            FentaTro_2.started = true;
        }
    }

    @Override
    public final void destroyApp( boolean unconditional )
    {
        b.a.a();
    }

    @Override
    public final void pauseApp()
    {
        if ( FentaTro_2.started ) {
            e.c();
            this.game.af = 0;
            this.game.r();
            e.a_2 = true;
        }
    }

    public final void exit()
    {
        e.c();
        this.game.g();
        // Called directly because notifyDestroyed does not make the platform call destroyApp.
        destroyApp( false );
        notifyDestroyed();
    }
}
