/*
 * Runs a burger-assembly game: six ingredient tokens on a table, a plate in the middle and an
 * order ticket at the top. updateHands smooths each palm into a mirrored cursor with a fist state,
 * and handleGrab grabs by fist or dwell, pulls the held token toward the plate, and calls
 * dropOnPlate. That checks the token against currentOrder()[step] and either stacks it or sends it
 * home. Three orders of growing length make a round; finishing all of them ends it early,
 * otherwise the 150 s timer does. Both hands share a single held token through held and heldBy.
 */
package com.zenlatix.handgame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

// ingredient ids
private const val F_BUN_B = 0
/**
 * These ids are used both as order entries and as drawFood's kind switch.
 */
private const val F_PATTY = 1
private const val F_CHEESE = 2
private const val F_LETTUCE = 3
private const val F_TOMATO = 4
private const val F_BUN_T = 5

/**
 * Only M_PLAYING runs grabbing and the timer; taps act only in M_OVER.
 */
private const val M_IDLE = 0
private const val M_PLAYING = 1
private const val M_OVER = 2

/**
 * MealGameView — "جهّز الطلب": امسك المكوّن بإيدك (قبضة أو تحويم ٦٠٠ms) وحطّه على الطبق بترتيب الطلب.
 * كل إيد تقدر تمسك، بس مكوّن واحد ممسوك في المرة.
 */
class MealGameView(context: Context) : View(context) {

    /**
     * Three orders of 3, 5 and 6 items, each starting with the bottom bun and ending with the top
     * bun; a finished order adds 30 on top of 15 per item.
     */
    private val ORDERS = arrayOf(intArrayOf(F_BUN_B, F_PATTY, F_BUN_T), intArrayOf(F_BUN_B, F_PATTY, F_CHEESE, F_TOMATO, F_BUN_T),
        intArrayOf(F_BUN_B, F_PATTY, F_CHEESE, F_LETTUCE, F_TOMATO, F_BUN_T))
    private val font = Ui.font(context)

    var mode = M_IDLE; private set   // 0 إعداد، 1 لعب، 2 نتيجة
    var best = 0; private set
    var showSkeleton = false

    var score = 0; private set
    /**
     * Seconds left, counted down from 150.
     */
    private var timeLeft = 150f
    /**
     * orderIdx is the order being built and step is the index of the next wanted item in it.
     */
    private var orderIdx = 0; private var step = 0
    private var shake = 0f; private var flash = 0f
    private var startedAt = 0L; private var hintUntil = 0L

    private val hands = arrayOf(HandSlot(), HandSlot())

    /**
     * Same One Euro smoothing as the other games; alpha is written as 1 / (tau/d + 1) with tau =
     * 1/(2π·cutoff).
     */
    private class OneEuro(private val minCutoff: Float = 1.2f, private val beta: Float = 0.03f, private val dCutoff: Float = 1.0f) {
        private var lastX: Float? = null; private var dy: Float? = null; private var y: Float? = null; private var lastT = 0L
        private fun alpha(c: Float, d: Float) = 1f / (1f / (c * 2f * Math.PI.toFloat()) / d + 1f)
        fun filter(x: Float, tMs: Long): Float {
            // The first call, or a non-advancing timestamp, uses 1/60 s.
            var d = if (lastT == 0L) 1f/60f else (tMs - lastT) / 1000f
            if (d <= 0f) d = 1f/60f
            lastT = tMs
            val rawD = if (lastX == null) 0f else (x - lastX!!) / d
            lastX = x
            val aD = alpha(dCutoff, d)
            // The speed estimate is smoothed at dCutoff and then widens the position cutoff by
            // beta * |speed|.
            dy = if (dy == null) rawD else rawD * aD + (1 - aD) * dy!!
            val cutoff = minCutoff + beta * abs(dy!!)
            val aX = alpha(cutoff, d)
            val out = if (y == null) x else x * aX + (1 - aX) * y!!
            y = out
            return out
        }
        fun reset() { y = null; dy = null; lastX = null; lastT = 0L }
    }

