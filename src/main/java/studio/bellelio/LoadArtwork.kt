/*
 * Fetches one artwork image for an id and slot and decodes it into a Compose bitmap. Any exception
 * thrown inside runCatching, including a failed require, turns into a null result.
 */
package studio.bellelio

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun loadArtwork(studio: Studio, id: String, slot: String): ImageBitmap? =
    runCatching {
        // Only the "cover" and "scene" slots are fetched without authorization;
        // redirects are followed by hand and must point to https.
        val connection = (URL("${studio.api.base}/v1/art/$id/$slot")
            .openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 7_000
            readTimeout = 10_000
            if (slot !in listOf("cover", "scene")) setRequestProperty(
                "Authorization", "Bearer ${studio.api.token}",
            )
        }
        try {
            // A 3xx reply is answered by opening its Location with a fresh request, which carries
            // no Authorization header. An http target throws here and so yields null.
            if (connection.responseCode in 300..399) {
                val destination = URL(connection.getHeaderField("Location"))
                require(destination.protocol == "https")
                destination.openStream().use { stream ->
                    BitmapFactory.decodeStream(stream)?.asImageBitmap()
                }
            } else {
                connection.inputStream.use { stream -> BitmapFactory.decodeStream(stream)?.asImageBitmap() }
            }
        } finally {
            // The finally block disconnects even when decoding or the redirect throws.
            connection.disconnect()
        }
    }.getOrNull()
