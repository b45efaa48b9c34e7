package studio.bellelio

import android.media.SoundPool
import androidx.compose.runtime.DisposableEffectResult

// Releases the round's SoundPool when the effect leaves composition.
class PaperRoundPoolDisposer(
    private val pool: SoundPool,
) : DisposableEffectResult {
    /**
     * The pool cannot play or load sounds after this.
     */
    override fun dispose() = pool.release()
}
