package studio.bellelio

/**
 * A when over Motion must cover all four values or add else.
 */
private enum class Motion { Swap, Reject, Stack, Fall }
