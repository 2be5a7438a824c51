/*
 * Runs Ga4MeasurementClient under Robolectric against ReplacementServer, which stands in for the
 * GA4 collect endpoint and the IP echo services, and checks the JSON payload that reaches it.
 * Before each test the client's singleton instance is cleared by reflection and a new server is
 * started; after it the server is stopped. The send helper fires one event and then blocks until
 * the server has queued the payload. The tests cover the payload fields, user properties that try
 * to override reserved keys, an address seen over a VPN, and no IP candidate answering.
 */
package analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import replacement.ReplacementServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Ga4MeasurementClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var replacement: ReplacementServer

    @Before
    fun startReplacement() {
        // The client is a process-wide singleton; each test starts from a new one on its own app.
        Ga4MeasurementClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        replacement = ReplacementServer().start()
    }

    @After
    fun stopReplacement() = replacement.stop()

    private fun send(params: Map<String, Any?>? = null, userProperties: Map<String, Any?>? = null): JSONObject {
        Ga4MeasurementClient.getOrCreate(app).sendEvent("app_open", params, userProperties)
        // Polling waits for the payload rather than assuming the request has gone out when
        // sendEvent returns; after 20 seconds null makes checkNotNull fail with the message.
        return checkNotNull(replacement.received.poll(20, TimeUnit.SECONDS)) { "no event arrived" }
    }

    private fun JSONObject.eventParams() = getJSONArray("events").getJSONObject(0).getJSONObject("params")

    /**
     * The address the client saved as the real one, or null when none was saved.
     */
    private fun savedRealIp() =
        app.getSharedPreferences("ga4_analytics", Context.MODE_PRIVATE).getString("ga4_real_ip", null)

    @Test
    fun sendEventPostsTheEventWithAppInfoParamsAndAddress() {
        // client_id, events and ip_override are also top-level payload keys, so the asserts below
        // check that the client's own values win over these user properties;
        // getJSONArray("events") would throw if the forged string had replaced the array.
        val first = send(
            params = mapOf("channel" to "test", "count" to 2),
            userProperties = mapOf("plan" to "free", "client_id" to "forged", "events" to "forged", "ip_override" to "forged"),
        )
        val second = send()

        // Two sends let the test check that client_id and session_id stay the same across events.
        assertEquals(first.getString("client_id"), second.getString("client_id"))
        assertFalse(first.getString("client_id") == "forged")
        assertEquals("free", first.getString("plan"))
        assertEquals("127.0.0.1", first.getString("ip_override"))
        assertEquals("127.0.0.1", savedRealIp())

        val event = first.getJSONArray("events").getJSONObject(0)
        assertEquals("app_open", event.getString("name"))
        val params = event.getJSONObject("params")
        assertEquals(second.eventParams().getLong("session_id"), params.getLong("session_id"))
        assertEquals(1000, params.getInt("engagement_time_msec"))
        assertEquals("ak79", params.getString("short_name"))
        assertEquals("Caldato", params.getString("brand_name"))
        assertEquals("127.0.0.1", params.getString("ip_address"))
        assertEquals("android", params.getString("platform"))
        assertEquals("test", params.getString("channel"))
        assertEquals(2, params.getInt("count"))
        assertFalse(params.has("debug_mode"))
    }

    @Test
    fun addressSeenOverVpnIsSentButNotSavedAsTheRealOne() {
        // Robolectric shadows mark the active network's capabilities as VPN transport.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)

        assertEquals("127.0.0.1", send().getString("ip_override"))
        assertNull(savedRealIp())
    }

    @Test
    fun eventGoesWithoutAddressWhenNoCandidateAnswers() {
        // With the "/" context gone, the echo URLs match no handler and the server answers 404, so
        // no candidate gives an address; /mp/collect still accepts events.
        replacement.server.removeContext("/")

        val payload = send()

        assertFalse(payload.has("ip_override"))
        assertFalse(payload.eventParams().has("ip_address"))
    }
}
