/*
 * Runs a timed drag-and-drop puzzle on a custom View: five pictures wait near the bottom, and
 * tracked hands carry each one into the target circle of the same kind near the top. updateHands
 * turns each hand's landmarks into a smoothed, mirrored palm cursor plus an open or closed state,
 * then passes it to handleGrab, which grabs by fist or dwell, drags, and calls drop to either
 * score or send the picture home. onDraw runs update, which drives the timer and particles, and
 * then redraws, every frame. Both hands share a single held picture through held and heldBy.
 * startRound needs a sized view for layoutBoard, otherwise onSizeChanged builds the board later.
 */
package com.zenlatix.handgame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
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
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

// picture ids
private const val PIC_SUN = 0
private const val PIC_HOUSE = 1
private const val PIC_FISH = 2
private const val PIC_TREE = 3
private const val PIC_STAR = 4

/**
 * Round states: update and handleGrab only run in P_PLAYING, and touches only act in P_OVER, where
 * they restart the round or exit.
 */
private const val P_IDLE = 0
private const val P_PLAYING = 1
private const val P_OVER = 2

class GrabPuzzleView(context: Context) : View(context) {

    /**
     * Per-hand tracking state: the smoothed cursor (NaN while the hand is lost), the fist flag,
     * and the timestamps behind dwell-to-grab (hoverPic/hoverAt), dwell-to-place
     * (hoverSlot/hoverSlotAt) and open-palm release (openSince). reset leaves lastSeen untouched.
     */
    private class HandSlot {
        val fx = OneEuro(); val fy = OneEuro()
        var x = Float.NaN; var y = Float.NaN
        var visible = false
        var pts: Array<FloatArray>? = null
        var closed = false
        var hoverPic: Pic? = null; var hoverAt = 0L
        var hoverSlot: Slot? = null; var hoverSlotAt = 0L
        var openSince = 0L
        var dwellGrab = false
        var holdUntil = 0L
        var lastSeen = 0L
        fun reset() {
            fx.reset(); fy.reset(); x = Float.NaN; y = Float.NaN
            visible = false; pts = null; closed = false
            hoverPic = null; hoverAt = 0; hoverSlot = null; hoverSlotAt = 0
            openSince = 0; dwellGrab = false
        }
    }
    /**
     * One Euro style adaptive low-pass filter: the smoothing cutoff rises with the estimated
     * speed, so jitter at rest is damped hard while fast moves lag less.
     */
    private class OneEuro(
        private val minCutoff: Float = 1.2f,
        private val beta: Float = 0.03f,
        private val dCutoff: Float = 1f
    ) {
        private var lastT = 0L; private var lastX: Float? = null; private var dy: Float? = null; private var y: Float? = null
        fun filter(x: Float, t: Long): Float {
            // The first sample, or a timestamp that does not move forward, falls back to 1/60 s so
            // the derivative below never divides by zero; a 33 ms gap gives dt = 0.033.
            val dt = if (lastT == 0L) 1f / 60f else ((t - lastT) / 1000f).let { if (it <= 0f) 1f / 60f else it }
            lastT = t
            val dxv = if (lastX == null) 0f else (x - lastX!!) / dt
            lastX = x
            // The derivative is smoothed at the fixed dCutoff and then raises the position cutoff:
            // at 500 px/s the cutoff becomes 1.2 + 0.03 * 500 = 16.2 Hz, so the output follows the
            // input much more closely.
            val ad = alpha(dCutoff, dt)
            val dEst = dy?.let { ad * dxv + (1 - ad) * it } ?: dxv
            dy = dEst
            val a = alpha(minCutoff + beta * abs(dEst), dt)
            val xh = y?.let { a * x + (1 - a) * it } ?: x
            y = xh
            return xh
        }
        fun reset() { lastT = 0; lastX = null; dy = null; y = null }
        /**
         * Returns the weight of the new sample, 1 / (1 + tau/dt) with tau = 1/(2π·cutoff); at
         * cutoff 1.2 and dt 1/60 that is tau ≈ 0.133 and alpha ≈ 0.11.
         */
        private fun alpha(cutoff: Float, dt: Float): Float {
            val tau = 1f / (2f * Math.PI.toFloat() * cutoff)
            return 1f / (1f + tau / dt)
        }
    }

