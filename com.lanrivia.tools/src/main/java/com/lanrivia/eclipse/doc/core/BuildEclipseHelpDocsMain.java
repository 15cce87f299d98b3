package com.lanrivia.eclipse.doc.core;

import com.lanrivia.eclipse.doc.fileset.AlternateAttribute;
import com.lanrivia.eclipse.doc.fileset.ProjectAttribute;
import com.lanrivia.eclipse.doc.toc.ITOCManager;
import com.lanrivia.eclipse.doc.toc.NotTOCFileFormatException;
import com.lanrivia.eclipse.doc.toc.TOCFile;
import com.lanrivia.eclipse.doc.tree.EclipseHelpNode;
import com.lanrivia.eclipse.doc.tree.EclipseHelpTree;
import com.lanrivia.tools.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns the help of Eclipse plug-ins (their toc files and topic pages) into one
 * browsable HTML tree: one page per topic with breadcrumbs and a navigation tree,
 * an index.html and the navigation images.
 */
public class BuildEclipseHelpDocsMain {
	// the navigation images named by AbstractTreeDataGenerator, copied to the root of the documentation
	private static final String[] IMAGES = {"plus.gif", "minus.gif", "topic.gif", "container_obj.gif",
											"toc_open.gif", "toc_closed.gif", "external_link.gif", "empty.gif"};
	
	private final IProgressMonitor monitor;
	private ITOCManager tocManager;
	private int generatedPages = 0;
	
	public BuildEclipseHelpDocsMain(IProgressMonitor monitor) {
		this.monitor = monitor;
	}
	
	/**
	 * Writes the documentation of the root toc files of the given manager into dest.
	 * @param template - the page template, or null for the default one
	 * @param prefix - put before each page title
	 * @param postfix - put after each page title
	 */
	public void run(ITOCManager tocManager,ProjectAttribute[] projects,AlternateAttribute[] alternates,
					File dest,File template,String prefix,String postfix) {
		this.tocManager = tocManager;
		try {
			TOCFile[] roots = tocManager.getRootFiles();
			if (roots.length == 0) {
				throw new IllegalStateException("The primary project " + tocManager.getPrimaryProjectPath() +
												" declares no primary toc file (primary=\"true\") in its plugin.xml.");
			}
			monitor.beginTask("Building the help documentation in " + dest,IProgressMonitor.UNKNOWN);
			HTMLDocsGenerator generator = new HTMLDocsGenerator(template == null ? null : FileUtilities.getContents(template));
			HTMLDocsGenerator[] alternateGenerators = new HTMLDocsGenerator[alternates.length];
			for (int i = 0; i < alternates.length; i++) {
				alternateGenerators[i] = new HTMLDocsGenerator(FileUtilities.getContents(alternates[i].getTemplateFile()));
			}
			
			//the files of the projects (images, style sheets...) keep their path below the fileset directory
			for (int i = 0; i < projects.length; i++) {
				for (int j = 0; j < projects[i].getSize(); j++) {
					String[] files = projects[i].getFiles(j);
					for (int k = 0; k < files.length; k++) {
						copy(new FileInputStream(new File(projects[i].getBaseFile(j),files[k])),new File(dest,files[k]));
					}
				}
			}
			
			String index = null;
			File indexFile = new File(dest,"index.html");
			boolean indexIsTopic = false;
			for (int i = 0; i < roots.length; i++) {
				Element toc = parse(roots[i]);
				File pluginDir = getPluginDir(roots[i]);
				EclipseHelpNode root = createNode(toc.getAttribute("label"),toc.getAttribute("topic"),pluginDir,null);
				addChildren(toc,root,roots[i],pluginDir);
				EclipseHelpTree tree = new EclipseHelpTree(root);
				writePages(tree,alternates,alternateGenerators,generator,dest,prefix,postfix);
				indexIsTopic |= tree.hasNodeWithUpdatedFile(indexFile.getAbsolutePath());
				if (index == null) {
					index = root.getRelativeHref();
				}
			}
			if (!indexIsTopic) { //a topic's index.html stays the start page
				FileUtilities.setContents(indexFile,generator.generateIndex(index));
			}
			for (int i = 0; i < IMAGES.length; i++) {
				copy(BuildEclipseHelpDocsMain.class.getResourceAsStream("images/" + IMAGES[i]),new File(dest,IMAGES[i]));
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Could not build the help documentation: " + e.getMessage(),e);
		} finally {
			monitor.done();
		}
	}
	
	/**
	 * Adds the topics of a toc element below the given node: topic elements, the topics of
	 * linked toc files and those of the toc files whose link_to names an anchor.
	 */
	private void addChildren(Element element,EclipseHelpNode parent,TOCFile toc,File pluginDir) throws Exception {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element child = (Element)children.item(i);
			if (child.getTagName().equals("topic")) {
				EclipseHelpNode node = createNode(child.getAttribute("label"),child.getAttribute("href"),pluginDir,parent);
				parent.setNextChild(node);
				addChildren(child,node,toc,pluginDir);
			} else if (child.getTagName().equals("link")) {
				String link = child.getAttribute("toc");
				String pluginId = toc.getPluginId();
				if (link.startsWith("../")) { //a toc file of another plug-in: ../pluginId/path
					pluginId = link.substring(3,link.indexOf('/',3));
					link = link.substring(link.indexOf('/',3) + 1);
				}
				addTOC(tocManager.getFileWithLink(new File(link).getName(),pluginId),parent);
			} else if (child.getTagName().equals("anchor")) {
				String tocPath = pluginDir.toURI().relativize(toc.getFile().toURI()).getPath();
				TOCFile[] linkedFiles = tocManager.getFileWithAnchorId(child.getAttribute("id"),tocPath,toc.getPluginId());
				for (int j = 0; j < linkedFiles.length; j++) {
					addTOC(linkedFiles[j],parent);
				}
			}
		}
	}
	
