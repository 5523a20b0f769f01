/*
 * Wraps the asynchronous COS SDK client in blocking calls that each return a JSON string. One of
 * the two init overloads builds a shared CosXmlService and TransferManager from a context found by
 * requireContext. Every later operation reads these singletons and returns an error JSON when they
 * are null. Each operation sends an async request whose listener stores a JSON string in an
 * AtomicReference and counts down a one-count latch; the caller blocks in waitForResult, then
 * returns the stored string, or a timeout error if nothing arrived. release nulls the shared
 * state, so init must run again before further use.
 */
package com.renvora.plugin.ops

import android.content.Context
import com.tencent.cos.xml.CosXmlService
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.cos.xml.model.bucket.DeleteBucketRequest
import com.tencent.cos.xml.model.bucket.HeadBucketRequest
import com.tencent.cos.xml.model.bucket.PutBucketRequest
import com.tencent.cos.xml.model.`object`.DeleteObjectRequest
import com.tencent.cos.xml.transfer.TransferConfig
import com.tencent.cos.xml.transfer.TransferManager
import com.tencent.qcloud.core.auth.BasicLifecycleCredentialProvider
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import com.tencent.qcloud.core.auth.ShortTimeCredentialProvider
import com.renvora.plugin.UtilsMain
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * 腾讯云 COS（对象存储）操作类
 *
 * 外部调用流程：
 * 1. 先调用 [setContext] 或 [com.renvora.plugin.UtilsMain.init] 设置应用上下文
 * 2. 调用 [init] 初始化 COS 服务，设置密钥和地域
 * 3. 调用 [uploadFile] 上传文件或 [bucketExists] 检查或 [createBucket] 创建一个新存储桶
 *
 */
object CosOps {

    /**
     * Other code in the module can read this, but only init and release change it. Null means
     * neither init has run since start-up or since release.
     */
    internal var cosXmlService: CosXmlService? = null
        private set
    /**
     * Each init builds this on top of the new cosXmlService. uploadFile and downloadFile need it,
     * which is why isInitialized checks both fields.
     */
    private var transferManager: TransferManager? = null

    /** 持有 ApplicationContext，避免 Activity 引用泄漏 */
    private var appContext: WeakReference<Context>? = null

    /** 高级上传分块阈值（字节），超过此大小走分块上传 */
    private const val UPLOAD_DIVISION = 2L * 1024 * 1024  // 2MB
    /** 分块大小（字节） */
    private const val UPLOAD_SLICE_SIZE = 1L * 1024 * 1024  // 1MB

    // ================================================================
    //  纯密钥初始化
    // ================================================================

    /**
     * 使用永久密钥初始化 COS 服务
     *
     * @param secretId 腾讯云 SecretId
     * @param secretKey 腾讯云 SecretKey
     * @param region 存储桶所在地域，如 "ap-guangzhou"
     * @param isHttps 是否使用 HTTPS（默认 true）
     */
    @JvmStatic
    fun init(secretId: String, secretKey: String, region: String, isHttps: Boolean = true) {
        // requireContext throws IllegalStateException when neither setContext nor UtilsMain
        // supplied a context, so init fails before any field is changed.
        val context = requireContext()
        appContext = WeakReference(context.applicationContext)

        val config = CosXmlServiceConfig.Builder()
            .setRegion(region)
            .isHttps(isHttps)
            .builder()

        // The permanent key is used to sign requests through short-lived signing keys. The third
        // argument, 300, is the lifetime the provider gives each signing key.
        val credentialProvider = ShortTimeCredentialProvider(secretId, secretKey, 300)
        cosXmlService = CosXmlService(context, config, credentialProvider)

        // Example: a 5 MB file is over the 2 MB threshold and is sent as five 1 MB slices, while a
        // 1.5 MB file goes in a single request. setForceSimpleUpload(false) keeps this size-based
        // choice in effect.
        val transferConfig = TransferConfig.Builder()
            .setDivisionForUpload(UPLOAD_DIVISION)
            .setSliceSizeForUpload(UPLOAD_SLICE_SIZE)
            .setForceSimpleUpload(false)
            .build()
        // The !! cannot fail because cosXmlService was assigned on the line above. Calling init
        // again replaces both the service and the manager.
        transferManager = TransferManager(cosXmlService!!, transferConfig)
    }

