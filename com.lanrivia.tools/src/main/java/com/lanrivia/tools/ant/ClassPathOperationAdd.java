package com.lanrivia.tools.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.Path;

/**
 * Add's a value to the specified classpath. This operation is used to 
 * add entries to a java compliant classpath e.g. the way you would have
 * to change the CLASSPATH. Wildcard characters are not processed and 
 * will be treated as part of the path element. Wildcards should be used 
 * in nested fileset elements.
 * 
 * <pre>
 *        <taskdef resource="instantiations-ant-tools.properties" />
 *        
 *        <target name="test" >
 *           <echo >starting build</echo>
 *           
 *           <makeClassPathOperation id="addpath">
 *              <classpath path="/dirA" />
 *              <add where="front" pathToAdd=".:/dirB/dirC/*:test.jar" />
 *           </makeClassPathOperation>
 *           
 *           <property name="classpath" value="/dirA/dirB:/dirB/dirC/acme.jar" />
 *           
 *           <echo>classpath = ${classpath}</echo>
 *           
 *           <modifyClassPath property="classpath">
 *              <operation refid="addpath" />
 *           </modifyClassPath>
 *           
 *           <echo>classpath = ${classpath}</echo>
 *           
 *           <echo >build complete</echo>
 *        </target>
 * </pre>
 */
public class ClassPathOperationAdd extends DataType implements IClassPathOperation {
	/**
	 * valid values for the where attribute
	 */
	public static final String ADDTO_FRONT = "front";
	public static final String ADDTO_BACK = "back";


	
	private Path pathToAdd;
	private int addtoValue = ClasspathOperation.ADD_FRONT; //default
	private String addto;
	
	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.IClassPathOperation#doOperation(org.apache.tools.ant.types.Path)
	 */
	public Path doOperation(Path ref) {						
		Path newPath = null;

		validateOperation();
		logOperation();
		
		try {
			newPath = ClasspathOperation.add(pathToAdd, getAddtoValue(), ref, getProject());
		} catch(IllegalArgumentException e) {
			throw new BuildException("internal error calling add to classpath", e);
		}
		return newPath;
	}
	
	protected void logOperation() {
		log("Add");
		log("pathToAdd = " + pathToAdd.toString());
		log("where = " + addto);
	}
	
	protected void validateOperation() throws BuildException {
		log("pathToAdd = "+pathToAdd, Project.MSG_VERBOSE);
		if(pathToAdd == null) throw new BuildException("you must specify a pathToAdd for an add operation");
		if(getProject() == null) throw new BuildException(" the project must be set before this class can be used");
		
		log("addto = "+addto, Project.MSG_VERBOSE);
		if(addto == null) throw new BuildException("addto mst be specified, valid values are " + ADDTO_FRONT + " and " + ADDTO_BACK);
		boolean isValid = addto.equalsIgnoreCase(ADDTO_FRONT) || addto.equalsIgnoreCase(ADDTO_BACK);
		log ("isValid = " + isValid, Project.MSG_DEBUG);
		if(!isValid) throw new BuildException("valid values for addto are "  + ADDTO_FRONT + " and " + ADDTO_BACK);
	}
	
	/**
	 * The path that you wish to add. This can be expressed like all
	 * the other Path definitions.
	 * @return Returns the pathToAdd.
	 */
	public Path getPathToAdd() {
		return pathToAdd;
	}

	public void setPathToAdd(Path pathToAdd) {
		this.pathToAdd = pathToAdd;
	}
	
	/**
	 * Specifies where the new value should be added.
	 * Valid values are FRONT and BACK.
	 * 
	 * @param addtoIn
	 */
	public void setAddto(String addtoIn) {
		addto = addtoIn;
		log ("addtoIn = " + addtoIn, Project.MSG_DEBUG);
		if(addtoIn.equalsIgnoreCase(ADDTO_FRONT)) {
			addtoValue = ClasspathOperation.ADD_FRONT;
			log("FRONT: addto value set to " + addtoValue, Project.MSG_DEBUG);
		}
		else if(addtoIn.equalsIgnoreCase(ADDTO_BACK)) {
			addtoValue = ClasspathOperation.ADD_BACK;	
			log("BACK: addto value set to " + addtoValue, Project.MSG_DEBUG);
		}		
	}
	
	public String getAddto() {
		return addto;
	}
	
	public int getAddtoValue() {
		return addtoValue;
	}

	

}
