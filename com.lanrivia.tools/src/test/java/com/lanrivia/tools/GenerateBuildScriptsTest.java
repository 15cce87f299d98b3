package com.lanrivia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrivia.launcher.ide.Workbench;
import com.lanrivia.tools.util.ResourceUtils;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * J14-J16: the build-jars, build-elements and build-configuration scripts generated from a sample plug-in, feature
 * and product of the workspace, then run by Ant.
 */
@RunWith(PlatformRunner.class)
public class GenerateBuildScriptsTest
{
	private static final String GEN_JARS =
		"<property file='build.properties'/><eclipsetools.generateBuildJars macrosPath='m'/>";

	/** Writes a plug-in project (a class, build.properties, a product extension) and generates its build-jars.xml. */
	private static File plugin(String project, String id) throws Exception
	{
		File dir = AntRun.write(new File(AntRun.workspace(), project), ".project", "<projectDescription><name>" + project
			+ "</name><natures><nature>org.eclipse.pde.PluginNature</nature></natures></projectDescription>",
			"META-INF/MANIFEST.MF", "Bundle-SymbolicName: " + id + ";singleton:=true\nBundle-Version: 1.0.2\n", "plugin.xml",
			"<plugin><extension id='product' point='org.eclipse.core.runtime.products'/></plugin>", "build.properties",
			"source.lib.jar=src/\noutput.lib.jar=bin/\nbin.includes=META-INF/,plugin.xml,lib.jar\n", "src/gs/A.java",
			"package gs; public class A {}");
		Workbench.openWorkspace();
		assertNull(AntRun.run(dir, GEN_JARS).error);
		return dir;
	}

	/**
	 * Writes a feature project named by its id with the given feature.xml body and generates its build-elements.xml,
	 * its properties read with the given prefix (or none: "").
	 */
	private static void feature(String id, String prefix, String body) throws Exception
	{
		File dir = AntRun.write(new File(AntRun.workspace(), id), ".project", "<projectDescription><name>" + id
			+ "</name><natures><nature>org.eclipse.pde.FeatureNature</nature></natures></projectDescription>",
			"feature.xml", "<feature id='" + id + "' version='1.0.0'>" + body + "</feature>");
		Workbench.openWorkspace();
		AntRun run = AntRun.run(dir, "<xmlproperty file='feature.xml'" + prefix
			+ "/><eclipsetools.generateBuildElements macrosPath='m'" + prefix + "/>");
		assertNull(run.output, run.error);
	}