    // ================================================================
    //  临时密钥初始化（STS）
    // ================================================================

    /**
     * 使用临时密钥（STS）初始化 COS 服务
     *
     * 适用于从服务端获取临时密钥的场景，临时密钥自带过期时间，到期需重新获取并调用此方法。
     *
     * @param region 存储桶所在地域，如 "ap-guangzhou"
     * @param tmpSecretId 临时密钥 ID
     * @param tmpSecretKey 临时密钥
     * @param sessionToken 会话令牌
     * @param expiredTime 过期时间（UTC 秒级时间戳）
     * @param isHttps 是否使用 HTTPS（默认 true）
     */
    @JvmStatic
    fun init(
        region: String,
        tmpSecretId: String,
        tmpSecretKey: String,
        sessionToken: String,
        expiredTime: Long,
        isHttps: Boolean = true
    ) {
        // Unlike the permanent-key overload, this one hands the applicationContext itself to
        // CosXmlService and sets 15000 ms socket and connection timeouts.
        val context = requireContext().applicationContext
        appContext = WeakReference(context)

        val config = CosXmlServiceConfig.Builder()
            .setRegion(region)
            .isHttps(isHttps)
            .setSocketTimeout(15000)
            .setConnectionTimeout(15000)
            .builder()

        // expiredTime is a UTC timestamp in seconds, as supplied by the caller.
        val credentials = SessionQCloudCredentials(tmpSecretId, tmpSecretKey, sessionToken, expiredTime)
        // fetchNewCredentials always returns the same fixed credentials, so a refresh by the
        // provider can never obtain newer keys. After expiry, fresh keys can only come from
        // another call to this init.
        val credentialProvider = object : BasicLifecycleCredentialProvider() {
            override fun fetchNewCredentials(): QCloudLifecycleCredentials = credentials
        }
        cosXmlService = CosXmlService(context, config, credentialProvider)

        val transferConfig = TransferConfig.Builder()
            .setDivisionForUpload(UPLOAD_DIVISION)
            .setSliceSizeForUpload(UPLOAD_SLICE_SIZE)
            .setForceSimpleUpload(false)
            .build()
        transferManager = TransferManager(cosXmlService!!, transferConfig)
    }

    // ================================================================
    //  上传文件
    // ================================================================

