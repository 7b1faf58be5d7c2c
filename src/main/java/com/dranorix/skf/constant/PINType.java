package com.dranorix.skf.constant;

/**
 * Passed as ulPINType to DeviceApp PIN methods; admin is 0.
 */
public final class PINType{
    public final static int ADMIN_TYPE   = 0; //Administrator PIN
    public final static int USER_TYPE    = 1; //User PIN
}
