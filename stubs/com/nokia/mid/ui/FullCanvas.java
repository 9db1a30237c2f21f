/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is only a
 * Canvas that asks for full-screen mode; it holds nothing more than GameCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
