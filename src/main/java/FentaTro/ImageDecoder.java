/*
 * Decodes PNG bytes into an image; variants 1 and 4 are rebuilt pixel by pixel from an ARGB copy
 * with alpha kept, and any other variant comes back exactly as decoded.
 */
package FentaTro;

import javax.microedition.lcdui.Image;

/*
 * Turns a PNG resource into an image: variant 0 as stored, 1 in player 1's colours (blue and red
 * swapped), 4 greyed out.
 */
final class ImageDecoder
{
    static Image decode(byte[] data, int mode, int variant)
    {
        Image image = Image.createImage(data, 0, data.length);
        if(variant != 1 && variant != 4)
            return image;
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for(int i = 0; i < rgb.length; i++)
        {
            int p = rgb[i];
            int r = p >> 16 & 0xff;
            int g = p >> 8 & 0xff;
            int b = p & 0xff;
            if(variant == 1)
                rgb[i] = p & 0xff00ff00 | b << 16 | r;
            else
            {
                // The weights sum to 256 and the shift divides by 512, so greys stay at half
                // brightness: white gives 255 * 256 >> 9 = 127.
                int grey = (r * 77 + g * 150 + b * 29) >> 9;
                rgb[i] = p & 0xff000000 | grey << 16 | grey << 8 | grey;
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }
}
