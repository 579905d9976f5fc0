package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

/**
 * @see IRule
 */
public class ProMethodRule implements IRule {
    /** The custom token when a procedure is met */
    IToken fTokenPro;
    /** The custom token when a function is met */
    IToken fTokenFunc;
    /** A @see IWordDetector to determine if names are valid */
    IWordDetector fDetector;
    /** A @see PatternFlagRule to match on parsed names */
    PatternFlagRule fFlagRule;

    /**
     * Creates a rule which, with the help of a word detector, will return the
     * token associated with the detected word. If no word is detected, an
     * undefined token will be returned in order to allow any subsequent rules
     * to analyze the characters.
     */
    public ProMethodRule(IWordDetector detector, IToken tokenPro,
            IToken tokenFunc, PatternFlagRule flagRule) {
        fDetector = detector;
        fTokenPro = tokenPro;
        fTokenFunc = tokenFunc;
        fFlagRule = flagRule;
    }

    /*
     * @see IRule#evaluate(ICharacterScanner)
     * <p>
     * A <code>ProMethodRule</code> is a word rule which matches either Name or
     * Class::Name at the column set by the flag rule. The scanner is left
     * after the name.
     * </p>
     * 
     * @retval IToken fTokenFunc if the name is followed by a '(' (optionally
     *         after whitespace), otherwise fTokenPro. Returns undefined if the
     *         flag rule has not set the column, the scanner is on another
     *         column, or no word starts there.
     */
    public IToken evaluate(ICharacterScanner scanner) {

        // If the flag rule didn't set the column we're on
        // then we're not either.
        int column = fFlagRule.getColumn();

        // A negative column means the flag rule did not match just before this rule.
        if (column < 0) {
            return Token.UNDEFINED;
        }
        // Reset right after reading, so the flag is used once whatever happens next. The next call
        // returns UNDEFINED until the flag rule sets it again.
        fFlagRule.reset();

        // Make sure the scanner is on the proper column.
        if (scanner.getColumn() != column) {
            // The flag was already cleared, so a column mismatch drops it.
            return Token.UNDEFINED;
        }

        // This is expected to the beginning of a word.
        int c = scanner.read();
        if (!fDetector.isWordStart((char) c)) {
            scanner.unread();
            return Token.UNDEFINED;
        }

        // Now we have valid classname characters up to the
        // first ':' if any exist. Look for it now.
        do {
            // Reads one character past the name; that character ends up in c.
            c = scanner.read();
        } while (fDetector.isWordPart((char) c));

        // There could be a superclass designator here.
        if (c == ':') {
            // It must be followed by ::
            c = scanner.read();
            if (c == ':') {
                // Next char has to be a word start.
                c = scanner.read();
                // Example: "Foo::Bar(" reads through "Bar" and on to the '('.
                if (fDetector.isWordStart((char) c)) {
                    // It is valid. Move the scanner to the next.
                    do {
                        c = scanner.read();
                    } while (fDetector.isWordPart((char) c));
                }
            }
        }

        // After all successful collection the next character
        // should be a '(' to be a Func.
        scanner.unread();
        // c still holds the character just put back, so the scanner ends right after the name.
        if (c == '(') {
            return fTokenFunc;
        }

        // If it is whitespace in the stream then we have to check
        // for the open paren after it.
        else if (c == ' ') {
            // Only a space, not a tab, starts this look-ahead. Example: "Foo  (" gives fTokenFunc.
            int i = 0;
            do {
                c = scanner.read();
                i++;
            } while ((c != ICharacterScanner.EOF)
                    && (Character.isWhitespace((char) c)));

            // Once out, the char has to be '(' to count.
            for (; i > 0; i--) {
                // Every look-ahead character is put back, including the one that stopped the loop,
                // so the token still ends at the name.
                scanner.unread();
            }
            // Once a word start was read, this rule never returns UNDEFINED; anything that is not
            // a function is a procedure.
            if (c == '(') {
                return fTokenFunc;
            }
        }

        // Else it is something else...
        return fTokenPro;
    }
}
