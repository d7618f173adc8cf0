// Stand-in for the Nokia UI API's FullCanvas, because no registry serves that API.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that takes the whole display, soft-key strip included. */
public abstract class FullCanvas extends Canvas {
    /**
     * Commands are accepted here; Nokia's FullCanvas throws IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
