package studio.bellelio

import android.graphics.Canvas
import android.graphics.Paint

/** Paper cutout forms picked by the hero's match theme, each drawn as its
 *  layers over a drop shadow of its first layer. */
class PaperArt(hero: String) {
    val theme = MatchTheme.forHero(hero)
    /**
     * Every theme lists five cutouts, so kind must be 0 through 4.
     */
    private val pieces: List<Cutout> = when (theme) {
            // For "spike" the third Velvet cutout is sleeve instead of card.
            MatchTheme.Velvet -> listOf(ruby, moon, if (hero == "spike") {
                sleeve
            } else {
                card
            }, brooch, jewel)
            MatchTheme.Signal -> listOf(signalRing, pulse, node, cross, beacon)
            MatchTheme.Atlas -> listOf(compass, telescope, if (hero == "leia") star else map, pennant, cairn)
            MatchTheme.Casebook -> listOf(lens, seal, clue, key, vial)
            MatchTheme.Paper -> listOf(envelope, flower, ticket, leaf, heart)
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND }

    fun name(kind: Int) = pieces[kind].label

    /** Draws the form centered at (x, y) scaled so its 100-unit field spans
     *  [size]; [angle] is added to the form's own tilt. */
    fun draw(canvas: Canvas, kind: Int, x: Float, y: Float, size: Float, angle: Float = 0f) {
        // A zero or negative size draws nothing.
        if (size <= 0f) return
        val p = pieces[kind]
        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(p.tilt + angle)
        // Size 200 gives k = 2, so the 100-unit field spans 200 px around (x, y).
        val k = size / 100f
        canvas.scale(k, k)
        canvas.translate(-50f, -50f)
        paint.style = Paint.Style.FILL
        paint.color = 0x39523D30
        // Shadow is offset 1.4 right, 3.5 down in form units, inside its own save.
        canvas.save()
        canvas.translate(1.4f, 3.5f)
        canvas.drawPath(p.layers.first().path, paint)
        canvas.restore()
        // Later layers paint over earlier ones.
        p.layers.forEach { layer ->
            paint.color = layer.color
            // A positive stroke outlines at that width; zero or less fills.
            paint.style = if (layer.stroke > 0f) Paint.Style.STROKE else Paint.Style.FILL
            paint.strokeWidth = layer.stroke
            canvas.drawPath(layer.path, paint)
        }
        canvas.restore()
    }
}
