/*
 * Keeps the in-memory per-position creative CTR ranking in AdxCreativeStore in step with Redis,
 * and reports bid requests and bid responses to the ads counter service on a background pool. The
 * CTR path reads the per-position material hashes, ranks each position's creatives by click rate,
 * and keeps the best creative per ticket. It then rewrites the combined hash under the
 * position-normal key and reloads the store. synCreativeForRedis first tries that combined hash
 * and rebuilds from the per-position hashes only when it is empty. The reporting path turns each
 * impression or bid into one AdxTicketCountMsgDto and hands it to a DotSimulation task, so the
 * caller does not wait on the counter service.
 */
package com.zennerix.abe.servicelogic.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.BidResponse;
import com.zennerix.abe.common.bidding.BidResponseExt;
import com.zennerix.abe.common.bidding.req.App;
import com.zennerix.abe.common.bidding.req.Device;
import com.zennerix.abe.common.bidding.req.Geo;
import com.zennerix.abe.common.bidding.req.Impression;
import com.zennerix.abe.common.bidding.req.User;
import com.zennerix.abe.common.bidding.resp.Bid;
import com.zennerix.abe.common.bidding.resp.SeatBid;
import com.zennerix.abe.common.utils.AdxCreativeStore;
import com.zennerix.abe.servicelogic.integration.AdscounterServiceIntegration;
import com.zennerix.abe.servicelogic.service.AdxTicketService;
import com.zennerix.adscounter.facade.Mt;
import com.zennerix.adscounter.facade.model.AdxTicketCountMsgDto;
import com.zennerix.adscounter.facade.model.NoStatisticsException;
import com.zennerix.adsprod.facade.ticket.TicketKeyGenerator;
import com.zennerix.adsprod.facade.ticket.adx.TicketCreativeCtr;
import com.zennerix.adsprod.facade.ticket.adx.TicketPositionCtr;
import com.zennerix.warcar.cache.Fetcher;
import com.zennerix.warcar.utils.JsonHelper;
import com.zennerix.warcar.utils.KeyBuilder;
import com.zennerix.warcar.utils.NamedThreadFactory;
import com.zennerix.warcar.xcache.TargetFactory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

@Service
public class AdxTicketServiceImpl implements AdxTicketService {

    private static final Logger log = LoggerFactory.getLogger(AdxTicketServiceImpl.class);

    /**
     * Ten fixed worker threads over an unbounded queue: submissions are not blocked or rejected,
     * so under sustained load pending report tasks pile up in the queue.
     */
    private final ThreadPoolExecutor dotThreadPool = new ThreadPoolExecutor(
            10,
            10,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            new NamedThreadFactory("dot"));

    /**
     * Glob pattern passed to Redis KEYS to find the per-position material hashes.
     */
    private static final String LIKE_KEY = KeyBuilder.build("ADX", "POSITION", "MATERIAL", "2H", "*");

    /**
     * Regex applied to each key returned for LIKE_KEY; group 1 captures the trailing run of
     * characters containing no colon, and that text is used as the position id.
     */
    private static final String REG_KEY = KeyBuilder.build("ADX", "POSITION", "MATERIAL", "2H", "(((?!:).)*)$");

    /**
     * Jedis-backed fetcher; its raw client is cast to JedisPool for the pipelined KEYS, HGETALL,
     * DEL and HSET work below.
     */
    @Autowired
    @Qualifier("jedisFetcher")
    private Fetcher fetcher;

    /**
     * Cache fetcher used only to read the ADX tag-to-position hash in dotBidRequest.
     */
    @Autowired
    private com.zennerix.warcar.xcache.Fetcher xfetcher;

    /**
     * Counter service client handed to every DotSimulation task.
     */
    @Autowired
    private AdscounterServiceIntegration asi;

