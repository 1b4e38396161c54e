import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine's animated sprite. Its resource archive entry (MainMidlet.getResourceBytes) holds 8
 * bytes, big-endian:
 * <pre>
 *   0  x       signed 16-bit, left edge within the scene panel
 *   2  y       signed 16-bit, top edge within the scene panel
 *   4  image   unsigned byte, id of the PNG strip (MainMidlet.loadImage)
 *   5  frames  unsigned byte, number of frames, laid side by side in the strip
 *   6  time    unsigned 16-bit, milliseconds each frame is shown
 * </pre>
 * Once shown it plays through once, stays on its last frame and reports finished; setFrame(0)
 * plays it again.
 */
public class Sprite {
    int x;
    int y;
    Image strip;
    int frameCount;
    int frameTime;
    int frame;
    long elapsed;
    boolean active;
    boolean finished;

    public static Sprite create(MainMidlet midlet, int id) {
        byte[] data = MainMidlet.getResourceBytes(id);
        Sprite sprite = new Sprite();
        sprite.x = (short) ((data[0] & 255) << 8 | data[1] & 255);
        sprite.y = (short) ((data[2] & 255) << 8 | data[3] & 255);
        sprite.strip = midlet.loadImage(data[4] & 255);
        sprite.frameCount = Math.max(1, data[5] & 255);
        sprite.frameTime = (data[6] & 255) << 8 | data[7] & 255;
        return sprite;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void update(long milliseconds) {
        elapsed += milliseconds;
        while (!finished && elapsed >= frameTime) {
            elapsed -= frameTime;
            if (frame < frameCount - 1) {
                ++frame;
            } else {
                finished = true;
            }
        }
    }

    public int getState() {
        return frame;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        elapsed = 0L;
        finished = false;
    }

    /**
     * Draws the current frame with the panel's origin at x, y. With restoreClip the clip that was
     * set before is put back afterwards.
     */
    public void draw(GameScreen screen, Graphics g, int x, int y, boolean restoreClip) {
        if (strip == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int width = strip.getWidth() / frameCount;
        g.clipRect(x + this.x, y + this.y, width, strip.getHeight());
        g.drawImage(strip, x + this.x - frame * width, y + this.y, Graphics.TOP | Graphics.LEFT);
        if (restoreClip) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }
}
