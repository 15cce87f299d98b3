package com.lanrivia.tools.classpath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Configurations identify how the classpath of Java projects should map from one client-specific
 * system to another through the use of Eclipse classpath variables and references to alternate
 * projects.
 * <p>
 * Configurations represent individual mappings.
 * <p>
 * Configurations maps also contain information about how to detect if the information should be
 * mapped from one configuration to another. This is done through the use of a <b>marker variable</b>.
 * if this classpath contains a variable with that name, then it means the configuration needs to be
 * mapped.
 */
public class BuildConfig {

    private final String name;

    private String markerVarName;

    private final Map replaceProjMap = new HashMap();

    private Map reverseReplaceProjMap = null;

    private final Map replaceVarMap = new HashMap();

    /**
     * Constructor
     * 
     * @param name
     *            of the configuration
     * @param markerVarName
     *            the variable used to identify the configuration
     */
    public BuildConfig(String name, String markerVarName) {
        this.name = name;
        this.markerVarName = markerVarName;
    }

    /**
     * Answer the name for the configuration
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Answer the marker variable used to determine if a projects classpath needs to be mapped to
     * this configuration
     * 
     * @return the variable
     */
    public String getMarkerVarName() {
        return markerVarName;
    }

    /**
     * Identify a classpath variable that should be translated into another Eclipse variable
     * 
     * @param replaceVarName
     *            name of the classpath variable to be translated
     * @param withVarName
     *            the name of the classpath variable to map to
     */
    public void newReplaceVar(String replaceVarName, String withVarName) {
        replaceVarMap.put(replaceVarName, withVarName);
    }

    /**
     * Answer the map of classpath variables that should be replaced (keys) with other classpath
     * variables (values). This answer the internal structure directly, not a copy.
     * 
     * @return the map
     */
    public Map getReplaceVarMap() {
        return replaceVarMap;
    }

    /**
     * Identify a new project that should be replaced by another
     * 
     * @param replaceProjName
     *            the name of the project to be replaced
     * @param withProjName
     *            the name of the project to replace with
     */
    public void newReplaceProj(String replaceProjName, String withProjName) {
        newReplaceProj(replaceProjMap, replaceProjName, withProjName);
    }

    /**
     * Answer the map of projects to be replaced (keys) with a collection of other projects
     * (Strings) as values. This answers the internal structure directly, not a copy.
     * 
     * @return the map
     */
    public Map getReplaceProjMap() {
        return replaceProjMap;
    }

    /**
     * Transform classpath from one configuration to another
     * 
     * @param transform
     *            the helper which makes the transformation
     * @param monitor
     *            the progress monitor
     * @throws CoreException
     */
    public void transform(TransformClasspath transform, IProgressMonitor monitor) throws CoreException {

        // determine amount of work
        monitor.beginTask("Transform Configuration", replaceVarMap.size() + replaceProjMap.size());

        Iterator iter = replaceVarMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String oldVarName = (String) entry.getKey();
            String newVarName = (String) entry.getValue();
            transform.replaceClasspathVar(oldVarName, newVarName, new SubProgressMonitor(monitor, 1));
            transform.translateBinaryPaths(oldVarName, newVarName, new SubProgressMonitor(monitor, 1));
        }

        iter = replaceProjMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String oldProjName = (String) entry.getKey();
            Collection newProjNames = (Collection) entry.getValue();
            transform.replaceProject(oldProjName, newProjNames, new SubProgressMonitor(monitor, 1));
        }

        monitor.done();

    }

    /**
     * Transform projects classpath to reverse the configuration
     * 
     * @param transform
     *            the helper which makes the transformation
     * @param monitor
     *            the progress monitor
     * @throws CoreException
     */
    public void reverseTransform(TransformClasspath transform, IProgressMonitor monitor) throws CoreException {

        // determine amount of work
        monitor.beginTask("Transform Configuration", replaceVarMap.size() + replaceProjMap.size());

        Iterator iter = replaceVarMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String oldVarName = (String) entry.getKey();
            String newVarName = (String) entry.getValue();
            transform.replaceClasspathVar(newVarName, oldVarName, new SubProgressMonitor(monitor, 1));
            transform.translateBinaryPaths(newVarName, oldVarName, new SubProgressMonitor(monitor, 1));
        }

        iter = getReverseReplaceProjMap().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String oldProjName = (String) entry.getKey();
            Collection newProjNames = (Collection) entry.getValue();
            transform.replaceProject(oldProjName, newProjNames, new SubProgressMonitor(monitor, 1));
        }

        monitor.done();

    }

    /**
     * Answer the reverse project replace map [String name, Collection&lt;String name&gt;] which
     * maps projects that should be replaced (keys) with another project (values).
     * This is the reverse of getReplaceProjMap()
     * 
     * @return the replace project map
     */
    public Map getReverseReplaceProjMap() {
        if (reverseReplaceProjMap != null) return reverseReplaceProjMap;
        reverseReplaceProjMap = new HashMap();
        Iterator entryIter = replaceProjMap.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIter.next();
            String oldProjName = (String) entry.getKey();
            Collection newProjNames = (Collection) entry.getValue();
            Iterator nameIter = newProjNames.iterator();
            while (nameIter.hasNext()) {
                newReplaceProj(reverseReplaceProjMap, (String) nameIter.next(), oldProjName);
            }
        }
        return reverseReplaceProjMap;
    }

    /**
     * Identify a project to be replaced with another project
     * 
     * @param replaceMap
     *            the map being loaded with a project that should be replaced with others
     * @param replaceProjName
     *            the name of the project to be replaced
     * @param withProjName
     *            the name of the project to replace the old project with
     */
    private void newReplaceProj(Map replaceMap, String replaceProjName, String withProjName) {
        Collection projNames = (Collection) replaceMap.get(replaceProjName);
        if (projNames == null) {
            projNames = new ArrayList(1);
            replaceMap.put(replaceProjName, projNames);
        }
        projNames.add(withProjName);
    }

}
