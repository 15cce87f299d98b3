package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrivia.launcher.ide.Workbench;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J18 generatefeaturexml, through the launcher's Ant runner.
 */
@RunWith(PlatformRunner.class)
public class GenerateFeatureXMLTaskTest
{
	private static File project(String name, String nature) throws Exception
	{
		return AntRun.write(new File(AntRun.workspace(), name), ".project", "<projectDescription><name>" + name
			+ "</name><natures><nature>org.eclipse.pde." + nature + "</nature></natures></projectDescription>");
	}

	@Test
	public void writesTheWorkspaceVersionsToDest() throws Exception
	{
		AntRun.write(project("fxPlugin", "PluginNature"), "META-INF/MANIFEST.MF",
			"Manifest-Version: 1.0\nBundle-SymbolicName: fx.plugin;singleton:=true\nBundle-Version: 2.3.4\n");
		AntRun.write(project("fxSub", "FeatureNature"), "feature.xml", "<feature id='fx.sub' version='1.5.0'/>");
		File dir = AntRun.write(project("fxMain", "FeatureNature"), "feature.xml", "<feature id='fx.main' version='1.0.0'>"
			+ "<includes id='fx.sub' version='0.0.0'/><plugin id='fx.plugin' version='0.0.0'/>"
			+ "<plugin id='fx.none' version='9.9.9'/></feature>");
		Workbench.openWorkspace();
		AntRun run = AntRun.run(dir, "<generatefeaturexml source='${basedir}/feature.xml' dest='${basedir}/out/feature.xml'/>");
		assertEquals(run.output, null, run.error);
		String out = Files.readString(new File(dir, "out/feature.xml").toPath());
		assertTrue(out, out.contains("<includes id=\"fx.sub\" version=\"1.5.0\"/><plugin id=\"fx.plugin\" version=\"2.3.4\"/>"
			+ "<plugin id=\"fx.none\" version=\"9.9.9\"/>"));
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject("fxMain").getFile("out/feature.xml").exists());
	}

	@Test
	public void failsForAMissingSourceOrOneOutsideTheWorkspace() throws Exception
	{
		File outside = File.createTempFile("feature", ".xml");
		assertEquals("the original feature must exist: none.xml", AntRun.run(AntRun.workspace(),
			"<generatefeaturexml source='none.xml' dest='out.xml'/>").error.getMessage());
		assertEquals("the original feature must be in the workspace: " + outside, AntRun.run(AntRun.workspace(),
			"<generatefeaturexml source='" + outside + "' dest='out.xml'/>").error.getMessage());
	}
}
