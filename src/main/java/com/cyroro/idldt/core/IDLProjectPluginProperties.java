/*
 * Holds the feature and update-site settings for exporting an IDL project as an Eclipse plug-in,
 * such as id, name, version, provider, texts and output folder. It adds them to the same
 * per-project preferences node that IDLProjectProperties reads and writes. Each getter returns the
 * stored value, or the matching getDefault… value when the key has never been set. Each setter
 * stores and flushes at once through the base class. Most defaults are computed on each call from
 * the project name, the login name or the current year, so they follow renames until a value is
 * set.
 */
package com.cyroro.idldt.core;

import java.util.Calendar;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * The feature settings of an IDL project, used when the project is exported as an Eclipse
 * plug-in with its feature and update site. They are kept with the project's other settings
 * (see {@link IDLProjectProperties}).
 */
public class IDLProjectPluginProperties extends IDLProjectProperties {

	/**
	 * These keys live in the same preferences node as the run and build keys of
	 * IDLProjectProperties. The "feature" prefix keeps them apart from those keys, so a new key
	 * here must not reuse a base-class name.
	 */
	private static final String KEY_ID = "featureID"; //$NON-NLS-1$
	private static final String KEY_NAME = "featureName"; //$NON-NLS-1$
	private static final String KEY_VERSION = "featureVersion"; //$NON-NLS-1$
	private static final String KEY_PROVIDER = "featureProvider"; //$NON-NLS-1$
	private static final String KEY_UPDATE_URL = "featureUpdateURL"; //$NON-NLS-1$
	private static final String KEY_UPDATE_SITE_NAME = "featureUpdateSiteName"; //$NON-NLS-1$
	private static final String KEY_DESCRIPTION = "featureDescription"; //$NON-NLS-1$
	private static final String KEY_COPYRIGHT = "featureCopyright"; //$NON-NLS-1$
	private static final String KEY_LICENSE = "featureLicense"; //$NON-NLS-1$
	private static final String KEY_OUTPUT_LOCATION = "featureOutputLocation"; //$NON-NLS-1$

	/**
	 * @param project The IDL project.
	 */
	public IDLProjectPluginProperties(IProject project) {
		super(project);
	}

	/** @return The feature id. */
	public String getFeatureID() {
		// The default is computed only for the call, never stored. Once any value is set, even an
		// empty one, the stored value wins over the default for good.
		return getString(KEY_ID, getDefaultFeatureID());
	}

