/*
 * Maps order sub-type codes 1 to 6 to fixed source strings. getSourceChild scans the constants in
 * declaration order and returns the string of the first code that matches.
 */
package com.dorsazo.callnum.meituan.bean;

public enum CallOrderSourceTypeEnum {

    TYPE_POS(1, "1"),
    TYPE_MOBOLE(2, "444"),
    TYPE_MEITUAN(3, "181"),
    TYPE_ELME(4, "161"),
    TYPE_SELF_WM(5, "32"),
    TYPE_SELF_PICKUP(6, "2");


    private Integer code;
    private String desc;

    CallOrderSourceTypeEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Setters change the shared enum constant, so a new code or desc affects every later lookup.
     */
    public void setCode(Integer code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public static String getSourceChild(int orderSubType) {

        for (CallOrderSourceTypeEnum statusEnum : values()) {
            // The Integer code unboxes for a numeric comparison with the int; an unknown code such
            // as 7 finds no match and yields null.
            if (statusEnum.getCode() == orderSubType) {
                return statusEnum.getDesc();
            }
        }
        return null;
    }
}
