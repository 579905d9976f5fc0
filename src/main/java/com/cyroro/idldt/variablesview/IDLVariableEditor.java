package com.cyroro.idldt.variablesview;

/**
 * The editor of IDL variable values that the GUI handler holds for the interpreter. The
 * interpreter asks for no edits through it yet, so it has no members.
 */
public class IDLVariableEditor {
}
