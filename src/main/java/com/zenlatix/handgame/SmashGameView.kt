/*
 * Runs a smashing game: waves of three or four objects sit on two shelves and break when a tracked
 * hand reaches them moving fast enough. updateHands smooths each palm, measures its speed in px/s
 * and its fist state, then calls handleSmash. Ice breaks on any touch, while vases need a speed
 * threshold that scales with view width. When the last object in a wave breaks, breakObj sets
 * nextWaveAt and update spawns the next wave 650 ms later. The 60 s timer is the only way a round
 * ends.
 */
package com.zenlatix.handgame

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

// state machine
private const val SM_IDLE = 0
/**
 * update and handleSmash run only in SM_PLAYING; taps only act in SM_OVER.
 */
private const val SM_PLAYING = 1
private const val SM_OVER = 2

// object kinds
private const val O_VASE = 0
private const val O_ICE = 1
private const val O_GOLD = 2

/**
 * لعبة التكسير: حرّك إيدك بسرعة ناحية الفخار أو التلج اللي على الرفوف عشان تكسّره قبل ما الوقت يخلص.
 */
class SmashGameView(context: Context) : View(context) {

    /* ─────────────────── public UI hooks ─────────────────── */
    var onHaptic: ((Int) -> Unit)? = null
    var onGameOver: ((Int) -> Unit)? = null
    var onExitHome: (() -> Unit)? = null
    var showSkeleton = false

    // 0 قبل البداية · 1 لعب · 2 خلص الوقت
    var mode = SM_IDLE; private set
    var score = 0; private set
    var best = 0; private set

    private val font: Typeface = Ui.font(context)
    private val pops = ArrayList<Ui.Pop>()
    private var timeLeft = 60f
    /**
     * Total objects broken in the round, shown on the result screen.
     */
    private var broken = 0
    private var wave = 0
    /**
     * 0 means no wave is pending; breakObj sets it and update clears it when it spawns.
     */
    private var nextWaveAt = 0L
    private var hintUntil = 0L
    private var shake = 0f
    private var flash = 0f

    /* ─────────────────── 2 hands, smoothed ─────────────────── */
    private class HandSlot {
        val fx = OneEuro(); val fy = OneEuro()
        var x = Float.NaN; var y = Float.NaN
        var px = Float.NaN; var py = Float.NaN; var pT = 0L
        var speed = 0f; var closed = false
        var visible = false; var lastSeen = 0L
        var pts: Array<FloatArray>? = null
        fun reset() {
            fx.reset(); fy.reset(); x = Float.NaN; y = Float.NaN
            px = Float.NaN; py = Float.NaN; speed = 0f
            visible = false; pts = null; closed = false
        }
    }
    private val hands = arrayOf(HandSlot(), HandSlot())

    /* ─────────────────── One Euro filter ─────────────────── */
    private class OneEuro(
        private val minCutoff: Float = 1.2f,
        private val beta: Float = 0.03f,
        private val dCutoff: Float = 1.0f
    ) {
        private var y: Float? = null
        private var dy: Float? = null
        private var lastX: Float? = null
        private var lastT = 0L

        fun filter(x: Float, t: Long): Float {
            // dt is clamped to 1/240..0.1 s, so a 200 ms gap counts as 0.1 s and a burst of
            // samples cannot blow up the speed estimate.
            val dt = (if (lastT == 0L) 1f / 60f else (t - lastT) / 1000f).coerceIn(1f / 240f, 0.1f)
            val dx = if (lastX == null) 0f else (x - lastX!!) / dt
            val ad = alpha(dCutoff, dt)
            // Incremental form of the same blend: prev + a * (new - prev).
            dy = if (dy == null) dx else dy!! + ad * (dx - dy!!)
            val a = alpha(minCutoff + beta * abs(dy!!), dt)
            y = if (y == null) x else y!! + a * (x - y!!)
            // The previous sample is saved only after both estimates use it.
            lastX = x; lastT = t
            return y!!
        }

        fun reset() { y = null; dy = null; lastX = null; lastT = 0L }

        // This is the weight given to the new sample. The result stays between 0 and 1 for a
        // positive cutoff and dt.
        private fun alpha(cutoff: Float, dt: Float): Float =
            1f / (1f / (cutoff * 2f * Math.PI.toFloat()) / dt + 1f)
    }

