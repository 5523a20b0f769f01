/*
 * Sends mail over SMTP through JavaMail, using named configurations, and reports send and probe
 * outcomes as JSON strings with success, code, message and elapsedMs fields. configSmtp validates
 * the settings and stores them under a trimmed name. The sendMail overloads take either attachment
 * path JSON or Bitmaps, which are first written to temporary PNG files, and all funnel into
 * sendMailWithAttachments, which parses recipients, builds a MimeMessage, sends it and deletes the
 * temporary files. sendMailAsync runs that same send on a thread pool and tracks it in a task map
 * that getTaskStatus and cancelTask read. The config map, the task map and the last-result fields
 * are shared by every caller, and the last-result fields hold whichever call recorded last.
 */
package com.renvora.plugin.ops

import android.graphics.Bitmap
import com.renvora.plugin.UtilsMain
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLConnection
import java.net.UnknownHostException
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Address
import javax.mail.AuthenticationFailedException
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.PasswordAuthentication
import javax.mail.Provider
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object EmailOps {
    private const val CODE_SUCCESS = 0
    /**
     * Returned only by licenseRequiredResult when LicenseOps refuses the advanced interface; every
     * other failure code is in the 1001–1008 range.
     */
    private const val CODE_LICENSE_REQUIRED = -7
    private const val CODE_BAD_ARGUMENT = 1001
    private const val CODE_CONFIG_NOT_FOUND = 1002
    /**
     * Mapped from AttachmentNotFoundException, which is raised when a path in the attachment JSON
     * does not name an existing regular file.
     */
    private const val CODE_ATTACHMENT_NOT_FOUND = 1003
    private const val CODE_AUTH_FAILED = 1004
    private const val CODE_CONNECT_FAILED = 1005
    private const val CODE_SEND_FAILED = 1006
    private const val CODE_TIMEOUT = 1007
    private const val CODE_TASK_NOT_FOUND = 1008
    /**
     * Used when configSmtp receives a connection timeout of zero or less; 30000 below is the same
     * fallback for the read timeout.
     */
    private const val DEFAULT_CONNECT_TIMEOUT_MS = 15000
    private const val DEFAULT_READ_TIMEOUT_MS = 30000
    /**
     * Keyed by the trimmed configuration name; a concurrent map because async tasks read configs
     * on pool threads while callers may add or remove them.
     */
    private val configs = ConcurrentHashMap<String, SmtpConfig>()
    /**
     * Holds every async task by id from creation onward; the worker thread looks its task up here,
     * so the entry must exist before the task is submitted.
     */
    private val tasks = ConcurrentHashMap<String, MailTask>()
    /**
     * A cached pool creates threads as async sends arrive and reuses idle ones, so several queued
     * tasks can run at once.
     */
    private val executor = Executors.newCachedThreadPool()

    @Volatile
    var lastResult: String = resultJson(false, CODE_SEND_FAILED, "尚未执行邮件发送")
        private set

    @Volatile
    var lastErrorCode: Int = 0
        private set

    @Volatile
    var lastErrorMessage: String = ""
        private set

    fun hasConfig(configName: String): Boolean {
        // Names are trimmed on every lookup, so " main " and "main" refer to the same entry.
        return configs.containsKey(configName.trim())
    }

    fun removeConfig(configName: String): Boolean {
        return configs.remove(configName.trim()) != null
    }

    fun clearConfigs(): Boolean {
        configs.clear()
        return true
    }

    /**
     * Validates the settings in a fixed order and stops at the first failure, returning false and
     * filling lastErrorCode and lastErrorMessage with code 1001. For example, port 0 fails the
     * range check even when every other field is valid. On success it overwrites any config
     * already stored under the same trimmed name and clears the last error, but lastResult is left
     * unchanged.
     */
    fun configSmtp(
        configName: String,
        host: String,
        port: Int,
        username: String,
        password: String,
        fromEmail: String,
        fromName: String,
        security: String,
        enableAuth: Boolean,
        connectionTimeoutMs: Int,
        readTimeoutMs: Int
    ): Boolean {
        val name = configName.trim()
        val normalizedHost = host.trim()
        val normalizedFrom = fromEmail.trim()
        // Uppercasing with Locale.US lets "starttls" or "Ssl" pass the check below; a
        // locale-sensitive uppercase could turn an i into a different character and reject "ssl".
        val normalizedSecurity = security.trim().uppercase(Locale.US)

        if (name.isEmpty()) {
            return setError(CODE_BAD_ARGUMENT, "configName 不能为空")
        }
        if (normalizedHost.isEmpty()) {
            return setError(CODE_BAD_ARGUMENT, "host 不能为空")
        }
        if (port <= 0 || port > 65535) {
            return setError(CODE_BAD_ARGUMENT, "port 必须在 1 到 65535 之间")
        }
        if (!isValidEmail(normalizedFrom)) {
            return setError(CODE_BAD_ARGUMENT, "fromEmail 格式错误")
        }
        // The username is not trimmed, so a username of only spaces passes this check; the
        // password is never checked.
        if (enableAuth && username.isEmpty()) {
            return setError(CODE_BAD_ARGUMENT, "启用认证时 username 不能为空")
        }
        if (normalizedSecurity != "SSL" && normalizedSecurity != "STARTTLS" && normalizedSecurity != "NONE") {
            return setError(CODE_BAD_ARGUMENT, "security 仅支持 SSL、STARTTLS、NONE")
        }

        configs[name] = SmtpConfig(
            host = normalizedHost,
            port = port,
            username = username,
            password = password,
            fromEmail = normalizedFrom,
            fromName = fromName,
            security = normalizedSecurity,
            enableAuth = enableAuth,
            connectionTimeoutMs = if (connectionTimeoutMs > 0) connectionTimeoutMs else DEFAULT_CONNECT_TIMEOUT_MS,
            readTimeoutMs = if (readTimeoutMs > 0) readTimeoutMs else DEFAULT_READ_TIMEOUT_MS
        )
        clearError()
        return true
    }

    /**
     * Opens an SMTP connection with the stored settings and closes it without sending mail, so it
     * checks reachability, TLS and credentials. The result is recorded into lastResult, and a
     * thrown error is mapped to a code by errorToResult, for example 1004 for bad credentials or
     * 1007 for a socket timeout.
     */
    fun testSmtpLogin(configName: String): String {
        val startMs = System.currentTimeMillis()
        val result = runCatching {
            // runCatching is inline, so the return below exits testSmtpLogin directly with the
            // config-not-found result and skips the getOrElse branch.
            val config = configs[configName.trim()]
                ?: return recordResult(
                    resultJson(false, CODE_CONFIG_NOT_FOUND, "SMTP 配置不存在: $configName"),
                    "SMTP 登录探测失败"
                )

            val session = createSession(config)
            // Even in SSL mode the "smtp" protocol is used; mail.smtp.ssl.enable set by
            // buildProperties makes this transport open an SSL socket.
            val transport: Transport = session.getTransport("smtp")
            try {
                transport.connect(
                    config.host,
                    config.port,
                    if (config.enableAuth) config.username else null,
                    if (config.enableAuth) config.password else null
                )
                recordResult(
                    resultJson(true, CODE_SUCCESS, "success", elapsedMs = (System.currentTimeMillis() - startMs).toInt()),
                    "SMTP 登录探测失败"
                )
            } finally {
                // Close errors are swallowed so they cannot replace a successful or failed connect
                // result.
                runCatching { transport.close() }
            }
        }.getOrElse {
            recordResult(errorToResult(it, startMs), "SMTP 登录探测失败")
        }
        return result
    }

    /**
     * The plain address is passed as toJson, which parseAddresses accepts as a single bare string.
     * The call goes through the license-checked attachment-JSON path with no attachments.
     */
    fun sendTestMail(configName: String, toEmail: String): String {
        val subject = "xfxPlugin SMTP 测试邮件"
        val body = "这是一封来自 xfxPlugin 的 SMTP 测试邮件，发送时间戳: ${System.currentTimeMillis()}"
        return sendMail(configName, toEmail, subject, body, "[]")
    }

    /**
     * Plain-text or HTML send without cc, bcc, reply-to or attachments; the empty JSON arrays
     * parse to empty lists.
     */
    fun sendMail(configName: String, toJson: String, subject: String, text: String): String {
        return sendMail(configName, toJson, "[]", "[]", subject, text, "[]")
    }

    fun sendMail(
        configName: String,
        toJson: String,
        ccJson: String,
        bccJson: String,
        subject: String,
        text: String,
        replyToJson: String
    ): String {
        return sendMail(configName, toJson, ccJson, bccJson, subject, text, "[]", replyToJson)
    }

    fun sendMail(
        configName: String,
        toJson: String,
        subject: String,
        body: String,
        attachmentJson: String
    ): String {
        return sendMail(configName, toJson, "[]", "[]", subject, body, attachmentJson, "[]")
    }

    /**
     * Main JSON-attachment entry point; all string-only overloads and the async worker end here,
     * so every one of them goes through the license check.
     */
    fun sendMail(
        configName: String,
        toJson: String,
        ccJson: String,
        bccJson: String,
        subject: String,
        body: String,
        attachmentJson: String,
        replyToJson: String
    ): String {
        return sendMailWithAttachmentJson(
            configName,
            toJson,
            ccJson,
            bccJson,
            subject,
            body,
            attachmentJson,
            replyToJson,
            checkLicense = true
        )
    }

    /**
     * A null bitmap is accepted here but fails later in bitmapAttachmentsToTempFiles with code
     * 1001, "bitmap at index 0 is null".
     */
    fun sendMail(
        configName: String,
        toJson: String,
        subject: String,
        body: String,
        bitmap: Bitmap?
    ): String {
        return sendMail(configName, toJson, "[]", "[]", subject, body, bitmap, "[]")
    }

    /**
     * Wraps the single bitmap in a one-element array, so it gets the default name img_1.png.
     */
    fun sendMail(
        configName: String,
        toJson: String,
        ccJson: String,
        bccJson: String,
        subject: String,
        body: String,
        bitmap: Bitmap?,
        replyToJson: String
    ): String {
        return sendMailWithBitmapAttachments(
            configName,
            toJson,
            ccJson,
            bccJson,
            subject,
            body,
            arrayOf<Bitmap?>(bitmap),
            replyToJson
        )
    }

    /**
     * Each bitmap is named by its position, for example the third becomes img_3.png.
     */
    fun sendMail(
        configName: String,
        toJson: String,
        subject: String,
        body: String,
        attachmentBitmaps: Array<Bitmap>
    ): String {
        return sendMail(configName, toJson, "[]", "[]", subject, body, attachmentBitmaps, "[]")
    }

    fun sendMail(
        configName: String,
        toJson: String,
        ccJson: String,
        bccJson: String,
        subject: String,
        body: String,
        attachmentBitmaps: Array<Bitmap>,
        replyToJson: String
    ): String {
        return sendMailWithBitmapAttachments(
            configName,
            toJson,
            ccJson,
            bccJson,
            subject,
            body,
            attachmentBitmaps,
            replyToJson
        )
    }

    fun sendMail(
        configName: String,
        toJson: String,
        subject: String,
        body: String,
        attachmentItems: Array<Any>
    ): String {
        return sendMail(configName, toJson, "[]", "[]", subject, body, attachmentItems, "[]")
    }

    /**
     * Accepts a mix of Bitmap, Map and JSONObject items so callers can pass a custom name per
     * image; see parseBitmapAttachmentItems for the accepted keys.
     */
    fun sendMail(
        configName: String,
        toJson: String,
        ccJson: String,
        bccJson: String,
        subject: String,
        body: String,
        attachmentItems: Array<Any>,
        replyToJson: String
    ): String {
        // The license is checked before parsing, so a caller without a license gets code -7 rather
        // than a parse error; the bitmap path below checks it again.
        if (!LicenseOps.ensureAdvancedAllowed("EmailOps.sendMail")) {
            return licenseRequiredResult()
        }
        // A parse failure returns directly from sendMail with its mapped code, for example 1001
        // for an element of an unsupported type.
        val items = runCatching { parseBitmapAttachmentItems(attachmentItems) }
            .getOrElse { return recordResult(errorToResult(it, System.currentTimeMillis()), "发送失败") }
        return sendMailWithBitmapAttachments(
            configName,
            toJson,
            ccJson,
            bccJson,
            subject,
            body,
            items,
            replyToJson
        )
    }

    /**
     * Creates a background send and returns at once with status pending; poll with getTaskStatus
     * using the returned taskId.
     */
    fun sendMailAsync(
        configName: String,
        taskId: String,
        toJson: String,
        subject: String,
        body: String,
        attachmentJson: String
    ): String {
        return sendMailAsync(configName, taskId, toJson, "[]", "[]", subject, body, attachmentJson, "[]")
    }

    fun sendMailAsync(
        configName: String,
        taskId: String,
        toJson: String,
        ccJson: String,
        bccJson: String,
        subject: String,
        body: String,
        attachmentJson: String,
        replyToJson: String
    ): String {
        // A blank taskId gets a random UUID, so callers may omit it and read the id from the
        // returned JSON.
        val normalizedTaskId = taskId.trim().ifEmpty { UUID.randomUUID().toString() }
        // Ids are never reused while an entry exists; the duplicate result carries the taskId and
        // also sets the last error, but it does not pass through recordResult.
        if (tasks.containsKey(normalizedTaskId)) {
            val result = resultJson(
                false,
                CODE_BAD_ARGUMENT,
                "taskId 已存在: $normalizedTaskId",
                taskId = normalizedTaskId
            )
            setError(CODE_BAD_ARGUMENT, "taskId 已存在: $normalizedTaskId")
            return result
        }

        val task = MailTask(
            taskId = normalizedTaskId,
            future = null,
            status = "pending",
            result = resultJson(false, CODE_SEND_FAILED, "任务等待执行", taskId = normalizedTaskId, status = "pending"),
            errorCode = 0,
            errorMessage = "",
            createdAtMs = System.currentTimeMillis()
        )
        // Stored before submit so the worker's lookup below finds it; future is assigned only
        // after submit returns, which is why readers treat it as nullable.
        tasks[normalizedTaskId] = task
        task.future = executor.submit {
            // If the entry is no longer in the map by the time the worker runs, the task quits
            // without sending.
            val current = tasks[normalizedTaskId] ?: return@submit
            current.status = "running"
            current.result = resultJson(
                false,
                CODE_SEND_FAILED,
                "任务执行中",
                taskId = normalizedTaskId,
                status = "running"
            )
            // The synchronous sendMail also writes lastResult and the last error fields, so async
            // sends update them too when they finish.
            val sendResult = sendMail(configName, toJson, ccJson, bccJson, subject, body, attachmentJson, replyToJson)
            val resultObj = JSONObject(sendResult)
            val success = resultObj.optBoolean("success")
            current.result = addTaskFields(sendResult, normalizedTaskId, if (success) "success" else "failed")
            current.status = if (success) "success" else "failed"
            // The task keeps its own copy of code and message, taken from the send result, so it
            // does not depend on the shared last-error fields that other calls overwrite.
            current.errorCode = resultObj.optInt("code", CODE_SEND_FAILED)
            current.errorMessage = resultObj.optString("message", "")
        }
        return resultJson(true, CODE_SUCCESS, "task created", taskId = normalizedTaskId, status = "pending")
    }

    /**
     * Returns the task's current result JSON with taskId, status and createdAtMs added; an unknown
     * id yields code 1008 with status "missing".
     */
    fun getTaskStatus(taskId: String): String {
        val normalizedTaskId = taskId.trim()
        val task = tasks[normalizedTaskId]
            ?: return resultJson(
                false,
                CODE_TASK_NOT_FOUND,
                "任务不存在: $normalizedTaskId",
                taskId = normalizedTaskId,
                status = "missing"
            )
        // Cancellation done through the future directly is noticed here and turned into the
        // cancelled status the first time the task is polled.
        if (task.future?.isCancelled == true && task.status != "cancelled") {
            task.status = "cancelled"
            task.result = resultJson(false, CODE_SEND_FAILED, "任务已取消", taskId = normalizedTaskId, status = "cancelled")
        }
        return addTaskFields(task.result, normalizedTaskId, task.status, task.createdAtMs)
    }

    /**
     * Returns false for unknown ids, for tasks that have already finished or been cancelled, when
     * the future is not assigned yet, and when Future.cancel refuses. cancel(true) also interrupts
     * a send that is running.
     */
    fun cancelTask(taskId: String): Boolean {
        val normalizedTaskId = taskId.trim()
        val task = tasks[normalizedTaskId] ?: return false
        if (task.status == "success" || task.status == "failed" || task.status == "cancelled") {
            return false
        }
        val cancelled = task.future?.cancel(true) == true
        if (cancelled) {
            task.status = "cancelled"
            task.result = resultJson(
                false,
                CODE_SEND_FAILED,
                "任务已取消",
                taskId = task.taskId,
                status = "cancelled"
            )
        }
        return cancelled
    }

    /**
     * Checks an address JSON without sending, returning count and the parsed email/name pairs.
     * Unlike the send paths it does not touch lastResult or the last error fields. Empty input is
     * allowed and gives count 0.
     */
    fun validateAddresses(addressJson: String): String {
        val result = runCatching {
            val addresses = parseAddresses(addressJson, required = false)
            val resultObj = JSONObject(resultJson(true, CODE_SUCCESS, "success"))
                .put("count", addresses.size)
            val array = JSONArray()
            addresses.forEach { address ->
                array.put(JSONObject().put("email", address.email).put("name", address.name))
            }
            resultObj.put("addresses", array).toString()
        }.getOrElse {
            errorToResult(it, System.currentTimeMillis())
        }
        return result
    }

    /**
     * Parses the attachment JSON and sends it; a parse failure, such as a missing file (1003) or
     * malformed JSON (1001), is recorded and returned without contacting the server.
     */
    private fun sendMailWithAttachmentJson(
        configName: String,
        toJson: String,
        ccJson: String,
        bccJson: String,
        subject: String,
        body: String,
        attachmentJson: String,
        replyToJson: String,
        checkLicense: Boolean
    ): String {
        if (checkLicense && !LicenseOps.ensureAdvancedAllowed("EmailOps.sendMail")) {
            return licenseRequiredResult()
        }
        return runCatching {
            parseAttachments(attachmentJson)
        }.map { attachments ->
            sendMailWithAttachments(
                configName,
                toJson,
                ccJson,
                bccJson,
                subject,
                body,
                attachments,
                replyToJson
            )
        }.getOrElse {
            recordResult(errorToResult(it, System.currentTimeMillis()), "发送失败")
        }
    }

    /**
     * Gives each bitmap its positional default name before handing the list to the list-based
     * overload.
     */
    private fun sendMailWithBitmapAttachments(
        configName: String,
        toJson: String,
        ccJson: String,
        bccJson: String,
        subject: String,
        body: String,
        attachmentBitmaps: Array<out Bitmap?>,
        replyToJson: String
    ): String {
        val items = attachmentBitmaps.mapIndexed { index, bitmap ->
            BitmapAttachmentInput(bitmap = bitmap, name = defaultImageAttachmentName(index))
        }
        return sendMailWithBitmapAttachments(configName, toJson, ccJson, bccJson, subject, body, items, replyToJson)
    }

    /**
     * Writes the bitmaps to temporary PNG files and sends them. If writing fails,
     * bitmapAttachmentsToTempFiles has already deleted the files it wrote; if the send runs,
     * sendMailWithAttachments deletes them afterwards.
     */
    private fun sendMailWithBitmapAttachments(
        configName: String,
        toJson: String,
        ccJson: String,
        bccJson: String,
        subject: String,
        body: String,
        attachments: List<BitmapAttachmentInput>,
        replyToJson: String
    ): String {
        if (!LicenseOps.ensureAdvancedAllowed("EmailOps.sendMail")) {
            return licenseRequiredResult()
        }
        return runCatching {
            bitmapAttachmentsToTempFiles(attachments)
        }.map { tempAttachments ->
            sendMailWithAttachments(
                configName,
                toJson,
                ccJson,
                bccJson,
                subject,
                body,
                tempAttachments,
                replyToJson
            )
        }.getOrElse {
            recordResult(errorToResult(it, System.currentTimeMillis()), "发送失败")
        }
    }

    /**
     * Shared final step for every send. It resolves the config and the recipient lists, sends,
     * then deletes temporary attachments in finally. Early returns from inside runCatching leave
     * the function directly with their own recorded result, but finally still runs the cleanup.
     * Every other outcome, success or mapped error, is recorded by the let at the end.
     */
    private fun sendMailWithAttachments(
        configName: String,
        toJson: String,
        ccJson: String,
        bccJson: String,
        subject: String,
        body: String,
        attachments: List<MailAttachment>,
        replyToJson: String
    ): String {
        val startMs = System.currentTimeMillis()
        return try {
            runCatching {
                val config = configs[configName.trim()]
                    ?: return recordResult(
                        resultJson(false, CODE_CONFIG_NOT_FOUND, "SMTP 配置不存在: $configName"),
                        "发送失败"
                    )
                // The to list is parsed with required = true, so an empty or blank toJson throws
                // IllegalArgumentException here and becomes code 1001 through errorToResult.
                val to = parseAddresses(toJson, required = true)
                val cc = parseAddresses(ccJson, required = false)
                val bcc = parseAddresses(bccJson, required = false)
                val replyTo = parseAddresses(replyToJson, required = false)

                if (to.isEmpty()) {
                    return recordResult(resultJson(false, CODE_BAD_ARGUMENT, "toJson 至少需要一个收件人"), "发送失败")
                }

                sendInternal(config, to, cc, bcc, subject, body, attachments, replyTo, startMs)
            }.getOrElse {
                // Thrown errors from parsing or sending are mapped to a code, and elapsed time is
                // measured from the start of this call.
                errorToResult(it, startMs)
            }
        } finally {
            // Temporary bitmap files are removed whatever the outcome
            cleanupTempAttachments(attachments)
        }
            .let { result -> recordResult(result, "发送失败") }
    }

    /**
     * Builds a MimeMessage from already validated parts and sends it synchronously on the caller's
     * thread. A body without attachments is set directly with a UTF-8 content type; with
     * attachments it becomes a multipart. Whether the type is html or plain comes from
     * RegexOps.isHtml.
     */
    private fun sendInternal(
        config: SmtpConfig,
        to: List<MailAddress>,
        cc: List<MailAddress>,
        bcc: List<MailAddress>,
        subject: String,
        text: String,
        attachments: List<MailAttachment>,
        replyTo: List<MailAddress>,
        startMs: Long
    ): String {
        val html = RegexOps.isHtml(text)
        val session = createSession(config)
        val message = MimeMessage(session)
        // With an empty fromName a bare address is used; otherwise the display name is encoded as
        // UTF-8.
        message.setFrom(config.fromEmail.toInternetAddress(config.fromName))
        message.setRecipients(Message.RecipientType.TO, to.toInternetAddresses())
        // Cc, bcc and reply-to headers are set only when their lists are non-empty, so empty lists
        // add no empty headers.
        if (cc.isNotEmpty()) {
            message.setRecipients(Message.RecipientType.CC, cc.toInternetAddresses())
        }
        if (bcc.isNotEmpty()) {
            message.setRecipients(Message.RecipientType.BCC, bcc.toInternetAddresses())
        }
        if (replyTo.isNotEmpty()) {
            message.replyTo = replyTo.toInternetAddresses()
        }
        message.setSubject(subject)

        if (attachments.isEmpty()) {
            message.setContent(text, if (html) "text/html; charset=UTF-8" else "text/plain; charset=UTF-8")
        } else {
            message.setContent(buildMultipart(text, html, attachments))
        }

        // Transport.send uses the message's session, including its authenticator and timeouts, and
        // throws MessagingException on failure, which errorToResult maps to a code.
        Transport.send(message)
        // The Message-ID is read after send because saving the message during send is what assigns
        // it; a null id becomes "", and resultJson then leaves the messageId field out.
        return resultJson(
            true,
            CODE_SUCCESS,
            "success",
            messageId = message.messageID ?: "",
            elapsedMs = (System.currentTimeMillis() - startMs).toInt()
        )
    }

    /**
     * A new Session per call, built from this config's properties rather than a shared default
     * session, so different configs never share settings. The authenticator is attached only when
     * auth is on, and it returns the stored username and password.
     */
    private fun createSession(config: SmtpConfig): Session {
        val properties = buildProperties(config)
        val authenticator = if (config.enableAuth) {
            object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication {
                    return PasswordAuthentication(config.username, config.password)
                }
            }
        } else {
            null
        }
        val session = Session.getInstance(properties, authenticator)
        // Turning debug off keeps protocol traces, which can include login exchanges, out of the
        // output.
        session.debug = false
        ensureSmtpProviders(session)
        return session
    }

    private fun ensureSmtpProviders(session: Session) {
        ensureProvider(session, "smtp", "com.sun.mail.smtp.SMTPTransport")
        ensureProvider(session, "smtps", "com.sun.mail.smtp.SMTPSSLTransport")
    }

    // Registers the transport explicitly when the session cannot resolve it
    private fun ensureProvider(session: Session, protocol: String, className: String) {
        // getProvider throws when no provider is known for the protocol; runCatching turns that
        // into null so the provider is added instead.
        val existing = runCatching {
            session.getProvider(protocol)
        }.getOrNull()
        if (existing == null) {
            session.addProvider(
                Provider(
                    Provider.Type.TRANSPORT,
                    protocol,
                    className,
                    "xfxPlugin",
                    null
                )
            )
        }
    }

    /**
     * All values are put as strings because Properties.getProperty returns null for non-String
     * values, which would make JavaMail ignore them. The write timeout reuses the read timeout. A
     * security value other than SSL or STARTTLS, in practice NONE, disables both SSL and STARTTLS.
     */
    private fun buildProperties(config: SmtpConfig): Properties {
        return Properties().apply {
            put("mail.smtp.host", config.host)
            put("mail.smtp.port", config.port.toString())
            put("mail.smtp.auth", config.enableAuth.toString())
            put("mail.smtp.connectiontimeout", config.connectionTimeoutMs.toString())
            put("mail.smtp.timeout", config.readTimeoutMs.toString())
            put("mail.smtp.writetimeout", config.readTimeoutMs.toString())
            put("mail.mime.charset", "UTF-8")
            when (config.security) {
                "SSL" -> {
                    put("mail.smtp.ssl.enable", "true")
                    // A fallback of false means a failed SSL handshake raises an error instead of
                    // retrying over an unencrypted socket.
                    put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
                    put("mail.smtp.socketFactory.fallback", "false")
                    put("mail.smtp.socketFactory.port", config.port.toString())
                }
                "STARTTLS" -> {
                    // Required, so a server that does not offer STARTTLS fails the connect instead
                    // of getting the login in plain text.
                    put("mail.smtp.starttls.enable", "true")
                    put("mail.smtp.starttls.required", "true")
                }
                else -> {
                    put("mail.smtp.ssl.enable", "false")
                    put("mail.smtp.starttls.enable", "false")
                }
            }
        }
    }

    /**
     * The body is always the first part, followed by one part per attachment in list order. Each
     * file is read through a FileDataSource at send time, so the file must still exist when
     * Transport.send runs.
     */
    private fun buildMultipart(text: String, html: Boolean, attachments: List<MailAttachment>): Multipart {
        val multipart = MimeMultipart()
        val body = MimeBodyPart()
        body.setContent(text, if (html) "text/html; charset=UTF-8" else "text/plain; charset=UTF-8")
        multipart.addBodyPart(body)

        attachments.forEach { attachment ->
            val part = MimeBodyPart()
            val source = FileDataSource(attachment.path)
            part.dataHandler = DataHandler(source)
            part.fileName = attachment.name
            if (attachment.mime.isNotEmpty()) {
                // A non-empty mime overrides the Content-Type; when it is empty the data handler
                // supplies the type.
                part.setHeader("Content-Type", attachment.mime)
            }
            multipart.addBodyPart(part)
        }
        return multipart
    }

    /**
     * Callers with no start time pass the current time, so elapsedMs is about 0 for failures that
     * happen before any network work.
     */
    private fun errorToResult(error: Throwable, startMs: Long): String {
        val code = errorCode(error)
        return resultJson(false, code, describeError(error), elapsedMs = (System.currentTimeMillis() - startMs).toInt())
    }

    /**
     * Code -7 is recorded into lastResult and the last error, so it reads like any other failed
     * send.
     */
    private fun licenseRequiredResult(): String {
        return recordResult(
            resultJson(false, CODE_LICENSE_REQUIRED, "高级接口需要有效授权"),
            "高级接口需要有效授权"
        )
    }

    // Joins at most four links of the cause chain
    private fun describeError(error: Throwable): String {
        // Each link is the class's simple name plus its message when there is one, for example
        // "MessagingException: Could not connect <- ConnectException: refused".
        return generateSequence(error) { it.cause }
            .take(4)
            .map { item ->
                val message = item.message.orEmpty()
                if (message.isEmpty()) item.javaClass.simpleName else "${item.javaClass.simpleName}: $message"
            }
            .joinToString(" <- ")
    }

    /**
     * The order of the branches matters. AttachmentNotFoundException extends
     * IllegalArgumentException, so it must be tested first or it would become 1001. Auth failures
     * are matched anywhere in a MessagingException's cause chain before the timeout and connect
     * checks, which also walk the chain.
     */
    private fun errorCode(error: Throwable): Int {
        return when {
            error is AttachmentNotFoundException -> CODE_ATTACHMENT_NOT_FOUND
            error is IllegalArgumentException || error is JSONException -> CODE_BAD_ARGUMENT
            error is AuthenticationFailedException ||
                (error is MessagingException && findCause(error, AuthenticationFailedException::class.java) != null) -> CODE_AUTH_FAILED
            findCause(error, SocketTimeoutException::class.java) != null -> CODE_TIMEOUT
            findCause(error, UnknownHostException::class.java) != null ||
                findCause(error, ConnectException::class.java) != null -> CODE_CONNECT_FAILED
            else -> CODE_SEND_FAILED
        }
    }

    /**
     * Walks the cause chain starting with the error itself and returns the first link of the
     * requested type, or null when none matches.
     */
    private fun <T : Throwable> findCause(error: Throwable, type: Class<T>): T? {
        var current: Throwable? = error
        while (current != null) {
            if (type.isInstance(current)) {
                return type.cast(current)
            }
            current = current.cause
        }
        return null
    }

    private fun parseAddresses(addressJson: String, required: Boolean): List<MailAddress> {
        val trimmed = addressJson.trim()
        if (trimmed.isEmpty()) {
            return if (required) {
                throw IllegalArgumentException("地址 JSON 不能为空")
            } else {
                emptyList()
            }
        }

        val addresses = when {
            trimmed.startsWith("[") -> {
                val array = JSONArray(trimmed)
                (0 until array.length()).map { index ->
                    parseAddressItem(array.get(index))
                }
            }
            trimmed.startsWith("{") -> mutableListOf(parseAddressItem(JSONObject(trimmed)))
            else -> mutableListOf(parseAddressItem(unquoteJsonString(trimmed)))
        }

        addresses.forEach { address ->
            if (!isValidEmail(address.email)) {
                throw IllegalArgumentException("邮箱地址格式错误: ${address.email}")
            }
        }
        // Only an empty array can reach this point empty, for example toJson "[]" with required =
        // true.
        if (required && addresses.isEmpty()) {
            throw IllegalArgumentException("地址 JSON 至少需要一个邮箱")
        }
        return addresses
    }

    /**
     * Only the email is trimmed; the display name is kept exactly as given. An object without an
     * email key gives an empty email, which the validity check then rejects.
     */
    private fun parseAddressItem(item: Any?): MailAddress {
        return when (item) {
            is String -> MailAddress(email = item.trim(), name = "")
            is JSONObject -> MailAddress(
                email = item.optString("email").trim(),
                name = item.optString("name")
            )
            else -> throw IllegalArgumentException("地址元素必须是字符串或对象")
        }
    }

    /**
     * Accepts the same shapes as parseAddresses, with "path", "name" and "mime" keys in object
     * form. Every path must be an existing regular file, so a directory or missing path throws
     * AttachmentNotFoundException (code 1003) before any connection is made.
     */
    private fun parseAttachments(attachmentJson: String): List<MailAttachment> {
        val trimmed = attachmentJson.trim()
        if (trimmed.isEmpty()) {
            return emptyList()
        }

        val attachments = when {
            trimmed == "[]" -> emptyList()
            trimmed.startsWith("[") -> {
                val array = JSONArray(trimmed)
                (0 until array.length()).map { index ->
                    parseAttachmentItem(array.get(index))
                }
            }
            trimmed.startsWith("{") -> mutableListOf(parseAttachmentItem(JSONObject(trimmed)))
            else -> mutableListOf(parseAttachmentItem(unquoteJsonString(trimmed)))
        }

        attachments.forEach { attachment ->
            val file = File(attachment.path)
            if (!file.exists() || !file.isFile) {
                throw AttachmentNotFoundException("附件不存在: ${attachment.path}")
            }
        }
        return attachments
    }

    /**
     * Writes each bitmap to a uniquely named PNG in the app cache directory and marks it
     * deleteAfterSend so sendMailWithAttachments removes it. The timestamp plus random UUID in the
     * file name keeps concurrent sends from overwriting each other's files. An empty list, a null
     * bitmap or a recycled bitmap fails with code 1001.
     */
    private fun bitmapAttachmentsToTempFiles(attachments: List<BitmapAttachmentInput>): List<MailAttachment> {
        if (attachments.isEmpty()) {
            throw IllegalArgumentException("图片附件数组不能为空")
        }
        val dir = File(UtilsMain.requireContext().cacheDir, "email_bitmap_attachments")
        if (!dir.exists() && !dir.mkdirs()) {
            throw IllegalStateException("无法创建图片附件缓存目录: ${dir.absolutePath}")
        }

        // Files already written are deleted when a later item fails.
        val written = mutableListOf<File>()
        return try {
            attachments.mapIndexed { index, item ->
                val bitmap = item.bitmap ?: throw IllegalArgumentException("图片附件不能为空: index=$index")
                if (bitmap.isRecycled) {
                    throw IllegalArgumentException("图片附件已回收: index=$index")
                }
                val file = File(dir, "email_img_${System.currentTimeMillis()}_${UUID.randomUUID()}.png")
                // The file is recorded before it is written, so a file left half written by a
                // failed compress is also deleted.
                written += file
                FileOutputStream(file).use { output ->
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        throw IllegalArgumentException("图片附件压缩失败: index=$index")
                    }
                }
                MailAttachment(
                    path = file.absolutePath,
                    name = normalizeImageAttachmentName(item.name, index),
                    mime = "image/png",
                    deleteAfterSend = true
                )
            }
        } catch (e: Exception) {
            // Removes the earlier files of this batch before rethrowing, so a failed batch leaves
            // no temporary images behind.
            written.forEach { it.delete() }
            throw e
        }
    }

    /**
     * A Bitmap item gets its positional default name. A Map item reads its image from "img",
     * falling back to "bitmap", and its name from "name". A JSONObject item reads only "img" and
     * "name". A missing image is not rejected here; it fails later, in
     * bitmapAttachmentsToTempFiles.
     */
    private fun parseBitmapAttachmentItems(items: Array<Any>): List<BitmapAttachmentInput> {
        if (items.isEmpty()) {
            throw IllegalArgumentException("图片附件数组不能为空")
        }
        return items.mapIndexed { index, item ->
            when (item) {
                is Bitmap -> BitmapAttachmentInput(
                    bitmap = item,
                    name = defaultImageAttachmentName(index)
                )
                is Map<*, *> -> {
                    val bitmap = (item["img"] ?: item["bitmap"]) as? Bitmap
                    val name = item["name"]?.toString()
                    BitmapAttachmentInput(bitmap, normalizeImageAttachmentName(name, index))
                }
                is JSONObject -> {
                    val bitmap = item.opt("img") as? Bitmap
                    BitmapAttachmentInput(bitmap, normalizeImageAttachmentName(item.optString("name"), index))
                }
                else -> throw IllegalArgumentException("图片附件元素必须是 Bitmap 或包含 img/name 的对象: index=$index")
            }
        }
    }

    /**
     * Blank names fall back to the positional default, and ".png" is appended when missing, so
     * "photo" becomes "photo.png", "a.PNG" stays as it is, and a blank name at index 2 becomes
     * "img_3.png".
     */
    private fun normalizeImageAttachmentName(name: String?, index: Int): String {
        var normalized = name.orEmpty().trim()
        if (normalized.isEmpty()) {
            normalized = defaultImageAttachmentName(index)
        }
        if (!normalized.endsWith(".png", ignoreCase = true)) {
            normalized += ".png"
        }
        return normalized
    }

    private fun defaultImageAttachmentName(index: Int): String {
        return "img_${index + 1}.png"
    }

    /**
     * Only files created from bitmaps are deleted; attachments given by path are never touched.
     * Delete errors are ignored so cleanup cannot replace the send result.
     */
    private fun cleanupTempAttachments(attachments: List<MailAttachment>) {
        attachments.filter { it.deleteAfterSend }.forEach { attachment ->
            runCatching { File(attachment.path).delete() }
        }
    }

    private fun parseAttachmentItem(item: Any?): MailAttachment {
        val path = when (item) {
            is String -> item.trim()
            is JSONObject -> item.optString("path").trim()
            else -> throw IllegalArgumentException("附件元素必须是字符串或对象")
        }
        if (path.isEmpty()) {
            throw IllegalArgumentException("附件路径不能为空")
        }

        val file = File(path)
        // An object with an empty or missing "name" falls back to the file's own name, for example
        // "/sdcard/a/report.pdf" gives "report.pdf".
        val name = if (item is JSONObject) item.optString("name", file.name).ifEmpty { file.name } else file.name
        val mime = if (item is JSONObject) {
            // The mime is guessed from the chosen attachment name, not from the path, when it is
            // absent or empty.
            item.optString("mime", guessMimeType(name)).ifEmpty { guessMimeType(name) }
        } else {
            guessMimeType(name)
        }
        return MailAttachment(path = path, name = name, mime = mime)
    }

    private fun guessMimeType(name: String): String {
        // guessContentTypeFromName returns null for unknown extensions, and that becomes "", which
        // buildMultipart treats as no Content-Type override.
        return URLConnection.guessContentTypeFromName(name).orEmpty()
    }

    private fun unquoteJsonString(value: String): String {
        return if (value.length >= 2 && value.first() == '"' && value.last() == '"') {
            value.substring(1, value.length - 1)
        } else {
            value
        }
    }

    private fun isValidEmail(email: String): Boolean {
        return runCatching {
            // Strict parsing plus validate rejects malformed addresses by throwing, and
            // runCatching turns that into false. The "@" check also rejects a local-only name that
            // the parser would accept.
            InternetAddress(email, true).validate()
            email.contains("@")
        }.getOrDefault(false)
    }

    private fun String.toInternetAddress(name: String): InternetAddress {
        return if (name.isEmpty()) {
            InternetAddress(this)
        } else {
            InternetAddress(this, name, "UTF-8")
        }
    }

    /**
     * Returns Array<Address?> because that is the parameter type that setRecipients and replyTo
     * expect.
     */
    private fun List<MailAddress>.toInternetAddresses(): Array<Address?> {
        return map { address ->
            address.email.toInternetAddress(address.name)
        }.toTypedArray()
    }

    /**
     * Always returns false so Boolean methods can end with return setError(...); it fills the
     * last-error fields and lastResult together.
     */
    private fun setError(code: Int, message: String): Boolean {
        lastErrorCode = code
        lastErrorMessage = message
        lastResult = resultJson(false, code, message)
        return false
    }

    /**
     * Sets lastResult to the given JSON. On success it clears the error fields; otherwise it
     * copies the result's code, defaulting to 1006, and its message, defaulting to
     * fallbackMessage, into them.
     */
    private fun recordResult(result: String, fallbackMessage: String): String {
        lastResult = result
        val obj = JSONObject(result)
        if (obj.optBoolean("success")) {
            clearError()
        } else {
            lastErrorCode = obj.optInt("code", CODE_SEND_FAILED)
            lastErrorMessage = obj.optString("message", fallbackMessage)
        }
        return result
    }

    private fun clearError() {
        lastErrorCode = 0
        lastErrorMessage = ""
    }

    /**
     * elapsedMs is always present, while messageId, taskId and status appear only when non-empty,
     * for example
     * {"success":true,"code":0,"message":"success","messageId":"<id>","elapsedMs":120}.
     */
    private fun resultJson(
        success: Boolean,
        code: Int,
        message: String,
        messageId: String = "",
        elapsedMs: Int = 0,
        taskId: String = "",
        status: String = ""
    ): String {
        val obj = JSONObject()
            .put("success", success)
            .put("code", code)
            .put("message", message)
        if (messageId.isNotEmpty()) {
            obj.put("messageId", messageId)
        }
        obj.put("elapsedMs", elapsedMs)
        if (taskId.isNotEmpty()) {
            obj.put("taskId", taskId)
        }
        if (status.isNotEmpty()) {
            obj.put("status", status)
        }
        return obj.toString()
    }

    /**
     * Overwrites any taskId and status already in the result. createdAtMs is added only when
     * positive, which is the case for getTaskStatus calls and not for the worker's own update.
     */
    private fun addTaskFields(result: String, taskId: String, status: String, createdAtMs: Long = 0L): String {
        val obj = JSONObject(result)
            .put("taskId", taskId)
            .put("status", status)
        if (createdAtMs > 0L) {
            obj.put("createdAtMs", createdAtMs)
        }
        return obj.toString()
    }

    /**
     * Values stored here are already trimmed and checked by configSmtp; security is one of SSL,
     * STARTTLS or NONE, and both timeouts are positive.
     */
    data class SmtpConfig(
        val host: String,
        val port: Int,
        val username: String,
        val password: String,
        val fromEmail: String,
        val fromName: String,
        val security: String,
        val enableAuth: Boolean,
        val connectionTimeoutMs: Int,
        val readTimeoutMs: Int
    )

    data class MailAddress(
        val email: String,
        val name: String
    )

    /**
     * deleteAfterSend is true only for the temporary PNG files made from bitmaps.
     */
    data class MailAttachment(
        val path: String,
        val name: String,
        val mime: String,
        val deleteAfterSend: Boolean = false
    )

    data class BitmapAttachmentInput(
        val bitmap: Bitmap?,
        val name: String
    )

    /**
     * Status moves from pending to running to success or failed, or to cancelled. The mutable
     * fields are volatile because the pool thread writes them while callers read them through
     * getTaskStatus.
     */
    data class MailTask(
        val taskId: String,
        @Volatile var future: Future<*>?,
        @Volatile var status: String,
        @Volatile var result: String,
        @Volatile var errorCode: Int,
        @Volatile var errorMessage: String,
        val createdAtMs: Long
    )

    /**
     * Subclassing IllegalArgumentException keeps it a bad-input error, while errorCode matches it
     * first to report 1003 instead of 1001.
     */
    class AttachmentNotFoundException(message: String) : IllegalArgumentException(message)
}
