package com.lanrivia.tools.ant.templates;

import com.lanrivia.tools.ant.BuildListener;
import com.lanrivia.tools.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.tools.ant.Project;

/**
 * This caches the templates. I only want to have one reference to the templates so things do not get stale.
 * The template will also handle string substitutions of all of the *{mykey} type strings. This will allow
 * any string to be substituted into all the templates
 */
public class TemplateFactory
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.lanrivia.tools.ant.templates.templates");
	
	private static Template[] templates = null;
	
	private static ClassLoader loader = null;

	private Project project = null;
	/**
	 * Singleton for each project
	 */
	private static HashMap factories = new HashMap();
	
	public static TemplateFactory getFactory(Project projectIn)
	{
		TemplateFactory factory = (TemplateFactory)factories.get(projectIn);
	
		if (factory == null) 
		{
			factory = new TemplateFactory(projectIn);
			factories.put(projectIn, factory);
		}
		
		return factory;
	}
	
	/**
	 * Singleton the factory, when we need to instance it for a project excplicitly give it the project
	 */
	private TemplateFactory(Project projectIn)
	{
		super();

		project = projectIn;
		
		initializeTemplates();
	}
	
	public static void main(String[] args)
	{
		Project project = new Project();
		
		project.setBaseDir(new File("/tmp"));
		project.setName("testProject");
		
		project.setProperty("bin.includes", "META-INF/, plugin.xml, library.jar, My.jar");
		project.setProperty("jars.compile.order", "library.jar, My.jar");
		
		project.setProperty("source.library.jar", "testscripts/");
		project.setProperty("source.My.jar", "images/");
		
		project.setProperty("output.library.jar", "bin/");
		project.setProperty("output.My.jar", "bin-another/");
		
		project.addBuildListener(new BuildListener());
		
		getFactory(project);
		getFactory(project);
	}
	
	/**
	 * Initialize the templates from the resource bundle.
	 */		
	private void initializeTemplates()
	{ 
		if (templates == null)
		{
			InputStream stream;
			
			loader = getClass().getClassLoader();
			
			if (loader == null) loader = ClassLoader.getSystemClassLoader();
			
			String prefix = BUNDLE.getString("prefix");

			String templateFiles = BUNDLE.getString("templates");
			
			StringTokenizer tokenizer = new StringTokenizer(templateFiles, ",");
			
			int count = 0;
			
			while (tokenizer.hasMoreTokens())
			{
		   		tokenizer.nextToken();
				count++;
			}
			
			templates = new Template[count];
			
			tokenizer = new StringTokenizer(templateFiles, ",");
	
			count = 0;
			
			while (tokenizer.hasMoreTokens())
			{
    			String name = "";
				String token = tokenizer.nextToken();
					
				project.log(StringUtils.format("getting value for {0}", new StringBuffer(prefix).append(token).toString()), Project.MSG_DEBUG);
	
				String resource = BUNDLE.getString(new StringBuffer(prefix).append(token).toString());
					
				resource = resource.replaceAll("\\.", "\\/");
				resource = resource.replaceAll("\\/template", "\\.template");
				resource = resource.replaceFirst("\\.templates", "\\/templates");
				
				project.log(StringUtils.format("resource to load {0}", resource), Project.MSG_VERBOSE);

				stream = loader.getResourceAsStream(resource);
	
				if (stream != null)
				{
					URL resUrl = loader.getResource(resource);
					project.log(StringUtils.format("resource URL = {0}", resUrl.toString()), Project.MSG_DEBUG);
	
					int slashIndex = resource.lastIndexOf("/");
					
					if (slashIndex >= 0) name = resource.substring(slashIndex + 1);

					try
					{
						templates[count] = new Template(stream, name);
						count++;
					}
					catch (IOException e)
					{
						project.log(StringUtils.format("cound not load {0}", resource), Project.MSG_ERR);
					}
				}
				else
				{
					project.log(StringUtils.format("could not load resource {0}", resource), Project.MSG_ERR);
				}
			}
		}
	}

	public Template templateFor(String name)
	{
		Template ret = null;
	
		for (int i = 0; i < templates.length; i++)
		{
			// slots stay empty for templates that could not be loaded
			if (templates[i] != null && name.equals(templates[i].getName()))
			{
				ret = templates[i];
				break;
			}
		}
		
		return ret;
	}
}
