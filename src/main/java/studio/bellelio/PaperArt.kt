/*
 * Draws flat paper-cutout icons on an android Canvas and builds the tiled linen texture used
 * behind them. Each form is a list of layers whose SVG path data is parsed once into Path objects.
 * PaperArt picks five forms by the hero's match theme. Its draw maps a form's 100-unit field onto
 * a centered, tilted square, painting a shadow of the first layer and then each layer in order.
 * The texture paints render a small seeded bitmap lazily and tile it through a shader, and
 * KeepsakeSampler draws all five forms of one hero in a row.
 */
package studio.bellelio

import android.graphics.Canvas
import android.graphics.Path
import androidx.core.graphics.PathParser
import android.graphics.Paint
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import kotlin.random.Random

/** One paper form: its name, its tilt in degrees and its layers, drawn first to last. */
class Cutout(val label: String, val tilt: Float, vararg layers: Layer) {
    /**
     * The vararg array becomes a List. draw reads first() for the shadow, so a Cutout with no
     * layers would throw there.
     */
    val layers = layers.toList()
}

/** One layer of a form, an SVG path in the 100-unit field: stroked when [strokeWidth] is positive, else filled. */
class Layer(val color: Int, d: String, strokeWidth: Float = 0f) {
    /**
     * The path data is parsed once, when the layer is built, so drawing never reparses it.
     */
    val path: Path = PathParser.createPathFromPathData(d)
    /**
     * draw strokes the layer when this is positive and fills it otherwise. The width is in field
     * units, so it scales with the form.
     */
    val stroke = strokeWidth
}

/** Paper cutout forms picked by the hero's match theme, each drawn as its
 *  layers over a drop shadow of its first layer. */
class PaperArt(hero: String) {
    val theme = MatchTheme.forHero(hero)
    /**
     * Every branch yields exactly five forms, so valid kinds for name and draw are 0 to 4.
     */
    private val pieces: List<Cutout> = when (theme) {
            // The hero string "spike" gets the record sleeve as kind 2 instead of the bent ace.
            MatchTheme.Velvet -> listOf(ruby, moon, if (hero == "spike") {
                sleeve
            } else {
                card
            }, brooch, jewel)
            MatchTheme.Signal -> listOf(signalRing, pulse, node, cross, beacon)
            // The hero string "leia" gets the star chart as kind 2 instead of the map fragment.
            MatchTheme.Atlas -> listOf(compass, telescope, if (hero == "leia") star else map, pennant, cairn)
            MatchTheme.Casebook -> listOf(lens, seal, clue, key, vial)
            MatchTheme.Paper -> listOf(envelope, flower, ticket, leaf, heart)
        }
    /**
     * One Paint is shared by all draws. Each layer sets its color, style and stroke width before
     * drawing, so no setting carries over from the previous layer.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND }

    /**
     * A kind outside 0 to 4 throws IndexOutOfBoundsException.
     */
    fun name(kind: Int) = pieces[kind].label

    /** Draws the form centered at (x, y) scaled so its 100-unit field spans
     *  [size]; [angle] is added to the form's own tilt. */
    fun draw(canvas: Canvas, kind: Int, x: Float, y: Float, size: Float, angle: Float = 0f) {
        // This returns before save, so an empty size leaves the canvas save stack balanced.
        if (size <= 0f) return
        val piece = pieces[kind]
        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(piece.tilt + angle)
        // For example, a size of 50 gives k = 0.5, so the 100-unit field covers 50 pixels.
        val k = size / 100f
        canvas.scale(k, k)
        // With the transforms applied in reverse to each point, the field center (50, 50) lands on
        // (x, y). Tilt and scale therefore pivot around the form's center.
        canvas.translate(-50f, -50f)
        paint.style = Paint.Style.FILL
        paint.color = 0x39523D30
        canvas.save()
        // The shadow offset is applied after the rotation and scale. It is in field units and
        // turns with the form's tilt.
        canvas.translate(1.4f, 3.5f)
        canvas.drawPath(piece.layers.first().path, paint)
        // This restore drops only the shadow offset, so the layers draw unshifted.
        canvas.restore()
        piece.layers.forEach { layer ->
            paint.color = layer.color
            paint.style = if (layer.stroke > 0f) Paint.Style.STROKE else Paint.Style.FILL
            paint.strokeWidth = layer.stroke
            canvas.drawPath(layer.path, paint)
        }
        // This restore pairs with the first save, leaving the caller's canvas matrix as it was.
        canvas.restore()
    }
}

