/*
 * Ui is a single shared object of Canvas drawing helpers for a cartoon game: a colour palette,
 * basic shapes (hearts, stars, sparkles, gems, clouds, a glove, a monster) and HUD pieces built
 * from them (camera frame, score pill, lives, progress stars, score popups, game-over card). Every
 * helper draws through the same three Paint objects, so each call sets the colour, stroke width or
 * shader it needs just before drawing, and any property it leaves unset keeps the value from the
 * previous call. Callers pass a density factor d that turns the dp constants into pixels.
 * overButtons supplies the button rectangles for both the game-over drawing and the touch
 * handling, so the two stay in step.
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
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.sin

// ===== Shared cartoon drawing + UI toolkit =====
object Ui {
    /**
     * The literals are ARGB with alpha FF; as written they exceed Int.MAX_VALUE and are Longs, so
     * toInt() keeps the same bit pattern as a negative Int, which is the form Android colour APIs
     * take.
     */
    val CREAM = 0xFFFFF6E6.toInt()
    val BROWN = 0xFF7A4A2A.toInt()
    val RED   = 0xFFEE3E4A.toInt()
    val GREEN = 0xFF58D670.toInt()
    val YELLOW= 0xFFFFCE42.toInt()
    val INK   = 0xFF462C60.toInt()   // deep purple ink

    /**
     * pF fills, pS strokes with round caps and joins, pT draws and measures text. Their colour,
     * width, style, typeface and shader all persist between calls.
     */
    private val pF = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pS = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val pT = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Holds the first typeface font() resolves, whether it is the asset font or the fallback.
     */
    private var fontCache: Typeface? = null

    /**
     * Only the first call loads anything. If createFromAsset throws, runCatching turns that into
     * null and a bold default typeface is used instead. That fallback is then cached too, so the
     * asset is not tried again.
     */
    fun font(ctx: Context): Typeface {
        fontCache?.let { return it }
        val f = runCatching { Typeface.createFromAsset(ctx.assets, "fonts/lalezar.ttf") }.getOrNull()
            ?: Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        fontCache = f
        return f
    }

    /**
     * Interpolates each RGB channel linearly and truncates it with toInt(). Alpha is dropped, so
     * the result is always opaque. Example: blend(YELLOW, BLACK, 0.25f) gives red 255*0.75 =
     * 191.25, stored as 191. t is meant to lie in 0..1.
     */
    fun blend(a: Int, b: Int, t: Float): Int {
        val r = (Color.red(a) * (1 - t) + Color.red(b) * t).toInt()
        val g = (Color.green(a) * (1 - t) + Color.green(b) * t).toInt()
        val bl = (Color.blue(a) * (1 - t) + Color.blue(b) * t).toInt()
        return Color.rgb(r, g, bl)
    }

    /** Text with chunky anime-style outline. */
    fun text(c: Canvas, s: String, x: Float, y: Float, size: Float, fill: Int,
             outline: Int? = INK, align: Paint.Align = Paint.Align.CENTER,
             tf: Typeface? = null, outlineScale: Float = 0.14f) {
        // The outline is stroked first and the fill is drawn over it, so the fill covers the inner
        // half of the stroke. With size 40 and the default outlineScale 0.14 the stroke is 5.6 px
        // wide. A null tf keeps whatever typeface pT last had.
        pT.textSize = size
        pT.textAlign = align
        if (tf != null) pT.typeface = tf
        if (outline != null) {
            pT.style = Paint.Style.STROKE
            pT.strokeWidth = size * outlineScale
            pT.strokeJoin = Paint.Join.ROUND
            pT.color = outline
            c.drawText(s, x, y, pT)
        }
        pT.style = Paint.Style.FILL
        pT.color = fill
        c.drawText(s, x, y, pT)
    }

    /**
     * Writes textSize and typeface into the shared pT, so a later text() call without tf keeps
     * this typeface.
     */
    fun textWidth(s: String, size: Float, tf: Typeface? = null): Float {
        pT.textSize = size
        if (tf != null) pT.typeface = tf
        pT.style = Paint.Style.FILL
        return pT.measureText(s)
    }

    /** Rounded rect, filled, with optional border. */
    fun rr(c: Canvas, r: RectF, rad: Float, fill: Int, border: Int? = null, borderW: Float = 0f) {
        // The border is drawn only when a colour is given and borderW is above zero. The stroke is
        // centred on the edge of r, so half of it falls outside the rectangle.
        pF.color = fill
        c.drawRoundRect(r, rad, rad, pF)
        if (border != null && borderW > 0f) {
            pS.color = border; pS.strokeWidth = borderW
            c.drawRoundRect(r, rad, rad, pS)
        }
    }

    /** Cute heart. filled=full red with white gloss; else dim. */
    fun heart(c: Canvas, cx: Float, cy: Float, s: Float, filled: Boolean) {
        // Two mirrored cubics run from the bottom tip at cy+0.85s up through the top notch at
        // cy-0.28s and back. The lobes reach about 1.3s to each side of cx.
        val p = Path()
        p.moveTo(cx, cy + 0.85f * s)
        p.cubicTo(cx - 1.3f * s, cy + 0.05f * s, cx - 0.85f * s, cy - 0.95f * s, cx, cy - 0.28f * s)
        p.cubicTo(cx + 0.85f * s, cy - 0.95f * s, cx + 1.3f * s, cy + 0.05f * s, cx, cy + 0.85f * s)
        p.close()
        // A filled heart is solid RED with a white rim 0.18s wide and a translucent gloss dot at
        // the upper left. An empty heart is drawn only in translucent white.
        if (filled) {
            pF.color = RED; c.drawPath(p, pF)
            pS.color = Color.WHITE; pS.strokeWidth = 0.18f * s; c.drawPath(p, pS)
            // gloss dot
            pF.color = Color.argb(150, 255, 255, 255)
            c.drawCircle(cx - 0.4f * s, cy - 0.42f * s, 0.18f * s, pF)
        } else {
            pF.color = Color.argb(70, 255, 255, 255); c.drawPath(p, pF)
            pS.color = Color.argb(120, 255, 255, 255); pS.strokeWidth = 0.14f * s; c.drawPath(p, pS)
        }
    }

    /** Golden stopwatch face. */
    fun stopwatch(c: Canvas, cx: Float, cy: Float, r: Float, seconds: Int, font: Typeface) {
        // ring
        pF.color = YELLOW
        // Drawn back to front: the crown tab above the dial, a darkened side button at the upper
        // right, the yellow disc, a white ring, the white face, then the digits. The digits sit on
        // a baseline at cy+0.36r so that text 0.92r tall looks vertically centred.
        c.drawRoundRect(RectF(cx - 0.22f * r, cy - 1.45f * r, cx + 0.22f * r, cy - 0.95f * r), 0.1f * r, 0.1f * r, pF)
        pF.color = blend(YELLOW, Color.BLACK, 0.25f)
        c.drawCircle(cx + 0.85f * r, cy - 0.85f * r, 0.16f * r, pF)
        pF.color = YELLOW
        c.drawCircle(cx, cy, r, pF)
        pS.color = Color.WHITE; pS.strokeWidth = 0.12f * r; c.drawCircle(cx, cy, 0.92f * r, pS)
        pF.color = Color.WHITE; c.drawCircle(cx, cy, 0.78f * r, pF)
        text(c, seconds.toString(), cx, cy + 0.36f * r, 0.92f * r, INK, null, Paint.Align.CENTER, font)
    }

    fun star(c: Canvas, cx: Float, cy: Float, r: Float, color: Int, border: Int? = null, rot: Float = 0f) {
        val p = Path(); val n = 5
        // Ten vertices alternate between the outer radius r and the inner radius 0.45r in steps of
        // PI/5 (36°). The start angle is -PI/2, so with rot 0 the first tip points straight up in
        // screen coordinates; for example, i=1 lands at -54° on the inner radius.
        for (i in 0 until n * 2) {
            val ang = (Math.PI * i / n - Math.PI / 2 + rot).toFloat()
            val rr = if (i % 2 == 0) r else r * 0.45f
            val x = cx + cos(ang) * rr
            val y = cy + sin(ang) * rr
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close()
        pF.color = color; c.drawPath(p, pF)
        // The border width scales with the star at 0.14r.
        if (border != null) { pS.color = border; pS.strokeWidth = r * 0.14f; c.drawPath(p, pS) }
    }

    fun cloud(c: Canvas, x: Float, y: Float, s: Float, alpha: Int = 235) {
        // Three overlapping circles make the puffs, and a rounded rectangle flattens the bottom
        // edge. All use one translucent white, 235 alpha by default.
        pF.color = Color.argb(alpha, 255, 255, 255)
        c.drawCircle(x, y, 0.55f * s, pF)
        c.drawCircle(x + 0.5f * s, y + 0.1f * s, 0.42f * s, pF)
        c.drawCircle(x - 0.5f * s, y + 0.12f * s, 0.4f * s, pF)
        c.drawRoundRect(RectF(x - 0.85f * s, y, x + 0.85f * s, y + 0.42f * s), 0.2f * s, 0.2f * s, pF)
    }

    fun sparkle(c: Canvas, x: Float, y: Float, r: Float, color: Int, rot: Float = 0f) {
        val p = Path(); val n = 4
        // Eight vertices in 45° steps alternate between r and 0.32r. There is no -PI/2 offset, so
        // with rot 0 the first tip points along +x.
        for (i in 0 until n * 2) {
            val ang = (Math.PI * i / n + rot).toFloat()
            val rr = if (i % 2 == 0) r else r * 0.32f
            val px = x + cos(ang) * rr
            val py = y + sin(ang) * rr
            if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
        }
        p.close()
        pF.color = color; c.drawPath(p, pF)
    }

    fun gem(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        // A kite with its top at y-r, its widest point at y-0.15r (±0.8r) and its tip at y+r. It
        // is outlined in a half-white tint, and a translucent triangle marks a facet at the top.
        val p = Path()
        p.moveTo(x, y - r); p.lineTo(x + 0.8f * r, y - 0.15f * r)
        p.lineTo(x, y + r); p.lineTo(x - 0.8f * r, y - 0.15f * r); p.close()
        pF.color = color; c.drawPath(p, pF)
        pS.color = blend(color, Color.WHITE, 0.5f); pS.strokeWidth = 0.1f * r; c.drawPath(p, pS)
        pF.color = Color.argb(120, 255, 255, 255)
        val tri = Path(); tri.moveTo(x, y - r); tri.lineTo(x + 0.3f * r, y - 0.15f * r); tri.lineTo(x - 0.3f * r, y - 0.15f * r); tri.close()
        c.drawPath(tri, pF)
    }

    /** Chunky cartoon monster; side swing driven by t. */
    fun monster(c: Canvas, x: Float, y: Float, s: Float, body: Int, t: Long, flip: Boolean = false) {
        // The side swing is sin(t/350)*0.35 radians, about ±20°. One full cycle takes 2π·350 ≈
        // 2199 units of t.
        val tail = sin(t / 350f) * 0.35f
        val dark = blend(body, Color.BLACK, 0.3f)
        // ears
        pF.color = blend(body, Color.WHITE, 0.55f)
        val earL = Path()
        earL.moveTo(x - 0.52f * s, y - 0.62f * s); earL.lineTo(x - 0.72f * s, y - 1.05f * s); earL.lineTo(x - 0.28f * s, y - 0.78f * s); earL.close()
        c.drawPath(earL, pF)
        val earR = Path()
        earR.moveTo(x + 0.52f * s, y - 0.62f * s); earR.lineTo(x + 0.72f * s, y - 1.05f * s); earR.lineTo(x + 0.28f * s, y - 0.78f * s); earR.close()
        c.drawPath(earR, pF)
        // swinging side ovals (behind the body)
        pF.color = dark
        // flip only reverses the swing direction; the face is drawn the same either way.
        val tx = if (flip) -tail else tail
        // Each side oval rotates about its own pivot, 0.9s left or right of x, and the two angles
        // are opposite so the ovals mirror each other. save/restore keeps each rotation from
        // reaching later draws. The ovals are drawn before the body so the body covers their inner
        // ends.
        c.save(); c.rotate(Math.toDegrees(tx.toDouble()).toFloat(), x - 0.9f * s, y + 0.05f * s)
        c.drawOval(RectF(x - 1.15f * s, y - 0.15f * s, x - 0.65f * s, y + 0.25f * s), pF)
        c.restore()
        c.save(); c.rotate(Math.toDegrees((-tx).toDouble()).toFloat(), x + 0.9f * s, y + 0.05f * s)
        c.drawOval(RectF(x + 0.65f * s, y - 0.15f * s, x + 1.15f * s, y + 0.25f * s), pF)
        c.restore()
        // body
        pF.color = body
        c.drawRoundRect(RectF(x - 0.8f * s, y - 0.8f * s, x + 0.8f * s, y + 0.85f * s), 0.55f * s, 0.55f * s, pF)
        pF.color = dark
        c.drawOval(RectF(x - 0.55f * s, y + 0.72f * s, x - 0.12f * s, y + 1.02f * s), pF)
        c.drawOval(RectF(x + 0.12f * s, y + 0.72f * s, x + 0.55f * s, y + 1.02f * s), pF)
        // eyes
        pF.color = Color.WHITE
        c.drawCircle(x - 0.3f * s, y - 0.25f * s, 0.28f * s, pF)
        c.drawCircle(x + 0.3f * s, y - 0.25f * s, 0.28f * s, pF)
        pF.color = INK
        // Both pupils sit 0.04s to the right of and 0.03s below their eye centres, so the gaze
        // points right regardless of flip.
        c.drawCircle(x - 0.26f * s, y - 0.22f * s, 0.12f * s, pF)
        c.drawCircle(x + 0.34f * s, y - 0.22f * s, 0.12f * s, pF)
        // mouth
        pF.color = Color.rgb(90, 30, 50)
        c.drawOval(RectF(x - 0.42f * s, y + 0.12f * s, x + 0.42f * s, y + 0.55f * s), pF)
        pF.color = Color.WHITE
        c.drawRoundRect(RectF(x - 0.14f * s, y + 0.12f * s, x + 0.06f * s, y + 0.3f * s), 0.05f * s, 0.05f * s, pF)
        // cheeks
        pF.color = Color.argb(110, 255, 130, 150)
        c.drawCircle(x - 0.55f * s, y + 0.12f * s, 0.12f * s, pF)
        c.drawCircle(x + 0.55f * s, y + 0.12f * s, 0.12f * s, pF)
    }

    // ---------- camera frame ----------
    fun camDp() = floatArrayOf(12f, 12f, 112f + 12f, 75f + 18f, 5f) // x, y, w, h, stroke (dp)

    /**
     * camDp gives x, y, w, h and stroke in dp, and the rectangle grows by twice the stroke in each
     * dimension. Example with d=2: left 24, top 24, right (12+124+10)*2 = 292, bottom (12+93+10)*2
     * = 230.
     */
    fun camRect(d: Float): RectF {
        val m = camDp()
        return RectF(m[0] * d, m[1] * d, (m[0] + m[2] + 2 * m[4]) * d, (m[1] + m[3] + 2 * m[4]) * d)
    }

    /**
     * The frame has a transparent fill and a CREAM border 0.9 times the dp stroke, which is 4.5
     * dp.
     */
    fun camFrame(c: Canvas, d: Float, quality: Float, font: Typeface) {
        val m = camDp()
        val r = camRect(d)
        // frame border
        rr(c, r, 14f * d, Color.TRANSPARENT, CREAM, m[4] * d * 0.9f)
        // "1P" badge
        val bw = 26f * d; val bh = 18f * d
        // The badge's vertical centre sits on r.top and it starts 4 dp left of r.left, so it
        // straddles the frame's top-left corner.
        val badge = RectF(r.left - 4f * d, r.top - 0.55f * bh, r.left - 4f * d + bw, r.top + 0.55f * bh)
        rr(c, badge, 8f * d, RED, Color.WHITE, 2.5f * d)
        text(c, "1P", badge.centerX(), badge.centerY() + 0.32f * bh, bh * 0.62f, Color.WHITE, null, Paint.Align.CENTER, font)
        // quality dot
        val qc = when { quality > 0.75f -> GREEN; quality > 0.35f -> YELLOW; else -> RED }
        pF.color = qc
        // Only the first of the three dots shows the quality colour; the other two are plain
        // translucent white.
        c.drawCircle(r.centerX() - 24f * d, r.bottom + 8f * d, 4.5f * d, pF)
        pF.color = Color.argb(130, 255, 255, 255)
        c.drawCircle(r.centerX() - 8f * d, r.bottom + 8f * d, 4.5f * d, pF)
        c.drawCircle(r.centerX() + 8f * d, r.bottom + 8f * d, 4.5f * d, pF)
    }

    // ---------- score pill ----------
    fun scorePill(c: Canvas, left: Float, top: Float, d: Float, score: Int, font: Typeface) {
        // The pill is 44 dp tall and h + textWidth + 14 dp wide. A star fills the leading h×h
        // square. The number is centred in the remaining width, moved left by 7 dp, with its
        // baseline at 0.72h.
        val h = 44f * d
        val tw = textWidth(score.toString(), 0.62f * h, font)
        val r = RectF(left, top, left + h + tw + 14f * d, top + h)
        rr(c, r, h / 2f, RED, Color.WHITE, 3f * d)
        star(c, left + h * 0.5f, top + h * 0.5f, h * 0.3f, YELLOW, null, 0f)
        text(c, score.toString(), left + h + (tw + 14f * d) / 2f - 7f * d, top + h * 0.72f, h * 0.62f, Color.WHITE, null, Paint.Align.CENTER, font)
    }

    // ---------- hand glove ----------
    fun glove(c: Canvas, x: Float, y: Float, size: Float, closed: Boolean) {
        // Every fill is drawn first and then the same rectangles are stroked. The finger and thumb
        // geometry is repeated in both loops, so both must be changed together.
        val skin = Color.rgb(255, 214, 170)
        val outline = Color.rgb(150, 100, 60)
        pF.color = skin
        val body = RectF(x - 0.52f * size, y - 0.3f * size, x + 0.52f * size, y + 0.72f * size)
        c.drawRoundRect(body, 0.3f * size, 0.3f * size, pF)
        // fingers
        for (i in 0 until 4) {
            val fx = x - 0.4f * size + i * 0.27f * size
            // Open fingers shorten from left to right, to 0.66, 0.61, 0.56 and 0.51 of size.
            // Closed fingers are all 0.26. The centres sit at x-0.4, -0.13, +0.14 and +0.41 times
            // size.
            val h = if (closed) 0.26f * size else (0.66f - i * 0.05f) * size
            c.drawRoundRect(RectF(fx - 0.105f * size, y - 0.28f * size - h, fx + 0.105f * size, y - 0.14f * size), 0.105f * size, 0.105f * size, pF)
        }
        // thumb
        val tx = x - 0.6f * size; val ty = y + (if (closed) 0.05f * size else 0.18f * size)
        c.drawRoundRect(RectF(tx - 0.14f * size, ty - 0.12f * size, tx + 0.22f * size, ty + 0.14f * size), 0.13f * size, 0.13f * size, pF)
        // outline strokes
        pS.color = outline; pS.strokeWidth = 0.055f * size
        c.drawRoundRect(body, 0.3f * size, 0.3f * size, pS)
        for (i in 0 until 4) {
            val fx = x - 0.4f * size + i * 0.27f * size
            val h = if (closed) 0.26f * size else (0.66f - i * 0.05f) * size
            c.drawRoundRect(RectF(fx - 0.105f * size, y - 0.28f * size - h, fx + 0.105f * size, y - 0.14f * size), 0.105f * size, 0.105f * size, pS)
        }
        c.drawRoundRect(RectF(tx - 0.14f * size, ty - 0.12f * size, tx + 0.22f * size, ty + 0.14f * size), 0.13f * size, 0.13f * size, pS)
        // highlight
        pF.color = Color.argb(90, 255, 255, 255)
        c.drawRoundRect(RectF(x - 0.34f * size, y - 0.16f * size, x - 0.1f * size, y + 0.3f * size), 0.12f * size, 0.12f * size, pF)
    }

    // ---------- life hearts ----------
    fun hearts(c: Canvas, right: Float, top: Float, d: Float, lives: Int, total: Int = 3) {
        // Hearts are placed right to left, 2.3s apart starting from right. Index i is filled when
        // i < lives, so the filled hearts are the rightmost ones; lives=1 of 3 fills only the
        // rightmost.
        val s = 17f * d
        for (i in 0 until total) {
            val cx = right - s - i * (s * 2.3f)
            heart(c, cx, top + s, s, i < lives)
        }
    }

    // ---------- progress stars ----------
    fun progressStars(c: Canvas, right: Float, top: Float, d: Float, placed: Int, total: Int) {
        // Stars use the same right-to-left layout with 2.4s spacing. Placed stars are yellow with
        // a white border; the rest are faint with no border.
        val s = 11f * d
        for (i in 0 until total) {
            star(c, right - s - i * (2.4f * s), top + s, s,
                if (i < placed) YELLOW else Color.argb(80, 255, 255, 255),
                if (i < placed) Color.WHITE else null)
        }
    }

    // ---------- score popups ----------
    class Pop(var x: Float, var y: Float, var text: String, var t: Long, var color: Int)

    fun drawPops(c: Canvas, pops: List<Pop>, now: Long, size: Float, font: Typeface, life: Long = 900L) {
        for (p in pops) {
            // a is the popup's age as a fraction of life, clamped to 0..1. Alpha stays 1 until
            // a=0.6 and then falls linearly; at 720 of 900 ms, a=0.8 and alpha=0.5.
            val a = ((now - p.t).toFloat() / life).coerceIn(0f, 1f)
            // fade out over the last 40% of the life
            val alpha = if (a > 0.6f) 1f - (a - 0.6f) / 0.4f else 1f
            // Scale starts at 1.35 and shrinks linearly to 1.0 by a=1/3, which is 300 ms at the
            // default life, then holds there. Meanwhile the text rises 1.8×size over its whole
            // life.
            val scale = 1.35f - 0.35f * (a.coerceAtMost(1f) * 3).coerceAtMost(1f) // ease out
            val yy = p.y - a * size * 1.8f
            pT.textSize = size * scale
            pT.textAlign = Paint.Align.CENTER
            // The typeface written here stays on pT for later text() calls that pass no tf.
            // Entries older than life are still drawn, fully transparent; this method does not
            // remove them from the list.
            pT.typeface = font
            pT.style = Paint.Style.STROKE
            pT.strokeWidth = size * scale * 0.16f
            pT.color = Color.argb((alpha * 255).toInt(), 255, 255, 255)
            c.drawText(p.text, p.x, yy, pT)
            pT.style = Paint.Style.FILL
            pT.color = Color.argb((alpha * 255).toInt(), Color.red(p.color), Color.green(p.color), Color.blue(p.color))
            c.drawText(p.text, p.x, yy, pT)
            pT.style = Paint.Style.FILL
        }
    }

    // ---------- frame for play screen ----------
    fun playFrame(c: Canvas, w: Float, h: Float, d: Float) {
        pS.color = Color.argb(200, 255, 246, 230)
        pS.strokeWidth = 4f * d
        // The border is inset 8 dp from each screen edge and uses a 22 dp corner radius.
        c.drawRoundRect(RectF(8f * d, 8f * d, w - 8f * d, h - 8f * d), 22f * d, 22f * d, pS)
    }

    // ---------- game-over buttons (shared by draw + touch) ----------
    fun overButtons(w: Float, h: Float, d: Float): Pair<RectF, RectF> {
        // The primary button is 200 dp wide and 52 dp tall, with its top at 66% of the height. The
        // secondary button is 120 dp wide and 38 dp tall, 12 dp below it. Touch code that calls
        // this with the same w, h and d gets exactly the drawn rectangles.
        val cx = w / 2f
        val primary = RectF(cx - 100f * d, h * 0.66f, cx + 100f * d, h * 0.66f + 52f * d)
        val secondary = RectF(cx - 60f * d, primary.bottom + 12f * d, cx + 60f * d, primary.bottom + 50f * d)
        return primary to secondary
    }

    // ---------- game over card ----------
    fun gameOver(c: Canvas, w: Float, h: Float, d: Float, title: String, subtitle: String,
                 score: Int, best: Int, font: Typeface, now: Long, accent: Int) {
        // A translucent dark wash covers the whole screen. The card is min(86% of width, 340 dp)
        // wide and runs from 20% to 76% of the height.
        pF.color = Color.argb(160, 20, 10, 40)
        c.drawRect(0f, 0f, w, h, pF)
        val cw = minOf(w * 0.86f, 340f * d)
        val cx = w / 2f
        val card = RectF(cx - cw / 2f, h * 0.2f, cx + cw / 2f, h * 0.2f + h * 0.56f)
        rr(c, card, 26f * d, CREAM, BROWN, 4f * d)
        // happy monster on top, peeking
        monster(c, cx, card.top - 6f * d, 34f * d, accent, now, false)
        text(c, title, cx, card.top + 74f * d, 30f * d, INK, null, Paint.Align.CENTER, font)
        text(c, subtitle, cx, card.top + 104f * d, 15f * d, blend(INK, Color.WHITE, 0.35f), null, Paint.Align.CENTER, font)
        // score
        text(c, score.toString(), cx, card.top + 176f * d, 62f * d, YELLOW, BROWN, Paint.Align.CENTER, font, 0.1f)
        // The Arabic labels on this line and on the button lines are fixed strings. All text below
        // the title is placed at fixed dp offsets from the card top.
        text(c, "أفضل نتيجة: $best", cx, card.top + 208f * d, 16f * d, blend(INK, Color.WHITE, 0.25f), null, Paint.Align.CENTER, font)
        // buttons
        val (b1, b2) = overButtons(w, h, d)
        // The gradient runs top to bottom through the button, from a lightened to a darkened
        // accent. The next line clears it, because otherwise every later pF fill in any helper
        // would keep painting with this shader.
        pF.shader = LinearGradient(b1.left, b1.top, b1.left, b1.bottom, blend(accent, Color.WHITE, 0.25f), blend(accent, Color.BLACK, 0.15f), Shader.TileMode.CLAMP)
        c.drawRoundRect(b1, 26f * d, 26f * d, pF)
        pF.shader = null
        pS.color = Color.WHITE; pS.strokeWidth = 3.5f * d
        c.drawRoundRect(b1, 26f * d, 26f * d, pS)
        text(c, "العب تاني", cx, b1.centerY() + 11f * d, 26f * d, Color.WHITE, null, Paint.Align.CENTER, font)
        rr(c, b2, 19f * d, Color.argb(235, 255, 255, 255), BROWN, 3f * d)
        text(c, "الرئيسية", cx, b2.centerY() + 8f * d, 19f * d, INK, null, Paint.Align.CENTER, font)
    }
}
