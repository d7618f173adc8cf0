// Stand-in for the Nokia UI API's DirectGraphics, because no registry serves that API.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only three of the Nokia interface's many methods.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    /** Not a Nokia constant: "no manipulation", used by GraphicsUtil.drawTransformedImage. */
    int ROTATE_0 = 0;
    /** Rotations are counter-clockwise. */
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int TYPE_INT_8888_ARGB = 8888;

    /** Flips are applied first, then the rotation; anchor refers to the result. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** xOffset/yOffset are start indices into the arrays. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    /** Only TYPE_INT_8888_ARGB is supported. */
    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
