/*
 * Renders a help tree as HTML paragraphs, one per node, indented 15 pixels per tree level, with
 * plus/minus, folder and topic icons and with links prefixed by one "../" per directory level. For
 * a whole tree it lists every node in pre-order. For a single node it builds the outline seen from
 * that node's page: the node highlighted, its children and siblings, and each ancestor up to the
 * root together with that ancestor's siblings, so the path to the node is shown open. The
 * directoryDepth field, set by generate(node, orphan), supplies the prefix used by every
 * appendTreeElement call.
 */
package com.lanrivia.eclipse.doc.tree;

import java.util.Iterator;

public class NavigationTreeGenerator extends AbstractTreeDataGenerator
{
  // set to child's depth for the last node in the display tree: base is 0
  protected int directoryDepth;

  private static final String NBSP = "&nbsp";

  public static final String DEFAULT_INDENT = repeatString(6, NBSP);

  /**
   * Pixels of left padding per tree level; depth 3 gives 45px after the int cast.
   */
  private static final double TREE_INDENT_RATIO = 15;

  protected final String indent;

  public NavigationTreeGenerator()
  {
    this(DEFAULT_INDENT);
  }

  public NavigationTreeGenerator(String indent)
  {
    this.indent = indent;
  }

  public String generate(EclipseHelpTree tree)
  {
    // Does not set directoryDepth, so links use the field's current value: 0 for a new instance,
    // or the depth left by the last generate(node) call.
    String result = "";
    Iterator iter = tree.getIterator();
    while (iter.hasNext())
    {
      EclipseHelpNode node = (EclipseHelpNode) iter.next();
      // The three-argument overload passes plusSign as true, so each node with children gets a
      // plus icon.
      result = appendTreeElement(result, node, false);
    }
    return result;
  }

  public String generate(EclipseHelpNode node)
  {
    return generate(node, -1);
  }

