/*
 * A BitSet that also keeps a fixed bit capacity, which length() reports, while bitLength() still
 * gives BitSet's highest-set-bit length. Range reads return a new buffer sized to the range.
 */
package app.crypto.bits;

import java.util.BitSet;

/**
 * Default choice for 8 bits resizable buffer (almost same as default BitSet can do)
 *
 */
public class BitBuffer extends BitSet {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Set only by the constructors, so length() keeps this value even after bits beyond it are
     * set.
     */
    private int bitCapacity;
    public static final int DEFAULT_SIZE = 8;
    
    public BitBuffer() {
        super(DEFAULT_SIZE);
        this.bitCapacity = DEFAULT_SIZE;
    }
    
    public BitBuffer(int size) {
        super(size);
        this.bitCapacity = size;
    }
    
    public int bitLength() {
        return super.length();
    }
    
    @Override
    public int length() {
        return this.bitCapacity;
    }
    
    @Override
    public BitBuffer get(int fromIndex, int toIndex) {
        // For example, get(2, 5) yields a 3-bit buffer holding bits 2, 3 and 4 at indices 0, 1 and
        // 2; if toIndex is below fromIndex, cBit is negative and BitSet's constructor throws
        // NegativeArraySizeException.
        int cBit = toIndex - fromIndex;
        BitBuffer output = new BitBuffer(cBit);
        for (int idx=0; idx < cBit; idx++) {
            output.set(idx, this.get(fromIndex + idx));
        }
        return output;
    }
    
}
