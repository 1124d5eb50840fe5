/*
 * Sort key returning a file's last-modified time, so an ascending sort puts the oldest files
 * first.
 */
package app.band.sync;

import java.io.File;
import java.util.function.ToLongFunction;

/** CrashReporter.pruneOldCrashes 中按文件修改时间排序的键提取器。 */
public final class FileModifiedTime implements ToLongFunction<File> {
    @Override
    public long applyAsLong(File f) {
        return f.lastModified();
    }
}
