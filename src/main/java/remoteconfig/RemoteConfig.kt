package remoteconfig

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/** The GA4 config document shipped in assets. */
object RemoteConfig {
    private const val FILE_NAME = "remote_config.json"
    private const val KEY_IP_CANDIDATES = "ipCandidates"

    /** The config, or null when the file is missing or not JSON. */
    fun getConfig(context: Context): JSONObject? {
        return try {
            context.assets.open(FILE_NAME).bufferedReader().use { JSONObject(it.readText()) }
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            null
        }
    }

    /** URLs of the services that answer with the caller's IP address, in the order to try them. */
    fun getIpCandidates(context: Context): List<String> {
        // Each call reads and parses the asset again; no file, no key or a non-array value gives
        // an empty list.
        val candidates = getConfig(context)?.optJSONArray(KEY_IP_CANDIDATES) ?: return emptyList()
        return List(candidates.length()) { candidates.getString(it) }
    }
}
