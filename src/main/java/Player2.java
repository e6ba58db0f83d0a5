/**
 * A shot of the player: flies right, straight or at a slant, until it
 * hits a creature, a solid tile or the edge of the view.
 */
public final class Player2 extends Sprite {
	/**
	 * Initializes a new instance with its images from game.pak.
	 */
	public Player2(GameData data) {
		super(data.getSprite("shot.s"));
	}
	/**
	 * Starts a shot from x, y.
	 * @param dir 0 or 3 straight ahead, 2 up-right, 4 down-right
	 */
	public final void launch(int x, int y, int dir) {
		this.x = x;
		// Centres the shot on y, which the player passes as its own middle.
		this.y = y - GameCanvas.pixelToFixed(getHeight() / 2);
		// Three times the player's scroll of 512, so shots pull ahead. Any dir other than 2 or 4
		// flies straight.
		speedX = 1536;
		speedY = (dir == 2) ? -384 : ((dir == 4) ? 384 : 0);
		active = true;
	}
	/**
	 * Flies; ends at a solid tile or the edge of the view.
	 */
	public final void update() {
		if (!active) return;
		move();
		// A true result from clampToGrid ends the shot.
		if (GameScreen.getInstance().clampToGrid(this)) active = false;
	}
	/**
	 * @return whether the shot is in flight, able to hit
	 */
	public final boolean isReady() {
		return active;
	}
	/**
	 * @return index of the first item in play that the shot touches, or -1
	 */
	public final int findTarget(Bullet[] items, int from) {
		return Bullet.find(items, from, this);
	}
	/**
	 * @return damage done by the hit, which spends the shot
	 */
	public final int getAttack() {
		// Spends the shot as a side effect, so call it once per hit.
		active = false;
		return 1;
	}
}
