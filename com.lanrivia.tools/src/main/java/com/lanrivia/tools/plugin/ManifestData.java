package com.lanrivia.tools.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The headers of a bundle manifest, as read by {@link ManifestReader}.
 */
public class ManifestData {

	/** header values keyed by lower case header name */
	private final Map headers;

	ManifestData(Map headers) {
		this.headers = headers;
	}

	/**
	 * @return the Bundle-SymbolicName without its directives, or null.
	 */
	public String getBundleSymbolicName() {
		String id = (String) headers.get("bundle-symbolicname"); //$NON-NLS-1$
		int pos = id == null ? -1 : id.indexOf(';');
		return pos < 0 ? id : id.substring(0, pos).trim();
	}

	public String getBundleName() {
		return (String) headers.get("bundle-name"); //$NON-NLS-1$
	}

	public String getBundleVersion() {
		return (String) headers.get("bundle-version"); //$NON-NLS-1$
	}

	/**
	 * @return true if the bundle is a fragment (has a Fragment-Host).
	 */
	public boolean isFragment() {
		return headers.get("fragment-host") != null; //$NON-NLS-1$
	}

	/**
	 * @return the library paths (Strings) of the Bundle-ClassPath,
	 * "." when the header is missing.
	 */
	public Collection getBundleClassPath() {
		Collection paths = new ArrayList();
		String classPath = (String) headers.get("bundle-classpath"); //$NON-NLS-1$
		StringTokenizer tokenizer = new StringTokenizer(classPath == null ? "." : classPath, ","); //$NON-NLS-1$ //$NON-NLS-2$
		while (tokenizer.hasMoreTokens()) {
			String path = tokenizer.nextToken();
			int pos = path.indexOf(';');
			paths.add((pos < 0 ? path : path.substring(0, pos)).trim());
		}
		return paths;
	}
}
