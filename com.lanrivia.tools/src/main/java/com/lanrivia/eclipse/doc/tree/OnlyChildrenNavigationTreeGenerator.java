package com.lanrivia.eclipse.doc.tree;

/**
 * Generates the list of a topic's children, used as the content of the page
 * of a topic that has no page of its own.
 */
public class OnlyChildrenNavigationTreeGenerator extends NavigationTreeGenerator
{
  public String generate(EclipseHelpNode node)
  {
    directoryDepth = node.getDirectoryDepth();
    String result = "";
    EclipseHelpNode currentChild = node.getFirstChild();
    while (currentChild != null)
    {
      result = appendTreeElement(result, currentChild, 0, true, false);
      currentChild = currentChild.getNextSibling();
    }
    return result;
  }
}
