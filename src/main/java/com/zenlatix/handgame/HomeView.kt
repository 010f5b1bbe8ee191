/*
 * Draws the whole home screen onto one Canvas every frame and turns taps into callbacks. onDraw
 * paints the background, a rotating sunburst, drifting decorations, two monsters, the title, a
 * gear button, six game cards and an optional status chip, then schedules the next frame, so every
 * animation is driven by SystemClock.uptimeMillis(). While drawing, it records the gear and card
 * rectangles that onTouchEvent later hit-tests, so taps can only match after at least one frame
 * has been drawn. The two paints pF and pS are shared by every helper: each one sets the color,
 * shader or width it needs and clears any shader afterwards.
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
import java.util.Random
import kotlin.math.sin

/**
 * The illustrated home screen - the cards, background decorations and status chip are all drawn
 * by this single custom View.
 * Floating background elements: gems, magical monsters, sparkles, and a status chip.
 */
class HomeView(context: Context) : View(context) {

    /**
     * Best scores shown on the matching cards; a card shows its best strip only when the value is
     * above zero.
     */
    var bestBubble = 0; var bestSlice = 0; var bestGrab = 0
    var bestMeal = 0; var bestSmash = 0; var bestRope = 0

    /**
     * Called with the tapped card's game number, 1 to 6, in the same top-to-bottom order the cards
     * are drawn.
     */
    var onStartGame: ((Int) -> Unit)? = null
    var onSettings: (() -> Unit)? = null
    /**
     * Setting a new value triggers a redraw, and the chip is skipped entirely while the text is
     * empty.
     */
    var statusText: String = ""
        set(v) { field = v; invalidate() }

