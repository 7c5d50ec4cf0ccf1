package com.zennerix.adsprod.facade.media;

/**
 * Stand-in for the maker's adsprod facade (not available here): JSON-readable data with the members
 * this project calls.
 */
public enum PositionAdxChannelEnum {
    SOGOU(1);

    private final int code;

    PositionAdxChannelEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
