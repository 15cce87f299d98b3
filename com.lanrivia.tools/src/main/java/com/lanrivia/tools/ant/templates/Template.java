/*
 * Holds one named template text read from a stream and produces copies of it in which each *{key}
 * marker is replaced by the matching value from a token map.
 */
package com.lanrivia.tools.ant.templates;

import com.lanrivia.tools.ToolsLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * This class represents a template file
 */
public class Template 
{
	private String text = null;
	private String name = null;

	/**
	 * Constructor for Template.
	 */
	Template(InputStream streamIn, String nameIn)
		throws IOException
	{
		super();
		
		name = nameIn;
		load(streamIn);
	}

	/**
	 * Reads the whole stream as UTF-8 one character at a time and closes it once it has been
	 * consumed.
	 */
	private void load(InputStream streamIn) throws IOException
	{
		StringBuffer buf = new StringBuffer();
		InputStreamReader reader = new InputStreamReader(streamIn, StandardCharsets.UTF_8);
		
		int ch = reader.read();
		
		while (ch != -1)
		{
		    buf.append((char)ch);
			ch = reader.read();
		}
		
		text = buf.toString();
		
		streamIn.close();
	}
	
	public String text(HashMap tokensIn)
	{
		StringBuffer ret = new StringBuffer(text.length());

		// With no tokens the text is returned unchanged, markers included.
		if (tokensIn.isEmpty()) ret.append(text);
		else
		{
			String key;
			String value;
			int pos = 0;
			int end;
			int currentPos = 0;
			
			while(pos >= 0)
			{
				pos = text.indexOf("*{", pos);
				
				if (pos >= 0)
				{
					end = text.indexOf("}", pos + 1);
					// The key is everything between the two-character marker start and the next
					// closing brace.
					key = text.substring(pos+2, end);

					value = null;
					
					try
					{
						// A key absent from the map gives null here, so toString throws; the
						// exception is logged with the template name and rethrown.
						value = tokensIn.get(key).toString();
					}
					catch (NullPointerException e)
					{
						ToolsLog.logError(new StringBuffer("could not find key ").append(key).append(" in template ").append(getName()).toString(), e);
						throw e;
					}

					if (value != null)
					{
						// For "a*{x}b" with x mapped to 1: pos is 1, end is 4 and key is "x", so
						// "a1" is appended and currentPos becomes 5. No further marker is found,
						// so the tail "b" is appended, giving "a1b".
						ret.append(text.substring(currentPos, pos)).append(value);
						
						currentPos = end +1;
					}

					pos++;
				}
			}
			
			ret.append(text.substring(currentPos));
		}

		return ret.toString();
	}

	public String getName()
	{
		return name;
	}

	protected void setName(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return new StringBuffer(getClass().getName()).append(": ").append(getName()).toString();
	}
}
