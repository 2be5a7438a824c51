package params

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/** Base event params shipped in assets. */
object ExtraParamsLoader {
    private const val FILE_NAME = "extra_params.json"

    /** The params, or an empty map when the file is missing or not JSON. */
    fun load(context: Context): Map<String, Any?> {
        return try {
            // A top-level JSON array or malformed text throws JSONException and also gives the
            // empty map.
            context.assets.open(FILE_NAME).bufferedReader().use { toMap(JSONObject(it.readText())) }
        } catch (e: IOException) {
            emptyMap()
        } catch (e: JSONException) {
            emptyMap()
        }
    }

    // Nested objects become maps and JSON null becomes null.
    private fun toMap(json: JSONObject): Map<String, Any?> {
        return json.keys().asSequence().associateWith { key ->
            when (val value = json.get(key)) {
                // JSONObject.NULL is a marker object, not null; arrays are left as JSONArray.
                JSONObject.NULL -> null
                is JSONObject -> toMap(value)
                else -> value
            }
        }
    }
}