    /**
     * 上传本地文件到 COS
     *
     * 使用 TransferManager 进行高级上传，超过 2MB 走分块上传。
     * 需先调用 [init] 完成初始化。
     *
     * @param bucket 存储桶名称（如 "mybucket-1234567890"）
     * @param cosPath 文件在 COS 中的路径（如 "path/to/file.txt"）
     * @param localFilePath 本地文件完整路径（如 "/storage/emulated/0/test.txt"）
     * @param timeoutSeconds 上传超时秒数，默认 3600 秒（1 小时）
     * @return JSON 格式结果，成功包含 etag 和 fileSize，失败包含 error
     */
    @JvmStatic
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun uploadFile(
        bucket: String,
        cosPath: String,
        localFilePath: String,
        timeoutSeconds: Long = DEFAULT_TIMEOUT
    ): String {
        // The license check runs first, so an unlicensed caller gets an authorization error even
        // when COS was never initialized.
        if (!LicenseOps.ensureAdvancedAllowed("CosOps.uploadFile")) {
            return errorResult("高级接口需要有效授权")
        }
        // A null manager means no init has run, or release was called afterwards.
        val manager = transferManager ?: return errorResult("COS 服务未初始化，请先调用 init()")

        val file = File(localFilePath)
        // Only existence is checked, before any transfer starts; a missing file never reaches the
        // SDK.
        if (!file.exists()) {
            return errorResult("本地文件不存在: $localFilePath")
        }

        // The count is 1 because exactly one of onSuccess or onFail releases the waiting caller.
        val latch = CountDownLatch(1)
        // The listener runs on an SDK thread, so the AtomicReference carries its JSON back to the
        // blocked caller. It stays null until a callback fires.
        val result = AtomicReference<String>(null)

        // The upload starts asynchronously and the call returns right away. The listener attached
        // next reports its outcome.
        val cosXmlRequest = manager.upload(bucket, cosPath, localFilePath, null)
        cosXmlRequest.setCosXmlResultListener(object : CosXmlResultListener {
            override fun onSuccess(request: CosXmlRequest, cosResult: CosXmlResult) {
                val json = JSONObject()
                json.put("success", true)
                // fileSize is the local file's length at completion time, not a value returned by
                // the service.
                json.put("fileSize", file.length())
                val headers: Map<String, List<String>>? = cosResult.headers
                // Map keys are case-sensitive, so "ETag" is tried first and then "etag". If
                // neither header is present, the JSON simply has no etag field.
                val etag = headers?.get("ETag")?.firstOrNull()
                    ?: headers?.get("etag")?.firstOrNull()
                if (etag != null) json.put("etag", etag)
                result.set(json.toString())
                latch.countDown()
            }

            override fun onFail(
                request: CosXmlRequest?,
                clientException: CosXmlClientException?,
                serviceException: CosXmlServiceException?
            ) {
                // The shared error shape from errorResult lets callers test "success" the same way
                // for every failure.
                result.set(errorResult(buildErrorMessage(clientException, serviceException)))
                latch.countDown()
            }
        })

        // Example: a timeoutSeconds of 10 still waits 30 seconds, while 3600 waits the full hour.
        waitForResult(latch, timeoutSeconds.coerceAtLeast(MIN_TIMEOUT))

        // A null result means no callback fired within the wait or the thread was interrupted. The
        // message shows the requested seconds, so a request of 10 reports 10 even though it waited
        // 30.
        return result.get() ?: errorResult("上传超时（${timeoutSeconds}秒）")
    }

    // ================================================================
    //  下载文件
    // ================================================================

    /**
     * 从 COS 下载文件到本地
     *
     * 使用 TransferManager 进行下载。
     * 需先调用 [init] 完成初始化。
     *
     * @param bucket 存储桶名称（如 "mybucket-1234567890"）
     * @param cosPath 文件在 COS 中的路径（如 "path/to/file.txt"）
     * @param saveDir 本地保存目录（如 "/storage/emulated/0/Download"）
     * @param fileName 保存的文件名（传 null 则使用 COS 对象 key 的文件名部分）
     * @param timeoutSeconds 下载超时秒数，默认 3600 秒（1 小时）
     * @return JSON 格式结果，成功包含 filePath 和 fileSize，失败包含 error
     */
    @JvmStatic
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun downloadFile(
        bucket: String,
        cosPath: String,
        saveDir: String,
        fileName: String?,
        timeoutSeconds: Long = DEFAULT_TIMEOUT
    ): String {
        // Same license gate as uploadFile, checked before initialization.
        if (!LicenseOps.ensureAdvancedAllowed("CosOps.downloadFile")) {
            return errorResult("高级接口需要有效授权")
        }
        val manager = transferManager ?: return errorResult("COS 服务未初始化，请先调用 init()")

        // TransferManager.download needs a Context; this throws IllegalStateException when none is
        // available.
        val context = requireContext()
        // Example: a null fileName with cosPath "path/to/file.txt" gives "file.txt". A cosPath
        // without "/" is used whole.
        val saveFileName = fileName ?: cosPath.substringAfterLast("/")
        // This path is only used for the result JSON and the size lookup. The manager itself
        // receives saveDir and the original, possibly null, fileName.
        val saveFilePath = "$saveDir/$saveFileName"

        // 确保保存目录存在
        File(saveDir).mkdirs()

        // The latch and AtomicReference work the same way as in uploadFile.
        val latch = CountDownLatch(1)
        val result = AtomicReference<String>(null)

        val cosXmlRequest = manager.download(context, bucket, cosPath, saveDir, fileName)
        cosXmlRequest.setCosXmlResultListener(object : CosXmlResultListener {
            override fun onSuccess(request: CosXmlRequest, cosResult: CosXmlResult) {
                val json = JSONObject()
                json.put("success", true)
                json.put("filePath", saveFilePath)
                val file = File(saveFilePath)
                // fileSize is added only if a file exists at the computed path; otherwise the
                // success JSON has filePath alone.
                if (file.exists()) {
                    json.put("fileSize", file.length())
                }
                result.set(json.toString())
                latch.countDown()
            }

            override fun onFail(
                request: CosXmlRequest?,
                clientException: CosXmlClientException?,
                serviceException: CosXmlServiceException?
            ) {
                result.set(errorResult(buildErrorMessage(clientException, serviceException)))
                latch.countDown()
            }
        })

        // Minimum 30 seconds, as in uploadFile.
        waitForResult(latch, timeoutSeconds.coerceAtLeast(MIN_TIMEOUT))

        return result.get() ?: errorResult("下载超时（${timeoutSeconds}秒）")
    }

