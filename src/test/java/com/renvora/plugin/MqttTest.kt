/*
 * Tests the MQTT operations against a running broker, logging in as "plugin". create sets up a new
 * client each time it is called, and counter hooks an AtomicInteger to one of the callbacks, so
 * each test registers its counters after create and before connect. Because connecting and
 * delivery happen in the background, results are polled with eventually or given short sleeps. The
 * @After close leaves no client for the next test, which callsBeforeCreateClientOrToABadBrokerFail
 * also relies on.
 */
package com.renvora.plugin

import com.renvora.plugin.ops.MqttClientOps
import com.renvora.plugin.ops.MqttConfig
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.atomic.AtomicInteger

/** MqttOps against the mosquitto broker that .ci/run starts; host and ports come from the pom. */
class MqttTest : PluginTest() {
    private val mqtt = UtilsMain.mqttOps()
    /**
     * Each value falls back to a local default when its system property is not set.
     */
    private val host = System.getProperty("mqtt.host", "127.0.0.1")
    private val port = System.getProperty("mqtt.port", "1883").toInt()
    private val wsPort = System.getProperty("mqtt.wsPort", "9001").toInt()

    @After
    fun closeClient() = mqtt.close()

    /**
     * Only the named parameters vary; every other createClient argument is the same fixed value in
     * each call.
     */
    private fun create(protocol: String, port: Int, password: String = "plugin", clientId: String = "plugin-test", autoReconnect: Boolean = false) =
        mqtt.createClient(protocol, host, port, "plugin", password, clientId, "gone", 10, 30, 1000, 30000,
            autoReconnect, true, "", "", 100, false)

    /**
     * Registers a Runnable that bumps a new counter and returns the counter, so a test reads how
     * often a callback fired.
     */
    private fun counter(register: (Runnable) -> Unit) = AtomicInteger().also { n -> register(Runnable { n.incrementAndGet() }) }

    @Test
    fun messagesGoThroughTheBrokerOverTcp() {
        create("tcp://", port)
        val connected = counter(mqtt::onConnected)
        val messages = counter(mqtt::onMessage)
        val sent = counter(mqtt::onSendComplete)
        mqtt.connect()
        assertTrue(eventually { mqtt.isConnected() && connected.get() == 1 })
        assertEquals("plugin-test", mqtt.getClientId())
        // The broker URL is the protocol prefix followed by host:port.
        assertEquals("tcp://$host:$port", mqtt.getBrokerUrl())

        mqtt.subscribe("plugin/a", 1)
        // Two topics are given with a single QoS value.
        mqtt.subscribeBatch(arrayOf("plugin/b", "plugin/c"), intArrayOf(1))
        // The pause lets the subscriptions reach the broker before the publish.
        Thread.sleep(300)
        mqtt.publish("plugin/b", "hi".toByteArray(), 1, false)
        assertTrue(eventually { messages.get() == 1 })
        // The last message is JSON with the topic's slash escaped, the payload as text, and the
        // QoS.
        assertEquals("""{"topic":"plugin\/b","payload":"hi","qos":1}""", mqtt.getLastMsg())
        assertTrue(eventually { sent.get() == 1 })

        mqtt.publish("plugin/a", "refused", 1, false)
        mqtt.unSubscribe("plugin/b")
        mqtt.unSubscribe(arrayOf("plugin/c"))
        Thread.sleep(300)
        // plugin/c was just unsubscribed, so this message is not expected to arrive.
        mqtt.publish("plugin/c", "unheard".toByteArray(), 1, false)
        mqtt.publish("plugin/a", "say \"last\"\n".toByteArray(), 0, false)
        assertTrue(eventually { messages.get() == 2 })
        // Quotes and a newline in the payload survive the JSON escaping unchanged.
        assertEquals("say \"last\"\n", JSONObject(mqtt.getLastMsg()).getString("payload"))
        assertNull(mqtt.getLastError())
    }

