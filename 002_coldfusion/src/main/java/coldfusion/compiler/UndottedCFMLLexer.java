/*
 * Turns a slice of source text into tokens one at a time, tracking line and column as it advances
 * so each token records where it begins and ends. getNextToken skips whitespace and comments, then
 * picks the kind from the first character: identifier, number, quoted string, '.', '[', ']' or an
 * operator. Operators are chosen from a list checked longest first. The parser reads and sometimes
 * restores the package-visible pos, line and column fields, and it switches on dotted to keep
 * dotted names together.
 */
package coldfusion.compiler;

/**
 * Splits a CFML expression into tokens. Token kinds: 0 end of input, 106 '.', 107 '[', 108 ']',
 * 128 integer, 129 decimal number, 130 identifier, 131 string (image without quotes, doubled
 * quotes kept), 132 any other operator or punctuation. An identifier stops at a dot here; the
 * parser's dotted mode keeps "a.b.c" as one identifier token.
 */
public class UndottedCFMLLexer {
    public static final int EOF = 0, DOT = 106, LBRACKET = 107, RBRACKET = 108, INTEGER = 128, DECIMAL = 129,
            IDENTIFIER = 130, STRING = 131, OPERATOR = 132;

    /**
     * The list is checked in order and the first match wins, so the three-character forms come
     * before "==" and "!=". Any character not matched here becomes a one-character operator.
     */
    private static final String[] OPERATORS = {"===", "!==", "==", "!=", "<>", "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=",
            "/=", "&=", "%=", "?:", "?.", "::"};

    final String text;
    /**
     * pos is the index of the next unread character. line and column describe that same character
     * and are kept in step by advance.
     */
    int pos;
    int line;
    int column;
    /**
     * Exclusive upper bound of the slice; nothing at or past it is read.
     */
    final int end;
    /**
     * When set, a dot can continue an identifier, so "a.b.c" comes back as one token.
     */
    boolean dotted;

    public UndottedCFMLLexer(String text) {
        this(text, 0, text.length(), 1, 1);
    }

    /**
     * The start offset, line and column let a lexer work on part of a larger text while reporting
     * positions in that text's own lines.
     */
    UndottedCFMLLexer(String text, int start, int end, int line, int column) {
        this.text = text;
        this.pos = start;
        this.end = end;
        this.line = line;
        this.column = column;
    }

    private char peekChar(int ahead) {
        // Looks ahead without moving. Past end it gives '\0', which fails the digit, quote, '*'
        // and '/' tests made with it.
        int p = pos + ahead;
        return p < end ? text.charAt(p) : '\0';
    }

    private void advance() {
        // A newline moves to column 1 of the next line; every other character, tabs and '\r'
        // included, counts as one column.
        if (text.charAt(pos) == '\n') {
            line++;
            column = 1;
        } else {
            column++;
        }
        pos++;
    }

    void skipSpace() {
        while (pos < end) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                advance();
            } else if (c == '/' && peekChar(1) == '/') {
                while (pos < end && text.charAt(pos) != '\n') {
                    advance();
                }
            } else if (c == '/' && peekChar(1) == '*') {
                advance();
                advance();
                while (pos < end && !(text.charAt(pos) == '*' && peekChar(1) == '/')) {
                    advance();
                }
                // An unclosed block comment ends at the slice end without an error.
                if (pos < end) {
                    advance();
                    advance();
                }
            } else {
                return;
            }
        }
    }

    static boolean isIdentStart(char c) {
        return CFMLParserBase.isIdentStart(c);
    }

    static boolean isIdentPart(char c) {
        return CFMLParserBase.isIdentPart(c);
    }

    public Token getNextToken() {
        // Whitespace and comments are skipped before the start is recorded, so beginLine and
        // beginColumn point at the token's first character.
        skipSpace();
        Token t = new Token();
        t.beginLine = line;
        t.beginColumn = column;
        int start = pos;
        if (pos >= end) {
            t.kind = EOF;
            t.image = "";
        } else {
            char c = text.charAt(pos);
            if (isIdentStart(c)) {
                // In dotted mode a dot continues the identifier only when the character after it
                // passes isIdentStart. Otherwise the identifier ends before the dot, and the dot
                // is read as a separate token.
                while (pos < end && (isIdentPart(text.charAt(pos))
                        || dotted && text.charAt(pos) == '.' && isIdentStart(peekChar(1)))) {
                    advance();
                }
                t.kind = IDENTIFIER;
                t.image = text.substring(start, pos);
            } else if (Character.isDigit(c) || c == '.' && Character.isDigit(peekChar(1))) {
                t.kind = INTEGER;
                while (pos < end && Character.isDigit(text.charAt(pos))) {
                    advance();
                }
                if (pos < end && text.charAt(pos) == '.' && Character.isDigit(peekChar(1))) {
                    t.kind = DECIMAL;
                    advance();
                    while (pos < end && Character.isDigit(text.charAt(pos))) {
                        advance();
                    }
                }
                if (pos < end && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')
                        && (Character.isDigit(peekChar(1)) || (peekChar(1) == '-' || peekChar(1) == '+') && Character.isDigit(peekChar(2)))) {
                    t.kind = DECIMAL;
                    // The two advances consume the 'e' and then either the sign or the first
                    // digit; the loop reads the rest.
                    advance();
                    advance();
                    while (pos < end && Character.isDigit(text.charAt(pos))) {
                        advance();
                    }
                }
                t.image = text.substring(start, pos);
            } else if (c == '"' || c == '\'') {
                // A single '#' flips depth, so a quote of the same kind between two '#' marks does
                // not end the string: "a#f("x")#b" is one token. "##" and a doubled quote at depth
                // 0 are each skipped as a pair and stay escaped in the image.
                t.kind = STRING;
                advance();
                int depth = 0;
                while (true) {
                    // Reaching the slice end before the closing quote is an error placed at the
                    // string's start.
                    if (pos >= end) {
                        t.endLine = line;
                        throw new ParseException(t, "The string starting on line " + t.beginLine + " is not closed.");
                    }
                    char d = text.charAt(pos);
                    if (d == '#') {
                        if (peekChar(1) == '#') {
                            advance();
                        } else {
                            depth ^= 1;
                        }
                    } else if (d == c && depth == 0) {
                        if (peekChar(1) == c) {
                            advance();
                        } else {
                            break;
                        }
                    }
                    advance();
                }
                t.image = text.substring(start + 1, pos);
                // Recording the opening quote lets stringLiteral tell which doubled quote to turn
                // back into a single one.
                t.specialToken = new Token(STRING, String.valueOf(c));
                advance();
            } else if (c == '.') {
                advance();
                t.kind = DOT;
                t.image = ".";
            } else if (c == '[') {
                advance();
                t.kind = LBRACKET;
                t.image = "[";
            } else if (c == ']') {
                advance();
                t.kind = RBRACKET;
                t.image = "]";
            } else {
                t.kind = OPERATOR;
                t.image = String.valueOf(c);
                for (int i = 0; i < OPERATORS.length; i++) {
                    // An operator is taken only when it ends inside the slice; otherwise the
                    // single character is used.
                    if (text.startsWith(OPERATORS[i], pos) && pos + OPERATORS[i].length() <= end) {
                        t.image = OPERATORS[i];
                        break;
                    }
                }
                for (int i = 0; i < t.image.length(); i++) {
                    advance();
                }
            }
        }
        t.endLine = line;
        // endColumn is the column of the token's last character. For EOF, nothing was consumed, so
        // it is one less than beginColumn.
        t.endColumn = column - 1;
        return t;
    }
}
