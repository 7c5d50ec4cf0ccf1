/*
 * Defines the native asset types as integer codes and converts the asset type returned by Sogou
 * into one of those codes.
 */
package com.zennerix.abe.plugin.sogou.constant;

/**
 * 搜狗原生资产类型
 */
public enum AssetTypeEnum {
    UNKNOW(0),

    TEXT(1),

    /**
     * 描述
     */
    DESC(2),

    /**
     * 段落文本
     */
    B_TEXT(3),

    /**
     * 段落描述
     */
    B_DESC(4),

    /**
     * 价格
     */
    PRICE(5),

    /**
     * ICON图片
     */
    ICON(6),

    /**
     * 大图
     */
    LARGE_IMG(7),

    /**
     * 品牌图片
     */
    B_IMG(8),

    /**
     * 打底描述
     */
    DESC_DATA(9),

    /**
     * 评分
     */
    RATING(10);

    private int type;

    AssetTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * 搜狗返回Asset type 转成 ABE Asset type，无法对应时返回 -1
     */
    public static int getAssetTypeBySougouType(int type) {
        // Only Sogou types 1 and 3 map: 1 gives ICON's code 6 and 3 gives LARGE_IMG's code 7. Any
        // other value, including 0, yields -1.
        if(type == 1){
            return ICON.type;
        }else if(type == 3){
            return LARGE_IMG.type;
        }
        return -1;
    }
}
