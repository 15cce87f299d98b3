package com.lanrivia.tools.ant;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.EnumeratedAttribute;

/**
 * Generates a list of string elements with a standard seperator that
 * are output as an ant message.
 * <p>
 * EchoList controls the format of a list based on a property. 
 * If you wanted a comma seperated list of all the files 
 * that are in a directory, using the following example, 
 * this task will print list
 * props1,props2,props3,props4 (order is not significant).
 * </p>
 * <pre>
 *       <property name="props1" value="props1" />
 *       <property name="props2" value="props2" />
 *       <property name="props3" value="props3" />
 *       <property name="props4" value="props4" />
 *       
 *       <property name="allpropsdir" value="${basedir}/props*.properties" /> 
 *       <pathconvert property="allprops" sep=",">
 *        <fileset dir="." includes="props*.properties" />
 *       </pathconvert>  
 * 
 *       <echolist name="allprops" sorted="true" seperator=","/>
 *       <echolist list="${allprops}" sorted="true" seperator=","/>
 * </pre>

 * In the example the pathconversion task changes the allprops 
 * property to the list (in the java Path format) seperated by 
 * the ":" character. The sep=","attributes  specify that the 
 * charcter , is to be used to seperate the fields in the path 
 * representation.
 * <p>Valid attributes</p>
 * <p>The name attribute specifies the property that contains the 
 * list of elements.</p>
 * <p>The separator field specifies how 
 * the list is to be seperated. This list can be a comma sepreated 
 * list, a list using ";" e.g. windows type list or any thing you wish.
 * The list must use the same character as the sep field used in 
 * the <patchconvert></patchconvert> task.
 * </p>
 * <p>The loglevel specifies the log level to use to log 
 * the listing. Valid values are list below. The default vaule is 
 * info. Verbosity values.</p>
 * <strong>error</strong>
 * <strong>warn</strong>
 * <strong>info</strong>
 * <strong>verbose</strong>
 * <strong>debug</strong>
 * <p>The sorted indicates if the list should be sorted or not.
 * Valid values are true of false. The default is false.</p>
 * <p>The list attribute specifies the list that you wish to print.
 * The string value is treated as a valid list using the value in
 * the sperator.
 * </p>
 */
public class EchoListTask extends AbstractTask {
	private String name = null;
	private String seperator = ",";
	private String list = null;
	private boolean sorted = false;
	private int loglevel = Project.MSG_INFO;


	public static class VerbosityLevelChoices extends EnumeratedAttribute {
	
		private static final String [] values = {"error", "warn", "info", "verbose", "debug"};
		
		public String [] getValues(){
			return values;
		}
		
	}
	
	
	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractTask#executeOperation()
	 */
	protected void executeOperation() throws BuildException {
		String data = getProject().getProperty(name);
		if(data == null) data = getList();
		if(data == null) {
			logAttribute("name or list", "does not exist", Project.MSG_WARN);
		} else {
		
			Collection elements = null;
			
			if(isSorted()) {
				elements = new TreeSet();
			} else {
				elements = new LinkedList();
			}
			
			StringTokenizer tokenizer = new StringTokenizer(data, seperator);
			
			if(name != null)
				logOperation(new StringBuffer("List of property ").append(name).toString(), loglevel);
			else
				logOperation(new StringBuffer("Listing of (").append(list).append(")").toString());
			
			// Read all the elements in a seperated list
			while(tokenizer.hasMoreTokens()) {
				String element = tokenizer.nextToken();
				elements.add(element);
			}
			
			// log the values out
			Iterator iter = elements.iterator();
			while(iter.hasNext()) {
				String elem = (String)iter.next();
				logOperation(elem, loglevel);
			}
			
			logOperation("", loglevel);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractTask#validateOperation()
	 */
	protected void validateOperation() throws BuildException {
		if(name == null && list == null) {
			throw new BuildException("must specify a propety name or a list to display");
		} else {
			int nameLen = 0;
			int listLen = 0;
			if(name != null) nameLen = name.length();
			if(list != null) listLen = list.length();
			if(nameLen == 0 && listLen == 0)
				throw new BuildException("either name or list must be a non-empty string");
		}
		if(seperator == null || seperator.length() == 0) {
			throw new BuildException("seperator must be a valid string with a langth > 0");
		}
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getLoglevel() {
		return loglevel;
	}
	public void setLoglevel(VerbosityLevelChoices level) {
		String lev = level.getValue();
		if(lev.equalsIgnoreCase("error"))
			loglevel = Project.MSG_ERR;
		else if (lev.equalsIgnoreCase("warn"))
			loglevel = Project.MSG_WARN;
		else if(lev.equalsIgnoreCase("info"))
			loglevel = Project.MSG_INFO;
		else if(lev.equalsIgnoreCase("verbose"))
			loglevel = Project.MSG_VERBOSE;
		else if(lev.equalsIgnoreCase("debug"))
			loglevel = Project.MSG_DEBUG;
	}
	public String getSeperator() {
		return seperator;
	}
	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}
	public String getList() {
		return list;
	}
	public void setList(String list) {
		this.list = list;
	}
	public boolean isSorted() {
		return sorted;
	}
	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}
}
