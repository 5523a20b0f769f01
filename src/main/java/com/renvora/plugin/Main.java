/*
 * Stores the application Context for the plugin and hands out the singleton operation objects
 * through static accessors. init must be called first: it keeps the Application, passes it to
 * PluginContext, and runs Utils.init on the main thread, making a background caller wait until
 * that finishes. requireContext returns the stored context and throws if init has not stored one
 * yet. The accessors return each class's INSTANCE directly and do not check whether init has run.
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
import com.renvora.plugin.ops.DeviceOps;
import com.renvora.plugin.ops.EncryptOps;
import com.renvora.plugin.ops.FfmpegOps;
import com.renvora.plugin.ops.FileOps;
import com.renvora.plugin.ops.FloatLog;
import com.renvora.plugin.ops.ImageOps;
import com.renvora.plugin.ops.MqttOps;
import com.renvora.plugin.ops.NetworkOps;
import com.renvora.plugin.ops.NotificationOps;
import com.renvora.plugin.ops.NumberOps;
import com.renvora.plugin.ops.PhoneOps;
import com.renvora.plugin.ops.QrCodeOps;
import com.renvora.plugin.ops.QueueOps;
import com.renvora.plugin.ops.RegexOps;
import com.renvora.plugin.ops.RomOps;
import com.renvora.plugin.ops.SPOps;
import com.renvora.plugin.ops.SPStaticOps;
import com.renvora.plugin.ops.ScreenOps;
import com.renvora.plugin.ops.ShellOps;
import com.renvora.plugin.ops.StackOps;
import com.renvora.plugin.ops.StringOps;
import com.renvora.plugin.ops.ThreadOps;
import com.renvora.plugin.ops.TimeOps;
import com.renvora.plugin.ops.TtsOps;
import com.renvora.plugin.ops.UriOps;
import com.renvora.plugin.ops.ViewOps;
import com.renvora.plugin.ops.VolumeOps;
import com.renvora.plugin.ops.ZipOps;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class Main {

    /**
     * Volatile so that a context written by init on one thread is seen by requireContext on
     * another; it holds the Application, never the Context that was passed in.
     */
    private static volatile Context appContext;

    /**
     * Set to true only after Utils.init has finished without throwing, on either path.
     */
    private static volatile boolean isInitialized = false;

    /**
     * Created eagerly when the class loads; the private constructor means this is the only
     * instance.
     */
    public static final Main INSTANCE = new Main();

    private Main() {}

    /**
     * Throws IllegalStateException when init has not stored a context, the same check
     * requireContext makes.
     */
    private void ensureInit() {
        if (appContext == null) {
            throw new IllegalStateException("请先调用 init(context) 完成初始化");
        }
    }

    /**
     * The argument must not be null, and its getApplicationContext must be an Application or an
     * IllegalStateException is thrown. Calling init again overwrites the stored context and runs
     * Utils.init again.
     */
    public static void init(Context context) throws InterruptedException {

        Context appCtx = context.getApplicationContext();

        Application app = (appCtx instanceof Application) ? (Application) appCtx : null;
        if (app == null) throw new IllegalStateException("无法获取 Application 对象，请确保传入的 Context 来自 Application 或 Activity");

        // The context is stored before Utils.init runs, so requireContext succeeds even when
        // Utils.init then fails.
        appContext = app;
        PluginContext.INSTANCE.set(app);

        // Comparing the current Looper with the main Looper detects the main thread; running
        // Utils.init directly there avoids posting to this same thread and then waiting on it
        // forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Utils.init(app);
        }else{
            // Utils.init must run on the main thread; wait for it to finish there
            CountDownLatch latch = new CountDownLatch(1);
            // Carries any exception thrown on the main thread back to the waiting caller.
            AtomicReference<Exception> exceptionRef = new AtomicReference<>(null);


            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Utils.init(app);
                } catch (Exception e) {
                    exceptionRef.set(e);
                } finally {
                    // Counting down in finally releases the waiting caller even when Utils.init
                    // throws; without it, await would never return.
                    latch.countDown();
                }
            });

            // Waits with no timeout and throws InterruptedException if the calling thread is
            // interrupted while waiting.
            latch.await();

            Exception ex = exceptionRef.get();
            // The main-thread failure is rethrown here, wrapped with its cause, and isInitialized
            // stays false.
            if (ex != null) throw new RuntimeException("初始化失败: " + ex.getMessage(), ex);
        }
        isInitialized = true;
    }

    /** 获取应用 Context（线程安全） */
    public Context requireContext() {
        // Reads the volatile field once into a local, so the null check and the return use the
        // same value.
        Context context = appContext;
        if (context == null) throw new IllegalStateException("类尚未初始化，請先调用init(context)");
        return context;
    }




    /**
     * The accessors from here to the end of the class never call ensureInit, so they can be called
     * before init.
     */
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

    public static DeviceOps deviceOps() {
        return DeviceOps.INSTANCE;
    }

    public static FfmpegOps ffmpegOps() {
        return FfmpegOps.INSTANCE;
    }

    public static FileOps fileOps() {
        return FileOps.INSTANCE;
    }

    public static FloatLog floatLog() {
        return FloatLog.INSTANCE;
    }

    public static ImageOps imageOps() {
        return ImageOps.INSTANCE;
    }

    public static MqttOps mqttOps() {
        return MqttOps.INSTANCE;
    }

    public static NetworkOps networkOps() {
        return NetworkOps.INSTANCE;
    }

    public static NotificationOps notificationOps() {
        return NotificationOps.INSTANCE;
    }

    public static NumberOps numberOps() {
        return NumberOps.INSTANCE;
    }

    public static PhoneOps phoneOps() {
        return PhoneOps.INSTANCE;
    }

    public static QrCodeOps qrCodeOps() {
        return QrCodeOps.INSTANCE;
    }

    public static QueueOps queueOps() {
        return QueueOps.INSTANCE;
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

    public static ShellOps shellOps() {
        return ShellOps.INSTANCE;
    }

    public static SPOps spOps() {
        return SPOps.INSTANCE;
    }

    public static SPStaticOps spStaticOps() {
        return SPStaticOps.INSTANCE;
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

    public static TtsOps ttsOps() {
        return TtsOps.INSTANCE;
    }

    public static VolumeOps volumeOps() {
        return VolumeOps.INSTANCE;
    }

    public static ZipOps zipOps() {
        return ZipOps.INSTANCE;
    }

    public static EncryptOps encryptOps() {
        return EncryptOps.INSTANCE;
    }

    public static UriOps uriOps() {
        return UriOps.INSTANCE;
    }

    public static ViewOps viewOps() {
        return ViewOps.INSTANCE;
    }


}