    /**
     * Target circle for one picture kind; once filled it stays filled until startRound clears the
     * list.
     */
    private class Slot(val kind: Int, var cx: Float, var cy: Float, var r: Float, var filled: Boolean = false)
    /**
     * Draggable picture that remembers its home position to spring back to; placedIn is the index
     * of the slot it landed in, or -1 while it is still loose.
     */
    private class Pic(val kind: Int, var x: Float, var y: Float, var homeX: Float, var homeY: Float, var r: Float,
                      var held: Boolean = false, var placedIn: Int = -1) {
        var bob = 0f
    }
    /**
     * Particle with birth time t and lifetime life in ms; update moves it and removes it once it
     * expires.
     */
    private class Spark(var x: Float, var y: Float, var vx: Float, var vy: Float,
                        var t: Long, var life: Long, var color: Int)

    var onExitHome: (() -> Unit)? = null
    var onGameOver: ((Int) -> Unit)? = null
    var onHaptic: ((Int) -> Unit)? = null
    var showSkeleton: Boolean = false

    private val font = Ui.font(context)
    private val pops = ArrayList<Ui.Pop>()

    var mode = P_IDLE; private set
    var score = 0; private set
    var best = 0; private set

    /**
     * Seconds left in the round, counted down by update from 120.
     */
    private var timeLeft = 120f
    private var placed = 0
    /**
     * Number of slot and picture pairs; layoutBoard takes this many kinds from a five-entry array,
     * so it must stay at most 5.
     */
    private var total = 5
    private var shake = 0f
    private var flash = 0f
    private var startedAt = 0L
    /**
     * Uptime in ms until which the bottom hint text is drawn.
     */
    private var hintUntil = 0L

    /**
     * Two fixed hand slots; a hand is identified only by its position in the landmark list on each
     * call.
     */
    private val hands = arrayOf(HandSlot(), HandSlot())
    private val slots = ArrayList<Slot>()
    private val pics = ArrayList<Pic>()
    private val sparks = ArrayList<Spark>()
    private val rnd = Random(System.nanoTime())

    /**
     * Only one picture can be held at a time across both hands; heldBy is the index of the holding
     * hand, or -1.
     */
    private var held: Pic? = null
    private var heldBy = -1

