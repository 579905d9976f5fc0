/*
 * Turns the syntax color preferences into SWT colors and font styles. Every call reads the store
 * again, so a changed preference takes effect at the next request. The Color objects themselves
 * are cached by RGB, so keys with the same value share one instance. dispose frees all of them and
 * empties the cache, after which any new request creates a fresh Color.
 */
package com.cyroro.idldt.proeditor.utils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Colors and font styles of the IDL syntax elements, read from a preference store each time they
 * are asked for. For the element key KEY (a {@link com.cyroro.idldt.proeditor.pro.ProToken} name
 * such as "COMMENT_COLOR") the store holds the foreground under KEY, the background under
 * KEY_BACKGROUND, whether the editor background is used instead under KEY_BACKGROUND_USE_DEFAULT,
 * and the SWT font style under KEY_FONTSTYLE. The colors handed out stay valid until
 * {@link #dispose()}.
 */
public class ProColorProvider {
	private final IPreferenceStore m_store;
	private final Map<RGB, Color> m_colors = new HashMap<RGB, Color>();

	/**
	 * @param store The store of the syntax color preferences.
	 */
	public ProColorProvider(IPreferenceStore store) {
		m_store = store;
	}

	/**
	 * @param key The element key.
	 * @return The foreground color of the element.
	 */
	public Color getColor(String key) {
		// The returned Color is shared with every other key that stores the same RGB value.
		return getColor(PreferenceConverter.getColor(m_store, key));
	}

	/**
	 * @param key The element key.
	 * @return The background color of the element, or null when it uses the editor background.
	 */
	public Color getBackgroundColor(String key) {
		// When this flag is set, any stored background color is ignored.
		if (m_store.getBoolean(key + "_BACKGROUND_USE_DEFAULT")) //$NON-NLS-1$
			return null;
		return getColor(PreferenceConverter.getColor(m_store, key + "_BACKGROUND")); //$NON-NLS-1$
	}

	/**
	 * @param key The element key.
	 * @return The SWT font style of the element, such as SWT.BOLD.
	 */
	public int getStyle(String key) {
		return m_store.getInt(key + "_FONTSTYLE"); //$NON-NLS-1$
	}

	/**
	 * Releases the colors handed out.
	 */
	public synchronized void dispose() {
		// Colors handed out earlier are no longer usable after this; synchronizing with getColor
		// keeps a color from being created during the release.
		for (Color color : m_colors.values())
			color.dispose();
		m_colors.clear();
	}

	private synchronized Color getColor(RGB rgb) {
		Color color = m_colors.get(rgb);
		if (color == null) {
			color = new Color(rgb);
			m_colors.put(rgb, color);
		}
		return color;
	}
}