    private var font: Typeface = Ui.font(context)
    /**
     * Shared fill paint; whoever sets a shader on it must reset it to null, or later plain-color
     * fills would reuse the gradient.
     */
    private val pF = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Shared stroke paint with round caps; its color and width are overwritten before each use.
     */
    private val pS = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }

    // The tappable elements (rects in pixels) - recomputed on every frame, compared in onTouchEvent.
    private val cardRects = ArrayList<RectF>()
    /**
     * Starts empty, so before the first frame contains() is false for every point and gear taps
     * are ignored.
     */
    private var gearRect = RectF()

    // Floating background elements (gems / bubbles / sparkles) - random positions in pixels, rising upward.
    private class FloatBit(var x: Float, var y: Float, var kind: Int, var speed: Float, var phase: Float, var s: Float)
    /**
     * FloatBit kind 0 is drawn as a gem, 1 as a bubble and anything else as a sparkle.
     */
    private val bits = ArrayList<FloatBit>()
    private var seeded = false
    /**
     * Runs only once, on the first frame with a real size, so positions are spread over the size
     * the view had at that moment.
     */
    private fun seed(w: Float, h: Float) {
        if (seeded) return; seeded = true
        // A fixed seed gives the same sequence of numbers, and so the same layout, on every
        // launch.
        val r = Random(7)
        // it % 3 over 14 items yields five gems, five bubbles and four sparkles; speed falls in
        // 14–34, phase in 0–2π and size in 8–22 before density scaling.
        repeat(14) { bits.add(FloatBit(r.nextFloat() * w, r.nextFloat() * h, it % 3, 14f + r.nextFloat() * 20f, r.nextFloat() * 6.28f, 8f + r.nextFloat() * 14f)) }
    }

    /**
     * Draw order matters, because later layers paint over earlier ones: background, then
     * decorations, text, gear and cards, then the chip on top.
     */
    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        val w = width.toFloat(); val h = height.toFloat()
        // A view that has not been laid out yet draws nothing and schedules no further frames.
        if (w <= 0 || h <= 0) return
        seed(w, h)
        val d = resources.displayMetrics.density

        // Background: vertical gradient + rotating sunburst + floating elements.
        pF.shader = LinearGradient(0f, 0f, 0f, h, Color.rgb(255, 122, 40), Color.rgb(255, 196, 66), Shader.TileMode.CLAMP)
        // The shader is cleared straight away so that the later fills use plain colors.
        c.drawRect(0f, 0f, w, h, pF); pF.shader = null

        // One full turn every 9 seconds, pivoting above the top edge; for example, now = 4500 ms
        // gives 180°.
        c.save(); val sb = now / 9000f * 360f % 360f; c.rotate(sb, w / 2, -h * 0.15f)
        pF.color = Color.argb(22, 255, 255, 255)
        // Twelve thin wedges 30° apart, each running from the pivot to 1.4 times the height so
        // they reach past the bottom edge at any rotation.
        repeat(12) { i -> c.save(); c.rotate(i * 30f, w / 2, -h * 0.15f); val p = Path(); p.moveTo(w / 2, -h * 0.15f); p.lineTo(w / 2 - w * 0.09f, h * 1.4f); p.lineTo(w / 2 + w * 0.09f, h * 1.4f); p.close(); c.drawPath(p, pF); c.restore() }
        // Undoes the sunburst rotation so that nothing drawn afterwards is rotated.
        c.restore()

        // Floating elements (gems/bubbles/sparkles) drifting up the background with a slight sway.
        for (b in bits) {
            // Each frame moves a bit up by speed × 0.016 pixels, so the drift rate follows the
            // frame rate; once it passes 30 px above the top, it reappears 20 px below the bottom.
            b.y -= b.speed * 0.016f; if (b.y < -30f) b.y = h + 20f
            // Horizontal sway of ±10 px; the per-bit phase keeps the bits from swaying in step.
            val bx = b.x + sin(now / 800f + b.phase) * 10f
            // Size is stored in dp-like units and multiplied by density here, so the decorations
            // keep their apparent size across screens.
            val sc = b.s * d
            when (b.kind) {
                0 -> Ui.gem(c, bx, b.y, sc * 0.55f, Color.rgb(255, 80, 120))
                // Translucent white disc with a stronger white outline, the outline 2 dp wide.
                1 -> { pF.color = Color.argb(90, 255, 255, 255); c.drawCircle(bx, b.y, sc * 0.5f, pF); pS.color = Color.argb(140, 255, 255, 255); pS.strokeWidth = d * 2f; c.drawCircle(bx, b.y, sc * 0.5f, pS) }
                else -> Ui.sparkle(c, bx, b.y, sc * 0.5f, Color.argb(170, 255, 240, 180), now / 1200f)
            }
        }

        // Illustrated magical beasts in two corners.
        Ui.monster(c, w * 0.16f, h * 0.14f, 30f * d, Color.rgb(150, 95, 235), now)
        // The trailing true is passed only to the right-hand monster.
        Ui.monster(c, w * 0.84f, h * 0.15f, 26f * d, Color.rgb(90, 190, 255), now, true)

        // Title + subtitle.
        Ui.text(c, "أركيد الحركة", w / 2, h * 0.115f, w * 0.128f, Color.WHITE, Color.rgb(120, 40, 90), Paint.Align.CENTER, font, 0.13f)
        // Both text sizes are fractions of the view width, so the title scales with the screen
        // rather than with density.
        Ui.text(c, "العب بإيدك من غير ما تلمس الشاشة", w / 2, h * 0.165f, w * 0.042f, Color.rgb(255, 250, 230), Color.rgb(150, 70, 20), Paint.Align.CENTER, font, 0.1f)

        // Gear (top-right): round sticker button with a cream body + brown outline.
        val gr = 22f * d; val gx = w - 14f * d - gr * 2; val gy = 14f * d
        // Recomputed every frame so that the hit area follows any size change; it is a 44 dp
        // square placed 14 dp from the top and right edges.
        gearRect = RectF(gx, gy, gx + gr * 2, gy + gr * 2)
        Ui.rr(c, gearRect, gr, Color.argb(220, 255, 246, 230), Ui.BROWN, 3f * d)
        // The gear fills 62% of the button radius.
        drawGear(c, gearRect.centerX(), gearRect.centerY(), gr * 0.62f)

        // The six cards + their icons + their personal best strip.
        cardRects.clear()
        // Every card is 9.4% of the height with 9 dp gaps, starting at 19.5%; with h = 2000 and d
        // = 3 the cards span 390 to 1653 px.
        val cardH = h * 0.094f; val gap = 9f * d; val cx0 = 18f * d; val cx1 = w - 18f * d; var ty = h * 0.195f
        // cardRects is cleared above and filled by drawCard in call order, so list index i always
        // belongs to game i + 1.
        drawCard(c, RectF(cx0, ty, cx1, ty + cardH), 1, "فقاعات", "فرقع الفقاعات بقرصة إبهامك", bestBubble, now, d); ty += cardH + gap
        drawCard(c, RectF(cx0, ty, cx1, ty + cardH), 2, "قطّع", "مرّر إيدك على الفاكهة وقطّعها", bestSlice, now, d); ty += cardH + gap
        drawCard(c, RectF(cx0, ty, cx1, ty + cardH), 3, "ركّب", "ثبّت إيدك على الصورة وحطها مكانها", bestGrab, now, d); ty += cardH + gap
        drawCard(c, RectF(cx0, ty, cx1, ty + cardH), 4, "سفرة", "ركّب الوجبة المطلوبة على الطبق", bestMeal, now, d); ty += cardH + gap
        drawCard(c, RectF(cx0, ty, cx1, ty + cardH), 5, "اكسر", "اضرب بالقبضة بسرعة وكسّر الفخار والتلج", bestSmash, now, d); ty += cardH + gap
        drawCard(c, RectF(cx0, ty, cx1, ty + cardH), 6, "الحبل", "انطّ لما الحبل يوصل تحت رجلك", bestRope, now, d)

        // Status chip at the bottom of the screen (hidden when empty).
        if (statusText.isNotEmpty()) {
            // Pill width is the text width plus 14 dp of padding on each side.
            val tw = Ui.textWidth(statusText, 14f * d, font) + 28f * d
            // A 30 dp tall box sitting 22 dp above the bottom edge.
            val box = RectF(w / 2 - tw / 2, h - 52f * d, w / 2 + tw / 2, h - 22f * d)
            Ui.rr(c, box, 15f * d, Color.argb(230, 40, 20, 60), null)
            // The +5.5 dp baseline offset roughly centers the 14 dp text vertically within the
            // box.
            Ui.text(c, statusText, w / 2, box.centerY() + 5.5f * d, 14f * d, Color.rgb(255, 220, 130), null, Paint.Align.CENTER, font)
        }

        // Requests the next frame unconditionally, so the screen keeps redrawing for as long as it
        // is visible.
        postInvalidateOnAnimation()
    }

    /**
     * Eight teeth 45° apart, each reaching from 0.72r to 1.15r out from the center, under a body
     * circle of 0.72r; a cream hole of 0.3r goes on top.
     */
    private fun drawGear(c: Canvas, cx: Float, cy: Float, r: Float) {
        pF.color = Ui.BROWN
        repeat(8) { i -> c.save(); c.rotate(i * 45f, cx, cy); c.drawRect(RectF(cx - 0.16f * r, cy - 1.15f * r, cx + 0.16f * r, cy - 0.72f * r), pF); c.restore() }
        c.drawCircle(cx, cy, 0.72f * r, pF)
        pF.color = Ui.CREAM; c.drawCircle(cx, cy, 0.3f * r, pF)
    }

    /** Draws one card: a block gradient background + a decorative icon on the right + an Arabic label + a thin white border. */
    private fun drawCard(c: Canvas, rr: RectF, game: Int, name: String, subtitle: String, best: Int, now: Long, d: Float) {
        cardRects.add(rr)
        // Clipping to the rounded rectangle keeps the square gradient fill and the icons from
        // spilling past the 22 dp corners.
        c.save(); val clip = Path(); clip.addRoundRect(rr, 22f * d, 22f * d, Path.Direction.CW); c.clipPath(clip)

        val g1: Int; val g2: Int
        when (game) {
            1 -> { g1 = Color.rgb(24, 120, 200); g2 = Color.rgb(60, 190, 235) }
            2 -> { g1 = Color.rgb(255, 120, 70); g2 = Color.rgb(255, 190, 90) }
            3 -> { g1 = Color.rgb(150, 110, 240); g2 = Color.rgb(200, 165, 255) }
            4 -> { g1 = Color.rgb(96, 190, 245); g2 = Color.rgb(150, 215, 255) }
            5 -> { g1 = Color.rgb(238, 150, 90); g2 = Color.rgb(250, 205, 140) }
            else -> { g1 = Color.rgb(90, 200, 140); g2 = Color.rgb(170, 235, 190) }   // rope - green
        }
        // Vertical gradient from g1 at the card's top to g2 at its bottom; any game number other
        // than 1–5 falls to the green pair.
        pF.shader = LinearGradient(0f, rr.top, 0f, rr.bottom, g1, g2, Shader.TileMode.CLAMP)
        c.drawRect(rr, pF); pF.shader = null

        // Decorative icon on the right side of the block.
        when (game) {
            // Icon positions are measured from the card's right edge in multiples of its height,
            // so the icons scale with the card.
            1 -> { val cxi = rr.right - rr.height() * 0.42f; val cyi = rr.centerY()
                val r = rr.height() * 0.3f
                bubbleIcon(c, cxi, cyi, r, Color.rgb(255, 120, 170), now)
                // Time offsets of 300 and 600 ms stagger the three bubbles' bobbing.
                bubbleIcon(c, rr.right - rr.height() * 1.15f, cyi - rr.height() * 0.18f, rr.height() * 0.2f, Color.rgb(120, 235, 255), now + 300)
                bubbleIcon(c, rr.right - rr.height() * 1.5f, cyi + rr.height() * 0.2f, rr.height() * 0.14f, Color.rgb(255, 215, 90), now + 600) }
            2 -> { val cxi = rr.right - rr.height() * 0.45f
                fruitIcon(c, cxi, rr.centerY(), rr.height() * 0.28f, Color.rgb(255, 79, 106))
                fruitIcon(c, cxi - rr.height() * 0.75f, rr.centerY() - rr.height() * 0.1f, rr.height() * 0.2f, Color.rgb(255, 176, 32))
                Ui.sparkle(c, rr.right - rr.height() * 0.9f, rr.centerY() + rr.height() * 0.25f, rr.height() * 0.1f, Color.WHITE, now / 900f) }
            3 -> { // grab - spinning star + a little house
                Ui.star(c, rr.right - rr.height() * 0.42f, rr.centerY(), rr.height() * 0.26f, Ui.YELLOW, Color.WHITE, now / 3000f)
                pF.color = Color.rgb(255, 220, 160)
                c.drawRoundRect(RectF(rr.right - rr.height() * 1.35f, rr.centerY() - rr.height() * 0.02f, rr.right - rr.height() * 0.85f, rr.centerY() + rr.height() * 0.34f), 6f * d, 6f * d, pF)
                // Triangle spanning 1.44 to 0.76 card heights from the right edge, with its apex
                // 0.3 heights above center, sitting on the rounded block.
                val roof = Path(); roof.moveTo(rr.right - rr.height() * 1.44f, rr.centerY()); roof.lineTo(rr.right - rr.height() * 1.1f, rr.centerY() - rr.height() * 0.3f); roof.lineTo(rr.right - rr.height() * 0.76f, rr.centerY()); roof.close()
                pF.color = Color.rgb(230, 90, 80); c.drawPath(roof, pF) }
            4 -> { val cxi = rr.right - rr.height() * 0.45f; val cyi = rr.centerY() + rr.height() * 0.12f
                pF.color = Color.WHITE; c.drawOval(RectF(cxi - rr.height() * 0.42f, cyi - rr.height() * 0.14f, cxi + rr.height() * 0.42f, cyi + rr.height() * 0.18f), pF)
                pF.color = Color.rgb(140, 85, 45); c.drawRoundRect(RectF(cxi - rr.height() * 0.3f, cyi - rr.height() * 0.12f, cxi + rr.height() * 0.3f, cyi), 8f * d, 8f * d, pF)
                // Sweeping from 180° through 180° with useCenter fills the upper half-disc,
                // resting on the rounded rectangle.
                pF.color = Color.rgb(245, 190, 105); c.drawArc(RectF(cxi - rr.height() * 0.32f, cyi - rr.height() * 0.42f, cxi + rr.height() * 0.32f, cyi), 180f, 180f, true, pF)
                pF.color = Color.rgb(240, 75, 70); c.drawOval(RectF(rr.right - rr.height() * 1.45f, rr.centerY() - rr.height() * 0.1f, rr.right - rr.height() * 0.95f, rr.centerY() + rr.height() * 0.16f), pF) }
            5 -> { // smash - clay pot + ice block
                val cxi = rr.right - rr.height() * 0.5f; val cyi = rr.centerY() + rr.height() * 0.1f
                val r = rr.height() * 0.3f
                pF.color = Color.rgb(215, 130, 70)
                // Narrow top at ±0.42r, curves bulging out to about ±0.95r, and a flat base at
                // ±0.5r.
                val sp = Path(); sp.moveTo(cxi - r * 0.42f, cyi - r * 0.95f); sp.cubicTo(cxi - r * 0.95f, cyi - r * 0.5f, cxi - r * 0.8f, cyi + r * 0.55f, cxi - r * 0.5f, cyi + r * 0.8f); sp.lineTo(cxi + r * 0.5f, cyi + r * 0.8f); sp.cubicTo(cxi + r * 0.8f, cyi + r * 0.55f, cxi + r * 0.95f, cyi - r * 0.5f, cxi + r * 0.42f, cyi - r * 0.95f); sp.close()
                c.drawPath(sp, pF)
                pS.color = Color.rgb(175, 95, 45); pS.strokeWidth = r * 0.09f; c.drawPath(sp, pS)
                pF.color = Color.rgb(195, 235, 255)   // ice block detail
                // The pivot is the center of the rectangle drawn next, so the block tilts in place
                // by 20°.
                c.save(); c.rotate(-20f, rr.right - rr.height() * 1.25f, rr.centerY() - rr.height() * 0.12f)
                c.drawRoundRect(RectF(rr.right - rr.height() * 1.45f, rr.centerY() - rr.height() * 0.32f, rr.right - rr.height() * 1.05f, rr.centerY() + rr.height() * 0.08f), 6f * d, 6f * d, pF); c.restore()
                Ui.sparkle(c, rr.right - rr.height() * 1.0f, rr.centerY() + rr.height() * 0.28f, rr.height() * 0.12f, Color.WHITE, now / 800f) }
            6 -> { // rope - a little figure under the rope arc + sparkle
                val cxi = rr.right - rr.height() * 0.55f; val cyi = rr.centerY() + rr.height() * 0.05f
                val r = rr.height() * 0.32f
                pS.color = Color.rgb(190, 60, 70); pS.strokeWidth = rr.height() * 0.06f
                // Android measures arc angles clockwise from the positive x-axis, so 20° to 160°
                // draws the lower part of a circle of radius 1.6r around the figure.
                c.drawArc(RectF(cxi - r * 1.6f, cyi - r * 1.6f, cxi + r * 1.6f, cyi + r * 1.6f), 20f, 140f, false, pS)
                pF.color = Color.rgb(255, 214, 170); c.drawCircle(cxi, cyi - r * 0.5f, r * 0.4f, pF)
                pF.color = Color.rgb(255, 110, 120); c.drawRoundRect(RectF(cxi - r * 0.35f, cyi - r * 0.15f, cxi + r * 0.35f, cyi + r * 0.6f), r * 0.15f, r * 0.15f, pF)
                Ui.sparkle(c, rr.right - rr.height() * 1.3f, rr.centerY() + rr.height() * 0.28f, rr.height() * 0.1f, Color.WHITE, now / 800f) }
        }
        // Restored before the border, so the 4 dp stroke is not half cut off by the clip.
        c.restore()

        // Thin white border on top of the block.
        pS.color = Color.WHITE; pS.strokeWidth = 4f * d; c.drawRoundRect(rr, 22f * d, 22f * d, pS)
        // Arabic label + subtitle, centered at 34% of the card width.
        Ui.text(c, name, rr.left + rr.width() * 0.34f, rr.top + rr.height() * 0.48f, rr.height() * 0.34f, Color.WHITE, Color.rgb(90, 40, 110), Paint.Align.CENTER, font, 0.12f)
        // Both text lines are centered at 34% of the card width, on the left side, away from the
        // icons on the right.
        Ui.text(c, subtitle, rr.left + rr.width() * 0.34f, rr.top + rr.height() * 0.78f, rr.height() * 0.15f, Color.rgb(255, 250, 235), Color.rgb(110, 60, 30), Paint.Align.CENTER, font, 0.09f)

        // Personal best strip at the bottom of the card.
        if (best > 0) {
            val bw = 104f * d; val bh = 24f * d
            // A 104 × 24 dp pill placed 12 dp in from the left and 10 dp up from the bottom; a
            // radius of bh / 2 makes the ends fully round.
            val box = RectF(rr.left + 12f * d, rr.bottom - bh - 10f * d, rr.left + 12f * d + bw, rr.bottom - 10f * d)
            Ui.rr(c, box, bh / 2, Color.argb(220, 30, 16, 50), null)
            Ui.star(c, box.left + bh * 0.5f, box.centerY(), bh * 0.3f, Ui.YELLOW)
            // Text is centered in the space right of the star: with d = 1 that is 19.2 + (104 −
            // 19.2) / 2 = 61.6 dp from the pill's left edge.
            Ui.text(c, "أفضل: $best", box.left + bh * 0.8f + (bw - bh * 0.8f) / 2, box.centerY() + 5f * d, 13f * d, Color.WHITE, null, Paint.Align.CENTER, font)
        }
    }

    private fun bubbleIcon(c: Canvas, x: Float, y: Float, r: Float, color: Int, now: Long) {
        // Bobs by ±12% of the radius.
        val rise = y + sin(now / 500f) * r * 0.12f    // a gentle bob up and down
        // The gradient center is offset up and to the left to suggest a light source, going from a
        // whitened tint through the base color to a darkened edge.
        pF.shader = RadialGradient(x - r * 0.35f, rise - r * 0.35f, r * 1.05f, intArrayOf(Ui.blend(color, Color.WHITE, 0.6f), color, Ui.blend(color, Color.BLACK, 0.25f)), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(x, rise, r, pF); pF.shader = null
        // The 2.5 stroke width is in raw pixels and is not scaled by density.
        pS.color = Color.argb(230, 255, 255, 255); pS.strokeWidth = 2.5f; c.drawCircle(x, rise, r, pS)
        pF.color = Color.argb(160, 255, 255, 255); c.drawCircle(x - r * 0.33f, rise - r * 0.36f, r * 0.2f, pF)
    }

    private fun fruitIcon(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        pF.shader = RadialGradient(x - r * 0.35f, y - r * 0.35f, r * 1.1f, intArrayOf(Ui.blend(color, Color.WHITE, 0.4f), color, Ui.blend(color, Color.BLACK, 0.3f)), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(x, y, r, pF); pF.shader = null
        pS.color = Ui.blend(color, Color.BLACK, 0.4f); pS.strokeWidth = 2.5f; c.drawCircle(x, y, r, pS)
        // Green stem running up and to the right from just below the top of the circle.
        pS.color = Color.rgb(90, 200, 110); pS.strokeWidth = r * 0.14f; c.drawLine(x, y - r * 0.95f, x + r * 0.25f, y - r * 1.35f, pS)
    }

    /**
     * Only ACTION_DOWN is acted on; returning true for every event keeps the rest of the gesture
     * coming to this view.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN) {
            val x = e.x; val y = e.y
            // The gear is tested first, so it wins over any card rectangle that overlaps it.
            if (gearRect.contains(x, y)) { onSettings?.invoke(); return true }
            // Game numbers are 1-based, matching the order of the drawCard calls.
            for (i in cardRects.indices) if (cardRects[i].contains(x, y)) { onStartGame?.invoke(i + 1); return true }
        }
        return true
    }
}
