/*
 * Answers a bid request by running the ADX strategy and then the normal strategy on one shared
 * StrategyInvocation, and keeping only the positions that both flows accepted. Results map an
 * "impId:positionId" key to a set of ticket id strings. getCreative rolls one creative per
 * surviving key. buildResponse then turns each creative into a seat bid, using the cached ticket,
 * native assets and monitor URLs. It also records a BidResponseExt per creative id in the caller's
 * extMap. An RTBException that escapes processStrategy makes bidding return null instead of a
 * response.
 */
package com.zennerix.abe.common.bidding;

import com.zennerix.abe.common.bidding.req.Impression;
import com.zennerix.abe.common.bidding.resp.Asset;
import com.zennerix.abe.common.bidding.resp.Bid;
import com.zennerix.abe.common.bidding.resp.ClickMonitor;
import com.zennerix.abe.common.bidding.resp.Image;
import com.zennerix.abe.common.bidding.resp.ImpMonitor;
import com.zennerix.abe.common.bidding.resp.Native;
import com.zennerix.abe.common.bidding.resp.SeatBid;
import com.zennerix.abe.common.bidding.resp.Text;
import com.zennerix.abe.common.caching.AbeCaching;
import com.zennerix.abe.common.constant.AppEntranceAdxPositionTypeEnum;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.abe.common.strategy.StrategyInvocation;
import com.zennerix.abe.common.strategy.impl.AdxStrategy;
import com.zennerix.abe.common.strategy.impl.NormalStrategy;
import com.zennerix.abe.common.utils.AdxCreativeStore;
import com.zennerix.abe.common.utils.UrlUtils;
import com.zennerix.adsprod.facade.media.PositionAdx;
import com.zennerix.adsprod.facade.media.PositionOfRules;
import com.zennerix.adsprod.facade.ticket.TicketKeyGenerator;
import com.zennerix.adsprod.facade.ticket.TicketOfRules;
import com.zennerix.adsprod.facade.ticket.adx.TicketAdxCreative;
import com.zennerix.warcar.xcache.Fetcher;
import com.zennerix.warcar.xcache.Target;
import com.zennerix.warcar.xcache.TargetFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 默认的竞价处理器
 */
public class DefaultBidder implements Bidder {

    private static final Logger log = LoggerFactory.getLogger(DefaultBidder.class);

    /**
     * 正常广告处理策略
     */
    private NormalStrategy normalStrategy;
    /**
     * adx广告处理策略
     */
    private AdxStrategy adxStrategy;

    /**
     * Source of TicketOfRules objects in buildResponse, read by the key described there.
     */
    private AbeCaching abeCaching;

    /**
     * Loads each position's PositionOfRules in getCreative to get its ADX settings.
     */
    private Fetcher fetcher;

    public DefaultBidder(final NormalStrategy normalStrategy,
                         final AdxStrategy adxStrategy,
                         final AbeCaching abeCaching,
                         final Fetcher fetcher) {
        this.normalStrategy = normalStrategy;
        this.adxStrategy = adxStrategy;
        this.abeCaching = abeCaching;
        this.fetcher = fetcher;
    }

    /**
     * 处理竞价
     *
     * @param request        信号
     * @param tagToPositionMap key:tagId vlaue:资源位相关信息
     * @param extMap         组装返回信息回传内容按照DSP可以通过该内容判定创意信息
     * @return BidResponse
     */
    @Override
    public BidResponse bidding(final BidRequest request,
                               final Map<String, String> tagToPositionMap,
                               final Map<String, BidResponseExt> extMap) {
        // Stays null when processStrategy throws RTBException, so callers must handle a null
        // response; other exception types are not caught here.
        BidResponse bidResponse = null;
        try {
            bidResponse = processStrategy(request, tagToPositionMap, extMap);
        } catch (RTBException e) {
            if (log.isDebugEnabled()) {
                log.debug("Bid Fail Reason:{}", e.getMessage());
            }
        }
        return bidResponse;
    }

