/*
 * Accepts only names that start with crash- or snapshot- and end in .txt, so last-crash.txt never
 * matches.
 */
package app.band.sync;

import java.io.File;
import java.io.FilenameFilter;

/** 仅匹配崩溃与快照日志文件（crash-*.txt / snapshot-*.txt）。 */
public final class CrashLogFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        return (name.startsWith("crash-") || name.startsWith("snapshot-")) && name.endsWith(".txt");
    }
}
