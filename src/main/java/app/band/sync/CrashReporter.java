/*
 * Captures uncaught exceptions into text reports. install saves the current default handler in
 * previousHandler, replaces it with a CrashHandler, and keeps the application context that
 * writeCrashReport needs. Meanwhile log keeps a bounded, timestamped breadcrumb queue that is
 * copied into each report. writeCrashReport assembles app, device and OS details, the stack trace,
 * the breadcrumbs and, for debuggable builds, recent logcat. It writes that text to a timestamped
 * crash-*.txt and to last-crash.txt, then prunes old archives. getLastCrashFile and
 * deleteLastCrash let callers pick up and clear the fixed-name copy.
 */
package app.band.sync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * 全局崩溃捕获。
 *
 * <p>未捕获异常时把堆栈、机型/系统（含鸿蒙/EMUI 版本）、App 版本与最近运行轨迹写入日志目录下的 txt 文件，
 * 并另存一份固定名 last-crash.txt；debuggable 包附带最近一段 logcat。
 */
public abstract class CrashReporter {

    private static final String TAG = "AcmeCrash";

    /** 保留多少条最近事件（用于写入崩溃文件）。 */
    private static final int MAX_RECENT_EVENTS = 300;

    /** 日志目录最多保留多少个崩溃/快照文件（超过则删最老的）。 */
    private static final int MAX_CRASH_FILES = 30;

