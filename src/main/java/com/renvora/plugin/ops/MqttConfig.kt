/*
 * Holds the settings for one MQTT connection: the endpoint, credentials, keep-alive, reconnect
 * delays, the offline message buffer, TLS, and the last-will message.
 */
package com.renvora.plugin.ops

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory

/**
 * Only host and port have no defaults, so they must be given when the object is built. The default
 * protocol already ends in "://", so it acts as a prefix rather than a bare scheme name. Every
 * property is a var, so a shared instance can change after it is handed out, and the generated
 * equals and hashCode follow its current values.
 */
data class MqttConfig(
    var protocol: String = "ws://",
    var host: String,
    var port: Int,

    // ----连接参数----
    var path: String? = null,
    var clientId: String = "",
    var username: String? = null,
    var password: String? = null,
    var keepAliveInterval: Int = 60,

    // ----重连参数----
    var maxReconnectAttempts: Int = -1,
    var baseReconnectDelayMs: Long = 1000L,
    var maxReconnectDelayMs: Long = 30000L,

    // ----其他配置----
    var isAsyncConnect: Boolean = true,// 是，异步连接；否，同步连接
    var isCleanSession: Boolean = true, // 清理会话，服务端删除客户端连接后再次连接时的cache数据，默认true：删除cache
    var autoReconnect: Boolean = true,

    // ----消息缓存----
    var bufferEnabled: Boolean = true,
    var bufferSize: Int = 100,
    var bufferPersist: Boolean = false,
    var bufferDeleteOldest: Boolean = true,

    // ----SSL配置----
    var sslSocketFactory: SSLSocketFactory? = null,
    var hostnameVerifier: HostnameVerifier? = null,

    // ----Will配置 - 客户端意外断开mqtt服务的消息----
    var willTopic: String? = null,
    var willPayload: String? = null,
    var willQos: Int = 1,
    var willRetained: Boolean = false
)
