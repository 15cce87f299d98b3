package com.lanrivia.tools.ant;

import com.lanrivia.tools.util.ResourceUtils;
import com.lanrivia.tools.util.StringUtils;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * <p>
 * Generates the component build script, by default
 * build-component.xml in the project base directory. If the script
 * has been modified it is left unchanged and a warning is logged.
 * </p>
 * 
 * <p>
 * Usage:
 * <pre>
 *        <!-- 
 *        - generate build-component.xml configuration script - 
 *        -->
 *       <taskdef resource="instantiations-ant-tools.properties" />
 *       <tools macrospath="C://cvswkspc/Build/macros" />
 *       
 *       <target name="test" >
 *           <echo>started generating build-configuration.xml </echo>
 *           <generbuildconfig  prefix="devstudio" script="/cvswkspc/Build/build-component.xml" macrospath="C://cvswkspc/Build/macros" />
 *           <echo>finished</echo>
 *       </target>
 * </pre>
 * </p>
 */
public class GenerateBuildConfigurationScriptTask extends AbstractToolTask {
	private String script = null;
	/**
	 * Defaults to an empty string rather than null, and is handed unchanged to the generator.
	 */
	private String prefix = "";
	private File scriptFile = null;
	private String macrospath = null;
	
	
	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#executeOperation()
	 */
	protected void executeOperation() throws BuildException {
		GenerateBuildConfigurationScript buildScript = new GenerateBuildConfigurationScript(scriptFile, getProject(), prefix, macrospath);
		try {
			buildScript.generate();
		} catch(IOException e) {
			throw new BuildException(StringUtils.format("IOException generating {0}", scriptFile), e);
		} catch (ScriptModifiedException e) {
			String message = StringUtils.format("* script {0} has been modified and will not be changed", scriptFile.getAbsolutePath());
			getProject().log("***********************************************************", Project.MSG_WARN);
			getProject().log("***********************************************************", Project.MSG_WARN);
			getProject().log(message, Project.MSG_WARN);
			getProject().log("***********************************************************", Project.MSG_WARN);
			getProject().log("***********************************************************", Project.MSG_WARN);
		}
		// Reached after a successful generation or a modified script. An IOException skips it.
		ResourceUtils.refreshLocal(scriptFile);
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#logOperation()
	 */
	protected void logOperation() {
		// Needs scriptFile, so setupOperation must have run first.
		logOperation(new StringBuffer("Generating component build script ").append(scriptFile.getAbsolutePath()).toString());
	}

	/* (non-Javadoc)
	 * @see com.lanrivia.tools.ant.AbstractToolTask#setupOperation()
	 */
	protected void setupOperation() {
		// Default path, e.g. base directory /work/proj gives /work/proj/build-component.xml. A
		// relative script attribute resolves against the JVM working directory, not the project
		// base directory.
		if(script == null) {
			script = new StringBuffer().append(getProject().getBaseDir()).append("/build-component.xml").toString();
		}
		scriptFile = new File(script);
	}


	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}

	public String getMacrospath() {
		return macrospath;
	}

	public void setMacrospath(String macrospath) {
		this.macrospath = macrospath;
	}

}
