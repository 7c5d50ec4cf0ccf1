/*
 * Holds the in-memory indexes that the cache handlers build. These are maps from a targeting key
 * to the set of ticket id strings that match it, in an ADX family chosen by AdxMapName.Strategy
 * and a normal family chosen by NormalMapName.Strategy. It also holds per-ticket daily show and
 * click limits, and flat id sets for app, all-position and crowd-package tickets. setCache and
 * delCache write the keyed maps, and getTicketCollections reads them. The flat sets and limit maps
 * are handed out live. Every field is a Guava-created concurrent collection, so null keys and
 * values are rejected.
 */
package com.zennerix.abe.common.caching.handler;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;

/**
 * adx缓存上下文，normal缓存上下文
 */
public class CacheContext {

    /******************************************/
    /******************ADX map***************/
    /*****************************************/
    /**
     * 定向地域缓存
     */
    private final Map<String, Set<String>> cachePosition = Maps.newConcurrentMap();
    /**
     * 时段
     */
    private final Map<String, Set<String>> cacheTimeline = Maps.newConcurrentMap();
    /**
     * 定向系统缓存
     */
    private final Map<String, Set<String>> cacheOs = Maps.newConcurrentMap();
    /**
     * 定向地域
     */
    private final Map<String, Set<String>> cacheRegion = Maps.newConcurrentMap();
    /**
     * Keyed like the other ADX maps and selected by AdxMapName.Strategy.PACKAGE.
     */
    private final Map<String, Set<String>> adxPackageCache = Maps.newConcurrentMap();

    /**
     * appchache
     */
    //other投放券id
    private final Set<String> appCache = Sets.newConcurrentHashSet();


    /**
     * declare ticket daily target show | click
     * key ticketId ; value daily target num
     */
    private final Map<String,Integer> cacheShowNum = Maps.newConcurrentMap();

    /**
     * Per-ticket click limit written by setTicketDailyMaxNum with Daily.CLICK, alongside
     * cacheShowNum for Daily.SHOW. A value of -1 comes from ClickShowDailyHandler when too little
     * scheduled time is left.
     */
    private final Map<String,Integer> cacheClickNum = Maps.newConcurrentMap();


    /******************************************/
    /******************Normal map***************/
    /*****************************************/

    /**
     * 定向地域黑名单缓存
     */
    private final Map<String, Set<String>> blackPositionMap = Maps.newConcurrentMap();

    /**
     * 定向地域白名单缓存
     */
    private final Map<String, Set<String>> whitePositionMap = Maps.newConcurrentMap();

    /**
     * 不限定向地域取
     */
    private final Set<String> allPositionSet = Sets.newConcurrentHashSet();

    /**
     * 时段
     */
    private final Map<String,Set<String>> normalCacheTimeline = Maps.newConcurrentMap();

    /**
     * 地域
     */
    private final Map<String,Set<String>> normalCacheRegion = Maps.newConcurrentMap();

    /**
     * 系统
     */
    private final Map<String,Set<String>> normalCacheOs = Maps.newConcurrentMap();

    /**
     * 人群包
     */
    private final Set<String> crowdPackTicketIds = Sets.newConcurrentHashSet();

    /**
     * 增加该投放券ticket id
     * @see AppHandler
     * @param ticketId
     */
    public void setAppCache(String ticketId){
        // Adding an id that is already present has no further effect.
        appCache.add(ticketId);
    }

    /**
     * 移除投放券ticket id
     * @see AppHandler
     * @param ticketId
     */
    public void delAppCache(String ticketId){
        appCache.remove(ticketId);
    }

    /**
     *
     * @return other投放券id
     */
    public Set<String> getAppCache(){
        // Returns the live set, so callers see later updates and their own changes reach the
        // cache. getTicketCollections, by contrast, returns copies.
        return appCache;
    }

    /*****************
     * ADX Map *
     *****************/
    public static class AdxMapName {
        /**
         * 缓存策略名
         */
        public enum Strategy {
            // 系统缓存
            OS,
            // 地域缓存
            POSITION,
            // 时段缓存
            TIMELINE,
            // 定向地域缓存
            REGION,
            // package
            PACKAGE;
        }

        /**
         * declare ticket daily target num  click | show
         */
        public enum Daily {
            // show
            SHOW,
            // click
            CLICK;
        }
    }

    /**
     * Removes the id's string form from the set under key. An absent or empty set returns early,
     * and a set emptied here stays in the map under its key.
     */
    public void delCache(AdxMapName.Strategy adxMapName, String key, BigInteger ticketId) {
        Map<String, Set<String>> cache = chooseAdxMap(adxMapName);
        Set<String> ticketIds = cache.get(key);

        if (CollectionUtils.isEmpty(ticketIds)) {
            return;
        }

        ticketIds.remove(ticketId.toString());

        // Re-puts the same set instance, which the removal above has already changed in place.
        cache.put(key, ticketIds);
    }

    /**
     * Adds the id under key, starting a new concurrent set when the key is absent or its set is
     * empty, so an empty set is replaced rather than reused.
     */
    public void setCache(AdxMapName.Strategy adxMapName, String key, BigInteger ticketId) {
        Map<String, Set<String>> cache = chooseAdxMap(adxMapName);
        Set<String> ticketIds = cache.get(key);

        if (CollectionUtils.isEmpty(ticketIds)) {
            ticketIds = Sets.newConcurrentHashSet();
        }

        ticketIds.add(ticketId.toString());

        // This put is what stores a newly created set. For an existing set it writes back the same
        // instance.
        cache.put(key, ticketIds);
    }

