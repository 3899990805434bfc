/**
 * Wraps an AudioPlayerPool of 15 slots, one per sound effect, and records in game.menuState the
 * track last requested, with -1 meaning none. play and stop do nothing while game.soundOn is 0,
 * and play only queues a request in the pool.
 */
public final class SoundManager {
    static final byte SFX_COUNT = 15;
    public MainCanvas game;
    public AudioPlayerPool pool;
    public boolean active;

    public final void play(int track) {
        if (game.soundOn == 0) {
            return;
        }
        // Track 0 plays once; further requests are ignored until stop clears active.
        if (track == 0 && active) {
            return;
        }
        // Track 5 is requested without stopping whatever is already marked as playing.
        if (game.menuState != -1 && track != 5) {
            stop();
        }
        if (track == 0) {
            active = true;
        }
        pool.requestPlay(track);
        game.menuState = (byte) track;
    }

    public final void stop() {
        if (game.soundOn == 0) {
            return;
        }
        if (game.menuState == -1) {
            return;
        }
        pool.stopCurrent();
        active = false;
        game.menuState = -1;
    }

    public SoundManager(MainCanvas game) {
        this.game = game;
        this.pool = new AudioPlayerPool(game, SFX_COUNT);
        for (int i = 0; i < SFX_COUNT; i++) {
            this.pool.load(i, 20480 + i, 1, 0);
        }
    }
}
