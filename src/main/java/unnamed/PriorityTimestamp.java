/*
 * Orders buffers so that those without flag 4 come before those with it. Within each group they
 * sort by ascending timeUs, with sequence breaking ties.
 */
package unnamed;

public final class PriorityTimestamp extends InputBuffer implements Comparable {
    
    public long sequence;

    @Override
    public final int compareTo(Object o) {
        PriorityTimestamp other = (PriorityTimestamp) o;
        int compare;
        boolean actorRegistry = this.hasFlag(4) != other.hasFlag(4);
        if (!actorRegistry) {
            // Only the sign of each difference is used, so the result is always -1, 0 or 1. Zero
            // needs both equal time and equal sequence.
            long deltaSeconds = this.timeUs - other.timeUs;
            if (deltaSeconds == 0) {
                deltaSeconds = this.sequence - other.sequence;
                if (deltaSeconds == 0) {
                    return 0;
                }
            }
            compare = deltaSeconds > 0 ? 1 : -1;
        } else if (!this.hasFlag(4)) {
            compare = -1;
        } else {
            compare = 1;
        }
        return compare;
    }

    public PriorityTimestamp(int priority) {
        super(priority);
    }
}