	private static Properties read(File file) throws Exception
	{
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(file))
		{
			properties.load(reader);
		}
		return properties;
	}

	@Test
	public void buildJarsScriptCompilesAndJarsTheLibraryAndIsKeptOnceEdited() throws Exception
	{
		File dir = plugin("gsJars", "gs.jars");
		AntRun run = AntRun.run(dir, "<ant antfile='build-jars.xml'/>");
		assertNull(run.output, run.error);
		try (JarFile jar = new JarFile(new File(dir, "lib.jar")))
		{
			assertNotNull(jar.getEntry("gs/A.class"));
		}
		File script = new File(dir, "build-jars.xml");
		String edited = Files.readString(script.toPath()).replace("$generateBuildJars=true$", "edited");
		Files.writeString(script.toPath(), edited);
		run = AntRun.run(dir, GEN_JARS);
		assertTrue(run.output, run.output.contains("has been modified and will not be changed"));
		assertEquals(edited, Files.readString(script.toPath()));
	}

	@Test
	public void buildElementsScriptBuildsTheIncludedFeaturesAndThePlugins() throws Exception
	{
		File dir = plugin("gsElem", "gs.elem");
		feature("gs.elemsub", "", "<plugin id='gs.elem' version='1.0.2'/>");
		feature("gs.elemtop", " prefix='f'", "<includes id='gs.elemsub' version='1.0.0'/>");
		AntRun run = AntRun.run(new File(AntRun.workspace(), "gs.elemtop"), "<ant antfile='build-elements.xml'/>");
		assertNull(run.output, run.error);
		assertTrue(new File(dir, "lib.jar").isFile());
		assertNotNull(ResourceUtils.findIncludesForFeatureId("gs.elemtop").get("gs.elemsub"));
	}

	@Test
	public void buildConfigurationScriptJarsCopiesAndConfiguresThePlugins() throws Exception
	{
		AntRun.write(plugin("gsConfX", "gs.confx"), "META-INF/MANIFEST.MF", "Bundle-SymbolicName: gs.confx\nBundle-Version: 0.9.1\n");
		File dir = AntRun.write(plugin("gsConf", "gs.conf"), "gs.product", "<product name='GS' id='gs.conf.product' "
			+ "useFeatures='false'><plugins><plugin id='gs.conf'/><plugin id='gs.confx'/><plugin id='org.eclipse.osgi'/>"
			+ "<plugin id='org.eclipse.core.runtime'/><plugin id='gs.none'/></plugins></product>");
		AntRun run = AntRun.run(dir, "<xmlproperty file='gs.product' prefix='devstudio'/>"
			+ "<generbuildconfig prefix='devstudio' macrospath='m'/><ant antfile='build-component.xml'/>");
		assertNull(run.output, run.error);
		assertTrue(run.output, run.output.contains("plug-ins to copy in by hand: gs.none"));
		try (JarFile jar = new JarFile(new File(dir, "product/plugins/gs.conf_1.0.2.jar")))
		{
			assertNotNull(jar.getEntry("lib.jar"));
		}
		assertEquals(1,
			new File(dir, "product/plugins").list((d, name) -> name.startsWith("org.eclipse.core.runtime")).length);
		Properties config = read(new File(dir, "product/configuration/config.ini"));
		assertEquals("org.eclipse.core.runtime@start,gs.conf,gs.confx", config.getProperty("osgi.bundles"));
		assertEquals("platform:/base/plugins/gs.conf", config.getProperty("osgi.splashPath"));
		Properties product = read(new File(dir, "product/.eclipseproduct"));
		assertEquals("GS gs.conf.product 1.0.2",
			product.getProperty("name") + " " + product.getProperty("id") + " " + product.getProperty("version"));
	}

	@Test
	public void buildConfigurationScriptBuildsWorkspaceFeaturesAndCopiesInstalledOnes() throws Exception
	{
		File installed = AntRun.write(new File(new File(Platform.getInstallLocation().getURL().getPath()),
			"features/gs.installed_1.0.0"), "feature.xml",
			"<feature id='gs.installed' version='1.0.0'><plugin id='org.eclipse.core.runtime' version='3.34.0'/></feature>");
		try
		{
			File dir = AntRun.write(plugin("gsFeat", "gs.feat"), "gs.product", "<product name='GS' id='gs.feat.product' "
				+ "useFeatures='true'><features><feature id='gs.featfeature' version='1.0.0'/>"
				+ "<feature id='gs.installed' version='1.0.0'/></features></product>");
			feature("gs.featfeature", "", "<plugin id='gs.feat' version='1.0.2'/>");
			AntRun run = AntRun.run(dir,
				"<xmlproperty file='gs.product'/><generbuildconfig macrospath='m'/><ant antfile='build-component.xml'/>");
			assertNull(run.output, run.error);
			assertTrue(new File(dir, "lib.jar").isFile());
			assertTrue(new File(dir, "product/features/gs.installed_1.0.0/feature.xml").isFile());
			assertEquals("gs.feat,org.eclipse.core.runtime@start",
				read(new File(dir, "product/configuration/config.ini")).getProperty("osgi.bundles"));
		}
		finally
		{
			new File(installed, "feature.xml").delete();
			installed.delete();
			installed.getParentFile().delete();
		}
	}

	@Test
	public void generationFailsForMissingFeatureIdOrFeature() throws Exception
	{
		File dir = AntRun.write(plugin("gsErr", "gs.err"), "f.product", "<product name='GS' id='gs.err.product' "
			+ "useFeatures='true'><features><feature id='gs.errfeature' version='1.0.0'/>"
			+ "<feature id='gs.nofeature' version='1.0.0'/></features></product>");
		feature("gs.errfeature", "", "<plugin id='gs.err' version='1.0.2'/>");
		assertEquals("could not find property feature(id) make sure you have loaded build.properties",
			AntRun.run(dir, "<eclipsetools.generateBuildElements macrosPath='m'/>").error.getMessage());
		assertEquals("Internal error, could not get information of feature gs.nofeature",
			AntRun.run(dir, "<xmlproperty file='f.product'/><generbuildconfig macrospath='m'/>").error.getMessage());
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			assertNotEquals(new File(dir, "build-component.xml").getCanonicalPath(), fd.getCanonicalPath());
		}
	}
}
