/*
 * Activates the core plug-in. start brings up the project manager and then the interpreter, and
 * stop shuts them down in the reverse order before the framework's own stop. A static reference to
 * the instance serves getDefault, and the other static helpers check the running product, end the
 * workbench and log errors under the plug-in id.
 */
package com.cyroro.idldt.core;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.projects.IDLProjectManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

/**
 * The activator of the core plug-in: it starts the project manager, which keeps IDL's path in
 * step with the IDL projects, and the IDL interpreter (see {@link IPS}), and stops both again. Its static methods answer which product runs
 * and end the workbench.
 */
public class IDLDTCorePlugin extends Plugin {

	/** The id of the core plug-in. */
	public static final String PLUGIN_ID = "com.cyroro.idldt.core"; //$NON-NLS-1$

	/** The id of the program's own product, which the start runs. */
	public static final String PRODUCT_ID = "com.cyroro.idldt.core.ui.product"; //$NON-NLS-1$

	private static IDLDTCorePlugin s_plugin;

	/**
	 * Made by the framework.
	 */
	public IDLDTCorePlugin() {
		// Set here as well as in start, so getDefault returns the instance as soon as the
		// framework constructs it.
		s_plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		s_plugin = this;
		// Called only to create the manager, before the interpreter starts.
		IDLProjectManager.getInstance();
		IPS.start();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The interpreter goes down before the project manager, the reverse of start.
		IPS.shutdown();
		IDLProjectManager.shutdown();
		super.stop(context);
	}

	/**
	 * @return The started plug-in.
	 */
	public static IDLDTCorePlugin getDefault() {
		return s_plugin;
	}

	/**
	 * @return The workbench.
	 */
	public static IWorkbench getWorkbench() {
		return PlatformUI.getWorkbench();
	}

	/**
	 * @return True when the running product is the program's own product, not an Eclipse that has the
	 * IDL plug-ins added.
	 */
	public static boolean isIDLWorkbenchProduct() {
		IProduct product = Platform.getProduct();
		return product != null && PRODUCT_ID.equals(product.getId());
	}

	/**
	 * Ends the program: closes the workbench when it runs, else exits with the code.
	 *
	 * @param code The exit code, used when no workbench runs.
	 */
	public static void performIDEExit(final int code) {
		if (PlatformUI.isWorkbenchRunning()) {
			final IWorkbench workbench = PlatformUI.getWorkbench();
			// Closing is queued on the UI thread, so this method may be called from any thread; a
			// close that is already under way is not started again.
			workbench.getDisplay().asyncExec(() -> {
				if (!workbench.isClosing())
					workbench.close();
			});
		} else {
			System.exit(code);
		}
	}

	/**
	 * Writes an error to the log.
	 *
	 * @param e The error; a {@link CoreException}'s status is logged as it is.
	 */
	public static void log(Throwable e) {
		IStatus status = e instanceof CoreException ? ((CoreException) e).getStatus()
				: new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e);
		Platform.getLog(IDLDTCorePlugin.class).log(status);
	}
}