    /* ─────────────────── world ─────────────────── */
    private class Obj(val kind: Int, val x: Float, val y: Float, val r: Float) {
        // kind: 0 فخار · 1 تلج · 2 فخار دهبي (25)
        var gone = false; var wobble = 0f
    }
    private val objs = ArrayList<Obj>()

    private class Shard(
        var x: Float, var y: Float, var vx: Float, var vy: Float,
        var rot: Float, var vr: Float, val size: Float, val color: Int,
        val t: Long, val life: Long
    )
    private val shards = ArrayList<Shard>()
    private val rnd = Random(System.nanoTime())

    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }

    private var lastFrame = 0L

    /* ─────────────────── flow ─────────────────── */
    fun startRound() {
        // Resets the round state; spawnWave needs a sized view, otherwise onSizeChanged spawns
        // once a size arrives.
        score = 0; timeLeft = 60f; broken = 0; wave = 0; shake = 0f; flash = 0f
        objs.clear(); shards.clear(); pops.clear()
        hintUntil = SystemClock.uptimeMillis() + 8000
        for (h in hands) h.reset()
        spawnWave()
        mode = SM_PLAYING
        invalidate()
    }

    /**
     * Replaces the current objects with a new wave spread over the two shelves.
     */
    private fun spawnWave() {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        // The wave counter rises before the build, so the first wave is wave 1.
        wave++
        objs.clear()
        val r = minOf(w / 15f, h / 9f)           // حجم القطعة
        // Odd waves get 4 objects and even waves get 3.
        val n = 3 + (wave % 2)                   // 3 او 4 في الجولة
        val topYs = floatArrayOf(h * 0.40f, h * 0.64f)  // صفّين رفوف
        for (i in 0 until n) {
            val row = i % 2
            // Objects alternate shelves; inRow is how many land on this shelf, with the top shelf
            // taking the extra one: for n = 3 the top shelf has 2 and the lower shelf 1.
            val inRow = (n + (1 - row)) / 2
            val col = i / 2
            // وزّع أفقياً أحلى
            val x = w * 0.16f + (w * 0.68f) * ((col + 0.5f) / inRow)
            val xJit = x + (rnd.nextFloat() - 0.5f) * (w * 0.04f)
            // Objects rest just above the shelf line, matching the shelves drawScene draws at 40%
            // and 64%.
            val y = topYs[row] - r * 0.9f
            val kind = when {
                // Every third wave the last object is gold; otherwise each has a 45% chance of
                // being ice.
                wave % 3 == 0 && i == n - 1 -> O_GOLD            // فخار دهبي 25 نقطة كل جولة تالتة
                rnd.nextFloat() < 0.45f -> O_ICE                 // تلج
                else -> O_VASE                                   // فخار
            }
            // Clamped so no object pokes past either edge.
            objs.add(Obj(kind, xJit.coerceIn(r, w - r), y, r))
        }
    }

    /* ─────────────────── hands intake ─────────────────── */
    /** landmarks: list per visible hand, each List<NormalizedLandmark> */
    fun updateHands(landmarks: List<List<NormalizedLandmark>>, now: Long) {
        val seen = BooleanArray(2)
        val n = minOf(2, landmarks.size)
        for (i in 0 until n) {
            val lm = landmarks[i]
            if (lm.size < 21) continue
            seen[i] = true
            val h = hands[i]; h.visible = true; h.lastSeen = now
            h.pts = Array(21) { j -> floatArrayOf(lm[j].x(), lm[j].y()) }

            val palm = arrayOf(0, 5, 9, 13, 17)
            var cx = 0f; var cy = 0f
            for (idx in palm) { cx += lm[idx].x(); cy += lm[idx].y() }
            cx /= palm.size; cy /= palm.size
            // Mirrored for the front camera, like the other games' mapPoint.
            val px = (1f - cx) * width               // مرآة أمامية
            val py = cy * height

            val fxv = h.fx.filter(px, now); val fyv = h.fy.filter(py, now)
            // A 2 px dead zone holds a resting cursor still.
            h.x = if (h.x.isNaN()) fxv else (if (abs(fxv - h.x) < 2f) h.x else fxv)
            h.y = if (h.y.isNaN()) fyv else (if (abs(fyv - h.y) < 2f) h.y else fyv)
            // Speed is the distance between smoothed positions over real elapsed time; the now >
            // pT check avoids dividing by zero. 40 px in 33 ms is about 1212 px/s.
            if (!h.px.isNaN() && now > h.pT) {
                h.speed = hypot(h.x - h.px, h.y - h.py) / ((now - h.pT) / 1000f)      // px/sec
            }
            h.px = h.x; h.py = h.y; h.pT = now

            // قبضة
            val base = lm[9]
            // Fist test: mean fingertip distance from point 9 over the wrist-to-9 length, closing
            // below 0.75 and opening above 1.0.
            val ref = maxOf(0.02f, hypot(lm[0].x() - base.x(), lm[0].y() - base.y()))
            val tips = intArrayOf(8, 12, 16, 20)
            var avg = 0f
            for (idx in tips) avg += hypot(lm[idx].x() - base.x(), lm[idx].y() - base.y())
            avg /= tips.size
            val r = avg / ref
            if (!h.closed && r < 0.75f) h.closed = true
            else if (h.closed && r > 1.0f) h.closed = false

            if (mode == SM_PLAYING) handleSmash(h, now)
        }
        for (i in 0 until 2) {
            if (!seen[i]) {
                val h = hands[i]
                // A hand unseen for more than 320 ms is cleared and its speed zeroed.
                if (now - h.lastSeen > 320) {
                    h.visible = false; h.pts = null; h.closed = false
                    h.x = Float.NaN; h.y = Float.NaN; h.speed = 0f
                }
            }
        }
    }

    /**
     * At 1080 px wide, a fist must exceed 972 px/s and an open hand 1242 px/s, and the reach is 54
     * px beyond the object radius.
     */
    private fun handleSmash(h: HandSlot, now: Long) {
        if (h.x.isNaN()) return
        val w = max(1f, width.toFloat())
        val fastFist = Kids.SMASH_SPEED_FRAC * w
        val fast = Kids.SMASH_OPEN_SPEED_FRAC * w
        val reach = w * Kids.SMASH_RADIUS_FRAC
        for (o in objs) {
            if (o.gone) continue
            val near = hypot(o.x - h.x, o.y - h.y) <= o.r + reach
            if (!near) continue
            val speedOk = if (h.closed) h.speed > fastFist else h.speed > fast
            // Ice needs no speed; other kinds break only when the hand is fast enough for its
            // state.
            val hit = o.kind == O_ICE || speedOk
            if (hit) breakObj(o, now) else {
                // A slow touch sets a wobble and a quiet boing, but only once the previous wobble
                // has died out, so the sound does not repeat on every sample.
                if (o.wobble <= 0f) { o.wobble = 0.5f; Sfx.play("boing", 0.25f) }
            }
        }
    }

    /**
     * Marks the object gone, scores it and throws ten shards.
     */
    private fun breakObj(o: Obj, now: Long) {
        o.gone = true
        broken++
        val pts = when (o.kind) { O_ICE -> 8; O_GOLD -> 25; else -> 10 }
        score += pts
        val tint = when (o.kind) { O_VASE -> Color.rgb(215, 130, 70); O_ICE -> Color.rgb(190, 235, 255); else -> Color.rgb(255, 210, 80) }
        pops.add(Ui.Pop(o.x, o.y - o.r, "+$pts", now, if (o.kind == O_GOLD) Ui.YELLOW else Color.rgb(180, 255, 190)))
        Sfx.play("crash", if (o.kind == O_GOLD) 1.0f else 0.8f)
        onHaptic?.invoke(18)
        // Shake is raised to at least 0.45 and never lowered here.
        shake = max(shake, 0.45f)
        // شظايا
        val n = 10
        for (i in 0 until n) {
            val a = rnd.nextFloat() * (2f * Math.PI.toFloat())
            // Shards fly at 90 to 390 px/s with a 160 px/s upward kick and live 450 to 800 ms.
            val sp = 90f + rnd.nextFloat() * 300f
            shards.add(Shard(
                o.x, o.y,
                cos(a) * sp,
                sin(a) * sp - 160f,
                rnd.nextFloat() * 6.28f,
                (rnd.nextFloat() - 0.5f) * 14f,
                o.r * (0.16f + rnd.nextFloat() * 0.2f),
                Ui.blend(tint, Color.WHITE, rnd.nextFloat() * 0.35f),
                now,
                450 + (rnd.nextFloat() * 350).toLong()
            ))
        }
        // Clearing the last object schedules the next wave 650 ms later.
        if (objs.all { it.gone }) { Sfx.play("coin", 0.7f); nextWaveAt = now + 650 }
    }

    /* ─────────────────── loop ─────────────────── */
    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        var dt = if (lastFrame == 0L) 16f else (now - lastFrame).toFloat()
        // The first frame assumes 16 ms, and the delta is capped at 48 ms.
        lastFrame = now; if (dt > 48f) dt = 48f
        if (mode == SM_PLAYING) update(dt, now)
        draw(canvas, now)
        postInvalidateOnAnimation()
    }

    private fun update(dt: Float, now: Long) {
        val s = dt / 1000f
        timeLeft -= s
        // Timeout ends the round and skips the rest of this frame's update.
        if (timeLeft <= 0f) { timeLeft = 0f; finish(); return }
        // Spawns the pending wave once its time arrives and clears the marker.
        if (nextWaveAt > 0 && now >= nextWaveAt) { nextWaveAt = 0; spawnWave() }

        val it = shards.iterator()
        while (it.hasNext()) {
            val sh = it.next()
            val e = now - sh.t
            if (e >= sh.life) { it.remove(); continue }
            sh.x += sh.vx * s; sh.y += sh.vy * s
            sh.vy += 700f * s            // جاذبية
            sh.rot += sh.vr * s
        }
        // Wobble decays by 1.6 per second, so 0.5 fades out in about 0.31 s.
        for (o in objs) if (o.wobble > 0f) o.wobble = max(0f, o.wobble - s * 1.6f)
        pops.removeAll { now - it.t > 900 }
        if (shake > 0f) shake = max(0f, shake - s * 2.4f)
        if (flash > 0f) flash = max(0f, flash - s * 2.2f)
    }

    private fun finish() {
        if (mode != SM_PLAYING) return
        mode = SM_OVER
        if (score > best) best = score
        Sfx.play("success")
        onHaptic?.invoke(70)
        onGameOver?.invoke(score)
    }

    /* ─────────────────── draw ─────────────────── */
    private fun draw(c: Canvas, now: Long) {
        val w = width.toFloat(); val h = height.toFloat()
        c.save()
        if (shake > 0f) {
            // Shakes the whole frame by up to 8 * shake px.
            val mag = 8f * shake
            c.translate((rnd.nextFloat() * 2f - 1f) * mag, (rnd.nextFloat() * 2f - 1f) * mag)
        }
        drawScene(c, w, h)
        // القطع
        for (o in objs) {
            if (o.gone) continue
            c.save()
            if (o.wobble > 0f) {
                // Rocks about the object's base by sin(wobble * 26) * 9 * wobble degrees, so the
                // swing dies out as wobble decays.
                val ang = sin(o.wobble * 26f) * 9f * o.wobble
                c.rotate(ang, o.x, o.y + o.r)
            }
            drawObj(c, o, now)
            c.restore()
        }
        // شظايا
        for (sh in shards) {
            val age = (now - sh.t).toFloat()
            val k = 1f - age / sh.life
            pFill.color = sh.color
            pFill.alpha = (255 * k.coerceIn(0f, 1f)).toInt()
            c.save()
            // Converts the rotation from radians to degrees.
            c.rotate(sh.rot * 57.3f, sh.x, sh.y)
            c.drawRect(RectF(sh.x - sh.size, sh.y - sh.size * 0.7f, sh.x + sh.size, sh.y + sh.size * 0.7f), pFill)
            c.restore()
        }
        pFill.alpha = 255
        Ui.drawPops(c, pops, now, w * 0.055f, font)
        // قفازات الإيدين
        for (h2 in hands) drawCursor(c, h2, now)
        Ui.playFrame(c, w, h, resources.displayMetrics.density)
        drawHud(c, now)
        if (mode == SM_OVER) {
            Ui.gameOver(c, w, h, resources.displayMetrics.density, "خلص الوقت",
                "كسّرت $broken حاجة في $wave جولات", score, best, font, now, Color.rgb(255, 150, 60))
        }
        c.restore()
    }

    private fun drawScene(c: Canvas, w: Float, h: Float) {
        // خلفية
        pFill.shader = LinearGradient(0f, 0f, 0f, h, Color.rgb(250, 214, 165),
            Color.rgb(238, 185, 130), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, pFill); pFill.shader = null
        // طوب الحيطة
        pStroke.color = Color.argb(50, 150, 90, 50); pStroke.strokeWidth = 2f
        // Nine rows of bricks, each 1/7 of the width long, with odd rows offset by half a brick.
        val bh = h / 9f
        var row = 0; var yy = 0f
        while (yy < h) {
            c.drawLine(0f, yy, w, yy, pStroke)
            var off = if (row % 2 == 0) 0f else w / 14f
            var xx = off
            while (xx < w) { c.drawLine(xx, yy, xx, yy + bh, pStroke); xx += w / 7f }
            yy += bh; row++
        }
        // أرضية
        pFill.color = Color.rgb(190, 140, 85)
        c.drawRect(0f, h * 0.90f, w, h, pFill)
        // رفوف خشب
        val topYs = floatArrayOf(h * 0.40f, h * 0.64f)
        for (ry in topYs) {
            pFill.color = Color.rgb(165, 110, 60)
            c.drawRoundRect(RectF(w * 0.10f, ry, w * 0.90f, ry + h * 0.028f), h * 0.012f, h * 0.012f, pFill)
            pFill.color = Color.rgb(140, 90, 45)
            c.drawRect(w * 0.10f, ry + h * 0.02f, w * 0.90f, ry + h * 0.028f, pFill)
        }
    }

    private fun drawObj(c: Canvas, o: Obj, now: Long) {
        val r = o.r
        when (o.kind) {
            O_ICE -> {
                // تلج
                pFill.color = Color.argb(215, 195, 235, 255)
                c.drawRoundRect(RectF(o.x - r * 0.8f, o.y - r * 0.8f, o.x + r * 0.8f, o.y + r * 0.8f), r * 0.18f, r * 0.18f, pFill)
                pStroke.color = Color.rgb(150, 205, 240); pStroke.strokeWidth = r * 0.07f
                c.drawRoundRect(RectF(o.x - r * 0.8f, o.y - r * 0.8f, o.x + r * 0.8f, o.y + r * 0.8f), r * 0.18f, r * 0.18f, pStroke)
                pFill.color = Color.argb(160, 255, 255, 255)
                c.drawRoundRect(RectF(o.x - r * 0.6f, o.y - r * 0.6f, o.x - r * 0.15f, o.y - r * 0.15f), r * 0.1f, r * 0.1f, pFill)
            }
            O_GOLD -> {
                // فخار دهبي (25)
                pFill.color = Color.rgb(250, 200, 60)
                val path = Path()
                path.moveTo(o.x - r * 0.42f, o.y - r * 0.95f)
                path.cubicTo(o.x - r * 0.95f, o.y - r * 0.5f, o.x - r * 0.8f, o.y + r * 0.55f, o.x - r * 0.5f, o.y + r * 0.8f)
                path.lineTo(o.x + r * 0.5f, o.y + r * 0.8f)
                path.cubicTo(o.x + r * 0.8f, o.y + r * 0.55f, o.x + r * 0.95f, o.y - r * 0.5f, o.x + r * 0.42f, o.y - r * 0.95f)
                path.close()
                c.drawPath(path, pFill)
                pStroke.color = Color.rgb(205, 155, 30); pStroke.strokeWidth = r * 0.07f
                c.drawPath(path, pStroke)
                // زينة
                pFill.color = Color.rgb(205, 155, 30)
                c.drawRoundRect(RectF(o.x - r * 0.48f, o.y - r * 1.05f, o.x + r * 0.48f, o.y - r * 0.82f), r * 0.1f, r * 0.1f, pFill)
                pStroke.strokeWidth = r * 0.06f
                c.drawLine(o.x - r * 0.6f, o.y - r * 0.1f, o.x + r * 0.6f, o.y - r * 0.1f, pStroke)
                c.drawLine(o.x - r * 0.62f, o.y + r * 0.28f, o.x + r * 0.62f, o.y + r * 0.28f, pStroke)
                Ui.sparkle(c, o.x + r * 0.45f, o.y - r * 0.45f, r * 0.2f, Color.WHITE, now / 700f)
            }
            else -> {
                // فخار
                pFill.color = Color.rgb(215, 130, 70)
                val p = Path()
                p.moveTo(o.x - r * 0.42f, o.y - r * 0.95f)
                p.cubicTo(o.x - r * 0.95f, o.y - r * 0.5f, o.x - r * 0.8f, o.y + r * 0.55f, o.x - r * 0.5f, o.y + r * 0.8f)
                p.lineTo(o.x + r * 0.5f, o.y + r * 0.8f)
                p.cubicTo(o.x + r * 0.8f, o.y + r * 0.55f, o.x + r * 0.95f, o.y - r * 0.5f, o.x + r * 0.42f, o.y - r * 0.95f)
                p.close()
                c.drawPath(p, pFill)
                pStroke.color = Color.rgb(175, 95, 45); pStroke.strokeWidth = r * 0.07f
                c.drawPath(p, pStroke)
                pFill.color = Color.rgb(175, 95, 45)
                c.drawRoundRect(RectF(o.x - r * 0.48f, o.y - r * 1.05f, o.x + r * 0.48f, o.y - r * 0.82f), r * 0.1f, r * 0.1f, pFill)
                pStroke.strokeWidth = r * 0.06f
                c.drawLine(o.x - r * 0.6f, o.y - r * 0.10f, o.x + r * 0.6f, o.y - r * 0.10f, pStroke)
                c.drawLine(o.x - r * 0.62f, o.y + r * 0.28f, o.x + r * 0.62f, o.y + r * 0.28f, pStroke)
            }
        }
        // عينين + بُق
        pFill.color = Color.WHITE
        // Every kind gets the same face on top of its body.
        c.drawCircle(o.x - r * 0.22f, o.y - r * 0.25f, r * 0.15f, pFill)
        c.drawCircle(o.x + r * 0.22f, o.y - r * 0.25f, r * 0.15f, pFill)
        pFill.color = Ui.INK
        c.drawCircle(o.x - r * 0.19f, o.y - r * 0.23f, r * 0.07f, pFill)
        c.drawCircle(o.x + r * 0.25f, o.y - r * 0.23f, r * 0.07f, pFill)
        pStroke.color = Ui.INK; pStroke.strokeWidth = r * 0.05f
        c.drawArc(RectF(o.x - r * 0.18f, o.y + r * 0.05f, o.x + r * 0.18f, o.y + r * 0.35f), 15f, 150f, false, pStroke)
    }

    private fun drawCursor(c: Canvas, h: HandSlot, now: Long) {
        if (h.x.isNaN()) return
        val d = resources.displayMetrics.density
        // Glove size is 48 dp, and its look follows the fist state.
        Ui.glove(c, h.x, h.y, 48f * d, h.closed)
    }

    private fun drawHud(c: Canvas, now: Long) {
        val w = width.toFloat(); val h = height.toFloat()
        val d = resources.displayMetrics.density

        // إطار الكاميرا + النقط تحته + الساعة في النص فوق
        val camRect = Ui.camRect(d)
        // The status value is 1 while at least one hand is tracked.
        val live = hands.any { it.visible }
        Ui.camFrame(c, d, if (live) 1f else 0f, font)
        Ui.scorePill(c, camRect.left + 2f * d, camRect.bottom + 14f * d, d, score, font)
        Ui.stopwatch(c, w / 2f, camRect.top + 30f * d, 34f * d, timeLeft.toInt().coerceAtLeast(0), font)

        // شريط الوقت تحت
        if (mode == SM_PLAYING) {
            // Bar based on the 60 s round; it turns red under 25%.
            val frac = (timeLeft / 60f).coerceIn(0f, 1f)
            pFill.color = Color.argb(60, 255, 255, 255)
            c.drawRoundRect(RectF(0f, h - 10f * d, w, h - 4f * d), 3f * d, 3f * d, pFill)
            pFill.color = if (frac > 0.25f) Color.rgb(255, 200, 90) else Ui.RED
            c.drawRoundRect(RectF(w - w * frac, h - 10f * d, w, h - 4f * d), 3f * d, 3f * d, pFill)
        }

        // Hint shown only during play and only for its first 8 s.
        if (mode == SM_PLAYING && now < hintUntil)
            Ui.text(c, "حرّك إيدك بسرعة ناحية الفخار أو التلج عشان تكسره",
                w / 2f, h - 22f * d, 14f * d, Color.WHITE, Color.argb(160, 120, 60, 20), Paint.Align.CENTER, font, 0.1f)
    }

    /* ─────────────────── input ─────────────────── */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Only game-over taps act; every event is consumed.
        if (e.action == MotionEvent.ACTION_DOWN && mode == SM_OVER) {
            val d = resources.displayMetrics.density
            val (btn, home) = Ui.overButtons(width.toFloat(), height.toFloat(), d)
            if (btn.contains(e.x, e.y)) { startRound(); onHaptic?.invoke(12) }
            else if (home.contains(e.x, e.y)) onExitHome?.invoke()
        }
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Spawns the first wave once the view has a size if startRound ran before that.
        if (mode == SM_PLAYING && objs.isEmpty()) spawnWave()
    }
}
