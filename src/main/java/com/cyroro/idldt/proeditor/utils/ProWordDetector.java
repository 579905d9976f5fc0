package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * IDL identifier word scanner.
 */
public class ProWordDetector implements IWordDetector
{
	/**
	 * @see IWordDetector#isWordStart(char)
	 */
	@Override
	public boolean isWordStart(char c)
	{
		return isIDLIdentifierStart(c);
	}
	
	/**
	 * @see IWordDetector#isWordPart(char)
	 */
	@Override
	public boolean isWordPart(char c)
	{
		return isIDLIdentifierPart(c);
	}

	/**
	 * Determine if a character is the start of an IDL identifier.
	 * <p>
	 * An identifier begins with a letter (a-zA-Z), an underscore (_), or an
	 * exclamation mark (!).
	 * 
	 * @param c
	 *            the character to check
	 * @return true if c is the beginning of an identifier, and false otherwise
	 */
	public static boolean isIDLIdentifierStart(char c)
	{
		// Character.isLetter accepts any Unicode letter, not only a-z and A-Z.
		if (Character.isLetter(c) || (c == '!') || (c == '_'))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Determine if a character can appear in an IDL identifier.
	 * <p>
	 * An identifier begins with a letter (a-zA-Z), an underscore (_), or
	 * an exclamation mark (!).  The rest of an identifier consists of any
	 * combination of letters (a-zA-Z), numbers (0-9) or a dollar sign ($),
	 * or an underscore (_).
	 * 
	 * @param c
	 *            the character to check
	 * @return true if c can appear in an identifier, and false otherwise
	 */
	public static boolean isIDLIdentifierPart(char c)
	{
		// The '!' is accepted only as the first character. "!dpi" is an identifier, but "a!b" is
		// not. Digits may be any Unicode digit.
		if (Character.isLetter(c) || Character.isDigit(c) || (c == '$') || (c == '_'))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Determine if a character can appear in an IDL identifier.  This
	 * is a combination of isIDLIdentifierPart and isIDLIdentifierStart.
	 * 
	 * @param c the character to check
	 * @return true if c can appear in an identifier and false otherwise
	 */
	public static boolean isIDLIdentifierCharacter(char c)
	{
		// This is the union of both sets, so '!' passes here in any position.
		if (isIDLIdentifierPart(c) || isIDLIdentifierStart(c))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Determine if a string is a valid IDL identifier.
	 * 
	 * @param strIn the string to check.
	 * @return true if strIn is a valid IDL identifier, and false otherwise.
	 */
	public static boolean isIDLIdentifier(String strIn)
	{
		// A null or empty string is never an identifier.
		if ((strIn == null) || (strIn.length() < 1))
		{
			return false;
		}
		
		// if the first character is not a valid identifier starting character,
		// then it is not a valid identifier
		if (!isIDLIdentifierStart(strIn.charAt(0)))
		{
			return false;
		}
		
		// if any character in the rest of the string is not a valid identifier
		// part character, then it is not a valid identifier
		for (int i = 1; i < strIn.length(); i++)
		{
			if (!isIDLIdentifierPart(strIn.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}
}
