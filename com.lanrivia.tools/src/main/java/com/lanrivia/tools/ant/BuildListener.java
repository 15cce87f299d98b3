/*
 * Prints Ant build events to standard output for every event whose priority number is at or below
 * the configured level. Each line carries a fixed label and the event kind. Every callback goes
 * through logMessage, and only messageLogged adds the priority name and the message text.
 */
package com.lanrivia.tools.ant;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;

/**
 * A build listener that prints build events to the standard output.
 * 
 */
public class BuildListener implements org.apache.tools.ant.BuildListener
{
	/**
	 * Ant priorities run from MSG_ERR (0) to MSG_DEBUG (4), so a higher level prints more; the
	 * default MSG_INFO (2) drops verbose and debug output.
	 */
	private int logLevel = Project.MSG_INFO;
	public BuildListener()
	{
	}
	public BuildListener(int logLevel)
	{
		this.logLevel = logLevel;
	}

	/**
	 *	@see org.apache.tools.ant.BuildListener#buildStarted(BuildEvent)
	 */
	public void buildStarted(BuildEvent event) 
	{
		logMessage(event, "BuildStart", false);
	}

    /* @see org.apache.tools.ant.BuildListener#buildFinished(BuildEvent)
     */
    public void buildFinished(BuildEvent event) 
    {
        logMessage(event, "BuildFinished", false);
    }

    /* @see org.apache.tools.ant.BuildListener#targetStarted(BuildEvent)
     */
    public void targetStarted(BuildEvent event) 
    {
        logMessage(event, "targetStart", false);
    }

    /* @see org.apache.tools.ant.BuildListener#targetFinished(BuildEvent)
     */
    public void targetFinished(BuildEvent event) 
    {
        logMessage(event, "targetFinished", false);
    }

    /* @see org.apache.tools.ant.BuildListener#taskStarted(BuildEvent)
     */
    public void taskStarted(BuildEvent event) 
    {
        logMessage(event, "TaskStarted", false);
    }

    /* @see org.apache.tools.ant.BuildListener#taskFinished(BuildEvent)
     */
    public void taskFinished(BuildEvent event) 
    {
        logMessage(event, "TaskFinished", false);
    }

    /* @see org.apache.tools.ant.BuildListener#messageLogged(BuildEvent)
     */
    public void messageLogged(BuildEvent event) 
    {
        logMessage(event, "MessageLogged", true);
    }
    
    private void logMessage(BuildEvent event, String header, 
    						boolean logMessage)
    {
        // The same filter applies to start and finish events, so they print only when the priority
        // they carry falls within the level.
        if (event.getPriority() <= logLevel)
        {
	    	StringBuffer sb = new StringBuffer();
	    	sb.append("testLogger: ").append(header).append(": ");
	    	if (logMessage)
	    	{
		    	// A priority outside the five constants gets no label, but its message text is
		    	// still appended.
		    	switch (event.getPriority())
		    	{
		    		case Project.MSG_ERR: sb.append("Error: "); break;
		    		case Project.MSG_WARN: sb.append("Warn: "); break;
		    		case Project.MSG_INFO: sb.append("Info: "); break;
		    		case Project.MSG_VERBOSE: sb.append("Verbose: "); break;
		    		case Project.MSG_DEBUG: sb.append("Debug: "); break;
		    	}
		    	sb.append(event.getMessage());
	    	}
	    	System.out.println(sb.toString());
        }
    }
}
