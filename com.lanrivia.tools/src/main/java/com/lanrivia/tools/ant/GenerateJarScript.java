/*
 * Writes the body of an Ant build script in three sections: compile targets, then jar build
 * targets, then source zip targets. The base class's generate() puts the header before this body
 * and the footer after it. Each section works out the comma-separated compile order from project
 * properties through compileOrder and renders one per-element template for each entry. It then
 * prints an aggregate template, whose dependency list is the comma-joined target names, followed
 * by the per-element texts it buffered. The properties must be loaded before generation, or
 * compileOrder throws a BuildException. The optional sourceVersion affects only the compile
 * section.
 */
package com.lanrivia.tools.ant;

import com.lanrivia.tools.ant.templates.Template;
import com.lanrivia.tools.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Generate the script that builds the project's jars.
 */
public class GenerateJarScript extends GenerateScript 
{
    //  names in the GenerateScript to use hashMap to generate files    
    static final String HASH_KEY_DEPENDANCIES          = "dependancies"; 
    /**
     * Keys of the map handed to Template.text; each section clears and refills one map with these
     * for every compile-order element.
     */
    static final String HASH_KEY_COMPILE_LIB           = "compileTarget"; 
    static final String HASH_KEY_JAR_LIB               = "jarTarget";
    static final String HASH_KEY_LIB                   = "lib";
    static final String HASH_KEY_ZIP_SRC               = "zipTarget";
    static final String HASH_KEY_LIB_SRC               = "libSrcZip";
    static final String HASH_KEY_SOURCE                = "source";
    static final String HASH_KEY_OUTPUT                = "output";
    static final String HASH_KEY_SOURCE_VERSION        = "sourceVersion";
    
    // global properties to use in this class
    static final String COMPILE_ORDER_PROPERTY         = "jars.compile.order"; 
    /**
     * Fallback list that compileOrder scans when no compile order property is set; entries are
     * comma separated, as in main.
     */
    static final String BIN_INCLUDES_PROPERTY          = "bin.includes";
    /**
     * Joined with a jar name to form a property name, for example "source.My.jar", optionally
     * after the prefix.
     */
    static final String SOURCE_START_PROPERTY          = "source.";
    
    // template names
    static final String TEMPLATE_COMPILE_LIBS          = "compile-libs.template"; 
    /**
     * Looked up through getFactory().templateFor; each plural name is the aggregate template of a
     * section and each singular name is rendered once per element.
     */
    static final String TEMPLATE_COMPILE_LIB           = "compile-lib.template"; 
    static final String TEMPLATE_BUILD_JARS            = "build-jars.template"; 
    static final String TEMPLATE_BUILD_JAR             = "build-jar.template"; 
    static final String TEMPLATE_BUILD_JAR_SRC         = "build-jar-src.template"; 
    static final String TEMPLATE_ZIP_SRCS              = "zip-srcs.template"; 
    static final String TEMPLATE_ZIP_SRC               = "zip-src.template"; 
    
    //Default sourceLevel
    //null means do nothing
    private String sourceVersion = null;

    /**
     * Constructor for GenerateJarScript.
     * @param script the script to write
     * @param project the project to get properties from
     * @param prefixIn if not an empty string then the prefix will be prepended on a property
     *                 examples:  prefixIn = "a." ==> "a.source."+keyIn
     * @param sourceVersionIn add the source version to the lib file, and if the parameter is null, 
     * it means do nothing
     */
    public GenerateJarScript(File script, Project project , 
                             String prefixIn, String sourceVersionIn) 
    {
        // The base constructor throws IllegalArgumentException for a null script, project or
        // prefix, so callers pass "" for no prefix.
        super(script, project, prefixIn);
        // A null argument keeps the field null, which later makes generateCompile put an empty
        // string under the source version key.
        if(sourceVersionIn != null) {
            sourceVersion = sourceVersionIn;   
        }
        
    }

