/*
 * Compiles the added expressions with Thompson's construction followed by the subset construction.
 * A recursive-descent Parser turns each expression into an NFA fragment in one shared node list,
 * and a common start node reaches every fragment by an epsilon move. Each DFA state is the epsilon
 * closure of a set of NFA nodes, keyed by a BitSet of node ids. Its moves come from splitting the
 * character range at every edge bound. Every state ends with sorted, disjoint intervals that
 * transition() searches by binary search. Adding an expression clears compiled, so compile() must
 * run again before the states are used.
 */
package flipboard.lexer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A set of regular expressions, each with a token type, compiled into one deterministic
 * automaton for {@link RegexLexer}.
 * <p>
 * The expressions know alternation (<code>|</code>), groups, the quantifiers <code>*</code>,
 * <code>+</code> and <code>?</code>, character classes (<code>[a-z]</code>, <code>[^{&lt;]</code>),
 * <code>.</code>, backslash escapes, and <code>^</code> and <code>$</code> for the start and end
 * of a line, which the lexer feeds as the characters 1 and 2. Every other character, braces
 * included, stands for itself.
 * <p>
 * When a text matches several expressions, the one added first gives the token.
 */
public final class Automaton {

    /** The character the lexer feeds at the start of a line. */
    private static final int LINE_START = 1;
    /** The character the lexer feeds at the end of a line and at the end of the input. */
    private static final int LINE_END = 2;
    /**
     * Ranges can reach every UTF-16 char value from 0 up to this.
     */
    private static final int MAX_CHAR = Character.MAX_VALUE;

    /** The expressions, in the order they were added; a state's tokenIndex counts from 1. */
    public final List<Token> tokens = new ArrayList<>();

    /** The states of the compiled automaton; the first one is the start state. */
    public final List<AutomatonState> states = new ArrayList<>();

    /** Whether {@link #compile()} has run since the last expression was added. */
    public boolean compiled;

    /**
     * Adds an expression whose matches give tokens of the given type.
     */
    public void addPattern(String pattern, int type) {
        tokens.add(new Token(pattern, type));
        // States built earlier stay as they are until compile() clears them.
        compiled = false;
    }

    /**
     * Builds the automaton from all expressions added so far.
     *
     * @throws IllegalArgumentException if an expression is malformed
     */
    public void compile() {
        // A node's id is its index in this list, which lets a BitSet of ids stand for a set of
        // nodes.
        List<NfaNode> nodes = new ArrayList<>();
        NfaNode start = new NfaNode(nodes);
        for (int i = 0; i < tokens.size(); i++) {
            Fragment fragment = new Parser(tokens.get(i).pattern, nodes).parse();
            start.epsilon.add(fragment.start);
            // Counting from 1 leaves 0 to mean no token; the third expression's end node gets 3.
            fragment.end.accept = i + 1;
        }

        // Clearing first lets compile run again after more expressions are added.
        states.clear();
        // Equal BitSets map to the same state, so each reachable node set becomes exactly one
        // state, and the loop ends once no new set turns up.
        Map<BitSet, AutomatonState> known = new HashMap<>();
        ArrayDeque<BitSet> pending = new ArrayDeque<>();
        BitSet startSet = closure(nodes, single(start.id));
        known.put(startSet, newState(nodes, startSet));
        pending.add(startSet);
        while (!pending.isEmpty()) {
            BitSet set = pending.poll();
            AutomatonState state = known.get(set);

            // Every range edge of the set starts or ends an interval; within an interval all
            // characters lead to the same set of nodes.
            TreeSet<Integer> bounds = new TreeSet<>();
            // Example: edges 'a'-'z' and 'm'-'m' give bounds 97, 109, 110 and 123, so the
            // intervals are 97-108, 109-109 and 110-122, and only 'm' reaches both targets.
            for (int n = set.nextSetBit(0); n >= 0; n = set.nextSetBit(n + 1)) {
                for (Edge edge : nodes.get(n).edges) {
                    bounds.add(edge.lo);
                    bounds.add(edge.hi + 1);
                }
            }
            List<Integer> lows = new ArrayList<>();
            List<Integer> highs = new ArrayList<>();
            List<AutomatonState> targets = new ArrayList<>();
            // A set with no edges has no bounds, and its state gets no transitions.
            Integer lo = bounds.isEmpty() ? null : bounds.first();
            while (lo != null) {
                Integer next = bounds.higher(lo);
                // The highest bound is one past the end of some edge, so it only closes the
                // interval before it.
                if (next == null) {
                    break;
                }
                int hi = next - 1;
                BitSet reached = new BitSet();
                for (int n = set.nextSetBit(0); n >= 0; n = set.nextSetBit(n + 1)) {
                    for (Edge edge : nodes.get(n).edges) {
                        // An edge covers a whole interval or none of it, because both ends of
                        // every edge are bounds.
                        if (edge.lo <= lo && hi <= edge.hi) {
                            reached.set(edge.target.id);
                        }
                    }
                }
                // An interval that no edge covers, such as the gap between two edges, gets no
                // transition.
                if (!reached.isEmpty()) {
                    BitSet target = closure(nodes, reached);
                    AutomatonState targetState = known.get(target);
                    if (targetState == null) {
                        targetState = newState(nodes, target);
                        known.put(target, targetState);
                        pending.add(target);
                    }
                    // Neighbouring intervals that lead to the same state are joined.
                    int last = targets.size() - 1;
                    // Example: 'a'-'c' and 'd'-'f' that both lead to the same state become one
                    // interval 'a'-'f'; intervals with a gap between them stay apart.
                    if (last >= 0 && targets.get(last) == targetState && highs.get(last) == lo - 1) {
                        highs.set(last, hi);
                    } else {
                        lows.add(lo);
                        highs.add(hi);
                        targets.add(targetState);
                    }
                }
                lo = next;
            }
            // The intervals come in increasing order, which the binary search in transition()
            // depends on.
            state.setTransitions(lows, highs, targets);
        }
        compiled = true;
    }

    private AutomatonState newState(List<NfaNode> nodes, BitSet set) {
        AutomatonState state = new AutomatonState();
        // The earliest expression wins, so the smallest accepting index is taken.
        for (int n = set.nextSetBit(0); n >= 0; n = set.nextSetBit(n + 1)) {
            int accept = nodes.get(n).accept;
            // Example: a node set that ends both the 2nd and the 5th expression accepts 2.
            if (accept != 0 && (state.tokenIndex == 0 || accept < state.tokenIndex)) {
                state.tokenIndex = accept;
            }
        }
        // States are appended in the order they are found, so the start state is always at index
        // 0.
        states.add(state);
        return state;
    }

    private static BitSet single(int id) {
        BitSet set = new BitSet();
        set.set(id);
        return set;
    }

    private static BitSet closure(List<NfaNode> nodes, BitSet set) {
        // The closure is built on a copy that also holds the given nodes, so the caller's set
        // stays as it was.
        BitSet result = (BitSet) set.clone();
        ArrayDeque<Integer> stack = new ArrayDeque<>();
        for (int n = set.nextSetBit(0); n >= 0; n = set.nextSetBit(n + 1)) {
            stack.push(n);
        }
        while (!stack.isEmpty()) {
            // Only nodes not yet in the result are pushed, which ends the walk on the epsilon
            // loops that * and + make.
            for (NfaNode next : nodes.get(stack.pop()).epsilon) {
                if (!result.get(next.id)) {
                    result.set(next.id);
                    stack.push(next.id);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Automaton[");
        for (int i = 0; i < tokens.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(tokens.get(i).pattern);
        }
        return sb.append(']').toString();
    }

    /**
     * An expression and the token type of its matches.
     */
    public static final class Token {
        final String pattern;
        public final int type;

        Token(String pattern, int type) {
            this.pattern = pattern;
            this.type = type;
        }
    }

    /**
     * A state of the compiled automaton.
     */
    public static final class AutomatonState {
        /** The 1-based index of the token this state accepts, or 0 if it accepts none. */
        public int tokenIndex;

        /**
         * Parallel arrays of disjoint intervals sorted by their low end; they stay empty until
         * setTransitions runs.
         */
        private int[] lows = new int[0];
        private int[] highs = new int[0];
        private AutomatonState[] targets = new AutomatonState[0];

        void setTransitions(List<Integer> lows, List<Integer> highs, List<AutomatonState> targets) {
            int count = lows.size();
            this.lows = new int[count];
            this.highs = new int[count];
            this.targets = targets.toArray(new AutomatonState[count]);
            for (int i = 0; i < count; i++) {
                this.lows[i] = lows.get(i);
                this.highs[i] = highs.get(i);
            }
        }

        /**
         * Returns the state reached on the given character, or null if there is none.
         */
        public AutomatonState transition(int ch) {
            // Example: with intervals 97-108, 109-109 and 110-122, 'm' (109) hits the first
            // midpoint 1 and its target is returned; 123 lies past every interval and gives null.
            int lo = 0;
            int hi = lows.length - 1;
            while (lo <= hi) {
                // The unsigned shift gives the right midpoint even if lo + hi overflows.
                int mid = (lo + hi) >>> 1;
                if (ch < lows[mid]) {
                    hi = mid - 1;
                } else if (ch > highs[mid]) {
                    lo = mid + 1;
                } else {
                    return targets[mid];
                }
            }
            return null;
        }
    }

    /** A node of the non-deterministic automaton built from the expressions. */
    private static final class NfaNode {
        final int id;
        final List<Edge> edges = new ArrayList<>();
        final List<NfaNode> epsilon = new ArrayList<>();
        /**
         * The 1-based token index when this node ends an expression, 0 otherwise.
         */
        int accept;

        NfaNode(List<NfaNode> nodes) {
            // Ids follow creation order and match the node's index in the shared list.
            id = nodes.size();
            nodes.add(this);
        }
    }

    /** A move on any character from lo to hi, both included. */
    private static final class Edge {
        final int lo;
        final int hi;
        final NfaNode target;

        Edge(int lo, int hi, NfaNode target) {
            this.lo = lo;
            this.hi = hi;
            this.target = target;
        }
    }

    /**
     * A piece of the NFA with one entry node and one exit node; the parser joins pieces by epsilon
     * moves between them.
     */
    private static final class Fragment {
        final NfaNode start;
        final NfaNode end;

        Fragment(NfaNode start, NfaNode end) {
            this.start = start;
            this.end = end;
        }
    }

    /** Turns one expression into a fragment of the non-deterministic automaton. */
    private static final class Parser {
        private final String pattern;
        private final List<NfaNode> nodes;
        private int pos;

        Parser(String pattern, List<NfaNode> nodes) {
            this.pattern = pattern;
            this.nodes = nodes;
        }

        /**
         * A character left over here can only be a ')' without a matching '(', since everything
         * else is taken by the calls below.
         */
        Fragment parse() {
            Fragment fragment = alternation();
            if (pos < pattern.length()) {
                throw error("unexpected '" + pattern.charAt(pos) + "'");
            }
            return fragment;
        }

        private Fragment alternation() {
            Fragment first = sequence();
            if (!peek('|')) {
                return first;
            }
            // All alternatives share one start node and one end node, so 'a|b|c' gives one branch
            // node with three epsilon moves.
            NfaNode start = new NfaNode(nodes);
            NfaNode end = new NfaNode(nodes);
            start.epsilon.add(first.start);
            first.end.epsilon.add(end);
            while (peek('|')) {
                pos++;
                Fragment next = sequence();
                start.epsilon.add(next.start);
                next.end.epsilon.add(end);
            }
            return new Fragment(start, end);
        }

        private Fragment sequence() {
            // An empty sequence, as in 'a|' or '()', is one node that is both start and end, so it
            // matches the empty string.
            NfaNode start = new NfaNode(nodes);
            NfaNode end = start;
            while (pos < pattern.length() && !peek('|') && !peek(')')) {
                Fragment next = repetition();
                end.epsilon.add(next.start);
                end = next.end;
            }
            return new Fragment(start, end);
        }

        /**
         * Quantifiers stack, each one wrapping the result of the last, so in 'a*?' the star is
         * made optional.
         */
        private Fragment repetition() {
            Fragment atom = atom();
            while (pos < pattern.length()) {
                char c = pattern.charAt(pos);
                if (c != '*' && c != '+' && c != '?') {
                    break;
                }
                pos++;
                NfaNode start = new NfaNode(nodes);
                NfaNode end = new NfaNode(nodes);
                start.epsilon.add(atom.start);
                atom.end.epsilon.add(end);
                // * and ? may skip the atom, and * and + may repeat it by going back to its start.
                if (c != '+') {
                    start.epsilon.add(end);
                }
                if (c != '?') {
                    atom.end.epsilon.add(atom.start);
                }
                atom = new Fragment(start, end);
            }
            return atom;
        }

        private Fragment atom() {
            // Callers have already checked that pos is inside the pattern.
            char c = pattern.charAt(pos++);
            switch (c) {
                case '(': {
                    Fragment inner = alternation();
                    if (!peek(')')) {
                        throw error("missing ')'");
                    }
                    pos++;
                    return inner;
                }
                case '[':
                    return characterClass();
                case '.': {
                    List<int[]> ranges = new ArrayList<>();
                    // '.' matches every character but the newline, and through complement it also
                    // leaves out the line markers.
                    ranges.add(new int[]{'\n', '\n'});
                    return ranges(complement(ranges));
                }
                case '^':
                    return range(LINE_START, LINE_START);
                case '$':
                    return range(LINE_END, LINE_END);
                case '\\': {
                    int escaped = escaped();
                    return range(escaped, escaped);
                }
                case '*':
                case '+':
                case '?':
                case ')':
                    // A quantifier cannot begin an atom, as in '*a' or 'a|+'.
                    throw error("unexpected '" + c + "'");
                default:
                    return range(c, c);
            }
        }

        private Fragment characterClass() {
            // A '^' directly after '[' negates the class; anywhere else in a class it is an
            // ordinary character.
            boolean negated = peek('^');
            if (negated) {
                pos++;
            }
            List<int[]> ranges = new ArrayList<>();
            boolean first = true;
            // The first character is always taken, even ']', so '[]a]' is a class of ']' and 'a'.
            while (pos < pattern.length() && (first || !peek(']'))) {
                first = false;
                int lo = classChar();
                int hi = lo;
                // A '-' makes a range only when something other than ']' follows it, so '[a-]'
                // matches 'a' and '-'.
                if (peek('-') && pos + 1 < pattern.length() && pattern.charAt(pos + 1) != ']') {
                    pos++;
                    hi = classChar();
                    if (hi < lo) {
                        throw error("bad range");
                    }
                }
                ranges.add(new int[]{lo, hi});
            }
            if (!peek(']')) {
                throw error("missing ']'");
            }
            pos++;
            return ranges(negated ? complement(ranges) : ranges);
        }

        private int classChar() {
            char c = pattern.charAt(pos++);
            // Escapes work inside classes too, so '[\]]' holds ']'.
            return c == '\\' ? escaped() : c;
        }

        private int escaped() {
            if (pos >= pattern.length()) {
                throw error("trailing '\\'");
            }
            char c = pattern.charAt(pos++);
            // n, t and r give control characters; any other escaped character, such as '\*',
            // stands for itself.
            switch (c) {
                case 'n':
                    return '\n';
                case 't':
                    return '\t';
                case 'r':
                    return '\r';
                default:
                    return c;
            }
        }

        /**
         * All characters outside the given ranges, leaving out the line markers, which only
         * <code>^</code> and <code>$</code> match.
         */
        private static List<int[]> complement(List<int[]> ranges) {
            BitSet excluded = new BitSet(MAX_CHAR + 1);
            excluded.set(LINE_START);
            excluded.set(LINE_END);
            for (int[] range : ranges) {
                excluded.set(range[0], range[1] + 1);
            }
            List<int[]> result = new ArrayList<>();
            int lo = excluded.nextClearBit(0);
            while (lo <= MAX_CHAR) {
                int next = excluded.nextSetBit(lo);
                // A free run ends just before the next excluded bit, or at MAX_CHAR when none
                // follows; excluding 1, 2 and the newline (10) gives 0-0, 3-9 and 11-65535.
                int hi = (next < 0 || next > MAX_CHAR ? MAX_CHAR + 1 : next) - 1;
                result.add(new int[]{lo, hi});
                lo = excluded.nextClearBit(hi + 1);
            }
            return result;
        }

        private Fragment range(int lo, int hi) {
            List<int[]> ranges = new ArrayList<>();
            ranges.add(new int[]{lo, hi});
            return ranges(ranges);
        }

        private Fragment ranges(List<int[]> ranges) {
            // One start node and one end node with an edge for each range, so a whole class is a
            // single step however many ranges it has.
            NfaNode start = new NfaNode(nodes);
            NfaNode end = new NfaNode(nodes);
            for (int[] range : ranges) {
                start.edges.add(new Edge(range[0], range[1], end));
            }
            return new Fragment(start, end);
        }

        private boolean peek(char c) {
            return pos < pattern.length() && pattern.charAt(pos) == c;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Bad pattern \"" + pattern + "\" at " + pos + ": " + message);
        }
    }
}