    /**
     * 通过Adx流程获取到最终应该返回给DSP的结果
     * 正常流程没有结果的资源位从Adx结果中移除，放弃该资源位的竞价
     *
     * @param adxResult    Adx流程执行完毕后最终的结果
     * @param normalResult 正常流程执行完毕后最终的结果
     * @return 最终结果
     */
    private Map<String, Set<String>> getFinalAdxResult(final Map<String, Set<String>> adxResult,
                                                       final Map<String, Set<String>> normalResult) {
        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException; the map changed is the copy made in processStrategy,
        // not the invocation's own result.
        Iterator<Map.Entry<String, Set<String>>> iterator = adxResult.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<String>> entry = iterator.next();
            // A position survives only if the normal flow left it a non-empty set, and the ADX
            // ticket set is kept whole, not intersected: with adx {"1:p1":{5,6}} and normal
            // {"1:p1":{9}} the result is {"1:p1":{5,6}}, while a missing or empty normal entry
            // drops "1:p1".
            if (CollectionUtils.isEmpty(normalResult.get(entry.getKey()))) {
                iterator.remove();
            }
            // Runs after a possible removal, so the log also shows positions just dropped.
            if (log.isDebugEnabled()) {
                log.debug("bidResult----positionId={}, adx={}, normal={}", entry.getKey(),
                        entry.getValue(), normalResult.get(entry.getKey()));
            }
        }
        return adxResult;
    }

    /**
     * 数据处理入口
     *
     * @param bidRequest Rtb请求信号
     * @param tagToPositionMap key:tagId vlaue:资源位相关信息
     * @param extMap 组装返回信息回传内容按照DSP可以通过该内容判定创意信息
     * @return BidResponse
     */
    private BidResponse processStrategy(final BidRequest bidRequest,
                                        final Map<String, String> tagToPositionMap,
                                        final Map<String, BidResponseExt> extMap) {
        // 执行Adx流程的过滤
        StrategyInvocation invocation = new StrategyInvocation();
        // One invocation is shared by both strategies, and each flow's output is read from
        // getLastResult right after that flow runs.
        invocation.setRequest(bidRequest);
        invocation.setTagToPositionMap(tagToPositionMap);

        // adx流程执行
        adxStrategy.filter(invocation);
        // Snapshot of the ADX result is taken before the normal flow runs on the same invocation
        // and sets its own last result.
        Map<String, Set<String>> adxResult = Maps.newHashMap(invocation.getLastResult());

        // 正常流程执行
        normalStrategy.filter(invocation);
        Map<String, Set<String>> normalResult = Maps.newHashMap(invocation.getLastResult());

        // 合并到最终结果
        Map<String, Set<String>> finalResult = this.getFinalAdxResult(adxResult, normalResult);

        // 构建最终结果
        return buildResponse(finalResult, bidRequest, extMap);
    }


    /**
     * 组装返回信息
     *
     * @param result  adx结果集
     * @param request 请求信息
     * @param extMap 回传信息
     * @return BidResponse
     */
    private BidResponse buildResponse(final Map<String, Set<String>> result,
                                      final BidRequest request,
                                      final Map<String, BidResponseExt> extMap) {
        // The request id is always echoed; when nothing survives, the response carries only that
        // id, with no currency and no seat bids.
        BidResponse response = new BidResponse();
        response.setId(request.getId());

        if (CollectionUtils.isEmpty(result)) {
            return response;
        }

        Map<String, TicketAdxCreative> creativeMap = null;
        // getCreative throws when any position lacks ADX settings or a normal ratio, which empties
        // the whole response even if other positions were valid.
        try {
            creativeMap = getCreative(result);
            if (CollectionUtils.isEmpty(creativeMap)) {
                return response;
            }
            if (CollectionUtils.isEmpty(creativeMap.values())) {
                return response;
            }
        } catch (RTBException e) {
            if (log.isDebugEnabled()) {
                log.debug("getCreative error:{}", e.getMessage());
            }
            return response;
        }
        // Currency is set only when at least one creative was rolled.
        response.setCur("CNY");

        List<SeatBid> seatBids = Lists.newArrayList();
        // Each surviving key yields one SeatBid holding exactly one Bid.
        for (Map.Entry<String, TicketAdxCreative> entry : creativeMap.entrySet()) {

            // Cache key is the ticket type name, "$", then the ticket id of the rolled creative.
            // For ticket 123 that is "com.zennerix.adsprod.facade.ticket.TicketOfRules$123".
            TicketOfRules ticket = (TicketOfRules) abeCaching.get(
                    TicketOfRules.class.getTypeName() + "$" + entry.getValue().getAdTicketId());

            TicketAdxCreative creative = entry.getValue();

            SeatBid seatBid = new SeatBid();
            Bid bid = new Bid();

            // Keys must contain a colon: "imp1:p9" gives impId "imp1" and positionId "p9".
            String[] keyArray = entry.getKey().split(":");
            String impId = keyArray[0];
            String positionId = keyArray[1];
            bid.setImp_id(impId);
            // The first impression with a matching id supplies the bid ext; with no match the ext
            // is null.
            Optional<Impression> optional = request.getImps().stream()
                    .filter(impression -> impression.getId().equals(impId)).findFirst();

            bid.setExt(optional.isPresent() ? optional.get().getExt() : null);
            bid.setCreate_id(String.valueOf(entry.getValue().getCreativeId()));
            // Price and source URL come from the cached ticket, not from the creative.
            bid.setPrice(ticket.getPrice());
            bid.setType((int) creative.getPositionType());

            bid.setSource_url(ticket.getUrl());
            // An unknown position type makes getNative throw RTBException, which is not caught in
            // this loop and makes bidding return null for the whole request.
            bid.setA_native(getNative(creative));

            ImpMonitor impMonitor = new ImpMonitor();
            final String tagId = optional.isPresent() ? optional.get().getTag_id() : null;
            // Impression and click monitor URLs are both built by passing the creative's URL
            // together with the request id, imp id, ticket id, position id and creative id to
            // UrlUtils.convertParam.
            impMonitor.setImp_monitor_url(
                    UrlUtils.convertParam(
                            creative.getShowUrl(), request.getId(), impId,
                            String.valueOf(creative.getAdTicketId()), positionId, String.valueOf(creative.getCreativeId())));

            bid.setImp_monitors(Lists.newArrayList(impMonitor));
            ClickMonitor clickMonitor = new ClickMonitor();
            clickMonitor.setClick_monitor_url(UrlUtils.convertParam(
                    creative.getClickUrl(), request.getId(), impId, String.valueOf(creative.getAdTicketId()),
                    positionId, String.valueOf(creative.getCreativeId())));
            bid.setClick_monitors(Lists.newArrayList(clickMonitor));
            seatBid.setBid(Lists.newArrayList(bid));
            seatBids.add(seatBid);

            BidResponseExt bidResponseExt = new BidResponseExt();
            // The ticket id recorded here is read from the cached ticket.
            bidResponseExt.setAdTicketId(ticket.getId());

            bidResponseExt.setCreativeId(creative.getCreativeId());
            bidResponseExt.setPositionId(positionId);

            // Keyed by creative id, so when two positions roll the same creative, the later entry
            // replaces the earlier one.
            extMap.put(String.valueOf(creative.getCreativeId()), bidResponseExt);
        }

        response.setSeat_bid(seatBids);

        return response;
    }


    /**
     * 组装材料返回内容
     *
     * @param creative 创意信息
     * @return Native
     */
    private Native getNative(final TicketAdxCreative creative) {

        // The asset list is attached before it is filled, and text and pic add to it through this
        // reference.
        Native anative = new Native();
        List<Asset> assets = new ArrayList<>();
        anative.setAssets(assets);
        AppEntranceAdxPositionTypeEnum typeEnum = AppEntranceAdxPositionTypeEnum.getByCode(creative.getPositionType());

        switch (typeEnum) {
            case PICTURE:
                pic(assets, creative);
                break;
            // Video positions get a Native with an empty asset list.
            case VIDEO:
                break;
            case TEXT:
                text(assets, creative);
                break;
            case NATIVE:
                // Native positions list text assets first, then image assets.
                text(assets, creative);
                pic(assets, creative);
                break;
            default:
                throw RTBException.build(ServiceErrEnum.ADX_POSITION_TYPE_ERR);
        }

        return anative;
    }

    /**
     * 拼装文字材料
     *
     * @param assets   asset列表
     * @param creative 创意信息
     */
    private void text(final List<Asset> assets, final TicketAdxCreative creative) {
        // The title asset (type 1) is added only for a non-empty title, and it shares the creative
        // id as its asset id with every other asset.
        if (!StringUtils.isEmpty(creative.getCreativeTitle())) {
            Asset asset = new Asset();
            asset.setId(String.valueOf(creative.getCreativeId()));
            asset.setType(1);
            Text text = new Text();
            text.setText(creative.getCreativeTitle());
            asset.setText(text);
            assets.add(asset);
        }
        List<String> cs = creative.getCreativeContentList();
        // Only null is skipped; each content string, even an empty one, becomes a type 2 asset.
        if (!Objects.isNull(cs)) {
            for (String c : cs) {
                Asset asset = new Asset();
                asset.setId(String.valueOf(creative.getCreativeId()));
                asset.setType(2);
                Text text = new Text();
                text.setText(c);
                asset.setText(text);
                assets.add(asset);
            }
        }
    }

    /**
     * 拼装图片材料
     *
     * @param assets   asset列表
     * @param creative 创意信息
     */
    private void pic(final List<Asset> assets, final TicketAdxCreative creative) {
        // An icon and two pictures produce three assets typed 6, 7, 7, in that order.
        if (!StringUtils.isEmpty(creative.getCreativeIcon())) {
            Asset asset = new Asset();
            asset.setId(String.valueOf(creative.getCreativeId()));
            asset.setType(6);
            Image image = new Image();
            image.setUrl(creative.getCreativeIcon());
            asset.setImg(image);
            assets.add(asset);
        }
        List<String> ps = creative.getCreativePictures();
        if (!CollectionUtils.isEmpty(ps)) {
            for (String p : ps) {
                Asset asset = new Asset();
                asset.setId(String.valueOf(creative.getCreativeId()));
                asset.setType(7);
                Image image = new Image();
                image.setUrl(p);
                asset.setImg(image);
                assets.add(asset);
            }
        }
    }

    /**
     * 通过最终符合当前调度条件的数值（key:impId:positionId )  ids
     *
     * @param result 最终符合当前调度条件的数值（key:impId:positionId )  ids
     * @return 组装成创意结果
     */
    private Map<String, TicketAdxCreative> getCreative(final Map<String, Set<String>> result) {
        Map<String, TicketAdxCreative> creativeMap = Maps.newHashMap();
        for (Map.Entry<String, Set<String>> entry : result.entrySet()) {
            // Ticket ids are parsed with BigInteger, so a non-numeric id throws
            // NumberFormatException, which the RTBException handlers do not catch.
            List<BigInteger> ticketIds = entry.getValue().stream().map(BigInteger::new).collect(Collectors.toList());

            String positionId = entry.getKey().split(":")[1];
            // Looks up positionId as a hash field under the media positions key, allowing the
            // native cache.
            Target<PositionOfRules> target = new TargetFactory()
                    .keyGenerator(TicketKeyGenerator.Media.getPositions())
                    .skipNativeCache(false).cls(PositionOfRules.class)
                    .field(positionId).build();
            PositionOfRules positionOfRules = fetcher.hfetch(target);
            PositionAdx positionAdx = positionOfRules.getPositionAdx();

            // Missing ADX settings abort the whole lookup rather than skipping just this position.
            if (Objects.isNull(positionAdx)) {
                throw RTBException.build(ServiceErrEnum.POSITION_ADX_IS_NULL);
            }

            Integer normalRequestsRatio = positionAdx.getNormalRequestsRatio();
            if (normalRequestsRatio == null) {
                throw RTBException.build(ServiceErrEnum.NORMAL_RATIO_IS_NULL);
            }
            // Picks a single creative for the position from its ticket ids, weighted by the
            // position's normal request ratio.
            TicketAdxCreative rolledCreative = AdxCreativeStore.rollCreative(positionId, ticketIds, normalRequestsRatio);
            if (Objects.isNull(rolledCreative)) {
                //创意都没获取到，放弃
                continue;
            }
            // Stored under the original "impId:positionId" key, which buildResponse splits again.
            creativeMap.put(entry.getKey(), rolledCreative);
        }
        return creativeMap;
    }
}
