/*
 * Wraps one MIDI resource from /res in a media Player and, through the static current field, keeps
 * only one playing at a time. load realises the player; play stops whatever is current, reloads
 * the resource if the player is closed, prefetches, and starts it with a loop count. stopCurrent
 * stops and forgets the current player. Errors during play are ignored.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
    private Player player = null;
    private String name = null;
    private static MidiPlayer current = null;

    public MidiPlayer() {
    }

    public MidiPlayer(String name) throws IOException {
        this.load(name);
    }

    public static final void clearCurrent() {
        current = null;
    }

    public final void load(String name) throws IOException {
        this.name = name;
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/res/" + name + ".mid"), "audio/midi");
            this.player.realize();

            // Spins until the player reports REALIZED.
            while (this.player.getState() != Player.REALIZED) {
                Thread.yield();
            }

        }
        catch (MediaException e) {
            e.printStackTrace();
            throw new IOException("Music exception");
        }
    }

    public final void play(int loopCount) {
        try {
            stopCurrent();
            // the emulator closes a player at the end of its last loop
            if (this.player.getState() == Player.CLOSED) this.load(this.name);

            this.player.prefetch();
            while (this.player.getState() != Player.PREFETCHED) {
                Thread.yield();
            }
            this.player.setLoopCount(loopCount);
            this.player.start();
            current = this;
        } catch (MediaException e) {
        } catch (IOException e) {
        }
    }

    public final boolean hasPlayer() {
        return this.player != null;
    }

    public final boolean isCurrent() {
        return current == this;
    }

    public static final void stopCurrent() {
        if (current != null) {
            try {
                if (current.player.getState() != Player.CLOSED) current.player.stop();
                // Waits for the stop to take effect; if stop throws, current stays set.
                while (current.player.getState() == Player.STARTED) {
                    Thread.yield();
                }
                current = null;
            } catch (MediaException e) {
            }
        }
    }
}
