/*
 * Scans the input once, left to right, with a single cursor. The first character of each token
 * picks its kind, and readNumber or readQuoted advance the cursor past the rest. Whitespace only
 * separates tokens and is dropped. Token texts are raw slices of the source, so quotes, escapes
 * and number suffixes reach ExpressionParser unchanged.
 */
package app.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an expression into the tokens ExpressionParser reads: numbers, quoted strings and chars,
 * the keywords true/false/null, identifiers, the operators + - * / =, the separators ( ) , . and
 * the queries *c *f *i *m after a dot.
 */
class Tokenizer {

    enum TokenType {
        NUMBER, STRING_LITERAL, CHAR_LITERAL, LITERAL, IDENTIFIER, OPERATOR, SEPARATOR, QUERY
    }

    static final class Token {
        final TokenType type;
        final String text;

        Token(TokenType type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return type + "(" + text + ")";
        }
    }

    private final String input;
    /**
     * Index of the next unread character. It is never reset, so a second tokenize() call on the
     * same instance returns an empty list.
     */
    private int pos = 0;

    Tokenizer(String input) {
        this.input = input;
    }

    List tokenize() throws ReflectionException {
        final List tokens = new ArrayList();
        while (pos < input.length()) {
            final char c = input.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (Character.isDigit(c)) {
                tokens.add(new Token(TokenType.NUMBER, readNumber()));
            } else if (c == '"' || c == '\'') {
                tokens.add(new Token(c == '"' ? TokenType.STRING_LITERAL : TokenType.CHAR_LITERAL, readQuoted(c)));
            } else if (Character.isJavaIdentifierStart(c)) {
                final int start = pos;
                while (pos < input.length() && Character.isJavaIdentifierPart(input.charAt(pos))) {
                    pos++;
                }
                final String word = input.substring(start, pos);
                final boolean keyword = word.equals("true") || word.equals("false") || word.equals("null");
                tokens.add(new Token(keyword ? TokenType.LITERAL : TokenType.IDENTIFIER, word));
            } else if (c == '*' && afterDot(tokens) && pos + 1 < input.length() && Character.isLetter(input.charAt(pos + 1))) {
                tokens.add(new Token(TokenType.QUERY, input.substring(pos, pos + 2)));
                pos += 2;
            } else if ("+-*/=".indexOf(c) >= 0) {
                tokens.add(new Token(TokenType.OPERATOR, String.valueOf(c)));
                pos++;
            } else if ("(),.".indexOf(c) >= 0) {
                tokens.add(new Token(TokenType.SEPARATOR, String.valueOf(c)));
                pos++;
            } else {
                // Characters such as <, [ or ! stop tokenizing; the message gives the character
                // and its index.
                throw ReflectionException.fromMessage("Unexpected character '" + c + "' at " + pos);
            }
        }
        return tokens;
    }

    private static boolean afterDot(List tokens) {
        if (tokens.isEmpty()) {
            return false;
        }
        final Token last = (Token) tokens.get(tokens.size() - 1);
        return last.type == TokenType.SEPARATOR && last.text.equals(".");
    }

    // digits, '.', hex digits and x, type suffixes, and a sign right after an exponent 'e'
    private String readNumber() {
        final int start = pos;
        // In hex numbers e is a digit, so a sign never continues one: 0x1e+2 gives 0x1e, +, 2,
        // while 1e+2 stays one number.
        final boolean hex = input.startsWith("0x", pos) || input.startsWith("0X", pos);
        while (pos < input.length()) {
            final char c = input.charAt(pos);
            // At the first character prev is that character itself, which keeps the index in
            // range; the sign rule also needs pos > start.
            final char prev = input.charAt(pos - (pos > start ? 1 : 0));
            // Letters and dots are taken in too, so 12L, 1.5f and even 3.abs each come back as a
            // single NUMBER token.
            if (Character.isLetterOrDigit(c) || c == '.'
                    || (!hex && (c == '+' || c == '-') && pos > start && (prev == 'e' || prev == 'E'))) {
                pos++;
            } else {
                break;
            }
        }
        return input.substring(start, pos);
    }

    // the quoted text with its quotes; a backslash keeps the next character inside
    private String readQuoted(char quote) throws ReflectionException {
        final int start = pos++;
        while (pos < input.length()) {
            final char c = input.charAt(pos++);
            if (c == '\\') {
                // The escaped character is skipped unread, so \" doesn't close a string. A
                // backslash as the last character moves past the end and leads to the error.
                pos++;
            } else if (c == quote) {
                return input.substring(start, pos);
            }
        }
        throw ReflectionException.fromMessage("Unterminated literal: " + input.substring(start));
    }
}
