import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Encapsulates the Canvas class and provides higher-order services.
 */
public final class GameCanvas extends Canvas
implements CommandListener {
	/**
	 * Commands standing in for the soft keys.
	 */
	private Command rightCommand =
		new Command(" ", Command.SCREEN, 1);
	private Command leftCommand =
		new Command(" ", Command.SCREEN, 0);
	/**
	 * The viewport rectangle: x, y, width and height.
	 */
	public final int[] viewport = new int[4];
	/**
	 * Center point of the viewport.
	 */
	public int centerX = 0;
	public int centerY = 0;
	/**
	 * Viewport position and size, the same values as in viewport.
	 */
	public int viewX = 0;
	public int viewY = 0;
	public int viewWidth = 0;
	public int viewHeight = 0;
	/**
	 * Camera position, subtracted when converting to view coordinates.
	 */
	public int cameraX = 0;
	public int cameraY = 0;
	/**
	 * Defines the background color, used when there is no current screen.
	 */
	public int background = 0xffffff; // white
	/**
	 * Progress bar value; the bar is only drawn while it is above 0.
	 */
	public int progress = -1;
	/**
	 * Displayed progress bar text.
	 */
	private String progressText = null;
	/**
	 * The single instance.
	 */
	private static GameCanvas instance = null;
	/**
	 * The screen currently run by the canvas.
	 */
	public BaseScreen screen = null;
	/**
	 * Holds the OR sum of pressed keys not yet handled.
	 */
	private int pressedBits = 0;
	/**
	 * Holds the OR sum of released keys not yet handled.
	 */
	private int releasedBits = 0;
	/**
	 * Holds the OR sum of all keys that have been released since the last
	 * updateKeys() call.
	 */
	private int releasedAccum = 0;
	/**
	 * Keys currently held down.
	 */
	public int keysHeld = 0;
	/**
	 * Keys released before the last updateKeys() call.
	 */
	public int keysPressed = 0;
	/**
	 * Whether repaint() has been called but not executed yet.
	 */
	public boolean repaintPending = false;
	/**
	 * Whether the area around the viewport needs to be cleared
	 * on the next paint.
	 */
	public boolean clearNeeded = true;
	/**
	 * Currently selected font.
	 */
	public int fontIndex = -1;
	/**
	 * Whether to draw a frame around text in each font: font 1 marks the selection.
	 */
	private boolean[] framedFonts =
		new boolean[] { false, true, false, false };
	/**
	 * The selected font.
	 */
	public Font font =
		Font.getFont(
			Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);
	/**
	 * Double buffer source.
	 */
	private Image buffer = null;
	/**
	 * Double buffer destination for drawing.
	 */
	private Graphics bufferGraphics = null;
	/**
	 * @return class instance
	 */
	public static final GameCanvas getInstance() {
		// Built lazily on the first call; startApp calls this before the worker starts, so later
		// callers get the shown, buffered canvas.
		if (instance == null) {
			instance = new GameCanvas();
			Display display = Display.getDisplay(Maya.instance);
			display.setCurrent(instance);
			// we cannot proceed before the canvas is displayed
			while (display.getCurrent() != instance)
				Thread.yield();
			// resetView runs only after the canvas is current, so the viewport and the key state
			// start clean before the first frame.
			instance.resetView();
			// init the offscreen buffer
			instance.buffer = Image.createImage(
				instance.getWidth(),
				instance.getHeight());
			// The offscreen buffer takes the canvas size as reported once it is shown, which can
			// be larger than the 128x128 viewport.
			instance.bufferGraphics =
				instance.buffer.getGraphics();
		}
		return instance;
	}
	/**
	 * Releases the canvas.
	 */
	public static final void release() {
		if (instance != null) {
			// stop the running screen and the ones it runs in
			BaseScreen screen;
			// runScreen puts the parent screen back when its loop ends, so this keeps stopping
			// whichever screen is current until none is running.
			while (((screen = instance.screen) != null) && screen.running)
				screen.stop();
			instance.screen = null;
			Display.getDisplay(Maya.instance).setCurrent(null);
			instance = null;
		}
	}
	/**
	 * Initializes a new instance.
	 */
	public GameCanvas() {
		// register the soft key commands
		setCommandListener(this);
	}
	/**
	 * Upon hide, asks the running game to exit unless a dialog is open.
	 */
	public final void hideNotify() {
		// Hiding the canvas asks a running game to leave, except while a dialog is open, so a
		// dialog can stay up across an interruption.
		GameScreen game = GameScreen.getInstance();
		if ((game != null) && !game.dialogOpen)
			game.exitRequested = true;
        super.hideNotify();
	}
	/**
	 * Upon show, clear screen for next paint.
	 */
	public final void showNotify() {
		// The border around the viewport must be painted black again after the canvas has been
		// covered.
		clearNeeded = true;
        super.showNotify();
	}
	/**
	 * Runs the specified screen in a secondary loop.
	 * It exits if the screen requests so.
	 * @param screen the screen to display
	 */
	public final void runScreen(BaseScreen screen) {
		// The previous screen is kept so that nested runScreen calls unwind back to it when this
		// one ends.
		BaseScreen parent = this.screen;
		this.screen = screen;
		screen.running = true;
		screen.finished = false;
		// Each pass reads keys, advances the screen and asks for a full repaint; screen.update()
		// stops the loop by clearing running.
		while (screen.running) {
			updateKeys();
			screen.update();
			requestRepaint(true);
			// Canvas.repaint() will try calling paint soon, but
			// we might get here before that has been done.
			// Therefore, wait a bit, then wait for repaint while shown.
			try {
				// The sleep caps the loop at about 20 updates per second; the wait below ends when
				// renderFrame clears repaintPending, or at once while hidden, because no paint
				// would come then.
				Thread.sleep(50);
			} catch(InterruptedException e) {
			} while (repaintPending && isShown())
				Thread.yield();
		}
		// finished is set only after the parent is restored, so whoever polls it sees the canvas
		// already back on the parent.
		this.screen = parent;
		screen.finished = true;
	}
	/**
	 * Selects the specified font style.
	 * @param graphics graphics object to draw with
	 * @param style font index
	 */
	public final void selectFont(Graphics graphics, int style) {
		// Skips setFont when the style is unchanged; renderFrame resets fontIndex to -1 each frame
		// so the first call always sets it.
		if (style != fontIndex) {
			fontIndex = style;
			graphics.setFont(font);
		}
	}
	/**
	 * @param str the string to be measured
	 * @param style font index
	 * @return width of the specified text, in pixels
	 */
	public final int textWidth(String str, int style) {
		// Every style uses the one font, so style does not change the result.
		return font.stringWidth(str);
	}
	/**
	 * @param style font index
	 * @return line height for the specified font
	 */
	public final int fontHeight(int style) {
		return font.getHeight();
	}
	/**
	 * @param value progress bar value in range 0..100, or
	 * -1 to hide the progress bar
	 * @param repaint whether to repaint when the value changes
	 */
	public final void setProgress(int value, boolean repaint) {
		if (progress != value) {
			progress = value;
			// A non-immediate repaint leaves repaintPending false, so renderFrame keeps the last
			// screen image and only redraws the progress bar over it.
			if (repaint) requestRepaint(false);
		}
	}
	/**
	 * Sets the progress bar at the bottom of the screen.
	 * @param value 0..100, or -1 to hide the progress bar
	 * @param str text shown above the progress bar
	 * @param repaint if false, only sets the status, otherwise also repaints
	 */
	public final void showProgress(int value, String str,
	boolean repaint) {
		// The text is stored even when the value is unchanged, but then no repaint follows.
		progressText = str;
		setProgress(value, repaint);
	}
	/**
	 * Returns the target canvas viewport to full screen.
	 */
	public final void resetView() {
		// The viewport is always 128x128 at the origin, whatever the canvas size; the center
		// becomes 64,64.
		viewX = viewport[0] = 0;
		viewY = viewport[1] = 0;
		viewWidth = viewport[2] =
			128;
		viewHeight = viewport[3] =
			128;
		centerX = viewWidth / 2;
		centerY = viewHeight / 2;
		cameraX = 0;
		cameraY = 0;
		clearNeeded = true;
		// Key state is dropped so keys held before the reset are not seen by the next screen.
		pressedBits = 0;
		releasedBits = 0;
		keysHeld = 0;
		keysPressed = 0;
	}
	/**
	 * Maps a key code to the key bit used in the key masks.
	 */
	public static final int keyToBit(int keyCode) {
		// Each key maps to one bit so several keys can be OR-ed into one mask; the number keys
		// share bits with the directions and fire. Unknown keys give 0 and leave the masks
		// unchanged.
		switch (keyCode) {
			// right soft key
			case -7: return 1024;
			// left soft key
			case -6: return 512;
			// fire
			case -5:
			case Canvas.KEY_NUM5: return 256;
			// right
			case -4:
			case Canvas.KEY_NUM6: return 32;
			// left
			case -3:
			case Canvas.KEY_NUM4: return 4;
			// down
			case -2:
			case Canvas.KEY_NUM8: return 64;
			// up
			case -1:
			case Canvas.KEY_NUM2: return 2;
			// diagonals
			case Canvas.KEY_NUM1: return 2048;
			case Canvas.KEY_NUM3: return 8192;
			case Canvas.KEY_NUM7: return 4096;
			case Canvas.KEY_NUM9: return 16384;
		}
		return 0;
	}
	public final synchronized void keyReleased(int keyCode) {
		// releasedAccum keeps every release since the last update, even when the key was pressed
		// again afterwards, so a quick tap still shows up in keysPressed.
		int mask = keyToBit(keyCode);
		releasedBits |= mask;
		releasedAccum |= mask;
	}
	public final synchronized void keyPressed(int keyCode) {
		// Clearing the release bit stops updateKeys from dropping a key that went down again after
		// it was released.
		int mask = keyToBit(keyCode);
		pressedBits |= mask;
		if ((releasedBits & mask) != 0) {
			// in case the key has been released before
			// getting here, then we need to mark it
			// as pressed and not released
			releasedBits &= ~mask;
		}
	}
	/**
	 * Updates the input key set under the current screen.
	 */
	private void updateKeys() {	
		// keysHeld includes keys released within this frame. Example: fire tapped between two
		// updates leaves pressedBits=256, releasedBits=256, so keysHeld=256 and keysPressed=256
		// for one frame, then pressedBits becomes 0.
		keysHeld = pressedBits;
		keysPressed = releasedAccum;
		pressedBits &= ~releasedBits;
		// prepare for key release events when they start coming
		releasedBits = 0;
		releasedAccum = 0;
	}
	/**
	 * @param pos game logic coordinate in fixed point
	 * @return screen coordinate
	 */
	public static final int fixedToPixel(int pos) {
		// Fixed point uses 8 fraction bits, 256 units per pixel: 640 >> 8 = 2. The arithmetic
		// shift rounds toward negative infinity, so -1 gives -1.
		return (pos >> 8);
	}
	/**
	 * @param pos screen coordinate
	 * @return game logic coordinate in fixed point
	 */
	public static final int pixelToFixed(int pos) {
		// Example: 3 << 8 = 768.
		return (pos << 8);
	}
	/**
	 * Converts a logical value to a view coordinate.
	 * @param x X vector component of the vector to convert
	 * @return X screen coordinate
	 */
	public final int toViewX(int x) {
		// The camera is subtracted in pixels after conversion. Example: cameraX=10, x=5120 gives
		// 20 - 10 = 10.
		return fixedToPixel(x) - cameraX;
	}
	/**
	 * Converts a logical value to a view coordinate.
	 * @param y Y vector component of the vector to convert
	 * @return Y screen coordinate
	 */
	public final int toViewY(int y) {
		return fixedToPixel(y) - cameraY;
	}
	/**
	 * Converts into logical value.
	 * @param x x screen coordinate
	 * @return X vector component
	 */
	public final int toFixedX(int x) {
		// Inverse of toViewX, with no fraction: toFixedX(10) with cameraX=10 gives 5120.
		return pixelToFixed(x + cameraX);
	}
	/**
	 * Converts into logical value.
	 * @param y y screen coordinate
	 * @return Y vector component
	 */
	public final int toFixedY(int y) {
		return pixelToFixed(y + cameraY);
	}
	/**
	 * Tells the canvas that a repaint() has been requested.
	 */
	private void requestRepaint(boolean immediate) {
		// true makes the next paint call screen.paint; false repaints only the overlay on the kept
		// image.
		repaintPending = immediate;
		repaint();
	}
	/**
	 * Draws the frame into the offscreen buffer.
	 */
	private void renderFrame() {
		try {
			Graphics graphics = bufferGraphics;
			// init doublebuffer
			fontIndex = -1;
			// Translation accumulates, so last frame's border offset is undone before a new one is
			// applied.
			graphics.translate(-graphics.getTranslateX(),
				-graphics.getTranslateY());
			// The +1 rounds an odd margin up. Example: a 176x208 canvas gives xOffset (177-128)/2
			// = 24 and yOffset (209-128)/2 = 40.
			int screenHeight = getHeight() + 1;
			int screenWidth = getWidth() + 1;
			int yOffset = (screenHeight - viewport[3]) / 2;
			int xOffset = (screenWidth - viewport[2]) / 2;
			// With no margin the viewport covers the whole canvas and nothing outside it needs
			// clearing.
			if (clearNeeded && ((yOffset > 0) || (xOffset > 0))) {
				graphics.setColor(0x000000);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				clearNeeded = false;
			}
			graphics.translate(xOffset, yOffset);
			graphics.setClip(viewport[0], viewport[1],
				viewport[2], viewport[3]);
			// possibly repaint the screen
			if (screen != null) {
				// Without a pending immediate repaint the buffer keeps the previous frame.
				if (repaintPending)
					screen.paint(graphics);
				// The progress bar below is drawn in the screen's background color; with no screen
				// it is drawn in gray.
				graphics.setColor(screen.getBackgroundColor());
			} else {
				// no screen to draw, use default settings
				graphics.setColor(background);
				graphics.fillRect(viewport[0], viewport[1],
					viewport[2], viewport[3]);
				graphics.setColor(0x808080);
			}
			// draw the progress bar if needed
			if (progress > 0) {
				// The clip is set again because screen.paint may have changed it.
				graphics.setClip(viewport[0], viewport[1],
					viewport[2], viewport[3]);
				// With a 128 wide view the frame is 117 wide and the fill area 114, so progress 50
				// fills 57 pixels, 8 high.
				int y = viewHeight - 20;
				graphics.drawRect(viewX + 5, y, viewWidth -
					viewX - 11, 11);
				int content = viewWidth - viewX -
					(2 * (5 + 2));
				int full = progress * content / 100;
				graphics.fillRect(viewX + 5 + 2, y + 2,
					full, 11 - 3);
				if (progressText != null) drawText(
					graphics, 0,
					progressText, centerX,
					viewHeight - 22 - fontHeight(0),
					Graphics.HCENTER | Graphics.TOP
				);
			}
		} catch(Exception e) {
			// make a note on screen
			showError(e.toString());
		}
		// Cleared even after an exception so the wait in runScreen can end.
		repaintPending = false;
	}
	/**
	 * Draws the buffered frame.
	 */
	public final void paint(Graphics dest) {
		// Before getInstance has made the buffer, paint draws nothing.
		if (bufferGraphics != null) {
			renderFrame();
			dest.drawImage(buffer, 0, 0, 0);
		}
	}
	/**
	 * Draws a rectangular portion of an image, restoring
	 * the previous clip afterwards.
	 * @param srcX rectangle x coordinate
	 * @param srcY rectangle y coordinate
	 * @param w rectangle width
	 * @param h rectangle height
	 * @param dstX x coordinate of destination
	 * @param dstY y coordinate of destination
	 */
	public final void drawClipped(Graphics graphics,
	Image image, int srcX, int srcY, int w, int h,
	int dstX, int dstY) {
		// clipRect below only narrows the clip, so the old clip is saved to be put back.
		int x = graphics.getClipX();
		int y = graphics.getClipY();
		int cw = graphics.getClipWidth();
		int ch = graphics.getClipHeight();
		graphics.clipRect(dstX, dstY, w, h);
		// The image is shifted so that srcX,srcY lands on dstX,dstY. Example: srcX=16, dstX=40
		// places the image at x=24.
		graphics.drawImage(image, dstX - srcX, dstY - srcY,
			0);
		graphics.setClip(x, y, cw, ch);
	}
	/**
	 * Draws a text label.
	 * @param style font index
	 */
	public final void drawLabel(Graphics graphics, int style,
	String caption, int x, int y, int anchor, int height) {
		drawText(graphics, style, caption, x, y, anchor);
	}
	/**
	 * Draws a textual list; size is ignored.
	 * @return y coordinate of next item below list
	 * @param style font index
	 */
	public final int drawList(Graphics graphics, int style,
	String[] captions, int x, int y, int anchor, int height, int size) {
		return drawList(graphics, style, captions, x, y, anchor, height);
	}
	/**
	 * Draws a faded text line; width is ignored.
	 * @param style font index
	 */
	public final int drawWrappedLabel(Graphics graphics, int style, String text,
	int x, int y, int anchor, int lineHeight, int width, int top, int bottom,
	int height, int color) {
		return drawFadedText(
			graphics, style, text, x, y, anchor, lineHeight, top,
			bottom, height, color);
	}
	/**
	 * Draws a faded list of lines; width is ignored.
	 * @param style font index
	 */
	public final int drawWrappedList(Graphics graphics, int style, String[] text,
	int x, int y, int anchor, int lineHeight, int width, int top, int bottom,
	int height, int color) {
		return drawFadedList(
			graphics, style, text, x, y, anchor, lineHeight, top,
			bottom, height, color);
	}
	/**
	 * Draws a textual list, skipping lines outside the view.
	 * @return y coordinate of next item below list
	 * @param style font index
	 */
	public final int drawList(Graphics graphics, int style,
	String[] captions, int x, int y, int anchor, int height) {
		selectFont(graphics, style);
		for (int i = 0; i < captions.length; ++i) {
			// Lines outside the view are skipped but still advance y, so the returned y is the
			// same either way.
			if ((y < viewHeight) && (y + height > viewY)) {
				graphics.drawString(captions[i], x, y, anchor);
			}
			y += height;
		}
		return y;
	}
	/**
	 * Draws a frame around any text if necessary for debugging.
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param width text width
	 * @param height text height
	 * @param anchor alignment of rectangle
	 */
	private void drawFrame(Graphics graphics, int x, int y,
	int width, int height, int anchor) {
		// Turns the anchor point into the rectangle's top-left corner; the frame has a 2 pixel
		// margin at the left and top.
		if ((anchor & Graphics.RIGHT) != 0)
			x -= width;
		else if ((anchor & Graphics.HCENTER) != 0)
			x -= width / 2;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		graphics.drawRect(x - 2, y - 2, width + 3, height + 2);
	}
	/**
	 * Draws a text string.
	 * @param font font index
	 */
	public final void drawText(Graphics graphics, int font,
	String str, int x, int y, int anchor) {
		// font must be 0..3 to index framedFonts.
		selectFont(graphics, font);
		// should we draw a frame around the text?
		if (framedFonts[font])
			drawFrame(graphics, x, y, textWidth(str, font),
				fontHeight(font), anchor);
		graphics.drawString(str, x, y, anchor);
	}
	/**
	 * A low-level method to draw a single glyph.
	 * @param font font index
	 */
	public final void drawChar(Graphics graphics, int font,
	char ch, int x, int y, int anchor) {
		selectFont(graphics, font);
		// should we draw a frame around the text?
		if (framedFonts[font])
			drawFrame(graphics, x, y,
				this.font.charWidth(ch),
				fontHeight(font), anchor);
		graphics.drawChar(ch, x, y, anchor);
	}
	/**
	 * Draws a text line faded towards color near the top and bottom edges.
	 * @return new y coordinate, as if lineHeight was used
	 * @param fontIndex font index
	 */
	public final int drawFadedText(Graphics graphics, int fontIndex,
	String text, int x, int y, int anchor, int lineHeight, int top, int bottom,
	int height, int color) {
		selectFont(graphics, fontIndex);
		// The caller's color is restored after drawing so that the fade does not leak into later
		// drawing.
		int oldColor = graphics.getColor();
		graphics.setColor(fadeColor(y, lineHeight, top, bottom,
			30, oldColor, color));
		graphics.drawString(text, x, y, anchor);
		graphics.setColor(oldColor);
		return y + lineHeight;
	}
	/**
	 * Draws lines faded towards color near the top and bottom edges,
	 * skipping lines outside top..bottom.
	 * @return new y coordinate
	 * @param fontIndex font index
	 */
	public final int drawFadedList(Graphics graphics, int fontIndex,
	String[] text, int x, int y, int anchor, int lineHeight,
	int top, int bottom,
	int height, int color) {
		selectFont(graphics, fontIndex);
		int oldColor = graphics.getColor();
		for (int i = 0; i < text.length; ++i) {
			if ((y < bottom) && (y + lineHeight > top)) {
				graphics.setColor(fadeColor(y, lineHeight,
					top, bottom, 30, oldColor, color));
				graphics.drawString(text[i], x, y, anchor);
				graphics.setColor(oldColor);
			}
			y += lineHeight;
		}
		return y;
	}
	/** Mixes two colors together in RGB space.
	 * @param fraction 255 gives color alfa, 0 gives color beta
	 * @param alfa color type
	 * @param beta color type
	 * @return the mixture, diluted by fraction
	 */
	static private int blendColor(int alfa, int beta, int fraction) {
		// fraction runs 0..255; the top byte of each color is dropped. Example: white and black at
		// 128 give 128 per channel, 0x808080.
		int amount = 255 - fraction;
		int red = fraction * ((alfa >>> 16) & 0xff) / 255 +
			amount * ((beta >>> 16) & 0xff) / 255;
		int green = fraction * ((alfa >>> 8) & 0xff) / 255 +
			amount * ((beta >>> 8) & 0xff) / 255;
		int blue = fraction * (alfa & 0xff) / 255 +
			amount * (beta & 0xff) / 255;
		return (((red << 8) | green) << 8) | blue;
	}
	/**
	 * Mixes two colors depending on the distance from the edges.
	 * @param y text y coordinate
	 * @param height text height
	 * @param top where to start the fade
	 * @param bottom where to end the fade
	 * @param fadePixels how many pixels is the gradient spilled over
	 * @param alfa color to mix
	 * @param beta color to mix
	 * @return the mixed color
	 */
	static private int fadeColor(int y, int height, int top, int bottom,
	int fadePixels, int alfa, int beta) {
		// distance from both ends
		int distance = Math.min(y + height - top, -(y - bottom));
		// distance is how far the line is inside the nearer edge. Example: top 0, bottom 100,
		// height 10, y 5 gives min(15, 95) = 15, so fraction 15 * 255 / 30 = 127.
		if (distance <= 0)
			// outside the range, just return the beta color
			return beta;
		else if (distance >= fadePixels)
			// well inside the range, just return alfa
		    return alfa;
		else // somewhere in between: get a ratio
			return blendColor(alfa, beta, distance * 0xff / fadePixels);
	}
	/**
	 * Moves end back to the last space before it until the text fits. A word wider than width
	 * stays whole and the result can still overflow; the space at end is not part of the line.
	 */
	private int fitLength(String str, int from, int to, int width, Font font) {
		int end = to;
		while (font.substringWidth(str, from, end - from) > width) {
			// for now, only split at whitespace
			int split = str.lastIndexOf(' ', end - 1);
			if (split > from) {
				// splitting at last occurrence possible
				end = split;
			} else break; // no more split points
		}
		return end;
	}
	/**
	 * Returns the number of lines required to split the specified string
	 * according to the font size and wrapping width.
	 * @param data the text to wrap
	 * @param font font index
	 * @param width maximal width of a line
	 * @return number of lines
	 */
	private int countLines(String data, int font, int width) {
		// This must follow the same steps as wrapLines, which sizes its array from it. length is
		// the index of the last separator used, starting at -1.
		int wrapped = 0;
		int length = -1;
		do {
			int hardWrap = data.indexOf('\n', length + 1);
			if (hardWrap == -1) hardWrap = data.length();
			int next;
			while ((next = fitLength(data, length + 1,
					hardWrap, width, this.font)) < hardWrap) {
				// wrap the token into a number of lines
				length = next;
				++wrapped;
			}
			length = hardWrap;
			// An empty string gives one empty line, and a trailing newline adds an empty line:
			// "ab\n" gives 2.
			++wrapped;
		} while (length < data.length());
		return wrapped;
	}
	/**
	 * Makes a list of all lines of a wrapped text.
	 * @param data the text to wrap
	 * @param font font index
	 * @param width maximal width of a line
	 * @return array of wrapped lines
	 */
	public final String[] wrapLines(String data, int font, int width) {
		// now split as necessary
		String[] lines = new String[countLines(data, font, width)];
		int wrapped = 0;
		int length = -1;
		int hardWrap;
		do {
			hardWrap = data.indexOf('\n', length + 1);
			if (hardWrap == -1) hardWrap = data.length();
			int next;
			while ((next = fitLength(data, length + 1,
					hardWrap, width, this.font)) < hardWrap) {
				// wrap the token into a number of lines
				lines[wrapped++] = data.substring(length + 1, next);
				length = next;
			}
			// end of hard-wrapped lines, must add the rest
			lines[wrapped++] = data.substring(length + 1, hardWrap);
			length = hardWrap;
		} while (length < data.length());
		return lines;
	}
	/**
	 * Shows an error dialog.
	 * @param message the error message
	 */
	public static final void showError(String message) {
		// Alert.FOREVER keeps the alert until it is dismissed; it then returns to the display that
		// was current.
		Alert alert = new Alert(null, message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(Maya.instance).setCurrent(alert,
			Display.getDisplay(Maya.instance).getCurrent());
		// wait while the alert is shown
		try {
			// Blocks the calling thread for 10 seconds.
			Thread.sleep(10000);
		} catch(InterruptedException e) {
		}
	}
	public final void commandAction(Command command,
	Displayable displayable) {
		// A soft key command is sent as a press followed by a release, so it shows in keysPressed
		// on the next update.
		if (command == leftCommand) {
			keyPressed(-6);
			keyReleased(-6);
		} else if (command == rightCommand) {
			keyPressed(-7);
			keyReleased(-7);
		}
	}
}
