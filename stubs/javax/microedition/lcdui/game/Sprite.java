/*
 * Stand-in for MicroEmulator 2.0.4's Sprite, which reads frames laid out left to right at the
 * wrong place of the image in pixel-level collidesWith and throws. It holds only the members
 * the game calls, goes before MicroEmulator on the class path, and never into the MIDlet jar.
 * The game moves and tests its sprites from two threads, so each sprite changes and reads its
 * frame under its own lock.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {
    public static final int TRANS_ROT90 = 5;

    private Image image;
    private int frame;
    private int frameCount;
    private int collisionX;
    private int collisionY;
    private int collisionWidth;
    private int collisionHeight;

    public Sprite(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(0, 0, frameWidth, frameHeight, true);
        defineCollisionRectangle(0, 0, frameWidth, frameHeight);
        setImage(image, frameWidth, frameHeight);
    }

    public synchronized void setImage(Image image, int frameWidth, int frameHeight) {
        if (frameWidth != getWidth() || frameHeight != getHeight()) {
            setSize(frameWidth, frameHeight);
            defineCollisionRectangle(0, 0, frameWidth, frameHeight);
        }
        int frames = (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);
        if (frames < frameCount) {
            frame = 0;
        }
        this.image = image;
        frameCount = frames;
    }

    public synchronized void defineCollisionRectangle(int x, int y, int width, int height) {
        collisionX = x;
        collisionY = y;
        collisionWidth = width;
        collisionHeight = height;
    }

    public boolean collidesWith(Sprite s, boolean pixelLevel) {
        if (!isVisible() || !s.isVisible()) {
            return false;
        }
        int left = Math.max(getX() + collisionX, s.getX() + s.collisionX);
        int top = Math.max(getY() + collisionY, s.getY() + s.collisionY);
        int right = Math.min(getX() + collisionX + collisionWidth, s.getX() + s.collisionX + s.collisionWidth);
        int bottom = Math.min(getY() + collisionY + collisionHeight, s.getY() + s.collisionY + s.collisionHeight);
        if (left >= right || top >= bottom) {
            return false;
        }
        if (!pixelLevel) {
            return true;
        }
        int[] mine = framePixels(left, top, right - left, bottom - top);
        int[] theirs = s.framePixels(left, top, right - left, bottom - top);
        for (int i = 0; i < mine.length; i++) {
            if ((mine[i] >>> 24) != 0 && (theirs[i] >>> 24) != 0) {
                return true;
            }
        }
        return false;
    }

    // the current frame's pixels in an area given in screen coordinates, transparent beyond the frame
    private synchronized int[] framePixels(int x, int y, int width, int height) {
        int[] argb = new int[width * height];
        int left = Math.max(x, getX());
        int top = Math.max(y, getY());
        int right = Math.min(x + width, getX() + getWidth());
        int bottom = Math.min(y + height, getY() + getHeight());
        if (left < right && top < bottom) {
            int columns = image.getWidth() / getWidth();
            image.getRGB(argb, (top - y) * width + left - x, width, (frame % columns) * getWidth() + left - getX(),
                    (frame / columns) * getHeight() + top - getY(), right - left, bottom - top);
        }
        return argb;
    }

    public int getFrame() {
        return frame;
    }

    public synchronized void setFrame(int frame) {
        this.frame = frame;
    }

    public synchronized void nextFrame() {
        frame = (frame + 1) % frameCount;
    }

    public synchronized void paint(Graphics g) {
        if (isVisible()) {
            int columns = image.getWidth() / getWidth();
            g.drawRegion(image, (frame % columns) * getWidth(), (frame / columns) * getHeight(),
                    getWidth(), getHeight(), 0, getX(), getY(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
