// Stand-in for the app's own server (a game's server, not rebuilt here): a small HTTP server on the
// JDK's com.sun.net.httpserver that answers every call of shared/API.md on 127.0.0.1, computing each
// answer from the requests it got. Tests and the README's start command run it in their own JVM.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val random: Random = Random.Default) : AutoCloseable {
    class Fail(val status: Int, message: String) : Exception(message)

    class Hero(val id: String, val name: String, val source: String, val gender: String, val trait: String,
               val origin: String, val bio: String, val greeting: String, val color: Int, val createdAt: Long)

    class Bond(var affinity: Int = 0, val history: MutableList<JSONObject> = mutableListOf(),
               val bought: MutableSet<Int> = mutableSetOf(), var lastActive: Instant? = null)

    class Account(var email: String = "", var password: String = "") {
        var coins = 100; var remaining = 30; var wins = 0; var named = false
        var name = ""; var pronouns = ""
        var claimedOn: LocalDate? = null; var day = 0
        val rounds = mutableMapOf<LocalDate, MutableList<JSONObject>>()
        val bonds = mutableMapOf<String, Bond>()
        val tickets = mutableMapOf<String, Boolean>()
        fun bond(hero: String) = bonds.getOrPut(hero) { Bond() }
    }

    val heroes = listOf(
        Hero("motoko", "Motoko", "Cyber City", "Woman", "Stoic", "anime", "A field commander who reads a city by its quiet hours.",
            "The city gets quieter from up here. What do you notice first?", 0xFF3E7CB1.toInt(), 1_700_000_000),
        Hero("faye", "Faye", "Deep Space", "Woman", "Playful", "anime", "A card sharp with a ship, a debt and a grin.",
            "Deal me in. What are we betting tonight?", 0xFFB13E5E.toInt(), 1_720_000_000),
        Hero("misato", "Misato", "Metro Front", "Woman", "Caring", "anime", "An officer who keeps the late show and the night shift.",
            "Long day? Sit down, tell me about it.", 0xFF7A5C2E.toInt(), 1_710_000_000),
        Hero("holmes", "Holmes", "Victorian London", "Man", "Brilliant", "classic", "A consulting detective with a taste for small details.",
            "You have been travelling, I perceive. Tell me where.", 0xFF4E6B4A.toInt(), 1_690_000_000),
    )
    val schedule = listOf(10, 15, 20, 25, 30, 40, 60)
    val bonusDays = listOf(3, 7)
    val prices = listOf(0, 60, 120, 200, 300)
    val thresholds = listOf(0, 5, 20, 50, 100)
    val objectNames = listOf("Key", "Watch", "Compass", "Letter", "Ring", "Star", "Feather", "Moon", "Shell", "Leaf", "Thread", "Coin")

    /** Moves the stand-in's clock, for a day's rollover. */
    @Volatile var shift: Duration = Duration.ZERO
    fun now(): Instant = Instant.now().plus(shift)
    fun today(): LocalDate = now().atZone(ZoneOffset.UTC).toLocalDate()

    val accounts = mutableListOf<Account>()
    val tokens = ConcurrentHashMap<String, Account>()
    val games = ConcurrentHashMap<String, JSONObject>()
    val feedback = mutableListOf<String>()
    val reports = mutableListOf<JSONObject>()
    /** Every request as "METHOD path", with " token" when it carried one. */
    val calls = java.util.concurrent.CopyOnWriteArrayList<String>()
    var developerWebsite = "https://bellelio.example"

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try { synchronized(this) { route(exchange) } } catch (e: Fail) {
                send(exchange, e.status, JSONObject().put("error", e.message).toString().toByteArray(), "application/json")
            } catch (e: Exception) {
                send(exchange, 400, JSONObject().put("error", e.message ?: "Bad request.").toString().toByteArray(), "application/json")
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    private fun route(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty().split("&").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val parts = path.trim('/').split("/")
        calls += "$method $path" + (token?.let { " $it" } ?: "")
        if (path == "/privacy") return send(exchange, 200, "<html><body><h1>Privacy Policy</h1></body></html>".toByteArray(), "text/html")
        if (parts.size == 4 && parts[0] == "v1" && parts[1] == "art") return art(exchange, parts[2], parts[3], token)
        if (parts.size == 4 && parts[0] == "v1" && parts[1] == "ads" && parts[3] == "video") return media(exchange, 15)
        val answer: Any = when {
            method == "POST" && path == "/v1/guest" -> {
                if (!body.optBoolean("adult")) throw Fail(400, "Please confirm you are 18 or older.")
                session(Account().also { accounts += it })
            }
            method == "POST" && path == "/v1/login" -> {
                val account = accounts.find { it.email.equals(body.getString("email").trim(), true) && it.password == body.getString("password") }
                    ?: throw Fail(400, "That email and password don't match an account.")
                session(account)
            }
            else -> account(method, parts, body, query, token)
        }
        send(exchange, 200, answer.toString().toByteArray(), "application/json")
    }

    private fun session(account: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return JSONObject().put("token", token).put("state", state(account))
    }

    private fun account(method: String, parts: List<String>, body: JSONObject, query: Map<String, String>, token: String?): Any {
        val me = token?.let { tokens[it] } ?: throw Fail(401, "Your session has ended. Please sign in again.")
        val path = "/" + parts.joinToString("/")
        return when {
            method == "GET" && path == "/v1/state" -> state(me)
            method == "POST" && path == "/v1/register" -> {
                val email = body.getString("email").trim()
                if (!email.contains("@")) throw Fail(400, "Please enter a valid email.")
                if (body.getString("password").length < 6) throw Fail(400, "Passwords need at least 6 characters.")
                if (accounts.any { it !== me && it.email.equals(email, true) }) throw Fail(409, "That email is already registered.")
                me.email = email; me.password = body.getString("password")
                JSONObject().put("state", state(me))
            }
            method == "POST" && path == "/v1/onboarding/name" -> {
                if (body.has("name")) me.name = body.getString("name").trim().take(60)
                me.named = true
                state(me)
            }
            method == "POST" && path == "/v1/preferences/address" -> {
                me.name = body.getString("name").trim().take(60); me.pronouns = body.getString("pronouns").trim().take(40)
                state(me)
            }
            method == "POST" && path == "/v1/feedback" -> {
                val message = body.getString("message").trim()
                if (message.isEmpty()) throw Fail(400, "Please write a message.")
                feedback += message
                JSONObject()
            }
            method == "POST" && path == "/v1/daily-rewards/claim" -> {
                if (body.getString("date") != today().toString()) throw Fail(409, "That day has passed.")
                if (me.claimedOn == today()) throw Fail(409, "Today's reward is already claimed.")
                me.day = day(me); me.claimedOn = today(); me.coins += schedule[me.day - 1]
                state(me)
            }
            method == "POST" && path == "/v1/daily-match" -> dailyMatch(me, body)
            method == "POST" && path == "/v1/ads/start" -> {
                if (me.tickets.size >= 5) throw Fail(409, "No more videos today.")
                JSONObject().put("id", UUID.randomUUID().toString().also { me.tickets[it] = false })
            }
            method == "POST" && parts.size == 4 && parts[1] == "ads" && parts[3] == "finish" -> {
                if (me.tickets[parts[2]] != false) throw Fail(409, "That video was already rewarded.")
                me.tickets[parts[2]] = true; me.coins += 50
                state(me)
            }
            method == "POST" && path == "/v1/logout" -> { tokens.remove(token); JSONObject() }
            method == "DELETE" && path == "/v1/account" -> {
                accounts.remove(me); tokens.values.removeIf { it === me }
                JSONObject()
            }
            method == "POST" && parts.size == 4 && parts[1] == "games" && parts[3] == "move" -> move(me, parts[2], body)
            parts.size >= 4 && parts[1] == "h" -> companion(me, method, parts, body, query)
            else -> throw Fail(404, "Not found.")
        }
    }

    private fun companion(me: Account, method: String, parts: List<String>, body: JSONObject, query: Map<String, String>): Any {
        val hero = heroes.find { it.id == parts[2] } ?: throw Fail(404, "No such companion.")
        val bond = me.bond(hero.id)
        return when {
            method == "GET" && parts[3] == "history" -> JSONArray(bond.history)
            method == "DELETE" && parts[3] == "history" -> { bond.history.clear(); JSONObject() }
            method == "POST" && parts[3] == "messages" -> {
                val op = body.getString("op")
                val said = body.getString("text").trim()
                if (bond.history.none { it.getString("op") == op }) {
                    if (said.isEmpty()) throw Fail(400, "Say something first.")
                    if (me.remaining <= 0) throw Fail(409, "No replies left today.")
                    val gain = (1 + said.length / 40).coerceAtMost(3)
                    val reply = "${hero.name} smiles. \"${said.take(80)}\"? Tell me more about that."
                    bond.history += JSONObject().put("op", op).put("body", said).put("reply", reply).put("gain", gain)
                    bond.affinity += gain; me.remaining -= 1; bond.lastActive = now()
                }
                state(me)
            }
            method == "POST" && parts[3] == "reports" -> {
                if (bond.history.none { it.getString("op") == body.getString("op") }) throw Fail(404, "No such reply.")
                reports += JSONObject().put("hero", hero.id).put("op", body.getString("op")).put("reason", body.getString("reason"))
                JSONObject()
            }
            method == "POST" && parts[3] == "unlock" && parts.size == 5 -> {
                val page = parts[4].toInt()
                if (page !in prices.indices) throw Fail(404, "No such page.")
                if (page in opened(bond)) throw Fail(409, "That page is already open.")
                if (prices[page] > (query["maximum_price"]?.toIntOrNull() ?: -1)) throw Fail(409, "The price has changed.")
                if (prices[page] > me.coins) throw Fail(402, "Not enough coins: ${prices[page]} needed, ${me.coins} held.")
                me.coins -= prices[page]; bond.bought += page
                state(me)
            }
            method == "POST" && parts[3] == "games" -> {
                val game = when (body.getString("kind")) { "match" -> match(hero.id); "find" -> find(hero.id); else -> throw Fail(400, "No such game.") }
                games[game.getString("id")] = game.put("owner", System.identityHashCode(me))
                view(game)
            }
            else -> throw Fail(404, "Not found.")
        }
    }

    private fun opened(bond: Bond) = thresholds.indices.filter { bond.affinity >= thresholds[it] || it in bond.bought }

    fun day(me: Account): Int = when (me.claimedOn) {
        today() -> me.day
        today().minusDays(1) -> if (me.day < 7) me.day + 1 else 1
        else -> 1
    }

    fun state(me: Account): JSONObject {
        val day = day(me)
        val rounds = me.rounds[today()].orEmpty()
        return JSONObject()
            .put("coins", me.coins).put("remaining", me.remaining).put("email", me.email).put("wins", me.wins)
            .put("rules", JSONObject().put("wins", 3).put("win_xp", 5))
            .put("chooseName", me.email.isNotEmpty() && !me.named)
            .put("adAvailable", me.tickets.size < 5)
            .put("developerWebsite", developerWebsite)
            .put("addressPreferences", JSONObject().put("name", me.name).put("pronouns", me.pronouns))
            .put("dailyRewards", JSONObject().put("date", today().toString()).put("day", day).put("amount", schedule[day - 1])
                .put("claimed", me.claimedOn == today()).put("schedule", JSONArray(schedule)).put("bonusDays", JSONArray(bonusDays))
                .put("win", 25).put("attempts", if (day in bonusDays) 2 else 1)
                .put("rounds", JSONArray(rounds.map { JSONObject().put("status", it.getString("status")) })))
            .put("heroes", JSONArray(heroes.map { hero ->
                val bond = me.bond(hero.id)
                JSONObject().put("id", hero.id).put("name", hero.name).put("xp", bond.affinity).put("affinity", bond.affinity)
                    .put("bio", hero.bio).put("greeting", hero.greeting).put("source", hero.source).put("gender", hero.gender)
                    .put("trait", hero.trait).put("origin", hero.origin).put("avatar", "$base/v1/art/${hero.id}/cover")
                    .put("createdAt", hero.createdAt).put("hasChat", bond.history.isNotEmpty())
                    .put("lastActive", bond.lastActive?.toString() ?: "").put("opened", JSONArray(opened(bond)))
                    .put("prices", JSONArray(prices)).put("thresholds", JSONArray(thresholds))
            }))
    }

    private fun dailyMatch(me: Account, body: JSONObject): JSONObject {
        if (body.getString("date") != today().toString()) throw Fail(409, "That day has passed.")
        val rounds = me.rounds.getOrPut(today()) { mutableListOf() }
        val attempt = body.getInt("attempt")
        val game = if (attempt == rounds.size && rounds.last().getString("status") == "playing") rounds.last() else {
            if (attempt != rounds.size + 1 || attempt > (if (day(me) in bonusDays) 2 else 1)) throw Fail(409, "Today's games are complete.")
            match("").put("dailyDate", today().toString()).put("owner", System.identityHashCode(me)).also { rounds += it; games[it.getString("id")] = it }
        }
        return JSONObject().put("game", view(game)).put("dailyRewards", state(me).getJSONObject("dailyRewards"))
    }

    private fun view(game: JSONObject) = JSONObject(game.toString()).apply { remove("owner") }

    private fun newGame(kind: String, hero: String) = JSONObject().put("id", UUID.randomUUID().toString()).put("kind", kind)
        .put("hero", hero).put("status", "playing").put("turn", 0).put("reward", JSONObject().put("xp", 0).put("coins", 0))

    // Match three: 8 by 8, kinds 0 to 4, row by row.
    private fun runs(board: List<Int>): Set<Int> {
        val cells = mutableSetOf<Int>()
        for (i in 0 until 64) {
            if (i % 8 <= 5 && board[i] == board[i + 1] && board[i] == board[i + 2]) cells += listOf(i, i + 1, i + 2)
            if (i + 16 < 64 && board[i] == board[i + 8] && board[i] == board[i + 16]) cells += listOf(i, i + 8, i + 16)
        }
        return cells
    }

    private fun swapped(board: List<Int>, a: Int, b: Int) = board.toMutableList().also { it[a] = board[b]; it[b] = board[a] }

    private fun playable(board: List<Int>) = (0 until 64).any { i ->
        (i % 8 < 7 && runs(swapped(board, i, i + 1)).isNotEmpty()) || (i + 8 < 64 && runs(swapped(board, i, i + 8)).isNotEmpty())
    }

    fun freshBoard(): List<Int> {
        while (true) {
            val board = MutableList(64) { 0 }
            for (i in 0 until 64) board[i] = (0..4).filter { k ->
                !(i % 8 >= 2 && board[i - 1] == k && board[i - 2] == k) && !(i >= 16 && board[i - 8] == k && board[i - 16] == k)
            }.random(random)
            if (playable(board)) return board
        }
    }

    private fun match(hero: String) = newGame("match", hero).put("board", JSONArray(freshBoard()))
        .put("target", random.nextInt(5)).put("collected", 0).put("left", 18).put("frames", JSONArray())

    private fun find(hero: String): JSONObject {
        val points = mutableListOf<List<Double>>()
        while (points.size < 12) {
            val p = listOf(0.08 + random.nextDouble() * 0.84, 0.08 + random.nextDouble() * 0.84)
            if (points.all { hypot(it[0] - p[0], it[1] - p[1]) > 0.14 }) points += p
        }
        return newGame("find", hero).put("objects", JSONArray(objectNames)).put("points", JSONArray(points.map { JSONArray(it) }))
            .put("targets", JSONArray((0 until 12).shuffled(random).take(5))).put("found", JSONArray())
            .put("deadline", now().toEpochMilli() / 1000.0 + 75).put("hint", -1)
    }

    private fun move(me: Account, id: String, body: JSONObject): JSONObject {
        val game = games[id]?.takeIf { it.getInt("owner") == System.identityHashCode(me) } ?: throw Fail(404, "No such game.")
        if (game.getString("status") != "playing") throw Fail(409, "This round is over.")
        if (body.getInt("turn") != game.getInt("turn")) throw Fail(409, "That move is out of turn.")
        if (game.getString("kind") == "match") matchMove(game, body.getInt("a"), body.getInt("b")) else findMove(game, body)
        game.put("turn", game.getInt("turn") + 1)
        if (game.getString("status") == "won") reward(me, game)
        return view(game)
    }

    private fun matchMove(game: JSONObject, a: Int, b: Int) {
        if (a !in 0 until 64 || b !in 0 until 64 || (a / 8 - b / 8).let { it * it } + (a % 8 - b % 8).let { it * it } != 1) {
            throw Fail(400, "Only neighbouring tiles can swap.")
        }
        val start = game.getJSONArray("board").let { arr -> List(64) { arr.getInt(it) } }
        var board: List<Int> = swapped(start, a, b)
        val frames = mutableListOf<List<Int>>()
        var cleared = runs(board)
        if (cleared.isEmpty()) { game.put("frames", JSONArray()); return }
        var collected = game.getInt("collected")
        while (cleared.isNotEmpty()) {
            frames += board
            collected += cleared.count { board[it] == game.getInt("target") }
            val next = MutableList(64) { 0 }
            for (col in 0..7) {
                val stayed = (0..7).map { it * 8 + col }.filterNot { it in cleared }.map { board[it] }
                val fresh = 8 - stayed.size
                for (row in 0..7) next[row * 8 + col] = if (row < fresh) random.nextInt(5) else stayed[row - fresh]
            }
            board = next
            cleared = runs(board)
        }
        frames += board
        if (!playable(board)) board = freshBoard()
        val left = game.getInt("left") - 1
        game.put("frames", JSONArray(frames.map { JSONArray(it) })).put("board", JSONArray(board)).put("collected", collected).put("left", left)
        if (collected >= 18) game.put("status", "won") else if (left <= 0) game.put("status", "lost")
    }

    private fun findMove(game: JSONObject, body: JSONObject) {
        val seconds = now().toEpochMilli() / 1000.0
        if (seconds >= game.getDouble("deadline")) { game.put("status", "lost"); return }
        val found = game.getJSONArray("found")
        val unfound = game.getJSONArray("targets").let { t -> List(t.length()) { t.getInt(it) } }.filter { t -> (0 until found.length()).none { found.getInt(it) == t } }
        if (body.optBoolean("hint")) {
            if (game.getInt("hint") < 0) game.put("hint", unfound.first())
            return
        }
        val points = game.getJSONArray("points")
        val hit = unfound.find { hypot(points.getJSONArray(it).getDouble(0) - body.getDouble("x"), points.getJSONArray(it).getDouble(1) - body.getDouble("y")) <= 0.07 }
        if (hit == null) game.put("deadline", game.getDouble("deadline") - 2) else found.put(hit)
        if (found.length() == 5) game.put("status", "won")
    }

    private fun reward(me: Account, game: JSONObject) {
        val reward = game.getJSONObject("reward")
        if (game.has("dailyDate")) { reward.put("coins", 25); me.coins += 25; return }
        if (me.wins < 3) { me.wins += 1; reward.put("xp", 5); me.bond(game.getString("hero")).affinity += 5 }
    }

    // Art: a solid colour per hero and slot; slots other than cover and scene need the token and an open page.
    private fun art(exchange: HttpExchange, id: String, slot: String, token: String?) {
        val hero = heroes.find { it.id == id } ?: throw Fail(404, "No such companion.")
        if (slot != "cover" && slot != "scene") {
            val me = token?.let { tokens[it] } ?: throw Fail(401, "Your session has ended. Please sign in again.")
            if (slot.toIntOrNull() !in opened(me.bond(id))) throw Fail(403, "That page is locked.")
            if (slot == "4") return media(exchange, 3)
        }
        val shade = listOf("cover", "scene", "0", "1", "2", "3").indexOf(slot) * 18
        send(exchange, 200, png(24, 36, hero.color, shade), "image/png")
    }

    fun png(width: Int, height: Int, color: Int, shade: Int): ByteArray {
        val rgb = listOf(color shr 16 and 255, color shr 8 and 255, color and 255).map { (it + shade).coerceAtMost(255).toByte() }
        val raw = ByteArrayOutputStream()
        repeat(height) { raw.write(0); repeat(width) { raw.write(rgb.toByteArray()) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val packed = ByteArray(raw.size() + 64).let { it.copyOf(deflater.deflate(it)) }
        val out = ByteArrayOutputStream().apply { write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        fun chunk(type: String, data: ByteArray) {
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            val typed = type.toByteArray() + data
            out.write(typed)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", packed)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A short tone as 16-bit mono WAV, sent whole or by the Range header. */
    private fun media(exchange: HttpExchange, seconds: Int) {
        val rate = 8000
        val samples = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(rate * seconds) { samples.putShort((sin(it * 2 * Math.PI * 440 / rate) * 4000).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + samples.capacity())
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.capacity())
        val whole = header.array() + samples.array()
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        if (range == null) return send(exchange, 200, whole, "audio/wav")
        val from = range[0].toInt()
        val to = range.getOrNull(1)?.toIntOrNull()?.coerceAtMost(whole.size - 1) ?: (whole.size - 1)
        exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${whole.size}")
        send(exchange, 206, whole.copyOfRange(from, to + 1), "audio/wav")
    }
}