    /**
     * Per-hand state; plateSince times the dwell over the plate, openSince the open-palm release,
     * and dwellGrab marks a grab made by hovering.
     */
    private class HandSlot(
        val fx: OneEuro = OneEuro(), val fy: OneEuro = OneEuro(),
        var x: Float = Float.NaN, var y: Float = Float.NaN,
        var visible: Boolean = false, var pts: Array<FloatArray>? = null,
        var closed: Boolean = false,
        var hoverFood: Food? = null, var hoverAt: Long = 0L,
        var openSince: Long = 0L, var plateSince: Long = 0L, var dwellGrab: Boolean = false
    ) {
        var lastSeen = 0L
        fun reset() { fx.reset(); fy.reset(); x = Float.NaN; y = Float.NaN; visible = false; pts = null; closed = false; hoverFood = null; hoverAt = 0L; openSince = 0L; plateSince = 0L; dwellGrab = false }
    }

    /**
     * used hides the token once it is stacked; homeX and homeY are fixed at layout, and the token
     * is returned there on a bad drop or a new order.
     */
    private class Food(val kind: Int, var x: Float, var y: Float, val homeX: Float, val homeY: Float, val r: Float) {
        var held = false; var used = false
    }
    private val foods = ArrayList<Food>()
    private var held: Food? = null
    private var heldBy = -1
    /**
     * Plate geometry is set by layoutTray and stays at 0 until the view has a size.
     */
    private var plateX = 0f; private var plateY = 0f; private var plateR = 0f
    /**
     * Kinds placed so far in the current order, drawn as a stack on the plate.
     */
    private val stacked = ArrayList<Int>()
    private class Spark(var x: Float, var y: Float, var vx: Float, var vy: Float, var t: Long, var life: Long, var color: Int)
    private val sparks = ArrayList<Spark>()
    private val pops = ArrayList<Ui.Pop>()
    private val rnd = Random(System.nanoTime())
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    var onGameOver: ((Int) -> Unit)? = null
    var onHaptic: ((Int) -> Unit)? = null
    var onExitHome: (() -> Unit)? = null
    private var lastFrame = 0L

    fun startRound() {
        score = 0; timeLeft = 150f; orderIdx = 0; step = 0; shake = 0f; flash = 0f
        foods.clear(); stacked.clear(); sparks.clear(); pops.clear()
        held = null; heldBy = -1
        // Hint shown for the first 8 s.
        startedAt = SystemClock.uptimeMillis(); hintUntil = startedAt + 8000
        hands.forEach { it.reset() }
        // Needs a sized view; onSizeChanged lays out the tray later if foods is still empty.
        layoutTray()
        mode = M_PLAYING; invalidate()
    }

    private fun layoutTray() {
        val W = width.toFloat(); val H = height.toFloat()
        if (W <= 0f || H <= 0f) return
        plateX = W * 0.5f; plateY = H * 0.55f
        // Plate radius is 17% of the shorter side.
        plateR = minOf(W, H) * 0.17f
        val boxes = intArrayOf(F_BUN_B, F_PATTY, F_CHEESE, F_LETTUCE, F_TOMATO, F_BUN_T)
        // cell is the token radius and r (two cells) the spacing unit; at 1080x1920, cell = 77.1,
        // gap = (1080 - 925.7) / 7 ≈ 22, giving centres from 99 px to about 981 px.
        val cell = minOf(W / 14f, H / 10f); val r = cell * 2f
        val gap = (W - r * 6f) / 7f
        boxes.forEachIndexed { i, k ->
            val x = gap + cell + i * (r + gap)
            // Tokens alternate between 78% and 88% of the height.
            val y = H * (0.78f + (i % 2) * 0.1f)
            foods.add(Food(k, x, y, x, y, cell))
        }
    }

