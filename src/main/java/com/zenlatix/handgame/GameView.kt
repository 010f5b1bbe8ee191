/*
 * Turns hand landmarks into aim points and pinch shots for a timed bubble-popping round drawn on a
 * custom View. updateHands is called from outside with each detection result; it smooths the palm
 * centre, predicts ahead of fast motion, detects pinches, and calls shoot, which pops the nearest
 * bubble. onDraw drives the rest: while playing and unpaused it advances the round with update
 * (spawning, movement, missed bubbles, timers), then draws and schedules the next frame. The
 * bubble, particle, ring and pop lists and the score, combo and lives fields are shared by both
 * paths. startRound leaves idle mode, finish switches to the result mode once, and touches there
 * restart or exit.
 */
package com.zenlatix.handgame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Idle lasts until startRound, playing lasts until finish, and over shows the result; onTouchEvent
 * branches on all three.
 */
private const val MODE_IDLE = 0
private const val MODE_PLAYING = 1
private const val MODE_OVER = 2

class GameView(ctx: Context) : View(ctx) {

    // ===== الحالات =====
    var mode: Int = MODE_IDLE            // 0 قائمة(خارجية) • 1 لعب • 2 نتيجة الجولة
        private set
    /**
     * best is not reset by startRound, so it carries across rounds and is only raised in finish.
     */
    var score = 0; private set
    var best = 0; private set
    /**
     * Set from outside and shown by drawHud only when above zero.
     */
    var fps = 0

    // ===== إعدادات من الواجهة =====
    var pinchOn = 0.45f
    var showSkeleton = false
    var soundOn = true
    /**
     * Milliseconds of velocity extrapolation used for the aim point; zero turns prediction off.
     */
    var predictionMs = 60f

    // ===== ردود فعل =====
    var onExitHome: (() -> Unit)? = null
    /**
     * onGameOver gets the final score from finish; onHaptic gets 8 per shot, 12 on restart, 40 per
     * missed bubble and 80 at round end.
     */
    var onGameOver: ((Int) -> Unit)? = null
    var onHaptic: ((Int) -> Unit)? = null

    // ===== تتبّع الأيدي =====
    private class OneEuro(private val minCutoff: Float = 1.0f, private val beta: Float = 0.03f, private val dCutoff: Float = 1.0f) {
        private var y: Float? = null; private var dy: Float? = null; private var lastX: Float? = null; private var lastT = 0L
        /**
         * Smoothing factor from a cutoff in Hz and dt in seconds; cutoff 1 at dt 1/60 gives tau ≈
         * 0.159 and alpha ≈ 1/(1 + 9.55) ≈ 0.095.
         */
        private fun alpha(cutoff: Float, dt: Float): Float { val tau = 1f / (2f * PI.toFloat() * cutoff); return 1f / (1f + tau / dt) }
        fun filter(v: Float, t: Long): Float {
            // Timestamps are milliseconds; the first call, or a time that does not move forward,
            // falls back to 1/60 s.
            val dt = if (lastT == 0L) 1f / 60f else ((t - lastT).toFloat() / 1000f).let { if (it <= 0f) 1f / 60f else it }
            lastT = t
            val prev = lastX
            // The raw derivative is zero on the first sample because there is no previous value.
            val dvRaw = if (prev == null) 0f else (v - prev) / dt
            lastX = v
            val aD = alpha(dCutoff, dt)
            val dvHat = if (dy == null) dvRaw else aD * dvRaw + (1 - aD) * dy!!
            dy = dvHat
            // The input is in pixels here, so a smoothed speed of 300 px/s gives cutoff 1 + 9 = 10
            // Hz and, at dt 1/60, alpha ≈ 0.51, following the hand much more closely.
            val cutoff = minCutoff + beta * abs(dvHat)
            val a = alpha(cutoff, dt)
            // The first sample passes through unchanged.
            val out = if (y == null) v else a * v + (1 - a) * y!!
            y = out
            return out
        }
        /**
         * After reset the next filter call behaves like the first one.
         */
        fun reset() { y = null; dy = null; lastX = null; lastT = 0L }
    }

