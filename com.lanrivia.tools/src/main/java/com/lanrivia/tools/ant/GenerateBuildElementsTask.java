package com.lanrivia.tools.ant;

import com.lanrivia.tools.util.ResourceUtils;
import com.lanrivia.tools.util.StringUtils;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class GenerateBuildElementsTask extends AbstractToolTask
{
  private String script = null;
  private File scriptFile = null;
  private String prefix = null;
  private String macrosPath = null;
  
  /**
   * generate the ant script and refresh it in the workspace.
   */  
  protected void executeOperation() throws BuildException
  {
    GenerateElementsScript gs = new GenerateElementsScript(scriptFile, getProject(), prefix);
    gs.setMacrosPath(macrosPath);
    try
    {
      gs.generate();
    } catch (IllegalArgumentException e)
    {
      throw new BuildException(StringUtils.format("Error with script file {0}",script), e);
    } catch (IOException e)
    {
      throw new BuildException(StringUtils.format("IO error creating the script {0}",script), e);
    } catch (ScriptModifiedException e)
    {
      String message =
          StringUtils.format("* script {0} has been modified and will not be changed", scriptFile.getAbsolutePath());
      getProject().log("***********************************************************", Project.MSG_WARN);
      getProject().log("***********************************************************", Project.MSG_WARN);
      getProject().log(message, Project.MSG_WARN);
      getProject().log("***********************************************************", Project.MSG_WARN);
      getProject().log("***********************************************************", Project.MSG_WARN);
        
    }
    ResourceUtils.refreshLocal(scriptFile);
  }
  
  /**
   * generate logging statements<p>
   * <ol><li>logs the name of the script being generated</li>
   * <li>logs the basedir of the to project</li></ol>
   */
  protected void logOperation()
  {
    logOperation(StringUtils.format("Generating ant script {0}", scriptFile.getAbsolutePath()),Project.MSG_INFO);
    logOperation(StringUtils.format("project basedir: {0}", getProject().getBaseDir().getAbsolutePath()),Project.MSG_VERBOSE);
    logOperation(StringUtils.format("cwd: {0}", new File(".").getAbsolutePath()),Project.MSG_VERBOSE);
  }

  /**
   * initialize the structures used by the task.
   */
  protected void setupOperation()
  {
    if (script == null)
    {
      scriptFile = 
        new File(getProject().getBaseDir().getAbsolutePath() + "/build-elements.xml");
    }
    else
    {
      scriptFile = new File(script);
    }
    if (prefix == null )
    {
       prefix ="";
    }
  }
  
  /**
   * Validate that everything in the task is correct.
   * @throws BuildException if the task contains invalid data.
   */
  protected void validateOperation() throws BuildException
  {
    String property = getProject().getProperty((prefix.length() > 0 ? prefix + "." : "") + GenerateElementsScript.FEATURE_ID_PROPERTY);

    if(property == null)
    {
      throw new BuildException(StringUtils.format("could not find property {0} make sure you have loaded build.properties", GenerateElementsScript.FEATURE_ID_PROPERTY ));
    }
  }
  /**
   * return the path to the ant script.
   * @return the path to the ant script 
   */
  public String getScript()
  {
      return script;
  }

  /**
   * set the path for the generated ant script 
   * @param scriptIn ant script 
   */
  public void setScript(String scriptIn)
  {
      this.script = scriptIn;
  }

  /**
   * @param prefix The prefix to set.
   */
  public void setPrefix(String prefix)
  {
    this.prefix = prefix;
  }

  /**
   * @param macrosPath The macros path to set.
   */
  public void setMacrosPath(String macrosPath)
  {
    this.macrosPath = macrosPath;
  }
  
}
