package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrivia.eclipse.doc.core.BuildEZTDoc;
import com.lanrivia.launcher.ide.Workbench;
import com.lanrivia.tools.xml.StripTags;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J19 buildeclipsedocumentation on workspace help plug-ins, J20 BuildEZTDoc main on its output, J21 StripTags main.
 */
@RunWith(PlatformRunner.class)
public class HelpDocsTest
{
	/** Writes a plug-in project declaring the given toc elements, with the given files. */
	private static File plugin(String name, String tocs, String... files) throws Exception
	{
		File dir = AntRun.write(new File(AntRun.workspace(), name), ".project", "<projectDescription><name>" + name
			+ "</name></projectDescription>", "plugin.xml", "<plugin id='" + name
			+ "'><extension point='org.eclipse.help.toc'>" + tocs + "</extension></plugin>");
		AntRun.write(dir, files);
		Workbench.openWorkspace();
		return dir;
	}

	private static String page(String title, String body)
	{
		return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	private static String read(File dir, String name) throws Exception
	{
		return Files.readString(new File(dir, name).toPath());
	}

	@Test
	public void taskWritesLinkedPagesOfTwoPluginsWithBreadcrumbsTreeAndIndex() throws Exception
	{
		File a = plugin("docA", "<toc file='toc.xml' primary='true'/><toc file='more.xml'/>", "toc.xml",
			"<toc label='Guide A' topic='html/intro.html'><topic label='Start' href='html/start.html'><topic "
				+ "label='Details' href='html/sub/details.html'/></topic><topic label='Concepts'><link toc='more.xml'/>"
				+ "</topic><topic label='Site' href='http://example.com/'/><anchor id='extra'/></toc>", "more.xml",
			"<toc label='More'><topic label='Concept' href='html/concept.html'/></toc>", "html/intro.html",
			page("Intro", "<img src=\"pic.gif\">"), "html/pic.gif", "GIF89a", "html/start.html", page("Start", "s"),
			"html/concept.html", page("Concept", "c"), "html/sub/details.html",
			page("Details", "<a href=\"../start.html\">S</a> <a href=\"../../../docB/html/b.html\">B</a>"), "alt.html",
			"<head><!-- EmbedFromOriginal area=\"title\" --><!-- EndEmbed --></head>ALT "
				+ "<!-- EmbedFromOriginal area=\"content\" --><!-- EndEmbed -->");
		plugin("docB", "<toc file='tocb.xml'/>", "tocb.xml", "<toc label='B' link_to=\"../docA/toc.xml#extra\">"
			+ "<topic label='B page' href='html/b.html'/></toc>", "html/b.html",
			page("B", "<a href=\"../../docA/html/intro.html\">A</a>"));
		File dest = Files.createTempDirectory("doc").toFile();
		AntRun run = AntRun.run(a, "<buildeclipsedocumentation primary='docA' destinationDirectory='" + dest
			+ "' titlePrefix='[' titlePostfix=']'><project name='docA'><fileset dir='" + a + "' includes='**/*.gif'/>"
			+ "</project><project name='docB'/><alternate template='" + a + "/alt.html'><fileset dir='" + a + "' "
			+ "includes='html/concept.html'/></alternate></buildeclipsedocumentation>");
		assertEquals(run.output, null, run.error);

		List<String> pages = new ArrayList<>();
		Pattern link = Pattern.compile("(?:href|src|URL)=\"?([^\" >#]+)");
		for (Path path : Files.walk(dest.toPath()).sorted().toList())
		{
			if (!path.toString().endsWith(".html"))
				continue;
			pages.add(dest.toPath().relativize(path).toString());
			for (Matcher m = link.matcher(Files.readString(path)); m.find();)
				assertTrue(path + " links " + m.group(1), m.group(1).startsWith("http")
					|| new File(path.toFile().getParentFile(), m.group(1)).exists());
		}
		assertEquals(List.of("html/b.html", "html/concept.html", "html/intro.html", "html/start.html",
			"html/sub/details.html", "index.html", "topic_1.html"), pages);

		String details = read(dest, "html/sub/details.html");
		assertTrue(details, details.contains("<title>[Details]</title>"));
		assertTrue(details, details.contains("area=\"breadcrumbs\" --><span class=\"level\"><a href=\"../../html/intro.html\">"
			+ "Guide A</a></span> &gt; <span class=\"level\"><a href=\"../../html/start.html\">Start</a></span> &gt; "
			+ "<span class=\"level-last\">Details</span><!-- EndEmbed -->"));
		String tree = details.split("area=\"navTree\" -->")[1].split("<!-- EndEmbed -->")[0];
		assertTrue(tree, tree.contains("<a href=\"../../topic_1.html\">") && tree.contains("<a href=\"../../html/b.html\">")
			&& tree.contains("<a href=\"http://example.com/\" target=\"_blank\">"));
		assertTrue(details, details.contains("<a href=\"../start.html\">S</a> <a href=\"../../html/b.html\">B</a>"));
		assertTrue(read(dest, "topic_1.html").split("area=\"content\" -->")[1].contains("<a href=\"./html/concept.html\">"));
		assertTrue(read(dest, "html/concept.html").contains("ALT"));
		assertFalse(read(dest, "html/intro.html").contains("ALT"));
		assertTrue(read(dest, "index.html").contains("URL=html/intro.html\""));
	}

	@Test
	public void taskFailsForNoProjectUnknownPrimaryAndMissingToc() throws Exception
	{
		plugin("docM", "<toc file='missing.xml' primary='true'/>");
		String task = "<buildeclipsedocumentation destinationDirectory='" + Files.createTempDirectory("doc") + "' primary=";
		assertEquals("No documentation files given. Provide documentation files and try again",
			AntRun.run(AntRun.workspace(), task + "'docM'/>").error.getMessage());
		assertTrue(AntRun.run(AntRun.workspace(), task + "'docX'><project name='docX'/></buildeclipsedocumentation>")
			.error.getMessage().endsWith("The given project name docX is not a project in the workspace."));
		assertTrue(AntRun.run(AntRun.workspace(), task + "'docM'><project name='docM'/></buildeclipsedocumentation>")
			.error.getMessage().endsWith("Could not find the required table-of-contents file \""
				+ new File(AntRun.workspace(), "docM/missing.xml") + "\" in the file system."));
	}

	@Test
	public void eztDocTurnsTheGeneratedPagesIntoEztPagesTocAndZip() throws Exception
	{
		File w = plugin("docW", "<toc file='toc.xml' primary='true'/>", "toc.xml", "<toc label='Guide W' topic='index.html'>"
			+ "<topic label='A' href='html/a.html'><topic label='B' href='html/sub/b.html'/></topic></toc>", "index.html",
			page("W", "<h1>Welcome</h1>"), "html/a.html", page("A", "<h1>Page A</h1><p><a href=\"sub/b.html\">B</a></p>"),
			"html/sub/b.html", page("B", "<h1>Page B</h1><p><a href=\"../a.html\">A</a></p>"));
		File docs = new File(Files.createTempDirectory("ezt").toFile(), "wbpro/docs");
		assertEquals(null, AntRun.run(w, "<buildeclipsedocumentation primary='docW' destinationDirectory='" + docs
			+ "/html'><project name='docW'/></buildeclipsedocumentation>").error);
		assertTrue(read(docs, "html/index.html").contains("<h1>Welcome</h1>"));

		File c = plugin("docC", "<toc file='toc.xml' primary='true'/>", "toc.xml", "<toc label='Guide C' topic='toc.html'>"
			+ "<topic label='C' href='c.html'/></toc>", "toc.html", page("C", "c"), "c.html", page("C", "<h1><b>C</b></h1><p>c</p>"));
		File code = new File(docs.getParentFile().getParentFile(), "codepro/docs");
		assertEquals(null, AntRun.run(c, "<buildeclipsedocumentation primary='docC' destinationDirectory='" + code
			+ "/html'><project name='docC'/></buildeclipsedocumentation>").error);
		BuildEZTDoc.main(new String[0]);
		BuildEZTDoc.main(new String[] {code + "/html", docs + "/html"});
		assertTrue(read(code, "html/c.ezt").contains("<h1>C</h1>\n[verbatim]<p>c</p>"));
		assertTrue(read(docs, "html/html/a.ezt").contains("<h1>Page A</h1>\n[verbatim]<p><a href=\"/javadevtools/wbpro/"
			+ "html/sub/b.html\">B</a></p>\n[endverbatim]"));
		assertTrue(read(docs, "html/html/a.ezt").endsWith("[include \"/_boilerplate_footer.ezt\"]\n"));
		assertTrue(read(docs, "_doc_toc_wbpro.ezt").contains("<li><a href=\"/javadevtools/wbpro/html/a.html\">A</a>\n"
			+ "        <ul>\n          <li><a href=\"/javadevtools/wbpro/index.html\">Guide W</a></li>\n"
			+ "          <li><a href=\"/javadevtools/wbpro/html/sub/b.html\">B</a></li>"));
		try (ZipFile zip = new ZipFile(new File(docs, "wbpro-all-ezt.zip")))
		{
			List<String> names = zip.stream().map(e -> e.getName()).toList();
			assertEquals(names.toString(), 7, names.size()); // the codepro directory's three pages too
			assertTrue(names.containsAll(List.of("/javadevtools/_doc_toc_wbpro.ezt", "/javadevtools/wbpro/html/a.ezt",
				"/javadevtools/wbpro/html/sub/b.ezt", "/javadevtools/wbpro/index.ezt")));
		}
		BuildEZTDoc.main(new String[] {docs + "/html/index.html"});
	}

	@Test
	public void stripTagsLogsWhatItMeetsAndTheFailure() throws Exception
	{
		List<String> log = new ArrayList<>();
		ILogListener listener = (status, plugin) -> log.add(status.getMessage());
		File dir = AntRun.write(Files.createTempDirectory("strip").toFile(), "a.xml", "<plugin id='p'><x>t</x></plugin>",
			"bad.xml", "<plugin>");
		Platform.addLogListener(listener);
		StripTags.main(new String[] {dir + "/a.xml"});
		StripTags.main(new String[] {dir + "/bad.xml"});
		Platform.removeLogListener(listener);
		log.removeIf(s -> s.startsWith("setDocumentLocator: "));
		assertEquals(List.of("startDocument", "startelement:  plugin plugin ", " attributes:", "id=p", "startelement:  x x ",
			"characters: t", "endElement:  x x", "endElement:  plugin plugin", "endDocument", "startDocument",
			"startelement:  plugin plugin ", "exception processing " + dir + "/bad.xml"), log);
	}
}
