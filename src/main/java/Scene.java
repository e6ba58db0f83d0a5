import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A set of sprites over a background color, such as the jungle
 * shown behind the menus.
 */
public final class Scene extends BaseScreen {
	/**
	 * The sprites of the scene.
	 */
	public Vector sprites = new Vector();
	/**
	 * Color filling the view behind the sprites.
	 */
	public int backgroundColor = 0xffffff;
	/**
	 * Moves the active sprites.
	 */
	public final void update() {
		for (int i = 0; i < sprites.size(); ++i) {
			Sprite sprite = (Sprite) sprites.elementAt(i);
			if (sprite.active) sprite.move();
		}
	}
	/**
	 * Fills the view, then draws the sprites, the highest depth first.
	 */
	public final void paint(Graphics graphics) {
		GameCanvas canvas = GameCanvas.getInstance();
		graphics.setColor(backgroundColor);
		graphics.fillRect(canvas.viewport[0], canvas.viewport[1],
			canvas.viewport[2], canvas.viewport[3]);
		Sprite[] order = new Sprite[sprites.size()];
		sprites.copyInto(order);
		for (int i = 1; i < order.length; ++i) {
			Sprite sprite = order[i];
			int j = i;
			for (; (j > 0) && (order[j - 1].depth < sprite.depth); --j)
				order[j] = order[j - 1];
			order[j] = sprite;
		}
		for (int i = 0; i < order.length; ++i)
			order[i].paint(graphics);
	}
	public final int getBackgroundColor() {
		return backgroundColor;
	}
}
