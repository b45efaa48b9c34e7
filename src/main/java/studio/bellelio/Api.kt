package studio.bellelio

import android.app.Application
import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** A call answered 401: the server no longer knows the session. */
class ExpiredSession(message: String) : Exception(message)

/**
 * The app's server. The token and the address are kept in prefs, so a session survives a restart;
 * the address is BuildConfig.API_URL until the "base" setting names another.
 */
class Api(app: Application) {
    val prefs = app.getSharedPreferences("studio", Context.MODE_PRIVATE)
    var token: String
        get() = prefs.getString("token", "").orEmpty()
        set(value) = prefs.edit().putString("token", value).apply()
    val base: String get() = prefs.getString("base", null) ?: BuildConfig.API_URL

    /** Sends [body] as JSON and returns the answer, a JSONObject or a JSONArray. */
    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): Any = withContext(Dispatchers.IO) {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 7_000
            connection.readTimeout = 20_000
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
            if (code in 200..299) return@withContext JSONTokener(text).nextValue()
            val error = runCatching { JSONObject(text).getString("error") }.getOrDefault("Request failed ($code).")
            if (code == 401) throw ExpiredSession(error)
            throw IllegalStateException(error)
        } finally {
            connection.disconnect()
        }
    }
}

fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { (name, value) -> put(name, value) } }

fun objects(array: JSONArray) = List(array.length()) { array.getJSONObject(it) }

fun numbers(array: JSONArray) = List(array.length()) { array.getInt(it) }
