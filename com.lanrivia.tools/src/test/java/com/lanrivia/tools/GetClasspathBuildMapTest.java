package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J2 getcp with buildMap/config/oldConfig, the required plug-ins of a plug-in project, and the translation of
 * plug-in paths between Eclipse versions (classpath_maps/eclipse.xml), through the launcher's Ant runner.
 */
@RunWith(PlatformRunner.class)
public class GetClasspathBuildMapTest
{
	private static final String BUILD_MAP = "<buildmap><config name='1-dev' marker='BM_DEV'/>"
		+ "<config name='2-rel' marker='BM_REL'><replace variable='BM_DEV' withVariable='BM_REL'/>"
		+ "<replace project='bmCore' withProject='bmCoreRel'/>"
		+ "<replace library='/bmCore/lib/dev.jar' withLibrary='/bmCore/lib/rel.jar'/>"
		+ "<replace pathSegment='debug' withPathSegment='release'/></config></buildmap>";

	private static String path(File dir, String... names)
	{
		StringBuilder path = new StringBuilder();
		for (String name : names)
			path.append(File.pathSeparator).append(new File(dir, name).getPath());
		return path.substring(1);
	}

	@Test
	public void buildMapMovesClasspathForwardAndBack() throws Exception
	{
		File ws = AntRun.workspace();
		AntRun.write(ws, "dev/x.jar", "", "rel/x.jar", "");
		AntRun.javaProject("bmCore", "");
		AntRun.javaProject("bmCoreRel", "");
		AntRun.write(new File(ws, "bmApp"), ".buildmap", BUILD_MAP);
		AntRun.javaProject("bmApp", "<classpathentry kind='var' path='BM_DEV/x.jar'/>"
			+ "<classpathentry kind='src' path='/bmCore'/><classpathentry kind='lib' path='/bmCore/lib/dev.jar'/>"
			+ "<classpathentry kind='lib' path='/bmCore/debug/y.jar'/>");
		AntRun.javaProject("bmAppRel", "<classpathentry kind='var' path='BM_REL/x.jar'/>"
			+ "<classpathentry kind='src' path='/bmCoreRel'/><classpathentry kind='lib' path='/bmCore/lib/rel.jar'/>"
			+ "<classpathentry kind='lib' path='/bmCore/release/y.jar'/>");
		AntRun run = AntRun.run(ws, "<setclasspathvariable name='BM_DEV' value='dev'/>"
			+ "<setclasspathvariable name='BM_REL' value='rel'/>"
			+ "<getcp javaProject='bmApp' property='forward' buildMap='bmApp' config='2-rel' verbose='true'/>"
			+ "<getcp javaProject='bmAppRel' property='back' buildMap='bmApp/.buildmap' config='1-dev' oldConfig='2-rel' verbose='true'/>");
		assertEquals(run.output, null, run.error);
		assertEquals(path(ws, "rel/x.jar", "bmCoreRel/bin", "bmCore/lib/rel.jar", "bmCore/release/y.jar"),
			run.project.getProperty("forward"));
		assertEquals(path(ws, "dev/x.jar", "bmCore/bin", "bmCore/lib/dev.jar", "bmCore/debug/y.jar"),
			run.project.getProperty("back"));
		assertTrue(run.output, run.output.contains("old config = 1-dev") && run.output.contains("old config = 2-rel"));
	}

	@Test
	public void buildMapErrors() throws Exception
	{
		AntRun.write(new File(AntRun.workspace(), "bmErr"), ".buildmap", BUILD_MAP);
		AntRun.javaProject("bmErr", "<classpathentry kind='var' path='BM_OTHER/z.jar'/>");
		String[][] cases = { { "bmErr/none.buildmap", "2-rel", "Missing buildMap: /bmErr/none.buildmap" },
			{ "bmErr", "9-none", "Missing config: 9-none" },
			{ "bmErr", "2-rel", "Failed to determine current configuration" } };
		for (String[] c : cases)
			assertEquals(c[2], AntRun.run(AntRun.workspace(), "<getcp javaProject='bmErr' buildMap='" + c[0]
				+ "' config='" + c[1] + "'/>").error.getMessage());
	}

