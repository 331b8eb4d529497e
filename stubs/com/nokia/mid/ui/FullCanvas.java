/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is a plain
 * full-screen MIDP Canvas; the game uses only the Canvas members it inherits.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
