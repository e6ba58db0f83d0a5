/*
 * Runs the side-scrolling play screen. A single shared instance loads common assets once, then
 * loads each level from its own pak. On every tick, update scrolls the map, moves the player,
 * items, shots, fruits and the power-up, resolves hits and damage, and drives the level-complete
 * bonus count or the game-over countdown. Levels advance from update itself: level 0 triggers
 * loading level 1, and continueRequested triggers the next one, up to level 8. load must run
 * before enter, because resetScore needs the player that loadAssets creates.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    public static final int[] buffer = new int[4];
    /**
     * Counts update calls since the level was reset; endTick and messageEnd are compared against
     * it.
     */
    public int elapsedTicks = 0;
    /**
     * Set from outside to open the pause dialog on the next update, the same as key bit 1024.
     */
    public boolean exitRequested = false;
    /**
     * While true, update returns right after any pending level load, and paint skips the HUD so
     * the dialog is drawn over the playfield alone.
     */
    public boolean dialogOpen = false;
    /**
     * Cleared while assets or a level are loading, so paint draws nothing until loadLevel has
     * finished.
     */
    public boolean active = false;
    public int score = 0;
    public int bonus = 0;
    public int fruitsEaten = 0;
    /**
     * Guards the shared game pak load, so repeated calls to load only re-check music.
     */
    private boolean loaded = false;
    private int level = 0;
    /**
     * Deadline tick for the results screen or the game-over screen; -1 means normal play.
     */
    private int endTick = 0;
    /**
     * Becomes true once scrolling has passed the grid width; update then waits for the player to
     * move past that width.
     */
    private boolean levelDone = false;
    private boolean continueRequested = false;
    private boolean levelCompleteShown = false;
    /**
     * Makes sure the extra 10-point bonus after the fruit count is given only once per level.
     */
    private boolean bonusAwarded = false;
    private String message = null;
    private String scoreText = null;
    private String bonusText = null;
    private String continueText = null;
    /**
     * Tick after which message is cleared; -1 keeps the message until it is replaced.
     */
    private int messageEnd = 0;
    public Paddle player = null;
    /**
     * Six player shots: slots 0 to 2 belong to spawnTriple, and slots 3 to 5 to spawnShot.
     */
    private Player2[] shots = null;
    private Bullet[] enemyShots = null;
    private Sprite fruitCounter = null;
    private Sprite powerUpIcon = null;
    private Object[] backgroundFrames = null;
    private Object[] tileFrames = null;
    /**
     * Raw item records of the current level: a 2-byte count, then 6 bytes per item (two creation
     * bytes, an x short and a y short).
     */
    private byte[] itemData = null;
    private Object[][][] spriteSets = null;
    private Bullet[] items = null;
    private Sprite[] fruits = null;
    private Sprite powerUp = null;
    private Sprite background = null;
    private GridSprite grid = null;
    /**
     * Horizontal scroll offset in the units pixelToFixed returns; update also uses it to place the
     * camera.
     */
    private int scrollX = 0;
    /**
     * Indexed by playTrack: 0 jungle, 1 die, 2 game_over, 3 end_level. It is null when sound is
     * off or when any track failed to load.
     */
    private MidiPlayer[] music = null;
    private Random random = new Random();
    private static GameScreen instance = null;

    /**
     * Creates the instance on first use and reuses it afterwards. Assets are loaded before
     * resetScore, because resetScore calls into the player created there.
     */
    public static final GameScreen load(Object[] backgroundFrames, Object[] tileFrames) throws IOException {
        if (instance == null) {
            instance = new GameScreen();
        }

        instance.loadAssets(backgroundFrames, tileFrames);
        instance.resetScore();

        return instance;
    }

    public static final GameScreen getInstance() {
        return instance;
    }

    /**
     * stop also clears the static instance, so the next load builds a fresh GameScreen and loads
     * the shared pak again.
     */
    public static final void releaseInstance() {
        if (instance != null) {
            instance.stop();
        }

    }

    public final void stop() {
        this.active = false;
        if (this.running) {
            this.running = false;

            // Spins until the inherited finished flag turns true, so the loop running this screen
            // must set that flag once it sees running go false.
            while (!this.finished) {
                Thread.yield();
            }
        }

        instance = null;
    }

    public final void pause() {
        this.running = false;
    }

    /**
     * Setting level to 0 makes the next update load level 1. addScore(0) only rebuilds scoreText.
     */
    public final void resetScore() {
        this.level = 0;
        this.score = 0;
        this.addScore(0);
        this.fruitsEaten = 0;
        this.player.reset();
    }

    public final void resetLevel() {
        this.elapsedTicks = 0;
        this.scrollX = 0;
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.cameraY = 0;
        canvas.cameraX = 0;
        // -1 puts update into normal play mode.
        this.endTick = -1;
        this.levelDone = false;
        this.continueRequested = false;
        this.levelCompleteShown = false;
        this.bonusAwarded = false;
        this.bonus = 0;
        // Adding 0 only rebuilds bonusText for the new level.
        this.addBonus(0);
        this.background.reset();
        this.background.scrolling = true;
        this.background.active = true;
        this.grid.reset();
        this.grid.active = true;
        this.message = GameData.getInstance().localize("Level") + " " + this.level;
        // The level banner is cleared once elapsedTicks passes 20.
        this.messageEnd = 20;
        this.player.spawn();

        for(int i = 0; i < this.shots.length; ++i) {
            this.shots[i].reset();
        }

        for(int i = 0; i < this.items.length; ++i) {
            this.items[i].reset();
            // Record i starts at byte 2 + 6i, so its x short sits at 4 + 6i and its y short at 6 +
            // 6i. Both values pass through pixelToFixed and are then scaled by 35/55 and 26/42;
            // for example, a stored x of 110 becomes pixelToFixed(110) * 35 / 55.
            this.items[i].x = GameCanvas.pixelToFixed(GameData.readShort(this.itemData, 4 + i * 6)) * 35 / 55;
            this.items[i].y = GameCanvas.pixelToFixed(GameData.readShort(this.itemData, 6 + i * 6)) * 26 / 42;
        }

        for(int i = 0; i < this.fruits.length; ++i) {
            this.fruits[i].reset();
        }

        this.powerUp.reset();
    }

    public final int getBackgroundColor() {
        return 0xffffff;
    }

    /**
     * Only the first call loads game.pak and builds the player, shots, enemy shots, fruits and
     * power-up sprites. Every call stores the frame arrays that loadLevel uses later and
     * re-decides music from option 1.
     */
    public final void loadAssets(Object[] backgroundFrames, Object[] tileFrames) throws IOException {
        this.active = false;
        this.backgroundFrames = backgroundFrames;
        this.tileFrames = tileFrames;
        GameData data = GameData.getInstance();
        if (!this.loaded) {
            GameCanvas canvas = GameCanvas.getInstance();
            canvas.showProgress(-1, GameData.getInstance().localize("Please Wait..."), true);
            // clearCache is called at the end of this block, after every sprite has been built
            // from the loaded data.
            data.load("/res/game.pak", true);
            this.spriteSets = Bullet.loadFrames();
            this.player = new Paddle(data);
            this.shots = new Player2[6];

            for(int i = 0; i < this.shots.length; ++i) {
                this.shots[i] = new Player2(data);
            }

            this.enemyShots = new Bullet[3];

            for(int i = 0; i < this.enemyShots.length; ++i) {
                // Three pooled enemy shots of kind 6 at speed 4, which fireEnemyShot reuses.
                this.enemyShots[i] = Bullet.create((byte)6, (byte)0, this.spriteSets);
                this.enemyShots[i].setSpeed(4);
            }

            this.fruits = new Sprite[3];
            Object[] fruitData = data.getSprite("fruits.s");

            for(int i = 0; i < 3; ++i) {
                this.fruits[i] = new Sprite(fruitData);
            }

            this.powerUp = new Sprite(data.getSprite("power-ups.s"));
            this.fruitCounter = new Sprite(data.getSprite("fruit-counter.s"));
            this.powerUpIcon = new Sprite(data.getSprite("power-ups.s"));
            // Type 3 is the power-up type that adds a bomb, and this copy is drawn once per bomb
            // on the HUD.
            this.powerUpIcon.type = 3;
            this.loaded = true;
            data.clearCache();
            canvas.setProgress(-1, true);
        }

        // Option 1 is the sound setting stored by IntroScreen; when it is off, music is dropped
        // and playTrack does nothing.
        if (data.hasOption(1)) {
            if (this.music == null) {
                try {
                    this.music = new MidiPlayer[4];
                    this.music[0] = new MidiPlayer("jungle");
                    this.music[1] = new MidiPlayer("die");
                    this.music[2] = new MidiPlayer("game_over");
                    this.music[3] = new MidiPlayer("end_level");
                }
                catch (IOException e) {
                    // If any track fails to load, all music is disabled rather than keeping a
                    // partly filled array.
                    this.music = null;
                }
            }
        } else {
            this.music = null;
        }

    }

    /**
     * Drops the references to the previous level and runs the collector before the next level pak
     * is loaded, so the old objects can be freed first.
     */
    private void loadLevel(int level) throws IOException {
        this.active = false;
        this.clearLevel();
        System.gc();
        this.level = level;
        GameData data = GameData.getInstance();
        data.load("/res/level" + level + ".pak", false);
        byte[] gridData = data.getData("level");
        this.itemData = data.getData("items");
        data.clearCache();
        this.background = new Sprite(this.backgroundFrames);
        this.grid = new GridSprite(this.tileFrames, gridData);
        // For example, a count of 3 means 2 + 3 * 6 = 20 bytes are read, and the records occupy
        // bytes 2 to 19.
        int itemCount = GameData.readShort(this.itemData, 0);
        this.items = new Bullet[itemCount];

        // each item record is 6 bytes, starting after the 2-byte count
        for(int i = 2; i < 2 + itemCount * 6; i += 6) {
            this.items[(i - 2) / 6] = Bullet.create(this.itemData[i], this.itemData[i + 1], this.spriteSets);
        }

        // resetLevel touches the background, grid and items, so it must run after they are built;
        // active is set only once everything is ready.
        this.resetLevel();
        this.active = true;
    }

    private void clearLevel() {
        this.active = false;
        this.itemData = null;
        this.background = null;
        this.grid = null;
        this.items = null;
    }

    public final void enter() throws IOException {
        this.resetScore();
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.runScreen(this);
        this.running = false;
    }

    private void handlePause() {
        GameCanvas canvas = GameCanvas.getInstance();
        int keys = canvas.keysPressed;
        // Opens the pause dialog when exitRequested was set or when key bit 1024 was pressed.
        if (this.exitRequested || (keys & 1024) != 0) {
            this.exitRequested = false;
            this.dialogOpen = true;
            ChoiceDialog dialog = new ChoiceDialog();
            dialog.overlay = this;
            String[] options = new String[]{GameData.getInstance().localize("Exit"), null, GameData.getInstance().localize("Resume")};
            dialog.showMessage(GameData.getInstance().localize("Paused"), options, canvas.centerX, canvas.centerY, 0, 0);
            String choice = dialog.runDialog();
            // Compares by reference with the first option, so it matches only when the dialog
            // returns that same String object. Choosing Exit zeroes the score and stops the loop
            // through pause.
            if (choice == options[0]) {
                this.score = 0;
                this.pause();
            }

            this.dialogOpen = false;
        }

    }

    /**
     * Pushes a sprite out of solid tiles, then clamps its box to the view. It returns true if
     * either step moved the sprite or found an overlap.
     */
    public final boolean clampToGrid(Sprite sprite) {
        GameCanvas canvas = GameCanvas.getInstance();
        int oldX = sprite.x;
        // The left limit lies one sprite width left of the view, so the grid may push a sprite
        // partly off the left edge.
        boolean clamped = this.grid.resolveCollisions(sprite, GameCanvas.pixelToFixed(canvas.viewX - sprite.getWidth()), GameCanvas.pixelToFixed(canvas.viewY), GameCanvas.pixelToFixed(canvas.viewWidth), GameCanvas.pixelToFixed(canvas.viewHeight));
        int[] box = sprite.getBox(sprite.getFrame());
        int left = box[0] + canvas.toViewX(sprite.x);
        int top = box[1] + canvas.toViewY(sprite.y);
        int right = left + box[2];
        int bottom = top + box[3];
        // The left clamp applies only when the tile push did not move the sprite left, so a sprite
        // shoved leftward can leave the view. The right clamp runs afterwards, so it wins when the
        // box is wider than the view.
        if (oldX <= sprite.x && left < canvas.viewX) {
            sprite.x = canvas.toFixedX(canvas.viewX - box[0]);
            clamped = true;
        }

        if (right > canvas.viewWidth) {
            sprite.x = canvas.toFixedX(canvas.viewWidth - box[0] - box[2]);
            clamped = true;
        }

        if (top < canvas.viewY) {
            sprite.y = canvas.toFixedY(canvas.viewY - box[1]);
            clamped = true;
        }

        if (bottom > canvas.viewHeight) {
            sprite.y = canvas.toFixedY(canvas.viewHeight - box[1] - box[3]);
            clamped = true;
        }

        return clamped;
    }

    /**
     * One game tick, in this order: load a pending level, handle pause, update entities, resolve
     * shots against items, apply damage and pickups, spawn fruit, then advance scrolling or the
     * end-of-level countdown.
     */
    public final void update() {
        if (this.continueRequested || this.level == 0) {
            // Level 8 is the last one, so continuing after it ends the game instead. A failed
            // level load also leads to game over and stops the loop.
            if (this.level != 8) {
                try {
                    this.loadLevel(++this.level);
                } catch (IOException e) {
                    this.gameOver();
                    this.pause();
                    return;
                }
            } else {
                this.gameOver();
            }
        }

        // Skips the rest of the tick while the pause dialog is up.
        if (this.dialogOpen) return;
        this.handlePause();
        ++this.elapsedTicks;
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.cameraY = 0;
        // The camera follows scrollX, converted back to pixels.
        canvas.cameraX = GameCanvas.fixedToPixel(this.scrollX);
        this.player.update();

        int index;
        int target;
        for (index = 0; index < this.items.length; ++index) {
            this.items[index].update();
        }

        for (index = 0; index < this.enemyShots.length; ++index) {
            this.enemyShots[index].update();
        }

        for (index = 0; index < this.shots.length; ++index) {
            this.shots[index].update();
            // Each ready shot hits at most one item, the first match found from index 0. An item
            // that reaches state 3 awards its score and may drop a power-up, but only if none is
            // already active.
            if (this.shots[index].isReady()) {
                target = this.shots[index].findTarget(this.items, 0);
                if (target >= 0) {
                    int attack = this.shots[index].getAttack();
                    this.items[target].applyHit(attack);
                    if (this.items[target].state == 3) {
                        this.addScore(this.items[target].getScore());
                        if (!this.powerUp.active) {
                            // random drop table; most rolls drop nothing
                            int powerUpType = -1;
                            // nextInt() % 50 ranges from -49 to 49, and only remainders 1 to 9
                            // drop anything: 1 gives type 2 (a life), 2 and 3 give type 1 (full
                            // energy), 4 and 5 give type 3 (a bomb), and 6 to 9 give type 0 (+2
                            // energy).
                            switch (this.random.nextInt() % 50) {
                                case 1:
                                    powerUpType = 2;
                                    break;
                                case 2:
                                case 3:
                                    powerUpType = 1;
                                    break;
                                case 4:
                                case 5:
                                    powerUpType = 3;
                                    break;
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                    powerUpType = 0;
                            }

                            // The power-up appears at the position of the destroyed item.
                            if (powerUpType != -1) {
                                this.powerUp.type = (byte)powerUpType;
                                this.powerUp.active = true;
                                this.powerUp.x = this.items[target].x;
                                this.powerUp.y = this.items[target].y;
                            }
                        }
                    }
                }
            }
        }

        // No damage is taken while the player reports busy or after the level has scrolled to its
        // end. Otherwise an enemy shot and an item can both hurt the player in the same tick.
        if (!this.player.isBusy() && !this.levelDone) {
            index = this.player.findTouching(this.enemyShots, 0);
            if (index >= 0) {
                this.player.takeDamage(this.enemyShots[index].getDamage());
            }

            target = this.player.findTouching(this.items, 0);
            if (target >= 0) {
                this.player.takeDamage(this.items[target].getDamage());
            }
        }

        if (this.powerUp.active) {
            // A power-up whose tick returns false disappears; one the player collects applies its
            // effect and is removed.
            if (!this.powerUp.tick()) {
                this.powerUp.active = false;
            } else if (this.player.collect(this.powerUp)) {
                switch (this.powerUp.type) {
                    case 0:
                        // Adds 2 energy capped at 8; for example, 7 becomes 8, not 9.
                        this.player.energy += 2;
                        if (this.player.energy > 8) {
                            this.player.energy = 8;
                        }
                        break;
                    case 1:
                        this.player.energy = 8;
                        break;
                    case 2:
                        ++this.player.lives;
                        break;
                    case 3:
                        ++this.player.bombs;
                }

                this.powerUp.active = false;
            }
        }

        // Holds the last inactive fruit found, so at most one fruit is spawned per tick.
        Sprite freeFruit = null;

        int i;
        for(i = 0; i < this.fruits.length; ++i) {
            if (this.fruits[i].active) {
                if (!this.fruits[i].tick()) {
                    this.fruits[i].active = false;
                } else if (this.player.collect(this.fruits[i])) {
                    ++this.fruitsEaten;
                    this.fruits[i].active = false;
                }
            } else {
                freeFruit = this.fruits[i];
            }
        }

        // A remainder of 1 out of -19 to 19 happens on about one tick in 40.
        if (freeFruit != null && this.random.nextInt() % 20 == 1) {
            freeFruit.active = true;
            // The remainder lies between -3 and 3, so negating negative values gives a type from 0
            // to 3.
            freeFruit.type = (byte)(this.random.nextInt() % 4);
            if (freeFruit.type < 0) {
                freeFruit.type = (byte)(freeFruit.type * -1);
            }

            // A new fruit starts at the right edge of the view, at a random height between 0 and
            // the view height minus its own height, folded to a positive value the same way.
            freeFruit.x = canvas.toFixedX(canvas.viewWidth);
            freeFruit.y = this.random.nextInt() % canvas.toFixedY(canvas.viewHeight - canvas.viewY - freeFruit.getHeight());
            if (freeFruit.y < 0) {
                freeFruit.y = freeFruit.y * -1;
            }
        }

        // An endTick below 0 means normal play; otherwise the tick counts down the results screen
        // or the game-over screen.
        if (this.endTick < 0) {
            if (!this.levelDone) {
                // The grid advances by 512 per tick and the background by half that, 256.
                this.scrollX += 512;
                this.grid.move();
                this.background.move();
                this.background.x += 256;
                // Once scrollX passes the grid width, scrolling stops, damage is switched off and
                // update waits for the player to cross that width.
                if (this.scrollX > GameCanvas.pixelToFixed(this.grid.getWidth())) {
                    this.levelDone = true;
                    this.player.stop();
                }
            } else if (this.player.x > GameCanvas.pixelToFixed(this.grid.getWidth()) && !this.levelCompleteShown) {
                // Allows 100 ticks for the results screen; messageEnd -1 keeps the message shown.
                this.endTick = this.elapsedTicks + 100;
                this.levelCompleteShown = true;
                this.continueText = GameData.getInstance().localize("Continue");
                this.messageEnd = -1;
                if (this.level != 8) {
                    this.message = GameData.getInstance().localize("Level Complete");
                } else {
                    this.message = GameData.getInstance().localize("Game Complete");
                }
            }

            // Checked on each normal-play tick. gameOver sets endTick, so this branch is not
            // entered again.
            if (this.player.lives < 1) {
                this.gameOver();
            }
        } else if (this.elapsedTicks > this.endTick) {
            // When the deadline passes after a completed level, the next update loads the next
            // level; after game over, the loop stops instead.
            if (this.levelCompleteShown) {
                this.continueRequested = true;
            } else {
                this.pause();
            }
        } else if (this.levelCompleteShown) {
            int keys = canvas.keysPressed;
            // Key bit 512 turns all remaining fruit into 10 points each at once and leaves 5 ticks
            // before continuing.
            if ((keys & 512) != 0) {
                this.endTick = this.elapsedTicks + 5;
                this.addBonus(this.fruitsEaten * 10);
                this.fruitsEaten = 0;
                this.bonusAwarded = true;
            } else if ((this.endTick - this.elapsedTicks) % 5 == 0) {
                // Every fifth tick, one fruit becomes 10 bonus points and the deadline moves back
                // 5 ticks, so the countdown holds while fruit is being counted. For example, with
                // 3 fruits, one fruit is converted at each of the next three steps, then the extra
                // 10 is added, and about 100 ticks later play continues.
                if (this.fruitsEaten > 0) {
                    --this.fruitsEaten;
                    this.addBonus(10);
                    this.endTick += 5;
                } else if (!this.bonusAwarded) {
                    this.addBonus(10);
                    this.bonusAwarded = true;
                    this.endTick += 5;
                }
            }
        }

        // Only positive messageEnd values expire; -1 keeps the message on screen.
        if (this.messageEnd > 0 && this.elapsedTicks > this.messageEnd) {
            this.message = null;
            this.messageEnd = -1;
        }

    }

    /**
     * Draws the fruit icon, then the count 3 pixels to its right and 5 pixels lower.
     */
    private void drawFruitCounter(Graphics g, int x, int y) {
        this.fruitCounter.paint(g, x, y);
        x += this.fruitCounter.getWidth() + 3;
        y += 5;
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.drawLabel(g, 3, String.valueOf(this.fruitsEaten), x, y, Graphics.LEFT | Graphics.TOP, 0);
    }

    /**
     * The tile grid is drawn over items, shots and the player, and fruits and the power-up are
     * drawn over the grid. The HUD comes last and is skipped while the pause dialog is open.
     */
    public final void paint(Graphics g) {
        if (!this.active) {
            return;
        } else {
            GameCanvas canvas = GameCanvas.getInstance();
            this.background.paint(g);

            int i;
            for(i = 0; i < this.items.length; ++i) {
                this.items[i].paint(g);
            }

            for(i = 0; i < this.enemyShots.length; ++i) {
                this.enemyShots[i].paint(g);
            }

            this.player.paint(g);

            for(i = 0; i < this.shots.length; ++i) {
                this.shots[i].paint(g);
            }

            this.grid.paint(g);

            for(i = 0; i < this.fruits.length; ++i) {
                this.fruits[i].paint(g);
            }

            this.powerUp.paint(g);
            g.setColor(0xffffff);
            if (this.dialogOpen) {
                return;
            } else {
                // After a completed level, a results panel replaces the HUD: message, bonus, fruit
                // counter, score, and the continue hint in the bottom-left corner.
                if (this.levelCompleteShown) {
                    if (this.message != null) {
                        canvas.drawLabel(g, 3, this.message, canvas.centerX, canvas.centerY - 47, Graphics.HCENTER | Graphics.TOP, 0);
                    }

                    canvas.drawLabel(g, 3, this.bonusText, canvas.centerX, canvas.centerY - 17, Graphics.HCENTER | Graphics.TOP, 0);
                    this.drawFruitCounter(g, canvas.centerX - this.fruitCounter.getWidth(), canvas.centerY);
                    canvas.drawLabel(g, 3, this.scoreText, canvas.centerX, canvas.centerY + 33, Graphics.HCENTER | Graphics.TOP, 0);
                    canvas.drawLabel(g, 3, this.continueText, 4, canvas.viewHeight - 4, Graphics.LEFT | Graphics.BOTTOM, 0);
                } else {
                    if (this.message != null) {
                        canvas.drawLabel(g, 3, this.message, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.BASELINE, 0);
                    }

                    canvas.drawLabel(g, 3, this.scoreText, canvas.viewWidth - 5, 5, Graphics.RIGHT | Graphics.TOP, 0);
                    this.drawFruitCounter(g, 0, 0);
                    // Frame 2 of the power-up sprite serves as the life icon. One icon is drawn
                    // for each life beyond the current one, right to left from the bottom-right
                    // corner.
                    Image icons = this.powerUp.getImage(2);
                    int iconx = canvas.viewWidth - icons.getWidth();
                    int icony = canvas.viewHeight - icons.getHeight();

                    for(i = 1; i < this.player.lives; ++i) {
                        g.drawImage(icons, iconx, icony, 0);
                        iconx -= icons.getWidth();
                    }

                    // The next slot holds the energy gauge, which is the lower part of one icon in
                    // proportion to energy out of 8. For example, a 16-pixel icon at energy 4
                    // gives h = 8, so the lower 8 rows are drawn.
                    if (this.player.energy > 0) {
                        int h = icons.getHeight() * this.player.energy / 8;
                        int y = icons.getHeight() - h;
                        canvas.drawClipped(g, icons, 0, y, icons.getHeight(), h, iconx, icony + y);
                    }

                    iconx = 3;
                    icony = canvas.viewHeight - this.powerUpIcon.getHeight();

                    // One bomb icon per bomb, left to right from the bottom-left corner.
                    for(i = 0; i < this.player.bombs; ++i) {
                        this.powerUpIcon.paint(g, iconx, icony);
                        iconx += this.powerUpIcon.getWidth();
                    }
                }

            }
        }
    }

    /**
     * Uses the first free slot among 3 to 5, and returns true even when all of those slots are
     * busy.
     */
    public final boolean spawnShot(int x, int y) {
        for(int i = 3; i < this.shots.length; ++i) {
            if (!this.shots[i].active) {
                this.shots[i].launch(x, y, 0);
                break;
            }
        }

        return true;
    }

    public final boolean spawnTriple(int x, int y) {
        // Fires only when all three slots are free, launching them with third arguments 2, 4 and
        // 3; otherwise it returns false.
        if (!this.shots[0].active && !this.shots[1].active && !this.shots[2].active) {
            this.shots[0].launch(x, y, 2);
            this.shots[1].launch(x, y, 4);
            this.shots[2].launch(x, y, 3);
            return true;
        } else {
            return false;
        }
    }

    public final void fireEnemyShot(int x, int y) {
        for(int i = 0; i < this.enemyShots.length; ++i) {
            // Reuses the first enemy shot of kind 6 that is not firing; if there is none, no shot
            // is fired.
            if (this.enemyShots[i].kind == 6 && !this.enemyShots[i].isFiring()) {
                this.enemyShots[i].fire(x, y);
                break;
            }
        }

    }

    private void addScore(int points) {
        this.score += points;
        this.scoreText = GameData.getInstance().localize("Score") + ": " + String.valueOf(this.score);
    }

    /**
     * Bonus points also count toward the score, and both label strings are rebuilt.
     */
    private void addBonus(int points) {
        this.bonus += points;
        this.bonusText = GameData.getInstance().localize("Bonus") + ": " + String.valueOf(this.bonus);
        this.addScore(points);
    }

    /**
     * Starts a 100-tick game-over countdown. Because levelCompleteShown is false, update stops the
     * loop when the countdown ends instead of continuing.
     */
    private void gameOver() {
        this.endTick = this.elapsedTicks + 100;
        this.levelCompleteShown = false;
        this.continueRequested = false;
        this.message = GameData.getInstance().localize("Game Over");
        this.messageEnd = -1;
        this.playTrack(2, 1);
    }

    public final void playTrack(int trackIndex, int loopCount) {
        // Does nothing when music is disabled.
        if (this.music != null) {
            this.music[trackIndex].play(loopCount);
        }

    }
}