    /**
     * main method for testing
     */
    public static void main(String args[]) 
    {
        // Builds an in-memory project whose properties mimic a loaded build.properties, then
        // writes one script without a source version and one with "2.1".
        Project project = new Project();
        project.setBaseDir(new File("/tmp"));
        project.setName("testProject");
        
        // set up some global properties
        project.setProperty(BIN_INCLUDES_PROPERTY, "META-INF/, plugin.xml, library.jar, My.jar");
        project.setProperty(COMPILE_ORDER_PROPERTY, "library.jar, My.jar");
        project.setProperty("source.library.jar", "testscripts/");
        project.setProperty("source.My.jar", "images/");
        project.setProperty("output.library.jar", "bin/");
        project.setProperty("output.My.jar", "bin-another/");
        // generateHeader needs this property or a macros path set on the object, otherwise it
        // throws BuildException.
        project.setProperty(GenerateScript.MACROS_PATH_PROPERTY, "/tmp");
        project.addBuildListener(new BuildListener());
        // An empty prefix means compileOrder reads the unprefixed property names such as
        // "jars.compile.order".
        GenerateJarScript gs = new GenerateJarScript(new File("/tmp/ant.xml"), project, "",null);
        
        
        try 
        {
            // Throws ScriptModifiedException if /tmp/ant.xml already exists without the marker;
            // BuildException is unchecked and is not caught here.
            gs.generate();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ScriptModifiedException e) {
            e.printStackTrace();
        }
        
        gs = new GenerateJarScript(new File("/tmp/ant1.xml"), project, "","2.1");
        try 
        {
            gs.generate();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ScriptModifiedException e) {
            e.printStackTrace();
        }
        
        System.out.println("script: "+gs.getScript());
    }
    
    protected void generate(PrintWriter writer)
    {
        // Each section calls compileOrder again, so the three sections can only disagree if the
        // project properties change between calls.
        generateCompile(writer);
        generateBuild(writer);
        generateZip(writer);
    }
    protected void generateCompile(PrintWriter writer)
    {
        // The map is cleared per element, so when the aggregate template is rendered it still
        // holds the last element's entries plus the dependency list.
        HashMap  map = new HashMap();
        
        
        Template compileLibs = getFactory().templateFor(TEMPLATE_COMPILE_LIBS);
        Template compileLib = getFactory().templateFor(TEMPLATE_COMPILE_LIB);
        
        String compileOrder = compileOrder(getPrefix());
        
        // StringTokenizer skips empty tokens, so "a.jar,,b.jar" yields two elements; an empty
        // order gives no per-element text and an empty dependency list.
        StringTokenizer tokenizer = new StringTokenizer(compileOrder, ",");
        
        boolean first = true;
        StringBuffer buf = new StringBuffer();
        ArrayList libraries = new ArrayList();
        
        while (tokenizer.hasMoreTokens()) 
        {
              // need to add in the , in-between elmenents
              if(first) 
              {
                  first = false;
              } else 
              {
                  // A comma goes before every element but the first: "library.jar, My.jar" builds
                  // "compile_library_jar,compile_My_jar".
                  buf.append(",");
              }
              String element = tokenizer.nextToken().trim();
              // Dots become underscores, so "My.jar" gives "compile_My_jar" and "." gives
              // "compile__".
              String target = "compile_"+element.replace('.','_');
              
              // build template for element
              map.clear();
              map.put(HASH_KEY_COMPILE_LIB, target);
              // These values are property names, not their values, for example "source.My.jar" and
              // "output.My.jar".
              map.put(HASH_KEY_SOURCE, SOURCE_START_PROPERTY+element);
              map.put(HASH_KEY_OUTPUT, "output."+element);
              if(sourceVersion == null)
              {
                  map.put(HASH_KEY_SOURCE_VERSION, "");
              }else
              {
                  // With sourceVersion "2.1" this yields the text sourceVersion="2.1"; when it is
                  // null the entry is an empty string.
                  map.put(HASH_KEY_SOURCE_VERSION, "sourceVersion=\""+sourceVersion+"\"");
              }
              // Per-element texts are buffered so the aggregate text, which needs the complete
              // dependency list, can be printed before them.
              libraries.add(compileLib.text(map));
              buf.append(target);
        }
        
        map.put(HASH_KEY_DEPENDANCIES, buf.toString());
        writer.println(compileLibs.text(map));
        Iterator iter = libraries.iterator();
        // iterate over an array to print it out
        while(iter.hasNext())
        {
            String element = (String) iter.next();
            writer.println(element);
        }
    }

