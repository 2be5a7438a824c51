package analytics

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request

object Ip {
    private const val TAG = "GA4MeasurementProtocol"

    /**
     * Asks each candidate URL in turn for the caller's IP address; the trimmed body of the first
     * successful, non-empty answer is returned, or null when none answers.
     */
    fun requestAddress(candidates: List<String>, httpClient: OkHttpClient): String? {
        for (url in candidates) {
            try {
                // use closes each response, also when the address is returned from inside it.
                httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val address = response.body?.string()?.trim()
                    // A success with a blank body counts as no answer, and the next candidate is
                    // tried.
                    if (response.isSuccessful && !address.isNullOrEmpty()) return address
                    Log.w(TAG, "IP lookup at $url answered ${response.code}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "IP lookup at $url failed", e)
            }
        }
        return null
    }
}