  // if orphan is greater than or equal to 0 then this is for a stranded orphaned top level node
  public String generate(EclipseHelpNode node, int orphan)
  {
    EclipseHelpNode current = node;
    String result = "";

    // With orphan -1 the node appears as plain text in a node-this paragraph rather than as a link
    // to itself; any other value renders it as an ordinary link and adds orphan to its directory
    // depth.
    if (orphan == -1)
    {
	    if (!node.isExternalHref())
	    {
		    directoryDepth = node.getDirectoryDepth();
		    result = new StringBuffer("<p class=\"node-this\"").append(" style=\"padding-left:")
		        .append((int) (TREE_INDENT_RATIO * current.getTreeDepth())).append("px;\">")
		        .toString();
		    // The root gets the open table-of-contents icon, a node with children gets a minus and
		    // a folder, and a leaf gets a 9-pixel spacer (the width of the plus/minus icons) and a
		    // topic icon.
		    if (node.isRoot())
		      result = new StringBuffer(result).append(imageTocOpen(directoryDepth)).toString();
		    else if (node.hasChildren())
		      result = new StringBuffer(result).append(imageMinus(directoryDepth)).append(
		          imageContainer(directoryDepth)).toString();
		    else
		      result = new StringBuffer(result).append(imageEmpty(directoryDepth, 9)).append(
		          imageTopic(directoryDepth)).toString();
		    result = new StringBuffer(result).append(current.getLabel()).append("</p>").append(
		        System.getProperty("line.separator")).toString();
	    }
	    else
	    {
	    	directoryDepth = node.getDirectoryDepth();
		    result = new StringBuffer("<p class=\"node-this\"").append(" style=\"padding-left:")
		        .append((int) (TREE_INDENT_RATIO * current.getTreeDepth())).append("px;\">")
		        .toString();
		    if (node.isRoot())
		      result = new StringBuffer(result).append(imageTocOpen(directoryDepth)).toString();
		    else if (node.hasChildren())
		      result = new StringBuffer(result).append(imageMinus(directoryDepth)).append(
		          imageContainer(directoryDepth)).toString();
		    else
		      result = new StringBuffer(result).append(imageEmpty(directoryDepth, 9)).append(
		          imageTopic(directoryDepth)).toString();
		    // An external node keeps its plain label and adds a separate link to its original href
		    // with the external link icon.
		    result = new StringBuffer(result).append(current.getLabel()).append("&nbsp;").
		    	append("<a href=\"").append(node.getOrigHref()).append("\"").
		    	append("target=\"_blank\">").
		    	append(imageExternalLink(directoryDepth)).append("</a>").
		        append("</p>").append(System.getProperty("line.separator")).toString();
	    }
    }
    else
    {
      // Example: a node at directory depth 1 with orphan 1 links to "../../" plus its relative
      // href.
      directoryDepth = node.getDirectoryDepth() + orphan;
      String href = new StringBuffer(repeatUpOneDir(directoryDepth)).append(
          node.getRelativeHref()).toString();

      result = new StringBuffer("<p class=\"node\"").append(" style=\"padding-left:").append(
          (int) (TREE_INDENT_RATIO * current.getTreeDepth())).append("px;\">").append(
          imageEmpty(directoryDepth, 9)).append("<a href=\"").append(href).append("\">").append(
          imageTopic(directoryDepth)).append(node.getLabel()).append("</a></p>").append(
          System.getProperty("line.separator")).toString();
    }

    // deal with the current node's children
    if (current.hasChildren())
    {
      // Children are appended right after the node, one level deeper, each with a plus icon if it
      // has children of its own; grandchildren are not listed.
      EclipseHelpNode currentChild = current.getFirstChild();
      while (currentChild != null)
      {
        result = appendTreeElement(result, currentChild, false);
        currentChild = currentChild.getNextSibling();
      }
    }

    // traverse all the current node's previous siblings

    EclipseHelpNode prevSibling = current.getPrevSibling();
    // Walking backwards and prepending each sibling leaves the previous siblings in document order
    // above the node: with P1 then P2 before it, P2 is prepended first and P1 then goes in front
    // of it.
    while (prevSibling != null)
    {
      result = appendTreeElement(result, prevSibling, true);
      prevSibling = prevSibling.getPrevSibling();
    }

    // traverse all the current node's next siblings

    EclipseHelpNode nextSibling = current.getNextSibling();
    while (nextSibling != null)
    {
      // Next siblings follow the node and its children.
      result = appendTreeElement(result, nextSibling, false);
      nextSibling = nextSibling.getNextSibling();
    }

    // traverse up to the root direction to fill out the tree
    while (!current.isRoot())
    {
      current = current.getParent();

      prevSibling = current.getPrevSibling();

      // Each ancestor is prepended with a minus icon (plusSign false) because it lies open on the
      // path. Its earlier siblings then go in front of it, and its later siblings go after
      // everything built so far, which is below all of its shown descendants.
      result = appendTreeElement(result, current, false, true);

      while (prevSibling != null)
      {
        result = appendTreeElement(result, prevSibling, true);
        prevSibling = prevSibling.getPrevSibling();
      }

      // get the next sibling, then its next sibling, and so on
      nextSibling = current.getNextSibling();
      while (nextSibling != null)
      {
        result = appendTreeElement(result, nextSibling, false);
        nextSibling = nextSibling.getNextSibling();
      }
    }

    return result;
  }

  protected String appendTreeElement(String currentNavTree, EclipseHelpNode node,
      boolean inFront)
  {
    // Indents by the node's tree depth and shows a plus icon on a node with children.
    return appendTreeElement(currentNavTree, node, node.getTreeDepth(), true, inFront);
  }

  protected String appendTreeElement(String currentNavTree, EclipseHelpNode node,
      boolean plusSign, boolean inFront)
  {
    return appendTreeElement(currentNavTree, node, node.getTreeDepth(), plusSign, inFront);
  }

