/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * only what MusicPuzzleCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that takes the whole screen, soft key area included.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
