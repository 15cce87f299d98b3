package com.lanrivia.tools.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * This class will read the bundle manifest (META-INF/MANIFEST.MF)
 * of a plugin directory into a {@link ManifestData}.
 */
public class ManifestReader {
	private static final String MANIFEST_FILE_PATH = "META-INF/MANIFEST.MF"; //$NON-NLS-1$

	private final File pluginDir;
	private ManifestData data = null;

	/**
	 * @param pluginDir the directory holding META-INF/MANIFEST.MF.
	 */
	public ManifestReader(File pluginDir) {
		this.pluginDir = pluginDir;
	}

	/**
	 * Reads the manifest headers; a line starting with a space
	 * continues the value of the header before it.
	 *
	 * @throws IOException if the manifest is missing (FileNotFoundException) or unreadable.
	 */
	public void read() throws IOException {
		Map headers = new HashMap();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
			new FileInputStream(new File(pluginDir, MANIFEST_FILE_PATH)), "UTF-8")); //$NON-NLS-1$
		try {
			String name = null;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(" ") && name != null) { //$NON-NLS-1$
					headers.put(name, headers.get(name) + line.substring(1));
				}
				else {
					int pos = line.indexOf(':');
					name = pos > 0 ? line.substring(0, pos).trim().toLowerCase() : null;
					if (name != null) {
						headers.put(name, line.substring(pos + 1).trim());
					}
				}
			}
		}
		finally {
			reader.close();
		}
		data = new ManifestData(headers);
	}

	/**
	 * @return the data read by {@link #read()}, null before.
	 */
	public ManifestData getManifestData() {
		return data;
	}
}
