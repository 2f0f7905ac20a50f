/*
 * Stand-in for the engine package com.ulysseo.mad, which nobody serves: written from what the game
 * calls, and no more.
 * Base of the game screen: owns the full-screen canvas, runs the frame timer and passes keys on.
 * Each frame paints the game into an image that is kept between frames, then shows it.
 */
package com.ulysseo.mad;

import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen
{
    /** The canvas on the display; the game draws through paint(Graphics). */
    public static Surface canvas;

    public GameScreen(MIDlet midlet, int resourceCount, int flags)
    {
        canvas = new Surface(this, midlet);
        canvas.setFullScreenMode(true);
        canvas.reset();
    }

    public abstract void paint(Graphics g);

    public abstract void pauseGame();

    public abstract void handleKey(int keyCode);

    public abstract void resetInput(int keyCode);

    public abstract void restartGame();

    public static final class Surface extends Canvas
    {
        private final GameScreen screen;
        private final MIDlet midlet;
        private Timer timer;
        private Image frameImage;
        private int frames;
        private int pressFrame;
        private int releasedKey;
        private boolean releasePending;

        Surface(GameScreen screen, MIDlet midlet)
        {
            this.screen = screen;
            this.midlet = midlet;
        }

        /** Makes this canvas the current screen again. */
        public void reset()
        {
            Display.getDisplay(midlet).setCurrent(this);
        }

        /** Starts a frame every period ms: the game paints, then may pause. */
        public void schedule(int period, int flags)
        {
            cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run()
                {
                    frame();
                }
            }, 0, period);
        }

        /** Stops the frames. */
        public void cancel()
        {
            if(timer != null)
                timer.cancel();
            timer = null;
        }

        void frame()
        {
            synchronized(screen)
            {
                if(frameImage == null)
                    frameImage = Image.createImage(getWidth(), getHeight());
                screen.paint(frameImage.getGraphics());
                frames++;
                // A key let go within the frame of its press is let go only now.
                if(releasePending)
                {
                    releasePending = false;
                    screen.resetInput(releasedKey);
                }
            }
            repaint();
            serviceRepaints();
            screen.pauseGame();
        }

        protected void paint(Graphics g)
        {
            if(frameImage != null)
                g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void keyPressed(int keyCode)
        {
            synchronized(screen)
            {
                releasePending = false;
                pressFrame = frames;
                screen.handleKey(keyCode);
            }
        }

        protected void keyReleased(int keyCode)
        {
            synchronized(screen)
            {
                if(frames == pressFrame)
                {
                    releasePending = true;
                    releasedKey = keyCode;
                } else
                {
                    screen.resetInput(keyCode);
                }
            }
        }

        protected void showNotify()
        {
            screen.restartGame();
        }
    }
}
