/*
 * Wraps a Paho asynchronous MQTT client around a mutable config, offering connect, publish,
 * subscribe and status calls and reporting events through argument-less Runnable callbacks. The
 * client is built lazily by ensureClient during connect and reused until close drops it, so
 * publish, subscribe and unsubscribe do nothing before the first connect. Incoming messages are
 * not handed to callbacks; the latest topic, payload and QoS are stored and read back through
 * lastMsg, and failures are recorded in lastErrorMessage instead of being thrown. When a connect
 * fails, or the link drops with autoReconnect on, handleAutoReconnect counts the attempt and posts
 * a delayed connect on the main looper; a successful connect resets the count.
 */
package com.renvora.plugin.ops

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * The runtime setters below write into config itself, so every holder of the same MqttConfig
 * object sees those changes.
 */
class MqttClientOps(private val config: MqttConfig) {
    /**
     * Null until ensureClient runs and again after close; volatile so the status getters on other
     * threads see the current instance.
     */
    @Volatile
    private var client: MqttAsyncClient? = null
    /**
     * Blocks overlapping connects, mainly on the async path, where connect returns before the
     * outcome and the listener clears the flag.
     */
    private val isConnecting = AtomicBoolean(false)

    // ======================== 内部状态 ========================
    var reconnectCount = 0; private set
    /**
     * Set by any failing operation and cleared only at the start of connect; stays null when the
     * exception carried no message.
     */
    @Volatile
    var lastErrorMessage: String? = null; private set
    /**
     * Written on the library's callback thread in messageArrived and read through lastMsg.
     */
    @Volatile
    var lastMessageTopic: String? = null; private set
    @Volatile
    var lastMessagePayload: String? = null; private set
    @Volatile
    var lastMessageQos: Int = 0; private set

    // ======================== 回调 ========================
    private var onConnectedCallback: Runnable? = null
    /**
     * Each callback runs on the thread that raised the event, such as the library's callback
     * thread or the main looper during a retry; handlers read details through the getters.
     */
    private var onConnectionLostCallback: Runnable? = null
    private var onMessageArrivedCallback: Runnable? = null
    private var onDeliveryCompleteCallback: Runnable? = null
    private var onReconnectAttemptCallback: Runnable? = null
    private var onReconnectFailedCallback: Runnable? = null
    private var onAuthFailedCallback: Runnable? = null
    private var onBufferOverflowCallback: Runnable? = null

    // ======================== 构建 ========================

    val brokerUrl: String
        get() {
            val p = if (config.protocol.endsWith("://")) config.protocol else "${config.protocol}://"
            var url = "$p${config.host}:${config.port}"
            config.path?.let { path ->
                if (path.isNotEmpty()) {
                    url += if (path.startsWith("/")) path else "/$path"
                }
            }
            return url
        }

    /**
     * Rebuilt on every connect(), so runtime setters for clean session and SSL take effect at the
     * next connect; auto reconnect is read when the connection is lost.
     */
    private fun buildConnectOptions(): MqttConnectOptions {
        return MqttConnectOptions().apply {
            // Reconnects after a lost connection are handleAutoReconnect's, with its delays and
            // attempt limit, so the library's own is off.
            isAutomaticReconnect = false
            isCleanSession = config.isCleanSession
            keepAliveInterval = config.keepAliveInterval

            // 用户名密码
            if (!config.username.isNullOrEmpty()) userName = config.username
            // Empty credentials are left unset rather than sent as empty values.
            if (!config.password.isNullOrEmpty()) password = config.password!!.toCharArray()

            // 遗嘱
            if (!config.willTopic.isNullOrEmpty() && config.willPayload != null) {
                // A will is set only with a non-empty topic and a non-null payload; an empty
                // payload string still sets one, and QoS is clamped to 0..2.
                setWill(
                    config.willTopic,
                    config.willPayload!!.toByteArray(Charsets.UTF_8),
                    config.willQos.coerceIn(0, 2),
                    config.willRetained
                )
            }

            // SSL
            config.sslSocketFactory?.let { socketFactory = it }
            // Null factory or verifier leaves the library defaults in place.
            config.hostnameVerifier?.let { setSSLHostnameVerifier(it) }
        }
    }

