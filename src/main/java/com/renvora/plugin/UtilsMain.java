/*
 * Entry point for host scripts. init() binds an Application, initializes the Utils library on the
 * main thread and then MMKV; the remaining static methods hand out the Ops singletons and version
 * info. Context state is split with PluginContext: init and setContext write both appContext here
 * and the injected context there. requireContext reads only PluginContext, so it can succeed
 * without init when reflective discovery finds the Application.
 */
package com.renvora.plugin;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.renvora.plugin.ops.ActivityOps;
import com.renvora.plugin.ops.AdaptScreenOps;
import com.renvora.plugin.ops.AppOps;
import com.renvora.plugin.ops.BatteryOps;
import com.renvora.plugin.ops.CosOps;
import com.renvora.plugin.ops.DeviceOps;
import com.renvora.plugin.ops.EmailOps;
import com.renvora.plugin.ops.EncryptOps;
import com.renvora.plugin.ops.FfmpegOps;
import com.renvora.plugin.ops.FileOps;
import com.renvora.plugin.ops.FloatLog;
import com.renvora.plugin.ops.FtpOps;
import com.renvora.plugin.ops.HashMapOps;
import com.renvora.plugin.ops.HashSetOps;
import com.renvora.plugin.ops.HidOps;
import com.renvora.plugin.ops.ImageOps;
import com.renvora.plugin.ops.LicenseOps;
import com.renvora.plugin.ops.MMKVOps;
import com.renvora.plugin.ops.MqttOps;
import com.renvora.plugin.ops.MySQLOps;
import com.renvora.plugin.ops.NetworkOps;
import com.renvora.plugin.ops.NotificationOps;
import com.renvora.plugin.ops.NumberOps;
import com.renvora.plugin.ops.OpencvOps;
import com.renvora.plugin.ops.PaddleOcrOps;
import com.renvora.plugin.ops.PhoneOps;
import com.renvora.plugin.ops.QrCodeOps;
import com.renvora.plugin.ops.QueueOps;
import com.renvora.plugin.ops.RandomOps;
import com.renvora.plugin.ops.RegexOps;
import com.renvora.plugin.ops.RomOps;
import com.renvora.plugin.ops.SPOps;
import com.renvora.plugin.ops.SPStaticOps;
import com.renvora.plugin.ops.SQLiteOps;
import com.renvora.plugin.ops.ScreenOps;
import com.renvora.plugin.ops.ShellOps;
import com.renvora.plugin.ops.StackOps;
import com.renvora.plugin.ops.StringOps;
import com.renvora.plugin.ops.ThreadOps;
import com.renvora.plugin.ops.TimeOps;
import com.renvora.plugin.ops.ToastOps;
import com.renvora.plugin.ops.TtsOps;
import com.renvora.plugin.ops.UriOps;
import com.renvora.plugin.ops.ViewOps;
import com.renvora.plugin.ops.VolumeOps;
import com.renvora.plugin.ops.YoloOps;
import com.renvora.plugin.ops.ZipOps;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件入口：初始化 Utils 与 MMKV，提供各 Ops 单例与插件版本信息。
 * <p>
 * Context 按优先级解析（见 PluginContext）：
 * - 先 [setContext] / [init] 显式注入的上下文。
 * - 没有则懒加载并缓存反射发现的 Application。
 */
@SuppressWarnings({"MemberVisibilityCanBePrivate", "unused"})
public final class UtilsMain {

    // Written by init and setContext; ensureInit checks only this field, not isInitialized.
    private static volatile Context appContext;
    // Becomes true only after both Utils and MMKV initialization returned without throwing.
    private static volatile boolean isInitialized;
    // Needed for calling the non-static ensureInit.
    public static final UtilsMain INSTANCE = new UtilsMain();

    // The private constructor keeps INSTANCE the only instance.
    private UtilsMain() {}

