/*
 * Implementations return a ScriptStyleRange for the given text at its document offset, with one
 * method per kind of text, so the caller chooses the style by where the text came from.
 */
package com.cyroro.idldt.console;

/**
 * Gives the style of each kind of console text: the prompt, an echoed command, the user's input,
 * and the interpreter's output and error text. Each method styles content placed at offset in
 * the console document.
 */
public interface IConsoleStyleProvider {

	public ScriptStyleRange createPromptStyle(String content, int offset);

	public ScriptStyleRange createCommandEchoStyle(String content, int offset);

	public ScriptStyleRange createUserInputStyle(String content, int offset);

	public ScriptStyleRange createInterpreterOutputStyle(String content, int offset);

	public ScriptStyleRange createInterpreterErrorStyle(String content, int offset);
}
