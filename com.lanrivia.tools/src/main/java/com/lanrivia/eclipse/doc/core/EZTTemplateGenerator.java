package com.lanrivia.eclipse.doc.core;

import com.lanrivia.tools.FileUtilities;
import com.lanrivia.tools.ezt.Link;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class EZTTemplateGenerator
{
    protected final static String EZT_SUFFIX = ".ezt";
    protected final static String TAB = "  ";

    protected final static String ROOT_DIR_CODEPRO = "/javadevtools/codepro";
    protected final static String ROOT_DIR_GWTDESIGNER = "/webtoolkit/tools/gwtdesigner";
    protected final static String ROOT_DIR_WBPRO = "/javadevtools/wbpro";
    protected final static String ROOT_DIR_WINTESTER = "/javadevtools/wintester";

    protected final static String DEFAULT_EZT_INCL_HEADER = "[include \"/_boilerplate_header.ezt\"]";
    protected final static String DEFAULT_EZT_INCL_NAV = "[include \"side_nav.html\"]";
    protected final static String DEFAULT_EZT_INCL_FOOTER = "[include \"/_boilerplate_footer.ezt\"]";

    protected final static String DEFAULT_EZT_TEMPLATE_FILE = "ezt_template.ezt";
    protected final static String DEFAULT_EZT_TEMPLATE = loadTemplate();

    protected final static String TEMPLATE_START_CONTENT_TOKEN = "[verbatim]";
    protected final static String TEMPLATE_END_CONTENT_TOKEN = "[endverbatim]";
    protected final static String TEMPLATE_REPLACE_TOKEN_TOCPATH = "TOCPATH";
    protected final static String TEMPLATE_REPLACE_TOKEN_SECTION = "SECTION";
    protected final static String TEMPLATE_REPLACE_TOKEN_PAGETITLE = "PAGETITLE";
    protected final static String SEARCH_STRING_TO_START_CONTENT =
        "<!-- Text found between body tags -->";
    protected final static String SEARCH_STRING_TO_END_CONTENT = "<!-- EndEmbed -->";
    protected final static String SEARCH_STRING_TO_START_NAV =
        "<!-- EmbedFromOriginal area=\"navTree\" -->";
    protected final static String TOC_CODEPRO_FILE = "_doc_toc_codepro.ezt";
    protected final static String TOC_GWTDESIGNER_FILE = "_doc_toc_gwtdesigner.ezt";
    protected final static String TOC_WBPRO_FILE = "_doc_toc_wbpro.ezt";
    protected final static String TOC_WINTESTER_FILE = "_doc_toc_wintester.ezt";

    protected final static String TOC_GWTDESIGNER_TEMPLATE_FILE =
        "ezt_gwtdesigner_toc_template.ezt";
    protected final static String TOC_CODEPRO_TEMPLATE_FILE = "ezt_codepro_toc_template.ezt";
    protected final static String TOC_WBPRO_TEMPLATE_FILE = "ezt_wbpro_toc_template.ezt";
    protected final static String TOC_WINTESTER_TEMPLATE_FILE = "ezt_wintester_toc_template.ezt";

    // 1 = codepro, 2 = gwtdesigner, 3 = wbpro, 4 = wintester
    private static int tocFileInd = 0;
    // 1 = xml toc, 2 = ezt (html) toc
    private static int tocFormatInd = 2;

    protected static String tocFileName = "Default_toc.xml";
    protected static String tocTemplate = "";

    private static boolean debug = false;

    /**
     * Load a default ezt template file
     * 
     * @return
     */
    private static String loadTemplate()
    {
        if (debug)
        {
            System.out.println("EZTTemplateGenerator.loadTemplate() called");
        }

        String template = "";
        try
        {
            template =
                FileUtilities.getContents(EZTTemplateGenerator.class.getResourceAsStream(DEFAULT_EZT_TEMPLATE_FILE));
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Could not load ezt template file \""
                + DEFAULT_EZT_TEMPLATE_FILE + "\".");
        }
        return template;
    }

    /**
     * Load a table of contents template file
     * 
     * @param file
     * 
     * @return
     */
    private static String loadTOCTemplate(String file)
    {
        if (debug)
        {
            System.out.println("EZTTemplateGenerator.loadTOCTemplate() called");
        }

        String template = "";
        try
        {
            template = FileUtilities.getContents(EZTTemplateGenerator.class.getResourceAsStream(file));
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Could not load ezt template file \"" + file + "\".");
        }
        return template;
    }

    /**
     * Open an HTML file and extract the necessary contents and construct an eZT file to house the
     * extracted contents. The contents we are seeking is found between body tags. Make sure the
     * constructed eZT file has as a name that of the HTML file.
     * 
     * @param file -
     *            the HTML file
     * 
     * @return
     */
    protected static String generateEZTDocFromHTML(File file, HashMap otherLinks)
    {
        if (debug)
        {
            System.out.println("EZTTemplateGenerator.generateEZTDocFromHTML() called for: "
                + file.getAbsolutePath());
        }

        String destinationEZT = "";
        try
        {
            if (FileUtilities.isAnHTMLDocument(file))
            {
                destinationEZT = file.getAbsolutePath();
                destinationEZT = destinationEZT.substring(0, destinationEZT.lastIndexOf('.'));
                destinationEZT = destinationEZT + EZT_SUFFIX;
                File destFileEZT = new File(destinationEZT);
                String contents = convertContents(file);
                FileUtilities.setContents(destFileEZT, contents);

                // let's look through for all other links
                contents = gatherOtherLinks(destFileEZT, otherLinks);

                FileUtilities.setContents(destFileEZT, contents);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Could not write contents to file \"" + destinationEZT
                + "\".");
        }
        return destinationEZT;
    }

    /**
     * Step through all of the toc files and determine the actual hierarchy and replace the ezt
     * links with the actual links. Then contruct the entire toc for the respective product and make
     * it an ezt file.
     * 
     * @param tocfile -
     *            the _doc_toc file
     * 
     * @return HashMap - all the adjusted links and their others for any other links extracted from
     *         htmls files.
     */
    protected static HashMap generateAllInclusiveTOC(File tocfile)
    {
        if (debug)
        {
            System.out
                .println("EZTTemplateGenerator.generateAllInclusiveTOC() called for: "
                    + tocfile.getAbsolutePath());
        }

        StringBuffer xmlContents = new StringBuffer();
        HashMap processedLinks = new HashMap(); // keep track of those we have processed
        List rootLinks = checkAndProcessFile(tocfile, processedLinks);

        try
        {
            if (rootLinks.size() > 0)
            {
                Iterator iter = rootLinks.iterator();

                switch (tocFormatInd)
                {
                    case 1:
                    {
                        xmlContents = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                        xmlContents.append(System.getProperty("line.separator"));
                        xmlContents.append("<tocLink>");
                        xmlContents.append(System.getProperty("line.separator"));
                        processLinksXML(iter, xmlContents, processedLinks, tocfile.getParentFile()
                            .getParent(), 1);
                        xmlContents.append("</tocLink>");
                        tocFileName = "Default_toc.xml";

                        File destinationTOCFile = new File(tocfile.getParentFile().getParent()
                            + System.getProperty("file.separator") + tocFileName);
                        FileUtilities.setContents(destinationTOCFile, xmlContents.toString());
                        break;
                    }

                    case 2:
                    {
                        // replace the verbatim marked content with our toc
                        processLinksHTML(iter, xmlContents, processedLinks, tocfile
                            .getParentFile().getParent(),
                            3, true);

                        StringBuffer sbTocTemplate = new StringBuffer(tocTemplate);
                        int start = sbTocTemplate.indexOf(TEMPLATE_START_CONTENT_TOKEN);
                        int end =
                            sbTocTemplate.indexOf(TEMPLATE_END_CONTENT_TOKEN)
                                + TEMPLATE_END_CONTENT_TOKEN.length();
                        sbTocTemplate.replace(start, end, "\n" + xmlContents.toString());

                        File destinationTOCFile = new File(tocfile.getParentFile().getParent()
                            + System.getProperty("file.separator") + tocFileName);
                        FileUtilities.setContents(destinationTOCFile, sbTocTemplate.toString());

                        Link link = new Link("EZT Table of Contents", destinationTOCFile
                            .getAbsolutePath());
                        link.setEztResource(destinationTOCFile.getAbsolutePath());
                        link.setResource(destinationTOCFile.getAbsolutePath());
                        processedLinks.put(link.getResource(), link);

                        break;
                    }

                    default:
                        break;
                } // end of switch statement
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Could not write contents to file \""
                + tocfile.getAbsolutePath() + "\".");
        }
        return processedLinks;
    }

    /**
     * Here we process a list of links and for each one check to see if there are any children that
     * we need to create links for.
     * 
     * @param links -
     *            the list of links we want processed
     * 
     * @param tabInd -
     *            how much to indent
     */
    public static void processLinksXML(Iterator links, StringBuffer xml, HashMap processedLinks,
        String parentDirectory, int tabInd)
    {
        // let's process all the links
        try
        {
            while (links.hasNext())
            {
                Link link = (Link) links.next();

                // let's increase our tab indentation
                for (int i = 1; tabInd >= i; i++)
                {
                    xml.append(TAB);
                }

                // let's strip off any links to this file
                List subLinks = checkAndProcessFile(new File(link.getResource()), processedLinks);
                if (subLinks.size() > 0)
                {
                    // then there are sub links
                    Iterator subLinkIter = subLinks.iterator();

                    xml.append(link.getStartLinkTag()).append(System.getProperty("line.separator"));

                    processLinksXML(subLinkIter, xml, processedLinks, parentDirectory, tabInd + 1);

                    // let's increase our tab indentation for the end link tag
                    for (int i = 1; tabInd >= i; i++)
                    {
                        xml.append(TAB);
                    }
                    xml.append("</link>").append(System.getProperty("line.separator"));

                }
                else
                {
                    // process anyway because we want to add any other links not in the toc
                    xml.append(link.getFormattedLink()).append(System.getProperty("line.separator"));
                }
            } // end of while 
        }
        finally
        {
            // clean up 
            Link link = null;
        }
    }

    /**
     * Here we process a list of links and for each one check to see if there are any children that
     * we need to create links for.
     * 
     * @param links -
     *            the list of links we want processed
     * 
     * @param tabInd -
     *            how much to indent
     */
    public static void processLinksHTML(Iterator links, StringBuffer html, HashMap processedLinks,
        String parentDirectory, int tabInd, boolean addSpace)
    {
        // let's process all the links
        try
        {
            boolean singleLinkAdded = false;
            while (links.hasNext())
            {
                Link link = (Link) links.next();

                // let's increase our tab indentation
                for (int i = 1; tabInd >= i; i++)
                {
                    html.append(TAB);
                }

                // let's strip off any links to this file
                List subLinks = checkAndProcessFile(new File(link.getResource()), processedLinks);
                if (subLinks.size() > 0)
                {
                    // then there are sub links
                    Iterator subLinkIter = subLinks.iterator();

                    if (addSpace && singleLinkAdded)
                    {
                        // add initial line space
                        html.append(System.getProperty("line.separator"));
                        // let's increase our tab indentation
                        for (int i = 1; tabInd >= i; i++)
                        {
                            html.append(TAB);
                        }
                        singleLinkAdded = false;
                    }

                    html.append(link.getStartHtml()).append(System.getProperty("line.separator"));

                    // let's increase our tab indentation for the ul tags
                    for (int i = 1; tabInd >= i; i++)
                    {
                        html.append(TAB);
                    }
                    html.append(TAB).append("<ul>").append(System.getProperty("line.separator"));

                    processLinksHTML(subLinkIter, html, processedLinks, parentDirectory, tabInd + 2,
                        false);

                    // let's increase our tab indentation for the end ul tags
                    for (int i = 1; tabInd >= i; i++)
                    {
                        html.append(TAB);
                    }
                    html.append(TAB).append("</ul>").append(System.getProperty("line.separator"));
                    // let's increase our tab indentation for the end link tag
                    for (int i = 1; tabInd > i; i++)
                    {
                        html.append(TAB);
                    }
                    html.append(TAB).append("</li>").append(System.getProperty("line.separator"));

                    if (addSpace)
                    {
                        // add trailing line space
                        html.append(System.getProperty("line.separator"));
                    }
                }
                else
                {
                    // process anyway because we want to add any other links not in the toc
                    if (!link.getHtmlLink().equals("<li><a href=\"\"></a></li>"))
                    {
                        html.append(link.getHtmlLink()).append(System.getProperty("line.separator"));
                        singleLinkAdded = true;
                    }
                    else
                    {
                        // empty link: remove the indentation added for it
                        for (int i = 1; tabInd >= i; i++)
                        {
                            html.delete(html.lastIndexOf(TAB), html.length());
                        }
                    }
                }
            } // end of while 
        }
        finally
        {
            // clean up 
            Link link = null;
        }
    }

    /**
     * combines the parent files absolute path with the relative href link
     * 
     * @param parentFile
     * @param link
     * 
     * @return
     */
    private static String buildResourcePath(File parentFile, String link)
    {
        File parentDir = parentFile.getParentFile();
        String resource = link;

        if (resource.startsWith("./"))
        {
            resource = resource.substring(resource.indexOf("./") + 2);
        }

        if (resource.startsWith("../"))
        {
            while (resource.startsWith("../"))
            {
                resource = resource.substring(resource.indexOf("../") + 3);
                parentDir = parentDir.getParentFile();
            }
        }

        if (resource.startsWith("/"))
        {
            resource = parentDir.getAbsolutePath() + resource;
        }
        else
        {
            resource =
                parentDir.getAbsolutePath() + System.getProperty("file.separator") + resource;
        }

        switch (tocFileInd)
        {
            case 1:
                // map the features/server ant links onto
                // their features counterparts
                if (resource.indexOf("features/server/ant/metrics/metrics.html") != -1)
                {
                    resource = resource.substring(0, resource.indexOf("server/ant/metrics/metrics.html"));
                    resource = resource + "metrics/metrics.html";
                }
                if (resource.indexOf("features/server/ant/coverage/coverage.html") != -1)
                {
                    resource = resource.substring(0, resource.indexOf("server/ant/coverage/coverage.html"));
                    resource = resource + "codecoverage/code_coverage.html";
                }
                if (resource.indexOf("features/server/ant/codeAudit/codeAudit.html") != -1)
                {
                    resource = resource.substring(0, resource.indexOf("server/ant/codeAudit/codeAudit.html"));
                    resource = resource + "ant/CodeAudit.html";
                }
                break;

            case 2:
            case 3:
            {
                // make sure we have the /docs/{html|doc} section
                if (resource.indexOf("/docs/html/") == -1)
                {
                    resource = furtherStringMunging(parentFile, resource);
                }

                // Here we need to map some toc links onto the locations
                // the doc generation process uses
                if (resource.indexOf("html/gwt/preferences_gwt.html") != -1)
                {
                    resource =
                        resource.substring(0, resource.indexOf("/gwt/"))
                            + "/preferences/gwt/images/preferences_gwt.gif";
                }
                else if (resource.indexOf("html/gwt/refactoring.html") != -1)
                {
                    resource =
                        resource.substring(0, resource.indexOf("/gwt/"))
                            + "/features/gwt/refactoring.html";
                }
                else if (resource.indexOf("/swt/images/nls_key_as_value.gif") != -1)
                {
                    resource =
                        resource.substring(0, resource.indexOf("swt/images/nls_key_as_value.gif"))
                            + "gwt"
                            + resource.substring(resource.indexOf("/images/nls_key_as_value.gif"));
                }

                break;
            }
            default:
                break;
        }

        return cleanLink(resource);
    }

    /**
     * for the given file digs it up and gets its contents and then looks for all links found and
     * for each link created a link object and then adds it to the list of links returned.
     * 
     * @param file
     * 
     * @return
     */
    private static List checkAndProcessFile(File file, HashMap processedLinks)
    {
        List links = new ArrayList();
        String htmlContents = "";
        String tmp = "";

        try
        {
            if (file.exists())
            {
                htmlContents = FileUtilities.getContents(file);
                if (htmlContents.length() > 0)
                {
                    // let's get what we want from here
                    // now since some pages might not have any navigation
                    // links we need to check the contents for
                    // the initial tag to see if it exists...

                    if (htmlContents.indexOf(HTMLDocsGenerator.DEFAULT_NAV_TREE_ENCASE_ELEMENTS[0]) != -1)
                    {
                        // then move the index passed it
                        tmp =
                            htmlContents.substring(htmlContents
                                .indexOf(HTMLDocsGenerator.DEFAULT_NAV_TREE_ENCASE_ELEMENTS[0]));
                        // then grab only what we want to process
                        tmp =
                            tmp.substring(0, tmp
                                .indexOf(HTMLDocsGenerator.DEFAULT_NAV_TREE_ENCASE_ELEMENTS[1]));

                        while (tmp.toLowerCase().indexOf("<a ") != -1)
                        {
                            String line =
                                tmp.substring(tmp.toLowerCase().indexOf("<a "), tmp.toLowerCase()
                                    .indexOf("</a>") + "</a>".length());
                            tmp =
                                tmp.substring(tmp.toLowerCase().indexOf("</a>")
                                    + "</a>".length());

                            // find name
                            String name =
                                line.substring(line.lastIndexOf("/>") + 2, line.lastIndexOf("</a>"))
                                    .trim();
                            if (tocFormatInd == 1)
                            {
                                name = convertHex(name);
                            }

                            name = wrapBracket(name);

                            // find href
                            String href =
                                line.substring(line.toLowerCase().indexOf("href"), line
                                    .indexOf(">"));
                            href =
                                href.substring(href.indexOf('"') + 1, href
                                    .lastIndexOf('"'));

                            // build link
                            Link l = new Link(name, "");
                            l.setTOCLink(true);
                            if (href.indexOf("http:") == -1 && href.indexOf("https:") == -1)
                            {
                                l.setResource(buildResourcePath(file, href));
                            }
                            else
                            {
                                l.setResource(cleanLink(href));
                            }

                            if (!processedLinks.containsKey(l.getResource()))
                            {
                                l.setHref(adjustResourceLinkToHrefLink(l.getResource(), true));
                                l.setParentFile(file.getAbsolutePath());

                                // let's see if we need to change the name
                                setNameOverrides(l);

                                // add to list
                                links.add(l);

                                // add these same links to our processed list as well
                                // it will be easier to check later
                                processedLinks.put(l.getResource(), l);
                            }
                        } // end of while 
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Could not get contents of file \"" + file + "\".");
        }

        return links;
    }

    /**
     * Here we override the name map keys to the strings we want used as their name instead.
     * 
     * @param link
     */
    private static void setNameOverrides(Link link)
    {
        // now check to see if we want to use the actual link value instead
        if (link.getName().endsWith("User Guide"))
        {
            link.setNameOverride("Introduction");
        }
        if ((link.getName().trim().length() == 0)
            && (link.getHref().trim().endsWith("EvalGuide.pdf")))
        {
            link.setNameOverride("Evaluation Guide <sup>PDF</sup>");
        }

        if ((link.getName().trim().length() == 0)
            && (link.getHref().indexOf("viewforum.php") != -1))
        {
            link.setNameOverride("Forum");
        }

        if ((link.getName().trim().length() == 0)
            && (link.getHref().trim().endsWith("NewComponentsTutorial.pdf")))
        {
            link.setNameOverride("New Components Tutorial <sup>PDF</sup>");
        }

        if ((link.getName().trim().length() == 0)
            && (link.getHref().trim().endsWith("DesignerCustomizationAPI.pdf")))
        {
            link.setNameOverride("Designer Customization API <sup>PDF</sup>");
        }

        if ((link.getName().trim().length() == 0)
            && (link.getHref().trim().endsWith("wtQuickRef.pdf")))
        {
            link.setNameOverride("API Quick Reference Card <sup>PDF</sup>");
        }
    }

    private static String wrapBracket(String name)
    {
        // escape the first '[' for ezt
        int ind = name.indexOf('[');
        if (ind != -1)
        {
            name =
                name.substring(0, ind) + "[[]" + name.substring(ind + 1);
        }
        return name;
    }

    private static String convertHex(String name)
    {
        // escape the first '&' as an entity
        int ind = name.indexOf('&');
        if (ind != -1)
        {
            name =
                name.substring(0, ind) + "&amp;" + name.substring(ind + 1);
        }
        return name;
    }

    private static String revertHex(String pageTitle)
    {
        // turn the known entities back into plain characters
        int ind = pageTitle.indexOf("&amp;");
        while (ind != -1)
        {
            pageTitle =
                pageTitle.substring(0, ind) + "&" + pageTitle.substring(ind + 5);
            ind = pageTitle.indexOf("&amp;");
        }

        ind = pageTitle.indexOf("&gt;");
        while (ind != -1)
        {
            pageTitle =
                pageTitle.substring(0, ind) + ">" + pageTitle.substring(ind + 4);
            ind = pageTitle.indexOf("&gt;");
        }

        ind = pageTitle.indexOf("&rsquo;");
        while (ind != -1)
        {
            pageTitle =
                pageTitle.substring(0, ind) + "'" + pageTitle.substring(ind + 7);
            ind = pageTitle.indexOf("&rsquo;");
        }

        ind = pageTitle.indexOf("&nbsp;");
        while (ind != -1)
        {
            pageTitle =
                pageTitle.substring(0, ind) + " " + pageTitle.substring(ind + 6);
            ind = pageTitle.indexOf("&nbsp;");
        }

        return pageTitle;
    }

    /**
     * Here we construct an ezt version of the file passed in: the page title and the contents found
     * between body tags are put into the default ezt template.
     * 
     * @param file -
     *            the file to be converted to an ezt file
     * 
     * @return String - the contents of the constructed ezt file
     * 
     * @throws IOException
     */
    private static String convertContents(File file) throws IOException
    {
        if (debug)
        {
            System.out.println("EZTTemplateGenerator.convertContents() called for: "
                + file.getAbsolutePath());
        }

        // let's make a copy and do our replacements
        StringBuffer template = new StringBuffer(DEFAULT_EZT_TEMPLATE);
        BufferedReader in = new BufferedReader(new FileReader(file));
        StringBuffer mainContentHTML = new StringBuffer();
        boolean titleProcessed = false;
        boolean processingMainContent = false;
        boolean processingPageTitle = false;
        boolean processingTocFileInd = false;

        String pageTitle = "";

        try
        {
            String line = null;
            while ((line = in.readLine()) != null)
            {
                if (processingPageTitle)
                {
                    pageTitle = line;
                    if (pageTitle.endsWith("</h1>"))
                    {
                        int h = pageTitle.indexOf("</");
                        pageTitle = pageTitle.substring(0, h);
                    }
                    else if ((pageTitle.indexOf("</") != -1))
                    {
                        pageTitle = pageTitle.substring(0, pageTitle.indexOf("</"));
                        mainContentHTML.append(line.substring(line
                            .toLowerCase().indexOf(
                                "</h1>")
                            + "</h1>".length()));
                    }
                    else
                    {
                        pageTitle = line.trim();
                    }
                    if (!pageTitle.trim().endsWith(">") && (pageTitle.indexOf(">") != -1))
                    {
                        pageTitle = pageTitle.substring(pageTitle.lastIndexOf(">") + 1);
                    }
                    if (!pageTitle.trim().startsWith("<"))
                    {
                        processingPageTitle = false;
                        titleProcessed = true;
                        pageTitle = pageTitle.trim();
                    }
                    else
                    {
                        processingPageTitle = true;
                        titleProcessed = false;
                    }
                }
                else if (processingMainContent)
                {
                    if (line.indexOf(SEARCH_STRING_TO_END_CONTENT) != -1)
                    {
                        // don't process anything after this
                        line = line.substring(0, line.indexOf(SEARCH_STRING_TO_END_CONTENT));
                        processingMainContent = false;
                    }
                    if (line.toLowerCase().indexOf("<h1") != -1 && !titleProcessed)
                    {
                        if (line.length() > 5)
                        {
                            pageTitle = line.substring(line
                                .toLowerCase().indexOf("<h1") + "<h1".length());
                            if (pageTitle.indexOf("</") != -1)
                            {
                                int h = pageTitle.indexOf("</");
                                pageTitle = pageTitle.substring(0, h);
                                mainContentHTML.append(line
                                    .substring(line.toLowerCase().indexOf("</h1>")
                                        + "</h1>".length()));
                            }
                            if (!pageTitle.trim().endsWith(">") && (pageTitle.indexOf(">") != -1))
                            {
                                pageTitle =
                                    pageTitle.substring(pageTitle.lastIndexOf(">") + 1);
                            }
                            if (pageTitle.trim().length() != 0
                                && !pageTitle
                                    .trim()
                                    .startsWith("<font face=\"Verdana\""))
                            {
                                // now process
                                processingPageTitle = false;
                                titleProcessed = true;
                                pageTitle = pageTitle.trim();
                            }
                            else
                            {
                                // the title continues on the following lines
                                processingPageTitle = true;
                            }
                        }
                        else
                        {
                            processingPageTitle = true;
                        }
                    }
                    else
                    {
                        mainContentHTML.append(line);
                    }
                    mainContentHTML.append(System.getProperty("line.separator"));
                    continue;
                }
                else if (processingTocFileInd && line.toLowerCase().indexOf("<img") != -1)
                {
                    // let's not do any fancy jingling here
                    line = line.substring(line.toLowerCase().indexOf("<img"));
                    line = line.substring(line.indexOf('>') + 1, line.indexOf("</"));
                    processingTocFileInd = false;
                }

                if (line.indexOf(SEARCH_STRING_TO_START_CONTENT) != -1)
                {
                    processingMainContent = true;
                }
                else if (line.startsWith(SEARCH_STRING_TO_START_NAV))
                {
                    if (line.toLowerCase().indexOf("<img") != -1)
                    {
                        // then this is might be the designer logo
                        line = line.substring(line.toLowerCase().indexOf("<img"));
                        line = line.substring(line.indexOf('>') + 1, line.indexOf("</"));
                    }
                    else
                    {
                        processingTocFileInd = true;
                    }
                }
            }

            // set toc link ezt file
            int start = template.indexOf(TEMPLATE_REPLACE_TOKEN_TOCPATH);
            int end = start + TEMPLATE_REPLACE_TOKEN_TOCPATH.length();

            switch (tocFileInd)
            {
                case 1:
                    template.replace(start, end, "javadevtools/" + TOC_CODEPRO_FILE);
                    break;

                case 2:
                    template.replace(start, end, "webtoolkit/tools/gwtdesigner/"
                        + TOC_GWTDESIGNER_FILE);
                    break;

                case 3:
                    template.replace(start, end, "javadevtools/" + TOC_WBPRO_FILE);
                    break;

                case 4:
                    template.replace(start, end, "javadevtools/" + TOC_WINTESTER_FILE);
                    break;

                default:
                    break;
            }

            // set source path ezt file (sibling of generated doc folder -- docs - by default)
            start = template.indexOf(TEMPLATE_REPLACE_TOKEN_SECTION);
            end = start + TEMPLATE_REPLACE_TOKEN_SECTION.length();

            // the sibling of the doc folder is the common name folder docs
            template.replace(start, end, "docs");

            // set page title
            if (pageTitle.trim().length() < 1)
            {
                pageTitle = "no title";
            }
            start = template.indexOf(TEMPLATE_REPLACE_TOKEN_PAGETITLE);
            end = start + TEMPLATE_REPLACE_TOKEN_PAGETITLE.length();
            template.replace(
                start,
                end,
                revertHex(cleanPageTitle(wrapBracket(pageTitle))));

            // set html contents in the verbatim area
            start = template.indexOf(TEMPLATE_START_CONTENT_TOKEN) + TEMPLATE_START_CONTENT_TOKEN.length();
            end = template.indexOf(TEMPLATE_END_CONTENT_TOKEN);
            template.replace(start, end, mainContentHTML.toString());
        }
        finally
        {
            // clean up
            in.close();
        }

        return template.toString();
    }

    /**
     * Here we process all links that are not of html type and use the ezt version of them if an HTML
     * file is processed.
     * 
     * @param file -
     *            the ezt file just written
     * 
     * @param otherLinks -
     *            all the links to everything processed
     * 
     * @return String - the contents of the new file with the links adjusted
     * 
     * @throws IOException
     */
    private static String gatherOtherLinks(File file, HashMap otherLinks) throws IOException
    {
        if (debug)
        {
            System.out.println("EZTTemplateGenerator.gatherOtherLinks() called for: "
                + file.getAbsolutePath());
        }

        // get contents of the ezt file so we can create new links (read whole: a linked page may rewrite it)
        BufferedReader in = new BufferedReader(new StringReader(FileUtilities.getContents(file)));
        StringBuffer sb = new StringBuffer();

        try
        {
            String line = null;
            while ((line = in.readLine()) != null)
            {
                StringTokenizer st = new StringTokenizer(line);
                while (st.hasMoreElements())
                {
                    String tmpLink = (String) st.nextElement();

                    if ((tmpLink.indexOf(".png") != -1 || tmpLink.indexOf(".zip") != -1
                        || tmpLink.indexOf(".gif") != -1 || tmpLink.indexOf(".jpg") != -1 || tmpLink
                        .indexOf(".html") != -1)
                        && tmpLink.toLowerCase().indexOf("alt=") == -1
                        && tmpLink.indexOf("http") == -1
                        && tmpLink.toLowerCase().indexOf("width=") == -1 && tmpLink.indexOf('"') != -1)
                    {
                        // let's grab the the link for the img tag and strip out the crap
                        tmpLink = tmpLink.substring(tmpLink.indexOf('"') + 1);

                        if (tmpLink.lastIndexOf('"') != -1)
                        {
                            tmpLink = tmpLink.substring(0, tmpLink.lastIndexOf('"'));
                        }
                        String originalLink = tmpLink;

                        // need to generate a full path to this link
                        tmpLink = buildResourcePath(file, tmpLink);

                        // we have found a resource, let's create a link for it.
                        Link link = null;

                        if (tmpLink.indexOf(".png") == -1 && tmpLink.indexOf(".gif") == -1
                            && tmpLink.indexOf(".jpg") == -1)
                        {
                            // since they are not of image type we are going to just get their href
                            // path
                            link = new Link("href", adjustResourceLinkToHrefLink(tmpLink, true));
                            link.setResource(tmpLink);
                        }
                        else
                        {
                            // add image as src as this is an image file type
                            link = new Link("image", "");
                            link.setSrc(adjustResourceLinkToHrefLink(tmpLink, true));
                            link.setResource(tmpLink);
                        }

                        // if this is not currently in the otherlinks then process it and add it if
                        // it is not otherwise
                        if (!otherLinks.containsKey(link.getResource())
                            && link.getResource().trim().length() > 0)
                        {
                            link.setParentFile(file.getAbsolutePath());

                            // add to our list and process for more links
                            otherLinks.put(link.getResource(), link);

                            // now since this is an html type let's use
                            // this functions contents to scan additionally
                            if (link.getResource().endsWith(".html"))
                            {
                                // make the ezt file for this html
                                try
                                {
                                    String resourceName =
                                        generateEZTDocFromHTML(new File(link.getResource()),
                                            otherLinks);

                                    // add it to our link
                                    link.setEztResource(resourceName);
                                }
                                catch (Exception e)
                                {
                                    // catch and don't stop, just report that there was a problem
                                    link.setException(e.getLocalizedMessage());
                                }
                            }
                        }

                        // now replace the link
                        int start = line.indexOf(originalLink);
                        int end = start + originalLink.length();

                        if (link.getSrc() != null && link.getSrc().trim().length() > 0)
                        {
                            // then we need to use the source as well
                            line =
                                line.substring(0, start) + link.getSrc()
                                    + line.substring(end);
                        }
                        else
                        {
                            line =
                                line.substring(0, start) + link.getHref()
                                    + line.substring(end);
                        }
                    }
                }

                // add the line to the new buffer
                sb.append(line).append(System.getProperty("line.separator"));
            }
        }
        finally
        {
            // clean up
            in.close();
        }

        return sb.toString();
    }

    /**
     * Here we just do some fancy string massages to make sure we get the correct path to our link
     * file
     * 
     * @param parent
     * @param tmpLink
     * 
     * @return
     */
    private static String furtherStringMunging(File parent, String tmpLink)
    {
        String resource =
            parent.getAbsolutePath().substring(0, parent.getAbsolutePath().indexOf("/docs/") + 5);
        if (tmpLink.indexOf("/html/") != -1)
        {
            resource += tmpLink.substring(tmpLink.indexOf("/html/"));
        }
        else if (tmpLink.indexOf("/doc/") != -1)
        {
            resource += tmpLink.substring(tmpLink.indexOf("/doc/"));
        }
        else
        {
            resource = tmpLink;
        }

        return resource;
    }

    /**
     * here we cleanup the name of the page so that it is what we want if it has html elements
     * around it.
     * 
     * @param pageTitle
     * 
     * @return
     */
    private static String cleanPageTitle(String pageTitle)
    {
        if (pageTitle.indexOf('>') != -1)
        {
            pageTitle = pageTitle.substring(pageTitle.lastIndexOf('>') + 1);
        }

        return pageTitle;
    }

    /**
     * Here we are setting up our toc template and filename based on the tocType.
     * 
     * @param tocType
     */
    protected static void setTocFileInformation(String tocType)
    {
        if (tocType.equals("codepro"))
        {
            tocFileInd = 1;
            tocFileName = TOC_CODEPRO_FILE;
            tocTemplate = loadTOCTemplate(TOC_CODEPRO_TEMPLATE_FILE);
        }
        else if (tocType.equals("gwtdesigner"))
        {
            tocFileInd = 2;
            tocFileName = TOC_GWTDESIGNER_FILE;
            tocTemplate = loadTOCTemplate(TOC_GWTDESIGNER_TEMPLATE_FILE);
        }
        else if (tocType.equals("wbpro"))
        {
            tocFileInd = 3;
            tocFileName = TOC_WBPRO_FILE;
            tocTemplate = loadTOCTemplate(TOC_WBPRO_TEMPLATE_FILE);
        }
        else if (tocType.equals("wintester"))
        {
            tocFileInd = 4;
            tocFileName = TOC_WINTESTER_FILE;
            tocTemplate = loadTOCTemplate(TOC_WINTESTER_TEMPLATE_FILE);
        }
    }

    /**
     * sometimes the resource might have some junk in it that we need to get rid of
     * 
     * @param href
     * 
     * @return
     */
    private static String cleanLink(String href)
    {
        if (href != null && href.indexOf("\"") != -1)
        {
            href = href.substring(0, href.indexOf("\""));
        }

        if (href != null && href.indexOf("#") != -1)
        {
            href = href.substring(0, href.indexOf("#"));
        }

        return href;
    }

    /**
     * Based on the fact that the resource link is derived from the images root location we need to
     * adjust this to be relative from the docs project section
     * 
     * @param resource
     * 
     * @return
     */
    private static String adjustResourceLinkToHrefLink(String resource, boolean cleanIt)
    {
        // let's set the start at where we want to get rid
        // of the images folder paths for the product
        // e.g. /Users/projects/images/webtoolkit/tools/gwtdesigner/html/
        // needs to be changed to /webtoolkit/tools/gwtdesigner/html/
        StringBuffer result = new StringBuffer(resource);
        String replacementString = null;
        int start = 0;
        int end = 0;

        if (result.indexOf("/docs/") != -1)
        {
            end = result.indexOf("/docs/") + 5;
        }

        switch (tocFileInd)
        {
            case 1:
            {
                replacementString = ROOT_DIR_CODEPRO;
                break;
            }
            case 2:
            {
                if (result.indexOf("/html/") != -1)
                {
                    end = result.indexOf("/html/") + 5;
                }
                replacementString = ROOT_DIR_GWTDESIGNER;
                break;
            }
            case 3:
            {
                if (result.indexOf("/html/") != -1)
                {
                    end = result.indexOf("/html/") + 5;
                }
                replacementString = ROOT_DIR_WBPRO;
                break;
            }
            case 4:
            {
                replacementString = ROOT_DIR_WINTESTER;
                break;
            }
            default:
                break;
        }

        if (end > 0 && replacementString != null)
        {
            result = result.replace(start, end, replacementString);
        }

        if (cleanIt)
        {
            return cleanLink(result.toString());
        }
        else
        {
            return result.toString();
        }
    }
}
