package com.zenlatix.handgame

/**
 * Shared tuning values for the games, kept together so they are easy to adjust.
 * Values ending in _MS are milliseconds.
 */
object Kids {

    // ── Tracking loss ──
    const val LOST_MS = 500L
    const val RELEASE_MS = 200L
    const val HOLD_LOST_RETURN_MS = 3000L

    // ── Smash ──
    const val SMASH_SPEED_FRAC = 0.90f
    /**
     * The open-hand smash needs a higher speed fraction than the regular smash.
     */
    const val SMASH_OPEN_SPEED_FRAC = 1.15f
    const val SMASH_RADIUS_FRAC = 0.05f

    // ── Dwell ──
    const val DWELL_MS = 600L

    // ── Jump rope ──
    const val ROPE_START_DPS = 110f
    const val ROPE_MAX_DPS = 185f
    const val ROPE_RAMP = 0.45f
    const val ROPE_GRACE_MS = 220L
}
