/**
 * The player: flies through the level with the scroll, steered by the
 * direction keys, and fires at the creatures.
 */
public final class Paddle extends Sprite {
	/**
	 * Steering speed, in fixed point units a tick.
	 */
	private static final int SPEED = 512;
	/**
	 * Energy, 8 at most; a life is lost when none is left.
	 */
	public int energy = 8;
	/**
	 * Lives left; takeDamage can bring this to 0.
	 */
	public int lives = 3;
	/**
	 * Triple shots left.
	 */
	public int bombs = 3;
	/**
	 * Whether the keys steer the player.
	 */
	private boolean controlled = false;
	/**
	 * Ticks left of blinking after a hit.
	 */
	private int hitTimer = 0;
	/**
	 * Initializes a new instance with its images from game.pak.
	 */
	public Paddle(GameData data) {
		super(data.getSprite("player.s"));
	}
	/**
	 * Prepares a new game.
	 */
	public final void reset() {
		super.reset();
		lives = 3;
		energy = 8;
		bombs = 3;
	}
	/**
	 * Places the player at the start of a level and starts its music.
	 */
	public final void spawn() {
		GameCanvas canvas = GameCanvas.getInstance();
		// 8 pixels in from the left of the view, centred on the view's middle.
		x = canvas.toFixedX(canvas.viewX + 8);
		y = canvas.toFixedY(canvas.centerY - getHeight() / 2);
		active = true;
		visible = true;
		controlled = true;
		hitTimer = 0;
		GameScreen.getInstance().playTrack(0, -1);
	}
	/**
	 * Moves with the scroll and the held keys, and fires.
	 */
	public final void update() {
		if (!active) return;
		// Moves with the scroll every tick, even after stop, before any steering.
		x += 512;
		if (hitTimer > 0) --hitTimer;
		// Hidden two ticks of every four while the timer runs, and visible again at 0.
		visible = (hitTimer / 2) % 2 == 0;
		// Without control there is no steering, firing or clamping.
		if (!controlled) return;
		GameCanvas canvas = GameCanvas.getInstance();
		int keys = canvas.keysHeld;
		// Cleared each tick, so the player stops when the keys are let go.
		speedX = 0;
		speedY = 0;
		// A diagonal bit sets both axes. With opposite keys held, the later line wins: right over
		// left, down over up.
		if ((keys & (4 | 2048 | 4096)) != 0) speedX = -SPEED;
		if ((keys & (32 | 8192 | 16384)) != 0) speedX = SPEED;
		if ((keys & (2 | 2048 | 8192)) != 0) speedY = -SPEED;
		if ((keys & (64 | 4096 | 16384)) != 0) speedY = SPEED;
		move();
		GameScreen game = GameScreen.getInstance();
		// keysPressed, not keysHeld, so a press fires only once.
		if ((canvas.keysPressed & 256) != 0) {
			int shotX = x + GameCanvas.pixelToFixed(getWidth());
			int shotY = y + GameCanvas.pixelToFixed(getHeight() / 2);
			// spawnTriple is only tried with bombs left, and a bomb is spent only when it returns
			// true; otherwise a single shot goes.
			if ((bombs > 0) && game.spawnTriple(shotX, shotY)) --bombs;
			else game.spawnShot(shotX, shotY);
		}
		game.clampToGrid(this);
	}
	/**
	 * @return whether the player is blinking after a hit
	 */
	public final boolean isBusy() {
		return hitTimer > 0;
	}
	/**
	 * Loses energy, and a life when none is left.
	 */
	public final void takeDamage(int n) {
		energy -= n;
		// Each hit blinks for 20 ticks, and losing a life refills energy and blinks for 40. Lives
		// are not checked here and may reach 0.
		hitTimer = 20;
		if (energy <= 0) {
			--lives;
			energy = 8;
			hitTimer = 40;
			GameScreen.getInstance().playTrack(1, 1);
		}
	}
	/**
	 * @return index of the first bullet in play from index from that
	 * touches the player, or -1
	 */
	public final int findTouching(Bullet[] list, int from) {
		return Bullet.find(list, from, this);
	}
	/**
	 * @return whether the active sprite s touches the player
	 */
	public final boolean collect(Sprite s) {
		return s.active && touches(s);
	}
	/**
	 * Ends the level: the keys no longer steer the player.
	 */
	public final void stop() {
		controlled = false;
		// The player stays active and keeps moving with the scroll.
		GameScreen.getInstance().playTrack(3, 1);
	}
}
