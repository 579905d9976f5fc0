/*
 * Template context type whose constructor is its only code. It registers the platform's global
 * variable resolvers on each instance, so templates evaluated in this context can use those
 * variables alongside the ones their context sets.
 */
package com.cyroro.idldt.proeditor;

import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.TemplateContextType;

/**
 * Context type of the IDL code and IDLdoc templates. It resolves the global template variables
 * (${cursor}, ${date}, ${dollar}, ${line_selection}, ${time}, ${user}, ${word_selection},
 * ${year}); any other variable takes the value set on the template context, or its name. The id
 * and name come from the plug-in's context type contribution.
 */
public class ProContextType extends TemplateContextType {

	public ProContextType() {
		super();
		addResolver(new GlobalTemplateVariables.Cursor());
		addResolver(new GlobalTemplateVariables.Date());
		addResolver(new GlobalTemplateVariables.Dollar());
		addResolver(new GlobalTemplateVariables.LineSelection());
		addResolver(new GlobalTemplateVariables.Time());
		addResolver(new GlobalTemplateVariables.User());
		addResolver(new GlobalTemplateVariables.WordSelection());
		addResolver(new GlobalTemplateVariables.Year());
	}
}
