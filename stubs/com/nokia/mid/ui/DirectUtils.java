// Stand-in for the Nokia UI API's DirectUtils, because no registry serves that API.
// Drawing is done with MIDP's Graphics; getPixels reads the mutable image that a MicroEmulator
// Graphics draws into (MIDP itself cannot read pixels back from a Graphics).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static class Direct implements DirectGraphics {
        /** Sprite TRANS_* for (mirror, clockwise quarter turns) = index mirror*4 + turns. */
        private static final int[] TRANS = {0, 5, 3, 6, 2, 7, 1, 4};
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manip) {
            int mirror = 0;
            // A rotation that is not a multiple of 90 is truncated silently here, where Nokia
            // throws IllegalArgumentException.
            int turns = (360 - (manip & 0x1FFF)) / 90; // counter-clockwise -> clockwise quarters
            if ((manip & FLIP_HORIZONTAL) != 0) mirror ^= 1;
            if ((manip & FLIP_VERTICAL) != 0) { mirror ^= 1; turns += 2; } // = mirror, then 180
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                    TRANS[mirror * 4 + turns % 4], x, y, anchor);
        }

        public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                minX = Math.min(minX, xs[xOff + i]); maxX = Math.max(maxX, xs[xOff + i]);
                minY = Math.min(minY, ys[yOff + i]); maxY = Math.max(maxY, ys[yOff + i]);
            }
            int w = maxX - minX, h = maxY - minY;
            if (w == 0 || h == 0) return; // empty polygon
            int[] buf = new int[w * h];
            // even-odd test at each pixel centre
            for (int py = 0; py < h; py++) {
                double cy = minY + py + 0.5;
                for (int px = 0; px < w; px++) {
                    double cx = minX + px + 0.5;
                    boolean in = false;
                    for (int i = 0, j = n - 1; i < n; j = i++) {
                        int xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
                        if ((yi > cy) != (yj > cy) && cx < xi + (double) (xj - xi) * (cy - yi) / (yj - yi)) in = !in;
                    }
                    if (in) buf[py * w + px] = argb;
                }
            }
            // drawImage of an ARGB image, not drawRGB: MicroEmulator 2.0.4's drawRGB does not blend.
            g.drawImage(Image.createRGBImage(buf, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Format is ignored, so pixels always come back as ARGB ints, unlike Nokia, which converts
         * to the requested format.
         */
        public void getPixels(int[] pixels, int offset, int scan, int x, int y, int w, int h, int format) {
            // Reflection, not a cast to org.microemu.device.DisplayGraphics: MicroEmulator's MIDlet
            // class loader may load that interface a second time.
            try {
                ((Image) g.getClass().getMethod("getImage").invoke(g)).getRGB(pixels, offset, scan, x, y, w, h);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
    }
}