    // ================================================================
    //  删除文件
    // ================================================================

    /**
     * 删除 COS 中的文件
     *
     * 需先调用 [init] 完成初始化。
     * 删除成功后返回 JSON `{"success":true}`，失败返回 `{"success":false,"error":"错误信息"}`。
     *
     * @param bucket 存储桶名称（如 "mybucket-1234567890"）
     * @param cosPath 文件在 COS 中的路径（如 "path/to/file.txt"）
     * @return JSON 格式删除结果
     */
    @JvmStatic
    fun deleteFile(bucket: String, cosPath: String): String {
        // Unlike upload and download, this and the bucket operations run without a license check.
        val service = cosXmlService ?: return errorResult("COS 服务未初始化，请先调用 init()")

        val request = DeleteObjectRequest(bucket, cosPath)

        val latch = CountDownLatch(1)
        val result = AtomicReference<String>(null)

        service.deleteObjectAsync(request, object : CosXmlResultListener {
            override fun onSuccess(request: CosXmlRequest, cosResult: CosXmlResult) {
                val json = JSONObject()
                json.put("success", true)
                result.set(json.toString())
                latch.countDown()
            }

            override fun onFail(
                request: CosXmlRequest?,
                clientException: CosXmlClientException?,
                serviceException: CosXmlServiceException?
            ) {
                result.set(errorResult(buildErrorMessage(clientException, serviceException)))
                latch.countDown()
            }
        })

        // Uses the default 30-second wait, which is why the timeout message names MIN_TIMEOUT.
        waitForResult(latch)

        return result.get() ?: errorResult("删除超时（${MIN_TIMEOUT}秒）")
    }

    // ================================================================
    //  创建存储桶
    // ================================================================

    /**
     * 创建存储桶
     *
     * 需先调用 [init] 完成初始化。
     *
     * @param bucket 存储桶名称（如 "mybucket-1234567890"）
     * @param region 存储桶所在地域（如 "ap-guangzhou"）
     * @return JSON 格式结果，成功包含 location，失败包含 error
     */
    @JvmStatic
    fun createBucket(bucket: String, region: String): String {
        val service = cosXmlService ?: return errorResult("COS 服务未初始化，请先调用 init()")

        val request = PutBucketRequest(bucket)
        // The request carries its own region, which may differ from the region passed to init.
        request.setRegion(region)

        val latch = CountDownLatch(1)
        val result = AtomicReference<String>(null)

        service.putBucketAsync(request, object : CosXmlResultListener {
            override fun onSuccess(request: CosXmlRequest, cosResult: CosXmlResult) {
                val json = JSONObject()
                json.put("success", true)
                // location is built locally and not read from the response. Example:
                // "mybucket-1234567890" in "ap-guangzhou" gives
                // "mybucket-1234567890.cos.ap-guangzhou.myqcloud.com".
                json.put("location", "$bucket.cos.$region.myqcloud.com")
                result.set(json.toString())
                latch.countDown()
            }

            override fun onFail(
                request: CosXmlRequest?,
                clientException: CosXmlClientException?,
                serviceException: CosXmlServiceException?
            ) {
                result.set(errorResult(buildErrorMessage(clientException, serviceException)))
                latch.countDown()
            }
        })

        waitForResult(latch)

        return result.get() ?: errorResult("创建存储桶超时（${MIN_TIMEOUT}秒）")
    }

