package com.lanrivia.tools.ant;

import com.lanrivia.tools.plugin.GenerateFeatureXML;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.eclipse.core.runtime.CoreException;
import org.xml.sax.SAXException;

/**
 * Ant task that generates a feature file from a source feature.xml.
 */
public class GenerateFeatureXMLTask extends AbstractToolTask
{
  private String source = null;
  private String dest = null;
  private File sourceFile = null;
  private File destFile = null;
  
  public GenerateFeatureXMLTask()
  {
  }

  /**
   * setup the task    
   */
  protected void setupOperation()
  {

    if (dest != null)
    {
      destFile = new File(dest);
    }
    if (source != null)
    {
      sourceFile = new File(source);
    }
      
  }

  /**
   * validate the task
   * @throws BuildException if the task is not valid
   */
  protected void validateOperation() throws BuildException
  {
    if (source == null || source.length() == 0)
    {
      throw new BuildException("must have a source feature file");
    }
    if (dest == null || dest.length() == 0)
    {
      throw new BuildException("must have a destination for the feature file");
    }
    logOperation("copying " + sourceFile + " to " + destFile);
 
  }

  /**
   * copy the feature file. 
   */
  protected void executeOperation() throws BuildException
  {
    GenerateFeatureXML genFeature = new GenerateFeatureXML(this);
    try
    {
      genFeature.setDestination(destFile);
      genFeature.createNewFeature(sourceFile);
      logOperation("************************************************************", Project.MSG_WARN);
      logOperation("* GenerateFeatureXML:createNewFeature(File file)", Project.MSG_WARN);
      logOperation("* this method has been deprocated and will eventually be removed", Project.MSG_WARN);
      logOperation("************************************************************", Project.MSG_WARN);
      
    } catch (IOException e)
    {
      throw new BuildException("error copying " + sourceFile + " to " + destFile, e);
    } catch (SAXException e)
    {
      throw new BuildException("error copying " + sourceFile + " to " + destFile, e);
    } catch (TransformerException e)
    {
      throw new BuildException("error copying " + sourceFile + " to " + destFile, e);
    } catch (CoreException e)
    {
      throw new BuildException(e.getMessage(), e);
    }
  }
  
  /**
   * Get the destination file.
   * @return java.lang.String
   */
  public String getDest()
  {
    return dest;
  }
  /**
   * Set the destination file. 
   * @param dest The dest to set.
   */
  public void setDest(String dest)
  {
    this.dest = dest;
  }
  /**
   * Get the source file. 
 * @return Returns the source.
 */
public String getSource()
  {
    return source;
  }
  /**
   * Sets the source file.
   * @param source The source to set.
   */
  public void setSource(String source)
  {
    this.source = source;
  }
}
