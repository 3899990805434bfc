public final class SoundManager {
    static final byte SFX_COUNT = 15;
    public GameScreen game;
    public AudioPlayerPool pool;
    public boolean silenced;

    public final void playTrack(int track) {
        if (game.soundOn == 0) {
            return;
        }
        // Track 0 plays once; further requests are ignored until stopTrack clears silenced.
        if (track == 0 && silenced) {
            return;
        }
        if (track == 0) {
            silenced = true;
        }
        // Track 5 skips the explicit stop of the running track.
        if (game.menuState != -1 && track != 5) {
            stopTrack();
        }
        pool.requestPlay(track);
        game.menuState = (byte) track;
    }

    public final void stopTrack() {
        if (game.soundOn == 0) {
            return;
        }
        if (game.menuState == -1) {
            return;
        }
        pool.stopCurrent();
        silenced = false;
        game.menuState = -1;
    }

    public SoundManager(GameScreen game) {
        this.game = game;
        this.pool = new AudioPlayerPool(game, SFX_COUNT);
        for (int i = 0; i < SFX_COUNT; i++) {
            // Slot i loads sound 20480 + i, e.g. slot 3 loads 20483, played once at priority 0.
            this.pool.load(i, 20480 + i, 1, 0);
        }
    }
}
