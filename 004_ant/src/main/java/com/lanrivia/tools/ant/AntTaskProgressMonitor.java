package com.lanrivia.tools.ant;

import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The <code>AntTaskProgressMonitor</code> wraps an Eclipse progress monitor
 * and routes Eclipse progress info messages to an Ant task.
 */
public class AntTaskProgressMonitor extends SubProgressMonitor {

    private final Task antTask;

    private final int msgLevel;

    /**
     * Construct a new task progress monitor that wraps the specified Eclipse progress monitor
     * and routes Eclipse progress messages to an Ant task.
     *
     * @param mon the progress monitor being wrapped (may be <code>null</code>)
     * @param ticks the number of ticks within the progress monitor chunk that should be allocated
     * for this sub-monitor
     * @param antTask the Ant task that should receive progress messages
     * @param msgLevel the message level that should be used when routing progress messages to the
     * Ant task.
     */
    public AntTaskProgressMonitor(IProgressMonitor mon, int ticks, Task antTask, int msgLevel) {
        super(mon == null ? new NullProgressMonitor() : mon, ticks);
        this.antTask = antTask;
        this.msgLevel = msgLevel;
    }

    /**
     * Forwards the call to the wrapped monitor and then routes the message to the Ant task.
     */
    public void beginTask(String name, int totalWork) {
        super.beginTask(name, totalWork);
        antTask.log(name, msgLevel);
    }

    /**
     * Forwards the call to the wrapped monitor and then routes the message to the Ant task.
     */
    public void setTaskName(String name) {
        super.setTaskName(name);
        antTask.log(name, msgLevel);
    }

    /**
     * Forwards the call to the wrapped monitor and then routes the message to the Ant task.
     */
    public void subTask(String name) {
        super.subTask(name);
        antTask.log(name, msgLevel);
    }
}