    public Set<String> getTicketCollections(AdxMapName.Strategy adxMapName, String key) {
        Map<String, Set<String>> cache = chooseAdxMap(adxMapName);

        Set<String> val = cache.get(key);
        // Copies into a plain HashSet so callers can change the result freely. An absent key gives
        // null rather than an empty set.
        return val == null ? null : Sets.newHashSet(val);
    }

    /**
     * A null name fails checkNotNull with NullPointerException. Every current Strategy constant
     * has a case, so the default branch is reached only by constants added later.
     */
    public Map<String, Set<String>> chooseAdxMap(AdxMapName.Strategy mapName) {
        Preconditions.checkNotNull(mapName, "mapname");

        switch (mapName) {
            case OS:
                return cacheOs;

            case TIMELINE:
                return cacheTimeline;

            case POSITION:
                return cachePosition;

            case REGION:
                return cacheRegion;

            case PACKAGE:
                return adxPackageCache;

            default:
                throw new IllegalArgumentException("mapname err");
        }
    }

    /**
     * A null Daily value throws IllegalArgumentException. A ticket with no stored limit gives
     * null.
     */
    public Integer getTicketDailyMaxNum(AdxMapName.Daily adxMapName,String ticketId){
        Map<String,Integer> cache = null;
        if(adxMapName == AdxMapName.Daily.CLICK){
            cache = cacheClickNum;
        }else if(adxMapName == AdxMapName.Daily.SHOW){
            cache = cacheShowNum;
        }else{
            throw new IllegalArgumentException("err map name");
        }

        return cache.get(ticketId);
    }

    public Integer setTicketDailyMaxNum(AdxMapName.Daily adxMapName,String ticketId,Integer num){
        Map<String,Integer> cache = null;
        if(adxMapName == AdxMapName.Daily.CLICK){
            cache = cacheClickNum;
        }else if(adxMapName == AdxMapName.Daily.SHOW){
            cache = cacheShowNum;
        }else{
            throw new IllegalArgumentException("err map name");
        }

        // Returns the previous limit for the ticket, or null if there was none. A null num is
        // rejected by the concurrent map.
        return cache.put(ticketId,num);
    }

    /**
     * Normal Map
     */
    public static class NormalMapName {
        /**
         * POSITION_BALCK and POSITION_WHITE select the black and white position maps, and
         * getBlackTicketIds reads the black one as a whole.
         */
        public enum Strategy {
            //黑地域
            POSITION_BALCK,
            //白地域
            POSITION_WHITE,
            //时段
            TIMELINE,
            //定向地域
            REGION,
            //定向系统
            OS;
        }
    }
    /**
     * Same steps as the ADX delCache, but the map comes from chooseNormalMap.
     */
    public void delCache(NormalMapName.Strategy normalMapName , String key, BigInteger ticketId) {
        Map<String, Set<String>> cache = chooseNormalMap(normalMapName);
        Set<String> ticketIds = cache.get(key);

        if (CollectionUtils.isEmpty(ticketIds)) {
            return;
        }

        ticketIds.remove(ticketId.toString());

        cache.put(key, ticketIds);
    }

    public void setCache(NormalMapName.Strategy normalMapName, String key, BigInteger ticketId) {
        Map<String, Set<String>> cache = chooseNormalMap(normalMapName);
        Set<String> ticketIds = cache.get(key);

        if (CollectionUtils.isEmpty(ticketIds)) {
            ticketIds = Sets.newConcurrentHashSet();
        }

        ticketIds.add(ticketId.toString());

        cache.put(key, ticketIds);
    }
    private Map<String, Set<String>> chooseNormalMap(NormalMapName.Strategy mapName) {
        Preconditions.checkNotNull(mapName, "mapname");

        switch (mapName) {
            case POSITION_BALCK:
                return blackPositionMap;

            case POSITION_WHITE:
                return whitePositionMap;

            case TIMELINE:
                return normalCacheTimeline;

            case REGION:
                return normalCacheRegion;

            case OS:
                return normalCacheOs;

            default:
                throw new IllegalArgumentException("mapname err");
        }
    }
    public Set<String> getTicketCollections(NormalMapName.Strategy normalMapName,String key){
        Map<String,Set<String>> cache = chooseNormalMap(normalMapName);

        Set<String> val = cache.get(key);
        return val == null ? null : Sets.newHashSet(val);
    }
    /**
     * Unions the ids under every black-position key into a new set, so a ticket listed under
     * several keys appears once.
     */
    public Set<String> getBlackTicketIds(){
        Set<String> ticketIds = Sets.newHashSet();
        for(Map.Entry<String,Set<String>> entry : blackPositionMap.entrySet()){
            ticketIds.addAll(entry.getValue());
        }
        return ticketIds;
    }
    public Set<String> getAllPositionSet(){
        return allPositionSet;
    }

    /**
     * String.valueOf turns a null id into the text "null", whereas the toString calls in setCache
     * would throw.
     */
    public void setAllPositionSet(BigInteger ticketId){
        allPositionSet.add(String.valueOf(ticketId));
    }

    public void delAllPositionSet(BigInteger ticketId){
        allPositionSet.remove(String.valueOf(ticketId));
    }

    /**
     * Returns the live map, so reads see each later setTicketDailyMaxNum.
     */
    public Map<String,Integer> getCacheShowNum(){
        return cacheShowNum;
    }

    public Map<String,Integer> getCacheClickNum(){
        return cacheClickNum;
    }

    /**
     * Returned live: CrowdPackHandler adds and removes ids on this set directly.
     */
    public Set<String> getCrowdPackTicketIds() {
        return crowdPackTicketIds;
    }
}
