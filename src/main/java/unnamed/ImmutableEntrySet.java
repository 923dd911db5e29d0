/*
 * Exposes the entries of an ArrayImmutableMap as a read-only list over the map's flat array, where
 * entry i keeps its key at slot 2i and its value at 2i+1.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Objects;

public final class ImmutableEntrySet extends BaseImmutableList {
    public final ArrayImmutableMap map;

    public ImmutableEntrySet(ArrayImmutableMap map) {
        this.map = map;
    }

    @Override
    public final Object get(int i) {
        CommonUtils.checkElementIndex(i, this.map.entryCount);
        Object[] keysAndValues = this.map.alternatingKeysAndValues;
        // Index 3, for example, reads the key from slot 6 and the value from slot 7. A null in
        // either slot throws.
        int keyIndex = i + i;
        Object key = keysAndValues[keyIndex];
        Objects.requireNonNull(key);
        Object value = keysAndValues[keyIndex + 1];
        Objects.requireNonNull(value);
        return new AbstractMap.SimpleImmutableEntry(key, value);
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final int size() {
        return this.map.entryCount;
    }
}
