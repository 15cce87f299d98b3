/*
 * Represents a version of up to three numeric components (major, minor, service) or the special
 * dev version, with value equality, hashing and ordering. Convert uses these to check version
 * constants and to evaluate comparisons.
 */
package com.lanrivia.tools.preprocessor;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class VersionIdentifier {

	private boolean _dev = false;
	private int _major = 0;
	private int _minor = 0;
	private int _service = 0;

	private static final String SEPARATOR = ".";

	/**
	 * Negative components are clamped to 0.
	 */
	public VersionIdentifier(int major, int minor, int service) {

		if (major < 0) major = 0;
		if (minor < 0) minor = 0;
		if (service < 0) service = 0;

		_major = major;
		_minor = minor;
		_service = service;
	}

	/**
	 * Trimmed text equal to dev gives a dev identifier with zero components. Otherwise one to
	 * three dot-separated integers are read and missing ones stay 0, so "2.1" gives 2.1.0;
	 * StringTokenizer skips empty pieces, so "1..2" also gives 1.2.0. Any failure becomes an
	 * IllegalArgumentException quoting at most the first 20 characters.
	 */
	public VersionIdentifier(String versionId) {

		try {
			String s = versionId.trim();
			_dev = s.equals(Convert.DEV_TOKEN);
			if (!_dev) {
				StringTokenizer st = new StringTokenizer(s, SEPARATOR);
				ArrayList elements = new ArrayList(3);
				while (st.hasMoreTokens()) {
					Integer token = new Integer(st.nextToken());
					elements.add(token);
				}

				if ((elements.size() < 1) || (elements.size() > 3)) {
					throw new IllegalArgumentException("not enough digits");
				}

				if (elements.size() >= 1) {
					_major = ((Integer) elements.get(0)).intValue();
				}
				if (elements.size() >= 2) {
					_minor = ((Integer) elements.get(1)).intValue();
				}
				if (elements.size() >= 3) {
					_service = ((Integer) elements.get(2)).intValue();
				}
			}
		} catch (Exception e) {
				throw new IllegalArgumentException(
							"Invalid version identifier: " + 
								((versionId.length() < 20) ? 
										versionId : 
										versionId.substring(0, 20)));
			}

	}

	/**
	 * dev equals only dev; numbered versions are equal when all three components match.
	 */
	public boolean equals(Object o) {

		if (! (o instanceof VersionIdentifier)) return false;
		VersionIdentifier v = (VersionIdentifier) o;

		// if both "dev" it matches, if one only it does not

		if (v.isDev() || isDev()) return v.isDev() && isDev();

		if ((v.getMajorComponent() == _major) &&
			(v.getMinorComponent() == _minor) &&
			(v.getServiceComponent() == _service)) {

			return true;
		}

		return false;
	}

	/**
	 * Equal versions hash alike, and dev hashes like 0.0.0. Distinct versions can collide, e.g.
	 * 1.0.0 and 0.20.0 both give 400.
	 */
	public int hashCode() {
		return (_major * 400) + (_minor * 20) + _service;
	}

	public boolean isDev() {
		return _dev;
	}

	public int getMajorComponent() {
		return _major;
	}

	public int getMinorComponent() {
		return _minor;
	}

	public int getServiceComponent() {
		return _service;
	}

	public String toString() {
		if (isDev()) return Convert.DEV_TOKEN;

		return _major + SEPARATOR + _minor + SEPARATOR + _service;
	}

	/**
	 * Compare to another object (assumed to be a Version Identifier)
	 */

	public int compareTo(Object obj) {
		
		// dev sorts below every numbered version. Otherwise the result is the difference of the
		// first differing component, so 2.1.0 against 2.3.0 gives -2. An argument that is not a
		// VersionIdentifier throws ClassCastException.
		VersionIdentifier vid = (VersionIdentifier)obj;
		if (isDev()) {
			if (vid.isDev()) return 0;
			return -1;
		}
		if (vid.isDev()) {
			return 1;
		}
		int delta = _major - vid.getMajorComponent();
		if (delta != 0) {
			return delta;
		}
		delta = _minor - vid.getMinorComponent();
		if (delta != 0) {
			return delta;
		}
		return _service - vid.getServiceComponent();
	}
}