	/** @return The default: the project name with every character but letters, digits, '_' and '.' made '_'. */
	public String getDefaultFeatureID() {
		// Builds a plug-in-safe id from the project name. First, every character outside letters,
		// digits, '_' and '.' becomes '_', so "My Project..v2." becomes "My_Project..v2.".
		String id = getProject().getName().replaceAll("[^A-Za-z0-9_.]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		// Runs of dots collapse to one, then one leading and one trailing dot are dropped.
		// "My_Project..v2." becomes "My_Project.v2.", then "My_Project.v2". Collapsing first
		// ensures that at most one dot can remain at either end.
		id = id.replaceAll("\\.{2,}", ".").replaceAll("^\\.|\\.$", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A name made only of dots, such as "...", reduces to "", so the fixed id "feature" is
		// used instead.
		return id.length() == 0 ? "feature" : id; //$NON-NLS-1$
	}

	/** @param id The feature id. */
	public void setFeatureID(String id) {
		setString(KEY_ID, id);
	}

	/** @return The feature name. */
	public String getFeatureName() {
		return getString(KEY_NAME, getDefaultFeatureName());
	}

	/** @return The default: the project name. */
	public String getDefaultFeatureName() {
		return getProject().getName();
	}

	/** @param name The feature name. */
	public void setFeatureName(String name) {
		setString(KEY_NAME, name);
	}

	/** @return The feature version. */
	public String getFeatureVersion() {
		return getString(KEY_VERSION, getDefaultFeatureVersion());
	}

	/** @return The default: "1.0.0". */
	public String getDefaultFeatureVersion() {
		return "1.0.0"; //$NON-NLS-1$
	}

	/** @param version The feature version, e.g. "1.2.0". */
	public void setFeatureVersion(String version) {
		setString(KEY_VERSION, version);
	}

	/** @return The feature provider. */
	public String getFeatureProvider() {
		return getString(KEY_PROVIDER, getDefaultFeatureProvider());
	}

	/** @return The default: the user's login name. */
	public String getDefaultFeatureProvider() {
		// Gives "" when the JVM has no user.name property.
		return System.getProperty("user.name", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @param provider The feature provider. */
	public void setFeatureProvider(String provider) {
		setString(KEY_PROVIDER, provider);
	}

	/** @return The URL of the update site; "" when none. */
	public String getFeatureUpdateURL() {
		return getString(KEY_UPDATE_URL, getDefaultFeatureUpdateURL());
	}

	/** @return The default: none. */
	public String getDefaultFeatureUpdateURL() {
		return ""; //$NON-NLS-1$
	}

	/** @param url The URL of the update site. */
	public void setFeatureUpdateURL(String url) {
		setString(KEY_UPDATE_URL, url);
	}

	/** @return The name of the update site. */
	public String getFeatureUpdateSiteName() {
		return getString(KEY_UPDATE_SITE_NAME, getDefaultFeatureUpdateSiteName());
	}

	/** @return The default: the project name and " Update Site". */
	public String getDefaultFeatureUpdateSiteName() {
		return getProject().getName() + " Update Site"; //$NON-NLS-1$
	}

	/** @param name The name of the update site. */
	public void setFeatureUpdateSiteName(String name) {
		setString(KEY_UPDATE_SITE_NAME, name);
	}

	/** @return The feature description. */
	public String getFeatureDescription() {
		return getString(KEY_DESCRIPTION, getDefaultFeatureDescription());
	}

	/** @return The default: the project name and " IDL routines". */
	public String getDefaultFeatureDescription() {
		return getProject().getName() + " IDL routines"; //$NON-NLS-1$
	}

	/** @param description The feature description. */
	public void setFeatureDescription(String description) {
		setString(KEY_DESCRIPTION, description);
	}

	/** @return The feature copyright. */
	public String getFeatureCopyright() {
		return getString(KEY_COPYRIGHT, getDefaultFeatureCopyright());
	}

	/** @return The default: "Copyright (c)", this year and the provider. */
	public String getDefaultFeatureCopyright() {
		return "Copyright (c) " + Calendar.getInstance().get(Calendar.YEAR) + " " + getDefaultFeatureProvider(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @param copyright The feature copyright. */
	public void setFeatureCopyright(String copyright) {
		setString(KEY_COPYRIGHT, copyright);
	}

	/** @return The feature license. */
	public String getFeatureLicense() {
		return getString(KEY_LICENSE, getDefaultFeatureLicense());
	}

	/** @return The default: "All rights reserved." */
	public String getDefaultFeatureLicense() {
		return "All rights reserved."; //$NON-NLS-1$
	}

	/** @param license The feature license. */
	public void setFeatureLicense(String license) {
		setString(KEY_LICENSE, license);
	}

	/** @return The folder the update site is written to. */
	public String getFeatureOutputLocation() {
		return getString(KEY_OUTPUT_LOCATION, getDefaultFeatureOutputLocation());
	}

	/** @return The default: the project folder. */
	public String getDefaultFeatureOutputLocation() {
		// getLocation can be null when the project's local location cannot be determined. In that
		// case the default output folder is "".
		IPath location = getProject().getLocation();
		return location == null ? "" : location.toOSString(); //$NON-NLS-1$
	}

	/** @param location The folder the update site is written to. */
	public void setFeatureOutputLocation(String location) {
		setString(KEY_OUTPUT_LOCATION, location);
	}
}
