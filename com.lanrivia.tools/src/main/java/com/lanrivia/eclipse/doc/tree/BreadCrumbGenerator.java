/*
 * Builds an HTML bread crumb trail from a node up to the tree root, with each level in a span and
 * levels joined by the separator. The node's own entry comes last, and each ancestor is prepended
 * as a link made of one "../" per directory level plus the ancestor's relative href, so the links
 * resolve from the node's page; external ancestors link to their original href instead.
 */
package com.lanrivia.eclipse.doc.tree;

public class BreadCrumbGenerator extends AbstractTreeDataGenerator
{
  // set to child's depth for the last node in the bread crumb trail: base is 0
  protected int directoryDepth;

  public static final String DEFAULT_SEPARATOR = " &gt; ";

  private final String separator;

  public BreadCrumbGenerator()
  {
    this(DEFAULT_SEPARATOR);
  }

  public BreadCrumbGenerator(String separator)
  {
    this.separator = separator;
  }

  public String generate(EclipseHelpNode node)
  {
    return generate(node, -1);
  }

  public String generate(EclipseHelpNode node, int orphan)
  {
    // A root yields only its label as the last level, with no separator or links; generate(tree)
    // always takes this path.
    if (node.isRoot())
      return new StringBuffer("<span class=\"level-last\">").append(node.getLabel()).append(
          "</span>").toString();

    EclipseHelpNode current = node;
    String result = "";
    // An orphan of -1 shows the node as plain text; any other value makes it a link and adds
    // orphan to the depth used for every prefix in the trail, e.g. depth 1 plus orphan 1 gives
    // "../../".
    if (orphan == -1)
    {
      directoryDepth = node.getDirectoryDepth();
      result = new StringBuffer("<span class=\"level-last\">").append(current.getLabel()).append(
          "</span>").toString();
    }
    else
    {
      directoryDepth = node.getDirectoryDepth() + orphan;
      if (current.isExternalHref())
      {
        result = new StringBuffer("<span class=\"level\"><a href=\"").append(
            current.getOrigHref()).append("\">").append(node.getLabel()).append(" (external link)</a>")
            .append("</span>").toString();
      }
      else
      {
        String href = new StringBuffer(repeatUpOneDir(directoryDepth)).append(
            current.getRelativeHref()).toString();
        result = new StringBuffer("<span class=\"level\"><a href=\"").append(href).append("\">")
            .append(node.getLabel()).append("</a>").append("</span>").toString();
      }
    }
    // Walks the parents up to and including the root and prepends each one, so the root ends up
    // first: Root &gt; Parent &gt; Leaf with the default separator.
    while (!current.isRoot())
    {
      current = current.getParent();
      String name = current.getLabel();
      String href;
      if (current.isExternalHref())
      {
       	href = current.getOrigHref();
        href = new StringBuffer("<a href=\"").append(href).append("\">").append(name).
        	append(" (external link)</a>").toString();
      }
      else
      {
        href = new StringBuffer(repeatUpOneDir(directoryDepth)).append(current.getRelativeHref())
            .toString();
        href = new StringBuffer("<a href=\"").append(href).append("\">").append(name).append("</a>")
            .toString();
      }
      result = new StringBuffer("<span class=\"level\">").append(href).append("</span>")
          .append(separator).append(result).toString();
    }
    return result;
  }

  public String generate(EclipseHelpTree tree)
  {
    return generate(tree.getRoot());
  }
}