    /**
     * 初始化 Utils 和 MMKV
     *
     * @param ctx 任意 Context（内部取 applicationContext）
     * @throws IllegalStateException 若传入 Context 无法转为 Application
     */
    public static void init(Context ctx) throws InterruptedException {
        // A null ctx leaves app null and reaches the IllegalStateException below instead of a
        // NullPointerException; an Activity works because its application context is the
        // Application.
        Context appCtx = (ctx != null) ? ctx.getApplicationContext() : null;
        Application app = (appCtx instanceof Application) ? (Application) appCtx : null;
        if (app == null) {
            throw new IllegalStateException(
                    "无法获取 Application 对象：Context 为空或不是 Application/Activity。"
                            + "懒人精灵「最高权限」模式下取不到 Context，请关闭最高权限模式，或先注入可用 Context"
            );
        }

        // Both stores happen before Utils and MMKV start, so if either then throws, the context
        // stays registered and requireContext still succeeds.
        appContext = app;
        PluginContext.INSTANCE.set(app);

        // 初始化 Utils：在子线程时自动切换到主线程（阻塞等待）
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Utils.init(app);
        } else {
            // Count 1 is released by initUtilsOnMainThread in its finally block, so await returns
            // whether Utils.init succeeds or throws.
            final CountDownLatch latch = new CountDownLatch(1);
            // Carries the main thread's exception back to this thread, because an exception thrown
            // inside the posted Runnable would not reach the caller.
            final AtomicReference<Exception> exceptionRef = new AtomicReference<>(null);

            new Handler(Looper.getMainLooper()).post(() -> initUtilsOnMainThread(app, exceptionRef, latch));

            // Waits without a timeout: init does not return until the main looper runs the posted
            // task, and an interrupt surfaces as the declared InterruptedException.
            latch.await();
            Exception error = exceptionRef.get();
            if (error != null) {
                // The original exception is kept as the cause, and its message is appended to the
                // fixed prefix.
                throw new RuntimeException("初始化失败: " + error.getMessage(), error);
            }
        }

        // 初始化 MMKV
        MMKVOps.INSTANCE.initialize(app);

