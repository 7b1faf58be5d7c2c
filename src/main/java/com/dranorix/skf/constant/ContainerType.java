/*
 * Integer codes for a container's key type: undefined, RSA or ECC.
 */
package com.dranorix.skf.constant;

public class ContainerType {
    public final static int UNEDEFIN_TYPE = 0;
    public final static int RSA_TYPE  = 1;
    public final static int ECC_TYPE  = 2;
}