    // ===== بيانات اليدين =====
    fun updateHands(landmarks: List<List<NormalizedLandmark>>, now: Long) {
        val seen = booleanArrayOf(false, false)
        for (h in 0 until minOf(2, landmarks.size)) {
            val lm = landmarks[h]
            if (lm.size < 21) continue
            val s = hands[h]
            s.pts = Array(21) { i -> floatArrayOf(lm[i].x(), lm[i].y()) }
            s.visible = true; s.lastSeen = now; seen[h] = true
            // مركز الكف = متوسط المعصم وقواعد الأصابع
            val palm = intArrayOf(0,5,9,13,17)
            var sumX = 0f; var sumY = 0f
            for (i in palm) { sumX += lm[i].x(); sumY += lm[i].y() }
            // الشاشة معكوسة (أمامية): إحداثي مرآة للإيد
            val rawXm = (1f - sumX / 5f) * width
            val rawY = height * (sumY / 5f)
            var fx = s.fx.filter(rawXm, now); var fy = s.fy.filter(rawY, now)
            // A 2 px dead zone keeps a resting cursor still so dwell timers are not reset.
            if (!s.x.isNaN()) { if (abs(fx - s.x) < 2f) fx = s.x; if (abs(fy - s.y) < 2f) fy = s.y }
            s.x = fx; s.y = fy
            val wx = lm[9].x(); val wy = lm[9].y()
            // قبضة = رؤوس الأصابع قريبة من وسط الكف نسبةً لحجم الإيد
            val handScale = hypot(lm[0].x() - wx, lm[0].y() - wy).coerceAtLeast(0.02f)
            val tips = intArrayOf(8,12,16,20)
            var avgTip = 0f
            for (i in tips.indices) avgTip += hypot(lm[tips[i]].x() - wx, lm[tips[i]].y() - wy)
            avgTip /= tips.size
            val ratio = avgTip / handScale
            // Closes below 0.75 and opens above 1.0; values between keep the last state.
            if (!s.closed && ratio < 0.75f) s.closed = true
            else if (s.closed && ratio > 1.0f) s.closed = false
            // كل إيد تقدر تمسك المكوّن وتوديه للطبق
            if (mode == M_PLAYING) handleGrab(s, h, now)
        }
        // An unseen hand holding the token gets 500 ms before it is cleared, any other hand 320
        // ms.
        for (i in 0 until 2) {
            if (!seen[i]) {
                val s = hands[i]
                // مكوّن ممسوك: سماح أطول (فلكر الإيد ما يفلته)
                val gr = if (held != null && heldBy == i) Kids.LOST_MS else 320L
                if (now - s.lastSeen > gr) {
                    s.visible = false; s.pts = null; s.closed = false
                    s.x = Float.NaN; s.y = Float.NaN
                }
            }
        }
    }

    /**
     * Clamps orderIdx so drawing after the last order still reads a valid order.
     */
    private fun currentOrder(): IntArray = ORDERS[orderIdx.coerceAtMost(ORDERS.size - 1)]

