/*
 * Wraps a root node and provides a pre-order iterator over it, plus lookups built on that
 * iterator. The iterator visits a node, then its first child, its next sibling, or the next
 * sibling of the nearest ancestor, in that order, following the links kept in each node. A tree
 * given a non-root node is empty and yields nothing.
 */
package com.lanrivia.eclipse.doc.tree;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class EclipseHelpTree
{
  private final EclipseHelpNode root;

  public EclipseHelpTree(EclipseHelpNode root)
  {
    // A non-root argument leaves root null instead of failing, and isEmpty reports this; a null
    // argument throws NullPointerException.
    if (root.isRoot())
      this.root = root;
    else
      this.root = null;
  }

  // Determines if this EclipseHelpTree is empty
  public boolean isEmpty()
  {
    if (root == null)
      return true;
    else
      return false;
  }

  public EclipseHelpNode getRoot()
  {
    return root;
  }

  public boolean hasNodeWithUpdatedFile(String updatedFilePath)
  {
    if (getNodeWithUpdatedFile(updatedFilePath) != null)
      return true;
    else
      return false;
  }

  public EclipseHelpNode getNodeWithUpdatedFile(String updatedFilePath)
  {
    Iterator iter = getIterator();
    while (iter.hasNext())
    {
      EclipseHelpNode node = (EclipseHelpNode) iter.next();
      // Returns the first node in pre-order whose updated file's absolute path equals the
      // argument, ignoring case, either as is or with backslashes turned into slashes, so
      // "C:/out/a.html" matches C:\out\a.html.
      if (node.getUpdatedFile() != null)
        if (node.getUpdatedFile().getAbsolutePath().equalsIgnoreCase(updatedFilePath) ||
            node.getUpdatedFile().getAbsolutePath().replace('\\', '/')
            .equalsIgnoreCase(updatedFilePath))
          return node;
    }
    return null;
  }

  // returns the first EclipseHelpNode in the tree that has a file that can be opened for reading
  public EclipseHelpNode getFirstNonBlankNode()
  {
    Iterator iter = getIterator();
    while (iter.hasNext())
    {
      EclipseHelpNode node = (EclipseHelpNode) iter.next();
      // Checks only that the original file is set; the file is not opened or tested here.
      if (node.getOrigFile() != null)
        return node;
    }
    return null;
  }

  public Iterator getIterator()
  {
    return new Iterator()
    {
      private EclipseHelpNode current = root;
      // For an empty tree hasNext starts false, and next then throws because current is null.
      private boolean hasNext = !EclipseHelpTree.this.isEmpty();

      public boolean hasNext()
      {
        return hasNext;
      }

      public Object next()
      {
        if (current == null)
          throw new NoSuchElementException("There are no more EclipseHelpNodes in this Iterator.");

        EclipseHelpNode visitOnThisCycle = current;

          // The order of these tests gives pre-order: for a root with children A (which has child
          // A1) and B, the visits are root, A, A1, B.
          if (current.hasChildren())
            // traverse one down a level to the first child's node
            current = current.getFirstChild();
          else if (current.hasNextSibling())
            // traverse the right sibling if there is one
            current = current.getNextSibling();
          else if (current.hasParentSibling())
            // traverse to the next parent sibling if possible
            current = current.getNextParentSibling();
          else
          {
            hasNext = false;
          }
        return visitOnThisCycle;
      }

      public void remove()
      {
        throw new UnsupportedOperationException("This EclipseHelpTree Iterator cannot remove EclipseHelpNodes");
      }
    };
  }

  public String toString()
  {
    String result = new StringBuffer("Eclipse Help Tree:")
        .append(System.getProperty("line.separator")).toString();
    Iterator iter = getIterator();
    while (iter.hasNext())
    {
      EclipseHelpNode node = (EclipseHelpNode) iter.next();
      result = new StringBuffer(result).append("\t ").append(node.toString())
          .append(System.getProperty("line.separator")).toString();
    }
    return result;
  }
}
