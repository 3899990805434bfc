/*
 * Keeps a fixed number of preloaded MIDP media players in numbered slots and plays at most one at
 * a time. load fills a slot from the owner's sound data, and requestPlay only records a pending
 * slot after a priority check. run, which must be invoked separately, stops the current player and
 * starts the pending one. The slot arrays and the pending and current indices are shared state
 * guarded by the object's monitor, and after release every later call does nothing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioPlayerPool implements Runnable {
    private BaseCanvas owner;
    private int count;
    private Player[] players;
    private int[] loopCounts;
    private int[] priorities;
    private Player currentPlayer;
    /**
     * Slot chosen by requestPlay but not yet started, or -1.
     */
    private int pendingIndex;
    /**
     * Slot of the player last started by run, or -1 once stopped.
     */
    private int currentIndex;
    /**
     * Time of the last successful start; run and stopCurrent both refuse to act within 50 ms of
     * it.
     */
    private long lastStartTime;
    private volatile boolean released;

    public synchronized void run() {
        if (!this.canPlay()) {
            return;
        }
        int idx = this.pendingIndex;
        if (idx < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Too soon after the last start, so the request stays pending and a later run can start
        // it.
        if (now - this.lastStartTime < 50) {
            return;
        }
        if (this.currentIndex >= 0) {
            this.stopCurrent();
        }
        // Cleared before prefetch, so a slot that fails to prefetch or start is dropped rather
        // than retried.
        this.pendingIndex = -1;
        Player p = this.players[idx];
        try {
            p.prefetch();
        } catch (Throwable ex) {
            return;
        }
        // Rewind errors are ignored, and the player is still started from wherever it is.
        try {
            p.setMediaTime(0L);
        } catch (Throwable ex) {
        }
        try {
            p.setLoopCount(this.loopCounts[idx]);
        } catch (Throwable ex) {
        }
        try {
            p.start();
        } catch (Throwable ex) {
            return;
        }
        // The current slot and player are recorded only after start succeeds.
        this.lastStartTime = System.currentTimeMillis();
        this.currentIndex = idx;
        this.currentPlayer = p;
    }

    public synchronized void load(int index, int soundIndex, int loopCount, int priority) {
        if (this.released) {
            return;
        }
        // Reloading an occupied slot stops and closes the old player first.
        if (this.players[index] != null) {
            this.unload(index);
        }
        this.loopCounts[index] = loopCount;
        this.priorities[index] = priority;
        try {
            byte[] data = this.owner.readSound(soundIndex);
            // The mask keeps the low ten bits for the type table: 20480 + 3 (0x5003) looks up
            // soundTypes[3], while readSound gets the full index.
            String mime = AudioPlayerPool.mimeType(this.owner.soundTypes[soundIndex & 0x3FF]);
            this.players[index] = Manager.createPlayer(new ByteArrayInputStream(data), mime);
            this.players[index].realize();
            // If any step fails, the slot may be left empty or may hold a player that is not
            // prefetched, but its loop count and priority are already stored.
            this.players[index].prefetch();
        } catch (Throwable e) {
            // format and I/O failures are ignored
        }
    }

    public synchronized void release() {
        // The flag is set before unloading, so later load, run and requestPlay calls return at
        // once, and a second release does nothing.
        if (!this.released) {
            this.released = true;
            this.unload(-1);
        }
    }

    private synchronized void unload(int index) {
        // -1 means every slot from 0 to count - 1.
        if (index == -1) {
            for (int i = 0; i < this.count; ++i) {
                this.unload(i);
            }
            return;
        }
        if (this.currentIndex == index) {
            this.stopCurrent();
        } else if (this.pendingIndex == index) {
            this.pendingIndex = -1;
        }
        if (this.players[index] != null) {
            this.players[index].close();
            this.players[index] = null;
        }
    }

    public synchronized void requestPlay(int index) {
        if (!this.canPlay()) {
            return;
        }
        if (this.players[index] == null) {
            return;
        }
        // Only records the request. A lower priority never displaces a pending or running higher
        // one; equal priority replaces it.
        if (this.pendingIndex >= 0 && this.priorities[this.pendingIndex] > this.priorities[index]) {
            return;
        }
        int running = this.currentIndex;
        Player p = this.currentPlayer;
        // Only a player still in the STARTED state can block; a higher-priority sound that has
        // finished does not.
        if (p != null && p.getState() == Player.STARTED && this.priorities[running] > this.priorities[index]) {
            return;
        }
        this.pendingIndex = index;
    }

    public synchronized void stopCurrent() {
        // With nothing playing it just clears both indices, which also discards a pending request.
        if (this.currentPlayer == null) {
            this.pendingIndex = -1;
            this.currentIndex = -1;
            return;
        }
        long now = System.currentTimeMillis();
        // A stop within 50 ms of a start is ignored entirely, leaving the current and pending
        // slots untouched.
        if (now - this.lastStartTime < 50) {
            return;
        }
        try {
            if (this.currentPlayer.getState() == Player.STARTED) {
                this.currentPlayer.stop();
            }
        } catch (Throwable ex) {
        }
        this.currentPlayer = null;
        this.pendingIndex = -1;
        this.currentIndex = -1;
    }

    private boolean canPlay() {
        // owner.refresh(false) runs on every check, even after release.
        this.owner.refresh(false);
        if (this.released) {
            return false;
        }
        return this.owner.ready;
    }

    public AudioPlayerPool(BaseCanvas host, int count) {
        this.owner = host;
        this.pendingIndex = -1;
        this.currentIndex = -1;
        // Back-dated by 50 ms so that the first run is not throttled.
        this.lastStartTime = System.currentTimeMillis() - 50L;
        this.count = count;
        this.loopCounts = new int[count];
        this.priorities = new int[count];
        this.players = new Player[count];
        // Registers itself with the host.
        host.audioPool = this;
    }

    private static String mimeType(byte soundType) {
        if (soundType == 1) {
            return "audio/x-wav";
        }
        if (soundType == 2) {
            return "audio/mpeg";
        }
        if (soundType == 3) {
            return "audio/amr";
        }
        if (soundType == 9) {
            return "audio/imelody";
        }
        if (soundType == 8) {
            return "audio/x-tone-seq";
        }
        // Any other type value, including 0, falls back to MIDI.
        return "audio/midi";
    }
}
