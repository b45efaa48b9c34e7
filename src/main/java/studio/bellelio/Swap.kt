package studio.bellelio

/** Record of one swap: the two swapped positions, the state before it, the collected count and the turn. */
internal data class Swap(
    val a: Int,
    val b: Int,
    val before: List<Int>,
    val collected: Int,
    val turn: Int,
)
