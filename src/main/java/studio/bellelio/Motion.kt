package studio.bellelio

import androidx.compose.ui.geometry.Offset

/**
 * A when over Motion must cover all four values or add else.
 */
enum class Motion { Swap, Reject, Stack, Fall }

/** One piece of a scene: where it starts and ends in board units, its kind, and whether it shrinks away. */
data class Pose(val from: Offset, val to: Offset, val kind: Int, val shrinking: Boolean = false)

/** One animated step of the board: its pieces, the pieces flying to the counter and the flashes at group centers. */
class Scene(val motion: Motion, val pieces: List<Pose>, val flights: List<Pose> = emptyList(), val flashes: List<Offset> = emptyList())
