/*
 * Runs a fruit-slicing game: fruit and bombs spawn above the top edge and fall under gravity, and
 * each tracked palm slices along the segment between its previous and current smoothed position.
 * Tracker callbacks run updateHands, which calls checkSlice; onDraw drives update for spawning,
 * physics, timer and particles. Fruit scores 10 times a combo of up to 5, while slicing a bomb or
 * letting fruit fall off the bottom costs a life. The round ends at zero lives or after 60 s.
 */
package com.zenlatix.handgame

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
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

// fruit kinds (kind 4 = bomb)
private const val KIND_MANGO = 0
private const val KIND_WATERMELON = 1
private const val KIND_GUAVA = 2
private const val KIND_ORANGE = 3
private const val KIND_BOMB = 4

private const val S_IDLE = 0
private const val S_PLAYING = 1
private const val S_OVER = 2

/**
 * Fruit-slicing game: tracked hands slice falling fruit and must avoid bombs.
 * Up to 2 hands slice independently.
 */
@SuppressLint("ViewConstructor")
class SliceGameView(context: Context) : View(context) {

    var onGameOver: ((Int) -> Unit)? = null
    var onExitHome: (() -> Unit)? = null
    var onHaptic: ((Int) -> Unit)? = null
    var showSkeleton = false
    var predictionMs = 40f

    private val font: Typeface = Ui.font(context)

    var mode = S_IDLE; private set // 0 before first round, 1 playing, 2 over
    var score = 0; private set
    var best = 0; private set
    /**
     * Lives left; a sliced bomb or a missed fruit takes one.
     */
    private var lives = 3
    private var timeLeft = 60f
    private var startedAt = 0L
    /**
     * Spawn clock in ms; spawnEvery shrinks as the round goes on.
     */
    private var spawnTimer = 0f
    private var spawnEvery = 950f
    /**
     * Score multiplier from 1 to 5; it drops back to 1 once comboUntil passes.
     */
    private var combo = 1
    private var comboUntil = 0L
    private var shake = 0f
    private var flash = 0f
    private var lastFrame = 0L
    private var frameAspect = 3f / 4f

    /**
     * Same One Euro smoothing as the other games, with a lower minimum cutoff of 1.0 Hz.
     */
    private class OneEuro(private val minCutoff: Float = 1f, private val beta: Float = 0.03f,
                          private val dCutoff: Float = 1f) {
        private var x: Float? = null
        private var dx: Float? = null
        private var lastX: Float? = null
        private var lastT = 0L
        private fun alpha(cutoff: Float, dt: Float): Float { val tau = 1f / (2f * Math.PI.toFloat() * cutoff); return 1f / (1f + tau / dt) }
        fun filter(v: Float, t: Long): Float {
            // The first sample, or a non-advancing timestamp, uses 1/60 s.
            val dt = if (lastT == 0L) 1f / 60f else ((t - lastT) / 1000f).takeIf { it > 0f } ?: (1f / 60f)
            lastT = t
            val rawDx = if (lastX == null) 0f else (v - lastX!!) / dt
            lastX = v
            val aD = alpha(dCutoff, dt); val dxHat = aD * rawDx + (1 - aD) * (dx ?: rawDx); dx = dxHat
            val aX = alpha(minCutoff + beta * abs(dxHat), dt)
            val out = aX * v + (1 - aX) * (x ?: v); x = out
            return out
        }
        fun reset() { x = null; dx = null; lastX = null; lastT = 0L }
    }

    /**
     * px and py hold the previous smoothed cursor, so each sample gives one slice segment; trail
     * keeps recent x, y, t triples.
     */
    private class HandSlot {
        val fx = OneEuro(); val fy = OneEuro()
        var lastSeen = 0L
        var px = Float.NaN; var py = Float.NaN
        var x = Float.NaN; var y = Float.NaN
        var visible = false
        var pts: Array<FloatArray>? = null
        val trail = ArrayList<FloatArray>() // x,y,t
        fun reset() { fx.reset(); fy.reset(); px = Float.NaN; py = Float.NaN; x = Float.NaN; y = Float.NaN; visible = false; pts = null; trail.clear() }
    }
    private val hands = arrayOf(HandSlot(), HandSlot())

