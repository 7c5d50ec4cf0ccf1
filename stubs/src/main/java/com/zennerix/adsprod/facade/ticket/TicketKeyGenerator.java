package com.zennerix.adsprod.facade.ticket;

import com.zennerix.warcar.cache.KeyGenerator;
import com.zennerix.warcar.utils.KeyBuilder;

/**
 * Stand-in for the maker's adsprod facade (not available here): the Redis keys shared by the
 * product services. The README lists every key string.
 */
public class TicketKeyGenerator {

    public static class Adx {
        public static KeyGenerator getPositionNormal() {
            return () -> KeyBuilder.build("ADX", "POSITION", "NORMAL");
        }
    }

    public static class Media {
        public static KeyGenerator getAdxPositionIds() {
            return () -> KeyBuilder.build("MEDIA", "ADX", "POSITION", "IDS");
        }

        public static KeyGenerator getPositions() {
            return () -> KeyBuilder.build("MEDIA", "POSITIONS");
        }
    }

    public static class Statistics {
        public static KeyGenerator getViewOfDaily() {
            return () -> KeyBuilder.build("STATISTICS", "VIEW", "DAILY");
        }

        public static KeyGenerator getClickOfDaily() {
            return () -> KeyBuilder.build("STATISTICS", "CLICK", "DAILY");
        }

        public static KeyGenerator getBudgetOfDaily() {
            return () -> KeyBuilder.build("STATISTICS", "BUDGET", "DAILY");
        }

        public static KeyGenerator getAdxSectionClick(String hour, String section) {
            return () -> KeyBuilder.build("STATISTICS", "ADX", "SECTION", "CLICK", hour, section);
        }

        public static KeyGenerator getAdxSectionShow(String hour, String section) {
            return () -> KeyBuilder.build("STATISTICS", "ADX", "SECTION", "SHOW", hour, section);
        }
    }

    public static class CrowdPack {
        public static KeyGenerator getTicketCrowdPack() {
            return () -> KeyBuilder.build("CROWDPACK", "TICKET");
        }
    }

    public static class User {
        public static KeyGenerator getValidClickForTag(String uid) {
            return () -> KeyBuilder.build("USER", "VALIDCLICK", "TAG", uid);
        }

        public static KeyGenerator getClosedTicket() {
            return () -> KeyBuilder.build("USER", "CLOSED", "TICKET");
        }

        public static KeyGenerator getClosedTicketByUid(String uid) {
            return () -> KeyBuilder.build("USER", "CLOSED", "TICKET", uid);
        }
    }
}
