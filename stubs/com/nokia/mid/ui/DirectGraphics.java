// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members the game
// calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

    int TYPE_ARGB_4444 = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format);
}
