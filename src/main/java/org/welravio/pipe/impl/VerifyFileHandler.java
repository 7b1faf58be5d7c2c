/*
 * Checks the signatures of a decrypted file node. It parses the node's PKCS#7 sign data and makes
 * sure the configured root certificate is in the certificate list before validating the chain. It
 * then runs two SM2 verifications with the first certificate's public key. The first checks the
 * writer info's signature over the plain data; the second checks the PKCS#7 signature over the
 * file info bytes followed by the plain data. The first step that fails ends handling with its
 * status, and a failed signature check carries an encrypted log of its inputs.
 */
package org.welravio.pipe.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.List;
import java.util.Objects;

import org.welravio.base.CryptUtilManagement;
import org.welravio.base.SecureLogUtil;
import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.BaseResultParams;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.util.bytes.Base64Utils;
import org.welravio.common.util.pki.p7.PKCS7ParsedSignData;
import org.welravio.config.SDKConfig;
import org.welravio.constant.SDKStatusImp;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 验证签名
 */
public class VerifyFileHandler implements NodeHandler {
    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();
    final private Logger logger = LoggerFactory.getLogger(VerifyFileHandler.class);
    private CryptUtilManagement cryptUtilManagement = CryptUtilManagement.getInstance();
    /**
     * Root certificate loaded once in the constructor from the configured Base64 chain value;
     * checkRootCertExist matches it by serial number.
     */
    private X509Certificate rootCert = null;

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        logger.debug("VerifyFileHandler.handle start");
        pipeData.getActiveDevice();
        CryptedHandleBean cryptedHandleBean = pipeData.getActiveCryptedBean();

        FileNodeV2 fileNodeV2 = pipeData.getNode();
        byte[] plainData = fileNodeV2.getPlainData();
        UKeyFileWriterInfoV3 uKeyFileWriterInfoV3 = fileNodeV2.getuKeyFileWriterInfo();
        byte[] writerSign = uKeyFileWriterInfoV3.getSign();

        byte[] p7 = fileNodeV2.getSignFileData();
        BaseResult<PKCS7ParsedSignData, IBaseStatus> parseP7Result = cryptoService.parseSignedDataP7(p7);
        if (!parseP7Result.getResult()) {
            return BaseResult.error(parseP7Result.getStatus());
        }
        List<X509Certificate> certs = parseP7Result.getData().getCerts();

        // add rootCert
        certs = checkRootCertExist(certs);

        // 检测证书链
        BaseResult<Boolean, IBaseStatus> verifyChainResult = cryptoService.checkCertChainValidate(certs);
        if (!verifyChainResult.getResult()) {
            return BaseResult.error(verifyChainResult.getStatus(), verifyChainResult.getMsg());
        }


        // The first certificate of the list, which may have been extended with the root, is taken
        // as the signer, and only after the chain check has passed.
        X509Certificate signCert = certs.get(0);

        // 验证单签名
        BaseResult<Boolean, IBaseStatus> verifyResult = cryptoService.sm2Verify(cryptedHandleBean, plainData, writerSign, (ECPublicKey) signCert.getPublicKey());
        if (!verifyResult.getResult()) {
            return buildVerifyError(plainData, writerSign, signCert);
        }


        // 验证整体签名
        byte[] fileInfoBytes = fileNodeV2.getFileInfoData();
        // File info bytes come first, then the plain data. For example, 10 info bytes and 20 plain
        // bytes give a 30-byte buffer with the plain data starting at offset 10.
        byte[] infoAndPlainData = new byte[fileInfoBytes.length + plainData.length];
        System.arraycopy(fileInfoBytes, 0, infoAndPlainData, 0, fileInfoBytes.length);
        System.arraycopy(plainData, 0, infoAndPlainData, fileInfoBytes.length, plainData.length);
        byte[] signFileAllData = parseP7Result.getData().getSign();
        verifyResult = cryptoService.sm2Verify(cryptedHandleBean, infoAndPlainData, signFileAllData, (ECPublicKey) signCert.getPublicKey());
        if (!verifyResult.getResult()) {
            return buildVerifyError(infoAndPlainData, signFileAllData, signCert);
        }

        return BaseResult.okData(pipeData);
    }

    /**
     * Compares only serial numbers, so any certificate with the root's serial counts as present.
     * Otherwise the root is appended to the end of the same list that was passed in, and that list
     * is returned.
     */
    private List<X509Certificate> checkRootCertExist(List<X509Certificate> certs) {
        boolean rootCertExist = false;
        for (int i = 0; i < certs.size(); i++) {
            X509Certificate x509Certificate = certs.get(i);
            if (Objects.equals(x509Certificate.getSerialNumber(), rootCert.getSerialNumber())) {
                rootCertExist = true;
                break;
            }
        }
        if (!rootCertExist) {
            certs.add(rootCert);
        }
        return certs;
    }

    /**
     * Puts the Base64 forms of the data, the signature and the signer certificate into params,
     * serializes them to JSON and encrypts the string before attaching it to a verification-failed
     * result. A certificate encoding failure is rethrown unchecked.
     */
    private BaseResult<PipeData, IBaseStatus> buildVerifyError(byte[] plainData, byte[] signFileData, X509Certificate signCert) {

        try {
            BaseResultParams params = BaseResultParams.build("sm2Verify")
                    .add("plainData", cryptUtilManagement.toBase64String(plainData))
                    .add("signFileData", cryptUtilManagement.toBase64String(signFileData))
                    .add("signCert", cryptUtilManagement.toBase64String(signCert.getEncoded()));

            String jsonString = JSONObject.toJSONString(params);
            String encryptLog = SecureLogUtil.encryptLog(jsonString);
            return BaseResult.errorAddParam(SDKStatusImp.SIGNATURE_VERIFICATION_FAILED, encryptLog);
        } catch (CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * If decoding or parsing the configured chain fails, construction throws, so the first
     * getInstance call fails.
     */
    private VerifyFileHandler() {
        try {
            rootCert = cryptUtilManagement.getCertificate(Base64Utils.decode(SDKConfig.getInstance().CHAIN));
        } catch (CertificateException | NoSuchProviderException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the single instance, which is created when this holder class is first initialized.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new VerifyFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
