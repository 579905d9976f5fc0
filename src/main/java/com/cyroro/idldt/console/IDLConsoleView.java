/*
 * Opens the console view on the single IDL console, creating and registering that console the
 * first time it is needed.
 */
package com.cyroro.idldt.console;

import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.internal.console.ConsoleView;

/**
 * The view of the IDL console: the platform's console view (its tool bar groups, pages and
 * console switching), turned to the IDL console. The first view to open creates the IDL console,
 * named as the view, adds it to the console manager and makes it the interpreter's output log;
 * views opened later show the same console.
 */
@SuppressWarnings("restriction")
public class IDLConsoleView extends ConsoleView {

	@Override
	public void createPartControl(Composite parent) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		IDLConsole console = null;
		// When several IDL consoles are registered, the loop keeps the last one it finds.
		for (IConsole c : manager.getConsoles()) {
			if (c instanceof IDLConsole) {
				console = (IDLConsole) c;
			}
		}
		if (console == null) {
			console = new IDLConsole(getPartName(), null);
			manager.addConsoles(new IConsole[] { console });
			// Only a newly made console becomes the log window handler, so the interpreter keeps
			// writing to the console it was first given.
			IPS.proxy().setLogWindowHandler(console);
		}
		// The platform view must build itself before display can pick the IDL console's page.
		super.createPartControl(parent);
		final IDLConsole idlConsole = console;
		// the console view adds the pages of the consoles in a later run of the event loop, so the
		// IDL console is shown after that
		asyncExec(new Runnable() {
			public void run() {
				display(idlConsole);
			}
		});
	}
}