    @Test
    fun connectionsAreLostReconnectedAndBuffered() {
        // Without auto reconnect a lost connection stays lost.
        create("tcp://", port, clientId = "plugin-lost")
        val lostOnce = counter(mqtt::onConnectLost)
        val noReconnect = counter(mqtt::onReconnect)
        mqtt.connect()
        assertTrue(eventually { mqtt.isConnected() })
        // Under the MQTT rules the broker drops an existing session when another client connects
        // with the same client id, which is how the first connection is lost here.
        val other = MqttClient("tcp://$host:$port", "plugin-lost", MemoryPersistence())
        val login = MqttConnectOptions().apply { userName = "plugin"; password = "plugin".toCharArray() }
        other.connect(login)
        assertTrue(eventually { lostOnce.get() == 1 && !mqtt.isConnected() })
        // Without auto reconnect onReconnect never fires.
        assertEquals(0, noReconnect.get())
        other.disconnect()

        create("tcp://", port, clientId = "plugin-lost", autoReconnect = true)
        val lost = counter(mqtt::onConnectLost)
        val reconnect = counter(mqtt::onReconnect)
        mqtt.connect()
        assertTrue(eventually { mqtt.isConnected() })
        other.connect(login)
        // The lost client tries again while the other client still holds the id, so the loss and
        // one reconnect attempt are counted while it stays offline.
        assertTrue(eventually { lost.get() == 1 && reconnect.get() == 1 && !mqtt.isConnected() })
        assertEquals(1, mqtt.getReconnectCount())
        other.disconnect(); other.close()
        mqtt.reconnectNow()
        assertTrue(eventually { mqtt.isConnected() })
        // After the other client leaves, reconnectNow succeeds and the reconnect count goes back
        // to 0.
        assertTrue(eventually { mqtt.getReconnectCount() == 0 })

        mqtt.disConnect()
        assertTrue(eventually { !mqtt.isConnected() })
        // With these options and the client offline, two publishes leave one message buffered and
        // an error recorded.
        mqtt.setBufferOptions(true, 1, false, true)
        mqtt.publish("plugin/a", "one".toByteArray(), 1, false)
        mqtt.publish("plugin/a", "two".toByteArray(), 1, false)
        assertEquals(1, mqtt.getBufferedMessageCount())
        assertNotNull(mqtt.getLastError())
    }

    @Test
    fun websocketConnectsAndWrongPasswordIsAnAuthFailure() {
        create("ws://", wsPort)
        mqtt.connect()
        assertTrue(eventually { mqtt.isConnected() })
        assertEquals("ws://$host:$wsPort", mqtt.getBrokerUrl())

        // A new create replaces the websocket client; with the wrong password only onAuthFailed
        // fires and the client stays offline.
        create("tcp://", port, password = "wrong")
        val authFailed = counter(mqtt::onAuthFailed)
        mqtt.connect()
        assertTrue(eventually { authFailed.get() == 1 })
        assertFalse(mqtt.isConnected())
        assertNotNull(mqtt.getLastError())
    }

    @Test
    fun callsBeforeCreateClientOrToABadBrokerFail() {
        mqtt.close()
        // With no client, connect throws IllegalStateException while isConnected and getLastError
        // still answer false and null.
        assertThrows(IllegalStateException::class.java) { mqtt.connect() }
        assertFalse(mqtt.isConnected())
        assertNull(mqtt.getLastError())
        // Nothing listens on port 1, so the background attempt records an error.
        create("tcp://", 1)
        mqtt.connect()
        assertTrue(eventually { mqtt.getLastError() != null })
        assertFalse(mqtt.isConnected())
        create("nope://", port)
        mqtt.connect()
        // An unknown protocol records its error at once, without waiting; the valid config that
        // follows connects again on the same object.
        assertNotNull(mqtt.getLastError())
        create("tcp://", port)
        mqtt.connect()
        assertTrue(eventually { mqtt.isConnected() })

        // A blocking connect returns with its failure.
        val blocking = MqttClientOps(MqttConfig(protocol = "tcp://", host = host, port = 1, isAsyncConnect = false))
        blocking.connect()
        assertNotNull(blocking.lastError)
        blocking.close()
    }
}
