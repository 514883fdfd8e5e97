/*
 * StubServer: an in-memory stand-in for the app's backend REST server, written only from the client
 * code in com.example.neondash.api. It exists for tests and for the README's start command.
 * It is NOT the real server: nothing is persisted, no SMS is sent (the code comes back as devCode),
 * and it serves only the routes the client calls.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val secret: String = "YOUR_APP_SECRET") {
    /** the app's installed build is versionCode 1; tests raise this to offer an update */
    @Volatile var versionCode: Int = 1

    private class UserRec(val id: Int, val phone: String) {
        var name = ""; var username = ""; var bio = ""; var lastSeen = 0L
        val complete get() = name.isNotBlank() && username.isNotBlank()
    }
    private class Msg(
        val id: Int, val chatId: Int, val senderId: Int, val recipientId: Int, var text: String,
        val type: String, val mediaData: String, val createdAt: Long,
    ) { var isRead = false; var isEdited = false; var reaction: String? = null }
    private class Chat(val id: Int, val a: Int, val b: Int, var updatedAt: Long) {
        val hiddenFor = mutableSetOf<Int>()
        fun has(u: Int) = u == a || u == b
        fun partnerOf(u: Int) = if (u == a) b else a
    }
    private class Wake(val id: Int, val to: Int, val chatId: Int, val from: Int, val message: String, val createdAt: Long)
    private class ApiError(val status: Int, message: String) : Exception(message)
    private class Reply(val status: Int, val body: ByteArray, val contentType: String)
    private class Req(
        val ex: HttpExchange, val method: String, val seg: List<String>,
        val query: Map<String, String>, val body: ByteArray,
    ) {
        val json: JSONObject by lazy {
            val s = String(body, Charsets.UTF_8)
            if (s.isBlank()) JSONObject() else runCatching { JSONObject(s) }.getOrElse { throw ApiError(400, "Некорректный JSON") }
        }
    }

    // All state below is guarded by `lock`; each request is handled under it.
    private val lock = Any()
    private val users = LinkedHashMap<Int, UserRec>()
    private val tokens = HashMap<String, Int>()
    private val codes = HashMap<String, String>()
    private val chats = LinkedHashMap<Int, Chat>()
    private val messages = ArrayList<Msg>()
    private val wakes = ArrayList<Wake>()
    private val files = HashMap<String, ByteArray>()
    private var nextId = 1
    private var nextFile = 1
    private val random = SecureRandom()
    private val usernameRegex = Regex("^[a-z0-9_]{3,24}$")
    private val apkBytes = ByteArray(64 * 1024) { (it * 31 + 7).toByte() }

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile private var baseUrl = ""

    /** Binds 127.0.0.1 (port 0 = any free port) and returns the base URL, e.g. "http://127.0.0.1:12345". */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val executor = Executors.newFixedThreadPool(4)
        server.executor = executor
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        http = server; pool = executor
        baseUrl = "http://127.0.0.1:${server.address.port}"
        return baseUrl
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow()
        http = null; pool = null
    }

    // ---------- HTTP plumbing ----------

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.use { it.readBytes() }
            val raw = ex.requestURI.rawPath.trim('/')
            val seg = if (raw.isEmpty()) emptyList() else raw.split('/').map { URLDecoder.decode(it, "UTF-8") }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('='); val v = it.substringAfter('=', "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            checkSignature(ex)
            synchronized(lock) { route(Req(ex, ex.requestMethod.uppercase(), seg, query, body)) }
        } catch (e: ApiError) {
            json(e.status, JSONObject().put("error", e.message))
        } catch (e: Exception) {
            json(500, JSONObject().put("error", "Внутренняя ошибка сервера: ${e.message}"))
        }
        try {
            ex.responseHeaders.set("Content-Type", reply.contentType)
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        } catch (_: Exception) {
        } finally {
            ex.close()
        }
    }

    private fun checkSignature(ex: HttpExchange) {
        val ts = ex.requestHeaders.getFirst("X-App-Timestamp")
        val sign = ex.requestHeaders.getFirst("X-App-Sign")
        if (ts == null || sign == null || sign != sha256Hex("$ts:$secret")) throw ApiError(403, "Неверная подпись запроса")
    }

    private fun sha256Hex(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun json(status: Int, obj: JSONObject) =
        Reply(status, obj.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun ok(vararg pairs: Pair<String, Any?>): Reply {
        val obj = JSONObject().put("success", true)
        for ((k, v) in pairs) obj.put(k, v)
        return json(200, obj)
    }

    private fun route(r: Req): Reply {
        val s = r.seg
        val m = r.method
        fun path(vararg p: String) = s == listOf("api", *p)
        // Routes without a Bearer token.
        when {
            m == "POST" && path("auth", "send-code") -> return sendCode(r)
            m == "POST" && path("auth", "verify-code") -> return verifyCode(r)
            m == "GET" && path("users", "check-username") -> return checkUsername(r)
            m == "GET" && path("version") -> return version()
            m == "GET" && path("update", "neondash.apk") -> return Reply(200, apkBytes, "application/vnd.android.package-archive")
            m == "GET" && s.size == 3 && s[0] == "api" && s[1] == "voices" -> return file(s[2], "voice_", "audio/mp4")
            m == "GET" && s.size == 3 && s[0] == "api" && s[1] == "images" -> return file(s[2], "image_", "image/jpeg")
        }
        // Routes with a Bearer token: pick the handler first, so an unknown route is 404 even without one.
        val handler: ((UserRec) -> Reply)? = when {
            m == "POST" && path("auth", "profile") -> { me -> completeProfile(r, me) }
            m == "PUT" && path("users", "profile") -> { me -> updateProfile(r, me) }
            m == "GET" && path("users", "search") -> { me -> searchUsers(r, me) }
            m == "GET" && path("users", "all") -> { me -> userList(me, users.values.filter { it.complete }) }
            m == "GET" && path("wakes", "pending") -> { me -> pendingWakes(me) }
            m == "GET" && path("chats") -> { me -> listChats(me) }
            m == "POST" && s.size == 4 && path("chats", "with", s[3]) -> { me -> chatWith(me, intOf(s[3])) }
            s.size in 3..6 && s[0] == "api" && s[1] == "chats" && s[2] != "with" -> { me -> chatRoute(r, me) }
            else -> null
        }
        handler ?: throw ApiError(404, "Маршрут не найден")
        return handler(auth(r))
    }

    private fun chatRoute(r: Req, me: UserRec): Reply {
        val s = r.seg; val m = r.method
        val chat = chatFor(me, intOf(s[2]))
        return when {
            s.size == 3 && m == "DELETE" -> deleteChat(r, me, chat)
            s.size == 4 && s[3] == "messages" && m == "GET" -> getMessages(me, chat)
            s.size == 4 && s[3] == "messages" && m == "POST" -> sendText(r, me, chat)
            s.size == 4 && s[3] == "voice" && m == "POST" -> sendMedia(r, me, chat, "voice")
            s.size == 4 && s[3] == "image" && m == "POST" -> sendMedia(r, me, chat, "image")
            s.size == 4 && s[3] == "wake" && m == "POST" -> wake(me, chat)
            s.size == 5 && s[3] == "messages" && m == "PUT" -> editMessage(r, me, ownMessage(me, chat, s[4]))
            s.size == 5 && s[3] == "messages" && m == "DELETE" -> { messages.remove(ownMessage(me, chat, s[4])); ok() }
            s.size == 6 && s[3] == "messages" && s[5] == "reaction" && m == "POST" -> react(r, chat, s[4])
            else -> throw ApiError(404, "Маршрут не найден")
        }
    }

    // ---------- helpers ----------

    private fun now() = System.currentTimeMillis()
    private fun intOf(s: String) = s.toIntOrNull() ?: throw ApiError(400, "Некорректный идентификатор")

    private fun auth(r: Req): UserRec {
        val header = r.ex.requestHeaders.getFirst("Authorization") ?: ""
        val token = header.removePrefix("Bearer ").trim()
        val user = tokens[token]?.let { users[it] }
        if (!header.startsWith("Bearer ") || user == null) throw ApiError(401, "Требуется авторизация")
        user.lastSeen = now()
        return user
    }

    private fun userJson(u: UserRec, me: UserRec?) = JSONObject()
        .put("id", u.id).put("phone", u.phone).put("name", u.name).put("username", u.username)
        .put("bio", u.bio).put("avatar", "")
        .put("isOnline", u.lastSeen > 0 && now() - u.lastSeen < 60_000).put("lastSeen", u.lastSeen)
        .put("isSelf", me != null && u.id == me.id)

    private fun msgJson(m: Msg) = JSONObject()
        .put("id", m.id).put("chatId", m.chatId).put("senderId", m.senderId).put("recipientId", m.recipientId)
        .put("text", m.text).put("isRead", m.isRead).put("createdAt", m.createdAt)
        .put("reaction", m.reaction ?: JSONObject.NULL).put("isEdited", m.isEdited)
        .put("type", m.type).put("mediaData", m.mediaData)

    private fun userList(me: UserRec, list: List<UserRec>) =
        json(200, JSONObject().put("users", JSONArray(list.map { userJson(it, me) })))

    /** Lowercases and validates a username; 409 when another user holds it. */
    private fun claimUsername(raw: String, me: UserRec): String {
        val name = raw.trim().lowercase()
        if (!usernameRegex.matches(name)) throw ApiError(400, "Юзернейм: 3–24 символа, латиница, цифры и _")
        if (users.values.any { it.id != me.id && it.username.equals(name, ignoreCase = true) }) {
            throw ApiError(409, "Этот юзернейм уже занят")
        }
        return name
    }

    private fun chatFor(me: UserRec, chatId: Int): Chat {
        val chat = chats[chatId] ?: throw ApiError(404, "Чат не найден")
        if (!chat.has(me.id)) throw ApiError(403, "Нет доступа к этому чату")
        return chat
    }

    private fun findMessage(chat: Chat, idStr: String): Msg {
        val id = intOf(idStr)
        return messages.firstOrNull { it.id == id && it.chatId == chat.id } ?: throw ApiError(404, "Сообщение не найдено")
    }

    private fun ownMessage(me: UserRec, chat: Chat, idStr: String): Msg {
        val msg = findMessage(chat, idStr)
        if (msg.senderId != me.id) throw ApiError(403, "Можно изменять только свои сообщения")
        return msg
    }

    private fun addMessage(chat: Chat, me: UserRec, text: String, type: String, media: String): Reply {
        val t = now()
        val msg = Msg(nextId++, chat.id, me.id, chat.partnerOf(me.id), text, type, media, t)
        messages.add(msg)
        chat.updatedAt = t
        chat.hiddenFor.clear()
        return ok("message" to msgJson(msg))
    }

    /** The recipient the client names must be the chat partner (when given at all). */
    private fun checkRecipient(given: Int?, me: UserRec, chat: Chat) {
        if (given != null && given != 0 && given != chat.partnerOf(me.id)) throw ApiError(400, "Неверный получатель")
    }

    // ---------- handlers ----------

    private fun sendCode(r: Req): Reply {
        val phone = r.json.optString("phone", "").trim()
        if (phone.isEmpty()) throw ApiError(400, "Укажите номер телефона")
        val code = "%04d".format(random.nextInt(10_000))
        codes[phone] = code
        return ok("message" to "Код отправлен", "devCode" to code)
    }

    private fun verifyCode(r: Req): Reply {
        val phone = r.json.optString("phone", "").trim()
        val code = r.json.optString("code", "").trim()
        if (phone.isEmpty() || code.isEmpty() || codes[phone] != code) throw ApiError(400, "Неверный код")
        codes.remove(phone)
        val user = users.values.firstOrNull { it.phone == phone }
            ?: UserRec(nextId++, phone).also { users[it.id] = it }
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user.id
        user.lastSeen = now()
        return ok("token" to token, "isProfileComplete" to user.complete, "user" to userJson(user, user))
    }

    private fun checkUsername(r: Req): Reply {
        val name = (r.query["username"] ?: "").trim().lowercase()
        if (!usernameRegex.matches(name)) throw ApiError(400, "Юзернейм: 3–24 символа, латиница, цифры и _")
        val taken = users.values.any { it.username.equals(name, ignoreCase = true) }
        return json(200, JSONObject().put("available", !taken))
    }

    private fun completeProfile(r: Req, me: UserRec): Reply {
        val name = r.json.optString("name", "").trim()
        if (name.isEmpty()) throw ApiError(400, "Введите имя")
        val username = claimUsername(r.json.optString("username", ""), me)
        me.name = name; me.username = username
        return ok("user" to userJson(me, me))
    }

    private fun updateProfile(r: Req, me: UserRec): Reply {
        val j = r.json
        val name = if (j.has("name")) j.optString("name", "").trim().also {
            if (it.isEmpty()) throw ApiError(400, "Имя не может быть пустым")
        } else null
        val username = if (j.has("username")) claimUsername(j.optString("username", ""), me) else null
        name?.let { me.name = it }
        username?.let { me.username = it }
        if (j.has("bio")) me.bio = j.optString("bio", "").trim()
        return ok("user" to userJson(me, me))
    }

    private fun searchUsers(r: Req, me: UserRec): Reply {
        val q = (r.query["q"] ?: "").trim()
        if (q.isEmpty()) return userList(me, emptyList())
        return userList(me, users.values.filter { u ->
            u.complete && listOf(u.name, u.username, u.phone).any { it.contains(q, ignoreCase = true) }
        })
    }

    private fun chatWith(me: UserRec, recipientId: Int): Reply {
        val other = users[recipientId] ?: throw ApiError(404, "Пользователь не найден")
        val chat = chats.values.firstOrNull { (it.a == me.id && it.b == other.id) || (it.a == other.id && it.b == me.id) }
            ?: Chat(nextId++, me.id, other.id, now()).also { chats[it.id] = it }
        chat.hiddenFor.remove(me.id)
        return ok("chatId" to chat.id, "partner" to userJson(other, me))
    }

    private fun listChats(me: UserRec): Reply {
        val list = chats.values.filter { it.has(me.id) && me.id !in it.hiddenFor }.sortedByDescending { it.updatedAt }
        val arr = JSONArray()
        for (c in list) {
            val msgs = messages.filter { it.chatId == c.id }
            val item = JSONObject()
                .put("chatId", c.id)
                .put("partner", userJson(users.getValue(c.partnerOf(me.id)), me))
                .put("unreadCount", msgs.count { it.recipientId == me.id && it.senderId != me.id && !it.isRead })
                .put("updatedAt", c.updatedAt)
            msgs.lastOrNull()?.let { item.put("lastMessage", msgJson(it)) }
            arr.put(item)
        }
        return json(200, JSONObject().put("chats", arr))
    }

    private fun getMessages(me: UserRec, chat: Chat): Reply {
        val msgs = messages.filter { it.chatId == chat.id }
        msgs.filter { it.recipientId == me.id }.forEach { it.isRead = true }
        return json(200, JSONObject().put("messages", JSONArray(msgs.map { msgJson(it) })))
    }

    private fun sendText(r: Req, me: UserRec, chat: Chat): Reply {
        val j = r.json
        checkRecipient(j.optInt("recipientId", 0), me, chat)
        val type = j.optString("type", "text").ifBlank { "text" }
        val text = j.optString("text", "")
        if (type == "text" && text.isBlank()) throw ApiError(400, "Сообщение не может быть пустым")
        return addMessage(chat, me, text, type, j.optString("mediaData", ""))
    }

    private fun sendMedia(r: Req, me: UserRec, chat: Chat, type: String): Reply {
        val recipient = r.query["recipientId"] ?: r.ex.requestHeaders.getFirst("x-recipient-id")
        checkRecipient(recipient?.toIntOrNull(), me, chat)
        if (r.body.isEmpty()) throw ApiError(400, "Пустой файл")
        val fileName = if (type == "voice") "voice_${nextFile++}.m4a" else "image_${nextFile++}.jpg"
        files[fileName] = r.body
        val text = if (type == "voice") {
            (r.query["duration"] ?: r.ex.requestHeaders.getFirst("x-duration") ?: "0").toIntOrNull()?.toString() ?: "0"
        } else ""
        return addMessage(chat, me, text, type, fileName)
    }

    private fun file(name: String, prefix: String, contentType: String): Reply {
        val bytes = if (name.startsWith(prefix)) files[name] else null
        return if (bytes == null) throw ApiError(404, "Файл не найден") else Reply(200, bytes, contentType)
    }

    private fun editMessage(r: Req, me: UserRec, msg: Msg): Reply {
        val text = r.json.optString("text", "")
        if (text.isBlank()) throw ApiError(400, "Сообщение не может быть пустым")
        msg.text = text; msg.isEdited = true
        return ok("message" to msgJson(msg))
    }

    private fun react(r: Req, chat: Chat, idStr: String): Reply {
        val msg = findMessage(chat, idStr)
        val value = r.json.optString("reaction", "").trim()
        msg.reaction = value.ifEmpty { null }
        return ok("reaction" to value)
    }

    private fun wake(me: UserRec, chat: Chat): Reply {
        val who = me.name.ifBlank { me.username.ifBlank { me.phone } }
        wakes.add(Wake(nextId++, chat.partnerOf(me.id), chat.id, me.id, "$who будит вас!", now()))
        return ok()
    }

    private fun pendingWakes(me: UserRec): Reply {
        val mine = wakes.filter { it.to == me.id }
        wakes.removeAll(mine)
        val arr = JSONArray(mine.map {
            JSONObject().put("id", it.id).put("chatId", it.chatId).put("fromUserId", it.from)
                .put("message", it.message).put("createdAt", it.createdAt)
        })
        return json(200, JSONObject().put("wakes", arr))
    }

    private fun deleteChat(r: Req, me: UserRec, chat: Chat): Reply {
        when (r.query["mode"]) {
            "me" -> chat.hiddenFor.add(me.id)
            "all" -> {
                chats.remove(chat.id)
                messages.removeAll { it.chatId == chat.id }
                wakes.removeAll { it.chatId == chat.id }
            }
            else -> throw ApiError(400, "Неизвестный режим удаления")
        }
        return ok()
    }

    private fun version(): Reply {
        val code = versionCode
        return json(200, JSONObject()
            .put("version", "1.${code - 1}").put("versionCode", code)
            .put("downloadUrl", "$baseUrl/api/update/neondash.apk")
            .put("notes", if (code > 1) "Новая версия: исправления и улучшения" else "Установлена последняя версия"))
    }
}

/** Starts the stand-in server on 127.0.0.1:(args[0] or 4000) and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 4000
    val url = StubServer().start(port)
    println("StubServer (in-memory stand-in, not the real backend) listening on $url")
    Thread.currentThread().join()
}
