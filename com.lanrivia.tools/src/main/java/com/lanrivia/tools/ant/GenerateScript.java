package com.lanrivia.tools.ant;

import com.lanrivia.tools.ant.templates.Template;
import com.lanrivia.tools.ant.templates.TemplateFactory;
import com.lanrivia.tools.util.ResourceUtils;
import com.lanrivia.tools.util.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Any generated build file will use this class.
 */
public abstract class GenerateScript 
{
    /**
     * This is the marker String for a script that is generated and should be overwriten.
     * Use StringUtils.format(SCRIPT_MARKER_STRING, editKey);
     */
   static final String SCRIPT_MARKER_STRING = "${0}=true$";
   
   /** This is an entry in the HashMap passed to the Template object. */
    protected static final String HASH_KEY_PROJECT_NAME      = "projectName"; 
    /** This is an entry in the HashMap passed to the Template object. */
    protected static final String HASH_KEY_DEFAULT_TARGET    = "defaultTarget"; 
    /** This is an entry in the HashMap passed to the Template object. */
    protected static final String HASH_KEY_EDIT_KEY          = "editKey"; 
    /** This is an entry in the HashMap passed to the Template object. */
    protected static final String HASH_KEY_MACROS_PATH       = "macrosPath"; 
 
   /**
    * The project call property to get the macros path.
    */
   protected static final String MACROS_PATH_PROPERTY = "eclipsetools.macros.path"; 

   /** 
    * This is the template used when a header needs to be produced. 
    * @see com.lanrivia.tools.ant.templates.Template for the correct
    *       format of the template.
    */
    protected static final String TEMPLATE_HEADER            = "header.template"; 
    /** 
     * This is the template used when a footer needs to be produced. 
     * @see com.lanrivia.tools.ant.templates.Template for the correct
     *       format of the template.
     */
    protected static final String TEMPLATE_FOOTER            = "footer.template"; 
    
   // instance members
    private TemplateFactory factory = null;
    private File script = null;
    private Project project = null;
    private String prefix = null;
    private String macrosPath = null;
    

    /**
     * Construct a script builder.
     * @param scriptIn the script to generate (must not be null)
     * @param projectIn the project this is ran from (must not be null)
     * @param prefixIn if not an empty string then the prefix will be prepended on a property
     */
    public GenerateScript(File scriptIn, Project projectIn, String prefixIn)
    {
        this.script = scriptIn;
        if( script == null )
        {
            throw new IllegalArgumentException("scriptIn can not be null");
        }
        this.project = projectIn;
        if( project == null )
        {
            throw new IllegalArgumentException("project can not be null");
        }
        this.prefix = prefixIn;
        if( prefix == null )
        {
            throw new IllegalArgumentException("prefix can not be null");
        }
        this.factory = TemplateFactory.getFactory(projectIn);
    }

    
    /**
     * Build the ant script file.
     * @throws IOException something bad happened while wienting / reading the file. 
     * @throws ScriptModifiedException the file has been modified and so the user needs 
     *                                 to remove the old file
     */
    public void generate() throws IOException, ScriptModifiedException
    {
        checkScript();
        PrintWriter writer = new PrintWriter(new FileWriter(script));
        try
        {
            generateHeader(writer);
            generate(writer);        
            generateFooter(writer);
        } finally
        {
            writer.close();
        }
        if( writer.checkError() )
        {
            throw new IOException(StringUtils.format("The script file {0} could not be written", script.getAbsolutePath()));
        }
        ResourceUtils.refreshLocal(script);
    }
    
    
    /**
     * Write the header to the file.
     * <br>Uses {@link #TEMPLATE_HEADER}.
     */
    protected void generateHeader(PrintWriter writer)
    {
        HashMap  map = new HashMap();
        map.put(HASH_KEY_PROJECT_NAME,   projectName());
        map.put(HASH_KEY_DEFAULT_TARGET, defaultTarget());
        map.put(HASH_KEY_EDIT_KEY,       editKey());
        if (macrosPath == null)
        {
            macrosPath = getProject().getProperty(MACROS_PATH_PROPERTY);
            if (macrosPath == null)
            {
                getProject().log("***************************************************************",Project.MSG_ERR);
                getProject().log("***************************************************************",Project.MSG_ERR);
                getProject().log("* One fo the following has to happen: ",Project.MSG_ERR);
                getProject().log("* -> macrospath needs to be passed in on ",Project.MSG_ERR);
                getProject().log("*     the eclipsetools.generateBuildJars call",Project.MSG_ERR);
                getProject().log("*     or the eclipsetools.generateBuildElements call",Project.MSG_ERR);
                getProject().log("* -> "+MACROS_PATH_PROPERTY+" must be set.",Project.MSG_ERR);
                getProject().log("***************************************************************",Project.MSG_ERR);
                getProject().log("***************************************************************",Project.MSG_ERR);
                throw new BuildException("no macrospath is set");
            }
        }
        map.put(HASH_KEY_MACROS_PATH,    macrosPath);
        Template header = factory.templateFor(TEMPLATE_HEADER);
        writer.println(header.text(map));
    }
    
