/*
 * Pairs each key type with the tag text, RED or BLUE, that getTypeTag returns and that
 * SKFKeyInfo.keyType holds.
 */
package org.welravio.constant;

/**
 * Key type tag shown in a device's keyType.
 */
public enum UKyeTypeEnum {
    RedUKey("RED"),
    BlueUKey("BLUE");

    private final String typeTag;

    UKyeTypeEnum(String typeTag) {
        this.typeTag = typeTag;
    }

    public String getTypeTag() {
        return typeTag;
    }
}
