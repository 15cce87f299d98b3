package com.lanrivia.eclipse.doc.ant;

import com.lanrivia.eclipse.doc.core.BuildEclipseHelpDocsMain;
import com.lanrivia.eclipse.doc.fileset.AlternateAttribute;
import com.lanrivia.eclipse.doc.fileset.FileSetDS;
import com.lanrivia.eclipse.doc.fileset.ProjectAttribute;
import com.lanrivia.eclipse.doc.toc.managers.WorkspaceTOCManager;
import com.lanrivia.tools.ant.AbstractToolTask;
import com.lanrivia.tools.ant.AntTaskProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

/**
 * This ANT task will generate Eclipse documentation build into the help manager (help docs).
 */
public class BuildEclipseDocumentationTask extends AbstractToolTask {

	/**
	 * The name of the primary Eclipse project.
	 */
	private String primary;

	/**
	 * The directory where the documentation is written.
	 */
	private String destinationDirectory;

	/**
	 * The path of the template file, or null if none was given.
	 */
	private String templateFile = null;

	/**
	 * The prefix for the page titles.
	 */
	private String titlePrefix = "";

	/**
	 * The postfix for the page titles.
	 */
	private String titlePostfix = "";

	/**
	 * The list of projects.
	 */
	private List projectSet = new ArrayList();

	/**
	 * The list of alternates.
	 */
	private List alternateSet = new ArrayList();

	protected void executeOperation() throws BuildException
	{
		if(primary == null || primary.length() <= 0)
			throw new BuildException("No primary project name given. Specify " +
			       "a valid Eclipse project name (as found in the \"Package Explorer\" " +
			       "view) and try again.");

		if(this.destinationDirectory == null)
			throw new BuildException("No destination directory given. Specify " +
			       "a local directory and try again.");
		File dFile = new File(this.destinationDirectory);
		if(!dFile.exists() && !dFile.mkdirs())
			throw new BuildException("The given destination directory, \"" +
			      this.destinationDirectory + "\", does not exist and could " +
			      "not be created, create the local directory and try again.");
		if(!dFile.isDirectory())
			throw new BuildException("The given destination directory, \"" +
			      this.destinationDirectory + "\", is not a local directory, " +
			      "provide a directory and try again.");
		if(!dFile.canWrite())
			throw new BuildException("The given destination directory \"" +
			      this.destinationDirectory + "\" cannot be written to, change " +
			      "the permissions and try again.");
			      
		File tFile;
		if(this.templateFile != null)
		{
			tFile = new File(this.templateFile);
			if(! tFile.exists())
			{
				throw new BuildException("No file exists at the given location, " +
				       this.templateFile + " supply a valid file path and try " +
				       "again.");
			}
			else if(! tFile.isFile())
			{
				throw new BuildException("The specified file at the given " +
				       "location, " + this.templateFile + " is not a valid file, " +
				       "supply a valid file and try again.");
			}
			else if(! tFile.canRead())
			{
				throw new BuildException("The specified file at the given " +
				       "location, " + this.templateFile + " is not readable, " +
				       "supply a valid file and try again.");
			}
		}
		else
			tFile = null;

		List projectAttributeList = new ArrayList();
		List alternateAttributeList = new ArrayList();

		// Add in the file sets from each of the Project attributes.
		Iterator iter = projectSet.iterator();
		while (iter.hasNext())
		{
			Project project = (Project) iter.next();

			String projectName = project.getName();
			if (projectName == null)
				throw new BuildException("One of the \"project\" attributes does not contain a \"name\".");
			if (projectName.length() == 0)
				throw new BuildException("One of the \"project\" attributes contains an empty \"name\".");

			ProjectAttribute projectAttribute = new ProjectAttribute(projectName);

			Iterator fileSetIter = project.getFileSetList().iterator();
			while (fileSetIter.hasNext())
			{
				FileSet fileSet = (FileSet) fileSetIter.next();
				DirectoryScanner ds = fileSet.getDirectoryScanner(getProject());
				String[] files = ds.getIncludedFiles();
				FileSetDS fileSetDS = new FileSetDS(ds.getBasedir(), files);
				projectAttribute.add(fileSetDS);
			}
			projectAttributeList.add(projectAttribute);
		}
		
		// Add in the file sets for each of the Alternate template attributes.
		iter = this.alternateSet.iterator();
		while(iter.hasNext())
		{
			Alternate alternate = (Alternate) iter.next();
			
			String templateFileStr = alternate.getTemplate();
			if (templateFileStr == null)
				throw new BuildException("One of the \"alternate\" attributes does not contain a \"template\".");
			if (templateFileStr.length() == 0)
				throw new BuildException("One of the \"alternate\" attributes contains an empty \"template\".");
			File alternateTemplateFile = new File(templateFileStr);
			if(! alternateTemplateFile.exists())
				throw new BuildException("One of the \"alternate\" attributes " +
				      "contains \"" + templateFileStr + "\" as a template file, " +
				      "but this string is not a file on the local disk.");
			if(! alternateTemplateFile.isFile())
				throw new BuildException("One of the \"alternate\" attributes " +
				      "contains \"" + templateFileStr + "\" as a template file, " +
				      "but this string is not a file (may be a directory) on " +
				      "the local disk.");
			if(! alternateTemplateFile.canRead())
				throw new BuildException("One of the \"alternate\" attributes " +
				      "contains \"" + templateFileStr + "\" as a template file, " +
				      "but this file is not readable, change the permissions " +
				      "and try again.");
				      
			AlternateAttribute alternateAttribute =
				new AlternateAttribute(alternateTemplateFile);
			Iterator fileSetIter = alternate.getFileSetList().iterator();
			while(fileSetIter.hasNext())
			{
				FileSet fileSet = (FileSet) fileSetIter.next();
				DirectoryScanner ds = fileSet.getDirectoryScanner(getProject());
				String[] files = ds.getIncludedFiles();
				FileSetDS fileSetDS = new FileSetDS(ds.getBasedir(), files);
				alternateAttribute.add(fileSetDS);
			}
			alternateAttributeList.add(alternateAttribute);
		}

		// If there is at least one project to include in the documentation
		// proceed with building the documentation
		if(!projectAttributeList.isEmpty())
		{
			String[] projectNames = new String[projectAttributeList.size()];
			ProjectAttribute[] projects = new ProjectAttribute[projectAttributeList.size()];
			AlternateAttribute[] alternates = new AlternateAttribute[alternateAttributeList.size()];
			for (int i = 0; i < projects.length; i++)
			{
				projects[i] = (ProjectAttribute) projectAttributeList.get(i);
				projectNames[i] = projects[i].getProjectName();
			}
			for(int i = 0; i < alternates.length; i++)
				alternates[i] = (AlternateAttribute) alternateAttributeList.get(i);
				
			logOperation("The following were passed as the set of documents " +
			                   "to include in the documentation:");
			for(int i = 0; i < projects.length; i++) 
				logOperation(projects[i].toString());
			
			logOperation("The follwing were passed as the set of alternates " +
			                   "to include in the documentation:");
			for(int i = 0; i < alternates.length; i++)
				logOperation(alternates[i].toString());
			
			// Progress messages are logged at the ANT info level.
			AntTaskProgressMonitor antMonitor = new AntTaskProgressMonitor(null,
			    1, this, org.apache.tools.ant.Project.MSG_INFO);
			BuildEclipseHelpDocsMain main =
				new BuildEclipseHelpDocsMain(antMonitor);
			
			WorkspaceTOCManager tocManager =
				new WorkspaceTOCManager(primary, projectNames);
				
			main.run(tocManager, projects, alternates, dFile, tFile, 
			         this.titlePrefix, this.titlePostfix);
		}

		// If there ended up not being any projects to index, fail with a
		// message to that extent.
		else
			throw new BuildException("No documentation files given. Provide " +
			      "documentation files and try again");
	}

