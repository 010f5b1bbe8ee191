/*
 * Process-wide sound player: init builds a SoundPool allowing six overlapping streams and loads
 * eight clips under string keys, and play fires a clip by key at a given volume. Nothing plays
 * before init, after disabling, or for an unknown key.
 */
package com.zenlatix.handgame

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

object Sfx {
    private var pool: SoundPool? = null
    private val ids = HashMap<String, Int>()
    @Volatile var enabled = true

    fun init(ctx: Context) {
        // A second init call does nothing, so the pool and clips are loaded once.
        if (pool != null) return
        val p = SoundPool.Builder().setMaxStreams(6)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build()
        pool = p
        mapOf("pop" to R.raw.pop, "coin" to R.raw.coin, "whoosh" to R.raw.whoosh,
              "boing" to R.raw.boing, "success" to R.raw.success, "fail" to R.raw.fail,
              "grab" to R.raw.grab, "crash" to R.raw.crash).forEach { (n, r) ->
            ids[n] = p.load(ctx, r, 1)
        }
    }

    fun play(key: String, vol: Float = 1f) {
        if (!enabled) return
        val p = pool ?: return
        val id = ids[key] ?: return
        // Both channels use the same volume, priority 1, no loop, normal rate; errors are
        // swallowed.
        try { p.play(id, vol, vol, 1, 0, 1f) } catch (_: Throwable) {}
    }
}