    // ================================================================
    //  检查存储桶是否存在
    // ================================================================

    /**
     * 检查存储桶是否存在
     *
     * 通过 HeadBucket 请求判断存储桶是否存在。返回 JSON `{"exists":true|false}`。
     *
     * @param bucket 存储桶名称（如 "mybucket-1234567890"）
     * @return JSON 格式结果：`{"exists":true}` 或 `{"exists":false}`，异常时返回 `{"success":false,"error":"..."}`
     */
    @JvmStatic
    fun bucketExists(bucket: String): String {
        val service = cosXmlService ?: return errorResult("COS 服务未初始化，请先调用 init()")

        val request = HeadBucketRequest(bucket)

        val latch = CountDownLatch(1)
        val result = AtomicReference<String>(null)

        service.headBucketAsync(request, object : CosXmlResultListener {
            // The success JSON holds only "exists" and no "success" key, so callers must handle
            // both this shape and the error shape.
            override fun onSuccess(request: CosXmlRequest, cosResult: CosXmlResult) {
                val json = JSONObject()
                json.put("exists", true)
                result.set(json.toString())
                latch.countDown()
            }

            override fun onFail(
                request: CosXmlRequest?,
                clientException: CosXmlClientException?,
                serviceException: CosXmlServiceException?
            ) {
                // HeadBucket 返回 404 表示存储桶不存在
                if (serviceException?.statusCode == 404) {
                    val json = JSONObject()
                    json.put("exists", false)
                    result.set(json.toString())
                } else {
                    // Any status other than 404, and every client-side failure, becomes an error
                    // JSON rather than {"exists":false}.
                    result.set(errorResult(buildErrorMessage(clientException, serviceException)))
                }
                latch.countDown()
            }
        })

        waitForResult(latch)

        return result.get() ?: errorResult("检查存储桶超时（${MIN_TIMEOUT}秒）")
    }

    // ================================================================
    //  删除存储桶
    // ================================================================

    /**
     * 删除存储桶
     *
     * 需先调用 [init] 完成初始化。
     *
     * @param bucket 存储桶名称（如 "mybucket-1234567890"）
     * @return JSON 格式结果，成功返回 `{"success":true}`，失败返回 `{"success":false,"error":"..."}`
     */
    @JvmStatic
    fun deleteBucket(bucket: String): String {
        val service = cosXmlService ?: return errorResult("COS 服务未初始化，请先调用 init()")

        val request = DeleteBucketRequest(bucket)

        val latch = CountDownLatch(1)
        val result = AtomicReference<String>(null)

        // Same blocking pattern as deleteFile, with the 30-second default wait.
        service.deleteBucketAsync(request, object : CosXmlResultListener {
            override fun onSuccess(request: CosXmlRequest, cosResult: CosXmlResult) {
                val json = JSONObject()
                json.put("success", true)
                result.set(json.toString())
                latch.countDown()
            }

            override fun onFail(
                request: CosXmlRequest?,
                clientException: CosXmlClientException?,
                serviceException: CosXmlServiceException?
            ) {
                result.set(errorResult(buildErrorMessage(clientException, serviceException)))
                latch.countDown()
            }
        })

        waitForResult(latch)

        return result.get() ?: errorResult("删除存储桶超时（${MIN_TIMEOUT}秒）")
    }

