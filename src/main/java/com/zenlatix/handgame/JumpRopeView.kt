/*
 * Runs a pose-driven jump-rope game: startRound enters calibration, where updatePose averages 25
 * torso-height samples into a standing baseline, and then detects jumps as the torso rising above
 * that baseline. Every frame, update turns the rope angle, and each time it crosses zero onBeat
 * scores if the player is airborne or has just landed; otherwise a heart is lost. Pose callbacks
 * write smY, baseY, airborne and lastJumpEnd, which the frame loop reads. Losing all three hearts
 * is the only way a round ends; the rope keeps speeding up to its cap.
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
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * draw compares mode >= JR_PLAYING to show the rope both during play and on the game-over screen.
 */
private const val JR_IDLE = 0
private const val JR_CAL = 1
private const val JR_PLAYING = 2
private const val JR_OVER = 3

/** تحدّي نط الحبل: الكاميرا بتتابع جسم اللاعب وهو بينط فوق حبل بيلف.
 *  كل نطّة في وقتها = نقط. لو الحبل عدّى وانت على الأرض = تخسر قلب. الحبل بيسرع مع الوقت. */
class JumpRopeView(context: Context) : View(context) {

    private val font = Ui.font(context)
    private val pops = ArrayList<Ui.Pop>()
    private val rnd = Random(System.nanoTime())

    // states
    var mode = JR_IDLE            // 0 main, 1 calibrate, 2 play, 3 over
        private set
    var score = 0
        private set
    /**
     * Hearts left; each missed beat or long absence takes one, and zero ends the round.
     */
    private var hearts = 3
    private var jumps = 0
    private var combo = 0
    var best = 0
        private set

