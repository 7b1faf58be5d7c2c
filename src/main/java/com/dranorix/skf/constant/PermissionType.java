/*
 * Access-right codes: admin (1) and user (0x10) are separate bits, and 0xFF sets both of them
 * while 0 sets none.
 */
package com.dranorix.skf.constant;

public final class PermissionType{
    public final static int SECURE_NEVER_ACCOUNT      = 0;     //不允许匿名计算机用户访问；
    public final static int SECURE_ADM_ACCOUNT       = 1;      //只允许管理员权限访问；
    public final static int SECURE_USER_ACCOUNT      = 0x10;   //只允许用户权限访问；
    public final static int SECURE_ANYONE_ACCOUNT    = 0xFF;   //允许任何权限访问；
}
