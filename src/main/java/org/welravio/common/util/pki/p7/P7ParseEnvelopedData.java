/*
 * Holds a parsed P7 envelope: the encrypted content and one RecipientInfoPase per recipient.
 */
package org.welravio.common.util.pki.p7;

import java.util.ArrayList;
import java.util.List;

/**
 * P7 数字信封解析结果：加密内容和接收者列表
 */
public class P7ParseEnvelopedData {
    private byte[] p7encryptedContent;
    /**
     * Starts empty and has no setter, so a parser fills it through the live list the getter
     * returns.
     */
    private List<RecipientInfoPase> recipientInfoPases = new ArrayList<>();

    public byte[] getP7encryptedContent() {
        return p7encryptedContent;
    }

    public void setP7encryptedContent(byte[] p7encryptedContent) {
        this.p7encryptedContent = p7encryptedContent;
    }

    public List<RecipientInfoPase> getRecipientInfoPases() {
        return recipientInfoPases;
    }
}
