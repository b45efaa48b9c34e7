package studio.bellelio

/** A single step with a title and its instructions. */
internal data class TourStep(
    val title: String,
    val instructions: String,
)
