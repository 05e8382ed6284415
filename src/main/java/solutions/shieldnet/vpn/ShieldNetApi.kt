/*
 * Wraps a JSON-over-HTTP panel API for login, VPN session start, heartbeat, disconnect and update
 * checks. Each public call does its network work on a new thread and reports through its callback
 * from that thread. A call that needs a token but finds none calls back at once on the caller's
 * thread. Every request goes through postWithFallback or getWithFallback, which try the current
 * base URL and then the configured alternatives. The token that a successful login stores is the
 * shared state that connect, heartbeat and disconnect need, so a login must succeed before them.
 * Non-2xx bodies surface as ApiHttpException and are turned into user messages by apiErrorMessage.
 */
package solutions.shieldnet.vpn

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class ShieldNetApi {
  /**
   * Reads storedBaseUrl, so the fallback loops can take a snapshot of it before they overwrite it
   * per attempt.
   */
  private val baseUrl: String
    get() = storedBaseUrl

  /**
   * The fallback loops rewrite this during each attempt. It is left pointing at the base that last
   * succeeded, so later calls try that server first.
   */
  private var storedBaseUrl = DEFAULT_BASE_URL
  /**
   * Only the two login calls set this, and only on a non-blank token. The other calls copy it once
   * into a local bearer before starting their thread.
   */
  var token: String? = null

  fun setBaseUrl(url: String) {
    storedBaseUrl = url.trim().trimEnd('/')
  }

  /**
   * Blocking HTTP runs on a plain thread, and the callback arrives on that thread rather than on
   * the UI thread.
   */
  fun login(resellerCode: String, username: String, password: String, deviceUid: String, deviceName: String, callback: (Boolean, String) -> Unit) {
    thread {
      try {
        val response = postWithFallback(
          "/app/login",
          json(
            "reseller_code" to resellerCode,
            "username" to username,
            "password" to password,
            "device_uid" to deviceUid,
            "device_name" to deviceName,
            "app_version" to "1.0.0",
          ),
        )
        // A body that is not JSON, or an explicit JSON null for token, yields null here instead of
        // throwing, so both count as a failed login.
        val loginToken = runCatching { JSONObject(response) }.getOrNull()?.takeUnless { it.isNull("token") }?.optString("token")
        if (!loginToken.isNullOrBlank()) {
          token = loginToken
          callback(true, "Login efetuado")
        } else {
          callback(false, "Login invalido ou limite atingido")
        }
      } catch (error: Exception) {
        // A JSON error body such as {"message":"INVALID_CREDENTIALS"} becomes a readable message.
        // Anything else falls back to the given text.
        callback(false, apiErrorMessage(error, "Sem ligacao ao servidor"))
      }
    }
  }

  fun loginWithCode(code: String, deviceUid: String, deviceName: String, callback: (Boolean, String, String?) -> Unit) {
    thread {
      try {
        val response = postWithFallback(
          "/login-code",
          json(
            "code" to code,
            "device_uid" to deviceUid,
            "device_name" to deviceName,
            "app_version" to "1.0.0",
          ),
        )
        // Unlike login, a non-JSON success body throws here and ends up in the catch block.
        val json = JSONObject(response)
        val loginToken = json.optString("token")
        if (loginToken.isNotBlank()) {
          token = loginToken
          // A missing customer object or a blank username is passed to the callback as null.
          val username = json.optJSONObject("customer")?.optString("username")?.takeIf { it.isNotBlank() }
          callback(true, "Login efetuado", username)
        } else {
          callback(false, "Codigo invalido", null)
        }
      } catch (error: Exception) {
        callback(false, apiErrorMessage(error, "Sem ligacao ao servidor"), null)
      }
    }
  }

  fun connect(deviceUid: String, region: String, protocol: String, forceRefresh: Boolean = false, callback: (ConnectionResult) -> Unit) {
    // The token is read once, so a later change does not affect this request. With no token, no
    // thread is started.
    val bearer = token
    if (bearer == null) {
      callback(ConnectionResult(false, "Faca login primeiro"))
      return
    }
    thread {
      try {
        // force_refresh is listed in rawNumbers, so it is sent unquoted as a JSON boolean true or
        // false rather than as a string.
        val response = postWithFallback(
          "/app/connect",
          json(
            "device_uid" to deviceUid,
            "region" to region,
            "protocol" to protocol,
            "force_refresh" to forceRefresh.toString(),
            rawNumbers = setOf("force_refresh"),
          ),
          bearer,
        )
        // Logs at most the first 240 characters, with newlines removed, to keep each log entry on
        // one line.
        ShieldNetDebug.log(null, "API connect raw length=${response.length} start=${response.take(240).replace("\n", "")}")
        val json = JSONObject(response)
        // A missing, zero or negative session_id counts as a refused connection.
        val sessionId = json.optLong("session_id", 0L).takeIf { it > 0 }
        if (sessionId != null) {
          val vpn = json.optJSONObject("vpn")
          val config = vpn?.optJSONObject("config")
          // The default "VPN autorizada" applies only when vpn.config is absent. has_profile
          // defaults to false, and the provider, protocol, type and credential fields become null
          // when blank.
          callback(
            ConnectionResult(
              true,
              config?.optString("message") ?: "VPN autorizada",
              sessionId,
              vpn?.optString("provider")?.takeIf { it.isNotBlank() },
              vpn?.optString("protocol")?.takeIf { it.isNotBlank() },
              config?.optString("type")?.takeIf { it.isNotBlank() },
              config?.optString("profile"),
              config?.optBoolean("has_profile") ?: false,
              config?.optString("username")?.takeIf { it.isNotBlank() },
              config?.optString("password")?.takeIf { it.isNotBlank() },
            ),
          )
        } else {
          callback(ConnectionResult(false, "Nao foi possivel ligar"))
        }
      } catch (error: Exception) {
        ShieldNetDebug.log(null, "API connect exception ${error.javaClass.name}: ${error.message}", error)
        callback(ConnectionResult(false, apiErrorMessage(error, "Servidor indisponivel")))
      }
    }
  }

  /**
   * Session keep-alive. The caller uses reconnect and transient in the result to decide between
   * reconnecting and retrying.
   */
  fun heartbeat(deviceUid: String, sessionId: Long, actualProtocol: String? = null, callback: (HeartbeatResult) -> Unit) {
    val bearer = token
    if (bearer == null) {
      callback(HeartbeatResult(false, message = "NO_TOKEN"))
      return
    }
    thread {
      try {
        val fields = mutableMapOf(
          "device_uid" to deviceUid,
          "session_id" to sessionId.toString(),
        )
        // actual_protocol is included only when the caller supplies a non-blank value.
        if (!actualProtocol.isNullOrBlank()) {
          fields["actual_protocol"] = actualProtocol
        }
        val response = postWithFallback(
          "/app/heartbeat",
          json(*fields.toList().toTypedArray(), rawNumbers = setOf("session_id")),
          bearer,
        )
        val body = JSONObject(response)
        // A 2xx body without an ok field counts as success.
        callback(HeartbeatResult(body.optBoolean("ok", true)))
      } catch (error: Exception) {
        // The server error body is JSON; anything else counts as being offline.
        val message = error.message.orEmpty()
        // The Triple holds the message, the reconnect flag and whether the body was JSON. Example:
        // {"message":"RECONNECT_REQUIRED"} gives reconnect=true and transient=false, while a
        // timeout, whose message is not JSON, gives transient=true.
        val parsed = runCatching {
          val json = JSONObject(message)
          val parsedMessage = json.optString("message", message)
          val reconnect = json.optBoolean("reconnect") || parsedMessage == "RECONNECT_REQUIRED"
          Triple(parsedMessage, reconnect, true)
        }.getOrElse { Triple(message, false, false) }
        callback(
          HeartbeatResult(
            false,
            reconnect = parsed.second,
            message = parsed.first,
            transient = !parsed.third,
            reason = runCatching { JSONObject(message).optString("reason").takeIf { it.isNotBlank() } }.getOrNull(),
            source = runCatching { JSONObject(message).optString("source").takeIf { it.isNotBlank() } }.getOrNull(),
            detail = runCatching { JSONObject(message).optString("detail").takeIf { it.isNotBlank() } }.getOrNull(),
          ),
        )
      }
    }
  }

  /**
   * Only success or failure is reported. The response body is never read, and a null message is
   * sent as an empty string.
   */
  fun disconnect(sessionId: Long, reason: String = "user_disconnect", source: String = "app", message: String? = null, callback: (Boolean, String) -> Unit) {
    val bearer = token
    if (bearer == null) {
      callback(false, "Sem sessao")
      return
    }
    thread {
      try {
        // session_id is sent unquoted so the server receives a number.
        postWithFallback("/app/disconnect", json(
          "session_id" to sessionId.toString(),
          "reason" to reason,
          "source" to source,
          "message" to (message ?: ""),
          rawNumbers = setOf("session_id"),
        ), bearer)
        callback(true, "Desligado")
      } catch (_: Exception) {
        callback(false, "Erro ao desligar")
      }
    }
  }

  /**
   * Calls back with null on any network or parse failure, so the caller cannot tell "no update"
   * apart from "check failed".
   */
  fun checkUpdate(currentVersionCode: Int, callback: (UpdateInfo?) -> Unit) {
    thread {
      try {
        val response = getWithFallback("/app/version?platform=android", null)
        val json = JSONObject(response)
        // When no positive latest_version_code is present, the code is taken from the name. For
        // example, "1.2.15" yields 15, and a name without digits yields 0, which reports no update
        // for any non-negative current code.
        val latestCode = json.optInt("latest_version_code", 0).takeIf { it > 0 }
          ?: versionCodeFromName(json.optString("latest_version"))
        callback(
          UpdateInfo(
            available = latestCode > currentVersionCode,
            versionName = json.optString("latest_version", ""),
            downloadUrl = json.optString("apk_url").takeIf { it.isNotBlank() },
            forceUpdate = json.optBoolean("force_update", false),
            notes = json.optString("notes").takeIf { it.isNotBlank() },
          ),
        )
      } catch (_: Exception) {
        callback(null)
      }
    }
  }

  /**
   * Uses a 10 s connect timeout and a 15 s read timeout. For non-2xx responses the error stream is
   * read, and its text becomes the exception message that the callers later parse as JSON.
   */
  private fun get(path: String, bearer: String?, base: String): String {
    val connection = URL(base + path).openConnection() as HttpURLConnection
    connection.connectTimeout = 10_000
    connection.readTimeout = 15_000
    connection.requestMethod = "GET"
    connection.setRequestProperty("Accept", "application/json")
    bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
    val body = stream.bufferedReader().use { it.readText() }
    if (connection.responseCode !in 200..299) throw ApiHttpException(body)
    return body
  }

  /**
   * Same flow as get, but writes the JSON payload before reading the response. The status check
   * comes after the body has been written.
   */
  private fun post(path: String, payload: String, bearer: String?, base: String): String {
    val connection = URL(base + path).openConnection() as HttpURLConnection
    connection.connectTimeout = 10_000
    connection.readTimeout = 15_000
    connection.requestMethod = "POST"
    connection.setRequestProperty("Content-Type", "application/json")
    bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    connection.doOutput = true
    OutputStreamWriter(connection.outputStream).use {
      it.write(payload)
    }
    val body = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
      .bufferedReader()
      .use { it.readText() }
    if (connection.responseCode !in 200..299) throw ApiHttpException(body)
    return body
  }

  // Tries the current base URL first, then the configured alternatives; JSON error bodies are final.
  private fun getWithFallback(path: String, bearer: String?): String {
    // With stored base A and configured bases ["A/", "B"], the candidates are [A, B]. A JSON error
    // body means a server answered, so it is thrown at once. IO failures and non-JSON bodies move
    // on to the next candidate.
    val originalBaseUrl = baseUrl
    val candidates = mutableListOf(originalBaseUrl)
    for (candidate in ShieldNetConfig.API_BASE_URLS) {
      val normalized = candidate.trim().trimEnd('/')
      if (normalized !in candidates) candidates += normalized
    }

    var lastError: Exception? = null
    for (candidate in candidates) {
      try {
        storedBaseUrl = candidate
        return get(path, bearer, candidate).also { storedBaseUrl = candidate }
      } catch (error: Exception) {
        storedBaseUrl = originalBaseUrl
        if (error is ApiHttpException && isJsonApiError(error.message)) throw error
        lastError = error
      }
    }
    storedBaseUrl = originalBaseUrl
    // This runs only when every candidate failed. It rethrows the last error seen, and the generic
    // exception covers an empty candidate list.
    throw lastError ?: IllegalStateException("Sem ligacao ao servidor")
  }

  /**
   * Mirrors getWithFallback, and also logs each attempt and failure without the payload contents
   * or the token.
   */
  private fun postWithFallback(path: String, payload: String, bearer: String? = null): String {
    val originalBaseUrl = baseUrl
    val candidates = mutableListOf(originalBaseUrl)
    for (candidate in ShieldNetConfig.API_BASE_URLS) {
      val normalized = candidate.trim().trimEnd('/')
      if (normalized !in candidates) candidates += normalized
    }

    var lastError: Exception? = null
    for (candidate in candidates) {
      try {
        storedBaseUrl = candidate
        ShieldNetDebug.log(null, "API POST candidate=$candidate path=$path payloadLength=${payload.length} bearer=${bearer != null}")
        return post(path, payload, bearer, candidate).also { storedBaseUrl = candidate }
      } catch (error: Exception) {
        storedBaseUrl = originalBaseUrl
        ShieldNetDebug.log(null, "API POST failed candidate=$candidate path=$path error=${error.javaClass.name}: ${error.message}")
        if (error is ApiHttpException && isJsonApiError(error.message)) throw error
        lastError = error
      }
    }
    storedBaseUrl = originalBaseUrl
    throw lastError ?: IllegalStateException("Sem ligacao ao servidor")
  }

  /**
   * Only the first non-blank character is checked, so any body that starts like a JSON object or
   * array stops the fallback.
   */
  private fun isJsonApiError(message: String?): Boolean {
    val trimmed = message?.trimStart().orEmpty()
    return trimmed.startsWith("{") || trimmed.startsWith("[")
  }

  /**
   * A known server code is mapped to Portuguese text, for example DEVICE_LIMIT_REACHED becomes
   * "Limite de dispositivos atingido". An unknown code is passed through unchanged. A missing
   * message, an empty message or a non-JSON body all give the fallback.
   */
  private fun apiErrorMessage(error: Exception, fallback: String): String {
    val raw = error.message ?: return fallback
    return runCatching {
      val message = JSONObject(raw).optString("message")
      when (message) {
        "LOGIN_CODE_INVALID" -> "Codigo invalido ou expirado"
        "INVALID_CODE_FORMAT" -> "Codigo invalido. Usa o formato SN-4827#"
        "INVALID_CREDENTIALS" -> "User ou password invalidos"
        "DEVICE_LIMIT_REACHED" -> "Limite de dispositivos atingido"
        "ACCOUNT_NOT_ACTIVE" -> "Cliente expirado ou bloqueado"
        "VPN_TEMPORARILY_UNAVAILABLE" -> "VPN indisponivel no painel"
        "VPN_CONFIG_FAILED" -> "Erro ao gerar configuracao VPN"
        "" -> fallback
        else -> message
      }
    }.getOrDefault(fallback)
  }

  // Keys listed in rawNumbers are written without quotes.
  private fun json(vararg values: Pair<String, String>, rawNumbers: Set<String> = emptySet()): String =
    values.joinToString(prefix = "{", postfix = "}") { (key, value) ->
      val encodedValue = if (key in rawNumbers) value else "\"${escape(value)}\""
      "\"${escape(key)}\":$encodedValue"
    }

  /**
   * Backslashes are replaced first so the backslashes added for quotes are not doubled. CR and LF
   * are dropped rather than escaped.
   */
  private fun escape(value: String): String =
    value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "").replace("\r", "")

  /**
   * Captures the last run of digits that is followed only by non-digits up to the end of the
   * string. A failed match or an Int overflow gives 0.
   */
  private fun versionCodeFromName(versionName: String): Int {
    val match = Regex("""(\d+)\D*$""").find(versionName)
    return match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
  }

  /**
   * The default base URL is the starting value of storedBaseUrl until setBaseUrl or a successful
   * fallback replaces it.
   */
  private companion object {
    const val DEFAULT_BASE_URL = "https://api.vpn-panel.example/api/v1"
  }
}
