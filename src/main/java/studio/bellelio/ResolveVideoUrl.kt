package studio.bellelio

import java.net.HttpURLConnection
import java.net.URL

// Probes the video with a one-byte range request and returns its URL,
// or the https target it redirects to.
internal fun resolveVideoUrl(studio: Studio): String {
    var current = "${studio.api.base}/v1/art/${studio.chosen}/4"
    val connection = URL(current).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "GET"
        // Redirects are handled below so their target's scheme can be checked.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Range", "bytes=0-0")
        connection.setRequestProperty("Authorization", "Bearer ${studio.api.token}")
        val code = connection.responseCode
        if (code != 200 && code != 206) {
            // Any status other than 200, 206 or 3xx throws IllegalStateException.
            check(code in 300..399) { "Video unavailable" }
            current = connection.getHeaderField("Location")
            // Only an https redirect target is accepted.
            require(URL(current).protocol == "https")
        }
    } finally {
        // Runs even when check or require throws.
        connection.disconnect()
    }
    return current
}
