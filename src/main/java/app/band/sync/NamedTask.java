/*
 * Immutable holder that binds a name and an Action body to a fullRun flag.
 */
package app.band.sync;

/**
 * 命名任务：名字 + 执行体 + fullRun 标志。
 */
public final class NamedTask {
    public final String name;
    public final Action task;
    public final boolean fullRun;

    public NamedTask(String name, Action task, boolean fullRun) {
        this.name = name;
        this.task = task;
        this.fullRun = fullRun;
    }
}
