package com.lanrivia.tools.classpath;

import com.lanrivia.tools.ToolsLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Holds the information relating to how certain characteristics of an Eclipse project classpath
 * should change when transitioning to another system or machine.
 * <p>
 * Specifically resolving variables and alternate project jars are common tasks when projects are
 * transported to another machine and should be replaced by jars loaded by Ant as part of a build
 * script.
 * <p>
 * Configuration maps contain multiple configurations have references to other resources.
 */
public class BuildConfigMap {

    private final IFile buildConfigMapFile;

    private BuildConfig[] elements = null;

    private Map elementMap = null;

    /**
     * Constructor
     * 
     * @param buildConfigurationFile
     *            the file containing the build configuration data
     */
    public BuildConfigMap(IFile buildConfigurationFile) {
        this.buildConfigMapFile = buildConfigurationFile;
    }

    /**
     * Answer the list of build configurations associated with this build configuration mapping
     * sorted by alphabetical order by name.
     * 
     * @return the list (not null)
     */
    public BuildConfig[] getConfigurations() throws CoreException {
        loadContent();
        return elements;
    }

    /**
     * Answer the named build configuration.
     * 
     * @param configName
     *            the configuration name
     * @return the configuration or <code>null</code> if unknown
     */
    public BuildConfig getConfiguration(String configName) throws CoreException {
        loadContent();
        return (BuildConfig) elementMap.get(configName);
    }

    /**
     * Load the XML content of this configuration file.
     */
    private void loadContent() throws CoreException {

        // only load if necessary
        if (elements != null) return;

        XMLReader xmlReader;
        try {
            xmlReader = XMLReaderFactory.createXMLReader();
        }
        catch (SAXException e) {
            throw new CoreException(
                ToolsLog.createStatus(IStatus.ERROR, 0, "Failed to create XMLReader", e));
        }

        // do not resolve external entities; ignored if the parser does not support the features
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXException e) {
        }

        BuildConfigMapReader buildReader = new BuildConfigMapReader();

        xmlReader.setContentHandler(buildReader);

        InputStream stream = null;
        try {
            stream = buildConfigMapFile.getContents();
            xmlReader.parse(new InputSource(stream));
        }
        catch (SAXException e) {
            throw new CoreException(
                ToolsLog.createStatus(IStatus.ERROR, 0, new StringBuffer("Failed to read ").append(
                    buildConfigMapFile).toString(), e));
        }
        catch (IOException e) {
            throw new CoreException(
                ToolsLog.createStatus(IStatus.ERROR, 0, new StringBuffer("Failed to read ").append(
                    buildConfigMapFile).toString(), e));
        }
        finally {
            try {
                if (stream != null) stream.close();
            }
            catch (IOException e) {
            }
        }

        Collection sorted = new TreeSet();
        elementMap = buildReader.getElements();
        sorted.addAll(elementMap.keySet());
        elements = new BuildConfig[sorted.size()];

        int index = 0;
        Iterator iter = sorted.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            elements[index++] = (BuildConfig) elementMap.get(name);
        }
    }

    /**
     * Transform classpath from one configuration to another
     * 
     * @param transform
     *            the helper which makes the transformation
     * @param oldConfigName
     *            the current configuration that the project classpath is mapped to
     * @param newConfigName
     *            the configuration that the classpath should be changed to
     * @param monitor
     *            the progress monitor
     * @throws CoreException
     */
    public void transform(TransformClasspath transform, String oldConfigName, String newConfigName, IProgressMonitor monitor) throws CoreException {

        monitor.beginTask(new StringBuffer("Change config ").append(oldConfigName).append(" to ").append(
            newConfigName).toString(), elements.length + 2);

        // figure out how stages to transform config
        // through all the stages until this one
        int comparison = newConfigName.compareTo(oldConfigName);
        if (comparison > 0) {

            for (int i = 0; i < elements.length; i++) {
                BuildConfig config = elements[i];
                String name = config.getName();
                // only process config if this is in between
                // the old and new name which is replacing the old
                if (name.compareTo(oldConfigName) > 0 && name.compareTo(newConfigName) <= 0) {
                    config.transform(transform, new SubProgressMonitor(monitor, 1));
                }
                else {
                    // skip processing this configuration
                    monitor.worked(1);
                }
            }
            transform.fixBinaryPaths(new SubProgressMonitor(monitor, 1));

        }

        else if (comparison < 0) {

            // if we are moving to an older config
            // then run backwards through all the stages
            // from the old one down to just after the new one

            for (int i = elements.length; --i >= 0;) {
                BuildConfig config = elements[i];
                String name = config.getName();
                // only process config if this is in between
                // the old name, which is being replaced by the new name
                // and the new name that we are going to now
                // Note that the new name is not included
                if (name.compareTo(newConfigName) > 0 && name.compareTo(oldConfigName) <= 0) {
                    config.reverseTransform(transform, new SubProgressMonitor(monitor, 1));
                }
                else {
                    // skip processing this configuration
                    monitor.worked(1);
                }
            }
            transform.fixBinaryPaths(new SubProgressMonitor(monitor, 1));
        }

        monitor.done();
    }

    /**
     * Determine the configuration associated with the specified classpath.
     * 
     * @param classpath
     *            the classpath
     * @return the first matching configuration or <code>null</code> if unknown
     */
    public BuildConfig determineConfig(Classpath classpath) throws CoreException {
        BuildConfig[] configArray = getConfigurations();
        for (int i = 0; i < configArray.length; i++) {
            if (classpath.hasEntryWithVar(configArray[i].getMarkerVarName())) return configArray[i];
        }
        return null;
    }

}
