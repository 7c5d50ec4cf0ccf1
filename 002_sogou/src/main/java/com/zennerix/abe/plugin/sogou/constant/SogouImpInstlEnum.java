/*
 * Lists Sogou placement codes and maps a raw placement code to the shared impression type used by
 * the rest of the program.
 */
package com.zennerix.abe.plugin.sogou.constant;

import com.zennerix.abe.common.constant.ImpressionTypeEnum;

/**
 * 搜狗插位
 */
public enum SogouImpInstlEnum {

    NATIVE(100),

    BANNER(200),

    /**
     * 开屏
     */
    OPEN_SCREEN(300),

    TABLE_SCREEN(400),

    VIDEO(500),
    ;

    private int instl;

    SogouImpInstlEnum(int instl) {
        this.instl = instl;
    }

    public static ImpressionTypeEnum getImpressionType(int instl) {
        ImpressionTypeEnum impressionTypeEnum = null;
        // The switch works on the raw int, not on the constants, so its case values must stay in
        // step with the codes above. BANNER, OPEN_SCREEN and TABLE_SCREEN all map to IMAGE.
        switch (instl){
            case 100:
                impressionTypeEnum = ImpressionTypeEnum.NATIVE;
                break;
            case 200:
                impressionTypeEnum = ImpressionTypeEnum.IMAGE;
                break;
            case 300:
                impressionTypeEnum = ImpressionTypeEnum.IMAGE;
                break;
            case 400:
                impressionTypeEnum = ImpressionTypeEnum.IMAGE;
                break;
            case 500:
                impressionTypeEnum = ImpressionTypeEnum.VIDEO;
                break;
            // An unlisted code such as 0 or 600 returns UNKNOW, so this method never returns null.
            default:
                impressionTypeEnum = ImpressionTypeEnum.UNKNOW;
                break;
        }
        return impressionTypeEnum;
    }
}
