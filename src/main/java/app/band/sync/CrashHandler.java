/*
 * Handles uncaught exceptions by writing a crash report first, then passing the same thread and
 * throwable on to the handler stored in CrashReporter.
 */
package app.band.sync;

/** 默认未捕获异常处理：先写崩溃日志，再交给安装前的处理器。 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            CrashReporter.writeCrashReport(thread, e);
        } catch (Throwable ignored) {
            // 写日志失败也要把异常交给原处理器
        }
        // Read only after the report attempt, so the earlier handler always runs last; when none
        // was stored, the exception ends here.
        Thread.UncaughtExceptionHandler previous = CrashReporter.previousHandler;
        if (previous != null) previous.uncaughtException(thread, e);
    }
}