    /**
     * Write the content of the file to the writer.
     */
    protected abstract void generate(PrintWriter writer);
    
    /**
     * Write the footer to the file.
     * <br>Uses {@link #TEMPLATE_FOOTER}.
     */
    protected void generateFooter(PrintWriter writer)
    {
        HashMap  map = new HashMap();
        Template footer = factory.templateFor(TEMPLATE_FOOTER);
        writer.println(footer.text(map));        
    }
    
    /**
     * Check the script file and make sure it can be generated.
     * @throws IOException something bad happened while writing the file
     * @throws ScriptModifiedException the file has been modified and so the user needs 
     *                                 to remove the old file
     */
    void checkScript() throws IOException, ScriptModifiedException
    {
        if( project == null )
        {
            throw new IllegalArgumentException("project can not be null");
        }
        if( script == null )
        {
            throw new IllegalArgumentException("script can not be null");
        }
        if( prefix == null )
        {
            prefix = "";
        }
        
        if( script.exists() )
        {
            // check to see if readable and not a dir
            if( ! script.canRead() ) 
            {
                String message = StringUtils.format("The script file {0} can not be read ",script.getAbsolutePath());
                throw new IllegalArgumentException(message); 
            }
            if( ! script.canWrite() ) 
            {
                String message = StringUtils.format("The script file {0} can not be written ",script.getAbsolutePath());
                throw new IllegalArgumentException(message); 
            }
            if( script.isDirectory() ) 
            {
                String message = StringUtils.format("The script file {0} can not be a directory ",script.getAbsolutePath());
                throw new IllegalArgumentException(message); 
            }
            
            // could throw an IOException
            FileReader reader = null;
            try
            {
               reader = new FileReader(script);
               char buf[] = new char[1000];
               int read = reader.read(buf); 
               if( read != -1 )
               {
                  String data = new String(buf);
                  
                  // if this does not contain the global edit key...we know it was modified
                  int pos = data.indexOf(StringUtils.format(SCRIPT_MARKER_STRING,editKey()));
                  
                  if( pos < 0 )
                  {
                      String message = StringUtils.format("The script file {0} has been modified and it will not be overwritten", script.getAbsolutePath());
                      throw new ScriptModifiedException(message);
                  }
               }
            } finally
            {
              if( reader != null ) reader.close();
            }            
            
        }
        else
        {
            // the script does not exist yet, so its parent directory must exist and be writable
            File absScript = script.getAbsoluteFile();
            File parent = absScript.getParentFile();
            if( parent == null )
            {
                String message = StringUtils.format("The parent of the script file {0} does not exist", absScript.getAbsolutePath());
                throw new IllegalArgumentException(message);
            }
            else if( ! parent.canWrite() )
            {
                String message = StringUtils.format("The parent of the script file {0} can not be written", absScript.getAbsolutePath());
                throw new IllegalArgumentException(message);
            }
        }                        
    }
    
    /** 
     * get the script file
     */
    protected File getScript()
    {
        return script;
    }


    /**
     * Set the script file
     */
    protected void setScript(File script)
    {
        this.script = script;
    }

    /**
     * Name of the project when it is loaded.
     */
    public abstract String projectName();
   
    /**
     * Target that will run if nothing is passed in.
     */
    public abstract String defaultTarget();
   
    /**
     * Edit key to test for when the ant file is being edited by the user.
     */
    public abstract String editKey();


    /** 
     * get the factory
     */
    protected TemplateFactory getFactory()
    {
        return factory;
    }


    /**
     * Set the factory
     */
    protected void setFactory(TemplateFactory factory)
    {
        this.factory = factory;
    }

    /** 
     * get the project
     */
    protected Project getProject()
    {
        return project;
    }

    /**
     * Set the project
     */
    protected void setProject(Project project)
    {
        this.project = project;
    }

    /** 
     * get the prefix
     */
    protected String getPrefix()
    {
        return prefix;
    }

    /**
     * Set the prefix
     */
    protected void setPrefix(String prefix)
    {
        if (prefix == null) prefix = "";
        if (prefix.length() > 0 && !prefix.endsWith(".")) {
            prefix += ".";
        }
        this.prefix = prefix;
    }

    
   /**
    * @return Returns the macrosPath.
    */
   public String getMacrosPath()
   {
   
       return macrosPath;
   }
   
   
   /**
    * @param macrosPath The macrosPath to set.
    */
   public void setMacrosPath(String macrosPath)
   {
   
       this.macrosPath = macrosPath;
   }
}
