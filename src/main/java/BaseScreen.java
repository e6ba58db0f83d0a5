import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas runs in its loop: updated and painted
 * once a frame while it is running.
 */
public abstract class BaseScreen {
	/**
	 * Set while GameCanvas.runScreen loops on this screen.
	 */
	public boolean running = false;
	/**
	 * Set when the loop of this screen has ended.
	 */
	public boolean finished = false;
	/**
	 * Whether the screen is painted.
	 */
	public boolean visible = true;
	/**
	 * Advances the screen by one frame.
	 */
	public abstract void update();
	/**
	 * Draws the screen.
	 */
	public abstract void paint(Graphics graphics);
	/**
	 * Asks the loop of this screen to end, and waits for it while it runs.
	 */
	public void stop() {
		if (running) {
			running = false;
			while (!finished) Thread.yield();
		}
	}
	/**
	 * @return color of the progress bar and the area the screen leaves
	 */
	public int getBackgroundColor() {
		return 0xffffff;
	}
}
