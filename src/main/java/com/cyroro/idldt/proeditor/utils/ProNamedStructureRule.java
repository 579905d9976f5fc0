package com.cyroro.idldt.proeditor.utils;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Matches the structure name right after a flag-rule match: optional blanks, then an identifier,
 * then optional blanks, then ',', '$' or '}'. The token covers the leading blanks and the name
 * only.
 */
public class ProNamedStructureRule implements IRule {
    private IToken m_structureToken;
    private PatternFlagRule m_flagRule;

    /**
     * IDL Named Structure Rule for recognizing IDL named structures. These look
     * like this: name, field: value WHERE name can be any valid ID. field can
     * be any number of possible field descriptions. They are optional.
     */
    public ProNamedStructureRule(IToken structureToken, PatternFlagRule flagRule) {
        m_structureToken = structureToken;
        m_flagRule = flagRule;
    }

    public IToken evaluate(ICharacterScanner scanner) {
        // Use the PatternFlagRule to inform us if we found
        // the first pattern in rule
        int column = m_flagRule.getColumn();
        // The flag is reset before the sign check, so it is used once per call. Only its sign
        // matters here; it is not compared with the scanner column.
        m_flagRule.reset();

        // If the flag rule didn't set the column we're on
        // then we're not either.
        if (column < 0) {
            return Token.UNDEFINED;
        }

        int c = scanner.read();

        // Counts every character this call consumed, for a full rewind on failure.
        int rewind = 1;

        // Now consume any following whitespace.
        while (((char) c == ' ') || ((char) c == '\t')) {
            // Count it.
            if (c == ICharacterScanner.EOF) {
                break;
            }
            rewind++;

            c = scanner.read();
        }

        // Verify the next set of CHARS describe an ID string.
        if (!ProWordDetector.isIDLIdentifierStart((char) c)) {
            // Just get out of dodge.
            for (; rewind > 0; rewind--) {
                scanner.unread();
            }
            return Token.UNDEFINED;
        }

        // Read the remainder of the chars that make up the ID name
        // for the structure.
        do {
            c = scanner.read();
            rewind++;
        } while (ProWordDetector.isIDLIdentifierCharacter((char) c));

        // Now consume any following whitespace.
        int whitespace = 0;
        // Blanks after the name are counted separately because they are always handed back.
        while (((char) c == ' ') || ((char) c == '\t')) {
            // Count it.
            if (c == ICharacterScanner.EOF) {
                break;
            }
            whitespace++;

            c = scanner.read();
        }
        // Restore any whitespace consumed.
        for (; whitespace > 0; whitespace--) {
            // After this, rewind matches exactly the characters still consumed.
            scanner.unread();
        }

        // Now look for a comma, a '$' or a close bracket.
        if ((c != ',') && (c != '$') && (c != '}')) {
            // Just get out of dodge.
            for (; rewind > 0; rewind--) {
                // The name was not followed by ',', '$' or '}', so the stream is fully restored.
                scanner.unread();
            }
            return Token.UNDEFINED;
        }

        // Restore the comma, dollar or close bracket.
        scanner.unread();

        // The scanner ends right after the name. The terminator and any blanks before it are left
        // for later rules. Example: "abc  ," leaves the scanner on the first blank.
        return m_structureToken;
    }
}
