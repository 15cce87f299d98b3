package com.lanrivia.tools.classpath;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Provide classpath information and helper methods associated with the physical components that
 * make the classpath <b>NOT SYNCHRONIZED</b>
 */
public class Classpath {

    private final IJavaProject javaProject;

    private List entries = null;

    private boolean changed = false;

    /**
     * Constructor
     * 
     * @param project
     *            the project with the classpath
     */
    public Classpath(IProject project) {
        this(JavaCore.create(project));
    }

    /**
     * Constructor
     * 
     * @param javaProject
     *            the Java project with the classpath
     */
    public Classpath(IJavaProject javaProject) {
        this.javaProject = javaProject;
    }

    /**
     * Answer the Java Project associated with this classpath
     * 
     * @return the project
     */
    public IJavaProject getJavaProject() {
        return javaProject;
    }

    /**
     * Answer the current classpath entries
     * 
     * @return the entries array
     */
    public IClasspathEntry[] getEntries() throws CoreException {
        entries = loadEntries();
        return (IClasspathEntry[]) entries.toArray(new IClasspathEntry[entries.size()]);
    }

    /**
     * Answer an iterator over the classpath
     */
    public ClasspathIterator iterator() throws CoreException {
        return new ClasspathIterator();
    }

    /**
     * Answer the size of this classpath
     * 
     * @return the size
     */
    public int size() throws CoreException {
        return loadEntries().size();
    }

    /**
     * Add the specified classpath variable entries to the classpath if they have not been previously
     * added.
     *
     * @param varName
     *            the name of the classpath variable
     * @param collection
     *            the paths to be added [IPath] relative from the specified variable
     * @param isExported
     *            indicates if the classpath variables should be exported
     */
    public void addVarEntries(String varName, Collection collection, boolean isExported) throws CoreException {

        if (collection.size() == 0) return;
        entries = loadEntries();

        Iterator iter = collection.iterator();
        while (iter.hasNext()) {
            addVarEntry(varName, (IPath) iter.next(), isExported);
        }
    }

    /**
     * Add the specified classpath entry if it has not been previously added.
     * 
     * @param varName
     *            the variable name
     * @param relPath
     *            the path
     * @param isExported
     *            indicates if the classpath variables should be exported
     */
    public void addVarEntry(String varName, IPath relPath, boolean isExported) throws CoreException {

        entries = loadEntries();
        IClasspathEntry newEntry = JavaCore.newVariableEntry(new Path(varName).append(relPath), null, null, isExported);
        if (hasEntry(newEntry)) return;

        this.entries.add(newEntry);
        this.changed = true;
    }

    /**
     * Answers a string representing this classpath.
     * 
     * @throws CoreException
     */
    public String getString() throws CoreException {
        StringBuffer buf = new StringBuffer();
        Iterator iter = iterator();
        if (iter.hasNext()) {
            buf.append(((IClasspathEntry) iter.next()).getPath().toString());
            while (iter.hasNext()) {
                buf.append(File.pathSeparatorChar);
                buf.append(((IClasspathEntry) iter.next()).getPath().toString());
            }
        }
        return buf.toString();
    }

    /**
     * Save any classpath changes if they have occurred
     * 
     * @param monitor
     *            the monitor being used to save the classpath
     */
    public void saveClasspathIfChanged(IProgressMonitor monitor) throws CoreException {
        if (!changed) return;
        javaProject.setRawClasspath((IClasspathEntry[]) entries.toArray(new IClasspathEntry[entries.size()]),
                                    monitor);
        changed = false;
    }

    /**
     * Implementation of ListIterator used to iterate through a projects classpath and detect changes
     * to the underlying classpath.
     * <p>
     * In addition, if the classpath changes, then a flag is set indicating that changes have
     * occurred and should be saved
     */
    public class ClasspathIterator implements ListIterator {

        private final ListIterator iter;

        /**
         * Constructor
         * 
         * @throws CoreException
         */
        private ClasspathIterator() throws CoreException {
            iter = loadEntries().listIterator();
        }

        public int nextIndex() {
            return iter.nextIndex();
        }

