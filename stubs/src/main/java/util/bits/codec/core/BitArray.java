// Stand-in for the private library util.bits.codec.core.BitArray (not served): a fixed number of bits, the first
// bit being the highest bit of the first byte; xor comes from BitSet.
package util.bits.codec.core;

import java.util.BitSet;

public class BitArray extends BitSet {
    private final int size;

    BitArray(int size) {
        super(size);
        this.size = size;
    }

    /** Number of bits held. */
    int bits() {
        return size;
    }

    /** Bits fromIndex (inclusive) to toIndex (exclusive) as a new array. */
    @Override
    public BitArray get(int fromIndex, int toIndex) {
        if (fromIndex < 0 || toIndex > size || fromIndex > toIndex)
            throw new IndexOutOfBoundsException("bits " + fromIndex + ".." + toIndex + " of " + size);
        BitArray part = new BitArray(toIndex - fromIndex);
        for (int i = fromIndex; i < toIndex; i++) part.set(i - fromIndex, get(i));
        return part;
    }
}
