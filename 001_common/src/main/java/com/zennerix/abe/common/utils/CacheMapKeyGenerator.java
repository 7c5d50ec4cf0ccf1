package com.zennerix.abe.common.utils;

/**
 * Builds the map keys used by the targeting strategies. Position, region and time keys join a
 * fixed prefix and the value with "-". OS keys are one of three bare names: IOS, ANDROID or OTHER.
 */
public class CacheMapKeyGenerator {
    /**
     * 定向策略中位置key的生成器
     */
    public static class PositionKey {
        public static final String BASE = "POSITION";

        public static String generate(String positionId) {
            // For example, position "123" gives "POSITION-123".
            return BASE + "-" + positionId;
        }

    }

    /**
     * 定向策略中地域key生成器
     */
    public static class RegionKey {
        public static final String BASE = "REGIONCODE";

        public static String generate(String code) {
            return BASE + "-" + code;
        }
    }

    /**
     * 定向策略中的时间段key生成器
     */
    public static class TimelineKey {
        public static final String BASE = "TIME";

        public static String generate(int time) {
            return BASE + "-" + time;
        }

    }

    public static class OSKey {

        /**
         * 2 gives IOS, 1 gives ANDROID and any other value gives OTHER. A null Byte throws on
         * unboxing.
         */
        public static String generate(Byte os) {
            if(os == 2){
                return "IOS";
            }else if(os == 1){
                return "ANDROID";
            }else{
                return "OTHER";
            }
        }

        public static String generate(String os) {
            // Case-insensitive, so "ios" gives IOS. A null or unknown string gives OTHER.
            if("IOS".equalsIgnoreCase(os)){
                return "IOS";
            }else if("ANDROID".equalsIgnoreCase(os)){
                return "ANDROID";
            }else{
                return "OTHER";
            }
        }

    }

}