    /**
     * Falling item with position, radius, velocity, spin and kind (0 to 3 fruit, 4 bomb).
     */
    private class Item(var x: Float, var y: Float, var r: Float, var vx: Float, var vy: Float,
                       var rot: Float, var vrot: Float, var kind: Int, var born: Long) // 0-3 fruit, 4 bomb
    private val items = ArrayList<Item>()
    /**
     * Slice particle with its own radius and a life in ms.
     */
    private class Part(var x: Float, var y: Float, var vx: Float, var vy: Float, var r: Float, var t: Long, var life: Long, var color: Int)
    private val parts = ArrayList<Part>()
    private val pops = ArrayList<Ui.Pop>()

    private val rnd = Random(System.nanoTime())

    // reusable paints
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val pSmall = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pOverlay = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 4, 7, 16) }

    private val conn = arrayOf(
        intArrayOf(0,1),intArrayOf(1,2),intArrayOf(2,3),intArrayOf(3,4),
        intArrayOf(0,5),intArrayOf(5,6),intArrayOf(6,7),intArrayOf(7,8),
        intArrayOf(5,9),intArrayOf(9,10),intArrayOf(10,11),intArrayOf(11,12),
        intArrayOf(9,13),intArrayOf(13,14),intArrayOf(14,15),intArrayOf(15,16),
        intArrayOf(13,17),intArrayOf(17,18),intArrayOf(18,19),intArrayOf(19,20),intArrayOf(0,17)
    )

    fun setFrameAspect(a: Float) { if (a > .05f) frameAspect = a }

    /**
     * Nothing is laid out here; spawn reads the view size each time it runs.
     */
    fun startRound() {
        score = 0; lives = 3; timeLeft = 60f; combo = 1; comboUntil = 0
        items.clear(); parts.clear(); pops.clear()
        spawnTimer = 0f; spawnEvery = 950f; shake = 0f; flash = 0f
        startedAt = SystemClock.uptimeMillis()
        hintUntil = startedAt + 6000
        for (h in hands) h.reset()
        mode = S_PLAYING
        invalidate()
    }

    /**
     * Hint shown for the first 6 s of a round.
     */
    private var hintUntil = 0L

    fun updateHands(landmarks: List<List<NormalizedLandmark>>, now: Long) {
        val seenThis = BooleanArray(2)
        for (i in 0 until minOf(2, landmarks.size)) {
            val lm = landmarks[i]
            if (lm.size < 21) continue
            val h = hands[i]
            h.pts = Array(21) { floatArrayOf(lm[it].x(), lm[it].y()) }
            h.visible = true; h.lastSeen = now; seenThis[i] = true
            // The glove follows the mean of the wrist and the four knuckle bases.
            val ids = intArrayOf(0, 5, 9, 13, 17) // palm -> glove follows the hand
            var tx = 0f; var ty = 0f
            for (id in ids) { tx += lm[id].x(); ty += lm[id].y() }
            val (rawX, rawY) = mapPoint(tx / 5f, ty / 5f)
            var x = h.fx.filter(rawX, now); var y = h.fy.filter(rawY, now)
            // A 2 px dead zone; a resting hand therefore makes a zero-length segment and never
            // slices.
            if (!h.x.isNaN()) {
                if (abs(x - h.x) < 2f) x = h.x
                if (abs(y - h.y) < 2f) y = h.y
            }
            // On the first sample the previous point equals the current one, so a hand appearing
            // on top of fruit does not slice it.
            h.px = if (h.x.isNaN()) x else h.x
            h.py = if (h.y.isNaN()) y else h.y
            h.x = x; h.y = y
            h.trail.add(floatArrayOf(x, y, now.toFloat()))
            // Trail keeps only the last 14 samples.
            while (h.trail.size > 14) h.trail.removeAt(0)
            if (mode == S_PLAYING) checkSlice(h)
        }
        for (i in 0 until 2) {
            if (!seenThis[i]) {
                val h = hands[i]
                // After 320 ms unseen the hand's cursor, previous point and trail are cleared, so
                // it cannot slice across the gap when it returns.
                if (now - h.lastSeen > 320) { h.visible = false; h.pts = null; h.x = Float.NaN; h.y = Float.NaN; h.px = Float.NaN; h.py = Float.NaN; h.trail.clear() }
            }
        }
    }

    /**
     * Mirrors x for the front camera and scales both axes to view pixels.
     */
    private fun mapPoint(nx: Float, ny: Float): Pair<Float, Float> = Pair((1f - nx) * width, ny * height)

    /**
     * Removes every item whose centre is within its radius plus 6 px of this hand's latest
     * movement segment.
     */
    private fun checkSlice(h: HandSlot) {
        if (h.px.isNaN() || h.x.isNaN()) return
        val dist = hypot(h.x - h.px, h.y - h.py)
        // Moves under 6 px are ignored, so only real swipes slice.
        if (dist < 6f) return
        val now = SystemClock.uptimeMillis()
        val it = items.iterator()
        while (it.hasNext()) {
            val f = it.next()
            if (distToSegment(f.x, f.y, h.px, h.py, h.x, h.y) < f.r + 6f) {
                it.remove()
                if (f.kind == KIND_BOMB) {
                    // A bomb costs a life, resets the combo and starts shake and flash.
                    lives--; combo = 1; shake = 1f; flash = 1f
                    Sfx.play("fail"); onHaptic?.invoke(60)
                    burst(f, 18, Color.rgb(255, 120, 60))
                    // Zero lives ends the round at once and stops checking the remaining items.
                    if (lives <= 0) { finish(); return }
                } else {
                    // Scores with the current combo before raising it: 10, then 20 within 1.5 s,
                    // up to 50 at the cap.
                    val pts = 10 * combo
                    score += pts
                    combo = minOf(5, combo + 1); comboUntil = now + 1500
                    Sfx.play("whoosh", 0.8f); onHaptic?.invoke(6)
                    pops.add(Ui.Pop(f.x, f.y - f.r, "+$pts", now, Color.rgb(120, 255, 160)))
                    burst(f, 14, fruitColor(f.kind))
                }
            }
        }
    }

    /**
     * Distance from a point to a segment: the projection t is clamped to 0..1 so the nearest point
     * stays on the segment; (5,5) against (0,0)-(10,0) gives t = 0.5 and distance 5.
     */
    private fun distToSegment(px: Float, py: Float, x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1; val dy = y2 - y1
        val len2 = dx * dx + dy * dy
        // A zero-length segment falls back to the distance to its start point.
        if (len2 <= 0.0001f) return hypot(px - x1, py - y1)
        var t = ((px - x1) * dx + (py - y1) * dy) / len2
        t = t.coerceIn(0f, 1f)
        return hypot(px - (x1 + t * dx), py - (y1 + t * dy))
    }

    private fun burst(f: Item, n: Int, color: Int) {
        for (i in 0 until n) {
            val a = rnd.nextFloat() * (2f * Math.PI.toFloat()); val sp = 70f + rnd.nextFloat() * 260f
            // n particles at 70 to 330 px/s with a 30 px/s upward bias, radius 2 to 5.5 px and a
            // life of 320 to 600 ms.
            parts.add(Part(f.x, f.y, cos(a) * sp, sin(a) * sp - 30f, 2f + rnd.nextFloat() * 3.5f, SystemClock.uptimeMillis(), 320L + (rnd.nextFloat() * 280f).toLong(), color))
        }
    }

    private fun fruitColor(kind: Int) = when (kind) {
        KIND_MANGO -> Color.rgb(255, 176, 32)
        KIND_WATERMELON -> Color.rgb(255, 79, 106)
        KIND_GUAVA -> Color.rgb(150, 220, 90)
        KIND_ORANGE -> Color.rgb(255, 138, 40)
        else -> Color.rgb(90, 100, 120)
    }

    private fun spawn() {
        val size = minOf(width, height)
        // Radius 7.5% to 10.5% of the shorter side.
        val r = size * (0.075f + rnd.nextFloat() * 0.03f)
        // Bomb chance starts at 9% and rises with score, capped at 15% from score 54 upward; score
        // 27 gives 12%.
        val bombChance = 0.09f + (score / 900f).coerceAtMost(0.06f)
        val kind = if (rnd.nextFloat() < bombChance) KIND_BOMB else rnd.nextInt(4)
        // x keeps the item at least 10 px inside both edges; the range floor of 1 keeps it valid
        // on a very narrow view.
        val x = 10f + r + rnd.nextFloat() * (width - 2 * r - 20f).coerceAtLeast(1f)
        // Items start just above the top edge, up to 40 px higher.
        val y = -r - rnd.nextFloat() * 40f
        val toward = rnd.nextFloat() * 2f - 1f
        val vx0 = toward * (30f + rnd.nextFloat() * 45f)
        // Items start falling at 170 to 280 px/s with a sideways drift of up to 75 px/s.
        val vy0 = 170f + rnd.nextFloat() * 110f
        items.add(Item(x, y, r, vx0, vy0, 0f, (rnd.nextFloat() * 2f - 1f) * 90f, kind, SystemClock.uptimeMillis()))
    }

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        val dtMs = if (lastFrame == 0L) 16f else (now - lastFrame).toFloat(); lastFrame = now
        // The first frame assumes 16 ms, and the delta is capped at 48 ms.
        val dt = dtMs.coerceAtMost(48f)
        if (mode == S_PLAYING) update(dt, now)
        draw(c, now)
        postInvalidateOnAnimation()
    }

    private fun update(dt: Float, now: Long) {
        val sec = dt / 1000f
        timeLeft -= sec
        if (timeLeft <= 0f) { timeLeft = 0f; finish(); return }
        // Spawn interval drops 6 ms per second of play, floored at 430 ms; at 30 s it is 770 ms,
        // and a 60 s round ends at 590 ms.
        spawnEvery = max(430f, 950f - ((now - startedAt) / 1000f) * 6f)
        spawnTimer += dt
        // The timer resets to 0 rather than carrying the remainder; 28% of spawns add a second
        // item.
        if (spawnTimer >= spawnEvery) { spawnTimer = 0f; spawn(); if (rnd.nextFloat() < 0.28f) spawn() }
        // The combo falls back to 1 once 1.5 s pass without a slice.
        if (now > comboUntil && combo > 1) combo = 1

        val gravity = 320f // px/s^2
        val it = items.iterator()
        while (it.hasNext()) {
            val f = it.next()
            f.vy += gravity * sec
            f.x += f.vx * sec; f.y += f.vy * sec; f.rot += f.vrot * sec
            // Items bounce off the side walls by flipping the sign of vx.
            if (f.x < f.r) { f.x = f.r; f.vx = abs(f.vx) }
            if (f.x > width - f.r) { f.x = width - f.r; f.vx = -abs(f.vx) }
            // Fruit that falls past the bottom costs a life; bombs fall away harmlessly.
            if (f.y - f.r > height) { it.remove(); if (f.kind != KIND_BOMB) { lives--; combo = 1; shake = 0.8f; Sfx.play("fail", 0.6f); onHaptic?.invoke(30); if (lives <= 0) { finish(); return } } }
        }
        val pit = parts.iterator()
        while (pit.hasNext()) {
            val p = pit.next()
            val age = now - p.t
            if (age >= p.life) { pit.remove(); continue }
            // Particles get 700 px/s² of gravity and lose 2% of horizontal speed per frame.
            p.x += p.vx * sec; p.y += p.vy * sec; p.vy += 700f * sec; p.vx *= 0.98f
        }
        pops.removeAll { now - it.t > 900 }
        if (shake > 0f) shake = max(0f, shake - sec * 2.2f)
        if (flash > 0f) flash = max(0f, flash - sec * 2.5f)
    }

    /**
     * Only acts during play, so a second trigger in the same frame does nothing.
     */
    private fun finish() {
        if (mode != S_PLAYING) return
        mode = S_OVER
        if (score > best) best = score
        Sfx.play("success"); onHaptic?.invoke(80)
        onGameOver?.invoke(score)
    }

    // ---------------- drawing ----------------

    private fun draw(c: Canvas, now: Long) {
        val w = width.toFloat(); val h = height.toFloat()
        c.save()
        if (shake > 0f) {
            val dx = (rnd.nextFloat() * 2f - 1f) * 9f * shake
            val dy = (rnd.nextFloat() * 2f - 1f) * 9f * shake
            c.translate(dx, dy)
        }
        drawScene(c, w, h, now)
        for (f in items) drawItem(c, f, now)
        for (p in parts) {
            // Particles fade from full alpha and shrink from 1.3r to 0.7r over their life.
            val a = (1f - (now - p.t) / p.life.toFloat())
            pFill.color = p.color; pFill.alpha = (255 * a.coerceIn(0f, 1f)).toInt()
            c.drawCircle(p.x, p.y, p.r * (.7f + .6f * a), pFill)
        }
        pFill.alpha = 255
        Ui.drawPops(c, pops, now, 0.06f * w, font)
        if (showSkeleton) for (hd in hands) drawSkeleton(c, hd)
        for (hd in hands) drawBlade(c, hd, now)
        // flash
        if (flash > 0f) { pFill.color = Color.argb((flash * 40).toInt(), 255, 90, 60); c.drawRect(0f, 0f, w, h, pFill); pFill.alpha = 255 }
        Ui.playFrame(c, w, h, resources.displayMetrics.density)
        drawHud(c, now)

        if (mode == S_OVER) {
            Ui.gameOver(c, w, h, resources.displayMetrics.density, "خلصت الجولة", "قطّعت فاكهة كتير!", score, best, font, now, Color.rgb(255, 140, 50))
        }
        c.restore()
    }

    private fun drawScene(c: Canvas, w: Float, h: Float, now: Long) {
        // sunset gradient sky
        pFill.shader = LinearGradient(0f, 0f, 0f, h, Color.rgb(255, 150, 80), Color.rgb(255, 96, 130), Shader.TileMode.CLAMP)
        // The gradient shader is removed right after the sky so later fills are solid.
        c.drawRect(0f, 0f, w, h, pFill); pFill.shader = null
        // sun
        pFill.color = Color.argb(120, 255, 240, 180)
        c.drawCircle(w * 0.78f, h * 0.3f, w * 0.16f, pFill)
        pFill.color = Color.argb(200, 255, 224, 130)
        c.drawCircle(w * 0.78f, h * 0.3f, w * 0.12f, pFill)
        // clouds
        Ui.cloud(c, (w * 0.25f) + sin(now / 3000f) * w * 0.02f, h * 0.18f, w * 0.07f, 200)
        Ui.cloud(c, (w * 0.55f) - sin(now / 3600f) * w * 0.02f, h * 0.42f, w * 0.05f, 170)
        // ground plank
        pFill.color = Color.rgb(150, 96, 55)
        val gy = h * 0.93f
        // The ground strip takes the bottom 7% of the view.
        c.drawRect(0f, gy, w, h, pFill)
        pStroke.color = Color.rgb(120, 74, 40); pStroke.strokeWidth = 3f; c.drawLine(0f, gy, w, gy, pStroke)
        // vertical plank seams
        val f1 = w * 0.33f; val f2 = w * 0.66f
        c.drawLine(f1, gy, f1, h, pStroke); c.drawLine(f2, gy, f2, h, pStroke)
    }

    private fun drawItem(c: Canvas, f: Item, now: Long) {
        val r = f.r
        if (f.kind == KIND_BOMB) {
            // bomb
            val hx = f.x - r * 0.3f; val hy = f.y - r * 0.3f
            // A radial gradient centred up-left of the bomb gives it a lit highlight.
            pFill.shader = RadialGradient(hx, hy, r * 1.1f, intArrayOf(Color.rgb(90, 95, 115), Color.rgb(32, 36, 50), Color.rgb(12, 14, 22)), floatArrayOf(0f, .6f, 1f), Shader.TileMode.CLAMP)
            c.drawCircle(f.x, f.y, r, pFill); pFill.shader = null
            // outline and fuse spark
            pStroke.color = Color.rgb(255, 110, 70); pStroke.strokeWidth = 2.5f; c.drawCircle(f.x, f.y, r, pStroke)
            pDot.color = Color.rgb(255, 190, 90); c.drawCircle(f.x + r * 0.35f, f.y - r * 0.85f, r * 0.16f, pDot)
            return
        }
        val base = fruitColor(f.kind)
        // Fruit shading mixes the base colour 35% toward white for the highlight and 30% toward
        // black for the rim.
        val hi = blend(base, Color.WHITE, 0.35f); val lo = blend(base, Color.BLACK, 0.3f)
        val hx = f.x - r * 0.35f; val hy = f.y - r * 0.35f
        pFill.shader = RadialGradient(hx, hy, r * 1.1f, intArrayOf(hi, base, lo), floatArrayOf(0f, .55f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(f.x, f.y, r, pFill); pFill.shader = null
        pStroke.color = Color.argb(220, Color.red(lo), Color.green(lo), Color.blue(lo)); pStroke.strokeWidth = 2f
        c.drawCircle(f.x, f.y, r, pStroke)
        // shine
        pFill.color = Color.argb(150, 255, 255, 255); c.drawCircle(f.x - r * 0.33f, f.y - r * 0.36f, r * 0.2f, pFill); pFill.alpha = 255
        // stem
        pStroke.color = Color.argb(210, 90, 200, 110); pStroke.strokeWidth = r * 0.12f
        c.drawLine(f.x, f.y - r * 0.95f, f.x + r * 0.22f, f.y - r * 1.3f, pStroke)
    }

    /**
     * Mixes each RGB channel linearly: t = 0 returns a, t = 1 returns b, and alpha is always
     * opaque.
     */
    private fun blend(a: Int, b: Int, t: Float): Int {
        val r = (Color.red(a) * (1 - t) + Color.red(b) * t).toInt()
        val g = (Color.green(a) * (1 - t) + Color.green(b) * t).toInt()
        val bl = (Color.blue(a) * (1 - t) + Color.blue(b) * t).toInt()
        return Color.rgb(r, g, bl)
    }

    private fun drawSkeleton(c: Canvas, h: HandSlot) {
        val pts = h.pts ?: return
        // Mapped with the same mirror as the cursor so the skeleton overlays it.
        val pp = Array(21) { mapPoint(pts[it][0], pts[it][1]) }
        pStroke.color = Color.argb(120, 120, 255, 200); pStroke.strokeWidth = 2f
        for (cc in conn) c.drawLine(pp[cc[0]].first, pp[cc[0]].second, pp[cc[1]].first, pp[cc[1]].second, pStroke)
        pDot.color = Color.argb(210, 160, 255, 210)
        for (i in 0 until 21) c.drawCircle(pp[i].first, pp[i].second, 2.8f, pDot)
    }

    private fun drawBlade(c: Canvas, h: HandSlot, now: Long) {
        if (h.x.isNaN()) return
        // glove cursor at the smoothed palm position
        val size = 48f * resources.displayMetrics.density
        // The glove is always drawn open here because slicing has no fist state.
        Ui.glove(c, h.x, h.y, size, false)
    }

    private fun drawHud(c: Canvas, now: Long) {
        val w = width.toFloat(); val h = height.toFloat()
        val den = resources.displayMetrics.density
        val cam = Ui.camRect(den)
        // camera frame w/ status dot
        val present = hands.any { it.visible }
        Ui.camFrame(c, den, if (present) 1f else 0f, font)
        // score below the camera, timer centered, lives at the right
        val colX = cam.left + 2 * den
        Ui.scorePill(c, colX, cam.bottom + 14 * den, den, score, font)
        val mid = w / 2f
        Ui.stopwatch(c, mid, cam.top + 30 * den, 34 * den, timeLeft.toInt().coerceAtLeast(0), font)
        // Lives drawn at the top right.
        Ui.hearts(c, w - 16 * den, cam.top + 4 * den, den, lives)
        // The multiplier label appears only while the combo is above 1.
        if (combo > 1) {
            Ui.text(c, "×$combo", mid, cam.top + 76 * den, 22 * den, Color.rgb(255, 235, 120), Color.rgb(150, 60, 20), Paint.Align.CENTER, font, 0.12f)
        }
        // time bar thin
        if (mode == S_PLAYING) {
            // Bar based on the 60 s round; it turns red under 30%.
            val p = (timeLeft / 60f).coerceIn(0f, 1f)
            pFill.color = Color.argb(60, 255, 255, 255); c.drawRoundRect(RectF(0f, h - 10 * den, w, h - 4 * den), 3 * den, 3 * den, pFill)
            pFill.color = if (p > 0.3f) Color.rgb(255, 200, 90) else Ui.RED
            c.drawRoundRect(RectF(w - p * w, h - 10 * den, w, h - 4 * den), 3 * den, 3 * den, pFill)
        }
        if (mode == S_PLAYING && now < hintUntil) {
            Ui.text(c, "مرّر إيدك على الفاكهة عشان تقطّعها، وخلي بالك من القنابل", mid, h - 22 * den, 15 * den, Color.WHITE, Color.argb(160, 90, 30, 40), Paint.Align.CENTER, font, 0.1f)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only game-over taps act; every event is consumed.
        if (event.action == MotionEvent.ACTION_DOWN && mode == S_OVER) {
            val den = resources.displayMetrics.density
            val (play, home) = Ui.overButtons(width.toFloat(), height.toFloat(), den)
            when {
                play.contains(event.x, event.y) -> { startRound(); onHaptic?.invoke(12) }
                home.contains(event.x, event.y) -> onExitHome?.invoke()
            }
        }
        return true
    }
}
