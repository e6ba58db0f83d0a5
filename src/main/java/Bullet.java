import javax.microedition.lcdui.Image;

/**
 * A creature of the level, or a shot that the creatures fire.
 * Kind and type come from the items data of the level; the type selects
 * the image and makes the creature tougher.
 */
public final class Bullet extends Sprite {
	/**
	 * The sprites of the kinds in game.pak, one image a type: kind 0 flies
	 * in waves, kind 1 sits and fires, kind 6 is the shot.
	 */
	private static final String[] KIND_SPRITES = {
		"bird.s", "plant.s", null, null, null, null, "spit.s"
	};
	/**
	 * The kind of this bullet.
	 */
	public byte kind = 0;
	/**
	 * 0 waiting for the view, 1 in play, 3 destroyed.
	 */
	public int state = 0;
	/**
	 * Speed in pixels a tick.
	 */
	private int speed = 1;
	/**
	 * Hit points left.
	 */
	private int hitPoints = 0;
	/**
	 * Ticks spent in play.
	 */
	private int ticks = 0;
	/**
	 * Only create makes bullets, so kind and type are always set from the frames table.
	 */
	private Bullet(Object[] data) {
		super(data);
	}
	/**
	 * @return sprite data of the loaded game.pak, indexed [kind][type]
	 */
	public static final Object[][][] loadFrames() {
		// Kinds without a sprite name keep a null row. Every type of a kind shares the one sprite
		// data, and the type then picks the image through getFrame.
		GameData data = GameData.getInstance();
		Object[][][] frames = new Object[KIND_SPRITES.length][][];
		for (int kind = 0; kind < frames.length; ++kind) {
			if (KIND_SPRITES[kind] != null) {
				Object[] sprite = data.getSprite(KIND_SPRITES[kind]);
				// A kind has as many types as its sprite has images.
				frames[kind] = new Object[((Image[]) sprite[0]).length][];
				for (int type = 0; type < frames[kind].length; ++type)
					frames[kind][type] = sprite;
			}
		}
		return frames;
	}
	/**
	 * @return a new bullet of the kind and type
	 */
	public static final Bullet create(byte kind, byte type, Object[][][] frames) {
		Bullet bullet = new Bullet(frames[kind][type]);
		bullet.kind = kind;
		bullet.type = type;
		return bullet;
	}
	/**
	 * @return index of the first bullet in play from index from that
	 * s touches, or -1
	 */
	public static final int find(Bullet[] list, int from, Sprite s) {
		for (int i = from; i < list.length; ++i) {
			if (list[i].active && (list[i].state != 3) && s.touches(list[i]))
				return i;
		}
		return -1;
	}
	/**
	 * @param n speed in pixels a tick
	 */
	public final void setSpeed(int n) {
		speed = n;
	}
	/**
	 * Waits at the start of the level, with full hit points.
	 */
	public final void reset() {
		super.reset();
		active = true;
		state = 0;
		// Tougher with kind and type: a kind 0, type 0 bird takes 1 hit, and a kind 1, type 0
		// plant takes 2.
		hitPoints = kind + type + 1;
		ticks = 0;
	}
	/**
	 * Does what the kind does, once the view has reached it; ends on
	 * leaving the view.
	 */
	public final void update() {
		if (!active) return;
		GameCanvas canvas = GameCanvas.getInstance();
		if (state == 0) {
			// Stays waiting, with ticks not counted, until its left edge is inside the view width.
			if (canvas.toViewX(x) >= canvas.viewWidth) return;
			state = 1;
		}
		++ticks;
		if (kind == 0) {
			speedX = -GameCanvas.pixelToFixed(speed);
			// Ticks 1 to 15 move by +192 a tick and 16 to 31 by -192, a wave of 32 ticks.
			speedY = ((ticks / 16) % 2 == 0) ? 192 : -192;
		} else if ((kind == 1) && (ticks % 30 == 0)) {
			GameScreen.getInstance().fireEnemyShot(x, y);
		}
		move();
		int px = canvas.toViewX(x);
		int py = canvas.toViewY(y);
		// Leaving the view on any side takes it out of play for good. A waiting creature is never
		// checked here, as it returned above.
		if ((px + getWidth() <= canvas.viewX) || (px >= canvas.viewWidth) ||
				(py + getHeight() <= canvas.viewY) || (py >= canvas.viewHeight))
			active = false;
	}
	/**
	 * Starts a shot from x, y towards the player.
	 */
	public final void fire(int x, int y) {
		this.x = x;
		this.y = y;
		Paddle player = GameScreen.getInstance().player;
		int dx = player.x - x;
		int dy = player.y - y;
		// Dividing by the sum of |dx| and |dy| keeps |speedX| + |speedY| at about the speed. With
		// dx 30 and dy -10 the distance is 40, so x gets 3/4 of it and y gets -1/4. Zero is raised
		// to 1 so that a shot starting on the player does not divide by zero.
		int distance = Math.abs(dx) + Math.abs(dy);
		if (distance == 0) distance = 1;
		speedX = dx * GameCanvas.pixelToFixed(speed) / distance;
		speedY = dy * GameCanvas.pixelToFixed(speed) / distance;
		// A shot skips the wait for the view.
		state = 1;
		active = true;
	}
	/**
	 * @return whether the shot is in flight
	 */
	public final boolean isFiring() {
		return active;
	}
	/**
	 * Takes a hit; destroyed when no hit points are left.
	 */
	public final void applyHit(int attack) {
		hitPoints -= attack;
		// An attack larger than the hit points left also destroys it, and state 3 keeps it out of
		// find.
		if (hitPoints <= 0) {
			state = 3;
			active = false;
		}
	}
	/**
	 * @return points for destroying it
	 */
	public final int getScore() {
		// Ten times the starting hit points: 10 for the bird, 20 for the plant.
		return (kind + type + 1) * 10;
	}
	/**
	 * @return damage to the player on contact; a shot is spent by it
	 */
	public final int getDamage() {
		// Creatures stay in play after contact, while a shot hits only once.
		if (kind != 6) return 2;
		active = false;
		return 1;
	}
}
