/*
 * Maps raw integer UKey state codes to named states with Chinese descriptions. Codes -1 to -3 mark
 * keys not yet tagged or initialized, 1 to 4 mark initialized keys, and the static helpers
 * classify a raw code as a red or blue key.
 */
package org.welravio.constant;

public enum UKeyStatEnum {
    UNKNOWN(-999, "未知"),
    KEY_NOT_TAG(-3, "Ukey未标识"),
    KEY_RED_NOT_INIT(-1, "红Key未初始化"),
    KEY_BLUE_NOT_INIT(-2, "蓝Key未初始化"),
    KEY_RED_INITED(1, "红Key已初始化"),
    KEY_BLUE_INITED(2, "蓝Key填报人已初始化"),
    KEY_BLUE_REVIEW_INITED(3, "蓝Key阅签人已初始化"),
    KEY_BLUE_RECORD_REVIEW_INITED(4, "蓝Key填报人&阅签人已初始化");
    private final int type;
    private final String desc;

    UKeyStatEnum(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }


    /**
     * The helpers work on the raw int, so any code without a matching constant is false. -3 and
     * -999 are neither blue nor red. For example, isBlueKey(-2) is true and isRedKey(-2) is false.
     */
    public static boolean isBlueKey(int type) {
        return type == KEY_BLUE_NOT_INIT.getType() ||
                type == KEY_BLUE_INITED.getType() ||
                type == KEY_BLUE_REVIEW_INITED.getType() ||
                type == KEY_BLUE_RECORD_REVIEW_INITED.getType();
    }

    public static boolean isRedKey(int type) {
        return type == KEY_RED_NOT_INIT.getType() ||
                type == KEY_RED_INITED.getType();
    }
}
