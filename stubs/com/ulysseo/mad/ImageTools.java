/*
 * Stand-in for the engine package com.ulysseo.mad, which nobody serves: written from what the game
 * calls, and no more.
 */
package com.ulysseo.mad;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTools
{
    /** Draws a region of an image, transformed, at (x, y) with the given anchor. */
    public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor)
    {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }
}