    // ================================================================
    //  资源释放
    // ================================================================

    /**
     * 释放 COS 资源
     *
     * 释放后 isInitialized() 将返回 false。
     * 如需再次使用，需重新调用 init() 或 setContext() + init()。
     */
    @JvmStatic
    fun release() {
        // Once these are null, every operation returns the not-initialized error. providedContext
        // is kept, so a later init can still find a context.
        cosXmlService = null
        transferManager = null
        // clear() drops the weak referent before the reference itself is discarded.
        appContext?.clear()
        appContext = null
    }

    // ================================================================
    //  生命周期管理
    // ================================================================

    /**
     * 检查 COS 服务是否已初始化
     *
     * @return 是否已初始化 cosXmlService 和 transferManager
     */
    @JvmStatic
    fun isInitialized(): Boolean = cosXmlService != null && transferManager != null

    // ================================================================
    //  Context 管理（外部调用流程）
    // ================================================================

    /** 宿主显式传入的 context */
    @Volatile
    private var providedContext: Context? = null

    /**
     * 设置应用上下文
     *
     * 在调用 [init] 之前必须先调用此方法设置上下文，
     * 或确保 [com.renvora.plugin.UtilsMain.init] 已初始化。
     *
     * @param context 应用上下文（自动取 applicationContext 避免泄漏）
     */
    fun setContext(context: Context) {
        // Only the applicationContext is kept. @Volatile lets a context set on one thread be seen
        // by init on another.
        providedContext = context.applicationContext
    }

    /**
     * An explicitly provided context takes priority; UtilsMain is consulted only when setContext
     * was never called.
     */
    private fun requireContext(): Context {
        // Priority 1: 宿主显式传入的 applicationContext
        providedContext?.let { return it }
        // Priority 2: UtilsMain 持有的全局 context
        return runCatching { UtilsMain.requireContext() }
            .getOrElse {
                // Any failure from UtilsMain.requireContext is replaced by this
                // IllegalStateException, and the original exception is not kept.
                throw IllegalStateException(
                    "未设置 Context，请先调用 DeviceOps.setContext(context) 或 UtilsMain.init(context)"
                )
            }
    }

    /**
     * Upload and download use this when the caller gives no timeout.
     */
    private const val DEFAULT_TIMEOUT = 3600L  // 默认 1 小时
    /**
     * The wait for delete and bucket calls, and the lower bound applied to upload and download
     * timeouts.
     */
    private const val MIN_TIMEOUT = 30L       // 最小 30 秒

    /**
     * 阻塞等待异步结果
     *
     * @param latch 倒计时锁
     * @param timeoutSeconds 超时秒数，超过后不再等待
     */
    private fun waitForResult(latch: CountDownLatch, timeoutSeconds: Long = MIN_TIMEOUT) {
        try {
            // await returns false on timeout, and that value is ignored. Callers detect a timeout
            // by finding a null result instead.
            latch.await(timeoutSeconds, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so code further up can see it. The method returns at
            // once, so the caller usually reports a timeout.
            Thread.currentThread().interrupt()
        }
    }

    private fun buildErrorMessage(
        clientException: CosXmlClientException?,
        serviceException: CosXmlServiceException?
    ): String {
        // When both exceptions are present, the service exception wins, because it carries the
        // server's error code and message.
        return when {
            serviceException != null -> "COS服务错误: ${serviceException.errorCode} - ${serviceException.errorMessage}"
            clientException != null -> "客户端错误: ${clientException.message}"
            else -> "未知错误"
        }
    }

    /**
     * Every failure, in every operation, produces the shape {"success":false,"error":message}.
     * JSONObject escapes any quotes in the message.
     */
    private fun errorResult(message: String): String {
        val json = JSONObject()
        json.put("success", false)
        json.put("error", message)
        return json.toString()
    }
}