        isInitialized = true;
    }

    /**
     * 是否能取到可用的 Context。
     */
    public static boolean isContextReady() {
        // Goes through PluginContext.get(), so the first call may run the reflective discovery and
        // cache its result; init is not required.
        return PluginContext.INSTANCE.get() != null;
    }

    /**
     * 未初始化则抛异常
     */
    private void ensureInit() {
        // Only appContext is checked, so a setContext call alone also passes.
        if (appContext == null) {
            throw new IllegalStateException("请先调用 init(context) 完成初始化");
        }
    }

    // Each accessor returns the Ops class's shared INSTANCE field directly, without calling
    // ensureInit.
    public static ActivityOps activityOps() {
        return ActivityOps.INSTANCE;
    }

    public static AdaptScreenOps adaptScreenOps() {
        return AdaptScreenOps.INSTANCE;
    }

    public static AppOps appOps() {
        return AppOps.INSTANCE;
    }

    public static BatteryOps batteryOps() {
        return BatteryOps.INSTANCE;
    }

    /**
     * 云存储相关，独立封装
     */
    public static CosOps cosOps() {
        return CosOps.INSTANCE;
    }

    public static DeviceOps deviceOps() {
        return DeviceOps.INSTANCE;
    }

    /**
     * 邮件业务，独立封装
     */
    public static EmailOps emailOps() {
        return EmailOps.INSTANCE;
    }

    /**
     * 加密相关，独立封装
     */
    public static EncryptOps encryptOps() {
        return EncryptOps.INSTANCE;
    }

    /**
     * FFmpeg 相关，独立封装
     */
    public static FfmpegOps ffmpegOps() {
        return FfmpegOps.INSTANCE;
    }

    public static FileOps fileOps() {
        return FileOps.INSTANCE;
    }

    public static FloatLog floatLog() {
        return FloatLog.INSTANCE;
    }

    /**
     * FTP 文件传输相关，独立封装
     */
    public static FtpOps ftpOps() {
        return FtpOps.INSTANCE;
    }

    public static HashMapOps hashMapOps() {
        return HashMapOps.INSTANCE;
    }

    public static HashSetOps hashSetOps() {
        return HashSetOps.INSTANCE;
    }

    /**
     * HID 外设相关
     */
    public static HidOps hidOps() {
        return HidOps.INSTANCE;
    }

    /**
     * 图片相关，独立封装
     */
    public static ImageOps imageOps() {
        return ImageOps.INSTANCE;
    }

    /**
     * 在主线程初始化 Utils，异常交给等待的调用线程
     */
    private static void initUtilsOnMainThread(Application app, AtomicReference<Exception> exceptionRef, CountDownLatch latch) {
        // A caught Exception is stored for the waiting thread, and the finally block releases the
        // latch on every path so the await in init returns.
        try {
            Utils.init(app);
        } catch (Exception e) {
            exceptionRef.set(e);
        } finally {
            latch.countDown();
        }
    }


    public static LicenseOps licenseOps() {
        return LicenseOps.INSTANCE;
    }

    /**
     * KV 存储相关，独立封装
     */
    public static MMKVOps mmkvOps() {
        return MMKVOps.INSTANCE;
    }

    /**
     * MQTT 消息相关，独立封装
     */
    public static MqttOps mqttOps() {
        return MqttOps.INSTANCE;
    }

    /**
     * MySQL 数据库相关，独立封装
     */
    public static MySQLOps mysqlOps() {
        return MySQLOps.INSTANCE;
    }

    /**
     * 网络相关
     */
    public static NetworkOps networkOps() {
        return NetworkOps.INSTANCE;
    }

    /**
     * 通知相关，独立封装
     */
    public static NotificationOps notificationOps() {
        return NotificationOps.INSTANCE;
    }

    public static NumberOps numberOps() {
        return NumberOps.INSTANCE;
    }

    public static OpencvOps opencvOps() {
        return OpencvOps.INSTANCE;
    }

    /**
     * Paddle OCR 相关，独立封装
     */
    public static PaddleOcrOps paddleOcrOps() {
        return PaddleOcrOps.INSTANCE;
    }

    public static PhoneOps phoneOps() {
        return PhoneOps.INSTANCE;
    }

    /**
     * 二维码相关，独立封装
     */
    public static QrCodeOps qrCodeOps() {
        return QrCodeOps.INSTANCE;
    }

    public static QueueOps queueOps() {
        return QueueOps.INSTANCE;
    }

    public static RandomOps randomOps() {
        return RandomOps.INSTANCE;
    }

    public static RegexOps regexOps() {
        return RegexOps.INSTANCE;
    }

    public static RomOps romOps() {
        return RomOps.INSTANCE;
    }

    public static ScreenOps screenOps() {
        return ScreenOps.INSTANCE;
    }

    /**
     * 显式提供一个可靠 Context（如 Accessibility Service），后续 Ops 优先使用此 Context。
     */
    public static void setContext(Context context) {
        // Null is ignored here, so unlike PluginContext.set this method cannot clear a registered
        // context.
        if (context == null) {
            return;
        }
        // Unlike init there is no Application type check, so the application context of any
        // non-null Context is accepted.
        appContext = context.getApplicationContext();
        // The original context is passed; PluginContext.set takes its application context itself.
        PluginContext.INSTANCE.set(context);
    }

    public static ShellOps shellOps() {
        return ShellOps.INSTANCE;
    }

    public static SPOps spOps() {
        return SPOps.INSTANCE;
    }

    public static SPStaticOps spStaticOps() {
        return SPStaticOps.INSTANCE;
    }

    public static SQLiteOps sqliteOps() {
        return SQLiteOps.INSTANCE;
    }

    public static StackOps stackOps() {
        return StackOps.INSTANCE;
    }

    public static StringOps stringOps() {
        return StringOps.INSTANCE;
    }

    public static ThreadOps threadOps() {
        return ThreadOps.INSTANCE;
    }

    public static TimeOps timeOps() {
        return TimeOps.INSTANCE;
    }

    public static ToastOps toastOps() {
        return ToastOps.INSTANCE;
    }

    /**
     * TTS 文字转语音相关，独立封装
     */
    public static TtsOps ttsOps() {
        return TtsOps.INSTANCE;
    }

    /**
     * URI 相关
     */
    public static UriOps uriOps() {
        return UriOps.INSTANCE;
    }

    public static ViewOps viewOps() {
        return ViewOps.INSTANCE;
    }

    /**
     * 音量相关，独立封装
     */
    public static VolumeOps volumeOps() {
        return VolumeOps.INSTANCE;
    }

    public static YoloOps yoloOps() {
        return YoloOps.INSTANCE;
    }

    /**
     * ZIP 压缩解压相关，独立封装
     */
    public static ZipOps zipOps() {
        return ZipOps.INSTANCE;
    }


    /**
     * 当前版本号。
     */
    public static long versionCode() {
        // The int constant widens to long; with VERSION_CODE 20 this returns 20L.
        return BuildConfig.VERSION_CODE;
    }

    /**
     * 当前版本名（x.x.x）。
     */
    public static String versionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * 当前版本信息 JSON（含 versionName 与 versionCode）。
     */
    public static String versionInfo() throws JSONException {
        // With the current constants this yields {"versionName":"1.0.20","versionCode":20}.
        JSONObject obj = new JSONObject();
        obj.put("versionName", BuildConfig.VERSION_NAME);
        obj.put("versionCode", BuildConfig.VERSION_CODE);
        return obj.toString();
    }

    /**
     * 内部使用：返回一个可用的 Context，不可用则抛 IllegalStateException（宿主侧友好提示）。
     */
    public static Context requireContext() {
        // Reads only PluginContext, so this works without init when discovery finds the
        // Application. It throws once discovery has already come back empty and nothing was
        // injected.
        Context ctx = PluginContext.INSTANCE.get();
        if (ctx == null) {
            throw new IllegalStateException(
                    "未获取到 Context，请先调用 UtilsMain.init(context)或对应 Ops 的 setContext(context)"
            );
        }
        return ctx;
    }
}
