package com.lanrivia.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * file helpers: reading and writing file contents, unzipping and deleting
 */
public class FileUtilities
{
	public static String getContents (InputStream in) throws IOException
	{
		StringBuffer buf = new StringBuffer ();
		Reader reader = new InputStreamReader (in);
		try
		{
			char[] chars = new char [4096];
			for (int n; (n = reader.read (chars)) != -1;)
			{
				buf.append (chars, 0, n);
			}
		}
		finally
		{
			reader.close ();
		}
		return buf.toString ();
	}

	public static String getContents (File file) throws IOException
	{
		return getContents (new FileInputStream (file));
	}

	public static void setContents (File file, String contents) throws IOException
	{
		FileWriter writer = new FileWriter (file);
		try
		{
			writer.write (contents);
		}
		finally
		{
			writer.close ();
		}
	}

	public static boolean fileContains (File file, String text) throws IOException
	{
		return getContents (file).indexOf (text) >= 0;
	}

	public static boolean isAnHTMLDocument (File file)
	{
		String name = file.getName ().toLowerCase ();
		return name.endsWith (".html") || name.endsWith (".htm");
	}

	/**
	 * extracts every entry of the zip (or jar) file into the directory
	 */
	public static void unzipDirectory (File zipFile, File dir) throws IOException
	{
		ZipInputStream in = new ZipInputStream (new FileInputStream (zipFile));
		try
		{
			byte[] bytes = new byte [4096];
			for (ZipEntry entry; (entry = in.getNextEntry ()) != null;)
			{
				File file = new File (dir, entry.getName ());
				if (entry.isDirectory ())
				{
					file.mkdirs ();
					continue;
				}
				file.getParentFile ().mkdirs ();
				OutputStream out = new FileOutputStream (file);
				try
				{
					for (int n; (n = in.read (bytes)) != -1;)
					{
						out.write (bytes, 0, n);
					}
				}
				finally
				{
					out.close ();
				}
			}
		}
		finally
		{
			in.close ();
		}
	}

	/**
	 * deletes the file, or the directory with all its contents
	 */
	public static void delete (File file)
	{
		File[] children = file.listFiles ();
		for (int i = 0; children != null && i < children.length; ++i)
		{
			delete (children [i]);
		}
		file.delete ();
	}
}
