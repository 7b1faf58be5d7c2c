/*
 * An immutable pair: both references are final and set only by the constructor, and role is not
 * checked for null either.
 */
package org.welravio.bean;

import org.welravio.constant.UKeyStatEnum;
import org.welravio.init.bean.OwnerInfo;

/**
 * Role derived for a key together with the owner info read from it; the owner may be null.
 */
public class UKeyInfoWrap {
    private final OwnerInfo skfOwnerInfo;
    private final UKeyStatEnum role;

    public UKeyInfoWrap(OwnerInfo skfOwnerInfo, UKeyStatEnum role) {
        this.skfOwnerInfo = skfOwnerInfo;
        this.role = role;
    }

    public OwnerInfo getSkfOwnerInfo() {
        return skfOwnerInfo;
    }

    public UKeyStatEnum getRole() {
        return role;
    }
}
