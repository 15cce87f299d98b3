/*
 * Base for generators that turn a help tree or one of its nodes into an HTML fragment: subclasses
 * supply both generate methods and build their output with the helpers here. Every image src is
 * prefixed with one "../" per directory level passed in, so a page nested that deep reaches image
 * files at the base directory.
 */
package com.lanrivia.eclipse.doc.tree;

abstract public class AbstractTreeDataGenerator
{
  abstract public String generate(EclipseHelpNode node);

  abstract public String generate(EclipseHelpTree tree);

  // used to set up all of the relative path names that need to be created for 
  //    .. the modified and externalized version of the navigation tree
  protected String repeatUpOneDir(int repeatCount)
  {
    // Depth 0 gives "./" rather than an empty prefix, and depth 2 gives "../../".
    if (repeatCount == 0)
      return "./";
    else
      return repeatString(repeatCount, "../");
  }

  protected static String repeatString(int repeatCount, String repeatStr)
  {
    // A negative count is treated as its absolute value, so -3 repeats three times, and a count of
    // 0 returns the empty string.
    if (repeatCount < 0)
      repeatCount = -repeatCount;

    String result = "";
    for (int i = 0; i < repeatCount; i++)
      result = new StringBuffer(result).append(repeatStr).toString();
    return result;
  }

  /**
   * Each image helper fixes the file name, pixel size and alt text, and uses depth only to build
   * the src prefix.
   */
  protected String imagePlus(int depth)
  {
    return createImageTag(depth, "plus.gif", 9, 9, "+");
  }

  protected String imageMinus(int depth)
  {
    return createImageTag(depth, "minus.gif", 9, 9, "-");
  }

  protected String imageTopic(int depth)
  {
    return createImageTag(depth, "topic.gif", 14, 11, " ");
  }

  protected String imageContainer(int depth)
  {
    return createImageTag(depth, "container_obj.gif", 14, 11, " ");
  }

  protected String imageTocOpen(int depth)
  {
    return createImageTag(depth, "toc_open.gif", 16, 15, " ");
  }

  protected String imageTocClosed(int depth)
  {
    return createImageTag(depth, "toc_closed.gif", 16, 14, " ");
  }

  protected String imageExternalLink(int depth)
  {
    return createImageTag(depth, "external_link.gif", 13, 12, " ", "bottom");
  }

  protected String imageEmpty(int depth, int width)
  {
    return createImageTag(depth, "empty.gif", width, 8, " ");
  }

  private String createImageTag(int depth, String path, int width, int height, String altMessage)
  {
    return createImageTag(depth, path, width, height, altMessage, null);
  }

  private String createImageTag(int depth, String path, int width, int height,
      String altMessage, String align)
  {
    // With no align value the tag has no align attribute, and an unrecognised align value is
    // dropped through the recursive call below. Every tag ends with "/> " including the trailing
    // space.
    if (align == null)
    {
      return new StringBuffer("<img src=\"").append(repeatUpOneDir(depth)).append(path).append(
          "\" border=\"0\" width=\"").append(width).append("\" height=\"").append(height).append(
          "\" alt=\"").append(altMessage).append("\"/> ").toString();
    }
    else if (align.equalsIgnoreCase("top") || align.equalsIgnoreCase("bottom")
        || align.equalsIgnoreCase("middle") || align.equalsIgnoreCase("left")
        || align.equalsIgnoreCase("right"))
    {
      // Only top, bottom, middle, left and right, in any letter case, are written as align; e.g.
      // imageExternalLink(1) gives src="../external_link.gif" width 13, height 12 and
      // align="bottom".
      return new StringBuffer("<img src=\"").append(repeatUpOneDir(depth)).append(path).append(
          "\" border=\"0\" width=\"").append(width).append("\" height=\"").append(height).append(
          "\" alt=\"").append(altMessage).append("\"").append(" align=\"").append(align)
          .append("\"/> ").toString();
    }
    else
      return createImageTag(depth, path, width, height, altMessage, null);
  }
}
