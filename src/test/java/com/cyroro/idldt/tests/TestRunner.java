/*
 * Runs as a workbench startup hook: it collects the *Test classes found in the bundle, keeps those
 * the "tests" property matches, runs them through a JUnit launcher that holds only the Jupiter
 * engine, prints the failures and a count, and ends the JVM. The exit code is 0 only when no test
 * failed or aborted. Any throwable while collecting or running also gives 1.
 */
package com.cyroro.idldt.tests;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.discovery.ClassSelector;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;

/**
 * Runs every JUnit 5 test class of the test fragment inside the started workbench, prints
 * "N passed, N failed" and ends the program with a non-zero code on a failure. The system property
 * "tests", a pattern of class file paths, runs only the classes it matches.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		// Starts at 1 so that a throwable caught below, before the count is taken, still ends the
		// program with code 1.
		int failed = 1;
		try {
			Bundle bundle = Platform.getBundle("com.cyroro.idldt.core.ui"); //$NON-NLS-1$
			List<ClassSelector> selectors = new ArrayList<>();
			// findEntries also searches the fragments attached to the bundle, which is how the
			// test classes are reached. It returns null when nothing matches, which leaves the
			// selectors empty.
			Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
			while (entries != null && entries.hasMoreElements()) {
				// Drops the leading slash, e.g. "/com/x/ATest.class" becomes "com/x/ATest.class".
				// The "tests" pattern must match this whole path, since matches is anchored; the
				// default ".*" keeps every class.
				String path = entries.nextElement().getPath().substring(1);
				if (!path.matches(System.getProperty("tests", ".*"))) //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				// Turns the path into a class name, e.g. com.x.ATest, and loads it through the
				// bundle.
				selectors.add(DiscoverySelectors.selectClass(bundle.loadClass(path.replace(".class", "").replace('/', '.')))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Auto-registration is off, so only the Jupiter engine runs the classes and no other
			// engine on the class path does.
			Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
					.enableTestEngineAutoRegistration(false).addTestEngines(new JupiterTestEngine()).build());
			SummaryGeneratingListener listener = new SummaryGeneratingListener();
			launcher.execute(LauncherDiscoveryRequestBuilder.request().selectors(selectors).build(), listener);
			TestExecutionSummary summary = listener.getSummary();
			// Prints at most 30 stack trace lines for each failure. Aborted tests count as failed
			// in the line below.
			summary.printFailuresTo(new PrintWriter(System.out), 30);
			failed = (int) (summary.getTotalFailureCount() + summary.getTestsAbortedCount());
			System.out.println(summary.getTestsSucceededCount() + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Flushed first because System.exit ends the JVM without waiting for buffered output.
		System.out.flush();
		System.exit(failed == 0 ? 0 : 1);
	}
}
