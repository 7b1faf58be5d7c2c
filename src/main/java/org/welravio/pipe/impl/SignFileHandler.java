/*
 * Produces the signature record for a file: who wrote it, when, and two signatures that bind that
 * record to the content. All signing uses the active bean's cryptor and its signing certificate,
 * so the file is signed with the keys PrepareHandler chose for the root. Nothing is written to the
 * device here; the three node fields set at the end are left for later handlers to store.
 */
package org.welravio.pipe.impl;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.dranorix.skf.constant.AlgorithmID;
import org.welravio.bean.DeviceWrap;
import org.welravio.bean.UKeyFileWriterInfoV3;
import org.welravio.bean.crypted.CryptedHandleBean;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.crypto.ICryptoService;
import org.welravio.crypto.impl.ICryptoServiceImpl;
import org.welravio.init.bean.OwnerInfo;
import org.welravio.pipe.FileNodeV2;
import org.welravio.pipe.NodeHandler;
import org.welravio.pipe.PipeData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the plain data of the node for its signature file. The writer info (role, owner name and
 * department, createTime = updateTime = now) carries an SM2 signature over the plain data alone;
 * the P7 SignedData carries the serialized writer info as custom data and a signature over
 * writer info || plain data. Fills node.uKeyFileWriterInfo, fileInfoData and signFileData; a
 * failing cryptor or service call stops the pipeline with its status. VerifyFileHandler checks
 * exactly this.
 */
public class SignFileHandler implements NodeHandler {
    private final Logger log = LoggerFactory.getLogger(SignFileHandler.class);
    private final ICryptoService cryptoService = ICryptoServiceImpl.getInstance();

    @Override
    public BaseResult<PipeData, IBaseStatus> handle(PipeData pipeData) {
        log.debug("SignFileHandler handle start");
        FileNodeV2 node = pipeData.getNode();
        CryptedHandleBean bean = pipeData.getActiveCryptedBean();
        DeviceWrap activeDevice = pipeData.getActiveDevice();
        // Null content is signed as an empty array, so a file without data still gets a record.
        byte[] plainData = node.getPlainData() == null ? new byte[0] : node.getPlainData();

        // The certificate is loaded first because both signatures, the digest and the P7 all need
        // it.
        BaseResult<X509Certificate, IBaseStatus> certResult = bean.getCryptor().getSignCert();
        if (!certResult.getResult()) {
            return BaseResult.error(certResult.getStatus(), certResult.getMsg());
        }
        X509Certificate signCert = certResult.getData();

        UKeyFileWriterInfoV3 writer = new UKeyFileWriterInfoV3();
        writer.setRole(activeDevice.getRole());
        OwnerInfo owner = activeDevice.getOwnerInfo();
        // A device without owner info writes empty strings for the name and department.
        writer.setUserName(owner == null ? "" : owner.getUserName());
        writer.setUserDepartment(owner == null ? "" : owner.getUserDepartment());
        // Local time to the second. A new SimpleDateFormat is made on each call because that class
        // is not thread-safe and this handler is a shared singleton.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        writer.setCreateTime(now);
        writer.setUpdateTime(now);

        // The inner signature must be set before serialize, because the serialized info includes
        // it and the outer signature covers that info.
        BaseResult<byte[], IBaseStatus> plainSign = cryptoService.genSign(bean, plainData, signCert);
        if (!plainSign.getResult()) {
            return BaseResult.error(plainSign.getStatus(), plainSign.getMsg());
        }
        writer.setSign(plainSign.getData());
        byte[] fileInfoData = writer.serialize();

        // Example: 40 bytes of writer info and 100 bytes of content give a 140-byte buffer, with
        // the info at offsets 0 to 39 and the content from offset 40.
        byte[] infoAndPlainData = new byte[fileInfoData.length + plainData.length];
        System.arraycopy(fileInfoData, 0, infoAndPlainData, 0, fileInfoData.length);
        System.arraycopy(plainData, 0, infoAndPlainData, fileInfoData.length, plainData.length);
        // SM3 digest of the same buffer; the signer's public key is passed in, since SM2 signing
        // mixes it into the hash.
        BaseResult<byte[], IBaseStatus> digest = cryptoService.genHash(bean, infoAndPlainData, AlgorithmID.SGD_SM3, (ECPublicKey) signCert.getPublicKey());
        if (!digest.getResult()) {
            return BaseResult.error(digest.getStatus(), digest.getMsg());
        }
        BaseResult<byte[], IBaseStatus> infoAndPlainSign = cryptoService.genSign(bean, infoAndPlainData, signCert);
        if (!infoAndPlainSign.getResult()) {
            return BaseResult.error(infoAndPlainSign.getStatus(), infoAndPlainSign.getMsg());
        }
        // The P7 bundles the certificate, the digest, the writer info as custom data and the
        // signature over info and content.
        BaseResult<byte[], IBaseStatus> p7 = cryptoService.buildSignDataP7(bean, signCert, digest.getData(), fileInfoData, infoAndPlainSign.getData());
        if (!p7.getResult()) {
            return BaseResult.error(p7.getStatus(), p7.getMsg());
        }
        // The node fields are set only after every step has succeeded, so any failure leaves the
        // node as it was.
        node.setuKeyFileWriterInfo(writer);
        node.setFileInfoData(fileInfoData);
        node.setSignFileData(p7.getData());
        return BaseResult.okData(pipeData);
    }

    private SignFileHandler() {
    }

    /**
     * Holder class: the single instance is created on the first getInstance call.
     */
    private static class InnerInstance {
        private static final NodeHandler instance = new SignFileHandler();
    }

    public static NodeHandler getInstance() {
        return InnerInstance.instance;
    }
}