	/**
	 * ANT setter that receives the primary project name to include in the
	 * help documentation.
	 * @param primary the primary project name to include in the doucmentation.
	 */
	public void setPrimary(String primary)
	{
		this.primary = primary;
	}
	
	/**
	 * ANT setter that receives the destination directory where the help
	 * documentation should reside.
	 * @param destinationDirectory where the created help documentation should reside.
	 */
	public void setDestinationDirectory(String destinationDirectory)
	{
		this.destinationDirectory = destinationDirectory;
	}

	/**
	 * ANT setter that receives the template to use when building the documentation.
	 * @param templateFile the path of the template file to use in the generation of
	 *        the documentation.
	 */
	public void setTemplateFile(String templateFile)
	{
		this.templateFile = templateFile;
	}

	/**
	 * ANT setter that receives the prefix to use on the <title> in the
	 * resulting html page. Case is as provided.
	 * @param titlePrefix the prefix string to use on the <title>.
	 */
	public void setTitlePrefix(String titlePrefix)
	{
		this.titlePrefix = titlePrefix;
	}

	/**
	 * ANT setter that receives the pofix to use on the <title> in the
	 * resulting html page. Case is as provided.
	 * @param titlePostfix the postfix string to use on the <title>.
	 */
	public void setTitlePostfix(String titlePostfix)
	{
		this.titlePostfix = titlePostfix;
	}

	public Project createProject()
	{
		Project project = new Project();
		projectSet.add(project);

		return project;
	}

	public Alternate createAlternate()
	{
		Alternate alternate = new Alternate();
		alternateSet.add(alternate);

		return alternate;
	}

	/**
	 * A nested "project" element: a project name together with the ANT
	 * filesets of the files to include in the online documentation.
	 */
	public class Project
	{
		private String name;
		private List fileSetList = new ArrayList();

		public void setName(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public FileSet createFileSet()
		{
			FileSet fileSet = new FileSet();
			fileSetList.add(fileSet);

			return fileSet;
		}

		public List getFileSetList()
		{
			return fileSetList;
		}
	}

	public class Alternate
	{
		private String template;
		private List fileSetList = new ArrayList();

		public void setTemplate(String template)
		{
			this.template = template;
		}

		public String getTemplate()
		{
			return template;
		}

		public FileSet createFileSet()
		{
			FileSet fileSet = new FileSet();
			fileSetList.add(fileSet);

			return fileSet;
		}

		public List getFileSetList()
		{
			return fileSetList;
		}
	}
}
