/*
 * Drives the workbench from the test thread. ui carries work to the display thread and brings back
 * its result or its failure, and the other helpers build on it: waitFor polls a condition there,
 * and settle waits for the interpreter and then drains the display's queue. type, press and enter
 * send synthetic key events to the console's text widget. Files are written into a workspace
 * project that is created and opened on demand.
 */
package com.cyroro.idldt.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.ProEditor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;

/**
 * Drives the workbench as a user does, for the tests of the console, the history and variables
 * views, running and debugging: work on the display thread, bounded waits, keys typed into the
 * console's command line, commands run as their keys or buttons run them, and .pro files in a
 * project of the tests, opened in the PRO editor.
 */
public final class Driver {
	/** The project of the tests' files. */
	public static final String PROJECT = "RunTests"; //$NON-NLS-1$

	private Driver() {
	}

	/** Runs on the display thread and returns the result; an exception fails the caller. */
	public static <T> T ui(Callable<T> job) {
		// One-slot arrays, since the lambda can only capture effectively final locals.
		Object[] result = new Object[1];
		Throwable[] error = new Throwable[1];
		// The workbench only logs what a display runnable throws, so a failed assertion made there is
		// carried back to the test.
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = job.call();
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		// An Error, such as a failed assertion, is rethrown as is so its message reaches the test;
		// checked exceptions are wrapped in RuntimeException.
		if (error[0] instanceof Error)
			throw (Error) error[0];
		if (error[0] != null)
			throw error[0] instanceof RuntimeException ? (RuntimeException) error[0] : new RuntimeException(error[0]);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Runs on the display thread; what it throws, a failed assertion too, fails the caller. */
	public static void onDisplay(Runnable job) {
		ui(() -> {
			job.run();
			return null;
		});
	}

	/** Waits up to 30 s for a condition checked on the display thread, then asserts it. */
	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		// 300 polls, 100 ms apart, give the 30 s bound; the condition is checked once more inside
		// the assertion, so a timeout fails with the given text.
		for (int i = 0; i < 300 && !ui(() -> condition.getAsBoolean()); i++)
			Thread.sleep(100);
		assertTrue(ui(() -> condition.getAsBoolean()), what);
	}

	/** Waits up to 30 s for a condition checked on the display thread, then asserts it, telling what was found. */
	public static void waitFor(BooleanSupplier condition, java.util.function.Supplier<String> found) throws InterruptedException {
		for (int i = 0; i < 300 && !ui(() -> condition.getAsBoolean()); i++)
			Thread.sleep(100);
		// The message supplier runs only when the assertion fails, and then on the display thread,
		// since it may read widgets.
		assertTrue(ui(() -> condition.getAsBoolean()), () -> ui(() -> found.get()));
	}

	/** Waits until the interpreter has done what was queued and the display has caught up. */
	public static void settle() throws InterruptedException {
		// Gives up after 30 s without failing and goes on to drain the display.
		for (int i = 0; i < 300 && !IPS.proxy().isIDLAvailable(); i++)
			Thread.sleep(100);
		// readAndDispatch returns false once the queue is empty; repeating it five times also runs
		// work that was posted while draining.
		for (int i = 0; i < 5; i++)
			ui(() -> {
				while (Display.getCurrent().readAndDispatch()) {
					// the display's queue is run
				}
				return null;
			});
	}

	/** Waits until the interpreter is up. */
	public static void awaitServerReady() throws InterruptedException {
		InterpreterConnectionTest.awaitServerReady();
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Shows and activates a view. */
	@SuppressWarnings("unchecked")
	public static <T extends IViewPart> T show(String id) {
		return ui(() -> (T) page().showView(id));
	}

	/** Runs a command as its key or its button does; an action set's command runs its action. */
	public static void command(String id) {
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null));
	}

	/** @return Whether a command can run now (its button or menu item is enabled). */
	public static boolean enabled(String id) {
		return ui(() -> PlatformUI.getWorkbench().getService(org.eclipse.ui.commands.ICommandService.class).getCommand(id)
				.isEnabled());
	}

	/** Writes a file of the tests' project, making the project when needed. */
	public static IFile file(String name, String text) throws CoreException {
		return file(PROJECT, name, text);
	}

	/** Writes a file of a project, making the project when needed. */
	public static IFile file(String projectName, String name, String text) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// An existing project may be closed, so it is opened every time.
		if (!project.exists())
			project.create(null);
		project.open(null);
		IFile file = project.getFile(name);
		ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
		// An existing file is overwritten with force and no local history, so tests can rewrite
		// the same file.
		if (file.exists())
			file.setContents(in, true, false, null);
		else
			file.create(in, true, null);
		return file;
	}

	/** Opens a file in its editor, the PRO editor for a .pro file, and activates it. */
	public static ProEditor open(IFile file) {
		return ui(() -> (ProEditor) IDE.openEditor(page(), file, true));
	}

	/** @return The console's command line viewer (on the display thread). */
	public static IDLConsoleViewer console() {
		return ui(() -> {
			// as a user clicking into the window: a dialog closed before may have left none active
			page().getWorkbenchWindow().getShell().forceActive();
			page().showView("com.cyroro.idldt.console.IDLConsoleView"); //$NON-NLS-1$
			return IDLConsoleViewer.get();
		});
	}

	/** @return The console's text. */
	public static String consoleText() {
		return ui(() -> IDLConsoleViewer.get().getDocument().get());
	}

	/**
	 * Types into the console's command line, key by key as the keyboard gives them to the text
	 * widget; "\r" is Enter.
	 */
	public static void type(String keys) {
		ui(() -> {
			StyledText text = IDLConsoleViewer.get().getTextWidget();
			text.setFocus();
			// Each character is sent as both the event's character and its key code.
			for (char c : keys.toCharArray())
				key(text, c, c);
			return null;
		});
	}

	/** Presses a key that types no character (SWT.ARROW_UP and the like) in the console. */
	public static void press(int keyCode) {
		ui(() -> {
			StyledText text = IDLConsoleViewer.get().getTextWidget();
			text.setFocus();
			key(text, '\0', keyCode);
			return null;
		});
	}

	/**
	 * Sends a KeyDown and then a KeyUp, each with a new Event; "\r" always gets SWT.CR as its key
	 * code. doit starts true on KeyDown so a listener can veto the key by clearing it.
	 */
	private static void key(StyledText text, char character, int keyCode) {
		Event e = new Event();
		e.character = character;
		e.keyCode = character == '\r' ? SWT.CR : keyCode;
		e.doit = true;
		text.notifyListeners(SWT.KeyDown, e);
		e = new Event();
		e.character = character;
		e.keyCode = character == '\r' ? SWT.CR : keyCode;
		text.notifyListeners(SWT.KeyUp, e);
	}

	/** Types a command and Enter, and waits until the interpreter has done it. */
	public static void enter(String command) throws InterruptedException {
		type(command + "\r"); //$NON-NLS-1$
		// A short pause lets the typed command reach the interpreter before settle checks whether
		// the interpreter is available.
		Thread.sleep(200);
		settle();
	}
}
