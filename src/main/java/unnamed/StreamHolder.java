/*
 * Keeps a fixed reference to one StreamSource.
 */
package unnamed;

public final class StreamHolder {
    public final StreamSource source;

    public StreamHolder(StreamSource source, int expectedLength) {
        this.source = source;
    }
}
