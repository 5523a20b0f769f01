/*
 * Gives scripts one shared MQTT client through the INSTANCE singleton, with the client itself kept
 * in a static field. createClient turns its arguments into an MqttConfig and stores a new
 * MqttClientOps built from it, and each other public method forwards to that stored client.
 * createClient must run first. Until then, methods that go through requireClient throw
 * IllegalStateException, while the setters, callback registrations, disConnect, close,
 * getLastError and isConnected do nothing or return null or false. close also clears the field, so
 * createClient must run again before the client can be used.
 */
package com.renvora.plugin.ops;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * MQTT 业务 Ops。
 * 维护一份会话级 client,脚本可直接调用。
 */
public final class MqttOps {
    /**
     * The state lives in the static client field rather than in this instance, so every caller of
     * INSTANCE works on the same client.
     */
    public static final MqttOps INSTANCE = new MqttOps();
    private MqttOps() {}

    /**
     * Set by createClient and cleared by close; null means no client has been created or the last
     * one was closed.
     */
    private static MqttClientOps client;

    private static MqttClientOps requireClient() {
        // Reading the field once into a local keeps the null check and the returned value on the
        // same read, even if close clears the field between them.
        MqttClientOps c = client;
        if (c == null) throw new IllegalStateException("MQTT 客户端尚未创建，请先调用 MqttOps.createClient(...)");
        return c;
    }

    public void createClient(
            String protocol,      // 传输协议
            String host,          // 服务器地址
            int port,              // 端口号
            String username,      // 用户名
            String password,      // 密码
            String clientId,      // 客户端 ID
            String lastWill,      // 遗嘱消息
            int timeOut,           // 超时时间
            int intervalTime,      // 心跳间隔
            long reconnectDelay,   // 重连间隔
            long maxDelay,         // 最大重连延迟
            boolean autoReconnect, // 断线自动重连
            boolean cleanSession,  // 自动清除会话
            String bksPath,        // BKS keystore 路径(可选)
            String keyPass,        // keystore 密码(可选)
            int bufferSize,        // 离线缓冲区大小
            boolean bufferPersist  // 缓冲区持久化
    ) {
        // Empty username becomes null and null password becomes an empty string. Arguments are
        // positional, so their order must match the MqttConfig constructor; the fields that no
        // argument names keep MqttConfig's defaults, and timeOut, bksPath and keyPass have no field.
        MqttConfig config = new MqttConfig(
                protocol,
                host,
                port,
                null,
                clientId,
                username != null && !username.isEmpty() ? username : null,
                password != null ? password : "",
                intervalTime,
                -1,
                reconnectDelay,
                maxDelay,
                true,
                cleanSession,
                autoReconnect,
                true,
                bufferSize,
                bufferPersist,
                true,
                null,
                null,
                null,
                lastWill,
                1,
                false
        );
        // Replaces whatever client the field held before with the new one.
        client = new MqttClientOps(config);
    }

    public void connect() { requireClient().connect(); }

    public void publish(String topic, String payload, int qos, boolean retain) throws IOException, NoSuchAlgorithmException {
        // When the check returns false the method returns normally without publishing, so the
        // caller gets no error that tells the two outcomes apart.
        if (!LicenseOps.INSTANCE.ensureAdvancedAllowed$app_release("MqttOps.publish")) return;
        requireClient().publish(topic, payload, qos, retain);
    }
    public void subscribe(String topic, int qos) { requireClient().subscribe(topic, qos); }
    public void subscribeBatch(String[] topics, int[] qos) { requireClient().subscribeBatch(topics, qos); }
    public void unSubscribe(String topic) { requireClient().unSubscribe(topic); }
    public void unSubscribe(String[] topics) { requireClient().unSubscribe(topics); }
    public void reconnectNow() { requireClient().reconnectNow(); }
    /**
     * These setters quietly do nothing before createClient, so they only take effect when called
     * after it.
     */
    public void setAutoReconnect(boolean enabled) { if (client != null) client.setAutoReconnect(enabled); }
    public void setCleanSession(boolean cleanSession) { if (client != null) client.setCleanSession(cleanSession); }
    public void setSslSocketFactory(SSLSocketFactory factory) { if (client != null) client.setSslSocketFactory(factory); }
    public void setHostnameVerifier(HostnameVerifier verifier) { if (client != null) client.setHostnameVerifier(verifier); }

    /** 回调快捷注册：消息/连接/断线。 */
    public void onMessage(Runnable handler) { if (client != null) client.onMessage(handler); }
    /**
     * As with onMessage, a handler registered while no client exists is dropped without any error.
     */
    public void onConnected(Runnable handler) { if (client != null) client.onConnected(handler); }
    public void onConnectLost(Runnable handler) { if (client != null) client.onConnectLost(handler); }
    public void onSendComplete(Runnable handler) { if (client != null) client.onSendComplete(handler); }
    public void onReconnect(Runnable handler) { if (client != null) client.onReconnectAttempt(handler); }
    public void onReconnectFailed(Runnable handler) { if (client != null) client.onReconnectFailed(handler); }
    public void onAuthFailed(Runnable handler) { if (client != null) client.onAuthFailed(handler); }
    public void onBufferOverflow(Runnable handler) { if (client != null) client.onBufferOverflow(handler); }

    /** 缓冲区与运行态信息。 */
    public int getBufferedMessageCount() { return requireClient().getBufferedMessageCount(); }
    public int getReconnectCount() { return requireClient().getReconnectCount(); }
    /**
     * Unlike the getters around it, this returns null instead of throwing when no client exists,
     * so it can still be read after close.
     */
    public String getLastError() { return client != null ? client.getLastError() : null; }
    public String getLastMsg() { return requireClient().getLastMsg(); }
    public String getClientId() { return requireClient().getClientId(); }
    public String getBrokerUrl() { return requireClient().getBrokerUrl(); }
    /**
     * Reports false rather than throwing when no client exists.
     */
    public boolean isConnected() { return client != null && client.isConnected(); }
    public void disConnect() { if (client != null) client.disConnect(); }
    /**
     * The field is set to null even when there was no client, and after that the
     * requireClient-based calls throw until createClient runs again.
     */
    public void close() { if (client != null) client.close(); client = null; }
    public void setBufferOptions(boolean enabled, int size, boolean dropOldest, boolean persistEnabled) {
        if (client != null) client.setBufferOptions(enabled, size, persistEnabled, dropOldest);
    }

    /** 发布二进制消息
     * @param topic 主题
     * @param bytes 二进制内容
     * @param qos 服务质量
     * @param retain 保留标志
     */
    public void publish(String topic, byte[] bytes, int qos, boolean retain) {
        // Like the other requireClient callers, this throws IllegalStateException when no client
        // exists.
        requireClient().publishBytes(topic, bytes, qos, retain);
    }
}
