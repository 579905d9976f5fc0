/*
 * Lazily built services shared by all PRO editors. Each has a synchronized getter, so concurrent
 * first calls still create just one instance, and nothing resets them afterwards. The template
 * store is built on the context type registry, which getTemplateStore creates first. Loading the
 * store reads the contributed templates and the user templates saved under TEMPLATES_KEY. The
 * color provider and template store read the UI preference store when they are created, so that
 * store must be available by then.
 */
package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.proeditor.utils.ProColorProvider;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.io.IOException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.text.templates.ContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;

/**
 * The services that all PRO editors share, each made on first use: the color provider of the
 * syntax color preferences, the code scanner that colors IDL code, the resource bundle of the
 * editor actions, and the IDL templates with their context types.
 * <p>
 * The context types ("com.cyroro.idldt.ui.proeditor.context" for code,
 * "com.cyroro.idldt.ui.proeditor.idldoc_context" for IDLdoc comments) and the built-in templates
 * are contributed by the plug-in; the templates the user adds or changes are kept in the UI
 * preferences under "com.cyroro.idldt.ui.proeditor.templates".
 */
public class ProEditorServices {
	/** The id of the code template context. */
	static final String CODE_CONTEXT_TYPE = "com.cyroro.idldt.ui.proeditor.context"; //$NON-NLS-1$
	/** The id of the IDLdoc template context. */
	private static final String IDLDOC_CONTEXT_TYPE = "com.cyroro.idldt.ui.proeditor.idldoc_context"; //$NON-NLS-1$
	/** The UI preference that holds the user's templates. */
	private static final String TEMPLATES_KEY = "com.cyroro.idldt.ui.proeditor.templates"; //$NON-NLS-1$

	/**
	 * Base name of the properties bundle, resolved on the first call of getResourceBundle.
	 */
	private static final String BUNDLE_NAME = "com.cyroro.idldt.proeditor.ProEditorMessages"; //$NON-NLS-1$

	/**
	 * All five fields are read and written only inside the synchronized getters, which share the
	 * class lock.
	 */
	private static ProColorProvider m_colorProvider;
	private static ProCodeScanner m_codeScanner;
	private static ResourceBundle m_resourceBundle;
	private static ContributionContextTypeRegistry m_contextTypeRegistry;
	private static TemplateStore m_templateStore;

	private ProEditorServices() {
		// only static services
	}

	/**
	 * @return The color provider of the syntax color preferences in the UI preference store.
	 */
	public static synchronized ProColorProvider getColorProvider() {
		if (m_colorProvider == null)
			m_colorProvider = new ProColorProvider(UIPreferenceManager.getPreferenceStore());
		return m_colorProvider;
	}

	/**
	 * @return The code scanner shared by the editors and the console; it follows the code model.
	 */
	public static synchronized ProCodeScanner getProCodeScanner() {
		if (m_codeScanner == null)
			m_codeScanner = new ProCodeScanner();
		return m_codeScanner;
	}

	/**
	 * @return The bundle of the labels, tool tips and descriptions of the editor actions.
	 */
	public static synchronized ResourceBundle getResourceBundle() {
		// If no bundle of this name exists, ResourceBundle.getBundle throws
		// MissingResourceException. The field then stays null, so the next call tries again.
		if (m_resourceBundle == null)
			m_resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
		return m_resourceBundle;
	}

	/**
	 * @return The registry of the IDL template context types.
	 */
	public static synchronized ContextTypeRegistry getTemplateContextRegistry() {
		if (m_contextTypeRegistry == null) {
			m_contextTypeRegistry = new ContributionContextTypeRegistry();
			// Only ids are added; the registry resolves each id to the context type contributed
			// under it.
			m_contextTypeRegistry.addContextType(CODE_CONTEXT_TYPE);
			m_contextTypeRegistry.addContextType(IDLDOC_CONTEXT_TYPE);
		}
		return m_contextTypeRegistry;
	}

	/**
	 * @return The IDL templates: the contributed ones and the user's.
	 */
	public static synchronized TemplateStore getTemplateStore() {
		if (m_templateStore == null) {
			// Called for its side effect of guaranteeing that m_contextTypeRegistry is set before
			// the store is built on it. The class lock is reentrant, so this nested synchronized
			// call does not block.
			getTemplateContextRegistry();
			m_templateStore = new ContributionTemplateStore(m_contextTypeRegistry,
				UIPreferenceManager.getPreferenceStore(), TEMPLATES_KEY);
			try {
				// A failed load is logged and the store is kept as it is. It is not loaded again
				// on later calls.
				m_templateStore.load();
			} catch (IOException e) {
				Platform.getLog(ProEditorServices.class).error(e.getLocalizedMessage(), e);
			}
		}
		return m_templateStore;
	}
}
