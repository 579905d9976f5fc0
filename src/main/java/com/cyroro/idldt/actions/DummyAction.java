package com.cyroro.idldt.actions;

import org.eclipse.jface.action.Action;

/**
 * A disabled action that does nothing when run: the tool bar image manager puts one on a tool
 * bar to hold the blank image that keeps the tool bar's height.
 */
public class DummyAction extends Action {
}
