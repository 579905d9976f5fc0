package com.cyroro.idldt.proeditor;

import org.eclipse.jface.text.templates.TemplateVariableResolver;

/**
 * Base for specific implementations of template variable resolvers.
 * 
 */
public class ProTemplateVariableResolver extends TemplateVariableResolver
{

}