  protected String appendTreeElement(String currentNavTree, EclipseHelpNode node,
      int indentCount, boolean plusSign, boolean inFront)
  {
    String name = node.getLabel();
    String href;
    // Branch order matters: the external test comes before the PDF test, so an http URL ending in
    // .pdf is treated as external. plusSign affects only the last, internal-page branch; the
    // external and PDF branches always show a plus icon for a node with children.
    if (node.isExternalHref() && node.hasChildren())
    {
      // An external node with children links its label to its relative page and adds a second link
      // to the original URL that opens in a new window.
      href = new StringBuffer(imagePlus(directoryDepth)).append("<a href=\"").
      append(repeatUpOneDir(directoryDepth)).
      append(node.getRelativeHref()).append("\">").
      append(imageContainer(directoryDepth)).append(name).append("</a>").
      	append("&nbsp;").append("<a href=\"").append(node.getOrigHref()).append("\"").
      	append(" target=\"_blank\">").append(imageExternalLink(directoryDepth)).
      	append("</a>").toString();
    }
    else if (node.isExternalHref())
    {
      // An external leaf links straight to the original URL in a new window and does not use the
      // relative href.
      href = new StringBuffer(imageEmpty(directoryDepth, 9)).
      	append("<a href=\"").append(node.getOrigHref()).append("\" target=\"_blank\">").
      	append(imageTopic(directoryDepth)).append(name).append("&nbsp;").
      	append(imageExternalLink(directoryDepth)).append("</a>").toString();
    }
    else if (node.isRelativeNonHtmlFile() && node.hasChildren())
    {
      // The label link puts the up-level prefix before the original href, while the icon link uses
      // the original href without the prefix.
      href = new StringBuffer(imagePlus(directoryDepth)).append("<a href=\"").
      append(repeatUpOneDir(directoryDepth)).
      append(node.getOrigHref()).append("\">").
      append(imageContainer(directoryDepth)).append(name).append("</a>").
      	append("&nbsp;").append("<a href=\"").append(node.getOrigHref()).append("\"").
      	append(" target=\"_blank\">").append(imageExternalLink(directoryDepth)).
      	append("</a>").toString();
    }
    else if (node.isRelativeNonHtmlFile())
    {
      href = new StringBuffer(imageEmpty(directoryDepth, 9)).
      	append("<a href=\"").
      	append(repeatUpOneDir(directoryDepth)).
      	append(node.getOrigHref()).append("\" target=\"_blank\">").
      	append(imageTopic(directoryDepth)).append(name).append("&nbsp;").
      	append(imageExternalLink(directoryDepth)).append("</a>").toString();
    }
    else
    {
      // Internal pages link through the prefix for directoryDepth, e.g. depth 2 and "a/b.html"
      // give "../../a/b.html".
      href = new StringBuffer(repeatUpOneDir(directoryDepth)).append(node.getRelativeHref())
          .toString();

      if (node.isRoot())
      {
        href = new StringBuffer("<a href=\"").append(href).append("\">").toString();
        href = new StringBuffer(href).append(imageTocOpen(directoryDepth)).toString();
      }
      else if (node.hasChildren())
      {
        href = new StringBuffer("<a href=\"").append(href).append("\">").toString();
        if (plusSign)
          href = new StringBuffer(href).append(imagePlus(directoryDepth)).append(imageContainer(directoryDepth)).toString();
        else
          href = new StringBuffer(href).append(imageMinus(directoryDepth)).append(imageContainer(directoryDepth)).toString();
      }
      else
      {
        // For a leaf the spacer sits outside the link, so only the topic icon and the label are
        // clickable.
        href = new StringBuffer(imageEmpty(directoryDepth, 9)).append("<a href=\"").append(href)
            .append("\">").toString();
        href = new StringBuffer(href).append(imageTopic(directoryDepth)).toString();
      }
      href = new StringBuffer(href).append(name).append("</a>").toString();
    }

    String newTreeElement = new StringBuffer("<p class=\"node\"").append(" style=\"padding-left:")
        .append((int) (TREE_INDENT_RATIO * indentCount)).append("px;\">").append(href).append(
        "</p>").append(System.getProperty("line.separator")).toString();

    // inFront prepends the paragraph; this is how previous siblings and ancestors are placed above
    // the fragment built so far.
    if (inFront)
      return new StringBuffer(newTreeElement).append(currentNavTree).toString();
    else
      return new StringBuffer(currentNavTree).append(newTreeElement).toString();
  }

  //	create a string that is the number of indent column sizes needed
  protected String repeatIndent(int repeatCount)
  {
    // Repeats the instance's indent string: 0 gives an empty string, and a negative count is
    // treated as its absolute value.
    return repeatString(repeatCount, indent);
  }
}