    /**
     * Get the compile order: the jars.compile.order property if it is set,
     * otherwise the last jar in bin.includes that has a matching source entry.
     * @param prefix prefix prepended on the property names
     * @return the compile order
     */
    private String compileOrder(String prefix)
    {
        // Normalises the prefix: null or empty becomes "", and a missing trailing dot is added, so
        // "a" becomes "a.".
        String pfx = prefix;
        getProject().log("pfx = |"+pfx+"|",Project.MSG_VERBOSE);
        
        if(pfx == null || pfx.length() == 0)
        {
            pfx = "";
        }
        
        if(pfx.length() > 0 && !pfx.endsWith("."))
        {
            pfx += ".";
        }
        getProject().log("pfx = |"+pfx+"|",Project.MSG_VERBOSE);        
        
        // An explicit compile order property takes priority and is returned unchanged, including
        // any spaces after commas.
        String ret = getProject().getProperty(pfx+COMPILE_ORDER_PROPERTY);
        
        getProject().log("get Property "+pfx+COMPILE_ORDER_PROPERTY+" = "+ret, Project.MSG_VERBOSE);
        
        if(ret == null)
        {
            getProject().log("Inside ret == null ",Project.MSG_VERBOSE);
            String bin = getProject().getProperty(pfx+BIN_INCLUDES_PROPERTY);
            getProject().log("get Property "+pfx+BIN_INCLUDES_PROPERTY+" = "+bin, Project.MSG_VERBOSE);
            
            if(bin != null)
            {
                getProject().log("Inside bin != null ",Project.MSG_VERBOSE);

                StringTokenizer tokenizer = new StringTokenizer(bin,",");
                while(tokenizer.hasMoreTokens())
                {
                    String token = tokenizer.nextToken().trim();
                    getProject().log("token =  "+token,Project.MSG_VERBOSE);
                    // Only entries ending in ".jar" (case-sensitive) or exactly "." are
                    // considered; entries such as "plugin.xml" or "META-INF/" are skipped.
                    if(token.endsWith(".jar") || token.equals("."))
                    {
                        getProject().log("Inside token ends with .jar ",Project.MSG_VERBOSE);
                        
                        String source = getProject().getProperty(pfx+SOURCE_START_PROPERTY+token);
                        getProject().log("source =  "+source,Project.MSG_VERBOSE);
                        
                        if(source != null)
                        {
                           getProject().log("Inside source != null ",Project.MSG_VERBOSE);
                            // Every match overwrites ret, so the result is a single name, the last
                            // matching entry. With main's properties and no compile order, it
                            // would be "My.jar".
                            ret = token;
                        }
                    }
                }
            }               
        }
        
        if(ret == null )
        {
            // Reached when neither property yields a name; the explanation is logged before the
            // BuildException so the user sees the likely causes.
            String cr = System.getProperty("line.separator", "\n"); 
            String template = "{0} does not exist in the build.properties file"+cr+
                              "* and {1} does not include a jar file that has a matching source."+cr+
                              "* entry.  Make sure the build.properties is included";
            String data[] = new String[2];
            data[0] = pfx+COMPILE_ORDER_PROPERTY;
            data[1] = pfx+BIN_INCLUDES_PROPERTY;
            // Puts the two prefixed property names into the message.
            String message = StringUtils.format(template, data);
            
            getProject().log("*****************************************************************");
            getProject().log("* "+message);
            getProject().log("* there are two possible errors:");
            getProject().log("* 1) the build.properties was not loaded into the build file");
            getProject().log("*    prior to calling this task ");
            getProject().log("* 2) there is not a matching source entry for a jar file");
            getProject().log("*    in the bin.includes");
            getProject().log("*");
            getProject().log("* Given this build.properties file below,");
            getProject().log("* the above error would be thrown:");
            getProject().log("* ");
            getProject().log("* source.designer.jar = src");
            getProject().log("* bin.includes = about.html,\\");
            getProject().log("*                about.ini,\\");
            getProject().log("*                about.properties,\\");
            getProject().log("*     \t\t\tdesigner_jdt.jar");
            getProject().log("* output.designer.jar = bin");
            getProject().log("*****************************************************************");
            throw new BuildException(message);
        }
        
        return ret;
        
    }
    protected void generateBuild(PrintWriter writer)
    {
        HashMap  map = new HashMap();
        
        Template buildJars = getFactory().templateFor(TEMPLATE_BUILD_JARS);
        Template buildJar = getFactory().templateFor(TEMPLATE_BUILD_JAR);
        Template buildJarSrc = getFactory().templateFor(TEMPLATE_BUILD_JAR_SRC);
        
        String compileOrder = compileOrder(getPrefix());
        
        StringTokenizer tokenizer = new StringTokenizer(compileOrder, ",");
        
        boolean first = true;
        StringBuffer buf = new StringBuffer();
        ArrayList libraries = new ArrayList();
        
        while (tokenizer.hasMoreTokens()) 
        {
            // need to add in the , in-between elmenents
            if(first) 
            {
                first = false;
            } else 
            {
                buf.append(",");
            }
            String element = tokenizer.nextToken().trim();
            String jarFile = element;
            // The build target depends on the compile target named by the same dot-to-underscore
            // rule as in generateCompile, so the two sections must keep that rule the same:
            // "My.jar" gives "build_My_jar" depending on "compile_My_jar".
            String target = "build_"+element.replace('.','_');
            String depend = "compile_"+element.replace('.','_');
            
            // build template for element
            map.clear();
            map.put(HASH_KEY_JAR_LIB, target);
            map.put(HASH_KEY_LIB, jarFile);
            map.put(HASH_KEY_DEPENDANCIES, depend);
            map.put(HASH_KEY_OUTPUT, "output."+element);
            // The "." element is rendered with the build-jar-src template, every other element
            // with the build-jar template.
            if ( element.equals(".") )
            {
              libraries.add(buildJarSrc.text(map));
            }
            else
            {
              libraries.add(buildJar.text(map));
            }
            buf.append(target);
        }
        
        // The aggregate build template receives the comma-joined build target names as its
        // dependencies.
        map.put(HASH_KEY_DEPENDANCIES, buf.toString());
        writer.println(buildJars.text(map));
        Iterator iter = libraries.iterator();
        // iterate over an array to print it out
        while(iter.hasNext())
        {
            String element = (String) iter.next();
            writer.println(element);
        }
    }
    
