/*
 * Splits text into tokens by longest match against the automaton on top of a stack, reading
 * characters one at a time from a buffered reader and tracking line and column. The reader is
 * marked after every accepting state, so a failed extension can reset back to the longest accepted
 * prefix. A line start is fed to the start state as symbol 1, and an end-of-line or end-of-input
 * probe uses symbol 2. A state's tokenIndex is zero when the state does not accept; otherwise it
 * is one more than the index into the automaton's token list. Callers push a compiled automaton,
 * then call nextToken and read getText and getTokenType.
 */
package flipboard.lexer;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import lombok.SneakyThrows;

/**
 * The <code>RegexLexer</code> class splits its input into tokens using a stack
 * of compiled regular expression automata.
 */
public final class RegexLexer {

    /** The read-ahead limit used when marking the reader. */
    private static final int MAXTOKEN = 32768;

    /**
     * Text of the current token; line-start symbols are never appended.
     */
    StringBuilder text = new StringBuilder();

    int tokenType;

    /**
     * Current reading position; tokenLine and tokenColumn record where the last scan attempt
     * began.
     */
    int line, column;
    int tokenLine, tokenColumn;

    BufferedReader reader;

    /**
     * Set when a line start must be replayed: initially, so the first line gets symbol 1, and
     * after a token ended at a newline.
     */
    boolean pending;

    Stack<Automaton> patterns;

    /**
     * Creates a new <code>RegexLexer</code> instance reading from the
     * specified string.
     * 
     * @param input the text to tokenize
     */
    public RegexLexer(String input) {
        this(new StringReader(input));
    }

    private RegexLexer(Reader reader) {
        this(new BufferedReader(reader));
    }

    private RegexLexer(BufferedReader reader) {
        this.reader = reader;
        this.pending = true;
        this.patterns = new Stack<Automaton>();
    }

    /**
     * Pushes a compiled regular expression automaton on top of the expression
     * stack.
     * 
     * @param automaton the pushed automaton
     */
    public final void pushPattern(Automaton automaton) {
        // Only compiled automata are accepted.
        if (!automaton.compiled) {
            throw new RuntimeException("Regex not compiled: " + automaton);
        }
        patterns.push(automaton);
    }

    /**
     * Returns the type of the next token.
     * 
     * @return the type of the next token, or -1 at the end of the input
     */
    @SneakyThrows
    public final int nextToken() throws java.io.IOException {
        Automaton automaton = patterns.peek();
        Automaton.AutomatonState state, laststate;
        int lastlength, lasttoken, ch, lastch;
        int lastline, lastcolumn;
        text.setLength(0);
        tokenType = 0;
        // -3333 means that no character is pushed back
        if (pending) {
            // Replaying decrements line because the replayed newline increments it again; at
            // construction this makes the first line number 0.
            pending = false;
            line--;
            lastch = '\n';
        } else {
            lastch = -3333;
        }
        loop: for (;;) {
            // A pushed-back character, if any, is consumed before reading more.
            if (lastch == -3333) {
                ch = reader.read();
            } else {
                ch = lastch;
                lastch = -3333;
            }
            if (ch < 0) {
                tokenType = -1;
                break loop;
            }
            // CRLF collapses to one newline, and a lone CR also counts as one; mark(1) lets a
            // character that is not LF be put back.
            if (ch == '\r') {
                reader.mark(1);
                ch = reader.read();
                if (ch != '\n') {
                    reader.reset();
                    ch = '\n';
                }
            }
            if (ch == '\n') {
                line++;
                column = 0;
                tokenLine = line;
                tokenColumn = column;
                ch = 1;
            } else {
                tokenLine = line;
                tokenColumn = column;
                column++;
            }
            // Characters with no transition from start state 0 are skipped, and the outer loop
            // tries the next one.
            state = automaton.states.get(0).transition(ch);
            if (state != null) {
                lastline = line;
                lastcolumn = column;
                // Marks just after the first character. Reset may fail with an IOException if more
                // than MAXTOKEN characters are read after the mark, and SneakyThrows rethrows it
                // unchecked.
                reader.mark(MAXTOKEN);
                if (ch != 1) {
                    text.append((char) ch);
                }
                lastlength = text.length();
                lasttoken = state.tokenIndex;
                scan: for (;;) {
                    if (lastch == -3333) {
                        ch = reader.read();
                    } else {
                        ch = lastch;
                        lastch = -3333;
                    }
                    if (ch < 0) {
                        // At end of input, an end-marker transition accepts the whole text;
                        // otherwise the scan falls back to the last accepted prefix, or returns -1
                        // if there is none.
                        laststate = state.transition(2);
                        if (laststate != null) {
                            tokenType = automaton.tokens.get(laststate.tokenIndex - 1).type;
                            break loop;
                        }
                        if (lasttoken != 0) {
                            text.setLength(lastlength);
                            line = lastline;
                            column = lastcolumn;
                            reader.reset();
                            tokenType = automaton.tokens.get(lasttoken - 1).type;
                            break loop;
                        }
                        tokenType = -1;
                        break loop;
                    }
                    // The character after a lone CR is held in lastch instead of using mark,
                    // because mark is reserved for the backtrack point.
                    if (ch == '\r') {
                        ch = reader.read();
                        if (ch != '\n') {
                            lastch = ch;
                            ch = '\n';
                        }
                    }
                    if (ch == '\n') {
                        line++;
                        column = 0;
                        // A token that accepts end of line stops here, and pending makes the next
                        // call replay the newline.
                        laststate = state.transition(2);
                        if (laststate != null) {
                            tokenType = automaton.tokens.get(laststate.tokenIndex - 1).type;
                            pending = true;
                            break loop;
                        }
                    } else {
                        column++;
                    }
                    state = state.transition(ch);
                    if (state != null) {
                        text.append((char) ch);
                        // Records the latest accepting state, so the longest match wins.
                        if (state.tokenIndex != 0) {
                            lasttoken = state.tokenIndex;
                            lastlength = text.length();
                            lastline = line;
                            lastcolumn = column;
                            reader.mark(MAXTOKEN);
                        }
                        continue scan;
                    }
                    // Backtracks to the longest match. For example, with patterns ab and abcd on
                    // input abcx, x fails after abc, so text is cut to ab, the reader resets to
                    // before c, and ab's type is returned.
                    if (lasttoken != 0) {
                        text.setLength(lastlength);
                        line = lastline;
                        column = lastcolumn;
                        reader.reset();
                        tokenType = automaton.tokens.get(lasttoken - 1).type;
                        break loop;
                    }
                    // With no accepted prefix, the text is dropped, the position step for the
                    // failing character is undone, and that character is pushed back so scanning
                    // restarts from it. Earlier characters of the attempt are skipped.
                    text.setLength(0);
                    if (ch == '\n') {
                        line--;
                    } else {
                        column--;
                    }
                    lastch = ch;
                    break scan;
                }
            }
        }
        return tokenType;
    }

    /**
     * Returns the token type of the current token.
     * 
     * @return the token type of the current token
     */
    public final int getTokenType() {
        return tokenType;
    }

    /**
     * Returns the value of the current token.
     * 
     * @return the value of the current token
     */
    public final String getText() {
        return text.toString();
    }

}