    // إمساك المكوّن: قبضة أو تحويم ٦٠٠ms = يتمسك. الإفلات: فتح الإيد ٢٠٠ms أو ثبات فوق الطبق ٦٠٠ms.
    private fun handleGrab(s: HandSlot, idx: Int, now: Long) {
        if (s.x.isNaN()) return
        if (held == null) {
            // أقرب مكوّن للمؤشر
            var best: Food? = null; var bestD = Float.MAX_VALUE
            // Stacked tokens are skipped; the reach is the token radius plus 70 px, and the
            // nearest token wins.
            for (f in foods) { if (f.used) continue
                val d = hypot(f.x - s.x, f.y - s.y)
                if (d < f.r + 70f && d < bestD) { bestD = d; best = f } }
            if (best != null) {
                // Hover time restarts whenever the nearest token changes.
                if (s.hoverFood !== best) { s.hoverFood = best; s.hoverAt = now }
                val dwell = (now - s.hoverAt) >= Kids.DWELL_MS
                if (s.closed || dwell) {
                    best.held = true; held = best; heldBy = idx
                    // Clears the plate and release timers so a new hold does not inherit old ones.
                    s.dwellGrab = dwell; s.hoverFood = null; s.hoverAt = 0L; s.openSince = 0L; s.plateSince = 0L
                    Sfx.play("grab"); onHaptic?.invoke(10)
                }
            } else { s.hoverFood = null; s.hoverAt = 0L }
        } else if (heldBy == idx) {
            val f = held!!; f.x = s.x; f.y = s.y
            // ماسك بالتحويم وقفلت الإيد: من هنا فتح الإيد يفلته
            if (s.dwellGrab && s.closed) s.dwellGrab = false
            // قريب من الطبق: ينجذب له، وبعد ٦٠٠ms ينحط
            if (hypot(f.x - plateX, f.y - plateY) < plateR + 90f) {
                f.x += (plateX - f.x) * 0.22f; f.y += (plateY - f.y) * 0.22f
                if (s.plateSince == 0L) s.plateSince = now
                if (now - s.plateSince >= Kids.DWELL_MS) { s.plateSince = 0L; dropOnPlate(f, now); return }
            } else { s.plateSince = 0L }
            // After a fist-grab, or once a dwell-grab has closed, 200 ms of open palm drops the
            // token wherever it is; dropOnPlate sends it home if that is off the plate.
            if (!s.dwellGrab) {
                if (!s.closed) { if (s.openSince == 0L) s.openSince = now
                    if (now - s.openSince >= Kids.RELEASE_MS) { s.openSince = 0L; dropOnPlate(f, now) }
                } else { s.openSince = 0L }
            }
        }
    }

    private fun dropOnPlate(f: Food, now: Long) {
        // The placement window is tighter than the magnet: plateR + 30 px.
        val onPlate = hypot(f.x - plateX, f.y - plateY) < plateR + 30f
        val want = currentOrder()[step]
        if (onPlate && f.kind == want) {
            f.used = true; f.held = false; held = null; heldBy = -1
            stacked.add(f.kind); step++; score += 15
            // The pop rises 14 px for each layer already stacked.
            pops.add(Ui.Pop(plateX, plateY - plateR - stacked.size * 14f, "+15", now, Color.rgb(120,255,160)))
            Sfx.play("coin"); burst(plateX, plateY - plateR * 0.5f, 12, Color.rgb(255,220,120)); flash = 0.7f
            onHaptic?.invoke(15)
            // A completed order adds 30; after the third order finish runs and returns before the
            // stack is cleared, so it stays visible on the result screen.
            if (step >= currentOrder().size) {
                orderIdx++; step = 0; score += 30
                if (orderIdx >= ORDERS.size) { finish(); return }
                stacked.clear(); Sfx.play("success", 0.8f)
                pops.add(Ui.Pop(plateX, plateY - plateR - 30f, "طلب جديد!", now, Color.rgb(255,235,130)))
                // Every token is returned and un-hidden for the next order.
                foods.forEach { it.used = false; it.x = it.homeX; it.y = it.homeY }
            }
        } else {
            // The boing plays only for a wrong item on the plate, not for one dropped off it.
            if (onPlate) Sfx.play("boing", 0.35f)
            // Clears the holder's release and dwell state so the next grab starts fresh.
            f.held = false; f.x = f.homeX; f.y = f.homeY; heldBy.let { if (it >= 0) { hands[it].dwellGrab = false; hands[it].openSince = 0L; hands[it].plateSince = 0L } }; held = null; heldBy = -1
        }
    }

    private fun burst(x: Float, y: Float, n: Int, color: Int) {
        // n sparks at 60 to 300 px/s with a 40 px/s upward bias and a life of 380 to 700 ms.
        repeat(n) { val ang = rnd.nextFloat() * Math.PI.toFloat() * 2f; val sp = 60f + rnd.nextFloat() * 240f
            sparks.add(Spark(x, y, cos(ang) * sp, sin(ang) * sp - 40f, SystemClock.uptimeMillis(), 380 + (rnd.nextFloat() * 320).toLong(), color)) }
    }

