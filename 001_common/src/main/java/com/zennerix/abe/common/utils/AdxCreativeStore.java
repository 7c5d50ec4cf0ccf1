/*
 * Keeps, in static maps shared by every caller, two pools of ad-exchange creatives per position.
 * The normal pool is a per-position CTR list that reloadCreativeCtr replaces wholesale. The test
 * pool holds status-4 creatives that setCreative maintains incrementally, and setCreative also
 * indexes every active creative by id. rollCreative chooses a pool by a traffic percentage. A
 * normal lookup resolves CTR entries through the id index, so a CTR entry only yields a creative
 * once setCreative has loaded that id.
 */
package com.zennerix.abe.common.utils;

import com.zennerix.adsprod.facade.ticket.adx.TicketAdxCreative;
import com.zennerix.adsprod.facade.ticket.adx.TicketCreativeCtr;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class AdxCreativeStore {
    private static final Logger log = LoggerFactory.getLogger(AdxCreativeStore.class);

    /**
     * 正常创意ctr 存储
     */
    public static Map<String, List<TicketCreativeCtr>> NORMAL_LIST_MAP = new HashedMap();
    /**
     * Ids of normal-traffic creatives. getTestCreative uses it to keep these out of the test pool.
     */
    private static Set<BigInteger> NORMAL_ID_LIST = new HashSet<>();

    /**
     * adx测试流量创意
     */
    public static Map<String, Set<TicketAdxCreative>> ACTIVATE_LIST_MAP = new ConcurrentHashMap<>();
    /**
     * Every creative passed as new to setCreative, keyed by creative id and whatever its status.
     * getNormalCreative looks creatives up here.
     */
    private static Map<BigInteger, TicketAdxCreative> ACTIVATE_MAP = new ConcurrentHashMap<>();

    /**
     * 生效中的adx创意(测试)
     *
     * @param oldCreatives 发生变更的旧的AdxCreative数据
     * @param newCreatives 新的AdxCreative数据
     */
    public static void setCreative(List<TicketAdxCreative> oldCreatives, List<TicketAdxCreative> newCreatives) {
        // 清理旧的creative_id
        if (Boolean.FALSE.booleanValue() == CollectionUtils.isEmpty(oldCreatives)) {
            for (TicketAdxCreative creative : oldCreatives) {
                // Old entries are cleared before new ones are added. A creative present in both
                // lists therefore ends with its new data, and it leaves the test set if its status
                // is no longer 4.
                ACTIVATE_MAP.remove(creative.getCreativeId());
                //adx测试流量创意清除
                Set<TicketAdxCreative> list = ACTIVATE_LIST_MAP.get(creative.getPositionId());
                if (CollectionUtils.isEmpty(list)) {
                    continue;
                }
                // Matched by creative id, so the stale object is removed even if it differs from
                // the one passed in.
                list.removeIf(info -> creative.getCreativeId().equals(info.getCreativeId()));
            }
        }

        // 新建立对应的creative_id存储
        if (Boolean.FALSE.booleanValue() == CollectionUtils.isEmpty(newCreatives)) {
            for (TicketAdxCreative creative : newCreatives) {
                // Indexed before the status check, so creatives of any status can still be served
                // as normal traffic.
                ACTIVATE_MAP.put(creative.getCreativeId(), creative);
                // 只有状态为4的创意进入测试流量列表
                if (4 != creative.getStatus()) {
                    continue;
                }
                //adx测试流量创意加载
                Set<TicketAdxCreative> list = ACTIVATE_LIST_MAP.get(creative.getPositionId());
                // The per-position set is created on first use as a concurrent key set.
                if (null == list) {
                    list = ConcurrentHashMap.newKeySet();
                    ACTIVATE_LIST_MAP.put(creative.getPositionId(), list);
                }
                list.add(creative);
            }
        }
    }

    /**
     * 分位置重新加载正常创意ctr数据，及创意id列表
     *
     * @param normalListMap
     * @param normalIdList
     */
    public static void reloadCreativeCtr(Map<String, List<TicketCreativeCtr>> normalListMap, Set<BigInteger> normalIdList) {
        // The references are swapped before the previous objects are emptied, so a roll never
        // finds the live map or set empty. The new map and set are stored as passed.
        Map<String, List<TicketCreativeCtr>> oldListMap = NORMAL_LIST_MAP;
        Set<BigInteger> oldIdList = NORMAL_ID_LIST;
        NORMAL_LIST_MAP = normalListMap;
        NORMAL_ID_LIST = normalIdList;
        oldListMap.clear();
        oldIdList.clear();
    }

    /**
     * 根据position获取创意
     * 如果未找到正常创意，则输出测试创意
     *
     * @param position   广告位id
     * @param ticketIds  广告主ticketIds
     * @param percentage 流量比例
     * @return
     */
    public static TicketAdxCreative rollCreative(String position, List<BigInteger> ticketIds, Integer percentage) {
        if (log.isDebugEnabled()) {
            log.debug("[AdxCreativeStore] position={},percentage={}.", position, percentage);
        }

        TicketAdxCreative resp = null;
        boolean is_normal = Boolean.FALSE;
        // A null, zero or negative percentage sends all traffic to the test pool.
        if (null != percentage && percentage > 0) {
            // 100 or more always takes the normal pool.
            if (percentage >= 100) {
                is_normal = Boolean.TRUE;
                resp = getNormalCreative(position, ticketIds);
            } else {
                // random a number between 1 and 100
                int roll = RandomUtils.nextInt(100) + 1;
                if (log.isDebugEnabled()) {
                    log.debug("[AdxCreativeStore] random roll={}.", roll);
                }
                if (roll > percentage) {
                    resp = getTestCreative(position, ticketIds);
                } else {
                    is_normal = Boolean.TRUE;
                    resp = getNormalCreative(position, ticketIds);
                }
            }
        } else {
            resp = getTestCreative(position, ticketIds);
        }

        // The test pool is a fallback only when the normal pool was chosen and found nothing. A
        // test lookup that found nothing is not retried with normal.
        if (null == resp && Boolean.FALSE.booleanValue() != is_normal) {
            if (log.isDebugEnabled()) {
                log.debug("[AdxCreativeStore] no normal, export test assets.");
            }
            //如果没找到正常资产，则输出测试资产
            resp = getTestCreative(position, ticketIds);
        } else {
            if (log.isDebugEnabled()) {
                if (Boolean.FALSE.booleanValue() == is_normal) {
                    if (log.isDebugEnabled()) {
                        log.debug("[AdxCreativeStore] export test assets.");
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("[AdxCreativeStore] export normal assets.");
                    }
                }
            }
        }

        if (log.isDebugEnabled()) {
            if (null != resp) {
                if (log.isDebugEnabled()) {
                    log.debug("[AdxCreativeStore] creativeId={}.", resp.getCreativeId());
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("[AdxCreativeStore] assets is empty.");
                }
            }
        }
        // Null when neither pool had a creative matching the position and the advertiser tickets.
        return resp;
    }

    /**
     * 获取正常流量创意
     *
     * @param position
     * @param ticketIds
     * @return
     */
    private static TicketAdxCreative getNormalCreative(String position, List<BigInteger> ticketIds) {
        List<TicketCreativeCtr> normalList = NORMAL_LIST_MAP.get(position);
        if (CollectionUtils.isEmpty(normalList)) {
            return null;
        }

        // The filter keeps list order, so the first matching CTR entry in the stored list wins.
        List<TicketCreativeCtr> respList = normalList.stream().filter(info -> ticketIds.contains(info.getTicketId())).collect(Collectors.toList());

        TicketAdxCreative resp = null;
        TicketCreativeCtr creativeCtr = null;
        for (int i = 0; i < respList.size(); i++) {
            creativeCtr = respList.get(i);

            // CTR entries whose creative is not in the active index are skipped, and the loop
            // stops at the first one found.
            resp = ACTIVATE_MAP.get(creativeCtr.getCreativeId());

            if (null == resp) {
                continue;
            } else {
                break;
            }
        }
        return resp;
    }

    /**
     * 随机获取测试流量创意
     *
     * @param position
     * @param ticketIds
     * @return
     */
    private static TicketAdxCreative getTestCreative(String position, List<BigInteger> ticketIds) {
        // Only status-4 creatives registered by setCreative for this position are candidates.
        Set<TicketAdxCreative> activateList = ACTIVATE_LIST_MAP.get(position);
        if (CollectionUtils.isEmpty(activateList)) {
            return null;
        }

        List<TicketAdxCreative> respList = activateList.stream()
                .filter(info ->
                        (Boolean.FALSE.booleanValue() == NORMAL_ID_LIST.contains(info.getCreativeId())//不是正常流量创意
                                && ticketIds.contains(info.getAdTicketId())))//是广告主的ticket
                .collect(Collectors.toList());

        if (respList.size() < 1) {
            return null;
        }

        // A single candidate is returned directly. Otherwise one is chosen uniformly at random
        // from the filtered list.
        if (respList.size() == 1) {
            return respList.get(0);
        }

        // get random creative
        return respList.get(RandomUtils.nextInt(respList.size()));
    }

}
