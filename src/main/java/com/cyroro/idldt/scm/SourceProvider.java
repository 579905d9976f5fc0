/*
 * Exposes the enabled SCM keys from Enablement as the workbench source variable named by
 * ENABLEMENT_VARIABLE. Callers change flags through Enablement, then call updateEnablement so the
 * new list reaches the workbench.
 */
package com.cyroro.idldt.scm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

public class SourceProvider extends AbstractSourceProvider {
	public static final String ENABLEMENT_VARIABLE = "scmVariable";
	private static final String[] PROVIDED_SOURCE_NAMES = {ENABLEMENT_VARIABLE};
	private static final Map<String, List<String>> stateMap = new HashMap<String, List<String>>();
	
	/**
	 * Rebuilds the list on each call and returns the one shared static map with that entry
	 * replaced.
	 */
	@Override
	public Map getCurrentState() {
		final List<String> activities = Enablement.get().getEnabledActivities();		
		stateMap.put(ENABLEMENT_VARIABLE, activities);
		return stateMap;
	}

	@Override
	public String[] getProvidedSourceNames() {
		return PROVIDED_SOURCE_NAMES;
	}

	@Override
	public void dispose() {
	}

	/**
	 * Must follow any Enablement.setValue call, since the workbench does not see the new flags
	 * until this change is fired.
	 */
	public void updateEnablement() {
		fireSourceChanged(ISources.WORKBENCH, getCurrentState());
	}
	
}
