/*
 * The arithmetic behind pull to refresh, kept apart from the view. The finger's travel is damped
 * into the disc's offset: one to one at first, then easing towards max without ever reaching it.
 * Progress is that offset as a share of the trigger distance, and a release refreshes only once
 * the offset has reached the trigger. All distances are in pixels.
 */
package lol.peelr.browser.web;

/** Offset, progress and the refresh decision for {@link PullRefresh}. */
public final class PullModel {

    private PullModel() {}

    /**
     * The disc's offset for a downward drag of {@code drag}: max × (1 − e^(−drag/max)). No drag,
     * an upward drag or a max of 0 gives 0. For example, with max 280 a drag of 280 gives about
     * 177, and no drag however long passes 280.
     */
    public static float offset(float drag, float max) {
        if (!(drag > 0f) || !(max > 0f)) return 0f;
        return max * (1f - (float) Math.exp(-drag / max));
    }

    /** How far {@code pulled} has come towards {@code trigger}, from 0 to 1. */
    public static float progress(float pulled, float trigger) {
        if (!(trigger > 0f)) return pulled > 0f ? 1f : 0f;
        return Math.max(0f, Math.min(1f, pulled / trigger));
    }

    /** Whether letting go at {@code pulled} refreshes: only at or past the trigger. */
    public static boolean refreshes(float pulled, float trigger) {
        return trigger > 0f && pulled >= trigger;
    }
}
