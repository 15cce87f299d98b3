package com.lanrivia.tools.plugin;

import com.lanrivia.tools.BundleManager;
import com.lanrivia.tools.util.ResourceUtils;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;

/**
 * Finds the features installed in the platform, in the features folders
 * of the install locations known to the BundleManager.
 */
public class PluginFeatureData {

	/**
	 * Reads the feature.xml of the installed feature with the given id.
	 *
	 * @param id the feature id
	 * @return the information of the feature
	 * @throws CoreException if no installed feature has that id, or its feature.xml can not be read
	 */
	public static FeatureInformation featureFromId(String id) throws CoreException {
		IPath[] paths = BundleManager.getInstance().getLocations();
		for (int i = 0; i < paths.length; i++) {
			File[] members = paths[i].append("features").toFile().listFiles();
			for (int j = 0; members != null && j < members.length; j++) {
				if (members[j].isDirectory()) {
					FeatureManifestReader fmr = new FeatureManifestReader(members[j]);
					fmr.readFeatureFile();
					if (id.equals(fmr.getInfo().getId())) {
						return fmr.getInfo();
					}
				}
			}
		}
		throw ResourceUtils.buildCoreException(IStatus.ERROR, IStatus.OK, "no installed feature found with id " + id, null);
	}
}