    // ===== الحلقة =====
    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        var dtMs = if (lastFrame == 0L) 16f else (now - lastFrame).toFloat(); lastFrame = now
        // The first frame assumes 16 ms, and the delta is capped at 48 ms.
        if (dtMs > 48f) dtMs = 48f
        if (mode == M_PLAYING) update(dtMs, now)
        draw(c, now)
        postInvalidateOnAnimation()
    }

    private fun update(dtMs: Float, now: Long) {
        // فصل آمن: إيد ماسكة اختفت فترة طويلة = رجّع المكوّن لمكانه
        val hd = held
        // Sends the token home if its holder has been missing for more than 3000 ms.
        if (hd != null && heldBy >= 0 && now - hands[heldBy].lastSeen > Kids.HOLD_LOST_RETURN_MS) {
            hd.held = false; hd.x = hd.homeX; hd.y = hd.homeY; held = null; heldBy = -1
        }
        val dt = dtMs / 1000f
        // Timeout ends the round and skips the rest of this frame's update.
        timeLeft -= dt; if (timeLeft <= 0f) { timeLeft = 0f; finish(); return }
        val si = sparks.iterator(); while (si.hasNext()) { val s = si.next()
            if (now - s.t >= s.life) { si.remove(); continue }
            // Sparks fall with 500 px/s² of gravity.
            s.x += s.vx * dt; s.y += s.vy * dt; s.vy += 500f * dt }
        pops.removeAll { now - it.t > 900L }
        // Shake and flash fade by 2 and 2.2 per second.
        if (shake > 0f) shake = maxOf(0f, shake - dt * 2f); if (flash > 0f) flash = maxOf(0f, flash - dt * 2.2f)
    }

    /**
     * Only acts during play; best is updated before the callback receives the score.
     */
    private fun finish() {
        if (mode != M_PLAYING) return
        mode = M_OVER; if (score > best) best = score
        Sfx.play("success"); onHaptic?.invoke(70); onGameOver?.invoke(score)
    }

    // ===== الرسم =====
    private fun draw(c: Canvas, now: Long) {
        val W = width.toFloat(); val H = height.toFloat()
        c.save()
        if (shake > 0f) c.translate((rnd.nextFloat() * 2 - 1) * 7f * shake, (rnd.nextFloat() * 2 - 1) * 7f * shake)
        drawScene(c, W, H, now)

        // الطبق + المتكوّم
        pFill.color = Color.WHITE
        // Plate drawn as an ellipse 0.62 times as tall as it is wide, with an inner rim at 70%.
        c.drawOval(RectF(plateX - plateR, plateY - plateR * 0.62f, plateX + plateR, plateY + plateR * 0.62f), pFill)
        pStroke.color = Color.rgb(190, 200, 220); pStroke.strokeWidth = 3f
        c.drawOval(RectF(plateX - plateR, plateY - plateR * 0.62f, plateX + plateR, plateY + plateR * 0.62f), pStroke)
        pStroke.color = Color.rgb(220, 228, 240)
        c.drawOval(RectF(plateX - plateR * 0.7f, plateY - plateR * 0.44f, plateX + plateR * 0.7f, plateY + plateR * 0.44f), pStroke)
        // Each stacked layer sits 16% of plateR higher than the one below.
        for (i in 0 until stacked.size) drawFood(c, stacked[i], plateX, plateY - 6f - i * plateR * 0.16f, plateR * 0.62f, now)

        // المكوّنات على الطاولة
        for (f in foods) {
            if (f.used) continue
            // Loose tokens bob 4 px with a phase offset by homeX; held tokens stay level and grow
            // 10%.
            val bob = if (!f.held) sin(((f.homeX.toLong() + now) / 400f)) * 4f else 0f
            val sc = if (f.held) 1.1f else 1f
            pFill.color = Color.WHITE
            c.drawCircle(f.x, f.y + bob, f.r * sc * 1.2f, pFill)
            drawFood(c, f.kind, f.x, f.y + bob, f.r * sc, now)
            if (f.held) { pStroke.color = Ui.YELLOW; pStroke.strokeWidth = 3f; c.drawCircle(f.x, f.y, f.r * 1.35f, pStroke) }
        }

        // تذكرة الطلب (فوق)
        drawTicket(c, W, now)

        for (s in sparks) { val a = 1f - (now - s.t).toFloat() / s.life; pFill.color = s.color; pFill.alpha = (255 * a.coerceIn(0f, 1f)).toInt()
            c.drawCircle(s.x, s.y, 1f + a * 3.5f, pFill) }
        pFill.alpha = 255
        Ui.drawPops(c, pops, now, W * 0.055f, font)
        hands.forEach { drawCursor(c, it, now) }  // مؤشر لكل إيد

        // وميض لما يتحط مكوّن صح
        if (flash > 0f) { pFill.color = Color.argb((flash * 24).toInt(), 255, 245, 200); c.drawRect(0f, 0f, W, H, pFill); pFill.alpha = 255 }

        // إطار اللعب
        Ui.playFrame(c, W, H, resources.displayMetrics.density)
        drawHud(c, now)
        // The message depends on whether all orders were finished before time ran out.
        if (mode == M_OVER) Ui.gameOver(c, W, H, resources.displayMetrics.density,
            if (orderIdx >= ORDERS.size) "خلّصت كل الطلبات!" else "خلص الوقت",
            "جهّزت ${minOf(orderIdx, ORDERS.size)} من ${ORDERS.size} طلبات",
            score, best, font, now, Color.rgb(255, 150, 60))
        c.restore()
    }

    private fun drawScene(c: Canvas, W: Float, H: Float, now: Long) {
        // سماء
        pFill.shader = LinearGradient(0f, 0f, 0f, H, Color.rgb(96, 190, 245), Color.rgb(190, 230, 255), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, W, H, pFill); pFill.shader = null
        Ui.cloud(c, W * 0.2f + sin(now / 3200f) * W * 0.02f, H * 0.14f, W * 0.07f, 230)
        Ui.cloud(c, W * 0.62f - sin(now / 4000f) * W * 0.02f, H * 0.30f, W * 0.05f, 200)
        Ui.cloud(c, W * 0.85f, H * 0.12f, W * 0.045f, 180)
        // عشب
        pFill.color = Color.rgb(130, 210, 95)
        val grass = Path().apply { moveTo(0f, H); lineTo(0f, H * 0.9f)
            quadTo(W * 0.5f, H * 0.84f, W, H * 0.9f); lineTo(W, H); close() }
        c.drawPath(grass, pFill)
        // طاولة خشب
        pFill.color = Color.rgb(190, 140, 85)
        // The table runs from 72% to 90% of the height, behind the tokens.
        val topY = H * 0.72f
        c.drawRect(0f, topY, W, H * 0.9f, pFill)
        pStroke.color = Color.rgb(160, 115, 65); pStroke.strokeWidth = 3f
        c.drawLine(0f, topY, W, topY, pStroke)
        // فواصل ألواح الخشب
        for (i in 1 until 6) { val x = W * i / 6f; c.drawLine(x, topY, x, H * 0.9f, pStroke) }
    }

    /** تذكرة الطلب فوق الشاشة: بطاقة + رموز الطلب */
    private fun drawTicket(c: Canvas, W: Float, now: Long) {
        val dp = resources.displayMetrics.density
        val order = currentOrder()
        // Ticket width is 34 dp per item plus 20 dp padding, so a 6-item order is 224 dp wide.
        val tw = order.size * 34f * dp + 20f * dp; val th = 44f * dp
        val left = W / 2f - tw / 2f; val top = 118f * dp
        Ui.rr(c, RectF(left, top, left + tw, top + th), 14f * dp, Color.argb(235, 255, 250, 235), Ui.BROWN, 3f * dp)
        Ui.text(c, "الطلب ${orderIdx + 1}", W / 2f, top - 10f * dp, 13f * dp, Color.WHITE, Ui.BROWN, Paint.Align.CENTER, font, 0.1f)
        for (i in order.indices) {
            // Icon centres start 27 dp in from the left edge and are 34 dp apart.
            val ix = left + 10f * dp + 17f * dp + i * 34f * dp; val iy = top + th / 2f
            if (i < step) { // متحط ✓
                pFill.alpha = 90; drawFood(c, order[i], ix, iy, 13f * dp, now); pFill.alpha = 255
                Ui.text(c, "✓", ix, iy + 4f * dp, 11f * dp, Color.rgb(70, 190, 100), null, Paint.Align.CENTER, font)
            } else {
                drawFood(c, order[i], ix, iy, 13f * dp, now)
                if (i == step) { // الصنف الحالي مُحدد
                    pStroke.color = Ui.RED; pStroke.strokeWidth = 2.5f * dp
                    // The ring around the wanted item pulses ±12% with a period of about 1.57 s.
                    val p = 1f + sin(now / 250f) * 0.12f
                    c.drawCircle(ix, iy, 16f * dp * p, pStroke)
                }
            }
        }
    }

    /** رسم المكوّن حسب نوعه (٠ خبزة تحت، ١ لحمة، ٢ جبنة، ٣ خس، ٤ طماطم، ٥ خبزة فوق) */
    private fun drawFood(c: Canvas, kind: Int, x: Float, y: Float, r: Float, now: Long) {
        when (kind) {
            F_BUN_B -> { // خبزة تحت
                pFill.color = Color.rgb(235, 180, 100)
                c.drawRoundRect(RectF(x - r, y - r * 0.3f, x + r, y + r * 0.45f), r * 0.2f, r * 0.2f, pFill)
                pFill.color = Color.rgb(250, 205, 130)
                c.drawRoundRect(RectF(x - r, y - r * 0.42f, x + r, y + r * 0.1f), r * 0.2f, r * 0.2f, pFill)
            }
            F_PATTY -> { // لحمة — خطوط شوي
                pFill.color = Color.rgb(140, 85, 45)
                c.drawRoundRect(RectF(x - r * 0.95f, y - r * 0.28f, x + r * 0.95f, y + r * 0.28f), r * 0.24f, r * 0.24f, pFill)
                pStroke.color = Color.rgb(110, 65, 32); pStroke.strokeWidth = r * 0.07f
                c.drawLine(x - r * 0.5f, y, x - r * 0.15f, y, pStroke)
                c.drawLine(x + r * 0.15f, y, x + r * 0.5f, y, pStroke)
            }
            F_CHEESE -> { // جبنة — شريحة بثقوب
                pFill.color = Color.rgb(255, 200, 60)
                val m = Path().apply {
                    moveTo(x - r, y + r * 0.2f)
                    lineTo(x - r * 0.3f, y - r * 0.35f)
                    lineTo(x + r, y - r * 0.1f)
                    lineTo(x + r * 0.6f, y + r * 0.3f)
                    close()
                }
                c.drawPath(m, pFill)
                pDot.color = Color.rgb(235, 175, 40)
                c.drawCircle(x + r * 0.1f, y, r * 0.09f, pDot); c.drawCircle(x - r * 0.4f, y + r * 0.08f, r * 0.07f, pDot)
            }
            F_LETTUCE -> { // خس
                pFill.color = Color.rgb(130, 215, 90)
                // Five overlapping leaf circles, the outer ones slightly lower.
                for (i in -2..2) c.drawCircle(x + i * r * 0.38f, y + abs(i) * r * 0.06f, r * 0.3f, pFill)
                pFill.color = Color.rgb(110, 195, 75)
                c.drawRoundRect(RectF(x - r, y - r * 0.05f, x + r, y + r * 0.2f), r * 0.1f, r * 0.1f, pFill)
            }
            F_TOMATO -> { // طماطم — شريحة ببذور
                pFill.color = Color.rgb(240, 75, 70); c.drawOval(RectF(x - r * 0.9f, y - r * 0.32f, x + r * 0.9f, y + r * 0.32f), pFill)
                pFill.color = Color.rgb(255, 130, 120); c.drawOval(RectF(x - r * 0.55f, y - r * 0.18f, x + r * 0.55f, y + r * 0.18f), pFill)
                pDot.color = Color.rgb(255, 200, 190)
                for (i in -1..1) c.drawCircle(x + i * r * 0.35f, y, r * 0.06f, pDot)
            }
            F_BUN_T -> { // خبزة فوق — قبة بسمسم
                pFill.color = Color.rgb(245, 190, 105)
                c.drawArc(RectF(x - r, y - r * 0.85f, x + r, y + r * 0.75f), 180f, 180f, true, pFill)
                pDot.color = Color.rgb(255, 240, 200)
                for (i in 0 until 5) {
                    // Five sesame seeds at angles from -144° to -36° in 27° steps across the dome.
                    val a = (i * Math.PI * 0.15 - Math.PI * 0.8).toFloat()
                    c.drawCircle(x + cos(a) * r * 0.55f, sin(a) * r * 0.45f + y + r * 0.05f, r * 0.055f, pDot)
                }
            }
        }
        // Faces are only drawn above 18 px, so the 13 dp ticket icons get one at density 2 (26 px)
        // but not at density 1.
        if (r > 18f) {
            pDot.color = Color.WHITE; c.drawCircle(x - r * 0.22f, y - r * 0.5f, 0.11f * r, pDot); c.drawCircle(x + r * 0.06f, y - r * 0.5f, 0.11f * r, pDot)
            pDot.color = Ui.INK; c.drawCircle(x - r * 0.2f, y - r * 0.49f, 0.05f * r, pDot); c.drawCircle(x + r * 0.08f, y - r * 0.49f, 0.05f * r, pDot)
        }
    }

    private fun drawCursor(c: Canvas, s: HandSlot, now: Long) {
        if (s.x.isNaN()) return
        // Glove size is 48 dp, scaled by screen density.
        Ui.glove(c, s.x, s.y, 48f * resources.displayMetrics.density, s.closed)  // قبضة = مسكة
    }

    private fun drawHud(c: Canvas, now: Long) {
        val W = width.toFloat(); val H = height.toFloat()
        val dp = resources.displayMetrics.density
        val cam = Ui.camRect(dp)
        Ui.camFrame(c, dp, if (hands.any { it.visible }) 1f else 0f, font)
        Ui.scorePill(c, cam.left + 2f * dp, cam.bottom + 14f * dp, dp, score, font)
        Ui.stopwatch(c, W / 2f, cam.top + 30f * dp, dp * 34f, timeLeft.toInt().coerceAtLeast(0), font)
        // Progress counts finished orders, clamped to the number of orders.
        Ui.progressStars(c, W - 16f * dp, cam.top + 6f * dp, dp, minOf(orderIdx, ORDERS.size), ORDERS.size)

        if (mode == M_PLAYING) {  // شريط الوقت السفلي
            // Bar based on the 150 s round; it turns red under 25%.
            val frac = (timeLeft / 150f).coerceIn(0f, 1f)
            pFill.color = Color.argb(60, 255, 255, 255); c.drawRoundRect(RectF(0f, H - 10f * dp, W, H - 4f * dp), 3f * dp, 3f * dp, pFill)
            pFill.color = if (frac > 0.25f) Color.rgb(255, 200, 90) else Ui.RED
            c.drawRoundRect(RectF(W - frac * W, H - 10f * dp, W, H - 4f * dp), 3f * dp, 3f * dp, pFill)
        }

        if (mode == M_PLAYING && now < hintUntil) {
            Ui.text(c, "ثبّت إيدك على المكوّن، وبعدها ثبّتها على الطبق", W / 2f, H - 22f * dp, 15f * dp, Color.WHITE, Color.argb(160, 40, 90, 50), Paint.Align.CENTER, font, 0.1f)
        }
    }

    /**
     * Only game-over taps act; every event is consumed.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN && mode == M_OVER) {
            val dp = resources.displayMetrics.density
            val (retry, home) = Ui.overButtons(width.toFloat(), height.toFloat(), dp)
            if (retry.contains(e.x, e.y)) { startRound(); onHaptic?.invoke(12) }
            else if (home.contains(e.x, e.y)) { onExitHome?.invoke() }
        }
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // Lays out the tray once the view has a size if startRound ran before that.
        if (mode == M_PLAYING && foods.isEmpty()) layoutTray()
    }
}
