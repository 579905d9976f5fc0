/*
 * Exercises IDL projects against the live interpreter. Each test waits for the interpreter,
 * creates a fresh BuildTest project with path management on, and deletes it afterwards. IDL's
 * state is read back through IPS: !PATH as a variable, and a file's compile time by its location,
 * with 0 taken as never compiled. Builds and path updates reach the interpreter later, so results
 * are polled with waitFor instead of being read at once.
 */
package com.cyroro.idldt.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.idltojava.Output;
import com.cyroro.jdml.ips.IDLVariable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * IDL projects with the interpreter the core starts: the managed projects' folders reach IDL's
 * !PATH, and a build compiles the project's files in compile order, in the session or in an IDL
 * process of its own.
 */
public class IDLProjectBuildTest {

	private IProject m_project;
	private IDLProjectProperties m_props;

	/**
	 * Checks the condition first, so one that already holds returns at once. Otherwise it polls
	 * every 100 ms and fails with the what text once 30 seconds pass.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/**
	 * Makes the parent folder when it is missing, then the file from UTF-8 text. Only one missing
	 * folder level is made, and a parent that is the project itself always exists.
	 */
	private IFile file(String path, String text) throws CoreException {
		IFile f = m_project.getFile(path);
		if (!f.getParent().exists())
			((IFolder) f.getParent()).create(true, true, null);
		f.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return f;
	}

	private static String idlPath() {
		IDLVariable path = IPS.commands().getIDLVariable("!PATH");
		// A !PATH that IDL doesn't return reads as an empty string, so the contains checks simply
		// fail.
		return path == null ? "" : path.getString();
	}

	private static long compileTime(IFile file) {
		// The tests treat 0 as not compiled and a larger value as a later compile.
		return IPS.proxy().getCompileTime(file.getLocation().toOSString());
	}

	@BeforeEach
	public void setUp() throws Exception {
		waitFor("the interpreter", () -> IPS.proxy().isInitialized());
		// The true argument turns path management on, which the !PATH test relies on.
		m_project = IDLProjectNature.createIDLProject("BuildTest", null, true);
		m_props = ((IDLProjectNature) m_project.getNature(IDLProjectNature.NATURE_ID)).getIDLProjectProperties();
	}

	@AfterEach
	public void tearDown() throws CoreException {
		m_project.delete(true, true, null);
	}

	@Test
	public void managedProjectFoldersAreOnIDLPath() throws Exception {
		file("src/hello_path.pro", "pro hello_path\n  print, 1\nend\n");
		// Touching makes the manager recompute the project's path entries. src qualifies because
		// it holds a .pro file.
		manager().touch(m_project);
		// Canonical paths are compared so that a link in the workspace location doesn't defeat
		// contains.
		String src = new File(m_project.getFolder("src").getLocation().toOSString()).getCanonicalPath();
		waitFor("the folder on !PATH", () -> idlPath().contains(src));
		// IDL's own lib folder stays on !PATH next to the project folders.
		assertTrue(idlPath().contains(new File(IPS.proxy().getIdlDir(), "lib").getCanonicalPath()), idlPath());

		// With management turned off, a second touch takes the folder back off !PATH.
		m_props.setProjectPathManagement(false);
		manager().touch(m_project);
		waitFor("the folder off !PATH", () -> !idlPath().contains(src));
	}

	@Test
	public void buildCompilesInCompileOrderLessExcludedFiles() throws Exception {
		IFile a = file("build_a.pro", "pro build_a\n  print, 1\nend\n");
		IFile b = file("build_b.pro", "pro build_b\n  print, 2\nend\n");
		IFile c = file("build_c.pro", "pro build_c\n  print, 3\nend\n");
		// b gets index 1 and a index 2, so b compiles first. c is excluded and must stay at 0.
		IDLProjectCompileProperties.setCompileOrderIndex(b, 1);
		IDLProjectCompileProperties.setCompileOrderIndex(a, 2);
		IDLProjectCompileProperties.setExcludedFromBuild(c, true);
		m_project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		waitFor("both compiled", () -> compileTime(a) > 0 && compileTime(b) > 0);
		// b compiled first, so its time is no later than a's. Equal times pass as well.
		assertTrue(compileTime(b) <= compileTime(a));
		IPS.commands().getIDLVariable("!DIR"); // after the queued build
		// c's time is read only after the round trip to the session, so a late compile of c would
		// show here.
		assertEquals(0, compileTime(c));
	}

	@Test
	public void eachExplicitBuildRunsTheBuildStatements() throws Exception {
		// Autobuild must be off so that only the two explicit builds compile the file.
		assertFalse(ResourcesPlugin.getWorkspace().isAutoBuilding());
		IFile a = file("again.pro", "pro again\n  print, 1\nend\n");
		m_project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		waitFor("the first build", () -> compileTime(a) > 0);
		long first = compileTime(a);
		// The pause lets the clock move, so the second compile can get a larger time than the
		// first.
		Thread.sleep(10);
		m_project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		waitFor("the second build", () -> compileTime(a) > first);
	}

	@Test
	public void buildInSeparateSessionReportsToTheConsole() throws Exception {
		file("apart.pro", "pro apart\n  print, 1\nend\n");
		// A separate session compiles in an IDL process of its own. Its output reaches the log
		// handler, and this session's compile time for the file stays 0.
		m_props.setBuildInSeparateSession(true);
		m_props.setPostCompileCommand("print, 6*7");
		final StringBuffer out = new StringBuffer();
		IIPSProxy idl = IPS.proxy();
		IOutputLogHandler old = idl.getLogWindowHandler();
		// The log handler is swapped for one that records all output, and the old one is restored
		// in finally even if the build throws.
		idl.setLogWindowHandler(new IOutputLogHandler() {
			public void idlOutput(int context, String s) {
				out.append(s);
			}

			public void idlOutput(Output msg) {
				out.append(msg.getString());
			}

			public void echoAfterPrompt(String cmd) {
			}

			public void transfer(IOutputLogHandler log) {
			}
		});
		try {
			m_project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		} finally {
			idl.setLogWindowHandler(old);
		}
		assertTrue(out.toString().contains("% Compiled module: APART."), out.toString());
		// 42 is what the post-compile statement prints for 6*7, so it ran after the compile.
		assertTrue(out.toString().contains("42"), out.toString());
		assertEquals(0, compileTime(m_project.getFile("apart.pro")));
	}

	private static com.cyroro.idldt.core.projects.IIDLProjectManager manager() {
		return IPS.proxy().getProjectManager();
	}
}
