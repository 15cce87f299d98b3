package com.lanrivia.tools.classpath;

import com.lanrivia.tools.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class reads the Bundle-ClassPath of a plugin's manifest
 * and explodes the jar files
 */
public class ExplodeJars  {

  private final static String PLUGIN_FILE_NAME = "plugin.xml";
  private final static String MANIFEST_FILE_NAME = "META-INF/MANIFEST.MF";
  private final static String BUILD_PROPERTIES_NAME = "build.properties";
  
  // initial size of the classpath buffer (the Bundle-ClassPath entry in the MANIFEST.MF)
  private final static int BUFFER_SIZE = 120;

  
  private File pluginRoot = null;
  
  private boolean useManifest = false;
  
  private Properties buildProperties = null;
  
  private File binDotDir = null;


  public ExplodeJars(File pluginRoot) {
    
    this.pluginRoot = pluginRoot;
  }
  

  // Public Methods
  
  public void explode() throws IOException {
    validate();
    processPluginOrManifest();
  }

 
  // Private Methods
    
  private void validate() {
    
    if (!pluginRoot.exists()) {
      throw new IllegalArgumentException("Plugin Root does not exist"); //$NON-NLS-1$
    }

    if (!pluginRoot.isDirectory()) {
      throw new IllegalArgumentException("Plugin Root is not a Directory"); //$NON-NLS-1$
    }   
  }
  
  private void processPluginOrManifest() throws IOException {
    
    File pluginFile = new File(pluginRoot, PLUGIN_FILE_NAME);
    File manifestFile = new File(pluginRoot, MANIFEST_FILE_NAME);
    String binDotPathName = null;
    
    if (!pluginFile.exists() && !manifestFile.exists()) {
      throw new FileNotFoundException(new StringBuffer("could not find either ")
                      .append(MANIFEST_FILE_NAME)
                      .append(" or ")
                      .append(PLUGIN_FILE_NAME)
                      .append(" in ").append(pluginRoot)
                      .toString());
    }
    
    if (manifestFile.exists()) {
      useManifest = true;
    }
                    
    try {
      loadBuildProperties();
      binDotPathName = buildProperties.getProperty("output..");
      if (binDotPathName == null) {
        binDotPathName = "bin"; //$NON-NLS-1$
      }      
    } catch (FileNotFoundException e) {
      // if build.properties doesn't exist, grab the default location
      binDotPathName = "bin";  //$NON-NLS-1$
    }
    
    binDotDir = new File(pluginRoot, binDotPathName);

    // for now only the manifest is handled

   if (useManifest) {
     processManifest(manifestFile);
   }
  }

  /**
   * loads the build properties
   * @throws IOException
   */
  private void loadBuildProperties() throws IOException {
    
    InputStream is = null;
    File buildFile = new File(pluginRoot, BUILD_PROPERTIES_NAME);
    
    buildProperties = new Properties();
    
    try {
      is = new FileInputStream(buildFile);
      buildProperties.load(is);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException ignore) {
        }
      }
    }
  }
  
  /**
   * Explodes the jars on the manifest's classpath and writes the remaining entries back.
   * 
   * @param manifestFileIn
   */
  private void processManifest(File manifestFileIn) throws IOException {
    
    int posComma = 0;
    
    ManifestFile manifestFile = new ManifestFile(manifestFileIn);
    String classpath = manifestFile.getClasspath();
    StringTokenizer tokenizer = new StringTokenizer(classpath, ","); //$NON-NLS-1$ 
    StringBuffer newClasspath = new StringBuffer(BUFFER_SIZE);
    String newCp = null;
    
    while (tokenizer.hasMoreTokens()) {
      String elem = tokenizer.nextToken().trim();

      // "." and non-jar entries are not exploded; keep them on the classpath
      if (elem.equals(".") || !elem.endsWith("jar")) { //$NON-NLS-1$ //$NON-NLS-2$
        newClasspath.append(elem).append(',');
        continue;
      }
      

      if (elem.endsWith("jar")) { //$NON-NLS-1$
        // explode the jar file
        File jarFile = new File(pluginRoot, elem);
        FileUtilities.unzipDirectory(jarFile, binDotDir);
        cleanUpMetaInf(binDotDir);
      }  
    }
    
    // remove the ',' in the end, if this exists
    posComma = newClasspath.lastIndexOf(","); //$NON-NLS-1$
    if (posComma >= 0) {
      newCp = newClasspath.substring(0, posComma);
    } else {
      newCp = newClasspath.toString();
    }
    

    manifestFile.setClasspath(newCp);
    manifestFile.write();
    
  }
  
  /**
   * Cleans up Meta-Inf dir, if it exists
   * 
   * @param dir
   */
  private void cleanUpMetaInf(File dir) {
    
    File[] metainfDirs = dir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.startsWith("META-INF"); //$NON-NLS-1$
      }
    });
    
    for (int i=0; i<metainfDirs.length; i++) {
      FileUtilities.delete(metainfDirs[i]);
    }
  }


}
