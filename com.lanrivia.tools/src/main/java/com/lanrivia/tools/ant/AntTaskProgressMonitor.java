package com.lanrivia.tools.ant;

import org.apache.tools.ant.Task;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A progress monitor for use when running tool tools ANT tasks.
 * <P>
 * The messages from this monitor are logged through the given ANT task.
 * 
 */
public class AntTaskProgressMonitor extends SubProgressMonitor
{
	private final Task antTask;
	private final int msgLevel;

	/**
	 * Construct a new progress monitor to run underneath the given ANT task.
	 * 
	 * @param monitor a progress monitor, or <code>null</code> if progress
	 *    reporting is not desired
	 * @param ticks the number of work ticks allocated from the parent monitor
	 * @param antTask the ANT task to use for reporting progress
	 * @param msgLevel The displayed message level, see the Project MSG_* constants.
	 */
	public AntTaskProgressMonitor(IProgressMonitor monitor, int ticks, Task antTask, int msgLevel)
	{
		super(monitor != null ? monitor : new NullProgressMonitor(), ticks);
		this.antTask = antTask;
		this.msgLevel = msgLevel;
	}

	public void beginTask(String name, int totalWork)
	{
		super.beginTask(name, totalWork);
		String message = name;
		if (message == null) message = "";
		antTask.log(message, msgLevel);
	}

	public void setTaskName(String name)
	{
		super.setTaskName(name);
		String message = name;
		if (message == null) message = "";
		antTask.log(message, msgLevel);
	}

	public void subTask(String name)
	{
		super.subTask(name);
		String message = name;
		if (message == null) message = "";
		antTask.log(message, msgLevel);
	}
}
