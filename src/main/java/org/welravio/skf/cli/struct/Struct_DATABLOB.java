/*
 * Immutable pair whose length is fixed at construction from the array.
 */
package org.welravio.skf.cli.struct;

/**
 * Not a native struct: holds a byte buffer and its length, the (pbData, ulLen) argument pair of
 * calls such as SKF_DevAuth or the agreement functions (ids). The array is kept, not copied.
 */
public class Struct_DATABLOB {
    private final byte[] data;
    private final int length;

    public Struct_DATABLOB(byte[] data) {
        this.data = data;
        // A null array gives length 0. toMemory in SKFCryptHandler then sends a null buffer with
        // length 0, as digest does when there is no key.
        this.length = data == null ? 0 : data.length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
