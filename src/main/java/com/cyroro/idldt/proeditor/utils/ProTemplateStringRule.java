package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Scanner rule recognizing IDL backtick template strings and the
 * ${...} expressions embedded in them.
 */
public class ProTemplateStringRule implements IRule
{
	IToken m_tokenString;
	IToken m_otherToken;
	private int m_withinExpression = 0;
	private int m_finishExpression = 0;
	
	public ProTemplateStringRule(IToken tokenString, IToken otherToken) 
	{
		this.m_tokenString = tokenString;
		this.m_otherToken = otherToken;
	}
	
	/**
	 * Forgets the expressions left open by an earlier scan.
	 */
	public void reset()
	{
		m_withinExpression = 0;
		m_finishExpression = 0;
	}

	/**
	 * Scans a template string body up to the closing backtick (code 96), the end of input, or a ${
	 * opener. A backslash consumes the next character, so an escaped backtick or $ never ends the
	 * body.
	 */
	private IToken handleBacktick(ICharacterScanner scanner)
	{
		int c;
		do
		{
			c = scanner.read();
			if(c == ICharacterScanner.EOF)
			{
				scanner.unread();
				return m_tokenString;
			}
			else if(c == '\\')
			{
				scanner.read();
			}
			else if(c == '$')
			{
				c = scanner.read();
				if(c == '{')
				{
					// Both $ and { are pushed back so the next evaluate call reads them and
					// returns them as the other token.
					scanner.unread();
					scanner.unread();
					m_withinExpression++;
					return m_tokenString;
				}

				scanner.unread();
				c = '$';
			}
		}
		while (c != 96);

		scanner.unread();
		scanner.unread();
		
		c = scanner.read();
		scanner.read();

		return m_tokenString;
	}

	public IToken evaluate(ICharacterScanner scanner) 
	{
		int c;
		c = scanner.read();
		
		// Inside an expression, only ${ and } belong to this rule. Any other character falls
		// through to the checks below.
		if(m_withinExpression > 0)
		{
			if(c == '$')
			{
				c = scanner.read();
				if(c == '{')
				{
					// start of an embedded expression: return $ and { as the other token
					return m_otherToken;
				}
				else
				{
					// This was not an expression opener, so both characters are restored and other
					// rules can scan them.
					scanner.unread();
					scanner.unread();
					
					return Token.UNDEFINED;
				}
			}
			else if(c == '}')
			{
				// Decrease expression counter
				m_withinExpression--;
				
				// Increase finished expression counter
				m_finishExpression++;
				
				return m_otherToken;
			}
		}
		
		// An expression has just finished, so continue scanning the rest of the template string
		if(m_finishExpression > 0)
		{
			// Decrement finished expression
			m_finishExpression--;
			// The character just read is pushed back so it becomes part of the resumed string
			// body.
			scanner.unread();
			return handleBacktick(scanner);
		}
		
		// Check for first backtick
		if(c == 96)
		{
			scanner.unread();
			scanner.unread();
			c = scanner.read();
			scanner.read();
			return handleBacktick(scanner);
		}
		else
		{
			scanner.unread();
			return Token.UNDEFINED;
		}
	}
}