	@Test
	public void requiredPluginsOfPluginProjectAreExpandedUnderEclipseHome() throws Exception
	{
		File home = AntRun.write(new File(AntRun.workspace(), "rpHome"), "plugins/org.eclipse.ui_3.1.1.jar", "",
			"plugins/org.eclipse.core.resources_3.1.0/resources.jar", "");
		File app = AntRun.write(new File(AntRun.workspace(), "rpApp"), "META-INF/MANIFEST.MF",
			"Manifest-Version: 1.0\nBundle-SymbolicName: rpApp\nRequire-Bundle: org.eclipse.core.resources,\n"
				+ " org.eclipse.ui;bundle-version=\"[3.0.0,4.0.0)\"\n");
		AntRun.javaProject("rpApp", "<classpathentry kind='src' path='src'/>"
			+ "<classpathentry kind='con' path='org.eclipse.pde.core.requiredPlugins'/>");
		AntRun run = AntRun.run(app, "<setclasspathvariable name='ECLIPSE_HOME' value='rpHome'/>"
			+ "<getcp javaProject='rpApp' property='cp' verbose='true'/>");
		assertEquals(run.output, null, run.error);
		assertEquals(path(app, "src") + File.pathSeparator
			+ path(home, "plugins/org.eclipse.core.resources_3.1.0/resources.jar", "plugins/org.eclipse.ui_3.1.1.jar"),
			run.project.getProperty("cp"));
		assertTrue(run.output, run.output.contains("newContainerEntry ECLIPSE_HOME/plugins/org.eclipse.ui_3.1.1.jar"));
		assertTrue(run.output, run.output.contains("org.eclipse.ui = " + new File(home, "plugins/org.eclipse.ui_3.1.1.jar")));
	}

	@Test
	public void pluginPathsTranslatedBetweenEclipseVersions() throws Exception
	{
		File ws = AntRun.workspace();
		File e21 = AntRun.write(new File(ws, "tr21"), "plugins/org.eclipse.core.resources_2.1.0/.keep", "",
			"plugins/org.eclipse.ui.workbench_2.1.0/workbench.jar", "", "plugins/org.eclipse.swt_2.1.0/swt.jar", "",
			"plugins/org.example.gone_1.0.0/gone.jar", "", "plugins/org.eclipse.ui_2.1.0/ui.jar", "",
			"plugins/org.eclipse.core.boot_2.1.0/boot.jar", "", "plugins/org.eclipse.jface_2.1.0/jface.jar", "",
			"plugins/org.eclipse.jface_2.1.0/plugin.xml", "<plugin><runtime><library name='jface.jar'/></runtime></plugin>",
			"plugins/org.x_1.0.0.jar", "");
		File e31 = AntRun.write(new File(ws, "tr31"), "plugins/org.eclipse.core.resources_3.1.0/.keep", "",
			"plugins/org.eclipse.ui.workbench_3.1.0/workbench.jar", "", "plugins/org.eclipse.ui.ide_3.1.0.jar", "",
			"plugins/org.eclipse.swt_3.1.0/swt.jar", "", "plugins/org.eclipse.ui_3.1.1.jar", "",
			"plugins/org.eclipse.jface_3.1.0.jar", "",
			"plugins/org.eclipse.core.runtime.compatibility_3.1.0/compatibility.jar", "", "plugins/org.x_1.0.9.jar", "",
			"plugins/org.x_1.0.10.jar", "");
		AntRun.write(new File(ws, "trApp"), ".buildmap", "<buildmap><config name='1-e21' marker='E21_HOME'/>"
			+ "<config name='2-e31' marker='E31_HOME'><replace variable='E21_HOME' withVariable='E31_HOME'/>"
			+ "</config></buildmap>");
		String var = "<classpathentry kind='var' path='";
		AntRun.javaProject("trApp", var + "E21_HOME/plugins/org.eclipse.ui.workbench_2.1.0/workbench.jar'/>" + var
			+ "E21_HOME/plugins/org.eclipse.swt_2.1.0/swt.jar'/>" + var + "E21_HOME/plugins/org.example.gone_1.0.0/gone.jar'/>"
			+ var + "E21_HOME/plugins/org.x_1.0.0.jar'/>");
		AntRun.javaProject("trApp31", var + "E31_HOME/plugins/org.eclipse.ui_3.1.1.jar'/>" + var
			+ "E31_HOME/plugins/org.eclipse.jface_3.1.0.jar'/>");
		AntRun run = AntRun.run(ws, "<setclasspathvariable name='E21_HOME' value='tr21'/>"
			+ "<setclasspathvariable name='E31_HOME' value='tr31'/>"
			+ "<getcp javaProject='trApp' property='forward' buildMap='trApp' config='2-e31'/>"
			+ "<getcp javaProject='trApp31' property='back' buildMap='trApp' config='1-e21'/>");
		assertEquals(run.output, null, run.error);
		assertEquals(path(e31, "plugins/org.eclipse.ui.workbench_3.1.0/workbench.jar", "plugins/org.eclipse.ui.ide_3.1.0.jar",
			"plugins/org.eclipse.swt_3.1.0/swt.jar", "plugins/org.example.gone_1.0.0/gone.jar", "plugins/org.x_1.0.10.jar",
			"plugins/org.eclipse.core.runtime.compatibility_3.1.0/compatibility.jar"), run.project.getProperty("forward"));
		assertTrue(run.output,
			run.output.contains("Failed to resolve:\n    [getcp]   E31_HOME/plugins/org.example.gone_1.0.0/gone.jar"));
		assertEquals(path(e21, "plugins/org.eclipse.ui_2.1.0/ui.jar", "plugins/org.eclipse.jface_2.1.0/jface.jar",
			"plugins/org.eclipse.core.boot_2.1.0/boot.jar"), run.project.getProperty("back"));
	}
}
