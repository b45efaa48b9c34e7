package studio.bellelio

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases [player] when the composable leaves the tree. */
private class ReleasePlayerOnDispose(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; the player can't be reused afterward.
     */
    override fun dispose() = player.release()
}
