/*
 * Sends analytics events to the GA4 Measurement Protocol collect endpoint, one asynchronous HTTP
 * POST per call. sendEvent launches on a background scope, reads remote config to build the URL,
 * gets a persistent client id and a client IP, assembles event params (session id, fixed fields,
 * extraParams, then caller params) and a top-level payload with user properties, and then posts it
 * and logs the outcome. SharedPreferences holds the client id, the saved real IP, the session id
 * and the last activity time across restarts. The in-memory cachedIp and lastVpnActive decide when
 * the IP is looked up again. There is one instance per process, obtained through getOrCreate.
 */
package analytics

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import params.ExtraParamsLoader
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import appinfo.AppInfo
import remoteconfig.RemoteConfig
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so the only instance comes from getOrCreate and always holds an
 * application context.
 */
class Ga4MeasurementClient private constructor(private val context: Context) {

    /**
     * One client is shared by the IP lookups and the collect POSTs, with a 10-second limit on each
     * of connect, read and write.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the client id, saved real IP, session id and last activity time, so they survive
     * process restarts.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("ga4_analytics", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed send from cancelling other sends already launched. IO suits
     * the blocking execute call in sendEvent.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Loaded on the first event built and reused unchanged for every later event.
     */
    private val extraParams: Map<String, Any?> by lazy { ExtraParamsLoader.load(context) }

    /**
     * In memory only. It is null at start, after a failed lookup and after a VPN state change, and
     * each of these makes the next resolveClientIp do a fresh lookup.
     */
    @Volatile
    private var cachedIp: String? = null

    /**
     * Stays null until the first resolveClientIp, so the first call never counts as a VPN change.
     */
    @Volatile
    private var lastVpnActive: Boolean? = null