    /**
     * Prefixes every breadcrumb and the report's time line with millisecond precision.
     */
    public static final SimpleDateFormat LOG_TIME =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Builds archive names whose fields run from year down to millisecond, so names sort
     * chronologically and two crashes rarely collide.
     */
    public static final SimpleDateFormat FILE_TIME =
        new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);

    /** 最近事件缓冲，读写时对自身加锁。 */
    public static final ArrayDeque<String> recentLogs = new ArrayDeque<>();

    /** 是否已安装。 */
    public static volatile boolean installed = false;

    /** install() 时保存的 ApplicationContext。 */
    public static Context appContext = null;

    /** 安装前的默认 UncaughtExceptionHandler。 */
    public static Thread.UncaughtExceptionHandler previousHandler = null;

    /**
     * 安装全局崩溃捕获，重复调用忽略。
     */
    public static synchronized void install(Context context) {
        // The method is synchronized and checks this flag first, so a second call never wraps the
        // handler again.
        if (installed) return;
        try {
            appContext = context.getApplicationContext();
            // The existing handler is saved before it is replaced, so it is not lost once
            // CrashHandler becomes the default.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
            // This is set only after the handler is in place, so an install that throws earlier
            // can be retried.
            installed = true;
            log("CrashReporter 已安装 (logBuild=" + isDebuggable(appContext) + ")");
            Log.i(TAG, "CrashReporter installed, logDir=" + getLogDir(appContext));
        } catch (Throwable t) {
            Log.e(TAG, "install failed", t);
        }
    }

    /**
     * 记录一条最近轨迹（带时间戳，超过上限丢最老的）。
     */
    public static void log(String msg) {
        if (msg == null) return;
        synchronized (recentLogs) {
            // With 300 entries already held, adding one drops the oldest, so the queue never
            // exceeds MAX_RECENT_EVENTS.
            recentLogs.addLast(LOG_TIME.format(new Date()) + "  " + msg);
            while (recentLogs.size() > MAX_RECENT_EVENTS) recentLogs.removeFirst();
        }
    }

    /**
     * The formatters are not thread-safe, so they are used under the same lock as in log.
     */
    public static String formatNow(SimpleDateFormat format) {
        synchronized (recentLogs) {
            return format.format(new Date());
        }
    }

    /**
     * Resolves the report directory under the app's external files directory, or under internal
     * files when that is unavailable, and creates acme-logs on demand. Every other file method
     * here goes through it.
     */
    public static File getLogDir(Context context) {
        File base = null;
        try {
            // 优先外部存储沙盒目录
            base = context.getExternalFilesDir(null);
        } catch (Throwable ignored) {
            // 取不到时下面退回内部 filesDir
        }
        // getExternalFilesDir can return null, for example when shared storage is not mounted, so
        // null falls back as well as an exception does.
        if (base == null) base = context.getFilesDir();
        File dir = new File(base, "acme-logs");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application info. Any failure counts as a release build,
     * which keeps logcat out of the report.
     */
    public static boolean isDebuggable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void writeCrashReport(Thread thread, Throwable e) {
        // Without install there is no context for paths or package info, so nothing is written.
        if (appContext == null) return;
        File dir = getLogDir(appContext);
        File named = new File(dir, "crash-" + formatNow(FILE_TIME) + ".txt");
        StringBuilder sb = new StringBuilder(8192);
        sb.append("==================== Acme / Acme App 崩溃日志 ====================\n");
        sb.append("类型      : 未捕获异常 (FATAL)\n");
        sb.append("时间      : ").append(formatNow(LOG_TIME)).append('\n');
        sb.append("崩溃线程  : ").append(thread != null ? thread.getName() : "?").append('\n');
        appendAppInfo(sb, appContext);
        appendDeviceInfo(sb);
        sb.append('\n');
        sb.append("-------------------- 异常堆栈 --------------------\n");
        sb.append(Log.getStackTraceString(e)).append('\n');
        sb.append('\n');
        sb.append("-------------------- 运行轨迹（面包屑） --------------------\n");
        // The queue is locked while it is copied, so a log call from another thread cannot change
        // it mid-iteration.
        synchronized (recentLogs) {
            if (recentLogs.isEmpty()) {
                sb.append("(无)\n");
            } else {
                for (String line : recentLogs) sb.append(line).append('\n');
            }
        }
        // 仅 debuggable 包附带 logcat。
        if (isDebuggable(appContext)) {
            sb.append('\n');
            sb.append("-------------------- 最近 logcat --------------------\n");
            appendLogcat(sb);
        }
        // 写两份：带时间戳的归档 + 固定名 last-crash.txt。
        String content = sb.toString();
        // The archive copy is written first. last-crash.txt is then overwritten with identical
        // content, so it always mirrors the newest report.
        writeFile(named, content);
        writeFile(new File(dir, "last-crash.txt"), content);
        // Pruning runs after writing, so the new archive counts toward the limit.
        pruneOldCrashes(dir);
        Log.e(TAG, "已写入崩溃日志: " + named.getAbsolutePath());
    }

    /** 取 last-crash.txt；不存在或出错返回 null。 */
    public static File getLastCrashFile(Context context) {
        try {
            File dir = getLogDir(context);
            File f = new File(dir, "last-crash.txt");
            return f.exists() ? f : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 删除 last-crash.txt，失败忽略。 */
    public static void deleteLastCrash(Context context) {
        try {
            File dir = getLogDir(context);
            File f = new File(dir, "last-crash.txt");
            if (f.exists()) f.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * If package info cannot be read, a single failure line replaces all three app lines and the
     * report still continues.
     */
    public static void appendAppInfo(StringBuilder sb, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            sb.append("应用包名  : ").append(context.getPackageName()).append('\n');
            sb.append("应用版本  : ").append(pi.versionName)
                .append(" (versionCode ").append(pi.versionCode).append(")\n");
            sb.append("构建类型  : ").append(isDebuggable(context) ? "LOG 诊断版 (debuggable)" : "release 正式版").append('\n');
        } catch (Throwable t) {
            sb.append("应用版本  : (读取失败 ").append(t.getMessage()).append(")\n");
        }
    }

    /**
     * Every value comes from static Build fields, so this needs no context and cannot fail for
     * lack of one.
     */
    public static void appendDeviceInfo(StringBuilder sb) {
        sb.append("厂商/品牌 : ").append(Build.MANUFACTURER)
            .append(" / ").append(Build.BRAND).append('\n');
        sb.append("机型      : ").append(Build.MODEL)
            .append(" (").append(Build.DEVICE).append(")\n");
        sb.append("系统版本号: ").append(Build.DISPLAY).append('\n');
        sb.append("Android   : ").append(Build.VERSION.RELEASE)
            .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("ABI       : ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        sb.append("鸿蒙/EMUI : ").append(buildOsTag()).append('\n');
    }

    /** 识别华为/鸿蒙系统：反射读系统属性并探测特征类。 */
    private static String buildOsTag() {
        // Each non-empty vendor version property and each marker class found adds a labelled,
        // space-separated token. The trailing space is trimmed, and with no tokens the placeholder
        // is returned.
        StringBuilder tag = new StringBuilder();
        String emui = getSystemProperty("ro.build.version.emui");
        if (emui != null && !emui.isEmpty()) tag.append("EMUI=").append(emui).append(' ');
        String harmony = getSystemProperty("hw_sc.build.platform.version");
        if (harmony != null && !harmony.isEmpty()) tag.append("HarmonyOS=").append(harmony).append(' ');
        String harmonyTag = getSystemProperty("ro.build.version.harmony");
        if (harmonyTag != null && !harmonyTag.isEmpty()) tag.append("Harmony=").append(harmonyTag).append(' ');
        if (classExists("ohos.system.version.SystemVersion")) tag.append("[OpenHarmony 类存在] ");
        if (classExists("com.huawei.system.BuildEx")) tag.append("[HUAWEI BuildEx 存在] ");
        return tag.length() == 0 ? "(非华为/未识别)" : tag.toString().trim();
    }

    /**
     * SystemProperties is reached by reflection. A missing class, missing method or invoke failure
     * all return null, which callers treat like an empty value.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Any failure, including linkage errors, counts as absent, so probing never throws.
     */
    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 抓最近 4000 行 logcat（-d 只读缓冲区不阻塞），累计超过 256KB 截断。 */
    public static void appendLogcat(StringBuilder out) {
        Process process = null;
        try {
            // The -d flag dumps and exits and -t limits output to the last 4000 lines, so the read
            // loop ends instead of following the log.
            process = Runtime.getRuntime().exec(new String[]{
                "logcat", "-d", "-v", "threadtime", "-t", String.valueOf(4000)
            });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            int total = 0;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
                // The total counts characters plus the newline. The loop stops on the first line
                // that pushes it past 262144 and appends a truncation marker.
                total += line.length() + 1;
                if (total > 256 * 1024) {
                    out.append("...(logcat 截断)...\n");
                    break;
                }
            }
            reader.close();
        } catch (Throwable t) {
            out.append("(logcat 读取失败: ").append(t.getMessage()).append(")\n");
        } finally {
            if (process != null) {
                // destroy runs even after a read failure, so the child process is always torn
                // down.
                try { process.destroy(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Overwrites the file with UTF-8 text. A failure is logged rather than thrown, so one failed
     * copy does not stop the next write or the pruning.
     */
    public static void writeFile(File file, String content) {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            writer.print(content);
            writer.flush();
        } catch (Throwable t) {
            Log.e(TAG, "writeFile failed: " + file, t);
        } finally {
            if (writer != null) writer.close();
        }
    }

    /** 日志目录下崩溃/快照文件超过上限则按修改时间删最老的。 */
    public static void pruneOldCrashes(File dir) {
        try {
            // The filter skips last-crash.txt, so only archives and snapshots count toward the
            // limit.
            File[] logs = dir.listFiles(new CrashLogFilter());
            if (logs == null || logs.length <= MAX_CRASH_FILES) return;
            Arrays.sort(logs, Comparator.comparingLong(new FileModifiedTime()));
            // With 33 matching files, indices 0 to 2 (the three oldest) are deleted and 30 remain.
            for (int i = 0; i < logs.length - MAX_CRASH_FILES; i++) {
                logs[i].delete();
            }
        } catch (Throwable t) {
            // 清理失败忽略
        }
    }
}