    /**
     * Rebuilds the ranking from the per-position hashes. When no position is found it logs and
     * returns without touching the combined hash or the store, so the previously loaded ranking
     * stays in effect.
     */
    @Override
    public void synCreativeForBigData() {
        Map<String, List<TicketCreativeCtr>> normalListMap = new HashMap<>();
        Set<BigInteger> normalIdList = new HashSet<>();

        // The cast assumes the jedisFetcher bean exposes a JedisPool; each helper below borrows
        // and returns its own connection.
        JedisPool jedisPool = (JedisPool) fetcher.getClientOriginal();
        List<TicketPositionCtr> ticketPositionCtrs = getTicketPositionCtrList(jedisPool);
        if (ticketPositionCtrs.size() < 1) {
            log.warn("Creative Material CTR Information Not Finding Big Data");
            return;
        }
        // Order matters: the fill step sorts and dedupes in place, then the deduped map is written
        // to Redis before the store is reloaded from the same map and id set.
        fillTicketCreativeCtrMap(normalListMap, normalIdList, ticketPositionCtrs);
        pushTicketCreativeCtrMap(jedisPool, normalListMap);
        AdxCreativeStore.reloadCreativeCtr(normalListMap, normalIdList);
    }

    /**
     * Returns one TicketPositionCtr per position found, each holding every creative from that
     * position's hash. The connection is held only for the pipelined reads; parsing happens after
     * it is closed, which works because syncAndReturnAll has already filled each Response.
     */
    private List<TicketPositionCtr> getTicketPositionCtrList(JedisPool jedisPool) {
        Jedis jedis = null;
        Map<String, Response<Map<String, String>>> mapRSMap = new HashMap<>();
        Matcher m = null;
        try {
            jedis = jedisPool.getResource();
            // get the position id keys
            Set<String> redisKeys = jedis.keys(LIKE_KEY);

            // get the position creative material map from redis
            Pipeline pipeline = jedis.pipelined();
            for (String redisKey : redisKeys) {
                // Keys that do not match REG_KEY are skipped; if two keys yield the same position,
                // the later HGETALL response replaces the earlier one in mapRSMap.
                m = Pattern.compile(REG_KEY).matcher(redisKey);
                if (Boolean.FALSE.equals(m.find())) {
                    continue;
                }
                String position = m.group(1);
                mapRSMap.put(position, pipeline.hgetAll(redisKey));
            }
            // All queued HGETALLs run in one round trip; calling Response.get() before this sync
            // would throw.
            pipeline.syncAndReturnAll();
        } finally {
            if (null != jedis) {
                jedis.close();
            }
        }
        List<TicketPositionCtr> ticketPositionCtrs = new ArrayList<>();
        TicketPositionCtr ticketPositionCtr = null;
        TicketCreativeCtr ticketCreativeCtr = null;
        Set<String> positionSet = mapRSMap.keySet();
        for (String position : positionSet) {
            ticketPositionCtr = new TicketPositionCtr();
            ticketPositionCtrs.add(ticketPositionCtr);
            ticketPositionCtr.setPosition(position);
            List<TicketCreativeCtr> ticketCreativeCtrs = new ArrayList<>();
            ticketPositionCtr.setTicketCreativeCtrs(ticketCreativeCtrs);

            Map<String, String> map = mapRSMap.get(position).get();
            Set<String> creativeIdSet = map.keySet();
            for (String creativeId : creativeIdSet) {
                // Each hash field name must be a decimal creative id and each value a JSON object
                // with numeric ticketId and iconClickRate; a non-numeric id or a missing key
                // throws and aborts the whole sync.
                BigInteger id = new BigInteger(creativeId);
                String value = map.get(creativeId);
                Map<String, Object> info = JsonHelper.convert(value, HashMap.class);
                Object adTicketId = info.get("ticketId");
                Object ctr = info.get("iconClickRate");
                ticketCreativeCtr = new TicketCreativeCtr();
                ticketCreativeCtr.setCreativeId(id);
                ticketCreativeCtr.setTicketId(new BigInteger(adTicketId.toString()));
                ticketCreativeCtr.setCtr(Double.valueOf(ctr.toString()));
                ticketCreativeCtrs.add(ticketCreativeCtr);
            }
        }
        return ticketPositionCtrs;
    }

