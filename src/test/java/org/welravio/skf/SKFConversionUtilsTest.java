package org.welravio.skf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.junit.Test;
import org.welravio.base.CryptUtilManagement;
import org.welravio.skf.bean.SKFEccSignatureBlob;
import org.welravio.skf.cli.struct.Struct_ECCCIPHERBLOB;
import org.welravio.skf.cli.struct.Struct_ECCPUBLICKEYBLOB;
import org.welravio.skf.cli.struct.Struct_ECCSIGNATUREBLOB_V2;
import org.welravio.skf.cli.struct.Struct_SessionKey;
import org.welravio.skf.imp.JNIDefaultSKF;

public class SKFConversionUtilsTest {

    private static final CryptUtilManagement CRYPT = CryptUtilManagement.getInstance();
    private static final KeyPair KEYS = CRYPT.sm2GenKey();

    @Test
    public void signatureDerAndBlobConvertBothWaysAsStrictDer() throws Exception {
        byte[] msg = "signed by the software".getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 20; i++) {
            byte[] der = CRYPT.sm2Sign(msg, KEYS.getPrivate());
            // Whole 64-byte fields equal the DER values, so they are right-aligned.
            Struct_ECCSIGNATUREBLOB_V2 blob = SKFConversionUtils.parseSignData(der);
            ASN1Sequence seq = ASN1Sequence.getInstance(der);
            assertEquals(ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(), new BigInteger(1, blob.r));
            assertEquals(ASN1Integer.getInstance(seq.getObjectAt(1)).getValue(), new BigInteger(1, blob.s));
            assertArrayEquals(der, SKFConversionUtils.getSignData(blob));
        }
        // Short r (leading zero bytes) and high-bit s: minimal INTEGERs, 0x00 prefix only on s.
        BigInteger r = BigInteger.valueOf(0x80);
        BigInteger s = BigInteger.ONE.shiftLeft(255).add(BigInteger.ONE);
        Struct_ECCSIGNATUREBLOB_V2 blob = new Struct_ECCSIGNATUREBLOB_V2();
        blob.r[63] = (byte) 0x80;
        System.arraycopy(s.toByteArray(), 1, blob.s, 32, 32);
        byte[] der = SKFConversionUtils.getSignData(blob);
        assertArrayEquals(new DERSequence(new ASN1Integer[]{new ASN1Integer(r), new ASN1Integer(s)}).getEncoded(), der);
        assertArrayEquals(blob.r, SKFConversionUtils.parseSignData(der).r);
        assertArrayEquals(blob.s, SKFConversionUtils.parseSignData(der).s);
        // the JNI binding's parser reads the short r and the 33-byte s the same way
        SKFEccSignatureBlob jni = JNIDefaultSKF.parseSignData(der);
        assertEquals(r, new BigInteger(1, jni.r));
        assertEquals(s, new BigInteger(1, jni.s));
    }

    @Test
    public void publicKeyBlobHoldsTheRightAlignedPointAndRebuildsTheKey() throws Exception {
        ECPublicKey pub = (ECPublicKey) KEYS.getPublic();
        Struct_ECCPUBLICKEYBLOB blob = SKFConversionUtils.getPublicBlob(pub);
        assertEquals(256, blob.BitLen);
        assertEquals(pub.getW().getAffineX(), new BigInteger(1, blob.XCoordinate));
        assertEquals(pub.getW().getAffineY(), new BigInteger(1, blob.YCoordinate));
        assertEquals(pub.getW(), SKFConversionUtils.getPublicKey(blob).getW());

        // A key that is not an ECPublicKey goes through its encoded point (04|X|Y): same blob.
        Struct_ECCPUBLICKEYBLOB viaSpki = SKFConversionUtils.getPublicBlob(new PublicKey() {
            public String getAlgorithm() { return pub.getAlgorithm(); }
            public String getFormat() { return pub.getFormat(); }
            public byte[] getEncoded() { return pub.getEncoded(); }
        });
        assertEquals(256, viaSpki.BitLen);
        assertArrayEquals(blob.XCoordinate, viaSpki.XCoordinate);
        assertArrayEquals(blob.YCoordinate, viaSpki.YCoordinate);
    }

    @Test
    public void softwareSm2CipherSerialisesToTheDeviceBlobLayoutAndBack() throws Exception {
        byte[] sessionKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] c1c3c2 = CRYPT.sm2Encrypt(KEYS.getPublic(), sessionKey);
        byte[] bytes = SKFConversionUtils.eccCipherBlob2ByteArrays(SKFConversionUtils.parseSM2Cipher(c1c3c2));
        assertEquals(164 + 16, bytes.length);
        assertArrayEquals(new byte[]{0, 0, 0, 16}, Arrays.copyOfRange(bytes, 160, 164));

        Struct_ECCCIPHERBLOB blob = SKFConversionUtils.getEccCipherBlob(bytes);
        assertEquals(16, blob.ChiperLen);
        assertEquals(180, blob.size());
        byte[] rebuilt = new byte[c1c3c2.length];
        rebuilt[0] = 0x04;
        System.arraycopy(blob.XCoordinate, 32, rebuilt, 1, 32);
        System.arraycopy(blob.YCoordinate, 32, rebuilt, 33, 32);
        System.arraycopy(blob.HASH, 0, rebuilt, 65, 32);
        System.arraycopy(blob.Cipher, 0, rebuilt, 97, blob.Cipher.length);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, PrivateKeyFactory.createKey(KEYS.getPrivate().getEncoded()));
        assertArrayEquals(sessionKey, engine.processBlock(rebuilt, 0, rebuilt.length));

        // Re-serialising the struct, as the JNA backends do through Struct_SessionKey, is lossless.
        assertArrayEquals(bytes, SKFConversionUtils.eccCipherBlob2ByteArrays(new Struct_SessionKey(blob, null).getEcccipherblob()));
    }
}
