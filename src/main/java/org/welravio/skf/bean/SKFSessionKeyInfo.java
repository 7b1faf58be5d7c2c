/*
 * Common view of a session key that gives access to its ECC cipher blob.
 */
package org.welravio.skf.bean;

public interface SKFSessionKeyInfo {

    SKFEccCipherBlob getEcccipherblob();
}
