import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One or more images of the same frame size, drawn one at a time.
 * The position is kept in fixed point world units and drawn through
 * the camera of GameCanvas; the screens that place a sprite in pixels
 * draw it with paint(graphics, x, y).
 */
public class Sprite {
	/**
	 * The offset of images that have none.
	 */
	private static final int[] NO_OFFSET = new int[4];
	/**
	 * Sprite data as read by GameData: images, frame size, offsets, regions.
	 */
	private final Object[] data;
	/**
	 * The whole frame, the region of images that have none.
	 */
	private final int[] frameBox;
	/**
	 * Position and speed, in fixed point or pixels as the owner uses them.
	 */
	public int x = 0;
	public int y = 0;
	public int speedX = 0;
	public int speedY = 0;
	/**
	 * Drawing order in a scene: the deepest is drawn first.
	 */
	public int depth = 0;
	public boolean visible = true;
	public boolean active = false;
	/**
	 * Whether the image repeats across the width of the view.
	 */
	public boolean scrolling = false;
	/**
	 * The type and the frame select the image shown.
	 */
	public byte type = 0;
	public int frame = 0;
	/**
	 * Initializes a new instance.
	 * @param data sprite data, as GameData.getSprite returns it
	 */
	public Sprite(Object[] data) {
		this.data = data;
		int[] size = (int[]) data[1];
		// data[1] holds the frame width at index 2 and the height at 3; the box starts at the
		// sprite's own position.
		frameBox = new int[] { 0, 0, size[2], size[3] };
	}
	/**
	 * @return frame width in pixels
	 */
	public int getWidth() {
		return frameBox[2];
	}
	/**
	 * @return frame height in pixels
	 */
	public int getHeight() {
		return frameBox[3];
	}
	/**
	 * @return image i
	 */
	public final Image getImage(int i) {
		return ((Image[]) data[0])[i];
	}
	/**
	 * @return offset of image i: x, y, width, height
	 */
	public final int[] getOffset(int i) {
		int[][] offsets = (int[][]) data[2];
		// A missing table or entry means no offset. NO_OFFSET and frameBox are shared arrays
		// returned as they are, so callers must not write into them.
		if ((offsets == null) || (offsets[i] == null)) return NO_OFFSET;
		return offsets[i];
	}
	/**
	 * @return region of image i in pixels relative to x, y:
	 * x, y, width, height
	 */
	public final int[] getBox(int i) {
		int[][] regions = (int[][]) data[3];
		if ((regions == null) || (regions[i] == null)) return frameBox;
		return regions[i];
	}
	/**
	 * @return index of the image shown
	 */
	public final int getFrame() {
		// type is the base image and frame counts on from it: type 2 with frame 1 shows image 3.
		return type + frame;
	}
	/**
	 * Moves by the speed.
	 */
	public final void move() {
		x += speedX;
		y += speedY;
	}
	/**
	 * Advances a sprite lying in the level.
	 * @return false once it has scrolled out of the view on the left
	 */
	public final boolean tick() {
		move();
		GameCanvas canvas = GameCanvas.getInstance();
		// True while the right edge is still right of the view's left edge.
		return canvas.toViewX(x) + getWidth() > canvas.viewX;
	}
	/**
	 * Returns to how the sprite was made: inactive, still, at 0, 0.
	 */
	public void reset() {
		// type, depth and visible are kept, and Bullet.reset needs type for its hit points.
		active = false;
		scrolling = false;
		x = 0;
		y = 0;
		speedX = 0;
		speedY = 0;
		frame = 0;
	}
	/**
	 * Draws the sprite at its place in the view when active and visible.
	 */
	public final void paint(Graphics graphics) {
		if (!active || !visible) return;
		GameCanvas canvas = GameCanvas.getInstance();
		int px = canvas.toViewX(x);
		int py = canvas.toViewY(y);
		if (scrolling) {
			int w = getWidth();
			// The first copy starts within one width of the left edge and steps back one width if
			// it starts past viewX. With width 64, viewX 0 and px 150, px becomes 22, then -42,
			// and copies follow at 22, 86 and on to viewWidth. A negative px stays negative.
			px %= w;
			if (px > canvas.viewX) px -= w;
			for (; px < canvas.viewWidth; px += w)
				paint(graphics, px, py);
		} else paint(graphics, px, py);
	}
	/**
	 * Draws the current image at a pixel position.
	 */
	public void paint(Graphics graphics, int px, int py) {
		int i = getFrame();
		int[] offset = getOffset(i);
		// MIDP reads anchor 0 as top left.
		graphics.drawImage(getImage(i), px + offset[0], py + offset[1], 0);
	}
	/**
	 * @return whether the boxes of this sprite and s overlap
	 */
	public final boolean touches(Sprite s) {
		int[] a = getBox(getFrame());
		int[] b = s.getBox(s.getFrame());
		// Boxes are in pixels and positions in fixed point, so both are compared in fixed point.
		int left = x + GameCanvas.pixelToFixed(a[0]);
		int top = y + GameCanvas.pixelToFixed(a[1]);
		int sLeft = s.x + GameCanvas.pixelToFixed(b[0]);
		int sTop = s.y + GameCanvas.pixelToFixed(b[1]);
		return overlaps(left, top, left + GameCanvas.pixelToFixed(a[2]),
			top + GameCanvas.pixelToFixed(a[3]), sLeft, sTop,
			sLeft + GameCanvas.pixelToFixed(b[2]),
			sTop + GameCanvas.pixelToFixed(b[3]));
	}
	/**
	 * @return whether two rectangles, left, top, right and bottom, overlap
	 */
	public static final boolean overlaps(int l1, int t1, int r1, int b1,
	int l2, int t2, int r2, int b2) {
		// Strict comparisons: boxes that only share an edge, right 10 against left 10, do not
		// overlap.
		return (l1 < r2) && (l2 < r1) && (t1 < b2) && (t2 < b1);
	}
}
