package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * @see IRule
 */
public class ProKeywordRule implements IRule {

    /** The token returned when a keyword is met */
    IToken m_token;

    /**
     * Creates a rule which will return the given token when a keyword is
     * detected. Otherwise the scanner will be rolled back and an undefined
     * token will be returned in order to allow any subsequent rules to analyze
     * the characters.
     */
    public ProKeywordRule(IToken token) {
        m_token = token;
    }

    /**
     * Check for a keyword end for an IDL method keyword assignment.
     */
    private boolean isKeywordEnd(char c) {
        if (Character.isWhitespace(c)) {
            return true;
        }
        // Only whitespace, ',', ';', ')' and EOF end a keyword; '=' is not in this list.
        if ((c == ',') || (c == ';') || (c == ')') || (c == '\r')
                || (c == '\n') || (c == (char) ICharacterScanner.EOF) // EOF
                                                                      // value
                                                                      // return
                                                                      // by read
        ) {
            return true;
        }

        return false;
    }

    /*
     * @see IRule#evaluate(ICharacterScanner)
     * 
     * This now detects the following identifier formats:
     * 
     * KEYWORD_BEGIN is '/' There must be a '/' immediately followed by an
     * identifier start character. After that there are any number of characters
     * that don't stop an identifier. And then KEYWORD_END is detected.
     * 
     * KEYWORD_BEGIN {idchar}* KEYWORD_END
     */
    public IToken evaluate(ICharacterScanner scanner) {
        // Any keywords begin with a slash.
        char c = (char) scanner.read();
        // Anything other than '/' is put back at once.
        if (c != '/') {
            // Just get out of dodge.
            scanner.unread();
            return Token.UNDEFINED;
        }

        // Get the following character to see if it starts
        // the identifier.
        c = (char) scanner.read();
        if (!ProWordDetector.isIDLIdentifierStart(c)) {
            // Just get out of dodge.
            for (int i = 0; i < 2;) {
                i++;
                scanner.unread();
            }
            return Token.UNDEFINED;
        }

        // Look for the next token to stop the keyword.
        int backup = 2;
        do {
            c = (char) scanner.read();
            backup++;
        } while (ProWordDetector.isIDLIdentifierCharacter(c));

        // Make sure this is a valid keyword end. It could also
        // end in EOF.
        if (isKeywordEnd(c)) {
            // Leave the terminating character for the next rule.
            scanner.unread();

            // The token covers '/' and the name. Example: "/FOO," yields "/FOO" with the scanner
            // left on ','.
            return m_token;
        }

        // Restore the character stream and just bail.
        for (; backup > 0; backup--) {
            scanner.unread();
        }
        return Token.UNDEFINED;
    }
}
