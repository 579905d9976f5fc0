/*
 * Each test gets a fresh workspace project holding hello.pro, whose first line ends in CRLF and
 * the rest in LF. It also gets a JUnit temporary directory for files outside the workspace. The
 * project is deleted with its contents after each test, so no test sees another's files or
 * markers. Markers made for inside and outside files are deleted in a finally block, even when an
 * assertion fails.
 */
package com.cyroro.idldt.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.utils.CoreUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.internal.resources.MarkerInfo;
import org.eclipse.core.internal.resources.MarkerSet;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Paths of editor inputs and workspace files, problem markers of workspace and outside files, and
 * the line offsets and path comparisons of the core's utilities, in the running workspace.
 */
public class WorkspaceUtilitiesTest {

	/**
	 * The platform's generic problem marker type.
	 */
	private static final String MARKER = "org.eclipse.core.resources.problemmarker";

	/**
	 * JUnit makes this directory before each test and deletes it after. It stands for the outside
	 * of the workspace.
	 */
	@TempDir
	Path m_dir;
	private IProject m_project;
	private IFile m_file;

	@BeforeEach
	public void setUp() throws CoreException {
		m_project = ResourcesPlugin.getWorkspace().getRoot().getProject("UtilitiesTest");
		m_project.create(null);
		m_project.open(null);
		m_file = m_project.getFile("hello.pro");
		// "pro hello\r\n" is 11 bytes, "  print, 1\n" another 11 and "end\n" 4, so 26 in all: the
		// figures lineOffsets checks.
		m_file.create(new ByteArrayInputStream("pro hello\r\n  print, 1\nend\n".getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@AfterEach
	public void tearDown() throws CoreException {
		// Deletes the project's contents on disk as well, and forces the delete even when the
		// files are out of sync.
		m_project.delete(true, true, null);
	}

	@Test
	public void fileNamesAndPlatform() {
		assertTrue(WorkspaceUtilities.endsWithPro("a/b/Hello.PRO"));
		assertFalse(WorkspaceUtilities.endsWithPro("hello.prox"));
		// A null name counts as not a .pro file rather than raising an error.
		assertFalse(WorkspaceUtilities.endsWithPro(null));
		assertTrue(WorkspaceUtilities.endsWithJsonOrTask("x.task"));
		assertTrue(WorkspaceUtilities.endsWithJsonOrTask("x.JSON"));
		assertFalse(WorkspaceUtilities.endsWithJsonOrTask("x.pro"));
		// The test requires Linux, and the checks below follow from that; in particular, the
		// Windows-style comparison is case-sensitive here, so "/a/B" and "/a/b" differ.
		assertTrue(PlatformSupport.isLinux());
		assertFalse(PlatformSupport.isWindows() || PlatformSupport.isMac());
		// The Java bin location must name an executable file.
		assertTrue(new File(PlatformSupport.getJavaBinLocation()).canExecute());
		assertTrue(StringUtils.equalsWindowsIgnoreCase("/a/B", "/a/B"));
		assertFalse(StringUtils.equalsWindowsIgnoreCase("/a/B", "/a/b"));
		assertTrue(StringUtils.equalsWindowsIgnoreCase(null, null));
		assertFalse(StringUtils.equalsWindowsIgnoreCase("/a", null));
	}

	@Test
	public void editorInputsAndWorkspaceFiles() throws Exception {
		String path = m_file.getLocation().toOSString();
		assertEquals(m_file.getLocation(), WorkspaceUtilities.getEditorsAbsolutePath(new FileEditorInput(m_file)));
		File outside = m_dir.resolve("out.pro").toFile();
		Files.writeString(outside.toPath(), "x = 1\n");
		// A file store input for a file outside the workspace still yields that file's absolute
		// path.
		assertEquals(outside.getAbsolutePath(), WorkspaceUtilities.getEditorsAbsolutePath(
				new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(outside))).toOSString());
		assertEquals(m_file, WorkspaceUtilities.getWorkspaceFileByOSPath(path));
		assertEquals(m_file, WorkspaceUtilities.getWorkspaceFile(EFS.getLocalFileSystem().fromLocalFile(new File(path))));
		// Returns null both for a file outside the workspace and for a path in the project where
		// no file exists.
		assertNull(WorkspaceUtilities.getWorkspaceFileByOSPath(outside.getPath()));
		assertNull(WorkspaceUtilities.getWorkspaceFileByOSPath(m_project.getLocation().append("none.pro").toOSString()));
	}

	@Test
	public void markersOfWorkspaceAndOutsideFiles() throws Exception {
		String inside = m_file.getLocation().toOSString();
		String outside = m_dir.resolve("lib.pro").toString();
		// Both markers are made from OS paths, one inside the workspace and one outside it.
		IMarker onFile = WorkspaceUtilities.createProblemMarker(inside, MARKER);
		onFile.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		IMarker onRoot = WorkspaceUtilities.createProblemMarker(outside, MARKER);
		onRoot.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		try {
			// Even the workspace file's marker sits on the workspace root, with the file's path
			// kept in the EXTERNAL_FILE_PATH attribute.
			assertEquals(ResourcesPlugin.getWorkspace().getRoot(), onFile.getResource());
			assertEquals(ResourcesPlugin.getWorkspace().getRoot(), onRoot.getResource());
			assertEquals(inside, onFile.getAttribute(WorkspaceUtilities.EXTERNAL_FILE_PATH));
			assertEquals(outside, onRoot.getAttribute(WorkspaceUtilities.EXTERNAL_FILE_PATH));
			// Lookup by path and type includes subtypes, so the base MARKER and PROBLEM types find
			// the problem markers, while TASK finds none.
			assertArrayEquals(new IMarker[] { onFile }, WorkspaceUtilities.getMarkersAsArray(inside, IMarker.MARKER));
			assertArrayEquals(new IMarker[] { onRoot }, WorkspaceUtilities.getMarkersAsArray(outside, IMarker.PROBLEM));
			assertEquals(0, WorkspaceUtilities.getMarkersAsCollection(outside, IMarker.TASK).size());
			// The marker set for a path holds one MarkerInfo per marker, keyed by id and carrying
			// the attributes set above.
			MarkerSet set = WorkspaceUtilities.getMarkerSet(outside);
			assertEquals(1, set.size());
			assertEquals(IMarker.SEVERITY_ERROR, ((MarkerInfo) set.get(onRoot.getId())).getAttribute(IMarker.SEVERITY));
		} finally {
			WorkspaceUtilities.deleteProblemMarker(onFile);
			WorkspaceUtilities.deleteProblemMarker(onRoot);
		}
		// Deleting a marker that is already gone raises nothing.
		WorkspaceUtilities.deleteProblemMarker(onRoot); // deleting again is harmless
		assertTrue(WorkspaceUtilities.getMarkersAsCollection(outside, IMarker.MARKER).isEmpty());
		// For a path without markers, the set is empty rather than null.
		assertTrue(WorkspaceUtilities.getMarkerSet(inside).isEmpty());
	}

	@Test
	public void lineOffsets() {
		String path = m_file.getLocation().toOSString();
		assertEquals(0, CoreUtilities.getOffsetAtLine(path, 0));
		assertEquals(11, CoreUtilities.getOffsetAtLine(path, 1));
		assertEquals(22, CoreUtilities.getOffsetAtLine(path, 2));
		assertEquals(26, CoreUtilities.getOffsetAtLine(path, 9));
		assertEquals(0, CoreUtilities.getOffsetAtLine(m_dir.resolve("none.pro").toString(), 1));
	}
}
