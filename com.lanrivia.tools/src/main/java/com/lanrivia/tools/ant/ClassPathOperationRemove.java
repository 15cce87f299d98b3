package com.lanrivia.tools.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.Path;

/**
 * This operation removes any element in the classpath that contain the 
 * element that is passed in in the element field. The element attribute 
 * is compared in a case sensitive manner.
 * 
 * <pre>
 *         <taskdef resource="instantiations-ant-tools.properties" />
 *         
 *         <target name="test" >
 *            <echo >starting build</echo>
 *            
 *            <makeClassPathOperation id="removeop">
 *               <remove  element="/dirC/"/>
 *            </makeClassPathOperation>
 *            
 *            <property name="classpath" value="/dirA/dirB:/dirB/dirC/acme.jar" />
 *            
 *            <echo>classpath = ${classpath}</echo>
 *            
 *            <modifyClassPath property="classpath">
 *               <operation refid="removeop" />
 *            </modifyClassPath>
 *            
 *            <echo>classpath = ${classpath}</echo>
 *            
 *            <echo >build complete</echo>
 *         </target>
 * </pre>
 *
 */
public class ClassPathOperationRemove extends DataType implements IClassPathOperation {
	
	/**
	 * Set from the element attribute. It stays null until then, and doOperation rejects null.
	 */
	private String element;

	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.IClassPathOperation#doOperation(org.apache.tools.ant.types.Path)
	 */
	public Path doOperation(Path ref) {	
		Path newPath = null;

		// Validation comes before logging and the remove call, so a missing element fails the
		// build before anything is logged or changed.
		validateOperation();
		logOperation();
		
		try {
			// An IllegalArgumentException from the remove is reported as a build failure, with the
			// original exception kept as the cause.
			newPath = ClasspathOperation.remove(element, ref, getProject());
		} catch(IllegalArgumentException e) {
			throw new BuildException("internal error removing segment from the path", e);
		}
		
		return newPath;
	}
	
	protected void logOperation() {
		log("Remove");
		log("element = " + element);
	}

	
	protected void validateOperation() throws BuildException {
		if(element == null) throw new BuildException("you must specify an element for a remove operation");

	}
	
	public String getElement() {
		return element;
	}
	public void setElement(String element) {
		this.element = element;
	}
}
