import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays one animation of a ResourceData at a time, one draw call per tick. needsReset is only
 * read and written by callers, who start an animation when it is set. finished is true right
 * after the call that drew the last frame; the next call plays the animation again from its
 * first frame, so an animation loops while it is drawn.
 */
public final class AnimPlayer {

    public boolean needsReset = true;
    public boolean finished;
    /** Draws mirrored: each piece's offset and image are flipped around the draw position. */
    public boolean flipped;
    private ResourceData data;
    private int anim;
    private int frame;
    private int tick;

    public AnimPlayer(ResourceData data) {
        this.data = data;
    }

    /**
     * Starts animation anim from its first frame, even when it is the one playing. An index the
     * data does not hold plays as an empty animation, which finishes on its first draw.
     */
    public void start(int anim) {
        this.anim = anim;
        frame = 0;
        tick = 0;
        finished = false;
    }

    public void draw(Graphics g, Image image, int x, int y, boolean mirror) {
        draw(g, new Image[] {image}, x, y, mirror);
    }

    public void draw(Graphics g, Image[] images, int x, int y, boolean mirror) {
        finished = false;
        if (anim < 0 || anim >= data.pieces.length || data.pieces[anim] == null || data.pieces[anim].length == 0) {
            finished = true;
            return;
        }
        boolean flip = flipped != mirror;
        short[][] pieces = data.pieces[anim][frame];
        for (int i = 0; i < pieces.length; i++) {
            short[] p = pieces[i];
            if (flip) {
                g.drawRegion(images[p[0]], p[1], p[2], p[3], p[4], Sprite.TRANS_MIRROR, x - p[5] - p[3], y + p[6], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(images[p[0]], p[1], p[2], p[3], p[4], Sprite.TRANS_NONE, x + p[5], y + p[6], Graphics.TOP | Graphics.LEFT);
            }
        }
        if (++tick >= data.ticks[anim][frame]) {
            tick = 0;
            if (++frame == data.pieces[anim].length) {
                frame = 0;
                finished = true;
            }
        }
    }
}
