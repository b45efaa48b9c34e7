package studio.bellelio

/** A pending reply: the hero it belongs to, the operation, and its body. */
data class PendingReply(val heroId: String, val op: String, val body: String)
