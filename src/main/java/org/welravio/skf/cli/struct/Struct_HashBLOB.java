/*
 * Plain holder: algId is fixed at construction, while hash stays null until assigned and must be
 * set before eCCSignDataV2 reads its length.
 */
package org.welravio.skf.cli.struct;

/**
 * Not a native struct: a digest and the id of the algorithm that produced it (1 = SM3, 2 = SHA-1,
 * 4 = SHA-256). SKF_ECCSignData receives only the hash bytes.
 */
public class Struct_HashBLOB {
    public final long algId;
    public byte[] hash;

    public Struct_HashBLOB(long algId) {
        this.algId = algId;
    }
}
