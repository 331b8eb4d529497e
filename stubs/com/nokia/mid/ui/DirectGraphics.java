/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It draws
 * through MIDP 2 Graphics.drawRegion, turning each manipulation value the game uses into the
 * matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image at x, y after the manipulation: 8192 flips horizontally, 16384
     * vertically, 90, 180 and 270 turn counter-clockwise, and 8192 plus 90 or 270 does both.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 8192: transform = Sprite.TRANS_MIRROR; break;
            case 16384: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case 90: transform = Sprite.TRANS_ROT270; break;
            case 180: transform = Sprite.TRANS_ROT180; break;
            case 270: transform = Sprite.TRANS_ROT90; break;
            case 8282: transform = Sprite.TRANS_MIRROR_ROT90; break;
            case 8462: transform = Sprite.TRANS_MIRROR_ROT270; break;
            default: transform = Sprite.TRANS_NONE; break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