    /**
     * State for one tracked hand. sx/sy stay NaN until a first accepted frame; vx/vy are pixels
     * per millisecond; prevT is the time of the last accepted frame; aimX/aimY is where shots
     * land.
     */
    private class HandSlot(val idx: Int) {
        val fx = OneEuro(); val fy = OneEuro()
        var sx = Float.NaN; var sy = Float.NaN
        var vx = 0f; var vy = 0f; var prevT = 0L
        var aimX = 0f; var aimY = 0f
        var visible = false; var pinched = false
        var lastSeen = 0L; var lastShot = 0L
        var pts: Array<FloatArray>? = null
        var hits = 0
        var lastSize = 0f // حجم اليد للتأكد من الاستقرار

        /**
         * lastSeen, lastShot, prevT and the aim point are kept, so the 170 ms shot cooldown still
         * applies right after a restart.
         */
        fun reset() {
            fx.reset(); fy.reset(); sx = Float.NaN; sy = Float.NaN
            vx = 0f; vy = 0f; visible = false; pinched = false
            pts = null; hits = 0; lastSize = 0f
        }
    }

    /**
     * Landmark list entry 0 always feeds slot 0 and entry 1 slot 1, so a slot follows list order,
     * not a particular hand.
     */
    private val hands = arrayOf(HandSlot(0), HandSlot(1))

    /**
     * Expects normalized landmark coordinates and a millisecond time; positions depend on width
     * and height, so the view must be laid out first. Lists with fewer than 21 points are skipped
     * and count as not seen.
     */
    fun updateHands(landmarks: List<List<NormalizedLandmark>>, now: Long) {
        val seen = BooleanArray(2)
        for (hi in 0 until min(2, landmarks.size)) {
            val lm = landmarks[hi]
            if (lm.size < 21) continue
            val h = hands[hi]
            // Raw points for the skeleton are stored before the size check, so they update even on
            // a rejected frame.
            h.pts = Array(21) { i -> floatArrayOf(lm[i].x(), lm[i].y()) }
            h.visible = true; h.lastSeen = now; seen[hi] = true

            val tip = lm[8]; val thumb = lm[4]; val wrist = lm[0]; val knuckle = lm[9]
            // مركز الكف = متوسط مفاصل المشط (0,5,9,13,17)
            val palmIdx = intArrayOf(0, 5, 9, 13, 17)
            var cx = 0f; var cy = 0f
            for (i in palmIdx) { cx += lm[i].x(); cy += lm[i].y() }
            cx /= 5f; cy /= 5f
            // حجم اليد = طول المعصم↔مفصل الإصبع الوسطى للكشف عن قفزات الكاميرا
            val handSize = max(0.02f, hypot(wrist.x() - knuckle.x(), wrist.y() - knuckle.y()))
            if (h.lastSize > 0f) {
                val ratio = handSize / h.lastSize
                // A size jump outside 0.62–1.6× of the last accepted size drops this frame's
                // position, pinch and shot, but refreshes lastSeen so the hand does not disappear.
                // Later frames are compared against the last accepted size until 320 ms pass with
                // no accepted frame; then the new size is taken.
                if ((ratio > 1.6f || ratio < 0.62f) && now - h.prevT <= 320) { h.lastSeen = now; continue } // قفزة حجم = خطأ كشف
            }
            h.lastSize = handSize

            // تنعيم موضع الكف بفلتر One Euro
            val raw = mapPoint(cx, cy)
            val fxp = h.fx.filter(raw.first, now)
            val fyp = h.fy.filter(raw.second, now)

            // منطقة ميتة صغيرة: تجاهل الاهتزاز الأقل من 2px
            var sxp = fxp; var syp = fyp
            // Each axis is held separately against the last shown position, so slow drift under 2
            // px per frame does not move the glove at all.
            if (!h.sx.isNaN()) {
                if (abs(sxp - h.sx) < 2f) sxp = h.sx
                if (abs(syp - h.sy) < 2f) syp = h.sy
            }

            // سرعة الموضع (بكسل لكل مللي ثانية)
            if (!h.sx.isNaN()) {
                // dt is floored at 8 ms to avoid huge speeds from close timestamps; moving 20 px
                // in 33 ms gives 0.6 px/ms.
                val dt = (now - h.prevT).coerceAtLeast(8).toFloat()
                h.vx = (sxp - h.sx) / dt; h.vy = (syp - h.sy) / dt
            }
            h.prevT = now
            h.sx = sxp; h.sy = syp

            // قرب حواف الكاميرا ما نوقّع الموضع
            val nearEdgeX = cx < 0.12f || cx > 0.88f
            val nearEdgeY = cy < 0.12f || cy > 0.88f
            val nearEdge = nearEdgeX || nearEdgeY

            // التوقّع: لو اليد تتحرك بسرعة، نسحب الهدف لأمام حركتها لتعويض الكمون
            // لكن ما نوقّع عند الحواف ولا لو السرعة منخفضة (تجنب القفز)
            val speed = hypot(h.vx, h.vy)
            // Example: speed 0.4 px/ms gives look 0.5, so with 60 ms the aim leads by vx·30 ms,
            // about 12 px along the motion; from 0.8 px/ms the full 60 ms is used.
            if (!nearEdge && speed > 0.12f && predictionMs > 0f) {
                val look = (speed / 0.8f).coerceAtMost(1f) // أخف عند السرعة المنخفضة
                val pxp = sxp + h.vx * predictionMs * look
                val pyp = syp + h.vy * predictionMs * look
                // تحديد أقصى إزاحة ~110px لمنع القفز البعيد
                val maxO = 110f
                val dox = pxp - sxp; val doy = pyp - syp
                val off = hypot(dox, doy)
                // A longer lead is scaled back to 110 px in the same direction.
                h.aimX = if (off > maxO) sxp + dox / off * maxO else pxp
                h.aimY = if (off > maxO) syp + doy / off * maxO else pyp
            } else {
                h.aimX = sxp; h.aimY = syp
            }
            // ضغط الأطراف قرب حواف الشاشة ثم حصر الهدف داخلها
            h.aimX = soften(h.aimX, width.toFloat()).coerceIn(6f, width - 6f)
            h.aimY = soften(h.aimY, height.toFloat()).coerceIn(6f, height - 6f)

            // قرصة: مسافة الإبهام↔السبابة مطبّعة بحجم اليد، مع هامش بين التشغيل والإطفاء
            val dp = hypot(thumb.x() - tip.x(), thumb.y() - tip.y())
            val pn = dp / handSize
            val prev = h.pinched
            // Hysteresis: between pinchOn and pinchOn + 0.17 the previous state is kept, so jitter
            // near the threshold does not toggle it.
            if (!prev && pn < pinchOn) h.pinched = true
            else if (prev && pn > pinchOn + 0.17f) h.pinched = false
            // طلقة عند الضغطة الجديدة
            if (h.pinched && !prev && mode == MODE_PLAYING && !paused) shoot(h, now)
        }
        // إخفاء اليد إن اختفت مدة
        for (hi in 0 until 2) if (!seen[hi]) {
            val h = hands[hi]
            if (now - h.lastSeen > 320) { h.visible = false; h.pts = null }
        }
        // جودة التتبع: نسبة الإطارات التي فيها يد
        framesTotal++
        if (seen[0] || seen[1]) framesWithHand++
        if (now - qualityT > 800) {
            quality = if (framesTotal > 0) framesWithHand.toFloat() / framesTotal else 0f
            framesTotal = 0; framesWithHand = 0; qualityT = now
        }
    }

