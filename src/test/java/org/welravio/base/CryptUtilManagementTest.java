/*
 * Exercises the SDK's SM2, SM3, SM4 and PKCS#7 helpers against certificates built on the spot with
 * Bouncy Castle. Two builders make SM3withSM2 certificates: certificate makes a self-signed one
 * with a chosen serial, and issued makes one signed by another key and carrying a
 * basic-constraints extension. Chain checks run on both ICryptUtil implementations and then on the
 * crypto service, which also demands the configured root. The other tests round-trip a signature,
 * a padded SM4-CBC cipher text, and PKCS#7 enveloped and signed data through CryptUtilManagement.
 */
package org.welravio.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.welravio.bean.crypted.impl.SoftwareCryptor;
import org.welravio.common.util.pki.ICryptUtil;
import org.welravio.common.util.pki.PKCS5PaddingUtils;
import org.welravio.common.util.pki.impl.BCCryptUtil;
import org.welravio.common.util.pki.impl.SCCryptUtil;
import org.welravio.common.util.pki.p7.P7ParseEnvelopedData;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.constant.SDKStatusImp;
import org.welravio.crypto.impl.ICryptoServiceImpl;

public class CryptUtilManagementTest {

    /**
     * A single shared instance serves every test, and each test makes its own keys.
     */
    private final CryptUtilManagement crypt = CryptUtilManagement.getInstance();

