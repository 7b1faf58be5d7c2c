/*
 * Translates between Java public keys, DER signatures and software SM2 ciphertexts and the
 * fixed-size structs the SKF device library exchanges. Each pair works in both directions:
 * getPublicBlob and getPublicKey, getSignData and parseSignData, eccCipherBlob2ByteArrays and
 * getEccCipherBlob. Every field write goes through putRight, which right-aligns a value and keeps
 * only its low-order bytes when it is too long. toUnsigned turns a BigInteger into fixed-width
 * unsigned bytes and rejects values that do not fit. DER parsing keeps its read position in a
 * one-element int array that readLength and readInteger share.
 */
package org.welravio.skf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.welravio.base.CryptUtilManagement;
import org.welravio.skf.bean.SKFBlockCipherParam;
import org.welravio.skf.bean.SKFEccCipherBlob;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;

/**
 * Conversions between Java keys, signatures and ciphertexts and the GM/T 0016 blob layouts.
 * Coordinates, r and s are unsigned big-endian values right-aligned in 64-byte fields (an SM2
 * value fills bytes 32..63). Uses no Bouncy Castle class, so it also runs on Android; keys are
 * built through {@link CryptUtilManagement}.
 */
public final class SKFConversionUtils {

    /**
     * Width of every coordinate, r and s field in the blobs.
     */
    private static final int FIELD_LEN = 64;
    private static final int SM2_LEN = 32;
    /**
     * Length of the HASH field of a cipher blob and of C3 in an SM2 ciphertext.
     */
    private static final int HASH_LEN = 32;
    /** X(64) + Y(64) + HASH(32) + length(4) in front of the cipher bytes of a serialised blob. */
    private static final int CIPHER_HEADER_LEN = FIELD_LEN + FIELD_LEN + HASH_LEN + 4;

    private SKFConversionUtils() {
    }

    /**
     * SM2 public key as a blob with BitLen 256 and 32-byte X and Y right-aligned.
     */
    public static Struct_ECCPUBLICKEYBLOB getPublicBlob(ECPublicKey publicKey) {
        Struct_ECCPUBLICKEYBLOB blob = new Struct_ECCPUBLICKEYBLOB();
        // BitLen counts the bits of the coordinate values, 32 * 8 = 256 for SM2, not the 64-byte
        // field width.
        blob.BitLen = SM2_LEN * 8;
        // toUnsigned throws IllegalArgumentException if a coordinate needs more than 32 bytes.
        putRight(toUnsigned(publicKey.getW().getAffineX(), SM2_LEN), blob.XCoordinate);
        putRight(toUnsigned(publicKey.getW().getAffineY(), SM2_LEN), blob.YCoordinate);
        return blob;
    }

    /**
     * Same as the ECPublicKey overload; any other key is read from its encoded point (04 | X | Y).
     *
     * @throws IOException if the key cannot be encoded or its point is not uncompressed
     */
    public static Struct_ECCPUBLICKEYBLOB getPublicBlob(PublicKey publicKey) throws IOException {
        if (publicKey instanceof ECPublicKey) {
            return getPublicBlob((ECPublicKey) publicKey);
        }
        // The returned bytes are treated as the raw encoded point.
        byte[] point = CryptUtilManagement.getInstance().getSubjectPublicKeyInfo(publicKey);
        // An uncompressed point is 1 + 2n bytes, so its length is odd, and n may be at most 64 so
        // each half fits a field. Example: a 65-byte point gives n = 32 and BitLen 256.
        if (point == null || point.length < 3 || point[0] != 0x04 || point.length % 2 == 0
                || (point.length - 1) / 2 > FIELD_LEN) {
            throw new IOException("not an uncompressed EC point");
        }
        int n = (point.length - 1) / 2;
        Struct_ECCPUBLICKEYBLOB blob = new Struct_ECCPUBLICKEYBLOB();
        blob.BitLen = n * 8;
        putRight(Arrays.copyOfRange(point, 1, 1 + n), blob.XCoordinate);
        putRight(Arrays.copyOfRange(point, 1 + n, point.length), blob.YCoordinate);
        return blob;
    }