    private var framesTotal = 0; private var framesWithHand = 0; private var quality = 0f; private var qualityT = 0L

    // خريطة الإحداثيات من العدسة الأمامية معكوسة أفقياً
    private fun mapPoint(nx: Float, ny: Float): Pair<Float, Float> {
        // Mirrored horizontally: nx 0.25 on a 1000 px wide view maps to x 750.
        val x = (1f - nx) * width
        val y = ny * height
        return Pair(x, y)
    }

    // ضغط خفيف للقيم القريبة من الحواف (8% من كل طرف)
    private fun soften(v: Float, max: Float): Float {
        // The outer 8% on each side is squeezed to 35%: on 1000 px, 20 becomes 80 − 60·0.35 = 59
        // and 990 becomes 920 + 70·0.35 = 944.5; values inside the margin are unchanged and the
        // curve is continuous at it.
        val margin = max * 0.08f
        return when {
            v < margin -> margin - (margin - v) * 0.35f
            v > max - margin -> max - margin + (v - (max - margin)) * 0.35f
            else -> v
        }
    }

    // ===== الفقاعات =====
    private class Bubble(var x: Float, var y: Float, var r: Float, var vy: Float, var drift: Float, var phase: Float, var hue: Int, var gold: Boolean, var born: Long)
    private val bubbles = ArrayList<Bubble>()
    /**
     * life is the lifetime in ms and t the creation time.
     */
    private class Particle(var x: Float, var y: Float, var vx: Float, var vy: Float, var r: Float, var life: Long, var t: Long, var hue: Int, var gold: Boolean)
    private val particles = ArrayList<Particle>()
    /**
     * A shot marker that expands and fades over life ms.
     */
    private class Ring(var x: Float, var y: Float, var t: Long, var life: Long)
    private val rings = ArrayList<Ring>()

