/*
 * Holds one entry of a help table of contents: its label, original href and file, a relative
 * output href, and links to its parent, first child and both siblings, so a node's children form a
 * doubly linked sibling chain. The constructor derives fixed facts from its arguments: whether the
 * href is an http(s) URL or a PDF, the tree depth from the parent, the directory depth and anchor
 * from the relative href, and a sequential id. Nodes are created with their parent and then
 * attached with setNextChild; the tree iterator and the generators walk these links.
 */
package com.lanrivia.eclipse.doc.tree;

import java.io.File;

public class EclipseHelpNode
{
  private final String label;

  private final String origHref;

  private final File origFile;

  private String relativeHref;
  
  private final String relativeHrefWithoutAnchor;
  
  private final String anchor;
  
  /**
   * Null until setUpdatedFile is called; EclipseHelpTree looks nodes up by this file's path.
   */
  private File updatedFile = null;
  
  private final boolean externalHref;
  
  private final boolean relativeNonHtmlFile;
  
  // the title element of the html page
  private String title = null;
  
  // The contents of the doc
  private String contents = null;
  
  private final EclipseHelpNode parent;

  private EclipseHelpNode nextSibling;

  private EclipseHelpNode prevSibling;

  private EclipseHelpNode firstChild;

  private final boolean isRoot;

  private final int treeDepth;

  // the directory depth of the original path in the doc tree
  private int directoryDepth;

  /**
   * Counter shared by every node: each constructor call takes its current value as the id and then
   * increments it, so ids start at 0 in creation order.
   */
  private static int nextId = 0;

  private final int id;
  
  private boolean updated = false;

  public EclipseHelpNode(String label, String origHref, File origFile, String relativeHref,
      EclipseHelpNode parent)
  {
    this.label = label;
    this.origHref = origHref;
    this.origFile = origFile;
    this.relativeHref = relativeHref;
    this.parent = parent;

    nextSibling = null;
    prevSibling = null;
    firstChild = null;

    // A null parent is what makes a node the root, and the root gets tree depth 0.
    if (parent == null)
      isRoot = true;
    else
      isRoot = false;
    
    if (origHref == null)
    {
      externalHref = false;
      relativeNonHtmlFile = false;
    }
    else
    {
	    // Only the exact prefixes http:, https:, HTTP: and HTTPS: count as external; a mixed-case
	    // scheme such as Http: does not.
	    if (origHref.startsWith("http:") || origHref.startsWith("https:") || 
	    	origHref.startsWith("HTTP:") || origHref.startsWith("HTTPS:"))
	    	externalHref = true;
	    else
	    	externalHref = false;
	    
	    // This test is independent of the external one, so an http URL ending in .pdf sets both
	    // flags.
	    if (origHref.endsWith(".pdf") || origHref.endsWith(".PDF"))
	    	relativeNonHtmlFile = true;
	    else
	    	relativeNonHtmlFile = false;
    }
    
    if (isRoot)
      treeDepth = 0;
    else
      treeDepth = parent.getTreeDepth() + 1;

    // Counts the separating slashes: "a/b/page.html" splits into three parts and gives 2, and
    // "page.html" gives 0. Trailing empty segments are dropped by split, so "a/b/" gives 1.
    if (relativeHref == null)
      directoryDepth = 0;
    else
      directoryDepth = relativeHref.split("/").length - 1;

    if (relativeHref == null)
    {
      relativeHrefWithoutAnchor = null;
      anchor = "";
    }
    else
    {
	    // The anchor keeps its '#': "dir/page.html#sec" gives "dir/page.html" and "#sec". With no
	    // '#' the anchor is the empty string.
	    int anchorIndex = relativeHref.lastIndexOf('#');
	    if (anchorIndex == -1)
	    {
	      relativeHrefWithoutAnchor = relativeHref;
	      anchor = "";
	    }
	    else
	    {
	      relativeHrefWithoutAnchor = relativeHref.substring(0, anchorIndex);
	      anchor = relativeHref.substring(anchorIndex, relativeHref.length());
	    }
    }

    id = nextId++;
  }

  public void setNextSibling(EclipseHelpNode sibling)
  {
    this.nextSibling = sibling;
    // Setting the back link keeps the chain walkable in both directions; a null sibling throws
    // NullPointerException here.
    sibling.prevSibling = this;
  }

