/*
 * Static helpers that the editor tests share. Each one hands its work to Driver, with the tests'
 * fixed project name where a file is made. cleanUp undoes what file and open leave behind.
 */
package com.cyroro.idldt.tests;

import com.cyroro.idldt.proeditor.ProEditor;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbenchPage;

/**
 * What the tests of the editor and its views share: running on the display thread, bounded
 * waits, and .pro files in a project of their own, opened in the editor.
 */
public final class Workbench {
	/** The project of the tests' files. */
	public static final String PROJECT = "EditorTests"; //$NON-NLS-1$

	/**
	 * Never instantiated: there are only static helpers.
	 */
	private Workbench() {
	}

	/** Runs on the display thread and returns the result; an exception fails the caller. */
	public static <T> T ui(Callable<T> job) {
		return Driver.ui(job);
	}

	/** Waits up to 30 s for a condition checked on the display thread, then asserts it. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		Driver.waitFor(condition, "the condition"); //$NON-NLS-1$
	}

	public static IWorkbenchPage page() {
		return Driver.page();
	}

	/** Writes a file of the tests' project, making the project when needed. */
	public static IFile file(String name, String text) throws CoreException {
		return Driver.file(PROJECT, name, text);
	}

	/** Opens a file in its editor, the PRO editor for a .pro file. */
	public static ProEditor open(IFile file) {
		return Driver.open(file);
	}

	/** Closes the editors without saving and deletes the tests' project. */
	public static void cleanUp() throws CoreException {
		// The editors close first, without saving, so that none still shows a file of the project
		// deleted next. The close goes through ui because it needs the display thread.
		ui(() -> page().closeAllEditors(false));
		// Deleting with force true removes the project even when its files are out of sync with
		// the disk.
		ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT).delete(true, null);
	}
}
