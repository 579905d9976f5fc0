/*
 * Detects the operating system once, from the os.name property read when the class loads. It also
 * gives the path of the java launcher of the running JVM.
 */
package com.cyroro.idldt.util;

import java.io.File;
import java.util.Locale;

/**
 * Answers which operating system the workbench runs on, and where the Java it runs on is.
 */
public final class PlatformSupport {

	/**
	 * Lower-casing with Locale.ROOT keeps the prefix tests independent of the user's locale, and
	 * the empty default keeps OS_NAME non-null, so all three checks are false when the property is
	 * missing.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT); //$NON-NLS-1$ //$NON-NLS-2$

	private PlatformSupport() {
	}

	/**
	 * @return True on Windows.
	 */
	public static boolean isWindows() {
		return OS_NAME.startsWith("windows"); //$NON-NLS-1$
	}

	/**
	 * @return True on macOS.
	 */
	public static boolean isMac() {
		return OS_NAME.startsWith("mac"); //$NON-NLS-1$
	}

	/**
	 * @return True on Linux.
	 */
	public static boolean isLinux() {
		return OS_NAME.startsWith("linux"); //$NON-NLS-1$
	}

	/**
	 * @return The path of the java program of the Java that runs the workbench, e.g.
	 * "/usr/lib/jvm/java-17/bin/java" ("java.exe" on Windows).
	 */
	public static String getJavaBinLocation() {
		String javaHome = System.getProperty("java.home"); //$NON-NLS-1$
		String program = isWindows() ? "java.exe" : "java"; //$NON-NLS-1$ //$NON-NLS-2$
		// The path is built from java.home, so it names the launcher of the JVM running the
		// workbench, not a Java found on the PATH.
		return new File(new File(javaHome, "bin"), program).getPath(); //$NON-NLS-1$
	}
}