  public void setNextChild(EclipseHelpNode child)
  {
    // Appends at the end of the chain by walking it, so children keep insertion order. The child's
    // parent link, fixed at construction, is not changed here.
    if (firstChild != null)
    {
      EclipseHelpNode current = firstChild;
      while (current.hasNextSibling())
        current = current.getNextSibling();

      current.setNextSibling(child);
    }
    else
      firstChild = child;
  }

  public String getLabel()
  {
    return label;
  }

  public String getOrigHref()
  {
    return origHref;
  }

  public boolean isExternalHref()
  {
    // does the href start with http: or https:
    return externalHref;
  }

  public boolean isRelativeNonHtmlFile()
  {
    // is the href a local non-html file? i.e. PDF
    return relativeNonHtmlFile;
  }
  
  public File getOrigFile()
  {
    return origFile;
  }

  /**
   * Recomputes the directory depth, but the anchor and the href without anchor keep the values
   * derived from the constructor's argument.
   */
  public void setRelativeHref(String relativeHref)
  {
    this.relativeHref = relativeHref;

    if (relativeHref == null)
      this.directoryDepth = 0;
    else
      this.directoryDepth = relativeHref.split("/").length - 1;
  }

  public String getRelativeHref()
  {
    return relativeHref;
  }
  
  public String getRelativeHrefWithoutAnchor()
  {
	  return relativeHrefWithoutAnchor;
  }

  public String getAnchor()
  {
	  return anchor;
  }
  
  public boolean isBlank()
  {
    if (getRelativeHref() == null)
      return true;
    else
      return false;
  }

  public boolean hasUpdatedFile()
  {
    if (updatedFile != null)
      return true;
    else
      return false;
  }

  public void setUpdatedFile(File updatedFile)
  {
    this.updatedFile = updatedFile;
  }

  public File getUpdatedFile()
  {
    return updatedFile;
  }
  
  public boolean hasFileHasBeenUpdated()
  {
	  return updated;
  }
  
  public void setFileHasBeenUpdated()
  {
	  updated = true;
  }

  public EclipseHelpNode getParent()
  {
    return parent;
  }

  public EclipseHelpNode getNextSibling()
  {
    return nextSibling;
  }

  public EclipseHelpNode getPrevSibling()
  {
    return prevSibling;
  }

  public boolean hasNextSibling()
  {
    if (nextSibling != null)
      return true;
    else
      return false;
  }

  public EclipseHelpNode getFirstChild()
  {
    return firstChild;
  }

  public boolean hasChildren()
  {
    if (firstChild != null)
      return true;
    else
      return false;
  }

  public int countChildren()
  {
    if (!hasChildren())
      return 0;
    else
    {
      int count = 1;
      EclipseHelpNode currentChild = firstChild;
      while(currentChild.hasNextSibling())
      {
        count++;
        currentChild = currentChild.getNextSibling();
      }
      return count;
    }
  }

  /**
   * Returns the next sibling of the nearest ancestor that has one, which is where a pre-order walk
   * resumes after this subtree. Returns null for the root, when no ancestor has a next sibling,
   * and also when this node itself has a next sibling, because the loop breaks there at once.
   */
  public EclipseHelpNode getNextParentSibling()
  {
    if (isRoot())
      return null;

    EclipseHelpNode current = this;
    while (!current.isRoot())
    {
      if (current.hasNextSibling())
        break;
      else
      {
        current = current.getParent();
        if (current.hasNextSibling())
        {
          current = current.getNextSibling();
          return current;
        }
      }
    }
    return null;
  }

  /**
   * Repeats the whole ancestor walk on each call.
   */
  public boolean hasParentSibling()
  {
    if (getNextParentSibling() != null)
      return true;
    else
      return false;
  }

  public boolean isRoot()
  {
    return isRoot;
  }

  public int getTreeDepth()
  {
    return treeDepth;
  }

  public int getDirectoryDepth()
  {
    return directoryDepth;
  }

  public int getID()
  {
    return id;
  }

  public String toString()
  {
    return new StringBuffer("node: ").append(label).append(", origHref = ").append(
        origHref).append(", depth = ").append(treeDepth).toString();
  }
  
  public String getTitle()
  {
  	return title;
  }
  
  public void setTitle(String title)
  {
  	this.title = title;
  }
  
  public String getContents()
  {
  	return contents;
  }
  
  public void setContents(String contents)
  {
  	this.contents = contents;
  }
}
