/*
 * Keeps the operating-system entries of the targeting cache in step with a ticket change, for ADX
 * and normal tickets. It first withdraws the ticket under every OS key of the old version, then,
 * if the new version is available, files it under every OS key of the new one. Both passes use the
 * new ticket's ID, so old and new must share it. Other ticket types are ignored, and an
 * unavailable new version is only withdrawn.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.abe.common.utils.CacheMapKeyGenerator;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.adsprod.facade.ticket.TicketOs;

import java.math.BigInteger;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * <p>Title:OsHandler</p>
 */
@Component
public class OsHandler extends AbstractCacheHandler {

    private static final Logger log = LoggerFactory.getLogger(OsHandler.class);

    public OsHandler() {
        super();
    }

    @Override
    public void doHandleCache(CacheContext context, TicketOfRules old, TicketOfRules now) {

        Byte type = now.getType();

        // Deletion runs before insertion so that an OS kept in both versions ends up set again
        // rather than being removed after it was added.
        if (isAdxTicket(type)) { //adx
            if (old != null) {
                // 处理旧的数据
                handleAdxOS(context, now.getId(), old.getOss(), true);
            }
            // 只有处于可投状态的定向才会要进行缓存
            if (now.isAvailableForStatus()) {
                handleAdxOS(context, now.getId(), now.getOss(), false);
            }
        } else if (isNormalTicket(type)) { //普通定向
            if (old != null) {
                // 处理旧的数据
                handleNormalOS(context, now.getId(), old.getOss(), true);
            }
            if (now.isAvailableForStatus()) {
                handleNormalOS(context, now.getId(), now.getOss(), false);
            }
        }
    }

    /**
     * 处理adx渠道的数据
     *
     * @param context   上下文
     * @param ticketId  定向ID
     * @param oss       定向中的"操作系统版本定向"
     * @param isOldData true，旧数据  false 新数据
     */
    private void handleAdxOS(CacheContext context, BigInteger ticketId, List<TicketOs> oss, boolean isOldData) {

        // An ADX ticket with no OS list counts as open to every system and is filed under the
        // literal key "all", which is passed as is rather than through OSKey.generate.
        if (CollectionUtils.isEmpty(oss)) {
            if (isOldData) {
                // 从全开缓存中删除
                context.delCache(CacheContext.AdxMapName.Strategy.OS, "all", ticketId);
            } else {
                // 设置到全开缓存中
                context.setCache(CacheContext.AdxMapName.Strategy.OS, "all", ticketId);
            }
        } else {
            // Each TicketOs gives one key built from its supported OS, so two entries with the
            // same OS just repeat the same call.
            for (TicketOs os : oss) {
                if (isOldData) {
                    context.delCache(CacheContext.AdxMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate(os.getSupportOs()), ticketId);
                } else {
                    context.setCache(CacheContext.AdxMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate(os.getSupportOs()), ticketId);
                }
            }
        }
    }

    /**
     * 处理普通定向的数据
     *
     * @param context   上下文
     * @param ticketId  定向ID
     * @param oss       定向“操作系统版本定向”
     * @param isOldData true，旧数据  false 新数据
     */
    private void handleNormalOS(CacheContext context, BigInteger ticketId, List<TicketOs> oss, boolean isOldData) {

        // Unlike the ADX path, a normal ticket without OS entries is written nowhere, and on the
        // old pass nothing is removed for it.
        if (CollectionUtils.isEmpty(oss)) {
            return;
        }

        for (TicketOs os : oss) {
            if (isOldData) {
                context.delCache(CacheContext.NormalMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate(os.getSupportOs()), ticketId);
            } else {
                context.setCache(CacheContext.NormalMapName.Strategy.OS, CacheMapKeyGenerator.OSKey.generate(os.getSupportOs()), ticketId);
            }
        }
    }

}
