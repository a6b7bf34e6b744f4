import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws frames of a SpriteFrame sheet from GameCanvas.images with GameCanvas.graphics.
public class SpriteRenderer {
    public SpriteFrame sprite;   // current sheet
    public int palette;          // images[] slot used by drawGlyph
    public int frameWidth;       // size of the selected frame
    public int frameHeight;
    private short[] anim;        // frame indices of the selected animation
    private int rect;            // start of the selected frame in sprite.rects

    public void setAnimation(int a) {
        anim = sprite.anims[a];
    }

    // Selects frame f of the animation and takes its size.
    public void setFrame(int f) {
        // Six shorts per frame: srcX, srcY, width, height, offX, offY.
        rect = anim[f] * 6;
        frameWidth = sprite.rects[rect + 2];
        frameHeight = sprite.rects[rect + 3];
    }

    public int getFrameCount() {
        return anim.length;
    }

    // Draws frame `frame` of animation `a` of `s` at (x,y) plus the frame offsets, from
    // images[imageSlot]. Returns the frame wrapped into [0,count), so callers can loop it.
    public int drawSprite(int x, int y, SpriteFrame s, int imageSlot, int a, int frame) {
        sprite = s;
        setAnimation(a);
        int n = anim.length;
        if (n == 0) {
            return 0;
        }
        // Java's % keeps the sign of the dividend, so frame -1 with n = 4 gives -1, then 3 below.
        frame %= n;
        if (frame < 0) {
            frame += n;
        }
        setFrame(frame);
        // Only drawSprite adds the frame offsets; drawGlyph draws at (x, y) as given.
        blit(GameCanvas.images[imageSlot], x + s.rects[rect + 4], y + s.rects[rect + 5]);
        return frame;
    }

    // Draws the selected frame (a glyph) with its top-left at (x,y), from images[palette].
    public void drawGlyph(int x, int y) {
        // Uses the sheet and frame chosen by the last setAnimation and setFrame.
        blit(GameCanvas.images[palette], x, y);
    }

    // Copies the selected rectangle to (x,y) inside the current clip, then restores the clip.
    private void blit(Image img, int x, int y) {
        if (img == null || frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the current clip, so the frame never draws outside the caller's
        // clip.
        g.clipRect(x, y, frameWidth, frameHeight);
        // The whole sheet is shifted so that (srcX, srcY) lands on (x, y); the clip keeps only the
        // frame.
        g.drawImage(img, x - sprite.rects[rect], y - sprite.rects[rect + 1], Graphics.TOP | Graphics.LEFT);
        // Restored so that later draws are not limited to this frame.
        g.setClip(cx, cy, cw, ch);
    }
}
