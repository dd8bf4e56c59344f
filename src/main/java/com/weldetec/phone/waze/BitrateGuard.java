/*
 * Measures the bitrate the encoder actually delivers from the sizes of its output buffers over a
 * sliding one-second window, and steers a target bitrate toward a cap. Call onFrame once per
 * output buffer with a timestamp in milliseconds: it appends the buffer, drops entries older than
 * the window and, at most every quarter second, recomputes the target, returning it only when it
 * changed. cannotHold reads the time onFrame recorded for being over the cap at the floor. reset
 * empties the window, forgets that time and puts the target back at the cap.
 */
package com.weldetec.phone.waze;

import java.util.ArrayDeque;

/**
 * Keeps the encoder's bitrate under a cap by measuring what it actually delivers. Every output buffer
 * says how many bytes it held; summing those over a one-second window gives the delivered rate. When
 * that rate goes over the cap the target is cut in proportion, and when it stays well below the cap the
 * target climbs back toward it.
 *
 * <p>Once the target is already at its floor and the measured rate still exceeds the cap for two
 * seconds, {@link #cannotHold} reports that the cap cannot be held.
 *
 * <p>Not safe for concurrent use.
 */
final class BitrateGuard {

    private static final long ADJUST_MS = 250;
    private static final long WINDOW_MS = 1000;
    /** Back off to this fraction of the cap, leaving room for a burst the window has not seen. */
    private static final double HEADROOM = 0.9;
    /** Climb slowly and only well below the cap. */
    private static final double RAISE = 1.15;
    private static final double RAISE_BELOW = HEADROOM;

    private final int capBps;
    private final int minBps;

    /**
     * Each entry is {timestamp, byte count}, oldest first, so eviction only ever inspects the
     * head; bytesInWindow always equals the sum of their byte counts.
     */
    private final ArrayDeque<long[]> frames = new ArrayDeque<>();
    private long bytesInWindow;
    private int target;
    private long lastAdjust;
    /**
     * Time of the first adjustment that found the target at its floor and the rate still over the
     * cap; 0 means that state is not current.
     */
    private long overAtMinSince;

    BitrateGuard(int capBps, int minBps) {
        this.capBps = capBps;
        // A floor above the cap is clamped down to the cap, so minBps never exceeds capBps.
        this.minBps = Math.min(minBps, capBps);
        this.target = capBps;
    }

    /** The bitrate the encoder should be producing now. */
    int target() {
        return target;
    }

    /** Measured rate has stayed over the cap for two seconds with the target already at its floor. */
    boolean cannotHold(long now) {
        return overAtMinSince > 0 && now - overAtMinSince >= 2000;
    }

    void reset() {
        frames.clear();
        bytesInWindow = 0;
        overAtMinSince = 0;
        target = capBps;
    }

    /** @return the new bitrate to apply, or 0 when no change is due */
    int onFrame(int bytes, boolean configured, long now) {
        // A configure buffer is codec configuration, not video, so it carries no real rate to measure.
        if (!configured) {
            frames.add(new long[]{now, bytes});
            bytesInWindow += bytes;
        }
        // An entry exactly WINDOW_MS old stays in the window; only strictly older entries leave.
        while (!frames.isEmpty() && now - frames.peek()[0] > WINDOW_MS) {
            bytesInWindow -= frames.poll()[1];
        }

        // Calls inside the adjust interval only update the window and return 0.
        if (now - lastAdjust < ADJUST_MS) {
            return 0;
        }
        lastAdjust = now;
        // Bytes in the last second times 8 gives bits per second: 250,000 bytes becomes 2,000,000
        // bps.
        long measured = (bytesInWindow * 8L) * 1000 / WINDOW_MS;

        int next = target;
        // This tests the target from before this round's cut, so the two-second timer starts on
        // the adjustment after the target first reaches the floor.
        if (target <= minBps && measured > capBps) {
            overAtMinSince = overAtMinSince > 0 ? overAtMinSince : now;
        } else {
            overAtMinSince = 0;
        }
        if (measured > capBps) {
            // Scales the target by 90% of the cap over the measured rate: with a cap and target of
            // 4,000,000 and 5,000,000 measured, 4,000,000 × 3,600,000 / 5,000,000 gives 2,880,000,
            // then clamped to at least minBps.
            next = (int) Math.max(minBps, (long) (target * (capBps * HEADROOM / measured)));
        } else if (measured < capBps * RAISE_BELOW && target < capBps) {
            // Climbs 15% per adjustment, and only while the measured rate is under 90% of the cap,
            // never past the cap: 2,880,000 becomes 3,312,000.
            next = (int) Math.min(capBps, (long) (target * RAISE));
        }
        if (next == target) {
            return 0;
        }
        target = next;
        return next;
    }
}
