/*
 * Splits a string lazily on one separator character, producing each token only when hasNext or
 * next asks for it. hasNext computes the next token into nextToken and marks it ready; next hands
 * it out and resets the state so that the following call computes again. The state values used
 * here are: 2 means compute on demand, 1 means a token is ready, 3 means the input is exhausted,
 * and 4 means a computation is in progress. position holds where the next token starts, or -1 once
 * the end of the input has been consumed.
 */
package unnamed;

import java.util.Iterator;

public final class StringSplitIterator implements Iterator {
    public final CharSeparator separatorConfig;
    public int state;
    public int position;
    public final boolean ignoreEmpty;
    /**
     * Starts at Integer.MAX_VALUE, so no limit applies unless it is lowered; at 1, the rest of the
     * input becomes the final token.
     */
    public int remainingLimit;
    public final String input;
    public String nextToken;

    public StringSplitIterator(SplitOptions splitConfig, String input, CharSeparator separatorConfig) {
        this.separatorConfig = separatorConfig;
        this.state = 2;
        this.position = 0;
        splitConfig.getClass();
        this.ignoreEmpty = splitConfig.omitEmpty;
        this.remainingLimit = Integer.MAX_VALUE;
        this.input = input;
    }

    @Override
    public final boolean hasNext() {
        int i = this.state;
        // State 4 is set only while a token is being computed, so seeing it here means a
        // re-entrant call, which is rejected.
        if (i == 4) {
            StateChecks.failState();
            return false;
        }
        int i2 = i - 1;
        if (i == 0) {
            throw null;
        }
        if (i2 == 0) {
            return true;
        }
        if (i2 != 2) {
            this.state = 4;
            String token = null;
            int oldPosition = this.position;
            while (true) {
                int separatorIndex = this.position;
                // A value of -1 means the previous token already ran to the end of the input, so
                // iteration is over.
                if (separatorIndex == -1) {
                    this.state = 3;
                    break;
                }
                int end = this.input.length();
                IndexChecks.checkPositionIndex(separatorIndex, end);
                while (true) {
                    if (separatorIndex >= end) {
                        separatorIndex = -1;
                        break;
                    }
                    if (this.input.charAt(separatorIndex) == this.separatorConfig.character) {
                        break;
                    }
                    separatorIndex++;
                }
                int nextPosition;
                // With no separator left, the token runs to the end of the input. For "a," split
                // on ',', the second call starts at 2, finds nothing, and returns the empty token
                // before position becomes -1.
                if (separatorIndex == -1) {
                    separatorIndex = this.input.length();
                    this.position = -1;
                    nextPosition = -1;
                } else {
                    nextPosition = separatorIndex + 1;
                    this.position = nextPosition;
                }
                // A zero-length match at the current start: skip ahead one character
                if (nextPosition == oldPosition) {
                    nextPosition++;
                    this.position = nextPosition;
                    if (nextPosition > this.input.length()) {
                        this.position = -1;
                    }
                    continue;
                }
                if (oldPosition < separatorIndex) {
                    this.input.charAt(oldPosition);
                }
                if (oldPosition < separatorIndex) {
                    this.input.charAt(separatorIndex - 1);
                }
                // With omitEmpty set, empty tokens are dropped by restarting from the new
                // position; for "a,,b" this yields "a" and "b" instead of "a", "" and "b".
                if (this.ignoreEmpty && oldPosition == separatorIndex) {
                    oldPosition = this.position;
                    continue;
                }
                if (this.remainingLimit == 1) {
                    separatorIndex = this.input.length();
                    this.position = -1;
                    if (separatorIndex > oldPosition) {
                        this.input.charAt(separatorIndex - 1);
                    }
                } else {
                    this.remainingLimit--;
                }
                token = this.input.subSequence(oldPosition, separatorIndex).toString();
                break;
            }
            this.nextToken = token;
            if (this.state != 3) {
                this.state = 1;
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            // Resetting to 2 and clearing the cached token makes the following hasNext compute a
            // new token instead of returning this one again.
            this.state = 2;
            String token = this.nextToken;
            this.nextToken = null;
            return token;
        }
        ErrorUtils.noSuchElement();
        return null;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