    // الحبل
    private var ropeAngle = -90f   // درجة؛ كل ما تعدّي صفر يصير مرّة (لفّة)
    private var ropeSpeed = Kids.ROPE_START_DPS   // درجة/ثانية
    private var lastBeatAngle = -90f
    private var lastJumpEnd = 0L   // آخر مرة رجع فيها للأرض
    /**
     * Calibration accumulators: start time, number of samples and the sum of smoothed torso y.
     */
    private var calStart = 0L
    private var calSamples = 0
    private var calSum = 0f
    private var baseY = Float.NaN  // متوسط ارتفاع الجذع وأنت واقف (بالبكسل من الأعلى)
    /**
     * Smoothed torso y in px from the top; it gets smaller as the player rises.
     */
    private var smY = Float.NaN
    private var scalePx = 0f       // عرض الكتفين بالبيكسل = قياس اللاعب على الشاشة
    /**
     * Jump state between take-off and landing; airPeak is the highest rise seen during the current
     * jump.
     */
    private var airborne = false
    private var airPeak = 0f
    /**
     * Time of the last usable pose, read by update to penalise a player who has left the frame.
     */
    private var lastPoseAt = 0L
    private var poseVisible = false

    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }

    var onExitHome: (() -> Unit)? = null
    var onGameOver: ((Int) -> Unit)? = null
    var onHaptic: ((Int) -> Unit)? = null

    private var lastFrame = 0L
    private var tripFlash = 0f
    private var shake = 0f

    /**
     * Clears the baseline and scale, so every round calibrates again from scratch.
     */
    fun startRound() {
        score = 0; hearts = 3; jumps = 0; combo = 0
        ropeAngle = -90f; ropeSpeed = Kids.ROPE_START_DPS; lastBeatAngle = -90f
        tripFlash = 0f; shake = 0f; baseY = Float.NaN; smY = Float.NaN; scalePx = 0f
        airborne = false; airPeak = 0f; poseVisible = false
        pops.clear()
        calStart = SystemClock.uptimeMillis(); calSamples = 0; calSum = 0f
        lastJumpEnd = 0L
        mode = JR_CAL
        invalidate()
    }

    /** نقرأ الإحداثيات هنا، والرسم يصير في onDraw (مع الأنميشن). */
    fun updatePose(landmarks: List<NormalizedLandmark>, now: Long) {
        // Lists shorter than 25 points lack the hip landmarks (23, 24) and are treated as no pose.
        if (landmarks.size < 25) { poseVisible = false; return }
        // متوسط الجذع (الوركين، أو الراس والكتفين) بالإحداثي الطبيعي
        val ys = ArrayList<Float>()
        // Hips are used only when both pass the visibility check; otherwise whichever of the nose
        // and shoulders are visible are averaged.
        val lh = visibleAt(landmarks, 23); val rh = visibleAt(landmarks, 24)
        if (lh != null && rh != null) {
            ys.add(lh.y()); ys.add(rh.y())
        } else {
            visibleAt(landmarks, 0)?.let { ys.add(it.y()) }
            visibleAt(landmarks, 11)?.let { ys.add(it.y()) }
            visibleAt(landmarks, 12)?.let { ys.add(it.y()) }
        }
        // With no usable point lastPoseAt is not refreshed, which eventually triggers the absence
        // penalty in update.
        if (ys.isEmpty()) { poseVisible = false; return }
        poseVisible = true; lastPoseAt = now
        var y = (ys.sum() / ys.size) * height
        // Moves 35% of the way toward each new sample; smY 500 with a raw 540 gives 514.
        if (!smY.isNaN()) y = smY + 0.35f * (y - smY)   // تنعيم بسيط
        smY = y

        // عرض الكتفين بالبكسل = قياس جسم اللاعب (عشان العتبات تتأقلم مع بُعده عن الكاميرا)
        val ls = visibleAt(landmarks, 11); val rs = visibleAt(landmarks, 12)
        if (ls != null && rs != null) {
            // Shoulder widths of 20 px or less are ignored; the first valid width is taken
            // directly, and later ones move the value 20% toward the new reading.
            val wpx = kotlin.math.abs(ls.x() - rs.x()) * width
            if (wpx > 20f) scalePx = if (scalePx == 0f) wpx else scalePx + 0.2f * (wpx - scalePx)
        }

        // Calibration adds 25 smoothed samples and then sets the baseline; these samples never
        // count as jumps because of the early return.
        if (mode == JR_CAL) {
            calSamples++; calSum += smY
            if (calSamples >= 25) {
                baseY = calSum / calSamples
                mode = JR_PLAYING
                pops.add(Ui.Pop(width / 2f, height * 0.30f, "انطّ!", now, Color.rgb(180, 255, 190)))
                Sfx.play("success", 0.7f)
            }
            return
        }
        // Jump detection needs play mode and a baseline.
        if (mode != JR_PLAYING || baseY.isNaN()) return

        // اكتشاف النطّة بارتداد الجذع (ارتفاع = baseY - smY > 0)
        val rise = baseY - smY
        // Jump threshold scales with body size; shoulders at 300 px on a 1920 px tall view give
        // max(42, 23) = 42 px.
        val minJump = max(scalePx * 0.14f, height * 0.012f)
        // Take-off needs the full threshold, but landing only needs the rise to fall below 40% of
        // it (16.8 px in that example), so noise near the line does not count as several jumps.
        if (!airborne && rise > minJump) {
            airborne = true; airPeak = rise
            Sfx.play("whoosh", 0.5f)
        } else if (airborne) {
            airPeak = max(airPeak, rise)
            if (rise < minJump * 0.4f) {          // رجع للأرض
                airborne = false
                // Jumps are counted on landing, and lastJumpEnd starts the grace window that
                // onBeat checks.
                jumps++
                lastJumpEnd = now
            }
        }
    }

    /**
     * A landmark counts only if its visibility is above 0.45; a missing visibility value is taken
     * as 0.
     */
    private fun visibleAt(l: List<NormalizedLandmark>, i: Int): NormalizedLandmark? =
        if (i < l.size && l[i].visibility().orElse(0f) > 0.45f) l[i] else null

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        val dt = if (lastFrame == 0L) 16f else (now - lastFrame).toFloat()
        lastFrame = now
        // The first frame assumes 16 ms, and the delta is capped at 48 ms.
        val dtClamped = dt.coerceAtMost(48f)               // حد أقصى 48ms للفريم
        if (mode == JR_PLAYING) update(dtClamped, now)
        draw(canvas, now)
        postInvalidateOnAnimation()
    }

    private fun update(dt: Float, now: Long) {
        val s = dt / 1000f
        // Speed climbs 0.45 °/s every second from 110 to a cap of 185 °/s, reached after about 167
        // s.
        ropeSpeed = (ropeSpeed + Kids.ROPE_RAMP * s).coerceAtMost(Kids.ROPE_MAX_DPS)   // يسرّع مع الوقت
        val prevAngle = ropeAngle
        // At 110 °/s, one half turn of 180° takes about 1.64 s, so that is the gap between beats
        // at the start.
        ropeAngle += ropeSpeed * s
        // لما الزاوية تعدّي الصفر = الحبل تحت الرجلين
        if (prevAngle < 0f && ropeAngle >= 0f) onBeat(now)
        if (ropeAngle > 90f) ropeAngle -= 180f

        pops.removeAll { now - it.t > 900 }
        if (tripFlash > 0f) tripFlash = (tripFlash - s * 1.8f).coerceAtLeast(0f)
        if (shake > 0f) shake = (shake - s * 2.4f).coerceAtLeast(0f)

        // لو اختفى جسمه فترة طويلة نعاقبه خفيف
        if (now - lastPoseAt > 2500 && hearts > 0) {
            lastPoseAt = now - 1200
            hearts--; combo = 0
            Sfx.play("fail", 0.6f)
            pops.add(Ui.Pop(width / 2f, height * 0.35f, "واقف فين؟ ورّيني جسمك", now, Color.WHITE))
            if (hearts <= 0) finish()
        }
    }

    /** لقطة فيها دق. هل اللاعب كان في الهواء وقتها؟ لو لا = ضاع. */
    private fun onBeat(now: Long) {
        // Can also be reached from update after finish has switched modes; this guard stops
        // scoring then.
        if (mode != JR_PLAYING) return
        val cx = width / 2f
        // Uses a looser threshold than take-off (10% of shoulder width instead of 14%), so a jump
        // still rising when the beat lands counts.
        val jumpedNow = airborne || (!baseY.isNaN() && !smY.isNaN() &&
                (baseY - smY) > max(scalePx * 0.10f, height * 0.008f))
        // Landing within 220 ms (Kids.ROPE_GRACE_MS) before the beat also counts as clearing the
        // rope.
        if (jumpedNow || now - lastJumpEnd <= Kids.ROPE_GRACE_MS) {
            combo++
            val pts = 5 + min(combo / 4, 5)
            score += pts
            pops.add(Ui.Pop(cx, height * 0.42f, "+$pts", now, Color.rgb(180, 255, 190)))
            burst(cx, height * 0.62f, 8, Color.rgb(255, 230, 130))
            Sfx.play("coin", 0.6f); Sfx.play("boing", 0.5f)
            onHaptic?.invoke(12)
        } else {
            combo = 0
            // A miss resets the combo, costs a heart and starts the red flash and shake.
            hearts--
            tripFlash = 1f; shake = 0.7f
            Sfx.play("fail"); onHaptic?.invoke(45)
            pops.add(Ui.Pop(width / 2f, height * 0.42f, "اتعثرت!", now, Ui.RED))
            if (hearts <= 0) finish()
        }
    }

    /**
     * Adds n sparks at 50 to 230 px/s with a 60 px/s upward bias and a life of 350 to 650 ms.
     */
    private fun burst(x: Float, y: Float, n: Int, col: Int) {
        for (i in 0 until n) {
            val a = rnd.nextFloat() * (2f * Math.PI.toFloat())
            val sp = 50f + rnd.nextFloat() * 180f
            sparks.add(Spark(x, y, cos(a) * sp, sin(a) * sp - 60f,
                SystemClock.uptimeMillis(), 350L + (rnd.nextFloat() * 300).toLong(), col))
        }
    }
    private val sparks = ArrayList<Spark>()
    private class Spark(var x: Float, var y: Float, var vx: Float, var vy: Float,
                        val t: Long, val life: Long, val color: Int)

    /**
     * Ends the round from either play or calibration; in any other mode it does nothing.
     */
    private fun finish() {
        if (mode == JR_PLAYING || mode == JR_CAL) {
            mode = JR_OVER
            if (score > best) best = score
            Sfx.play("success"); onHaptic?.invoke(70)
            onGameOver?.invoke(score)
        }
    }

    // ============== الرسم ==============
    private var lastSparkFrame = 0L
    private fun draw(c: Canvas, now: Long) {
        val w = width.toFloat(); val h = height.toFloat()
        c.save()
        if (shake > 0f) {
            val sx = (rnd.nextFloat() * 2f - 1f) * 8f * shake
            val sy = (rnd.nextFloat() * 2f - 1f) * 8f * shake
            c.translate(sx, sy)
        }

        // سما
        pFill.shader = LinearGradient(0f, 0f, 0f, h,
            Color.rgb(96, 190, 245), Color.rgb(190, 230, 255), Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, pFill); pFill.shader = null
        // شمس
        pFill.color = Color.rgb(255, 224, 102); c.drawCircle(w * 0.88f, h * 0.16f, h * 0.09f, pFill)
        Ui.cloud(c, w * 0.25f + sin(now / 3200f) * w * 0.02f, h * 0.15f, w * 0.07f, 230)
        Ui.cloud(c, w * 0.60f - sin(now / 4000f) * w * 0.02f, h * 0.30f, w * 0.05f, 200)
        // تلّة
        val hillY = h * 0.82f
        pFill.color = Color.rgb(130, 210, 95)
        val hillPath = Path().apply {
            moveTo(0f, h); lineTo(0f, hillY + h * 0.03f)
            quadTo(w * 0.5f, hillY - h * 0.03f, w, hillY + h * 0.03f)
            lineTo(w, h); close()
        }
        c.drawPath(hillPath, pFill)

        val cx = w / 2f
        // The player is 42% of the view height and a full jump lifts the hips by up to 45% of
        // that.
        val playerH = h * 0.42f
        val jumpPx = playerH * 0.45f
        val groundY = hillY - jumpPx
        // ارتفاع النطّة بالبكسل (محدود بـ jumpPx)
        val lift = if (!baseY.isNaN() && !smY.isNaN())
            (baseY - smY).coerceIn(0f, jumpPx) else 0f
        val hipY = hillY - lift * 0.9f
        // الحبل: اليدين على الجنبين، ونص القوس بيتحرك مع زاوية اللف
        val spread = playerH * 0.85f
        val rad = Math.toRadians(ropeAngle.toDouble()).toFloat()
        val handY = groundY - playerH * 0.10f
        // Rope low point: at angle 0, cos = 1 puts it 10% of playerH below the hill line under the
        // feet; at ±90° it rises to groundY.
        val ropeY = groundY + cos(rad) * (hillY - groundY + playerH * 0.10f)
        // A negative angle is the half turn in front of the player, so the rope is drawn after the
        // body.
        val ropeInFront = ropeAngle < 0f   // القوس قدام اللاعب

        // ------- أجزاء اللاعب -------
        fun drawRope() {
            // القوس بين اليدين
            pStroke.color = Color.rgb(190, 60, 70)
            pStroke.strokeWidth = h * 0.012f
            val path = Path().apply {
                moveTo(cx - spread, handY)
                // The control point 2·ropeY - handY makes the quadratic curve's midpoint pass
                // exactly through ropeY.
                quadTo(cx, ropeY * 2f - handY, cx + spread, handY)
            }
            c.drawPath(path, pStroke)
            pFill.color = Color.rgb(255, 206, 66)
            c.drawCircle(cx - spread, handY, h * 0.016f, pFill)
            c.drawCircle(cx + spread, handY, h * 0.016f, pFill)
        }

        val headR = playerH * 0.16f
        val headCy = hipY - playerH * 0.72f
        // الرجلين بتتفتح وهو في الهوا
        val legSpread = if (lift > 4f) playerH * 0.10f else playerH * 0.045f

        // الحبل ورا اللاعب يترسم قبله، وقدامه يترسم بعده
        if (!ropeInFront && mode >= JR_PLAYING) drawRope()
        // الراس
        pFill.color = Color.rgb(255, 214, 170)
        c.drawCircle(cx, headCy, headR, pFill)
        // شعر وعيون
        pFill.color = Color.rgb(70, 44, 96)
        c.drawArc(RectF(cx - headR, headCy - headR * 1.25f, cx + headR, headCy + headR * 0.35f), 160f, 220f, true, pFill)
        pFill.color = Color.WHITE
        c.drawCircle(cx - headR * 0.35f, headCy, headR * 0.18f, pFill)
        c.drawCircle(cx + headR * 0.35f, headCy, headR * 0.18f, pFill)
        pFill.color = Ui.INK
        c.drawCircle(cx - headR * 0.32f, headCy + headR * 0.03f, headR * 0.09f, pFill)
        c.drawCircle(cx + headR * 0.38f, headCy + headR * 0.03f, headR * 0.09f, pFill)
        // فم مبتسم
        pStroke.color = Ui.INK; pStroke.strokeWidth = headR * 0.08f
        c.drawArc(RectF(cx - headR * 0.4f, headCy + headR * 0.25f, cx + headR * 0.4f, headCy + headR * 0.7f),
            20f, 140f, false, pStroke)
        // التيشيرت: مستطيل ملوّن
        pFill.color = Color.rgb(255, 110, 120)
        val tshirt = RectF(cx - playerH * 0.13f, headCy + headR * 0.9f, cx + playerH * 0.13f, hipY - playerH * 0.18f)
        c.drawRoundRect(tshirt, playerH * 0.06f, playerH * 0.06f, pFill)
        // الرجلين
        pStroke.color = Color.rgb(90, 130, 220)
        pStroke.strokeWidth = playerH * 0.055f
        c.drawLine(cx - playerH * 0.05f, hipY - playerH * 0.2f, cx - legSpread, hipY, pStroke)
        c.drawLine(cx + playerH * 0.05f, hipY - playerH * 0.2f, cx + legSpread, hipY, pStroke)
        // ذراعان للمسك بالحبل
        pStroke.color = Color.rgb(255, 214, 170)
        pStroke.strokeWidth = playerH * 0.05f
        c.drawLine(cx - playerH * 0.12f, headCy + headR * 1.6f, cx - spread * 0.9f, handY, pStroke)
        c.drawLine(cx + playerH * 0.12f, headCy + headR * 1.6f, cx + spread * 0.9f, handY, pStroke)

        if (ropeInFront && mode >= JR_PLAYING) drawRope()

        // شرر
        val sIt = sparks.iterator()
        // Spark step capped at 48 ms.
        val s = min(0.048f, dt2s(now))
        while (sIt.hasNext()) {
            val p = sIt.next()
            if (now - p.t >= p.life) { sIt.remove(); continue }
            p.x += p.vx * s; p.y += p.vy * s
            val k = 1f - (now - p.t).toFloat() / p.life
            pFill.color = p.color; pFill.alpha = (255 * k.coerceIn(0f, 1f)).toInt()
            c.drawCircle(p.x, p.y, 1f + k * 3.5f, pFill)
        }
        pFill.alpha = 255

        Ui.drawPops(c, pops, now, w * 0.055f, font)

        if (tripFlash > 0f) {
            pFill.color = Color.argb((70 * tripFlash).toInt(), 238, 62, 74)
            c.drawRect(0f, 0f, w, h, pFill); pFill.alpha = 255
        }

        val density = resources.displayMetrics.density
        Ui.playFrame(c, w, h, density)
        drawHud(c, now, cx, w, h)

        if (mode == JR_CAL) {
            pFill.color = Color.argb(140, 30, 20, 50); c.drawRect(0f, 0f, w, h, pFill); pFill.alpha = 255
            Ui.text(c, "قف قدام الكاميرا وورّيني جسمك", cx, playerH, 24f * density, Color.WHITE, Ui.INK, Paint.Align.CENTER, font, 0.12f)
            Ui.text(c, "لو الموبايل بعيد وشايفك كله هيكون أدق، بس نصك العلوي يكفي", cx, playerH + 34f * density, 14f * density, Color.rgb(255, 235, 180), Ui.INK, Paint.Align.CENTER, font, 0.10f)
            // Progress fills over the 25 calibration samples.
            val progress = (calSamples / 25f).coerceIn(0f, 1f)
            pFill.color = Color.argb(80, 255, 255, 255); c.drawRoundRect(RectF(w * 0.3f, h * 0.55f, w * 0.7f, h * 0.55f + 12f * density), 6f * density, 6f * density, pFill)
            pFill.color = Ui.GREEN; c.drawRoundRect(RectF(w * 0.3f, h * 0.55f, w * 0.3f + w * 0.4f * progress, h * 0.55f + 12f * density), 6f * density, 6f * density, pFill)
        }

        if (mode == JR_OVER) {
            Ui.gameOver(c, w, h, density, "خلصت القلوب", "نطّيت $jumps نطّة", score, best, font, now, Color.rgb(255, 150, 60))
        }
        c.restore()
    }

    /**
     * Spark frame delta from its own timestamp; the first call assumes 16 ms.
     */
    private fun dt2s(now: Long): Float {
        val dtms = if (lastSparkFrame == 0L) 16L else now - lastSparkFrame
        lastSparkFrame = now
        return dtms / 1000f
    }

    private fun drawHud(c: Canvas, now: Long, cx: Float, w: Float, h: Float) {
        val density = resources.displayMetrics.density
        val cam = Ui.camRect(density)
        Ui.camFrame(c, density, if (poseVisible) 1f else 0f, font)
        Ui.scorePill(c, cam.left + 2f * density, cam.bottom + 14f * density, density, score, font)
        Ui.hearts(c, w - 16f * density, cam.top + 10f * density, density, hearts, 3)
        // كومبو
        if (combo >= 4 && mode == JR_PLAYING) {
            Ui.text(c, "كومبو x$combo", cx, cam.top + 30f * density, 18f * density, Ui.YELLOW, Ui.INK, Paint.Align.CENTER, font, 0.12f)
        }
        // The hint is timed from calStart, so calibration time also uses up its 9 s.
        if (mode == JR_PLAYING && now - calStart < 9000) {
            Ui.text(c, "انطّ لما الحبل يوصل تحت رجلك", w / 2f, h - 22f * density, 15f * density, Color.WHITE, Color.argb(160, 40, 90, 50), Paint.Align.CENTER, font, 0.1f)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only game-over taps act: restart or exit; every event is consumed.
        if (event.action == MotionEvent.ACTION_DOWN && mode == JR_OVER) {
            val d = resources.displayMetrics.density
            val (playBtn, homeBtn) = Ui.overButtons(width.toFloat(), height.toFloat(), d)
            if (playBtn.contains(event.x, event.y)) { startRound(); onHaptic?.invoke(12) }
            else if (homeBtn.contains(event.x, event.y)) onExitHome?.invoke()
        }
        return true
    }
}
