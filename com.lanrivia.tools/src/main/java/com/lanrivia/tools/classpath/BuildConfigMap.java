package com.lanrivia.tools.classpath;

import com.lanrivia.tools.ToolsLog;
import com.lanrivia.tools.util.XMLUtils;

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

/**
 * A set of build configurations for the projects in the workspace.
 * The build configurations are used to modify the classpath entries
 * when building various forms of modified sets of projects.
 * The set of build configurations may share in common the same source classpath
 * which is then transformed according to each configuration. 
 */
public class BuildConfigMap {
	
	/**
	 * The file containing the build configurations.
	 */
	private final IFile buildConfigMapFile;

	/**
	 * The build configurations contained in this map, sorted by name.
	 * Loaded lazily.
	 */
	private BuildConfig[] elements = null;
	
	/**
	 * A map from {@link BuildConfig#getName()} to the BuildConfig element.
	 */
	private Map elementMap = null;
	
	/**
	 * Create a new build configuration map.
	 * 
	 * @param buildConfigMapFile the file containing the build configurations.
	 */
	public BuildConfigMap(IFile buildConfigMapFile) {
		this.buildConfigMapFile = buildConfigMapFile;
	}
	
	/**
	 * Retrieve the build configurations.
	 * 
	 * @return the build configurations (not <code>null</code>, contains only non-null elements).
	 * @throws CoreException 
	 */
	public BuildConfig[] getConfigurations() throws CoreException {
		loadContent();
		return elements;
	}

	/**
	 * Determine the requested configuration.
	 * 
	 * @param configName the configuration name
	 * @return the build configuration or <code>null</code> if it cannot be found
	 * @throws CoreException 
	 */
	public BuildConfig getConfiguration(String configName) throws CoreException {
		loadContent();
		return (BuildConfig) elementMap.get(configName);
	}
	
	private void loadContent() throws CoreException {
		if (elements != null)
			return;
		
		// Read the configuration map
		XMLReader xmlReader = XMLUtils.newXMLReader();
		// do not resolve external entities; ignored if the parser does not support the features
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {/*ignore*/}
		BuildConfigMapReader buildReader = new BuildConfigMapReader();
		xmlReader.setContentHandler(buildReader);
		InputStream stream = null;
		try {
			stream = buildConfigMapFile.getContents();
			xmlReader.parse(new InputSource(stream));
		} catch (SAXException e) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, 0, "Failed to read "+buildConfigMapFile, e));
		} catch (IOException e) {
			throw new CoreException(ToolsLog.createStatus(IStatus.ERROR, 0, "Failed to read "+buildConfigMapFile, e));
		} finally {
			try {if (stream != null) stream.close();} catch (IOException e) {/*ignore*/}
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
	 * Transform all projects within the workspace so that
	 * their classpaths match the specified build configuration. 
	 * 
	 * @param transform the transform based on the source classpath (not <code>null</code>)
	 * @param oldConfigName the configuration name which the transform
	 * was created from (not <code>null</code>)
	 * @param newConfigName the one configuration to transform everything to (not <code>null</code>)
	 * @param monitor the progress monitor (not <code>null</code>)
	 * @throws CoreException
	 */
	public void transform(TransformClasspath transform, String oldConfigName, String newConfigName,
							IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("Change config " + oldConfigName + " to " + newConfigName, elements.length + 2);

		// Transform the requested config by moving forward through and applying the configs.
		// Or move backward through the configs, undoing the changes.
		// If the current config matches the desired config, then do nothing (henceforth "no op").
		int comparison = newConfigName.compareTo(oldConfigName);
		if (comparison > 0) {
			for (int i = 0; i < elements.length; i++) {
				BuildConfig config = elements[i];
				String name = config.getName();
				if (name.compareTo(oldConfigName) > 0 &&  name.compareTo(newConfigName) <= 0)
					config.transform(transform, new SubProgressMonitor(monitor, 1));
				else
					monitor.worked(1);
			}
			transform.fixBinaryPaths(new SubProgressMonitor(monitor, 1));
		} else if (comparison < 0) {
			for (int i = elements.length; --i >= 0;) {
				BuildConfig config = elements[i];
				String name = config.getName();
				if (name.compareTo(newConfigName) > 0 &&  name.compareTo(oldConfigName) <= 0)
					config.reverseTransform(transform, new SubProgressMonitor(monitor, 1));
				else
					monitor.worked(1);
			}
			transform.fixBinaryPaths(new SubProgressMonitor(monitor, 1));
		}
		
		monitor.done();
	}

	/**
	 * Determine which build configuration is currently
	 * applied to the specified classpath based on the
	 * marker variable defined for each build configuration. 
	 *  
	 * @param classpath the classpath (not <code>null</code>)
	 * @return the build configuration or <code>null</code> if none found
	 */
	public BuildConfig determineConfig(Classpath classpath) throws CoreException {
		BuildConfig[] configArray = getConfigurations();
		for (int i = 0; i < configArray.length; i++)
			if (classpath.hasEntryWithVar(configArray[i].getMarkerVarName()))
				return configArray[i];
		return null;
	}
}