    /**
     * For each position, sorts its creatives by CTR descending and keeps the first creative seen
     * for each ticketId, so each ticket contributes only its highest-CTR creative. Kept creatives
     * are removed from the position's own list, leaving only the dropped duplicates there. Their
     * ids go into normalIdList, shared across all positions. Positions with no creatives get no
     * entry in normalListMap.
     */
    private void fillTicketCreativeCtrMap(Map<String, List<TicketCreativeCtr>> normalListMap, Set<BigInteger> normalIdList, List<TicketPositionCtr> ticketPositionCtrs) {
        ticketPositionCtrs.forEach(positionCtr -> {
            String position = positionCtr.getPosition();
            List<TicketCreativeCtr> creativeList = positionCtr.getTicketCreativeCtrs();
            if (CollectionUtils.isEmpty(creativeList)) {
                return;
            }
            // 降序排列，同一个 position 下每一个 creative 信息
            creativeList.sort((o1, o2) -> {
                // Creatives with a null CTR, and null elements, sort after the others; e.g. CTRs
                // 0.2, 0.5, null order as 0.5, 0.2, null.
                if (o1 == null || o1.getCtr() == null)
                    return 1;
                if (o2 == null || o2.getCtr() == null)
                    return -1;
                return o2.getCtr().compareTo(o1.getCtr());
            });

            // 取出不重复 ticketId 对应的 creative 信息
            Set<BigInteger> ticketIdList = new HashSet<>();
            List<TicketCreativeCtr> normalList = new ArrayList<>();
            Iterator<TicketCreativeCtr> creativeIterator = creativeList.iterator();
            // Example: A(ticket 1, 0.3), B(ticket 1, 0.5), C(ticket 2, 0.1) sort to B, A, C; B and
            // C are kept, and A is skipped as a second creative of ticket 1.
            while (creativeIterator.hasNext()) {
                TicketCreativeCtr info = creativeIterator.next();
                if (ticketIdList.contains(info.getTicketId())) {
                    continue;
                }
                ticketIdList.add(info.getTicketId());
                normalList.add(info);
                normalIdList.add(info.getCreativeId());
                // Removing through the iterator is what lets the list shrink during this loop
                // without a ConcurrentModificationException.
                creativeIterator.remove();
            }
            normalListMap.put(position, normalList);
        });
    }

