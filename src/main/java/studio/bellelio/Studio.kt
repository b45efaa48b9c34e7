/*
 * A view model holding the app's Compose-observed UI state: the server state JSON, the current
 * screen name, the chosen hero, the chat history and the active game. Most user actions run inside
 * job, which starts nothing while another job is running, clears busy when done and turns failures
 * into notice text. Each new server state passes through adopt, which also stores it in the Room
 * cache under "catalog". On a later launch with a stored token, that cached copy can be shown
 * before refresh returns.
 */
package studio.bellelio

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class Studio(app: Application) : AndroidViewModel(app) {
    val api = Api(app)
    val cache = Room.databaseBuilder(app, LocalCache::class.java, "studio-cache").build().entries()
    var state by mutableStateOf(JSONObject()); private set
    var screen by mutableStateOf("welcome")
    var adultConfirmed by mutableStateOf(false)
    var privacyAccepted by mutableStateOf(false)
    var chosen by mutableStateOf("")
    var busy by mutableStateOf(false)
    var notice by mutableStateOf("")
    var history by mutableStateOf(JSONArray())
    var pendingReply by mutableStateOf<PendingReply?>(null)
    var game by mutableStateOf(JSONObject())
    var rewardPopup by mutableStateOf(false)
    var adTicket by mutableStateOf("")
    var showAdCreditReceipt by mutableStateOf(false)
    /**
     * Yields an empty list when the state has no heroes array, and hero yields an empty object
     * when no id matches chosen.
     */
    val heroes get() = state.optJSONArray("heroes")?.let { objects(it) } ?: emptyList()
    val hero get() = heroes.find { it.getString("id") == chosen } ?: JSONObject()

    /**
     * With a stored token, the cached catalog is shown first without the reward popup, then
     * refresh replaces it and afterLogin(true) may raise the popup.
     */
    init { if (api.token.isNotEmpty()) job { cache.read("catalog")?.let { state = JSONObject(it); afterLogin(false) }; refresh(); afterLogin(true) } }
    fun job(action: suspend () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (busy) return
        busy = true
        viewModelScope.launch {
            // An expired session wipes all local state through forget before its message is shown.
            try { action() } catch (e: ExpiredSession) { forget(); notice = e.message ?: "" }
            catch (e: Exception) { notice = e.message ?: "Connection failed." }
            finally { busy = false }
        }
    }
    suspend fun adopt(value: JSONObject) { state = value; cache.write(CacheEntry("catalog", value.toString())) }
    suspend fun refresh() { adopt(api.call("/v1/state") as JSONObject) }
    private fun afterLogin(returning: Boolean) {
        // A pending name choice wins over the unseen tour, which wins over discover.
        screen = when { state.optBoolean("chooseName") -> "name"; !api.prefs.getBoolean("introSeen", false) -> "tour"; else -> "discover" }
        rewardPopup = returning && screen != "name"
    }
    suspend fun saveAddress(name: String, pronouns: String) =
        adopt(api.call("/v1/preferences/address", "POST", obj("name" to name, "pronouns" to pronouns)) as JSONObject)
    /** Sends the message, then closes its dialog. */
    suspend fun sendFeedback(message: String, open: MutableState<Boolean>) {
        api.call("/v1/feedback", "POST", obj("message" to message))
        // Runs only if the call returned without throwing, so a failed send leaves the dialog
        // open.
        open.value = false
    }
    fun finishTour() { api.prefs.edit().putBoolean("introSeen", true).apply(); screen = "discover" }
    /**
     * A null name sends an empty body.
     */
    fun finishName(name: String?) = job { adopt(api.call("/v1/onboarding/name", "POST", if (name == null) JSONObject() else obj("name" to name)) as JSONObject); afterLogin(false) }
    suspend fun session(value: JSONObject, returning: Boolean = true, navigate: Boolean = true) {
        // The cache is cleared before the new token and state are stored, so the previous
        // account's catalog and drafts are dropped.
        cache.clear(); api.token = value.getString("token"); adopt(value.getJSONObject("state"))
        if (navigate) afterLogin(returning)
    }
    /**
     * Guest sessions pass returning as false, so they never raise the reward popup.
     */
    suspend fun guest(navigate: Boolean = true) = session(api.call("/v1/guest", "POST", obj("adult" to true)) as JSONObject, false, navigate)
    suspend fun reloadHistory(id: String = chosen) {
        val messages = api.call("/v1/h/$id/history") as JSONArray
        // Drops the result if the user switched heroes during the request.
        if (chosen == id) history = messages
    }
    fun sendMessage(id: String, op: String, text: String) = job {
        // For example, if sending and reloading take 400 ms, the delay below waits another 1200
        // ms. After 1600 ms or more it waits 0.
        val started = SystemClock.elapsedRealtime()
        val key = "draft-$id"
        pendingReply = PendingReply(id, op, text)
        try {
            // The draft is saved before sending and blanked only after success, so a failed send
            // leaves it cached.
            cache.write(CacheEntry(key, text), CacheEntry("$key-op", op))
            adopt(api.call("/v1/h/$id/messages", "POST", obj("op" to op, "text" to text)) as JSONObject)
            reloadHistory(id)
            // wait until at least 1600 ms have passed since sending
            delay((1_600 - (SystemClock.elapsedRealtime() - started)).coerceAtLeast(0))
            cache.write(CacheEntry(key, ""), CacheEntry("$key-op", ""))
        } finally { pendingReply = null }
    }
    /**
     * Clears the previous hero's messages; nothing here loads the new history.
     */
    fun chat(id: String) { chosen = id; history = JSONArray(); screen = "chat" }
    fun start(kind: String) = job { game = api.call("/v1/h/$chosen/games", "POST", obj("kind" to kind)) as JSONObject; screen = "game" }
    fun openDaily() { screen = "daily"; job { refresh() } }
    fun startDaily(date: String, attempt: Int) = job {
        val body = api.call("/v1/daily-match", "POST", obj("date" to date, "attempt" to attempt)) as JSONObject
        val match = body.getJSONObject("game")
        // Puts the new dailyRewards into a copy of state. Changing the current object in place
        // would not count as a new value for its mutableStateOf.
        adopt(JSONObject(state.toString()).put("dailyRewards", body.getJSONObject("dailyRewards")))
        game = match; screen = "game"
    }
    fun move(fields: JSONObject) = job {
        // Adds the current turn to the caller's object, changing it.
        fields.put("turn", game.getInt("turn"))
        game = api.call("/v1/games/${game.getString("id")}/move", "POST", fields) as JSONObject
        // A finished game triggers refresh so the server state is reloaded.
        if (game.getString("status") != "playing") refresh()
    }
    fun leave() = job { api.call("/v1/logout", "POST"); forget() }
    suspend fun forget() {
        rewardPopup = false; showAdCreditReceipt = false; adTicket = ""; adultConfirmed = false; privacyAccepted = false; api.token = ""; cache.clear()
        state = JSONObject(); chosen = ""; game = JSONObject(); history = JSONArray(); screen = "welcome"
    }
}
