/*
 * Maintains the position part of the targeting cache when a ticket changes. getPositionId turns
 * the rule into a one-entry map keyed black or white. ADX tickets use only the white list. Normal
 * tickets send black and white lists to separate strategies and fall back to an unrestricted set
 * when there is no usable rule. The old version is removed first under the new ticket's ID, and
 * the new one is added only if the ticket is available and, for normal tickets, not paused by
 * reason 3 or 4.
 */
package com.zennerix.abe.common.caching.handler;

import com.zennerix.abe.common.model.so.TicketPositionRuleSo;
import com.zennerix.abe.common.utils.CacheMapKeyGenerator;
import com.zennerix.adsprod.facade.rules.Rule;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * <p>Title:PositionHandler</p>
 */
@Component
public class PositionHandler extends AbstractCacheHandler {

    private static final Logger log = LoggerFactory.getLogger(PositionHandler.class);

    /**
     * BLACK and WHITE are the map keys produced by getPositionId and matched case-insensitively in
     * handleNormalPositionRule.
     */
    private final String BLACK = "black";

    private final String WHITE = "white";

    public PositionHandler() {
        super();
    }

    /**
     * 定向相关缓存,位置
     *
     * @param context 上下文
     * @param old     旧
     * @param now     当前
     */
    @Override
    public void doHandleCache(CacheContext context, TicketOfRules old, TicketOfRules now) {

        Byte type = now.getType();
        // 这个状态是指定向是不是可投，可以理解为开关的状态，是否开是从该定向旗下的素材、框架等情况计算的
        boolean isAvailable = now.isAvailableForStatus();
        // 这个是定向暂停的状态，定向本身被认为是被停了，不可投的
        boolean isPause = isPause(now.getPauseReason());

        // Both flags come from the new version; they are also passed on the old pass, where they
        // have no effect because that pass only deletes.
        if (isAdxTicket(type)) { //ADX定向
            if (old != null) {
                // 先处理旧的定向
                handleAdxPositionRule(context, now.getId(), old.getPosition(), true, isAvailable);
            }
            // Unlike the other handlers, the new rule is always handed on and availability is
            // checked inside, so an unavailable ticket only loses its old entries.
            handleAdxPositionRule(context, now.getId(), now.getPosition(), false, isAvailable);

        } else if (isNormalTicket(type)) { //普通定向
            if (old != null) {
                // 先处理旧的定向
                handleNormalPositionRule(context, now.getId(), old.getPosition(), true, isAvailable, isPause);
            }
            handleNormalPositionRule(context, now.getId(), now.getPosition(), false, isAvailable, isPause);
        }
    }

