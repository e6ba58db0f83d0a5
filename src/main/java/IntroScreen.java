/*
 * Runs the start-up sequence: an optional sound prompt, then a logo that falls to the centre of
 * the screen, bounces, waits and falls off the bottom. update is a state machine driven by state
 * and targetFrame. When frame reaches targetFrame, the state advances and sets up the next step; a
 * targetFrame of -1 means the current animation decides when to move on. start stores the prompt
 * answer as option 1, the setting GameScreen reads for music.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends BaseScreen {
    public boolean soundOn = false;

    private int frame = 0;
    private int targetFrame = 0;

    private Sprite logo = null;

    private String yesLabel = null;
    private String noLabel = null;
    private String soundLabel = null;

    private int state = 0;

    private int logoY = 0;

    public IntroScreen() {
        this.yesLabel = GameData.getInstance().localize("Yes");
        this.noLabel = GameData.getInstance().localize("No");
        this.soundLabel = GameData.getInstance().localize("Enable Sounds");
    }

    public final void start() throws IOException {
        GameCanvas canvas = GameCanvas.getInstance();
        try {
            boolean promptSound = GameData.getInstance().hasOption(2);

            this.frame = 0;
            this.targetFrame = 0;
            // State -1 makes the first update advance to 0, the sound prompt. Starting at 0
            // instead skips past the prompt straight to the logo.
            this.state = promptSound ? -1 : 0;

            canvas.runScreen(this);

            // The answer is stored only when the prompt was shown; otherwise the existing option 1
            // is kept.
            if (promptSound) {
                GameData.getInstance().setOption(1, this.soundOn);
            }
        }
        catch (RuntimeException err) {
            err.printStackTrace();
        }
        this.running = false;
    }

    public final int getBackgroundColor() {
        return 0x808080;
    }

    private void loadLogo() {
        GameCanvas canvas = GameCanvas.getInstance();
        try {
            GameData data = GameData.getInstance();
            data.load("/res/splash_kiloo.pak", false);
            this.logo = new Sprite(data.getSprite("logo.s"));
            data.clearCache();

            this.logo.x = canvas.centerX - this.logo.getWidth() / 2;
            // The logo starts just above the view, falling at speed 5.
            this.logo.y = canvas.viewY - this.logo.getHeight();
            this.logo.speedY = 5;
        }
        catch (IOException err) {
            err.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        if (!this.visible) return;
        GameCanvas canvas = GameCanvas.getInstance();

        g.setColor(0xffffff);
        g.fillRect(canvas.viewport[0], canvas.viewport[1], canvas.viewport[2], canvas.viewport[3]);

        switch (this.state) {
            case 0:
                g.setColor(0);
                canvas.drawLabel(g, 3, this.yesLabel, 0, canvas.viewHeight, Graphics.LEFT | Graphics.BOTTOM, 0xc0c0c0);
                canvas.drawLabel(g, 3, this.noLabel, canvas.viewWidth, canvas.viewHeight, Graphics.RIGHT | Graphics.BOTTOM, 0xc0c0c0);
                canvas.drawLabel(g, 3, this.soundLabel, canvas.centerX, canvas.centerY, Graphics.HCENTER | Graphics.BASELINE, 0xc0c0c0);
                break;
            case 1:
            case 2:
            default:
                break;
            case 3:
            case 4:
                if (this.logo != null) {
                    this.logo.paint(g, this.logo.x, this.logo.y);
                }
        }

    }

    public final void stop() {
        this.running = false;

        while (!this.finished) {
            Thread.yield();
        }

    }

    /**
     * Falls with an acceleration of 3 per frame, capped at 30, and lands exactly on logoY.
     */
    private boolean slideIn(Sprite s) {
        s.speedY += 3;
        if (s.speedY > 30) {
            s.speedY = 30;
        }

        s.move();
        if (s.y >= this.logoY) {
            s.y = this.logoY;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reverses the speed and cuts it to two thirds until it is 6 or less. For example, 30 becomes
     * -20, so the logo bounces a few times before it stops.
     */
    private boolean bounceOut(Sprite s) {
        if (s.speedY <= 6) {
            s.speedY = 0;
            return true;
        } else {
            s.speedY = -s.speedY * 2 / 3;
            return false;
        }
    }

    private void tickLogo(Sprite logo, boolean noBounce, int delay) {
        if (this.targetFrame < 0) {
            if (this.slideIn(logo)) {
                // With noBounce, the first landing ends the step; the next state starts delay + 1
                // frames later.
                if (noBounce || this.bounceOut(logo)) {
                    this.targetFrame = this.frame + delay + 1;
                }
            }
        }
    }

    public final void update() {
        GameCanvas canvas = GameCanvas.getInstance();
        if (this.targetFrame >= 0 && this.frame == this.targetFrame) {
            ++this.state;
            // States 1 and 2 have no behaviour and are skipped. State 3 loads the logo and drops
            // it to the centre, state 4 drops it off the bottom, and state 5 ends the loop.
            if (this.state == 1 || this.state == 2) {
                this.state = 3;
            }

            switch (this.state) {
                case 3:
                    this.loadLogo();
                    this.logoY = canvas.centerY - this.logo.getHeight() / 2;
                    break;
                case 4:
                    this.logoY = canvas.viewHeight;
                    break;
                case 5:
                    this.running = false;
            }

            this.targetFrame = -1;
        } else {
            switch (this.state) {
                case 0:
                    int keys = canvas.keysPressed;
                    // Key bit 512 answers yes and key bit 1024 answers no; either answer moves on
                    // at the next frame.
                    if ((keys & 512) != 0) {
                        this.soundOn = true;
                        this.targetFrame = this.frame + 1;
                        break;
                    } else {
                        if ((keys & 1024) != 0) {
                            this.soundOn = false;
                            this.targetFrame = this.frame + 1;
                        }
                        break;
                    }
                case 1:
                case 2:
                default:
                    break;
                case 3:
                    this.tickLogo(this.logo, false, 10);
                    break;
                case 4:
                    this.tickLogo(this.logo, true, 0);
            }
        }

        ++this.frame;
    }
}