        public int previousIndex() {
            return iter.previousIndex();
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public boolean hasPrevious() {
            return iter.hasPrevious();
        }

        public Object next() {
            return iter.next();
        }

        public Object previous() {
            return iter.previous();
        }

        public void add(Object entry) {
            Classpath.this.validate(entry);
            if (hasEntry((IClasspathEntry) entry)) return;
            iter.add(entry);
            Classpath.this.changed = true;
        }

        public void set(Object entry) {
            Classpath.this.validate(entry);
            iter.set(entry);
            Classpath.this.changed = true;
        }

        public void remove() {
            iter.remove();
            Classpath.this.changed = true;
        }

        public void addAll(Collection entries) {
            Iterator entryIter = entries.iterator();
            while (entryIter.hasNext()) {
                add(entryIter.next());
            }
        }

        /**
         * Add variable classpath entries
         * 
         * @param eclipseVarName
         *            the name of the variable being added (not including the curly braces)
         * @param collection
         *            the paths to be added [IPath] relative from the specified variable
         * @param isExported
         *            true if the entries should be exported
         */
        public void addVarEntries(String eclipseVarName, Collection collection, boolean isExported) {
            Iterator pathIter = collection.iterator();
            while (pathIter.hasNext()) {
                IClasspathEntry newEntry = JavaCore.newVariableEntry(
                                                                     new Path(eclipseVarName).append((IPath) pathIter.next()),
                                                                     null, null, isExported);
                if (hasEntry(newEntry)) continue;
                this.iter.add(newEntry);
                Classpath.this.changed = true;
            }
        }

        /**
         * Add classpath entries
         * 
         * @param collection
         *            the paths to be added [IPath]
         * @param isExported
         *            true if the entries should be exported
         */
        public void addEntries(Collection collection, boolean isExported) {
            Iterator pathIter = collection.iterator();
            while (pathIter.hasNext()) {
                IClasspathEntry newEntry = JavaCore.newVariableEntry(
                                                                     (IPath) pathIter.next(), null, null, isExported);
                if (hasEntry(newEntry)) continue;
                this.iter.add(newEntry);
                Classpath.this.changed = true;
            }
        }

        /**
         * Add the named projects to the classpath
         * 
         * @param newProjNames
         *            the names of the projects to be added to the classpath. [String name]
         */
        public void addProjEntries(Collection newProjNames) {
            Iterator nameIter = newProjNames.iterator();
            while (nameIter.hasNext()) {
                IClasspathEntry newEntry = JavaCore.newProjectEntry(new Path(new StringBuffer("/").append(
                                                                                                          (String) nameIter.next()).toString()));
                if (hasEntry(newEntry)) continue;
                this.iter.add(newEntry);
                Classpath.this.changed = true;
            }
        }

    }

    /**
     * Load the classpath entries
     */
    private List loadEntries() throws CoreException {
        if (entries != null) return entries;
        IClasspathEntry[] rawEntries = javaProject.getRawClasspath();
        entries = new ArrayList(rawEntries.length);
        entries.addAll(Arrays.asList(rawEntries));
        return entries;
    }

    private void validate(Object entry) {
        if (!(entry instanceof IClasspathEntry)) throw new IllegalArgumentException();
    }

    /**
     * Answers whether this classpath or one of its entries corresponds to the specified entry
     */
    private boolean hasEntry(IClasspathEntry entry) {
        int entryKind = entry.getEntryKind();
        IPath entryPath = entry.getPath();
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            IClasspathEntry each = (IClasspathEntry) iter.next();
            if (each.getEntryKind() == entryKind && each.getPath().equals(entryPath)) return true;
        }
        return false;
    }

    /**
     * Answer whether this classpath or one of its entries includes the specified variable
     * 
     * @param varName
     *            the name of the variable that is being tested.
     */
    public boolean hasEntryWithVar(String varName) throws CoreException {
        Iterator iter = loadEntries().iterator();
        while (iter.hasNext()) {
            IClasspathEntry each = (IClasspathEntry) iter.next();
            if (each.getEntryKind() == IClasspathEntry.CPE_VARIABLE) {
                IPath path = each.getPath();
                if (path != null && path.segmentCount() > 0 && path.segment(0).equals(varName)) return true;
            }
        }
        return false;
    }

}