    companion object {
        private const val TAG = "GA4MeasurementProtocol"
        private const val KEY_CLIENT_ID = "ga4_client_id"
        private const val KEY_REAL_IP = "ga4_real_ip"
        private const val KEY_SESSION_ID = "ga4_session_id"
        private const val KEY_LAST_ACTIVITY = "ga4_last_activity"
        private const val SESSION_TIMEOUT_MS = 30L * 60 * 1000  // 30 分钟无活动视为新会话

        // 远程配置中的键名
        enum class ConfigKey(val value: String) {
            MEASUREMENT_ID("measurementID"),
            API_SECRET("APISecret"),
            DEBUG("debug"),
        }

        // 这些顶层字段由本类设置，不能被 userProperties 覆盖
        private val reservedParamKeys = setOf(
            "client_id",
            "events",
            "ip_override",
        )

        /**
         * Volatile so the unlocked first read in getOrCreate sees an instance that another thread
         * has fully published.
         */
        @Volatile
        private var instance: Ga4MeasurementClient? = null

        /**
         * Double-checked locking: the fast path skips the lock once the instance exists. Only the
         * first caller's context is used, reduced to applicationContext, and later contexts are
         * ignored.
         */
        fun getOrCreate(context: Context): Ga4MeasurementClient {
            return instance ?: synchronized(this) {
                instance ?: Ga4MeasurementClient(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Looks only at the active network. A missing service, no active network or no capabilities
     * all count as no VPN.
     */
    private fun isVpnActive(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val activeNetwork = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    // ---- Helpers ----

    private fun putTypedValue(json: JSONObject, key: String, value: Any?) {
        // Booleans go out as 1 or 0, Ints widen to Long and null goes out as JSON null; any type
        // not listed is sent as its toString text.
        when (value) {
            // Map values recurse through mapToJSONObject, so nested maps become nested JSON
            // objects. Putting a key already present replaces the earlier value, which is what
            // lets later writers in sendEvent override earlier ones.
            null -> json.put(key, JSONObject.NULL)
            is String -> json.put(key, value)
            is Int -> json.put(key, value.toLong())
            is Long -> json.put(key, value)
            is Double -> json.put(key, value)
            is Float -> json.put(key, value.toDouble())
            is Boolean -> json.put(key, if (value) 1 else 0)
            is Map<*, *> -> json.put(key, mapToJSONObject(value))
            else -> json.put(key, value.toString())
        }
    }

    /**
     * Entries with a null key are skipped and other keys use their toString text. If two keys give
     * the same text, the one iterated later wins.
     */
    private fun mapToJSONObject(map: Map<*, *>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) {
            val keyString = key?.toString() ?: continue
            putTypedValue(json, keyString, value)
        }
        return json
    }

    /**
     * optString yields an empty string for a missing key, so a null config, a missing measurement
     * id or a missing secret all give null, and sendEvent then drops the event.
     */
    private fun buildCollectUrl(config: JSONObject?): String? {
        if (config == null) return null

        val measurementId = config.optString(ConfigKey.MEASUREMENT_ID.value)
        if (measurementId.isEmpty()) return null

        val apiSecret = config.optString(ConfigKey.API_SECRET.value)
        if (apiSecret.isEmpty()) return null

        return "https://www.google-analytics.com/mp/collect?measurement_id=$measurementId&api_secret=$apiSecret"
    }

    // 在 IO 调度器上请求 IP 地址。
    private suspend fun requestIpAddress(candidates: List<String>): String? {
        return withContext(Dispatchers.IO) {
            Ip.requestAddress(candidates, httpClient)
        }
    }

    /**
     * Synchronized on the instance, the same monitor as touchSessionId, so two first events cannot
     * each create a different id. A new id has the form "<current millis>.<first 10 hex chars of a
     * dashless UUID>". apply updates the in-memory prefs at once, so the next read sees the id.
     */
    private fun getOrCreateClientId(): String {
        return synchronized(this) {
            prefs.getString(KEY_CLIENT_ID, null) ?: run {
                val newClientId = "${System.currentTimeMillis()}.${UUID.randomUUID().toString().replace("-", "").take(10)}"
                prefs.edit().putString(KEY_CLIENT_ID, newClientId).apply()
                Log.d(TAG, "Generated GA4 client_id: $newClientId")
                newClientId
            }
        }
    }

    // Prefer the saved real IP; otherwise return the cached IP.
    private suspend fun resolveClientIp(candidates: List<String>): String? {
        // Checked again on every call so a VPN toggle between events is noticed.
        val vpnActive = isVpnActive()

        // VPN 状态变化时重新查询 IP（用户可能刚开/关了 VPN）
        if (lastVpnActive != null && lastVpnActive != vpnActive) {
            Log.d(TAG, "VPN state changed: $lastVpnActive → $vpnActive, refreshing IP")
            // Clearing the cached IP forces a new lookup on this call.
            cachedIp = null
        }
        // Recorded for the comparison on the next call.
        lastVpnActive = vpnActive

        // 已缓存 IP 时直接复用。
        if (cachedIp != null) return prefs.getString(KEY_REAL_IP, null) ?: cachedIp

        // This point is reached only when cachedIp is null. A failed lookup leaves it null, so the
        // next event tries again.
        val ip = requestIpAddress(candidates)
        if (ip != null) {
            cachedIp = ip
            // Only an address seen without a VPN is persisted as the real IP. Under a VPN the
            // result is kept in memory only.
            if (!vpnActive) {
                prefs.edit().putString(KEY_REAL_IP, ip).apply()
                Log.d(TAG, "Saved real user IP: $ip")
            } else {
                Log.d(TAG, "VPN active, only caching: $ip")
            }
        }

        // Example: a real IP A was saved earlier, then a VPN turns on and the lookup returns B.
        // cachedIp becomes B but A is returned. With nothing saved and a failed lookup the result
        // is null, and sendEvent then leaves out ip_address and ip_override.
        return prefs.getString(KEY_REAL_IP, null) ?: cachedIp
    }

    // 会话有效期：30 分钟无活动视为新会话。
    @Synchronized
    private fun touchSessionId(): Long {
        // Example: lastActivity = 1,000,000 and now = 2,900,000. The gap of 1,900,000 ms exceeds
        // 1,800,000, so a new session starts with id 2900 (seconds). Within the timeout the old id
        // is kept and only the activity time moves forward.
        val now = System.currentTimeMillis()
        val lastActivity = prefs.getLong(KEY_LAST_ACTIVITY, 0)
        val currentSessionId = prefs.getLong(KEY_SESSION_ID, 0)

        // A stored id of 0 means no session was ever saved.
        val shouldStartNewSession = currentSessionId == 0L || now - lastActivity > SESSION_TIMEOUT_MS
        return if (shouldStartNewSession) {
            val newSessionId = now / 1000
            prefs.edit()
                .putLong(KEY_SESSION_ID, newSessionId)
                .putLong(KEY_LAST_ACTIVITY, now)
                .apply()
            Log.d(TAG, "New session started: $newSessionId")
            newSessionId
        } else {
            prefs.edit().putLong(KEY_LAST_ACTIVITY, now).apply()
            currentSessionId
        }
    }

    // ---- Public API ----

    fun sendEvent(eventName: String, params: Map<String, Any?>?, userProperties: Map<String, Any?>?) {
        // Returns at once. All work runs on scope, with no retry and no result for the caller, and
        // a failure only appears in the log.
        scope.launch {
            try {
                val config = RemoteConfig.getConfig(context)
                // Null when config is null, hence the == true checks below.
                val debug = config?.optBoolean(ConfigKey.DEBUG.value)
                val measurementId = config?.optString(ConfigKey.MEASUREMENT_ID.value)
                val collectUrl = buildCollectUrl(config)

                if (collectUrl == null) {
                    Log.w(TAG, "GA4 config missing or invalid, dropping event: $eventName")
                    return@launch
                }

                val clientId = getOrCreateClientId()

                Log.d(TAG, "Sending event '$eventName' to measurement_id=$measurementId with client_id=$clientId")
                // The candidate list from remote config is passed to the lookup unchanged.
                val ipCandidates = RemoteConfig.getIpCandidates(context)
                val clientIp = resolveClientIp(ipCandidates)

                // 主事件参数需要补充固定上下文字段。
                val event = JSONObject().apply {
                    put("name", eventName)
                    val json = JSONObject().apply {
                        // 会话与行为时序字段
                        put("session_id", touchSessionId())
                        // A fixed 1000 for every event, whatever the real engagement time was.
                        put("engagement_time_msec", 1000)

                        // 应用标识
                        put("short_name", AppInfo.get(context, "shortName"))
                        put("brand_name", AppInfo.get(context, "brandName"))

                        // debug 模式开启时附加标记值。
                        if (debug == true) {
                            put("debug_mode", 1)
                        }

                        // 客户端 IP。
                        clientIp?.let { put("ip_address", it) }

                        // extraParams 作为基础字段写入。
                        for ((key, value) in extraParams) {
                            // Written after the fixed fields, so an extraParams key such as
                            // session_id or ip_address replaces the fixed value, and caller params
                            // later replace both.
                            putTypedValue(this, key, value)
                        }

                        // 调用方传入的 params 最后覆盖同名字段。
                        if (params != null) {
                            for ((key, value) in params) {
                                putTypedValue(this, key, value)
                            }
                        }
                    }
                    put("params", json)
                }

                // 顶层 payload 按 GA4 MP 规范组织字段。
                val payload = JSONObject().apply {
                    // Written before userProperties, which go in as top-level payload keys, not
                    // under a nested object. The reserved-key filter keeps them from replacing
                    // client_id, and ip_override and events are set after them anyway.
                    put("client_id", clientId)

                    // 自定义用户属性
                    if (userProperties != null) {
                        for ((key, value) in userProperties) {
                            if (key !in reservedParamKeys) {
                                putTypedValue(this, key, value)
                            }
                        }
                    }

                    // Left out entirely when no IP was resolved.
                    clientIp?.let { put("ip_override", it) }
                    // The events array holds exactly this one event.
                    put("events", JSONArray().put(event))
                }

                val jsonBody = payload.toString()

                // 仅在 debug 开关开启时记录完整请求体。
                if (debug == true) {
                    Log.d(TAG, "Request body: $jsonBody")
                }

                val requestBody = jsonBody.toRequestBody("application/json".toMediaTypeOrNull())

                val request = Request.Builder()
                    .url(collectUrl)
                    .post(requestBody)
                    .build()
                // A blocking call on the IO thread. use closes the response. The body is read
                // before the status check, so a failure log includes the server's error text.
                httpClient.newCall(request).execute().use { response ->
                    val responseBodyString = response.body?.string()

                    if (response.isSuccessful) {
                        Log.d(TAG, "Event sent successfully: $eventName")

                        // debug 模式下输出验证端点返回内容，便于排查参数问题。
                        if (debug == true && responseBodyString != null) {
                            Log.d(TAG, "Debug validation response: $responseBodyString")
                        }
                    } else {
                        Log.e(TAG, "Failed to send event: $eventName, code: ${response.code}, body: $responseBodyString")
                    }
                }
            } catch (e: Exception) {
                // Catches network and JSON failures alike. The coroutine ends and the event is
                // lost.
                Log.e(TAG, "Error sending event: $eventName", e)
            }
        }
    }
}