    // ===== مستوى/إيقاع =====
    private var startedAt = 0L
    /**
     * Milliseconds since the last spawn, compared against spawnEvery.
     */
    private var spawnTimer = 0f
    private var spawnEvery = 1150f
    private var level = 1
    private var lives = 3
    private var timeLeft = 90f            // ⏱️ مؤقّت الجولة (ثواني)
    private var combo = 1
    /**
     * After this time update drops the combo back to 1.
     */
    private var comboUntil = 0L
    /**
     * hitFlash and shake run from 1 down to 0 in update and scale the effects in draw.
     */
    private var hitFlash = 0f
    private var shake = 0f
    private var paused = false
    private var lastFrame = 0L
    private val rnd = Random(System.nanoTime())

    private val pBubble = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val pSmall = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pSkel = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2.4f; color = Color.argb(190, 84, 242, 166) }
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pDim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(150, 5, 7, 15) }
    private val pOverlay = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 4, 7, 16) }

    /**
     * Landmark index pairs joined by lines in drawSkeleton.
     */
    private val conn = arrayOf(
        intArrayOf(0,1),intArrayOf(1,2),intArrayOf(2,3),intArrayOf(3,4),
        intArrayOf(0,5),intArrayOf(5,6),intArrayOf(6,7),intArrayOf(7,8),
        intArrayOf(5,9),intArrayOf(9,10),intArrayOf(10,11),intArrayOf(11,12),
        intArrayOf(9,13),intArrayOf(13,14),intArrayOf(14,15),intArrayOf(15,16),
        intArrayOf(13,17),intArrayOf(17,18),intArrayOf(18,19),intArrayOf(19,20),
        intArrayOf(0,17))

    // نسبة أبعاد إطار الكاميرا
    private var frameAspect = 3f / 4f
    /**
     * Values of 0.05 or below are ignored.
     */
    fun setFrameAspect(a: Float) { if (a > 0.05f) frameAspect = a }

    private val font: Typeface = Ui.font(ctx)
    private val pops = ArrayList<Ui.Pop>()

    /**
     * Resets all round state except best, shows the hint for 6 s and resets both hands so the
     * filters and size check start fresh.
     */
    fun startRound() {
        score = 0; lives = 3; level = 1; spawnEvery = 1150f; timeLeft = 90f; combo = 1; comboUntil = 0L
        bubbles.clear(); particles.clear(); rings.clear(); pops.clear()
        spawnTimer = 0f; shake = 0f; hitFlash = 0f; paused = false
        startedAt = SystemClock.uptimeMillis()
        hintUntil = startedAt + 6000
        mode = MODE_PLAYING
        hands.forEach { it.reset() }
        invalidate()
    }

    /**
     * Has effect only while playing; when paused update is skipped but drawing goes on.
     */
    fun setPaused(p: Boolean) { if (mode == MODE_PLAYING) paused = p }

    private var hintUntil = 0L

    // ===== انفجار فقاعة =====
    private fun pop(b: Bubble, now: Long) {
        bubbles.remove(b)
        Sfx.play("pop")
        val points = (if (b.gold) 50 else 10) * combo
        score += points
        pops.add(Ui.Pop(b.x, b.y - b.r, "+${points}", now, Color.rgb(120, 255, 160)))
        combo = (combo + 1).coerceAtMost(5)
        comboUntil = now + 1600
        hitFlash = 1f
        // Burst of 22 or 12 particles in random directions at 60–320 px/s with a 40 px/s upward
        // bias, each living 320–620 ms.
        val n = if (b.gold) 22 else 12
        for (i in 0 until n) {
            val a = rnd.nextFloat() * (2f * PI.toFloat())
            val s = 60f + rnd.nextFloat() * 260f
            particles.add(Particle(b.x, b.y, cos(a) * s, sin(a) * s - 40f, 2f + rnd.nextFloat() * 3f,
                320L + (rnd.nextFloat() * 300f).toLong(), now, b.hue, b.gold))
        }
    }

    // 🔫 إطلاق عند القرصة: حلقة مرئية + إصابة أقرب فقاعة تحت الهدف
    private fun shoot(h: HandSlot, now: Long) {
        // Per-hand cooldown of 170 ms; the ring and haptic happen even when nothing is hit.
        if (now - h.lastShot < 170) return
        h.lastShot = now
        onHaptic?.invoke(8)
        // طلقة بصرية لكل إطلاق
        rings.add(Ring(h.aimX, h.aimY, now, 320L))
        // هامش 16px حول كل فقاعة، ونختار الأقرب للهدف
        var best: Bubble? = null; var bestD = Float.MAX_VALUE
        for (b in bubbles) {
            val d = hypot(b.x - h.aimX, b.y - h.aimY)
            val slop = 16f
            if (d < b.r + slop && d < bestD) { bestD = d; best = b }
        }
        best?.let { pop(it, now); h.hits++ }
    }

    // ===== توليد =====
    private fun spawn() {
        // Radius is 0.0512–0.0928 of the shorter side, about 55–100 px on a 1080 px wide view.
        val sMin = min(width, height)
        val r0 = sMin * (0.032f + rnd.nextFloat() * 0.026f) * 1.6f
        // About 7% of bubbles are gold; gold ones use hue 45 and rise 1.25× faster.
        val gold = rnd.nextFloat() < 0.07f
        val colors = intArrayOf(190, 205, 280, 320, 350, 45)
        // Keeps the whole bubble plus 8 px inside the sides; the floor of 1 keeps the range
        // positive on very narrow views.
        val x = r0 + 8f + rnd.nextFloat() * (width - 2 * r0 - 16f).coerceAtLeast(1f)
        // Bubbles start fully below the bottom edge and rise into view.
        val y0 = height + r0 + rnd.nextFloat() * 40f
        // Rise speed in px/s: 74–102 at level 1, growing by 10 per level.
        val speed = (64f + level * 10f + rnd.nextFloat() * 28f) * (if (gold) 1.25f else 1f)
        val drift = (rnd.nextFloat() * 2f - 1f) * (18f + level * 2f)
        bubbles.add(Bubble(x, y0, r0, speed, drift, rnd.nextFloat() * 6.28f, if (gold) 45 else colors[rnd.nextInt(colors.size)], gold, SystemClock.uptimeMillis()))
    }

    /**
     * Each frame schedules the next, so this is the game loop. The step is capped at 48 ms so a
     * stall does not move bubbles far, and the first frame assumes 16 ms.
     */
    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        val dt = if (lastFrame == 0L) 16f else (now - lastFrame).toFloat()
        lastFrame = now
        val ddt = dt.coerceAtMost(48f)
        if (mode == MODE_PLAYING && !paused) update(ddt, now)
        draw(canvas, now)
        postInvalidateOnAnimation()
    }

    private fun update(dt: Float, now: Long) {
        val s = dt / 1000f
        timeLeft -= s
        // Running out of time ends the round through finish and stops this update.
        if (timeLeft <= 0f) { timeLeft = 0f; finish(); return }
        val elapsed = 90f - timeLeft
        // The level is based on the round clock, so paused time does not count. It rises every 18 s.
        // Spawn interval goes 1040 ms at level 1, 380 ms at level 7, and stays at the 360 ms floor
        // from level 8 on.
        level = 1 + (elapsed / 18f).toInt()
        spawnEvery = (1150f - level * 110f).coerceAtLeast(360f)
        spawnTimer += dt
        // The timer restarts at zero, dropping any overshoot; above level 3 there is a 30% chance
        // of a second bubble.
        if (spawnTimer >= spawnEvery) { spawnTimer = 0f; spawn(); if (level > 3 && rnd.nextFloat() < 0.30f) spawn() }
        if (now > comboUntil && combo > 1) combo = 1
        val it = bubbles.iterator()
        while (it.hasNext()) {
            val b = it.next()
            // Bubbles rise at vy and sway sideways by a sine of phase, held inside the side walls.
            b.y -= b.vy * s
            b.phase += s * 1.6f
            b.x += sin(b.phase) * b.drift * s
            if (b.x < b.r) b.x = b.r
            if (b.x > width - b.r) b.x = width - b.r
            // A bubble fully past the top costs a life, resets the combo and shakes the screen; at
            // zero lives the update stops at once.
            if (b.y + b.r < 0f) {
                it.remove(); lives--; combo = 1; shake = 1f
                Sfx.play("fail", 0.7f)
                onHaptic?.invoke(40)
                if (lives <= 0) { finish(); return }
            }
        }
        val pi = particles.iterator()
        while (pi.hasNext()) {
            // Particles fall with 900 px/s² gravity and lose 1.5% of horizontal speed per frame.
            val p = pi.next(); val age = (now - p.t).toFloat() / p.life
            if (age >= 1f) { pi.remove(); continue }
            p.x += p.vx * s; p.y += p.vy * s; p.vy += 900f * s; p.vx *= 0.985f
        }
        rings.removeAll { now - it.t > it.life }
        // Score pops last 900 ms.
        pops.removeAll { now - it.t > 900 }
        // From 1, the shake fades in about 0.42 s and the flash in 0.25 s.
        if (shake > 0f) shake = (shake - s * 2.4f).coerceAtLeast(0f)
        if (hitFlash > 0f) hitFlash = (hitFlash - s * 4f).coerceAtLeast(0f)
    }

    /**
     * The mode check makes finish run once per round even though both the timer and lives paths
     * call it.
     */
    private fun finish() {
        if (mode != MODE_PLAYING) return
        mode = MODE_OVER
        if (score > best) best = score
        Sfx.play("success")
        onHaptic?.invoke(80)
        onGameOver?.invoke(score)
    }

    /**
     * Drawing is back to front: scene, bubbles, particles, pops, rings, skeleton, gloves, flash,
     * frame, HUD, then overlays; the shake offset applies to all of it between save and restore.
     */
    private fun draw(c: Canvas, now: Long) {
        val w = width.toFloat(); val h = height.toFloat()
        c.save()
        // Random offset of up to 8 px on each axis, scaled by shake.
        if (shake > 0f) c.translate(((rnd.nextFloat() * 2 - 1) * 8f * shake), ((rnd.nextFloat() * 2 - 1) * 8f * shake))
        drawScene(c, w, h, now)
        for (b in bubbles) drawBubble(c, b, now)
        for (p in particles) {
            // Alpha fades from 1 to 0 over the particle's life while the radius shrinks from 1.3×
            // to 0.6×.
            val a = 1f - (now - p.t).toFloat() / p.life
            pFill.color = if (p.gold) Color.rgb(255, 215, 94) else Color.HSVToColor(floatArrayOf(p.hue.toFloat(), 0.9f, 1f))
            pFill.alpha = (255 * a.coerceIn(0f, 1f)).toInt()
            c.drawCircle(p.x, p.y, p.r * (0.6f + a * 0.7f), pFill)
        }
        // pFill is shared by the other draw steps, so its alpha is restored here.
        pFill.alpha = 255
        Ui.drawPops(c, pops, now, 0.055f * w, font)
        for (r in rings) {
            // Rings grow from 12 to 58 px while fading and thinning.
            val a = (now - r.t).toFloat() / r.life
            pStroke.color = Color.argb(((1f - a) * 200).toInt(), 142, 241, 255)
            pStroke.strokeWidth = 3f * (1f - a) + 0.6f
            c.drawCircle(r.x, r.y, 12f + 46f * a, pStroke)
        }
        if (showSkeleton) for (hd in hands) drawSkeleton(c, hd)
        for (hd in hands) if (hd.visible) drawReticle(c, hd, now)
        // A full-screen tint whose alpha falls from 30 with hitFlash.
        if (hitFlash > 0f) { pFill.color = Color.argb((30 * hitFlash).toInt(), 191, 248, 255); c.drawRect(0f, 0f, w, h, pFill); pFill.alpha = 255 }
        Ui.playFrame(c, w, h, resources.displayMetrics.density)
        drawHud(c, now)
        if (mode == MODE_OVER) Ui.gameOver(c, w, h, resources.displayMetrics.density, "خلصت الجولة", "فرقعت فقاعات كتير!", score, best, font, now, Color.rgb(56, 182, 255))
        if (paused && mode == MODE_PLAYING) {
            c.drawRect(0f, 0f, w, h, pOverlay)
            pText.color = Color.WHITE; pText.textSize = w * 0.07f; pText.textAlign = Paint.Align.CENTER
            c.drawText("إيقاف مؤقت", w / 2f, h / 2f, pText)
            pSmall.color = Color.argb(200, 200, 220, 255); pSmall.textSize = w * 0.038f; pSmall.textAlign = Paint.Align.CENTER
            c.drawText("اضغط على الشاشة عشان تكمّل", w / 2f, h / 2f + w * 0.08f, pSmall)
        }
        c.restore()
    }

    /**
     * Sky gradient, three swaying light beams, a sand curve near the bottom and two swaying
     * seaweed lines, all drawn from the current time.
     */
    private fun drawScene(c: Canvas, w: Float, h: Float, now: Long) {
        // سماء
        pFill.shader = LinearGradient(0f, 0f, 0f, h, Color.rgb(18, 96, 168), Color.rgb(52, 178, 208), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, pFill); pFill.shader = null
        // أشعة
        pFill.color = Color.argb(18, 255, 255, 255)
        for (i in 0 until 3) {
            // Beams are centred at 20%, 50% and 80% of the width and sway by up to 3% of it.
            val cx = w * (0.2f + i * 0.3f) + sin((now / 2600f) + i) * w * 0.03f
            val p = Path(); p.moveTo(cx - w * 0.05f, 0f); p.lineTo(cx + w * 0.05f, 0f); p.lineTo(cx + w * 0.16f, h * 0.75f); p.lineTo(cx - w * 0.16f, h * 0.75f); p.close()
            c.drawPath(p, pFill)
        }
        // رمل
        pFill.color = Color.rgb(238, 210, 150)
        val sand = Path()
        sand.moveTo(0f, h); sand.lineTo(0f, h * 0.94f)
        sand.quadTo(w * 0.25f, h * 0.90f, w * 0.5f, h * 0.94f)
        sand.quadTo(w * 0.75f, h * 0.98f, w, h * 0.93f)
        sand.lineTo(w, h); sand.close(); c.drawPath(sand, pFill)
        // أعشاب بحرية تتمايل
        pStroke.color = Color.rgb(60, 170, 110); pStroke.strokeWidth = 6f
        val sway = sin(now / 900f) * w * 0.012f
        c.drawLine(w * 0.08f, h * 0.97f, w * 0.08f + sway, h * 0.88f, pStroke)
        c.drawLine(w * 0.92f, h * 0.96f, w * 0.92f - sway, h * 0.87f, pStroke)
    }

    /**
     * Radius wobbles ±3% over time; the radial gradient centre is offset up and left so the light
     * side is there, under a small white highlight.
     */
    private fun drawBubble(c: Canvas, b: Bubble, now: Long) {
        val born = (now - b.born).toFloat()
        val squash = 1f + sin(born / 220f) * 0.03f
        val rr = b.r * squash
        val colors = if (b.gold) intArrayOf(Color.rgb(255, 246, 200), Color.rgb(255, 199, 60), Color.rgb(190, 120, 10))
        else intArrayOf(Color.HSVToColor(floatArrayOf(b.hue.toFloat(), 1f, 1f)),
            Color.HSVToColor(floatArrayOf(b.hue.toFloat(), 0.95f, 0.75f)),
            Color.HSVToColor(floatArrayOf(b.hue.toFloat(), 0.9f, 0.5f)))
        pBubble.shader = RadialGradient(b.x - rr * 0.35f, b.y - rr * 0.35f, rr * 1.05f, colors, floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(b.x, b.y, rr, pBubble); pBubble.shader = null
        pStroke.color = if (b.gold) Color.argb(240, 255, 235, 160) else Color.HSVToColor(220, floatArrayOf(b.hue.toFloat(), 0.9f, 1f))
        pStroke.strokeWidth = 2f; c.drawCircle(b.x, b.y, rr, pStroke)
        pFill.color = Color.argb(140, 255, 255, 255)
        c.drawCircle(b.x - rr * 0.33f, b.y - rr * 0.36f, rr * 0.22f, pFill); pFill.alpha = 255
        if (b.gold) { pText.color = Color.argb(230, 90, 55, 0); pText.textSize = rr * 0.9f; pText.textAlign = Paint.Align.CENTER; c.drawText("★", b.x, b.y + rr * 0.33f, pText) }
    }

    /**
     * Uses the raw landmark points, not the smoothed position, so the skeleton shows the detector
     * output; the index tip (8) is drawn larger.
     */
    private fun drawSkeleton(c: Canvas, h: HandSlot) {
        val p = h.pts ?: return
        val s = Array(21) { i -> mapPoint(p[i][0], p[i][1]) }
        for (cn in conn) c.drawLine(s[cn[0]].first, s[cn[0]].second, s[cn[1]].first, s[cn[1]].second, pSkel)
        for (i in 0 until 21) { pDot.color = if (i == 8) Color.rgb(56, 225, 255) else Color.argb(230, 120, 255, 200); c.drawCircle(s[i].first, s[i].second, if (i == 8) 5.5f else 3.2f, pDot) }
    }

    /**
     * The glove is drawn at the smoothed palm position, not at the predicted aim point where shots
     * land.
     */
    private fun drawReticle(c: Canvas, h: HandSlot, now: Long) {
        if (h.sx.isNaN()) return
        // قفاز عند موضع الكف المنعَّم
        Ui.glove(c, h.sx, h.sy, 48f * resources.displayMetrics.density, h.pinched)
    }

    /**
     * HUD items are placed relative to the camera frame rectangle from Ui.camRect.
     */
    private fun drawHud(c: Canvas, now: Long) {
        val w = width.toFloat(); val h = height.toFloat(); val d = resources.displayMetrics.density
        // إطار الكاميرا
        val camR = Ui.camRect(d)
        Ui.camFrame(c, d, quality, font)
        // النتيجة تحت الإطار من الجهة اليسرى
        Ui.scorePill(c, camR.left + 2f * d, camR.bottom + 14f * d, d, score, font)
        // ساعة إيقاف الجولة في الأعلى (وسط الشاشة)
        Ui.stopwatch(c, w / 2f, camR.top + 30f * d, 34f * d, timeLeft.toInt().coerceAtLeast(0), font)
        Ui.hearts(c, w - 16f * d, camR.top + 4f * d, d, lives)
        if (combo > 1) Ui.text(c, "×$combo", w / 2f, camR.top + 76f * d, 22f * d, Color.rgb(255, 120, 200), Color.WHITE, Paint.Align.CENTER, font, 0.12f)
        // شريط مؤقّت الجولة في أسفل الشاشة (يقصر مع مرور الوقت)
        if (mode == MODE_PLAYING) {
            // The bar shrinks toward the right edge and turns red at 30% or less, that is, below
            // 27 s.
            val frac = (timeLeft / 90f).coerceIn(0f, 1f)
            pFill.color = Color.argb(60, 255, 255, 255)
            c.drawRoundRect(RectF(0f, h - 10f * d, w, h - 4f * d), 3f * d, 3f * d, pFill)
            pFill.color = if (frac > 0.3f) Color.rgb(120, 235, 255) else Ui.RED
            c.drawRoundRect(RectF(w - frac * w, h - 10f * d, w, h - 4f * d), 3f * d, 3f * d, pFill)
        }
        // The hint shows for the first 6 s of a round, set by startRound.
        if (mode == MODE_PLAYING && now < hintUntil) Ui.text(c, "اقرص بإبهامك وسبابتك عشان ترمي", w / 2f, h - 22f * d, 15f * d, Color.WHITE, Color.argb(160, 20, 40, 70), Paint.Align.CENTER, font, 0.10f)
        if (fps > 0) Ui.text(c, "$fps fps", 14f * d, h - 14f * d, 11f * d, Color.argb(150, 255, 255, 255), null, Paint.Align.LEFT, font)
    }

    // لمس: استئناف بعد الإيقاف المؤقت أو أزرار شاشة النتيجة
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN) {
            when (mode) {
                MODE_IDLE -> {}
                MODE_PLAYING -> if (paused) setPaused(false)
                MODE_OVER -> {
                    val d = resources.displayMetrics.density
                    // The first rectangle restarts the round and the second calls onExitHome.
                    val btns = Ui.overButtons(width.toFloat(), height.toFloat(), d)
                    when {
                        btns.first.contains(e.x, e.y) -> { startRound(); onHaptic?.invoke(12) }
                        btns.second.contains(e.x, e.y) -> onExitHome?.invoke()
                    }
                }
            }
        }
        return true
    }
}
