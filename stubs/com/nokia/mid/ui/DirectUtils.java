// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: DirectGraphics over a
// MIDP Graphics, drawing 16-bit ARGB 4444 pixels (4 bits a channel) as a MIDP 2.0 RGB image, so
// that the clip and the transparent pixels are kept.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int argb = 0;
                        // Each 4-bit channel n becomes the 8-bit n * 17 (0xF -> 0xFF).
                        for (int shift = 12; shift >= 0; shift -= 4) {
                            argb = (argb << 8) | (((p >> shift) & 0xF) * 17);
                        }
                        if (!transparency) argb |= 0xFF000000;
                        rgb[row * width + col] = argb;
                    }
                }
                graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
