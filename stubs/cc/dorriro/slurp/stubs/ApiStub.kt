// Stand-in for the Slurp REST API (AuthManager.BASE_URL), which can't be had here: a small working
// server on 127.0.0.1 that keeps its data in memory. The tests and the start command launch it and
// point the app at it through the system property slurp.api.url.
package cc.dorriro.slurp.stubs

import cc.dorriro.slurp.data.model.Bottle
import cc.dorriro.slurp.data.model.Category
import cc.dorriro.slurp.data.model.Me
import cc.dorriro.slurp.data.model.PaginatedResponse
import cc.dorriro.slurp.data.model.Profile
import cc.dorriro.slurp.data.model.TokenResponse
import cc.dorriro.slurp.data.model.User
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class ApiStub(
    /** How long an access token is accepted; a test makes it short to force a refresh. */
    var accessTokenLifetimeMillis: Long = 60 * 60 * 1000L,
    /** How many items one page of a list holds. */
    var pageSize: Int = 10
) {
    private class Account(val id: Int, val username: String, val password: String)

    private val gson = Gson()
    private val accounts = mutableListOf<Account>()
    val profiles = mutableListOf<Profile>()
    val bottles = mutableListOf<Bottle>()
    val categories: List<Category> = gson.fromJson(
        File("stubs/categories.json").readText(), object : TypeToken<List<Category>>() {}.type
    )
    private val accessTokens = mutableMapOf<String, Pair<Int, Long>>()
    private val refreshTokens = mutableMapOf<String, Int>()
    private var server: HttpServer? = null
    private var port = 0

    /** Starts serving, on the port of an earlier start if there was one; returns the base URL. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        port = http.address.port
        return baseUrl()
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun baseUrl() = "http://127.0.0.1:$port/"

    @Synchronized
    fun addUser(username: String, password: String, display: String? = username): User {
        val account = Account(accounts.size + 1, username, password)
        accounts += account
        // Profiles are numbered apart from users, as in their own table.
        profiles += Profile(profiles.size + 101, account.id, display, false, emptyList(), emptyList())
        return User(account.id, username)
    }

    @Synchronized
    fun addBottle(author: Int, name: String, note: String, comment: String?, category: Int): Bottle {
        val id = (bottles.maxOfOrNull { it.id } ?: 0) + 1
        val bottle = Bottle(id, name, "${baseUrl()}media/bottles/$id.jpg", note, comment, Instant.now().toString(), category, author)
        bottles += bottle
        return bottle
    }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            500 to mapOf("detail" to e.toString())
        }
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Pair<Int, Any?> {
        val path = exchange.requestURI.path.trim('/').split('/')
        val method = exchange.requestMethod
        when (path.joinToString("/")) {
            "token" -> return login(json(exchange))
            "token/refresh" -> return refresh(json(exchange))
            "register" -> return register(json(exchange))
        }
        val userId = authorize(exchange)
            ?: return 401 to detail("Identifiants d'authentification absents ou invalides.")
        val id = path.getOrNull(1)?.toIntOrNull()
        return when {
            path == listOf("me") -> 200 to me(userId)
            path.size == 1 && method == "GET" && path[0] == "profiles" -> page(exchange, profiles)
            path.size == 1 && method == "GET" && path[0] == "bottles" -> page(exchange, bottles)
            path.size == 1 && method == "GET" && path[0] == "categories" -> page(exchange, categories)
            path.size == 1 && method == "POST" && path[0] == "bottles" -> saveBottle(multipart(exchange), null, userId)
            path.size == 2 && id != null && path[0] == "profiles" -> profile(exchange, id, userId)
            path.size == 2 && id != null && path[0] == "bottles" -> bottle(exchange, id, userId)
            else -> 404 to detail("Introuvable.")
        }
    }

    private fun detail(message: String) = mapOf("detail" to message)

    private fun json(exchange: HttpExchange): JsonObject =
        gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java) ?: JsonObject()

    private fun JsonObject.text(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun tokens(userId: Int): TokenResponse {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = userId to System.currentTimeMillis() + accessTokenLifetimeMillis
        refreshTokens[refresh] = userId
        return TokenResponse(access, refresh)
    }

    private fun login(body: JsonObject): Pair<Int, Any?> {
        val account = accounts.find { it.username == body.text("username") && it.password == body.text("password") }
            ?: return 401 to detail("Aucun compte actif ne correspond à ces identifiants.")
        return 200 to tokens(account.id)
    }

    private fun refresh(body: JsonObject): Pair<Int, Any?> {
        val userId = refreshTokens.remove(body.text("refresh"))
            ?: return 401 to detail("Le jeton est invalide ou expiré.")
        return 200 to tokens(userId)
    }

    private fun register(body: JsonObject): Pair<Int, Any?> {
        val fields = listOf("username", "password", "password2", "email", "first_name", "last_name")
        val errors = fields.filter { body.text(it).isNullOrBlank() }
            .associateWith { listOf("Ce champ ne peut être vide.") }.toMutableMap()
        if (errors.isEmpty() && body.text("password") != body.text("password2")) {
            errors["password"] = listOf("Les mots de passe ne correspondent pas.")
        }
        if (accounts.any { it.username == body.text("username") }) {
            errors["username"] = listOf("Ce nom d'utilisateur est déjà pris.")
        }
        if (errors.isNotEmpty()) return 400 to errors
        val display = "${body.text("first_name")} ${body.text("last_name")}"
        return 201 to addUser(body.text("username")!!, body.text("password")!!, display)
    }

    private fun authorize(exchange: HttpExchange): Int? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (userId, expiry) = accessTokens[token] ?: return null
        return userId.takeIf { System.currentTimeMillis() < expiry }
    }

    private fun me(userId: Int): Me {
        val profile = profiles.first { it.user == userId }
        return Me(
            accounts.first { it.id == userId }.username, userId, profile.id, false, false,
            bottles.count { it.author == userId }, profile.favorites.size, profile.following.size,
            bottles.randomOrNull()?.id ?: 0
        )
    }

    private fun page(exchange: HttpExchange, items: List<Any>): Pair<Int, Any?> {
        val number = Regex("(?:^|&)page=(\\d+)").find(exchange.requestURI.query ?: "")
            ?.groupValues?.get(1)?.toInt() ?: 1
        val pages = maxOf(1, (items.size + pageSize - 1) / pageSize)
        if (number !in 1..pages) return 404 to detail("Page invalide.")
        val link = { n: Int -> "${baseUrl()}${exchange.requestURI.path.trimStart('/')}?page=$n" }
        val results = items.drop((number - 1) * pageSize).take(pageSize)
        return 200 to PaginatedResponse(
            items.size, link(number + 1).takeIf { number < pages }, link(number - 1).takeIf { number > 1 }, results
        )
    }

    private fun profile(exchange: HttpExchange, id: Int, userId: Int): Pair<Int, Any?> {
        val index = profiles.indexOfFirst { it.id == id }
        if (index < 0) return 404 to detail("Introuvable.")
        val old = profiles[index]
        if (exchange.requestMethod == "GET") return 200 to old
        if (exchange.requestMethod !in listOf("PATCH", "PUT")) return 405 to detail("Méthode non autorisée.")
        if (old.user != userId) return 403 to detail("Seul son propre profil peut être modifié.")
        val body = json(exchange)
        val whole = exchange.requestMethod == "PUT"
        val ids = { key: String, now: List<Int> ->
            body.get(key)?.takeUnless { it.isJsonNull }?.asJsonArray?.map { it.asInt } ?: if (whole) emptyList() else now
        }
        val updated = old.copy(
            display = if (whole || body.has("display")) body.text("display") else old.display,
            following = ids("following", old.following),
            favorites = ids("favorites", old.favorites)
        )
        val errors = mutableMapOf<String, List<String>>()
        if (updated.following.any { user -> accounts.none { it.id == user } }) {
            errors["following"] = listOf("Utilisateur inconnu.")
        }
        if (updated.favorites.any { bottle -> bottles.none { it.id == bottle } }) {
            errors["favorites"] = listOf("Bouteille inconnue.")
        }
        if (errors.isNotEmpty()) return 400 to errors
        profiles[index] = updated
        return 200 to updated
    }

    private fun bottle(exchange: HttpExchange, id: Int, userId: Int): Pair<Int, Any?> {
        val old = bottles.find { it.id == id } ?: return 404 to detail("Introuvable.")
        return when (exchange.requestMethod) {
            "GET" -> 200 to old
            "PATCH", "DELETE" -> when {
                old.author != userId -> 403 to detail("Seul l'auteur peut modifier cette bouteille.")
                exchange.requestMethod == "PATCH" -> saveBottle(multipart(exchange), old, userId)
                else -> {
                    bottles.remove(old)
                    profiles.replaceAll { it.copy(favorites = it.favorites - id) }
                    204 to null
                }
            }
            else -> 405 to detail("Méthode non autorisée.")
        }
    }

    private fun multipart(exchange: HttpExchange): Map<String, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()
            ?.parameter("boundary") ?: return emptyMap()
        val fields = mutableMapOf<String, ByteArray>()
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")
                    ?.groupValues?.get(1)
                if (name != null) fields[name] = part.body.readByteArray()
            }
        }
        return fields
    }

    private fun saveBottle(fields: Map<String, ByteArray>, old: Bottle?, userId: Int): Pair<Int, Any?> {
        val text = { key: String -> fields[key]?.let { String(it) } }
        val name = text("name")?.trim()
        val note = text("note") ?: old?.note
        val category = text("category")?.toIntOrNull() ?: old?.category
        val errors = mutableMapOf<String, List<String>>()
        if (name.isNullOrEmpty()) errors["name"] = listOf("Le nom est obligatoire.")
        if (old == null && fields["image"]?.isNotEmpty() != true) errors["image"] = listOf("Une photo est obligatoire.")
        if (note?.toIntOrNull() !in 1..5) errors["note"] = listOf("La note va de 1 à 5.")
        if (categories.none { it.id == category }) errors["category"] = listOf("Catégorie inconnue.")
        if (errors.isNotEmpty()) return 400 to errors
        if (old == null) return 201 to addBottle(userId, name!!, note!!, text("comment"), category!!)
        val updated = old.copy(name = name!!, note = note!!, comment = text("comment") ?: old.comment, category = category!!)
        bottles[bottles.indexOf(old)] = updated
        return 200 to updated
    }
}