    /**
     * Returns any existing client, so broker URL and client id are fixed when it is built;
     * changing them needs close first.
     */
    @Synchronized
    private fun ensureClient(): MqttAsyncClient {
        client?.let { return it }
        val url = brokerUrl
        // A blank configured id is replaced by a generated one for this client.
        val id = config.clientId.ifBlank { MqttAsyncClient.generateClientId() }
        // MemoryPersistence keeps in-flight QoS 1 and 2 state only in memory, so it is lost with
        // the process or on close.
        val c = MqttAsyncClient(url, id, MemoryPersistence())
        c.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                // Resetting here makes the next loss start backoff again from the base delay.
                reconnectCount = 0
                onConnectedCallback?.run()
            }

            override fun connectionLost(cause: Throwable?) {
                lastErrorMessage = cause?.message
                onConnectionLostCallback?.run()
                // The flag is read at the moment of loss, so setAutoReconnect applies to the next
                // drop.
                if (config.autoReconnect) handleAutoReconnect()
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                lastMessageTopic = topic ?: ""
                // A null message yields an empty topic and payload with QoS 0; payloads are always
                // decoded as UTF-8 text.
                lastMessagePayload = message?.payload?.toString(Charsets.UTF_8) ?: ""
                lastMessageQos = message?.qos ?: 0
                onMessageArrivedCallback?.run()
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                onDeliveryCompleteCallback?.run()
            }
        })
        // 设置缓冲区选项
        applyBufferOptions(c)
        client = c
        return c
    }

    /**
     * Called at creation and by setBufferOptions; with a null client the config values are applied
     * later by ensureClient.
     */
    private fun applyBufferOptions(c: MqttAsyncClient?) {
        val opts = DisconnectedBufferOptions().apply {
            isBufferEnabled = config.bufferEnabled
            bufferSize = config.bufferSize
            isPersistBuffer = config.bufferPersist
            isDeleteOldestMessages = config.bufferDeleteOldest
        }
        c?.setBufferOpts(opts)
    }

    // ======================== 重连 ========================

    private fun handleAutoReconnect() {
        // A negative maximum means no limit. With a maximum of 3, calls one to three schedule
        // retries and the fourth reports failure; the count stays there until connectComplete
        // resets it.
        if (config.maxReconnectAttempts >= 0 && reconnectCount >= config.maxReconnectAttempts) {
            onReconnectFailedCallback?.run()
            return
        }
        reconnectCount++
        val delay = calculateReconnectDelay(reconnectCount)
        onReconnectAttemptCallback?.run()
        // No reference to the posted runnable is kept, so a scheduled retry still calls connect
        // after disConnect or close.
        Handler(Looper.getMainLooper()).postDelayed({ connect() }, delay)
    }

    /**
     * Base 1000 and max 30000 give 1000, 2000, 4000, 8000, 16000, then 32000 capped to 30000; the
     * shift stops at 10, so the multiplier never exceeds 1024.
     */
    private fun calculateReconnectDelay(attempt: Int): Long {
        if (attempt <= 1) return config.baseReconnectDelayMs
        val delay = config.baseReconnectDelayMs * (1L shl (attempt - 1).coerceAtMost(10))
        return minOf(delay, config.maxReconnectDelayMs)
    }

    // ======================== 发布 ========================

    fun publish(topic: String, payload: String, qos: Int = 0, retained: Boolean = false) {
        // After a disconnect the client still exists, so with buffering enabled the library queues
        // the message; otherwise publish fails and only lastErrorMessage records it.
        val c = client ?: return
        try {
            val msg = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply {
                this.qos = qos.coerceIn(0, 2)
                isRetained = retained
            }
            // Runs before publishing; the library then drops the oldest buffered message or
            // throws, depending on bufferDeleteOldest.
            checkBufferAndNotify(c)
            c.publish(topic, msg)
        } catch (e: Exception) {
            lastErrorMessage = e.message
        }
    }

    /**
     * Same flow as publish, but the payload bytes are sent unchanged.
     */
    fun publishBytes(topic: String, payload: ByteArray, qos: Int = 0, retained: Boolean = false) {
        val c = client ?: return
        try {
            val msg = MqttMessage(payload).apply {
                this.qos = qos.coerceIn(0, 2)
                isRetained = retained
            }
            checkBufferAndNotify(c)
            c.publish(topic, msg)
        } catch (e: Exception) {
            lastErrorMessage = e.message
        }
    }

    private fun checkBufferAndNotify(c: MqttAsyncClient) {
        if (!config.bufferEnabled) return
        // Fires only while disconnected and once the buffered count has reached bufferSize.
        if (!c.isConnected && c.bufferedMessageCount >= config.bufferSize) {
            onBufferOverflowCallback?.run()
        }
    }

    // ======================== 订阅 ========================

    fun subscribe(topic: String, qos: Int = 0) {
        val c = client ?: return
        // Subscriptions made while disconnected are dropped rather than queued; with clean session
        // they must be renewed after each connect, for example from onConnected.
        if (!c.isConnected) return
        try {
            c.subscribe(topic, qos.coerceIn(0, 2))
        } catch (e: Exception) {
            lastErrorMessage = e.message
        }
    }

    fun subscribeBatch(topics: Array<String>, qosList: IntArray?) {
        val c = client ?: return
        if (!c.isConnected || topics.isEmpty()) return
        try {
            // Topics a, b, c with qosList [1, 5] give QoS [1, 2, 0]; a null or short list fills
            // the rest with 0.
            val qos = IntArray(topics.size) { i -> qosList?.getOrNull(i)?.coerceIn(0, 2) ?: 0 }
            c.subscribe(topics, qos)
        } catch (e: Exception) {
            lastErrorMessage = e.message
        }
    }

    fun unSubscribe(topic: String) {
        val c = client ?: return
        if (!c.isConnected) return
        try {
            c.unsubscribe(topic)
        } catch (e: Exception) {
            lastErrorMessage = e.message
        }
    }

    fun unSubscribe(topics: Array<String>) {
        val c = client ?: return
        if (!c.isConnected || topics.isEmpty()) return
        try {
            c.unsubscribe(topics)
        } catch (e: Exception) {
            lastErrorMessage = e.message
        }
    }

    // ======================== 连接管理 ========================

    @Synchronized
    fun connect() {
        // The synchronized lock plus the flag make a call during an active attempt a no-op.
        if (isConnected || isConnecting.get()) return
        isConnecting.set(true)
        // Cleared so lastError reflects only this attempt.
        lastErrorMessage = null

        try {
            val c = ensureClient()
            val options = buildConnectOptions()
            // The async path returns at once, and the outcome arrives on the library thread
            // through the listener.
            if (config.isAsyncConnect) {
                c.connect(options, null, object : IMqttActionListener {
                    override fun onFailure(token: IMqttToken?, exception: Throwable?) {
                        isConnecting.set(false)
                        lastErrorMessage = exception?.message
                        if (isAuthError(exception)) onAuthFailedCallback?.run()
                        // Failed connects schedule a retry whatever autoReconnect says, limited
                        // only by maxReconnectAttempts.
                        handleAutoReconnect()
                    }

                    override fun onSuccess(token: IMqttToken?) {
                        isConnecting.set(false)
                    }
                })
            } else {
                // Blocking path: the flag is only cleared once connect completes, and failures
                // arrive as MqttException below.
                c.connect(options).waitForCompletion()
                isConnecting.set(false)
            }
        } catch (e: MqttException) {
            // Catches failures from the blocking wait as well as immediate rejections on the async
            // path.
            isConnecting.set(false)
            lastErrorMessage = e.message
            if (isAuthError(e)) onAuthFailedCallback?.run()
            handleAutoReconnect()
        } catch (e: Exception) {
            // A malformed broker URL fails before any connect, so no retry is scheduled.
            isConnecting.set(false)
            lastErrorMessage = e.message
        }
    }

    /**
     * The client and its id are kept for the next connect. The returned token isn't awaited, and
     * an explicit disconnect does not raise connectionLost, so no retry follows.
     */
    @Synchronized
    fun disConnect() {
        try {
            client?.disconnect()
        } catch (e: Exception) {
            lastErrorMessage = e.message
        }
    }

    /**
     * Both steps ignore errors; dropping the client makes the next connect build a new one from
     * current config, discarding any in-memory buffer.
     */
    @Synchronized
    fun close() {
        try {
            client?.disconnect()
        } catch (_: Exception) {
        }
        try {
            client?.close()
        } catch (_: Exception) {
        }
        client = null
    }

    /**
     * Runs the two steps in order on the calling thread.
     */
    fun reconnectNow() {
        disConnect(); connect()
    }

    /**
     * Only MqttException with the bad-credentials or not-authorized reason code counts; any other
     * Throwable or null gives false.
     */
    private fun isAuthError(e: Throwable?): Boolean {
        val mqtt = e as? MqttException ?: return false
        return mqtt.reasonCode == MqttException.REASON_CODE_FAILED_AUTHENTICATION.toInt() ||
                mqtt.reasonCode == MqttException.REASON_CODE_NOT_AUTHORIZED.toInt()
    }

    // ======================== 状态 ========================

    val isConnected: Boolean get() = client?.isConnected == true
    /**
     * Before a client exists this reports the configured id, which may be blank rather than the
     * generated one.
     */
    val clientId: String get() = client?.clientId ?: config.clientId.ifBlank { "" }
    /**
     * Zero while no client exists.
     */
    val bufferedMessageCount: Int get() = client?.bufferedMessageCount ?: 0
    val lastError: String? get() = lastErrorMessage

    /**
     * Topic "a/b", payload "hi" and QoS 1 give {"topic":"a/b","payload":"hi","qos":1}; the three
     * fields are read separately, so a message arriving mid-read can mix values.
     */
    val lastMsg: String
        get() = """{"topic":${JSONObject.quote(lastMessageTopic ?: "")},"payload":${JSONObject.quote(lastMessagePayload ?: "")},"qos":$lastMessageQos}"""

    // ======================== 运行时配置 ========================

    fun setCleanSession(cleanSession: Boolean) {
        // Read by buildConnectOptions, so it applies at the next connect.
        config.isCleanSession = cleanSession
    }

    fun setAutoReconnect(autoReconnect: Boolean) {
        config.autoReconnect = autoReconnect
    }

    /**
     * Unlike the other setters, this one also updates an existing client immediately.
     */
    fun setBufferOptions(enabled: Boolean, size: Int, persist: Boolean, deleteOldest: Boolean) {
        config.bufferEnabled = enabled
        config.bufferSize = size
        config.bufferPersist = persist
        config.bufferDeleteOldest = deleteOldest
        applyBufferOptions(client)
    }

    /**
     * Takes effect at the next connect, when options are rebuilt.
     */
    fun setSslSocketFactory(factory: SSLSocketFactory?) {
        config.sslSocketFactory = factory
    }

    fun setHostnameVerifier(verifier: HostnameVerifier?) {
        config.hostnameVerifier = verifier
    }

    // ======================== 回调注册 ========================

    fun onConnected(cb: Runnable?) {
        // Each registration replaces the previous callback, and passing null removes it.
        onConnectedCallback = cb
    }

    fun onConnectLost(cb: Runnable?) {
        onConnectionLostCallback = cb
    }

    fun onMessage(cb: Runnable?) {
        onMessageArrivedCallback = cb
    }

    fun onSendComplete(cb: Runnable?) {
        onDeliveryCompleteCallback = cb
    }

    fun onReconnectAttempt(cb: Runnable?) {
        onReconnectAttemptCallback = cb
    }

    fun onReconnectFailed(cb: Runnable?) {
        onReconnectFailedCallback = cb
    }

    fun onAuthFailed(cb: Runnable?) {
        onAuthFailedCallback = cb
    }

    fun onBufferOverflow(cb: Runnable?) {
        onBufferOverflowCallback = cb
    }
}
