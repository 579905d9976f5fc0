package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * @see IRule
 */
public class ProEquationRule implements IRule {

    /** The token returned when an equation is met */
    IToken m_token;

    /** Buffer used for pattern detection */
    protected StringBuffer m_buffer = new StringBuffer();

    /**
     * Creates a rule which will return the given token when an equation is
     * detected. Otherwise the scanner will be rolled back and an undefined
     * token will be returned in order to allow any subsequent rules to analyze
     * the characters.
     */
    public ProEquationRule(IToken token) {
        m_token = token;
    }

    /**
     * Check for an initial valid equation-begin operator.
     */
    private boolean isEquationBegin(char c) {
        // Besides arithmetic and comparison operators, '{' and '(' also start an equation.
        if ((c == '=') || (c == '+') || (c == '-') || (c == '/')
                || (c == '*') || (c == '#') || (c == '>') || (c == '<')
                || (c == '^') || (c == '{') || (c == '(')) {
            return true;
        }
        return false;
    }

    /**
     * Check for a variable name end for a Pro equation.
     */
    private boolean isVariableEnd(char c) {
        if (Character.isWhitespace(c)) {
            return true;
        }
        if ((c == '=') || (c == '+') || (c == '-') || (c == '/')
                || (c == '*') || (c == '#') || (c == '>') || (c == '<')
                || (c == '^') || (c == ',') || (c == '{') || (c == ';')
                || (c == ')') || (c == '[') || (c == ':') || (c == '\r')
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
     * An equation starts with an operator character, may be followed by
     * whitespace or '$', and must then be followed by an identifier start
     * (not '!'). The identifier has to end at a valid variable end.
     * 
     * A doubled '+' or '-' that is not followed by an identifier start
     * is returned as an equation right away.
     * 
     * But we don't detect valid IDL syntax. This way we don't have to worry
     * about anything else.
     */
    public IToken evaluate(ICharacterScanner scanner) {
        // The buffer is cleared on each call; it holds what this call read, so the identifier can
        // be cut out later.
        m_buffer.setLength(0);

        char c = (char) scanner.read();
        m_buffer.append(c);
        // backup counts every character this call has consumed, so a failed match can unread
        // exactly that many. Every read must raise it.
        int backup = 1;
        int variableNameStart = 0;

        // Any equations begin with an operator.
        if (!isEquationBegin(c)) {
            // Just get out of dodge.
            for (; backup > 0; backup--) {
                scanner.unread();
            }
            return Token.UNDEFINED;
        }

        // Check for false equations of the increment, decrement
        // variety. (Those are not the equations we're looking
        // for.)
        if ((c == '+') || (c == '-')) {
            // The second character is counted in backup but not added to the buffer; only the
            // identifier part of the buffer is used later.
            char c1 = (char) scanner.read();
            backup++;
            if (c1 == c) {
                // Could be a false equation. Check the
                // valid ending character.
                c = (char) scanner.read();
                scanner.unread();
                if (!ProWordDetector.isIDLIdentifierStart(c)) {
                    // A doubled "++" or "--" not followed by an identifier start matches with both
                    // operator characters consumed. The peeked character was put back.
                    return m_token; // Looks like it started as an equation
                }
            } else {
                // It was a single '+' or '-'. Keep going.
                scanner.unread();
                // A single '+' or '-': the peeked character is put back and its count undone.
                backup--;
            }
        }

        // Skip over any whitespace. There can be an unlimited amount of it.
        do {
            // Reads at least one character, skipping blanks and '$' until something else turns up.
            c = (char) scanner.read();
            m_buffer.append(c);
            backup++;
        } while (Character.isWhitespace(c) || c == '$');

        // If there was nothing but whitespace, then this is not an
        // equation to highlight. Looking for the leading equation
        // end is a waste of time.
        if (c == (char) ICharacterScanner.EOF) { // EOF value return by read
            // Restore the character stream and just bail.
            for (; backup > 0; backup--) {
                // EOF after the operator and blanks: nothing to highlight, so the stream is fully
                // restored.
                scanner.unread();
            }
            return Token.UNDEFINED;
        }

        // Look to the next non-whitespace starter. This is the ID
        // start for the variable term.
        if ((c != '!') && (ProWordDetector.isIDLIdentifierStart(c))) {
            // Index in the buffer of the first identifier character. Names starting with '!' are
            // rejected.
            variableNameStart = m_buffer.length() - 1;
            do { // Look for the end of the variable
                c = (char) scanner.read();
                m_buffer.append(c);
                backup++;
            } while (ProWordDetector.isIDLIdentifierCharacter(c));
        } else {
            // Restore the character stream and just bail.
            for (; backup > 0; backup--) {
                scanner.unread();
            }
            return Token.UNDEFINED;
        }

        // Make sure this is a valid equation end. It could also
        // end in EOF.
        if (isVariableEnd(c)) {
            // Looks like we're at the end of the variable character
            // set. Now make sure the last read is not consumed.
            scanner.unread();
            // The terminator is put back and dropped from the buffer. For "= foo)" the buffer
            // becomes "= foo" with start 2, giving "FOO".
            m_buffer.deleteCharAt(m_buffer.length() - 1);

            // Get the token value and check for lvalue operators.
            String idString = m_buffer.substring(variableNameStart)
                    .toUpperCase();
            // See if it matches any potential logical operators.
            if (idString.equals("NOT")) {
                // For NOT the three letters are put back, so the token covers only the operator
                // and blanks and the word is left for later rules. Example: "= not x" gives the
                // token "= ".
                for (int i = 0; i < 3;) {
                    i++;
                    scanner.unread();
                }
            }

            return m_token;
        }

        // Restore the character stream and just bail.
        for (; backup > 0; backup--) {
            // The identifier ended on a character outside the end list, so the stream is restored
            // for later rules.
            scanner.unread();
        }
        return Token.UNDEFINED;
    }
}