    private var frameAspect = 3f / 4f
    private var lastFrame = 0L

    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val pSmall = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pOverlay = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 4, 7, 16) }

    /**
     * Aspect values at or below 0.05 are ignored.
     */
    fun setFrameAspect(a: Float) { if (a > 0.05f) frameAspect = a }

    // ====== Round control ======
    fun startRound() {
        // Everything per round is reset here; best carries over from earlier rounds.
        score = 0; timeLeft = 120f; placed = 0; shake = 0f; flash = 0f
        slots.clear(); pics.clear(); sparks.clear(); pops.clear()
        held = null; heldBy = -1
        // Shows the hint for the first 8 s of the round.
        startedAt = SystemClock.uptimeMillis(); hintUntil = startedAt + 8000
        hands.forEach { it.reset() }
        total = 5
        // With a zero-size view this returns without building anything, and onSizeChanged lays out
        // the board once a size arrives.
        layoutBoard()
        mode = P_PLAYING
        invalidate()
    }

    /**
     * Builds one row of slots and one row of pictures from the same shuffled kinds, so slot i and
     * picture i share a kind and each picture has exactly one matching slot.
     */
    private fun layoutBoard() {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0 || h <= 0) return

        // Quick slot targets on top; draggable pictures spread at the bottom.
        val kinds = intArrayOf(PIC_SUN, PIC_HOUSE, PIC_FISH, PIC_TREE, PIC_STAR); kinds.shuffle(rnd)
        // Slot radius from the smaller of the two limits; at 1080x1920 sr = min(98.2, 240) = 98.2,
        // gap = (1080 - 5 * 196.4) / 6 ≈ 16.4, so the first centre is at 114.5 px and the next
        // ones follow every 212.7 px.
        val sr = min(w / 11f, h / 8f)
        val span = 2 * sr
        val gap = (w - total * span) / (total + 1)
        for (i in 0 until total) {
            val cx = gap + sr + i * (span + gap)
            // Slots sit at 24% of the height.
            slots.add(Slot(kinds[i], cx, h * 0.24f, sr))
        }
        // Pictures are slightly smaller than slots: min(w/12, h/9).
        val pr = min(w / 12f, h / 9f)
        for (i in 0 until total) {
            // Pictures sit at 12%, 31%, 50%, 69% and 88% of the width, alternating between 66% and
            // 79% of the height so neighbours do not touch.
            val px = w * (0.12f + i * 0.19f)
            val py = h * (0.66f + (i % 2) * 0.13f)
            pics.add(Pic(kinds[i], px, py, px, py, pr))
        }
    }

    // ====== Input ======
    fun updateHands(landmarks: List<List<NormalizedLandmark>>, now: Long) {
        // Marks which of the two slots got data on this call; unseen slots are aged out after the
        // loop.
        val seen = BooleanArray(2)
        for (hi in 0 until min(2, landmarks.size)) {
            // Lists with fewer than 21 points are skipped, and that hand counts as unseen for the
            // grace check below.
            val lm = landmarks[hi]; if (lm.size < 21) continue
            val h = hands[hi]; seen[hi] = true
            // Raw normalized points are kept only for drawSkeleton.
            h.pts = Array(21) { floatArrayOf(lm[it].x(), lm[it].y()) }
            h.visible = true; h.lastSeen = now

            // Use palm/base joints for a steady cursor.
            val idxs = intArrayOf(0, 5, 9, 13, 17)
            var mx = 0f; var my = 0f
            for (i in idxs) { mx += lm[i].x(); my += lm[i].y() }
            mx /= idxs.size; my /= idxs.size
            val (pxX, pxY) = mapPoint(mx, my)
            var fxX = h.fx.filter(pxX, now); var fxY = h.fy.filter(pxY, now)
            // A 2 px dead zone holds the cursor still against tiny filter drift, which keeps the
            // dwell timers from resetting.
            if (!h.x.isNaN()) {
                if (abs(fxX - h.x) < 2f) fxX = h.x
                if (abs(fxY - h.y) < 2f) fxY = h.y
            }
            h.x = fxX; h.y = fxY

            // Finger curl relative to palm length decides open/closed
            val pdx = lm[9].x(); val pdy = lm[9].y()
            // The 0.02 floor keeps the ratio finite when the palm is foreshortened to almost
            // nothing.
            val palmLen = max(0.02f, hypot(lm[0].x() - pdx, lm[0].y() - pdy))
            var curl = 0f
            for (i in intArrayOf(8, 12, 16, 20)) curl +=
                hypot(lm[i].x() - pdx, lm[i].y() - pdy)
            curl = (curl / 4f) / palmLen
            // Hysteresis: the hand closes below 0.75 and opens above 1.0, and a ratio such as 0.9
            // keeps whatever state it already had, so it cannot flicker at one threshold.
            if (!h.closed && curl < 0.75f) h.closed = true
            else if (h.closed && curl > 1.0f) h.closed = false

            // Outside play the cursor and fist state still update for drawing, but no grabbing
            // happens.
            if (mode != P_PLAYING) continue
            handleGrab(h, hi, now)
        }
        // A hand missing from this call is only cleared after a grace period: 500 ms
        // (Kids.LOST_MS) if it holds the picture, otherwise 320 ms. A held picture stays held
        // after this; update returns it home after 3000 ms.
        for (i in 0..1) if (!seen[i]) {
            val h = hands[i]
            val grace = if (held != null && heldBy == i) Kids.LOST_MS else 320L
            if (now - h.lastSeen > grace) {
                h.visible = false; h.pts = null; h.closed = false
                h.x = Float.NaN; h.y = Float.NaN
            }
        }
    }

    /**
     * Handles two phases for one hand: with nothing held it looks for a picture to grab, and if
     * this hand holds the picture it drags, attracts, places or drops it.
     */
    private fun handleGrab(h: HandSlot, hi: Int, now: Long) {
        if (h.x.isNaN()) return
        // A picture can be grabbed when the cursor is within its radius plus 70 px.
        val grabR = 70f

        if (held == null) {
            // Start a grab on the nearest loose picture
            var best: Pic? = null; var bd = Float.MAX_VALUE
            for (p in pics) {
                if (p.placedIn >= 0) continue
                val d = hypot(p.x - h.x, p.y - h.y)
                if (d < p.r + grabR && d < bd) { bd = d; best = p }
            }
            // With nothing in reach the dwell timer is cleared, so hovering has to start again.
            if (best == null) { h.hoverPic = null; h.hoverAt = 0; return }
            // The dwell clock restarts whenever the nearest picture changes, so sliding between
            // pictures never builds up dwell.
            if (h.hoverPic !== best) { h.hoverPic = best; h.hoverAt = now }
            // 600 ms over the same picture (Kids.DWELL_MS) grabs it without a fist.
            val dwellGrab = now - h.hoverAt >= Kids.DWELL_MS
            if (h.closed || dwellGrab) {
                best.held = true
                held = best; heldBy = hi
                // Remembers a dwell grab so the open palm that made it does not count as a release
                // right away.
                h.dwellGrab = dwellGrab
                h.hoverPic = null; h.hoverAt = 0
                h.openSince = 0; h.hoverSlot = null; h.hoverSlotAt = 0
                Sfx.play("grab"); onHaptic?.invoke(10)
            }
        } else if (heldBy == hi) {
            val p = held!!
            // The picture jumps to the cursor on every sample before the magnet below adjusts it.
            p.x = h.x; p.y = h.y
            // A dwell-grab stays held until the palm actually closes; then a normal open drops.
            if (h.dwellGrab && h.closed) h.dwellGrab = false

            // Magnetic pull toward a nearby empty quick slot
            var near: Slot? = null; var ndd = Float.MAX_VALUE
            // Finds the nearest empty slot within 2.4 slot radii, of any kind.
            for (s in slots) {
                if (s.filled) continue
                val d = hypot(s.cx - p.x, s.cy - p.y)
                if (d < s.r * 2.4f && d < ndd) { ndd = d; near = s }
            }
            // Moves the picture 30% of the way toward that slot on each sample, even when the
            // kinds do not match.
            if (near != null) { p.x += (near.cx - p.x) * 0.3f; p.y += (near.cy - p.y) * 0.3f }

            // Hover the hand over the matching quick slot ~0.6s to place
            if (near != null && near.kind == p.kind) {
                // Per-hand place timer; it restarts when the nearest slot changes and is cleared
                // whenever the slot is missing or of a different kind.
                if (h.hoverSlot !== near) { h.hoverSlot = near; h.hoverSlotAt = now }
                if (now - h.hoverSlotAt >= Kids.DWELL_MS) {
                    h.hoverSlot = null; h.hoverSlotAt = 0
                    drop(p, h); return
                }
            } else { h.hoverSlot = null; h.hoverSlotAt = 0 }

            // A dwell-grabbed picture ignores an open palm until the hand has closed once.
            if (h.dwellGrab) return
            // Otherwise a palm kept open for a moment drops the picture.
            if (!h.closed) {
                // Open for 200 ms in a row (Kids.RELEASE_MS) drops the picture; closing again
                // restarts the count.
                if (h.openSince == 0L) h.openSince = now
                if (now - h.openSince >= Kids.RELEASE_MS) { h.openSince = 0; drop(p, h) }
            } else { h.openSince = 0 }
        }
    }

    /**
     * Resolves a release: the first unfilled slot within 1.7 radii, in list order rather than
     * nearest, is the candidate, and only a kind match places the picture.
     */
    private fun drop(p: Pic, h: HandSlot) {
        h.dwellGrab = false; h.openSince = 0
        var target = -1
        for ((i, s) in slots.withIndex()) {
            if (s.filled) continue
            val d = hypot(s.cx - p.x, s.cy - p.y)
            if (d < s.r * 1.7f) { target = i; break }
        }
        if (target >= 0 && slots[target].kind == p.kind) {
            val s = slots[target]
            s.filled = true; p.placedIn = target
            // Snaps the picture to the slot centre and shrinks it to 92% of the slot radius.
            p.x = s.cx; p.y = s.cy; p.r = s.r * 0.92f; p.held = false
            held = null; heldBy = -1; placed++
            score += 20
            pops.add(Ui.Pop(s.cx, s.cy - s.r, "+20", SystemClock.uptimeMillis(), Color.rgb(120, 255, 160)))
            flash = 0.8f; Sfx.play("coin"); onHaptic?.invoke(20)
            burst(s.cx, s.cy, 18, Color.rgb(120, 240, 255))
            // The last placement ends the round early, before the timer runs out.
            if (placed >= total) finish()
        } else {
            // Wrong spot or no valid slot — spring back to its start
            p.held = false; p.x = p.homeX; p.y = p.homeY
            held = null; heldBy = -1
            Sfx.play("boing", 0.35f)
        }
    }

    /**
     * Adds n sparks in random directions at 60 to 300 px/s, with a 40 px/s upward bias and a life
     * of 380 to 700 ms.
     */
    private fun burst(x: Float, y: Float, n: Int, color: Int) {
        for (i in 0 until n) {
            val a = rnd.nextFloat() * (2f * Math.PI.toFloat())
            val s = 60f + rnd.nextFloat() * 240f
            sparks.add(Spark(x, y, cos(a) * s, sin(a) * s - 40f, SystemClock.uptimeMillis(),
                380L + (rnd.nextFloat() * 320).toLong(), color))
        }
    }

    // ====== Loop ======
    override fun onDraw(canvas: Canvas) {
        // Frame delta in ms; the first frame assumes 16 ms.
        val now = SystemClock.uptimeMillis()
        var dt = if (lastFrame == 0L) 16f else (now - lastFrame).toFloat()
        lastFrame = now
        // The delta is capped at 48 ms so a stalled frame cannot take a large bite out of the
        // timer or fling particles.
        if (dt > 48f) dt = 48f
        if (mode == P_PLAYING) update(dt, now)
        draw(canvas, now)
        // Asks for the next frame on every draw, so the loop keeps running in every mode.
        postInvalidateOnAnimation()
    }

    private fun update(dt: Float, now: Long) {
        // If the holding hand has been missing for more than 3000 ms, the picture goes home and
        // the hold is cleared.
        held?.let { p -> heldBy.takeIf { it >= 0 }?.let { hi ->
            if (now - hands[hi].lastSeen > Kids.HOLD_LOST_RETURN_MS) { p.held = false; p.x = p.homeX; p.y = p.homeY; held = null; heldBy = -1 }
        } }
        timeLeft -= dt / 1000f
        // Reaching zero ends the round and skips this frame's particle update.
        if (timeLeft <= 0f) { timeLeft = 0f; finish(); return }

        val it = sparks.iterator()
        while (it.hasNext()) {
            val s = it.next()
            if (now - s.t >= s.life) { it.remove(); continue }
            // Sparks get 500 px/s² of gravity.
            s.x += s.vx * (dt / 1000f); s.y += s.vy * (dt / 1000f); s.vy += 500f * (dt / 1000f)
        }
        // Score pops live for 900 ms.
        pops.removeAll { now - it.t > 900 }
        if (shake > 0f) shake = max(0f, shake - 2f * (dt / 1000f))
        if (flash > 0f) flash = max(0f, flash - (dt / 1000f) * 2.2f)
    }

    /**
     * Only acts during play, so a repeated call does nothing; best is updated before the callback
     * sees the score.
     */
    private fun finish() {
        if (mode != P_PLAYING) return
        mode = P_OVER
        if (score > best) best = score
        Sfx.play("success"); onHaptic?.invoke(70)
        onGameOver?.invoke(score)
    }

    // ====== Render ======
    private fun draw(c: Canvas, now: Long) {
        val w = width.toFloat(); val h = height.toFloat()
        c.save()
        // Shakes the whole frame by up to 7 * shake px on each axis.
        if (shake > 0f) c.translate((rnd.nextFloat()*2-1)*7f*shake, (rnd.nextFloat()*2-1)*7f*shake)

        // Room scene
        drawScene(c, w, h, now)

        // Quick slots (targets)
        for (s in slots) {
            // Empty slots are cream with a moving dashed white ring; filled slots turn pale green
            // with a solid green ring and a check mark.
            pFill.color = if (s.filled) Color.argb(220, 230, 255, 235) else Color.argb(200, 255, 250, 240)
            c.drawCircle(s.cx, s.cy, s.r, pFill)
            pStroke.color = if (s.filled) Color.rgb(90, 200, 120) else Color.WHITE
            pStroke.strokeWidth = 3.5f
            // The dash phase moves one unit every 120 ms and wraps at 18, the length of one dash
            // plus gap, so the ring appears to rotate.
            pStroke.pathEffect = if (s.filled) null else DashPathEffect(floatArrayOf(10f, 8f), (now / 120f) % 18f)
            c.drawCircle(s.cx, s.cy, s.r, pStroke)
            pStroke.pathEffect = null
            if (!s.filled) {
                val a = pFill.alpha; pFill.alpha = 70
                drawPicture(c, s.kind, s.cx, s.cy, s.r * 0.8f)
                pFill.alpha = a
            } else {
                Ui.text(c, "✓", s.cx, s.cy + s.r * 1.65f, s.r * 0.5f, Color.rgb(70, 190, 100),
                    Color.WHITE, Paint.Align.CENTER, font, 0.1f)
            }
        }

        // Pictures (sources)
        for (p in pics) {
            // Loose pictures bob 4 px; adding homeX to the time offsets each one's phase so they
            // do not move in step, with a period of about 2.5 s.
            val bob = if (p.held || p.placedIn >= 0) 0f
                else sin((now + p.homeX.toLong()) / 400f) * 4f
            val scale = if (p.held) 1.08f else 1f
            // white backdrop
            pFill.color = Color.WHITE
            // White disc 1.18 times the drawn radius behind each picture; a held picture is also
            // scaled up 8%.
            c.drawCircle(p.x, p.y + bob, p.r * scale * 1.18f, pFill)
            drawPicture(c, p.kind, p.x, p.y + bob, p.r * scale)
            if (p.held) {
                pStroke.color = Color.argb(220, 255, 207, 77); pStroke.strokeWidth = 3f
                c.drawCircle(p.x, p.y, p.r * 1.25f, pStroke)
            }
        }

        // sparks
        for (s in sparks) {
            // Fade factor from 1 at birth to 0 at expiry, used for both alpha and radius (4.5 px
            // down to 1 px).
            val f = 1f - (now - s.t).toFloat() / s.life
            pFill.color = s.color; pFill.alpha = (255 * f.coerceIn(0f, 1f)).toInt()
            c.drawCircle(s.x, s.y, f * 3.5f + 1f, pFill)
        }
        // The fill paint is shared, so its alpha is restored before other shapes use it.
        pFill.alpha = 255
        Ui.drawPops(c, pops, now, w * 0.055f, font)

        if (showSkeleton) for (h in hands) drawSkeleton(c, h)
        for (h in hands) drawCursor(c, h, now)

        // Flash overlay alpha is 26 * flash, starting at about 20 after a placement and fading.
        if (flash > 0f) { pFill.color = Color.argb((26 * flash).toInt(), 150, 245, 255); c.drawRect(0f, 0f, w, h, pFill); pFill.alpha = 255 }

        Ui.playFrame(c, w, h, resources.displayMetrics.density)
        drawHud(c, now)
        if (mode == P_OVER) {
            // A round counts as complete only if every picture was placed; otherwise time ran out.
            val ok = placed >= total
            Ui.gameOver(c, w, h, resources.displayMetrics.density,
                if (ok) "ركّبتهم كلهم!" else "خلص الوقت",
                "ركّبت $placed من $total", score, best, font, now, Color.rgb(170, 120, 245))
        }
        // Undoes the shake translation pushed by save.
        c.restore()
    }

    private fun drawScene(c: Canvas, w: Float, h: Float, now: Long) {
        // wall
        pFill.shader = LinearGradient(0f, 0f, 0f, h,
            Color.rgb(186, 158, 250), Color.rgb(240, 226, 255), Shader.TileMode.CLAMP)
        // The gradient shader is removed right after the wall so later fills are solid colours.
        c.drawRect(0f, 0f, w, h, pFill); pFill.shader = null
        // wallpaper dots
        pFill.color = Color.argb(60, 255, 255, 255)
        // Dots run in rows 10% of the height apart, from 12% to 55%, with odd rows offset by 8% of
        // the width.
        var y = h * 0.12f; var row = 0
        while (y < h * 0.55f) { var x = if (row % 2 == 0) w * 0.08f else w * 0.16f
            while (x < w) { c.drawCircle(x, y, 4f, pFill); x += w * 0.16f }
            y += h * 0.10f; row++ }
        // wooden strip
        pFill.color = Color.rgb(196, 148, 96)
        c.drawRoundRect(RectF(w * 0.05f, h * 0.60f, w * 0.95f, h * 0.62f), 6f, 6f, pFill)
        pFill.color = Color.rgb(168, 122, 74)
        c.drawRect(RectF(w * 0.05f, h * 0.62f, w * 0.95f, h * 0.635f), pFill)
        // soft oval at the bottom
        pFill.color = Color.argb(140, 255, 190, 210)
        // The oval runs past the bottom edge (to 102% of the height), so only its top arc shows.
        c.drawOval(RectF(w * 0.15f, h * 0.86f, w * 0.85f, h * 1.02f), pFill)
    }

    /** Simple pictures built from primitives. r = half-size. kind: 0 sun,1 house,2 fish,3 tree,4 star */
    private fun drawPicture(c: Canvas, kind: Int, x: Float, y: Float, r: Float) {
        when (kind) {
            PIC_SUN -> {
                pStroke.color = Color.rgb(255, 190, 60); pStroke.strokeWidth = r * 0.16f
                for (i in 0 until 8) {
                    // Eight rays spaced 45° apart, from 0.95r to 1.3r.
                    val a = i * Math.PI.toFloat() / 4f
                    c.drawLine(x + cos(a) * r * 0.95f, y + sin(a) * r * 0.95f,
                        x + cos(a) * r * 1.30f, y + sin(a) * r * 1.30f, pStroke)
                }
                pFill.color = Color.rgb(255, 205, 70); c.drawCircle(x, y, r * 0.85f, pFill)
                pFill.color = Color.argb(120, 255, 255, 255); c.drawCircle(x - r * 0.28f, y - r * 0.28f, r * 0.22f, pFill)
                // Puts back full opacity after the translucent highlight.
                pFill.alpha = 255
            }
            PIC_HOUSE -> {
                pFill.color = Color.rgb(255, 220, 160)
                c.drawRect(RectF(x - r * 0.7f, y - r * 0.1f, x + r * 0.7f, y + r * 0.9f), pFill)
                val path = Path().apply { moveTo(x - r * 0.9f, y - r * 0.05f); lineTo(x, y - r * 0.95f); lineTo(x + r * 0.9f, y - r * 0.05f); close() }
                pFill.color = Color.rgb(230, 90, 80); c.drawPath(path, pFill)
                pFill.color = Color.rgb(120, 190, 255)
                c.drawRect(RectF(x - r * 0.18f, y + r * 0.15f, x + r * 0.2f, y + r * 0.55f), pFill)
                pFill.color = Color.rgb(90, 160, 230)
                c.drawRect(RectF(x + r * 0.3f, y + r * 0.15f, x + r * 0.55f, y + r * 0.4f), pFill)
            }
            PIC_FISH -> {
                pFill.color = Color.rgb(90, 200, 240)
                c.drawOval(RectF(x - r * 0.85f, y - r * 0.55f, x + r * 0.7f, y + r * 0.55f), pFill)
                val path = Path().apply { moveTo(x + r * 0.6f, y); lineTo(x + r * 1.15f, y - r * 0.5f); lineTo(x + r * 1.15f, y + r * 0.5f); close() }
                pFill.color = Color.rgb(70, 170, 220); c.drawPath(path, pFill)
                pDot.color = Color.WHITE; c.drawCircle(x - r * 0.45f, y - r * 0.12f, r * 0.16f, pDot)
                pDot.color = Color.rgb(20, 40, 60); c.drawCircle(x - r * 0.45f, y - r * 0.12f, r * 0.07f, pDot)
            }
            PIC_TREE -> {
                pFill.color = Color.rgb(150, 105, 65)
                c.drawRect(RectF(x - r * 0.15f, y + r * 0.1f, x + r * 0.15f, y + r * 0.95f), pFill)
                pFill.color = Color.rgb(110, 210, 120); c.drawCircle(x, y - r * 0.15f, r * 0.72f, pFill)
                pFill.color = Color.rgb(85, 185, 100); c.drawCircle(x - r * 0.45f, y + r * 0.10f, r * 0.45f, pFill)
                c.drawCircle(x + r * 0.45f, y + r * 0.10f, r * 0.45f, pFill)
            }
            PIC_STAR -> {
                val path = Path()
                for (i in 0 until 10) {
                    // Ten points alternating between outer radius 1.05r and inner radius 0.45r,
                    // starting straight up at -90° and stepping 36°.
                    val a = (-Math.PI / 2 + i * Math.PI / 5).toFloat()
                    val rr = if (i % 2 == 0) r * 1.05f else r * 0.45f
                    val px = x + cos(a) * rr; val py = y + sin(a) * rr
                    if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                path.close()
                pFill.color = Color.rgb(255, 210, 80); c.drawPath(path, pFill)
            }
        }
    }

    private fun drawSkeleton(c: Canvas, h: HandSlot) {
        val pts = h.pts ?: return
        // Maps the raw points with the same mirror as the cursor so the skeleton lines up with it.
        val mapped = Array(21) { mapPoint(pts[it][0], pts[it][1]) }
        pStroke.color = Color.argb(110, 150, 255, 210); pStroke.strokeWidth = 2f
        for (cn in conn) { val a = mapped[cn[0]]; val b = mapped[cn[1]]
            c.drawLine(a.first, a.second, b.first, b.second, pStroke) }
        pDot.color = Color.argb(200, 160, 255, 210)
        for (i in 0 until 21) c.drawCircle(mapped[i].first, mapped[i].second, 2.6f, pDot)
    }

    private fun drawCursor(c: Canvas, h: HandSlot, now: Long) {
        if (h.x.isNaN()) return
        // Glove size is 48 dp, scaled by screen density.
        Ui.glove(c, h.x, h.y, resources.displayMetrics.density * 48f, h.closed)
    }

    private fun drawHud(c: Canvas, now: Long) {
        val w = width.toFloat(); val h = height.toFloat()
        val d = resources.displayMetrics.density
        val cam = Ui.camRect(d)
        // The status value is 1 while at least one hand is tracked.
        val anyVisible = hands.any { it.visible }
        Ui.camFrame(c, d, if (anyVisible) 1f else 0f, font)
        Ui.scorePill(c, cam.left + 2f * d, cam.bottom + 14f * d, d, score, font)
        Ui.stopwatch(c, w / 2f, cam.top + 30f * d, 34f * d, timeLeft.toInt().coerceAtLeast(0), font)
        // progress stars (placed / total)
        Ui.progressStars(c, w - 16f * d, cam.top + 6f * d, d, placed, total)

        // timer bar
        if (mode == P_PLAYING) {
            // The bar shrinks from the left and stays anchored at the right edge; it turns red
            // once less than 25% (30 s) remains.
            val f = (timeLeft / 120f).coerceIn(0f, 1f)
            pFill.color = Color.argb(60, 255, 255, 255)
            c.drawRoundRect(RectF(0f, h - 10f * d, w, h - 4f * d), 3f * d, 3f * d, pFill)
            pFill.color = if (f > 0.25f) Color.rgb(200, 165, 255) else Ui.RED
            c.drawRoundRect(RectF(w - f * w, h - 10f * d, w, h - 4f * d), 3f * d, 3f * d, pFill)
        }

        // The hint is shown only during play and only for its first 8 s.
        if (mode == P_PLAYING && now < hintUntil) {
            Ui.text(c, "ثبّت إيدك فوق الصورة تمسكها، وثبّتها فوق مكانها تحطها",
                w / 2f, h - 22f * d, 15f * d, Color.WHITE, Color.argb(160, 80, 50, 130),
                Paint.Align.CENTER, font, 0.1f)
        }
    }

    // Mirror for the front camera and scale to view pixels
    private fun mapPoint(nx: Float, ny: Float): Pair<Float, Float> {
        // Mirrors x for the front camera and scales to view pixels; nx = 0.2 on a 1080 px wide
        // view gives px = 864.
        val px = (1f - nx) * width; val py = ny * height
        return px to py
    }

    /**
     * Taps only act on the game-over screen, and every event is consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && mode == P_OVER) {
            val d = resources.displayMetrics.density
            val (restart, home) = Ui.overButtons(width.toFloat(), height.toFloat(), d)
            if (restart.contains(event.x, event.y)) { startRound(); onHaptic?.invoke(12) }
            else if (home.contains(event.x, event.y)) onExitHome?.invoke()
        }
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // Builds the board once the view has a size if startRound ran while it had none.
        if (mode == P_PLAYING && slots.isEmpty()) layoutBoard()
    }

    /**
     * The 21 bone pairs of the 21-point hand model: four joints per finger chained from the wrist,
     * knuckle links across the palm, and the closing wrist-to-pinky edge.
     */
    private val conn = arrayOf(
        intArrayOf(0, 1), intArrayOf(1, 2), intArrayOf(2, 3), intArrayOf(3, 4),
        intArrayOf(0, 5), intArrayOf(5, 6), intArrayOf(6, 7), intArrayOf(7, 8),
        intArrayOf(5, 9), intArrayOf(9, 10), intArrayOf(10, 11), intArrayOf(11, 12),
        intArrayOf(9, 13), intArrayOf(13, 14), intArrayOf(14, 15), intArrayOf(15, 16),
        intArrayOf(13, 17), intArrayOf(17, 18), intArrayOf(18, 19), intArrayOf(19, 20),
        intArrayOf(0, 17)
    )
}
