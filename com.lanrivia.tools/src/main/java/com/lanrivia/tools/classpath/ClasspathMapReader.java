/*
 * Reads a pathmaps XML document through SAX callbacks into a map of ClasspathMapEntry objects
 * keyed by PluginVersionIdentifier. An integer state follows the element nesting: startElement
 * moves one level deeper on an element expected at the current level, and endElement moves back up
 * when the matching closing tag arrives. Elements not expected at the current level are ignored,
 * and elements with a missing required attribute are logged through ToolsLog and skipped. The
 * current pathmap's entry and the current replace path are kept in fields, so nested child
 * elements can add to them. After parsing, getName and getEntries give the result.
 */
package com.lanrivia.tools.classpath;

import com.lanrivia.tools.ToolsLog;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class ClasspathMapReader extends DefaultHandler
{
   // element tags
   private static final String NAME_TAG = "name";
   private static final String WITH_TAG = "with";
   private static final String MARKER_TAG = "marker";
   private static final String VERSION_TAG = "version";
   private static final String PATHMAP_TAG = "pathmap";
   private static final String PATHMAPS_TAG = "pathmaps";
   private static final String ADDITIONS_TAG = "additions";
   private static final String ADD_TAG = "add";
   private static final String REPLACEMENTS_TAG = "replacements";
   private static final String REPLACE_TAG = "replace";
   private static final String REMOVALS_TAG = "removals";
   private static final String REMOVE_TAG = "remove";

   // attribute tags
   private static final String PATH_TAG = "path";
   private static final String WITH_PATH_TAG = "withPath";

   // states
   private static final int INITIAL_STATE = 0;
   private static final int PATHMAPS_STATE = 1;
   private static final int PATHMAP_STATE = 2;
   private static final int ADDITIONS_STATE = 3;
   private static final int REPLACEMENTS_STATE = 4;
   private static final int REPLACE_STATE = 5;
   private static final int REMOVALS_STATE = 6;

   private String name;
   /**
    * Keys are version identifiers, so pathmap elements with equal versions merge into one entry.
    */
   private final Map entries = new HashMap(10);
   private int state = INITIAL_STATE;
   /**
    * Non-null only between an accepted pathmap start tag and its end tag; the parse methods for
    * add, replace, with and remove depend on it being set.
    */
   private ClasspathMapEntry entry = null;
   /**
    * Holds the path of the open replace element so that each nested with element can be paired
    * with it.
    */
   private String replacePath;

   public ClasspathMapReader()
   {
      super();
   }

   public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
         throws SAXException
   {
      // Matching uses localName, which SAX fills in only when the parser is namespace-aware.
      switch (state)
      {
         case INITIAL_STATE:
            if (localName.equals(PATHMAPS_TAG))
            {
               name = atts.getValue(NAME_TAG);
               state = PATHMAPS_STATE;
            }
            break;

         case PATHMAPS_STATE:
            if (localName.equals(PATHMAP_TAG))
            {
               createEntry(atts);
               // If createEntry rejected the element, the state stays PATHMAPS, so the pathmap's
               // children are ignored and its end tag matches nothing.
               if (entry != null)
                  state = PATHMAP_STATE;
            }
            break;

         case PATHMAP_STATE:
            if (localName.equals(ADDITIONS_TAG))
            {
               state = ADDITIONS_STATE;
            }
            else if (localName.equals(REPLACEMENTS_TAG))
            {
               state = REPLACEMENTS_STATE;
            }
            else if (localName.equals(REMOVALS_TAG))
            {
               state = REMOVALS_STATE;
            }
            break;

         case ADDITIONS_STATE:
            if (localName.equals(ADD_TAG))
               parseAdd(atts);
            break;

         case REPLACEMENTS_STATE:
            if (localName.equals(REPLACE_TAG))
            {
               parseReplace(atts);
               // The state changes even if parseReplace logged a problem, so a replace element can
               // give its target both through a withPath attribute and through nested with
               // children.
               state = REPLACE_STATE;
            }
            break;

         case REPLACE_STATE:
            if (localName.equals(WITH_TAG))
               parseReplaceWith(atts);
            break;

         case REMOVALS_STATE:
            if (localName.equals(REMOVE_TAG))
               parseRemove(atts);
            break;

         default:
            logInfo("unknown state " + state);
            break;
      }
   }

   private void createEntry(Attributes atts)
   {
      String versionText = atts.getValue(VERSION_TAG);
      if (versionText == null || versionText.length() == 0)
      {
         missingAttributeTag(PATHMAP_TAG, VERSION_TAG);
         return;
      }

      String marker = atts.getValue(MARKER_TAG);
      if (marker == null || marker.length() == 0)
      {
         missingAttributeTag(PATHMAP_TAG, MARKER_TAG);
         return;
      }

      // A second pathmap with version 1.0.0 finds the entry created by the first one and reuses
      // it; the second marker is not used.
      PluginVersionIdentifier version = new PluginVersionIdentifier(versionText);
      ClasspathMapEntry newEntry = (ClasspathMapEntry) entries.get(version);
      if (newEntry == null)
      {
         newEntry = new ClasspathMapEntry(version, new Path(marker));
         entries.put(version, newEntry);
      }
      entry = newEntry;
   }

   private void parseAdd(Attributes atts)
   {
      String path = atts.getValue(PATH_TAG);
      if (path == null || path.length() == 0)
      {
         missingAttributeTag(ADD_TAG, PATH_TAG);
         return;
      }
      entry.newAddition(path);
   }

   private void parseReplace(Attributes atts)
   {
      replacePath = atts.getValue(PATH_TAG);
      if (replacePath == null || replacePath.length() == 0)
      {
         missingAttributeTag(REPLACE_TAG, PATH_TAG);
         return;
      }

      String withPath = atts.getValue(WITH_PATH_TAG);
      // A missing withPath is not logged, because nested with elements may supply the replacement
      // instead.
      if (withPath == null || withPath.length() == 0)
         return;

      entry.newReplacement(replacePath, withPath);
   }

   private void parseReplaceWith(Attributes atts)
   {
      String withPath = atts.getValue(PATH_TAG);
      if (withPath == null || withPath.length() == 0)
      {
         missingAttributeTag(REPLACE_TAG, PATH_TAG);
         return;
      }

      // Pairs this with element's path with the path saved from the enclosing replace element.
      entry.newReplacement(replacePath, withPath);
   }

   private void parseRemove(Attributes atts)
   {
      String path = atts.getValue(PATH_TAG);
      if (path == null || path.length() == 0)
      {
         logInfo("missing remove path attribute");
         return;
      }
      entry.newRemoval(path);
   }

   /**
    * Only the closing tag of the element that opened the current state moves the state back, so
    * unrelated end tags leave it unchanged.
    */
   public void endElement(String uri, String localName, String qName) throws SAXException
   {
      switch (state)
      {
         case INITIAL_STATE:
            break;

         case PATHMAPS_STATE:
            if (localName.equals(PATHMAPS_TAG))
               state = INITIAL_STATE;
            break;

         case PATHMAP_STATE:
            if (localName.equals(PATHMAP_TAG))
            {
               // Clearing the entry means add, replace and remove elements outside a pathmap
               // cannot reach the previous entry.
               entry = null;
               state = PATHMAPS_STATE;
            }
            break;

         case ADDITIONS_STATE:
            if (localName.equals(ADDITIONS_TAG))
               state = PATHMAP_STATE;
            break;

         case REPLACEMENTS_STATE:
            if (localName.equals(REPLACEMENTS_TAG))
               state = PATHMAP_STATE;
            break;

         case REPLACE_STATE:
            if (localName.equals(REPLACE_TAG))
            {
               // Reset so that a later replace element does not reuse this path.
               replacePath = null;
               state = REPLACEMENTS_STATE;
            }
            break;

         case REMOVALS_STATE:
            if (localName.equals(REMOVALS_TAG))
               state = PATHMAP_STATE;
            break;

         default:
            logInfo("unknown state " + state);
            break;
      }
   }

   public String getName()
   {
      return name;
   }

   public Map getEntries()
   {
      // Returns the handler's own map rather than a copy, so changes made through it affect this
      // reader's result.
      return entries;
   }

   private void missingAttributeTag(String elemTag, String attTag)
   {
      logInfo(elemTag + " missing " + attTag + " attribute");
   }

   private void logInfo(String msg)
   {
      // Prefixes the class name so that the log shows which reader wrote the message.
      ToolsLog.logInfo(getClass().getName() + " " + msg);
   }
}
