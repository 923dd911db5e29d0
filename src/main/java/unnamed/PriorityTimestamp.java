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
        boolean flagsDiffer = this.hasFlag(4) != other.hasFlag(4);
        if (!flagsDiffer) {
            // Only the sign of each difference is used, so the result is always -1, 0 or 1. Zero
            // needs both equal time and equal sequence.
            long delta = this.timeUs - other.timeUs;
            if (delta == 0) {
                delta = this.sequence - other.sequence;
                if (delta == 0) {
                    return 0;
                }
            }
            compare = delta > 0 ? 1 : -1;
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
