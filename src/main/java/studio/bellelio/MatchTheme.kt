package studio.bellelio

import androidx.compose.ui.graphics.Color

/**
 * Arguments are positional, so every entry must list its colours in this exact order and end with
 * radius.
 */
enum class MatchTheme(val title: String, val frame: Color, val tile: Color, val alternate: Color, val header: Color, val text: Color, val accent: Color, val radius: Float) {
    Velvet("Velvet Lounge", Color(0xFF371429), Color(0xFF522436), Color(0xFF411B30), Color(0xFF351526), Color(0xFFFFE9C8), Color(0xFFE8B970), 0.17f),
    Signal("Night Signal", Color(0xFF061B27), Color(0xFF112D3B), Color(0xFF142535), Color(0xFF0C202D), Color(0xFFE4FAFF), Color(0xFF6EE4F0), 0.035f),
    Paper("Paper Keepsakes", Linen, Color(0xFFF1E6D1), Color(0xFFEADDC4), Color(0xFFF1E6D1), Color(0xFF332830), Color(0xFF876842), 0.095f),
    Atlas("Expedition Atlas", Color(0xFF30493D), Color(0xFFE6CF9A), Color(0xFFD4BC87), Color(0xFF273F34), Color(0xFFFFF1CE), Color(0xFFCBA857), 0.055f),
    Casebook("Baker Street Casebook", Color(0xFF3E3029), Color(0xFFC8B9A9), Color(0xFFDACEBF), Color(0xFF30282A), Color(0xFFF4EBDF), Color(0xFFD09D8A), 0.12f);

    companion object {
        /**
         * Matching is exact and case-sensitive; any unlisted hero falls back to Paper, the same as
         * the Paper group.
         */
        fun forHero(hero: String) = when (hero) { "ada", "june", "frida", "misato", "scheherazade", "amara", "leonardo" -> Paper; "leia", "lara", "amelia", "freya", "athena", "luz", "indy", "mulan", "arthur" -> Atlas; "iris", "holmes", "medusa", "mina", "dracula" -> Casebook; "faye", "bond", "spike", "morticia", "celeste", "cleopatra", "ines" -> Velvet; "motoko", "neo", "sora", "nadia", "tesla" -> Signal; else -> Paper }
    }
}