    /**
     * Reads the last BitLen/8 bytes of each coordinate (32 when BitLen is not 1..512).
     */
    public static ECPublicKey getPublicKey(Struct_ECCPUBLICKEYBLOB blob) throws GeneralSecurityException {
        // Bits round up to whole bytes: BitLen 256 gives 32 and 255 also gives 32. A BitLen of 0,
        // a negative one or one above 512 falls back to 32.
        int n = (blob.BitLen + 7) / 8;
        if (n <= 0 || n > FIELD_LEN) {
            n = SM2_LEN;
        }
        // The signum 1 reads the bytes as unsigned, so a coordinate whose top bit is set stays
        // positive.
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(blob.XCoordinate, FIELD_LEN - n, FIELD_LEN));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(blob.YCoordinate, FIELD_LEN - n, FIELD_LEN));
        return getPublicKey(x, y);
    }

    /**
     * SM2 (sm2p256v1) public key from the active crypto provider.
     */
    public static ECPublicKey getPublicKey(BigInteger x, BigInteger y) throws GeneralSecurityException {
        return CryptUtilManagement.getInstance().getPublicKey(x, y);
    }

    public static byte[] getSignData(Struct_ECCSIGNATUREBLOB_V2 signature) {
        return getSignData(signature.r, signature.s);
    }

    /**
     * DER SEQUENCE { INTEGER r, INTEGER s } from unsigned big-endian fields (normally 64 bytes with
     * the value in the last 32). Strict DER: minimal INTEGERs, with a 0x00 prefix when the high bit
     * is set, as an X.509 signature needs.
     */
    public static byte[] getSignData(byte[] r, byte[] s) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // toByteArray gives the minimal two's-complement form. A value whose top bit is set gains
        // a leading 0x00, so 32 bytes starting 0x80 become 33. Zero becomes the single byte 0x00,
        // so the INTEGER is never empty.
        writeDer(body, 0x02, new BigInteger(1, r).toByteArray());
        writeDer(body, 0x02, new BigInteger(1, s).toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For 32-byte r and s the body is at most 2 * (2 + 33) = 70 bytes, so the short length
        // form is used. Values as wide as 64 bytes can need the 0x81 form.
        writeDer(out, 0x30, body.toByteArray());
        return out.toByteArray();
    }

    /**
     * Inverse of {@link #getSignData(byte[], byte[])}: r and s right-aligned in 64-byte fields.
     * Accepts INTEGERs of 1 to 33 bytes (leading zeros allowed).
     *
     * @throws IllegalArgumentException if der is not such a SEQUENCE
     */
    public static Struct_ECCSIGNATUREBLOB_V2 parseSignData(byte[] der) {
        // 8 bytes is the shortest possible input: 30 06 02 01 r 02 01 s.
        if (der == null || der.length < 8 || der[0] != 0x30) {
            throw new IllegalArgumentException("not a DER signature");
        }
        // A one-element array lets readLength and readInteger advance the same cursor.
        int[] pos = {1};
        int seqLen = readLength(der, pos);
        // The SEQUENCE must end exactly at the end of the input.
        if (pos[0] + seqLen != der.length) {
            throw new IllegalArgumentException("bad DER signature length");
        }
        Struct_ECCSIGNATUREBLOB_V2 blob = new Struct_ECCSIGNATUREBLOB_V2();
        putRight(readInteger(der, pos), blob.r);
        putRight(readInteger(der, pos), blob.s);
        // Even when the SEQUENCE length matches, a third element inside it is rejected here.
        if (pos[0] != der.length) {
            throw new IllegalArgumentException("trailing bytes in DER signature");
        }
        return blob;
    }

    /**
     * Serialises a cipher blob as X(64) | Y(64) | HASH(32) | length(4, big-endian) | Cipher, i.e.
     * 164 + n bytes, where n is ChiperLen (or the Cipher length if ChiperLen is out of range).
     */
    public static byte[] eccCipherBlob2ByteArrays(SKFEccCipherBlob blob) {
        byte[] cipher = blob.Cipher == null ? new byte[0] : blob.Cipher;
        // Example: ChiperLen 100 with a 120-byte Cipher gives n = 100 and 264 output bytes. A
        // ChiperLen of 200 or -1 falls back to n = 120.
        int n = blob.ChiperLen >= 0 && blob.ChiperLen <= cipher.length ? blob.ChiperLen : cipher.length;
        byte[] out = new byte[CIPHER_HEADER_LEN + n];
        // A null X, Y or HASH leaves its field zero, because putRight skips a null source and out
        // is freshly allocated.
        putRight(blob.XCoordinate, out, 0, FIELD_LEN);
        putRight(blob.YCoordinate, out, FIELD_LEN, FIELD_LEN);
        putRight(blob.HASH, out, 2 * FIELD_LEN, HASH_LEN);
        int p = 2 * FIELD_LEN + HASH_LEN;
        // The length goes big-endian at offset 160, right after HASH.
        out[p] = (byte) (n >>> 24);
        out[p + 1] = (byte) (n >>> 16);
        out[p + 2] = (byte) (n >>> 8);
        out[p + 3] = (byte) n;
        System.arraycopy(cipher, 0, out, CIPHER_HEADER_LEN, n);
        return out;
    }

    /**
     * Inverse of {@link #eccCipherBlob2ByteArrays}: a struct whose Cipher holds the enc.length - 164
     * trailing bytes, with ChiperLen taken from the length field.
     *
     * @throws IllegalArgumentException if enc is shorter than 164 bytes or the length field exceeds
     *                                  the trailing bytes
     */
    public static Struct_ECCCIPHERBLOB getEccCipherBlob(byte[] enc) {
        if (enc == null || enc.length < CIPHER_HEADER_LEN) {
            throw new IllegalArgumentException("ECC cipher blob shorter than " + CIPHER_HEADER_LEN + " bytes");
        }
        int p = 2 * FIELD_LEN + HASH_LEN;
        int len = ((enc[p] & 0xFF) << 24) | ((enc[p + 1] & 0xFF) << 16) | ((enc[p + 2] & 0xFF) << 8) | (enc[p + 3] & 0xFF);
        // A length field with its top bit set reads as negative and is rejected along with the
        // oversize case.
        if (len < 0 || len > enc.length - CIPHER_HEADER_LEN) {
            throw new IllegalArgumentException("ECC cipher length field " + len + " exceeds the data");
        }
        // Cipher receives every byte after the header, which can be more than ChiperLen; ChiperLen
        // tells how many of them the length field counted.
        Struct_ECCCIPHERBLOB blob = new Struct_ECCCIPHERBLOB(enc.length - CIPHER_HEADER_LEN);
        System.arraycopy(enc, 0, blob.XCoordinate, 0, FIELD_LEN);
        System.arraycopy(enc, FIELD_LEN, blob.YCoordinate, 0, FIELD_LEN);
        System.arraycopy(enc, 2 * FIELD_LEN, blob.HASH, 0, HASH_LEN);
        blob.ChiperLen = len;
        System.arraycopy(enc, CIPHER_HEADER_LEN, blob.Cipher, 0, blob.Cipher.length);
        return blob;
    }

    /**
     * Splits a software SM2 ciphertext 04 | X(32) | Y(32) | C3(32) | C2 into a cipher blob: X and Y
     * right-aligned, HASH = C3, Cipher = C2, ChiperLen = C2 length.
     *
     * @throws IllegalArgumentException if the input is not in that form
     */
    public static SKFEccCipherBlob parseSM2Cipher(byte[] c1c3c2) {
        // C1 is the 0x04 prefix plus the 32-byte X and Y, 65 bytes in all. Together with C3 the
        // minimum input is 97 bytes, which gives an empty C2. Example: 113 bytes give a 16-byte
        // C2.
        int c1Len = 1 + 2 * SM2_LEN;
        if (c1c3c2 == null || c1c3c2.length < c1Len + HASH_LEN || c1c3c2[0] != 0x04) {
            throw new IllegalArgumentException("not an uncompressed C1C3C2 SM2 ciphertext");
        }
        SKFEccCipherBlob blob = new SKFEccCipherBlob(c1c3c2.length - c1Len - HASH_LEN);
        // X and Y land in bytes 32..63 of their 64-byte fields.
        System.arraycopy(c1c3c2, 1, blob.XCoordinate, FIELD_LEN - SM2_LEN, SM2_LEN);
        System.arraycopy(c1c3c2, 1 + SM2_LEN, blob.YCoordinate, FIELD_LEN - SM2_LEN, SM2_LEN);
        System.arraycopy(c1c3c2, c1Len, blob.HASH, 0, HASH_LEN);
        System.arraycopy(c1c3c2, c1Len + HASH_LEN, blob.Cipher, 0, blob.Cipher.length);
        return blob;
    }

    /**
     * Parameters for a device cipher or MAC: iv copied into the 32-byte IV buffer, IVLen =
     * iv.length (0 for "ECB"), PaddingType 0 (callers pad themselves), FeedBitLen 0.
     */
    public static SKFBlockCipherParam getBlockCipherParam(String mode, byte[] iv) {
        SKFBlockCipherParam param = new SKFBlockCipherParam();
        // The mode is compared ignoring case. In ECB mode, or with a null iv, IV and IVLen are
        // left untouched.
        if (iv != null && !"ECB".equalsIgnoreCase(mode)) {
            // An IV longer than the buffer is rejected rather than cut short.
            if (iv.length > param.IV.length) {
                throw new IllegalArgumentException("IV longer than " + param.IV.length + " bytes");
            }
            System.arraycopy(iv, 0, param.IV, 0, iv.length);
            param.IVLen = iv.length;
        }
        param.PaddingType = 0;
        param.FeedBitLen = 0;
        return param;
    }

    /** Unsigned big-endian value of exactly len bytes (sign byte dropped, left-padded). */
    private static byte[] toUnsigned(BigInteger v, int len) {
        // toByteArray may add a leading 0x00 sign byte. The loop strips leading zeros but always
        // keeps at least one byte. Example: a value with bit 255 set gives 33 raw bytes, start 1
        // and n 32, which fits len 32 exactly; zero gives one byte and an all-zero result.
        byte[] raw = v.toByteArray();
        int start = 0;
        while (start < raw.length - 1 && raw[start] == 0) {
            start++;
        }
        int n = raw.length - start;
        // Negative values are rejected even when they are short.
        if (v.signum() < 0 || n > len) {
            throw new IllegalArgumentException("value does not fit " + len + " unsigned bytes");
        }
        byte[] out = new byte[len];
        System.arraycopy(raw, start, out, len - n, n);
        return out;
    }

    /**
     * Right-aligns src across the whole of dest.
     */
    private static void putRight(byte[] src, byte[] dest) {
        putRight(src, dest, 0, dest.length);
    }

    /** Copies the last min(src.length, len) bytes of src to the end of dest[off, off+len). */
    private static void putRight(byte[] src, byte[] dest, int off, int len) {
        if (src == null) {
            return;
        }
        // A longer src keeps only its last len bytes. A shorter one leaves the leading bytes of
        // the range as they were, so they are zero only when dest is fresh.
        int n = Math.min(src.length, len);
        System.arraycopy(src, src.length - n, dest, off + len - n, n);
    }

    private static void writeDer(ByteArrayOutputStream out, int tag, byte[] content) {
        out.write(tag);
        int len = content.length;
        // The short form covers up to 127 bytes; 0x81 adds one length byte for 128..255; 0x82 adds
        // two length bytes, high byte first.
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >>> 8);
            out.write(len);
        }
        out.write(content, 0, len);
    }

    private static int readLength(byte[] der, int[] pos) {
        if (pos[0] >= der.length) {
            throw new IllegalArgumentException("truncated DER signature");
        }
        int b = der[pos[0]++] & 0xFF;
        if (b < 0x80) {
            return b;
        }
        // Only the short form and the one-byte 0x81 form are read; 0x82 and longer forms throw.
        if (b == 0x81 && pos[0] < der.length) {
            return der[pos[0]++] & 0xFF;
        }
        throw new IllegalArgumentException("unsupported DER length");
    }

    /** Reads one INTEGER of 1..33 bytes and returns its value as exactly 32 unsigned bytes. */
    private static byte[] readInteger(byte[] der, int[] pos) {
        // The tag byte is consumed even when it is wrong, but the exception ends parsing anyway.
        if (pos[0] >= der.length || der[pos[0]++] != 0x02) {
            throw new IllegalArgumentException("DER INTEGER expected");
        }
        int len = readLength(der, pos);
        // 33 bytes allows a 32-byte value with its 0x00 sign byte. A 33-byte value without a
        // leading zero passes here but fails in toUnsigned.
        if (len < 1 || len > SM2_LEN + 1 || pos[0] + len > der.length) {
            throw new IllegalArgumentException("bad DER INTEGER length " + len);
        }
        // Leading zeros are accepted because the bytes are read as an unsigned number.
        BigInteger v = new BigInteger(1, Arrays.copyOfRange(der, pos[0], pos[0] + len));
        pos[0] += len;
        return toUnsigned(v, SM2_LEN);
    }
}