    /**
     * Subject and issuer are both CN=test plus the serial, valid from now for one day (86400000
     * ms) and signed with the pair's own private key. The converter asks for the "BC" provider by
     * name.
     */
    private static X509Certificate certificate(KeyPair pair, long serial) throws Exception {
        X500Name name = new X500Name("CN=test" + serial);
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(serial), new Date(), new Date(System.currentTimeMillis() + 86400000L),
                name, pair.getPublic()).build(new JcaContentSignerBuilder("SM3withSM2").build(pair.getPrivate())));
    }

    /** subject's certificate for key, signed by issuerKey; a CA when ca is set */
    private static X509Certificate issued(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca)
            throws Exception {
        // The serial comes from System.nanoTime, so each certificate differs. notBefore lies a
        // minute in the past, so a certificate checked at once is already valid.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000L),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key);
        // The extension is marked critical, and ca false makes an end-entity certificate that a
        // chain check must not accept as an issuer.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
                builder.build(new JcaContentSignerBuilder("SM3withSM2").build(issuerKey)));
    }

    @Test
    public void certificateChainsNeedCaIssuersAndTheConfiguredRoot() throws Exception {
        KeyPair rootPair = crypt.sm2GenKey();
        KeyPair eePair = crypt.sm2GenKey();
        // The root is self-signed as a CA, ee is signed by root, and child is signed by ee even
        // though ee is not a CA.
        X509Certificate root = issued("CN=root", rootPair.getPublic(), "CN=root", rootPair.getPrivate(), true);
        X509Certificate ee = issued("CN=ee", eePair.getPublic(), "CN=root", rootPair.getPrivate(), false);
        X509Certificate child = issued("CN=child", crypt.sm2GenKey().getPublic(), "CN=ee", eePair.getPrivate(), false);
        for (ICryptUtil util : Arrays.asList(new BCCryptUtil(), new SCCryptUtil())) {
            // Chains are given leaf first and root last.
            assertTrue(util.checkCertChainValidate(Arrays.asList(ee, root)));
            // an end-entity certificate may not issue another
            assertFalse(util.checkCertChainValidate(Arrays.asList(child, ee, root)));
        }
        // a sound chain that does not end in the configured root (CHAIN) is refused
        assertSame(SDKStatusImp.CERTIFICATE_CHAIN_VERIFICATION_FAILED,
                ICryptoServiceImpl.getInstance().checkCertChainValidate(Arrays.asList(ee, root)).getStatus());
    }

    @Test
    public void sm2SignatureVerifiesOnlyForItsMessage() throws Exception {
        KeyPair pair = crypt.sm2GenKey();
        byte[] message = "message".getBytes(StandardCharsets.UTF_8);
        byte[] signature = crypt.sm2Sign(message, pair.getPrivate());
        assertTrue(crypt.sm2Verify(message, signature, (ECPublicKey) pair.getPublic()));
        // The same signature over a different message must not verify.
        assertFalse(crypt.sm2Verify("other".getBytes(StandardCharsets.UTF_8), signature, (ECPublicKey) pair.getPublic()));
        // the software cryptor's SM3 digest is over the key it is given, not its own
        ECPublicKey other = (ECPublicKey) crypt.sm2GenKey().getPublic();
        // Both sides hash the message with the other key's public key, so equality shows genHash
        // uses the key passed in and not the cryptor's own pair.
        assertArrayEquals(crypt.digestSM3(message, other), new SoftwareCryptor(null, null, pair).genHash(message, 1L, other).getData());
    }

    @Test
    public void sm4CbcOfPaddedDataRoundTrips() {
        byte[] key = crypt.sm4GenKey();
        byte[] iv = new byte[16];
        byte[] plain = new byte[20];
        // PKCS5 padding always adds 1 to 16 bytes: 20 bytes gain 12 to reach 32, and a full
        // 16-byte block gains a whole block, also reaching 32.
        byte[] padded = PKCS5PaddingUtils.padPKCS5(plain);
        assertEquals(32, padded.length);
        assertEquals(32, PKCS5PaddingUtils.padPKCS5(new byte[16]).length);
        byte[] cipher = crypt.sm4CBC(key, iv, padded, true);
        // Comparing the Arrays.toString forms compares contents, since arrays use identity
        // equality.
        assertNotEquals(Arrays.toString(padded), Arrays.toString(cipher));
        // Decrypting with the same key and IV and then stripping the padding restores the original
        // 20 bytes.
        assertArrayEquals(plain, PKCS5PaddingUtils.removePadding(crypt.sm4CBC(key, iv, cipher, false)));
    }

    @Test
    public void p7EnvelopeAndSignedDataRoundTrip() throws Exception {
        X509Certificate first = certificate(crypt.sm2GenKey(), 11);
        X509Certificate second = certificate(crypt.sm2GenKey(), 12);
        byte[] content = new byte[32];
        // The last byte is made non-zero, so the content is not all zeros.
        content[31] = 9;
        List<X509Certificate> recipients = Arrays.asList(first, second);
        // Recipient certificates pair by position with the encrypted keys {1} and {2}.
        byte[] envelope = crypt.p7BuildEnvelopedData(recipients, Arrays.asList(new byte[]{1}, new byte[]{2}), content);
        P7ParseEnvelopedData parsed = crypt.p7ParseEnvelopedData(envelope);
        // The content goes into the envelope as given and comes back unchanged as the encrypted
        // content.
        assertArrayEquals(content, parsed.getP7encryptedContent());
        // Recipient infos keep the input order, so index 1 is the second certificate, with serial
        // 12 and key {2}.
        assertEquals(BigInteger.valueOf(12), parsed.getRecipientInfoPases().get(1).getRecipientSerialNumber());
        assertArrayEquals(new byte[]{2}, parsed.getRecipientInfoPases().get(1).getEcryptedKey());

        // The certificate list, the signer certificate, a 32-byte value, the custom data {7} and
        // the signature {8} are passed in that order.
        byte[] signed = crypt.p7BuildSignData(Arrays.asList(second, first), second, new byte[32], new byte[]{7}, new byte[]{8});
        PKCS7ParsedSignData sign = crypt.p7ParseSignedData(signed);
        // Certificates parse back in the order given, so the signer, which was listed first, comes
        // out first, and both are kept.
        assertEquals(second, sign.getCerts().get(0));
        assertEquals(2, sign.getCerts().size());
        assertArrayEquals(new byte[]{7}, sign.getCustomData());
        assertArrayEquals(new byte[]{8}, sign.getSign());
        sign.getCerts().add(first);
    }
}