	private void addTOC(TOCFile toc,EclipseHelpNode parent) throws Exception {
		addChildren(parse(toc),parent,toc,getPluginDir(toc));
	}
	
	private static Element parse(TOCFile toc) throws Exception {
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(toc.getFile()).getDocumentElement();
		if (!element.getTagName().equals("toc")) {
			throw new NotTOCFileFormatException("The file " + toc.getFile() + " is not a toc file, its root element is <" +
												element.getTagName() + ">.");
		}
		return element;
	}
	
	//the hrefs of a toc file are relative to its plug-in's directory (the one holding plugin.xml)
	private static File getPluginDir(TOCFile toc) {
		File dir = toc.getFile().getAbsoluteFile().getParentFile();
		while (!new File(dir,"plugin.xml").isFile() && dir.getParentFile() != null) {
			dir = dir.getParentFile();
		}
		return dir;
	}
	
	/**
	 * The pages of all plug-ins share one tree: an href to another plug-in, ../pluginId/path,
	 * keeps only its path (as HTMLDocsGenerator.parseHrefsFromContent does in the content).
	 */
	private static EclipseHelpNode createNode(String label,String href,File pluginDir,EclipseHelpNode parent) {
		if (href.length() == 0 || href.indexOf(':') != -1) { //no page or an external link
			return new EclipseHelpNode(label,href.length() == 0 ? null : href,null,null,parent);
		}
		String path = href.indexOf('#') == -1 ? href : href.substring(0,href.indexOf('#'));
		String relativeHref = href.startsWith("../") ? href.substring(href.indexOf('/',3) + 1) : href;
		return new EclipseHelpNode(label,href,new File(pluginDir,path).toPath().normalize().toFile(),relativeHref,parent);
	}
	
	private void writePages(EclipseHelpTree tree,AlternateAttribute[] alternates,HTMLDocsGenerator[] alternateGenerators,
							HTMLDocsGenerator generator,File dest,String prefix,String postfix) throws IOException {
		//topics without a page of their own (and external links with children) get a generated one
		Iterator iter = tree.getIterator();
		while (iter.hasNext()) {
			EclipseHelpNode node = (EclipseHelpNode)iter.next();
			if (node.getRelativeHref() == null && (!node.isExternalHref() || node.hasChildren())) {
				node.setRelativeHref("topic_" + ++generatedPages + ".html");
			}
		}
		
		iter = tree.getIterator();
		while (iter.hasNext()) {
			EclipseHelpNode node = (EclipseHelpNode)iter.next();
			String href = node.getRelativeHref();
			if (href == null) {
				continue; //an external link, it has no page
			}
			File page = new File(dest,href.indexOf('#') == -1 ? href : href.substring(0,href.indexOf('#')));
			if (tree.hasNodeWithUpdatedFile(page.getAbsolutePath())) {
				continue; //an earlier topic of the same page wrote it
			}
			node.setUpdatedFile(page);
			monitor.subTask("Writing " + page);
			
			File source = node.getOrigFile();
			String title = node.getLabel();
			String content = null;
			HTMLDocsGenerator pageGenerator = generator;
			if (source != null && !source.isFile()) {
				monitor.subTask("The page " + source + " of the topic \"" + node.getLabel() + "\" does not exist.");
			} else if (source != null && node.isRelativeNonHtmlFile()) {
				copy(new FileInputStream(source),page);
				continue;
			} else if (source != null) {
				String src = FileUtilities.getContents(source);
				if (HTMLDocsGenerator.getTitleFromHTMLSrc(src).length() > 0) {
					title = HTMLDocsGenerator.getTitleFromHTMLSrc(src);
				}
				content = HTMLDocsGenerator.parseHrefsFromContent(HTMLDocsGenerator.getContentFromHTMLSrc(src),
																  node.getDirectoryDepth(),monitor);
				for (int i = 0; i < alternates.length; i++) {
					if (alternates[i].hasFile(source.getAbsolutePath())) {
						pageGenerator = alternateGenerators[i];
						break;
					}
				}
			}
			page.getParentFile().mkdirs();
			FileUtilities.setContents(page,pageGenerator.generateDoc(node,prefix + title + postfix,content,-1));
		}
	}
	
	private static void copy(InputStream in,File file) throws IOException {
		file.getParentFile().mkdirs();
		try {
			Files.copy(in,file.toPath(),StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}
}