    protected void generateZip(PrintWriter writer)
    {
        HashMap  map = new HashMap();
        
        Template zipSrcs = getFactory().templateFor(TEMPLATE_ZIP_SRCS);
        Template zipSrc = getFactory().templateFor(TEMPLATE_ZIP_SRC);
        
        String compileOrder = compileOrder(getPrefix());
        
        StringTokenizer tokenizer = new StringTokenizer(compileOrder, ",");
        
        boolean first = true;
        StringBuffer buf = new StringBuffer();
        ArrayList libraries = new ArrayList();
        
        while (tokenizer.hasMoreTokens()) 
        {
            // need to add in the , in-between elements
            if(first) 
            {
                first = false;
            } else 
            {
                buf.append(",");
            }
            String element = tokenizer.nextToken().trim();
            String file = element;
            if ( element.equals(".") )
            {
             // The "." element gets a file name made of two Ant property references, which is
             // written into the script unresolved.
             file = "${Project-Id}_${Project-Version}.jar"; 
            }
            String target = "zip_"+element;
            // The replacement "\\_src" means a literal "_src", and the pattern ignores the case of
            // "jar": "zip_My.jar" becomes "zip_My_src", while "zip_." stays unchanged.
            target = target.replaceAll("\\.[Jj][Aa][Rr]", "\\_src");
            
            // build template for element
            map.clear();
            map.put(HASH_KEY_ZIP_SRC, target);
            // libName drops everything from the last dot, dot included, so "My.jar" gives
            // "Mysrc.zip".
            map.put(HASH_KEY_LIB_SRC, libName(file,"src.zip"));
            map.put(HASH_KEY_SOURCE, SOURCE_START_PROPERTY+element);
            libraries.add(zipSrc.text(map));
            buf.append(target);
        }
        
        map.put(HASH_KEY_DEPENDANCIES, buf.toString());
        writer.println(zipSrcs.text(map));
        Iterator iter = libraries.iterator();
        // iterate over an array to print it out
        while(iter.hasNext())
        {
            String element = (String) iter.next();
            writer.println(element);
        }
    }
    
    /* 
     * Replace everything from the last '.' of target on with end.
     */
    String libName(String target, String end)
    {
        // A name without a dot gives -1 here, and substring then throws
        // StringIndexOutOfBoundsException.
        int dot = target.trim().lastIndexOf('.');
        return target.substring(0,dot)+end;
    }
    
    /*
     * @see GenerateScript#defaultTarget()
     */
    public String defaultTarget()
    {
        // Put into the header template's map under the default-target key.
        return "build_all_jars";
    }
    
    /*
     * @see GenerateScript#projectName()
     */
    public String projectName()
    {
        // Put into the header template's map as the project name.
        return "build_all";
    }
    
    /*
     * @see GenerateScript#editKey()
     */
    public String editKey()
    {
        // checkScript looks for the marker built from this key in the first 1000 characters of an
        // existing script and refuses to overwrite a script without it. Changing the key makes
        // previously generated scripts count as modified.
        return "generateBuildJars";
    }
}
