/*
 * Defines a rule-scanner token whose data is a TextAttribute, plus a set of public string
 * constants named after the kinds of text the editor tells apart, for other classes to refer to.
 * The extra name is kept only so that toString identifies the token: a token named "x" prints as
 * "ProToken: x". It plays no part in how the token is matched or drawn.
 */
package com.cyroro.idldt.proeditor.pro;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.Token;

public class ProToken extends Token
{

	public static String COMMENT = "COMMENT_COLOR";
	public static String STRING = "STRING_COLOR";
	public static String NUMBERS = "NUMBERS_COLOR";
	public static String RESERVED_WORD = "RESERVED_WORD_COLOR";
	public static String SYSTEM_PROCEDURE = "SYSTEM_PROCEDURE_COLOR";
	public static String SYSTEM_FUNCTION = "SYSTEM_FUNCTION_COLOR";
	public static String USER_PROCEDURE = "USER_PROCEDURE_COLOR";
	public static String USER_FUNCTION = "USER_FUNCTION_COLOR";
	public static String STRUCTURE = "STRUCTURE_COLOR";
	public static String STRUCTURE_FIELD = "STRUCTURE_FIELD_COLOR";
	public static String SYSVAR = "SYSVAR_COLOR";
	public static String PLAIN_TEXT = "PLAIN_TEXT_COLOR";
	
	private String m_name;
	
	public ProToken(TextAttribute data, String name)
	{
		super(data);
		m_name = name;
	}

	public String toString()
	{
		return "ProToken: " + m_name;
	}
}
