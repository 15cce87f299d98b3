package com.lanrivia.tools.plugin;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;

/**
 * This class will read a bundle manifest and extract
 * the version information.
 * 
 */
public class BundleManifestReader {
    
	private Collection libPaths = new HashSet();
	private String version = null;
	private String id = null;
	
	private static final int INITIAL_STATE = 0;
	private static final int CLASSPATH_STATE = 1;
	private static final int VERSION_STATE = 2;
	private static final int ID_STATE = 3;
	
	
	/**
	 * Gets the library path from the manifest reader object.
	 *
	 * @return Collection of strings which represents each library path.
	 */
	public Collection getLibraryPath() {
		return libPaths;
	}

	/**
	 * Gets the bundle symbolic name from the manifest reader object.
	 *
	 * @return String id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Gets the bundle version from the manifest reader object.
	 *
	 * @return String version
	 */
	public String getVersion() {
		return version;
	}
	
	public void read(Reader reader) throws IOException {
		LineNumberReader lineNumReader = new LineNumberReader(reader);
		int state = INITIAL_STATE;
		String value = ""; // the symbolic name or version read so far, with its continuation lines
		while (true) {
			String line = lineNumReader.readLine();
			
			if (line == null) {
				break;
			}
			
			int tagEnd = line.startsWith(" ") ? -1 : line.indexOf(':'); // a continuation line starts with a space
			if (tagEnd != -1) {
				String tag = line.substring(0, tagEnd).trim();
				
				line = line.substring(tagEnd+1);
				value = "";
				
				if (tag.equalsIgnoreCase("Bundle-ClassPath")) {
					state = CLASSPATH_STATE;
				}
				else if (tag.equalsIgnoreCase("Bundle-SymbolicName")){
					state = ID_STATE;
				}
				else if (tag.equalsIgnoreCase("Bundle-Version")) {
					state = VERSION_STATE;
				}
				else {
					state = INITIAL_STATE;
				}
			}
			
			line = line.trim();
			
			if (line.endsWith(",")) {
				line = line.substring(0, line.length()-1).trim();
			}
			switch (state) {
			case INITIAL_STATE:
				break;
			case CLASSPATH_STATE:
				if (line.length() > 0) libPaths.add(line);
				break;
			case ID_STATE:
			{
				line = value += line;
				int pos = line.indexOf(";");
				if (pos < 0) pos = line.length();
				
				id = line.substring(0, pos);
			}
			break;
			case VERSION_STATE:
			version = value += line;
			break;
			}
		}
	}
}
