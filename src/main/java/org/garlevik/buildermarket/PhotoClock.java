/*
 * Times how long a photo page stays before the feed advances. Each photo gets one fixed dwell; a
 * pause keeps what remained of the running photo's dwell, so starting that same key again waits
 * only the rest, while any other key, or a photo whose dwell had run out, gets the full dwell.
 */
package org.garlevik.buildermarket;

final class PhotoClock {
    static final long DWELL = 5000L;
    /** The photo being timed, or null while nothing runs; paused holds the key a pause left. */
    private String running, paused;
    private long startedAt, runningDelay, remaining;

    long start(String key, long now) {
        long delay = key.equals(paused) && remaining > 0 ? remaining : DWELL;
        running = key; startedAt = now; runningDelay = delay; paused = null; remaining = 0;
        return delay;
    }

    void pause(long now) {
        if (running == null) return;
        paused = running; remaining = runningDelay - (now - startedAt); running = null;
    }
}