    // 暂停原因为3或4时视为定向被暂停
    private boolean isPause(Integer pauseReason) {
        // A null reason is not a pause; for example, reason 3 gives true and reason 5 gives false.
        if (pauseReason != null) {
            if (pauseReason.intValue() == 3 || pauseReason.intValue() == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * 处理adx定向的位置规则的缓存更新
     *
     * @param context                  上下文
     * @param ticketId                 定向ID
     * @param isOldData                true,旧的定向数据   false 新的定向数据
     * @param positionRule             定向中的“位置规则”
     * @param isAvailableForStatus    定向是否可投 true 是 false 否
     */
    private void handleAdxPositionRule(CacheContext context, BigInteger ticketId, Rule positionRule, boolean isOldData, boolean isAvailableForStatus) {

        Map<String, Set<String>> positionMap = getPositionId(positionRule);

        if (CollectionUtils.isEmpty(positionMap)) {
            // 如果位置规则为空，就直接返回
            if (log.isDebugEnabled()) {
                log.debug("Adx ticket Id = {} positionRule is null", ticketId);
            }
            return;
        }

        // Only the white list counts for ADX. A black-list rule yields a map whose only key is
        // black, so this lookup is null and the ticket is neither removed nor added.
        Set<String> positionIds = positionMap.get(WHITE);

        if (CollectionUtils.isEmpty(positionIds)) {
            // adx定向中白名单不能为空
            if (log.isDebugEnabled()) {
                log.debug("Adx ticket Id = {} white position is null", ticketId);
            }
            return;
        }

        for (String positionId : positionIds) {
            if (isOldData) {
                context.delCache(CacheContext.AdxMapName.Strategy.POSITION, CacheMapKeyGenerator.PositionKey.generate(positionId), ticketId);
            } else {
                if (isAvailableForStatus) {
                    // 如果可投的话需要增加缓存
                    context.setCache(CacheContext.AdxMapName.Strategy.POSITION, CacheMapKeyGenerator.PositionKey.generate(positionId), ticketId);
                }
            }
        }

    }


    /**
     * 处理普通定向的“位置规则”的缓存更新
     *
     * @param context                  上下文
     * @param ticketId                 定向ID
     * @param isOldData                true,旧的定向数据   false 新的定向数据
     * @param positionRule             定向中的“位置规则”
     * @param isAvailableForStatus     定向是否可投 true 是 false 否
     */
    private void handleNormalPositionRule(CacheContext context, BigInteger ticketId, Rule positionRule, boolean isOldData, boolean isAvailableForStatus, boolean isPause) {
        Map<String, Set<String>> positionMap = getPositionId(positionRule);
        if (CollectionUtils.isEmpty(positionMap)) {
            // 如果为空，需要设置到不限制位置的集合里面
            if (log.isDebugEnabled()) {
                log.debug("normal ticket Id = {} positionRule is null", ticketId);
            }
            // On the old pass the ticket is dropped from the unrestricted set whether or not the
            // old version had been placed there.
            if (isOldData) {
                // 需要将旧的定向删除
                context.delAllPositionSet(ticketId);
            } else {
                // Here only the pause flag is checked, not availability, so an unavailable but
                // unpaused ticket with no position rule still enters the unrestricted set.
                if (!isPause) {
                    // 数据源是否没有被停，没有被停的话才能放到新的“不限制位置”中
                    context.setAllPositionSet(ticketId);
                }
            }
            return;
        }
        // A map with more than one key is logged as an error and leaves the cache untouched for
        // this pass.
        if (positionMap.size() > 1) {
            // 如果存在两个key，目前也不知道到底是什么情况
            if (log.isErrorEnabled()) {
                log.error("normal ticket Id = {} positionRule size >1 ", ticketId);
            }
            return;
        }

        for (Map.Entry<String, Set<String>> entry : positionMap.entrySet()) {
            CacheContext.NormalMapName.Strategy strategy = null;
            // Black lists go to POSITION_BALCK and white lists to POSITION_WHITE; getPositionId
            // only produces these two keys, so strategy is set before use.
            if (entry.getKey().equalsIgnoreCase(BLACK)) {
                strategy = CacheContext.NormalMapName.Strategy.POSITION_BALCK;
            } else if (entry.getKey().equalsIgnoreCase(WHITE)) {
                strategy = CacheContext.NormalMapName.Strategy.POSITION_WHITE;
            }

            for (String positionId : entry.getValue()) {
                if (isOldData) {
                    context.delCache(strategy, CacheMapKeyGenerator.PositionKey.generate(positionId), ticketId);
                } else {
                    if (isAvailableForStatus && !isPause) {
                        // 如果可投并且没有被暂停
                        context.setCache(strategy, CacheMapKeyGenerator.PositionKey.generate(positionId), ticketId);
                    }
                }
            }
        }
    }

    /**
     * 从位置规则中按照key，value进行分类处理，并返回一个map出来,规则为：
     * <p>key:black</p>
     * <p>value:黑名单的位置id</p>
     * <p>key:white</p>
     * <p>value:白名单的位置id</p>
     *
     * @param positionRule 位置规则
     */
    private Map<String, Set<String>> getPositionId(Rule positionRule) {

        if (positionRule == null) {
            return null;
        }

        // The rule's fields are copied into TicketPositionRuleSo, which decides black or white
        // from them and parses the position IDs.
        TicketPositionRuleSo so = new TicketPositionRuleSo();
        so.setId(positionRule.getId());
        so.setTarget(positionRule.getTarget());
        so.setTargetId(positionRule.getTargetId());
        so.setRuleType(positionRule.getRuleType());
        so.setRuleValue(positionRule.getRuleValue());

        boolean isBlack = so.isBlackList();
        Set<String> list = so.getPositions();

        // A rule with no positions is treated like a missing rule, so a normal ticket lands in the
        // unrestricted set; the log text says adx whichever ticket type called.
        if (CollectionUtils.isEmpty(list)) {
            if (log.isErrorEnabled()) {
                log.error("adx ticket unbound positionid");
            }
            return null;
        }
        String key = null;
        if (isBlack) {
            //如果为黑名单,key为黑
            key = BLACK;
        } else {
            //为白名单
            key = WHITE;
        }
        // Example: a white-list rule with positions p1 and p2 gives {white=[p1, p2]}, and the map
        // never holds more than one key.
        Map<String, Set<String>> result = new HashMap<>();
        result.put(key, list);
        return result;
    }
}