    /**
     * Replaces the combined position-normal hash with one field per position whose value is the
     * JSON of that position's kept creatives.
     */
    private void pushTicketCreativeCtrMap(JedisPool jedisPool, Map<String, List<TicketCreativeCtr>> normalListMap) {
        Set<String> positionSet = null;
        String normalKey = TicketKeyGenerator.Adx.getPositionNormal().generateKey();
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            // get the position id keys
            jedis.keys(LIKE_KEY);

            // write the creative list of each position to redis
            Pipeline pipeline = jedis.pipelined();
            // Deleting first, in the same pipeline, means positions absent from normalListMap
            // disappear from the hash instead of keeping stale lists.
            pipeline.del(normalKey);
            positionSet = normalListMap.keySet();
            for (String position : positionSet) {
                List<TicketCreativeCtr> list = normalListMap.get(position);
                pipeline.hset(normalKey, position, JsonHelper.convert(list));
            }
            pipeline.syncAndReturnAll();
        } finally {
            if (null != jedis) {
                jedis.close();
            }
        }
    }

    /**
     * Loads the ranking from the combined hash written by pushTicketCreativeCtrMap; when that hash
     * is missing or empty it falls back to the full rebuild, which also rewrites the hash.
     */
    @Override
    public void synCreativeForRedis() {
        Map<String, List<TicketCreativeCtr>> normalListMap = new HashMap<>();
        Set<BigInteger> normalIdList = new HashSet<>();

        JedisPool jedisPool = (JedisPool) fetcher.getClientOriginal();

        // 从已经统计的redis缓存，获取 creative 信息
        getTicketCreativeCtrMap(jedisPool, normalListMap, normalIdList);
        if (MapUtils.isEmpty(normalListMap)) {
            // 从大数据，获取 creative 信息
            synCreativeForBigData();
        } else {
            AdxCreativeStore.reloadCreativeCtr(normalListMap, normalIdList);
        }
    }

    /**
     * Reads the combined hash in one pipelined HGETALL and parses each field back into the lists
     * pushTicketCreativeCtrMap wrote, collecting every creative id into normalIdList. Blank values
     * are skipped. A value that parses to null still gets a null entry in normalListMap, which
     * counts toward the non-empty check in synCreativeForRedis.
     */
    private void getTicketCreativeCtrMap(JedisPool jedisPool, Map<String, List<TicketCreativeCtr>> normalListMap, Set<BigInteger> normalIdList) {
        Set<String> positionSet = null;
        String normalKey = TicketKeyGenerator.Adx.getPositionNormal().generateKey();
        Jedis jedis = null;
        Response<Map<String, String>> normalRS = null;
        try {
            jedis = jedisPool.getResource();
            // get the position creative material map from redis
            Pipeline pipeline = jedis.pipelined();
            normalRS = pipeline.hgetAll(normalKey);
            pipeline.syncAndReturnAll();
        } finally {
            if (null != jedis) {
                jedis.close();
            }
        }
        // Valid after the connection is closed because the pipeline was already synced.
        Map<String, String> map = normalRS.get();
        positionSet = map.keySet();
        for (String position : positionSet) {
            String json = map.get(position);
            if (StringUtils.isBlank(json)) {
                continue;
            }
            List<TicketCreativeCtr> list = JSON.parseObject(json, new TypeReference<List<TicketCreativeCtr>>() {
            });
            if (null != list) {
                list.forEach(info -> normalIdList.add(info.getCreativeId()));
            }
            normalListMap.put(position, list);
        }
    }

    /**
     * Reports one Mt._100 message per impression. Nothing is reported when the request has no
     * impressions or when the ADX tag-to-position hash comes back null.
     */
    @Override
    public void dotBidRequest(BidRequest request) {
        List<Impression> imps = request.getImps();
        if (CollectionUtils.isEmpty(imps)) {
            return;
        }
        Map<String, String> adxTagToPositionMap = xfetcher.hfetchall(
                new TargetFactory()
                        .keyGenerator(TicketKeyGenerator.Media.getAdxPositionIds())
                        .skipNativeCache(false)
                        .cls(String.class).build());
        if (null == adxTagToPositionMap) {
            return;
        }
        App app = request.getApp();
        Device device = request.getDevice();
        User user = request.getUser();
        Geo geo = device == null ? null : device.getGeo();
        // One timestamp is shared by every message from this request.
        long times = System.currentTimeMillis();
        for (Impression imp : imps) {
            AdxTicketCountMsgDto dto = new AdxTicketCountMsgDto();
            dto.setBidid(request.getId());
            // Request messages carry null ad id and creative id.
            dto.setAdid(null);
            // Lookup key is the ADX code, an underscore and the impression tag id, e.g. code 3 and
            // tag abc look up 3_abc; when unmapped, the raw tag id is reported as the tag.
            String positionId = adxTagToPositionMap.get(request.getAdx().getCode() + "_" + imp.getTag_id());
            dto.setTagid(positionId == null ? imp.getTag_id() : positionId);
            dto.setCreateid(null);
            // Device, user, geo and app fields are copied only when that part of the request is
            // present.
            if (null != device) {
                dto.setIp(device.getIp());
                dto.setOs(device.getOs());
                dto.setUa(device.getUa());
                dto.setImei(device.getImei());
                dto.setIdfa(device.getIdfa());
                dto.setNettype(toStr(device.getConnection_type()));
                dto.setDevm(toStr(device.getDevice_type()));
            }
            dto.setTime(times);
            if (null != user) {
                dto.setUid(user.getId());
                dto.setGender(toStr(user.getGender()));
                dto.setYob(toStr(user.getYob()));
                dto.setUlab(user.getKeywords());
            }
            if (null != geo) {
                dto.setLon(toStr(geo.getLon()));
                dto.setLat(toStr(geo.getLat()));
                dto.setGtype(toStr(geo.getGeo_type()));
            }
            if (null != app) {
                dto.setAppid(app.getId());
                dto.setAppname(app.getName());
                dto.setAppbun(app.getBundle());
                dto.setAppcat(app.getCat());
            }
            // The returned Future is discarded, so the response and any exception other than the
            // NoStatisticsException handled in DotSimulation are not observed here.
            dotThreadPool.submit(new DotSimulation(asi, dto, Mt._100));
        }
    }

    /**
     * Reports one Mt._101 message per bid across all seat bids; seat bids with no bids are
     * skipped.
     */
    @Override
    public void dotBidResponse(BidRequest request, BidResponse response, Map<String, BidResponseExt> extMap) {
        if (null == response || CollectionUtils.isEmpty(response.getSeat_bid())) {
            return;
        }
        App app = request.getApp();
        Device device = request.getDevice();
        User user = request.getUser();
        Geo geo = device == null ? null : device.getGeo();
        List<SeatBid> seatBids = response.getSeat_bid();
        long times = System.currentTimeMillis();
        for (SeatBid seatBid : seatBids) {
            List<Bid> bids = seatBid.getBid();
            if (CollectionUtils.isEmpty(bids)) {
                continue;
            }
            for (Bid bid : bids) {
                AdxTicketCountMsgDto dto = new AdxTicketCountMsgDto();
                dto.setBidid(response.getId());
                // extMap is keyed by creative id; when a bid has no entry, the ad id and tag id
                // stay unset.
                BidResponseExt ext = extMap.get(bid.getCreate_id());
                if (null != ext) {
                    dto.setAdid(ext.getAdTicketId().longValue());
                    dto.setTagid(ext.getPositionId());
                }
                dto.setCreateid(bid.getCreate_id());
                if (null != device) {
                    dto.setIp(device.getIp());
                    dto.setOs(device.getOs());
                    dto.setUa(device.getUa());
                    dto.setImei(device.getImei());
                    dto.setIdfa(device.getIdfa());
                    dto.setNettype(toStr(device.getConnection_type()));
                    dto.setDevm(toStr(device.getDevice_type()));
                }
                if (null != bid.getPrice()) {
                    // Both intValue and the integer division truncate: a price of 1234.9 is
                    // reported as 123, and anything below 10 as 0.
                    dto.setPrice(bid.getPrice().intValue() / 10);
                }
                dto.setTime(times);
                if (null != user) {
                    dto.setUid(user.getId());
                    dto.setGender(toStr(user.getGender()));
                    dto.setYob(toStr(user.getYob()));
                    dto.setUlab(user.getKeywords());
                }
                if (null != geo) {
                    dto.setLon(toStr(geo.getLon()));
                    dto.setLat(toStr(geo.getLat()));
                    dto.setGtype(toStr(geo.getGeo_type()));
                }
                if (null != app) {
                    dto.setAppid(app.getId());
                    dto.setAppname(app.getName());
                    dto.setAppbun(app.getBundle());
                    dto.setAppcat(app.getCat());
                }
                dto.setAsseturl(bid.getSource_url());
                dotThreadPool.submit(new DotSimulation(asi, dto, Mt._101));
            }
        }
    }

    /**
     * Keeps null as null instead of the string "null", so absent numeric fields stay unset in the
     * message.
     */
    private String toStr(Number number) {
        if (number == null) {
            return null;
        }
        return number.toString();
    }

    /**
     * Task run on dotThreadPool; each instance gets a DTO built for it alone, so setting the
     * message type inside call() touches no state shared with other tasks.
     */
    static class DotSimulation implements Callable<com.zennerix.adscounter.facade.model.Response> {
        private final AdscounterServiceIntegration asi;
        private final AdxTicketCountMsgDto dto;
        private final Mt mt;

        public DotSimulation(AdscounterServiceIntegration asi, AdxTicketCountMsgDto dto, Mt mt) {
            this.asi = asi;
            this.dto = dto;
            this.mt = mt;
        }

        @Override
        public com.zennerix.adscounter.facade.model.Response call() {
            try {
                // The type code is written here, on the worker thread, just before sending.
                dto.setMt(mt.getOriginal());
                return this.asi.saveAdxCountMsg(dto);
            } catch (NoStatisticsException e) {
                return null;
            }
        }
    }
}
