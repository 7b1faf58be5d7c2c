/*
 * Lists the two UKey makers, each with a numeric manufacturer code and a display name.
 */
package org.welravio.base;

public enum UKeyManuEnum {
    YDX(1, "YingDaXin"),
    GUOSHI(2, "GUOSHI");

    private final int manufacturer;
    private final String name;

    UKeyManuEnum(int manufacturer, String name) {
        this.manufacturer = manufacturer;
        this.name = name;
    }

    public static UKeyManuEnum getByName(String constantName) {
        for (UKeyManuEnum value : UKeyManuEnum.values()) {
            // Matches the constant name, not the name field: "YDX" gives YDX, and a string
            // matching no constant name gives null.
            if (value.name().equals(constantName)) {
                return value;
            }
        }
        return null;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }
}