private const val cream = 0xFFFFEDCC.toInt()
private val dark = 0xFF523C38.toInt()

val linen = Color(0xFF254A47)

/**
 * Each texture bitmap is built on first use and then reused. The weave variant adds the grid,
 * while the fiber variant has only flecks.
 */
private val weavePaint: Paint by lazy { tiledInk(warp = true) }
val fiberPaint: Paint by lazy { tiledInk(warp = false) }

// Linen background with the woven texture tiled over the whole area.
fun Modifier.linenDesk(): Modifier = background(linen).drawBehind {
    // The native canvas is needed because the texture is an android Paint carrying a BitmapShader.
    val canvas = drawContext.canvas.nativeCanvas
    // The shader tiles from the canvas origin, so the pattern is anchored to the element's
    // top-left corner at any size.
    canvas.drawRect(0f, 0f, size.width, size.height, weavePaint)
}

// A repeating 72px texture: an optional weave grid plus seeded fiber flecks.
private fun tiledInk(warp: Boolean): Paint {
    // With step 6 across a 72-pixel tile, the loop draws lines at 0, 6, …, 66, which is 12 in each
    // direction.
    val tile = 72
    val bmp = Bitmap.createBitmap(tile, tile, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint()
    if (warp) for (i in 0 until tile step 6) {
        p.color = 0x19517A71
        c.drawLine(i.toFloat(), 0f, i.toFloat(), tile.toFloat(), p)
        p.color = 0x210A2825
        c.drawLine(0f, i.toFloat(), tile.toFloat(), i.toFloat(), p)
    }
    // Fixed seeds make the flecks identical on every run. The weave tile draws 270 flecks and the
    // fiber tile draws 390.
    val rng = Random(if (warp) 41 else 93)
    repeat(if (warp) 270 else 390) {
        val x = rng.nextInt(tile).toFloat()
        val y = rng.nextInt(tile).toFloat()
        p.color = if (rng.nextBoolean()) 0x24FFF6DA else 0x1A674828
        // Each fleck is a horizontal dash 1 to 3 pixels long. A dash starting at x = 71 can reach
        // 74 and is cut at the bitmap edge.
        c.drawLine(x, y, x + rng.nextInt(1, 4), y, p)
    }
    val paint = Paint()
    // REPEAT on both axes lets one tile cover a rectangle of any size.
    paint.shader = BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    return paint
}

internal val envelope = Cutout("Sealed letter", -9f,
    fill(0xFFDC816DL, "M10 25 L89 23 L91 77 L11 79 Z"),
    line("M11 77 L42 50 M90 76 L61 50", 0xFF99594D.toInt()),
    fill(0xFFEDA28BL, "M10 25 L89 23 L51 58 Z"),
    line("M10 25 L51 58 L89 23"),
    fill(0xFF9F454CL, "M52 47 a8 8 0 1 0 .1 0"),
    line("M48 55 L51 58 L56 52", cream, 1.7f),
)

internal val flower = Cutout("Pressed flower", 8f,
    fill(0xFF777AADL, "M49 30 C31 0 12 20 28 40 C-1 35 1 65 28 64 C12 89 40 99 51 71 C65 97 89 85 73 62 C102 60 97 32 70 39 C79 12 54 6 49 30 Z"),
    line("M50 46 L46 27 M41 51 L22 48 M45 59 L34 76 M56 58 L68 76 M60 48 L77 42", 0xFF4E557F.toInt(), 2.4f),
    fill(0xFFFFCD71L, "M49 39 a11 11 0 1 0 .1 0"),
    line("M46 49 l2 -2 M52 53 l2 -2", dark, 2.5f),
)

internal val leaf = Cutout("Jade leaf", 5f,
    fill(0xFF578C70L, "M17 75 Q9 23 84 12 Q94 70 35 78 L20 89 L15 85 L27 72 Z"),
    fill(0xFF8CB18AL, "M17 75 Q9 23 84 12 Q55 41 17 75 Z"),
    line("M18 83 Q48 47 80 18 M37 62 L34 41 M48 50 L67 49 M56 43 L56 29", 0xFF355D50.toInt(), 2.6f),
)

internal val heart = Cutout("Folded heart", -7f,
    fill(0xFF99607CL, "M49 84 L12 49 L13 32 L28 17 L43 21 L51 31 L62 20 L79 19 L91 34 L89 50 Z"),
    fill(0xFFB98499L, "M49 84 L12 49 L13 32 L51 40 Z"),
    line("M49 83 L51 40 L88 34 M51 40 L29 20", 0xFF77485E.toInt(), 2.0f),
)

/**
 * The two quadratic curves on the side edges cut notches into the ticket. The stroke's relative
 * moves like m0 5 v6 leave gaps that draw a perforation line.
 */
internal val ticket = Cutout("Theater ticket", -13f,
    fill(0xFFDCAB59L, "M9 27 L91 27 L91 42 Q80 48 91 55 L91 74 L9 74 L9 57 Q20 49 9 42 Z"),
    line("M21 35 H65 V66 H21 Z M73 33 v5 m0 5 v6 m0 5 v6 m0 4 v4"),
    line("M30 44 H55 M30 51 H58 M30 58 H46", cream, 3.0f),
)

internal val card = Cutout("Bent ace", 11f,
    fill(0xFFE7BE78L, "M23 9 L72 9 L81 21 L78 90 L21 87 Z"),
    fill(0xFFFFDEA4L, "M72 9 L81 21 L70 22 Z"),
    line("M28 31 L32 18 L37 31 M30 26 H35 M65 75 L69 82 L72 74"),
    fill(0xFF864744L, "M49 34 Q44 43 37 48 Q34 58 44 58 L49 54 L45 65 H56 L52 54 Q65 65 64 51 Q63 46 49 34 Z"),
)

/**
 * The layer order matters: the dark disc is drawn before the front panel, so the panel hides its
 * left part.
 */
internal val sleeve = Cutout("Record sleeve", -6f,
    fill(0xFFC19856L, "M9 20 H80 V84 H9 Z"),
    fill(0xFF443D3EL, "M63 18 a30 30 0 1 0 .1 0"),
    fill(0xFFEDC983L, "M63 40 a8 8 0 1 0 .1 0"),
    fill(0xFFD6A75DL, "M10 25 L52 23 L54 83 L10 83 Z"),
    line("M16 36 H43 M16 42 H36 M18 71 L26 57 L35 66 L48 46", dark, 2.6f),
)

internal val map = Cutout("Map fragment", -6f,
    fill(0xFFDFB775L, "M8 25 L34 17 L62 27 L87 18 L92 76 L65 85 L36 75 L12 83 Z"),
    line("M34 19 L36 75 M62 27 L65 83", 0xFFA78149.toInt()),
    line("M16 60 Q25 36 39 49 T70 44", 0xFF557971.toInt(), 4.0f),
    line("M70 49 l11 12 m0 -13 l-12 14", 0xFF9C4C44.toInt(), 3.0f),
)

internal val clue = Cutout("Evidence slip", -10f,
    fill(0xFFDFB97BL, "M20 12 H78 L82 86 L66 82 L52 89 L39 83 L20 88 Z"),
    line("M29 24 H67 M29 31 H57 M48 40 a10 10 0 1 0 .1 0 M55 57 l12 13 M30 76 H55", dark, 3.0f),
)

internal val star = Cutout("Star chart", 8f,
    fill(0xFFDCB374L, "M13 18 H86 V82 H13 Z"),
    line("M22 65 L37 38 L52 51 L72 33 M21 73 H53", dark, 2.0f),
    fill(0xFFFFE8ADL, "M35 31 L38 36 L44 38 L39 41 L37 47 L34 42 L28 39 L33 36 Z M70 26 L73 31 L79 33 L74 36 L72 42 L69 37 L63 34 L68 31 Z"),
)

/**
 * The two arcs run in opposite directions, so the inner circle is a hole under the path's winding
 * fill. Because the shadow reuses this path, it is a ring too.
 */
internal val signalRing = Cutout("Signal ring", 0f,
    fill(0xFF56E1EDL, "M50 9 a41 41 0 1 0 0.1 0 M50 24 a26 26 0 1 1 -0.1 0"),
    line("M22 40 Q30 17 55 16", 0xFFD9FFFF.toInt(), 3.0f),
)

internal val ruby = emblem("Ruby heart", 0xFFED687CL, "M50 84 L16 50 C-2 24 27 5 49 28 C70 3 99 23 85 48 Z",
    engraving = "M21 38 Q20 24 34 25 M33 57 L50 73 L67 55", inkHex = 0xFFFFD4BC)
internal val jewel = emblem("Amethyst", 0xFFBD92FFL, "M49 8 L78 35 L72 64 L49 91 L22 60 L19 36 Z",
    engraving = "M49 11 L36 39 L49 81 L63 39 Z M22 37 H75", inkHex = 0xFF67459E)
internal val moon = emblem("Sapphire moon", 0xFF6DB2E6L, "M69 10 C43 35 50 66 86 68 C65 94 23 88 15 56 C9 31 37 8 69 10 Z",
    engraving = "M27 40 Q18 68 48 77", inkHex = 0xFFD1F1FF)
internal val brooch = emblem("Star brooch", 0xFFEFBB56L, "M50 7 L62 35 L93 38 L69 58 L76 89 L50 72 L23 88 L30 58 L7 38 L38 34 Z",
    engraving = "M50 17 L50 53 L16 40 M50 53 L70 80", inkHex = 0xFFA15F2C)

internal val pulse = emblem("Pulse bolt", 0xFFBB8CF5L, "M47 7 H78 L57 39 H78 L29 92 L40 58 H20 Z",
    engraving = "M49 19 H62 L46 43", inkHex = 0xFFEFE2FF)
internal val node = emblem("Hex node", 0xFF70E3ADL, "M50 8 L84 27 V69 L50 90 L16 69 V27 Z",
    engraving = "M24 30 L50 46 L76 30 M50 46 V78", inkHex = 0xFF267A69)
internal val cross = emblem("Patch module", 0xFFF572A6L, "M38 11 H62 V36 H87 V62 H62 V87 H37 V62 H12 V36 H38 Z",
    engraving = "M44 18 H54 M19 42 H42", inkHex = 0xFFFFCFEB)
internal val beacon = emblem("Relay beacon", 0xFFFFBF67L, "M50 10 L92 84 H8 Z",
    engraving = "M50 31 L70 71 H30 Z", inkHex = 0xFF8A4C2C)
/**
 * The absolute arc to (43, 18) with the large-arc flag set wraps around below the stem. It closes
 * the case outline into one shape.
 */
internal val compass = Cutout("Field compass", -7f,
    fill(0xFFB58946L, "M43 6 H57 V18 A36 36 0 1 1 43 18 Z"),
    fill(0xFFF9EFD1L, "M50 23 A29 29 0 1 1 49.9 23 Z"),
    fill(0xFFAC483BL, "M70 30 L56 57 L45 48 Z"),
    fill(0xFF355A60L, "M31 73 L45 48 L56 57 Z"),
)
internal val pennant = emblem("Survey flag", 0xFFBD5545L, "M23 11 H30 V16 L78 17 L63 32 L80 45 L30 43 V86 H23 Z",
    engraving = "M32 22 H60", inkHex = 0xFFF9CE9C)
internal val telescope = emblem("Pocket telescope", 0xFF467A88L, "M12 58 L30 48 L28 43 L53 29 L51 24 L78 9 L93 36 L66 51 L63 46 L39 60 L36 56 L20 68 Z",
    engraving = "M56 25 L68 45 M32 45 L40 56 M77 15 L85 31", inkHex = 0xFFD9E8D3)
internal val cairn = Cutout("Trail marker", 0f,
    fill(0xFF537D60L, "M15 71 Q30 57 56 61 Q85 61 89 79 Q67 90 18 85 Z"),
    fill(0xFF779579L, "M27 49 Q40 36 64 42 L79 58 Q61 66 25 60 Z"),
    fill(0xFF485E54L, "M37 34 Q46 14 57 14 L67 34 Q54 42 37 34 Z"),
    line("M24 74 Q38 67 56 69 M36 51 L49 46", 0xFFCAD5A0.toInt(), 3.0f),
)
internal val lens = Cutout("Magnifying glass", 0f,
    fill(0xFF584238L, "M54 57 L63 48 L90 76 Q92 84 83 88 Z"),
    fill(0xFF4B6F7AL, "M41 10 a31 31 0 1 0 .1 0"),
    fill(0xFFB6DAD9L, "M41 17 a24 24 0 1 0 .1 0"),
    line("M25 40 Q26 27 39 24 M30 50 L48 32", 0xFFF5F2DC.toInt(), 4.0f),
)

internal val seal = emblem("Wax seal", 0xFFA34E53L, "M49 8 L61 14 L75 14 L82 26 L90 38 L86 51 L87 67 L74 74 L64 86 L49 82 L34 88 L22 78 L12 68 L15 53 L9 39 L18 28 L23 15 L37 14 Z",
    engraving = "M50 23 A25 25 0 1 1 49.9 23 M40 60 L57 36 M42 41 L57 56",
    inkHex = 0xFFE5A8A1)
internal val key = Cutout("Brass key", -12f,
    fill(0xFF916325L, "M56 41 L88 71 L81 81 L73 73 L66 80 L59 72 L65 66 L47 51 A21 21 0 1 1 56 41 Z"),
    fill(0xFFEFCE7AL, "M35 20 A9 9 0 1 1 34.9 20 Z"),
    line("M49 41 L77 67", 0xFFF1CF77.toInt(), 3.0f),
)
internal val vial = emblem("Sample flask", 0xFF718569L, "M36 10 H64 V19 H59 V38 L82 72 Q90 86 73 89 H27 Q10 86 18 72 L41 38 V19 H36 Z",
    engraving = "M41 20 H58 M34 57 Q43 52 50 58 T67 60 M31 72 H42", inkHex = 0xFFDBE4BD)

/**
 * Taking a Long lets full ARGB literals above Int.MAX_VALUE be written, and toInt keeps their 32
 * bits as the color.
 */
private fun fill(color: Long, d: String) = Layer(color.toInt(), d)

// Stroked layer; dark ink at 2px unless told otherwise.
private fun line(d: String, color: Int = dark, width: Float = 2f) =
    Layer(color, d, strokeWidth = width)

// A die-cut emblem: the filled face, a translucent dark rim on the same
// outline, and a thicker engraving on top.
private fun emblem(
    name: String, face: Long, outline: String, engraving: String,
    inkHex: Long, tilt: Float = 0f,
) = Cutout(
    name, tilt,
    fill(face, outline),
    line(outline, 0xC5292030.toInt()),
    line(engraving, inkHex.toInt(), width = 4f),
)

// Draws the hero's first five keepsake slots side by side.
@Composable
fun KeepsakeSampler(hero: String) {
    // Keying remember on hero rebuilds PaperArt and its form list only when the hero changes.
    val art = remember(hero) { PaperArt(hero) }
    Canvas(
        Modifier.fillMaxWidth().height(76.dp).clip(RoundedCornerShape(10.dp))
            .matchSurface(art.theme),
    ) {
        // The width is split into five equal cells. For a 500-pixel width, step is 100, the
        // centers fall at 50, 150, …, 450, and with a height of 200 the side is 94.
        val step = size.width / 5
        val side = minOf(step, size.height) * 0.94f
        // The slots 0 to 4 match the five forms every theme supplies.
        for (slot in 0..4) art.draw(
            drawContext.canvas.nativeCanvas, slot, step * (slot + 0.5f), center.y, side,
        )
    }
}
