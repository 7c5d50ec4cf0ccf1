/*
 * Turns Sogou exchange JSON bid requests into the common BidRequest model and turns a common
 * BidResponse back into Sogou's JSON reply. Inbound, `of` parses the bytes into a tree, lets
 * SogouRequestTransfer fill a BidRequest through BidRequestDirector, then rejects requests lacking
 * a device or user id. Outbound, `to` writes one seatbid per seat that keeps at least one bid, and
 * each bid's adm string comes from getAdm. getAdm reads the adnative template held in the bid's
 * ext and fills title, desc and imgs from the bid's native assets, chosen by the bid type. The
 * injected ObjectMapper is shared by every call.
 */
package com.zennerix.abe.plugin.sogou;

import com.zennerix.abe.common.adapter.AbstractJsonAdapter;
import com.zennerix.abe.common.bidding.BaseBidRequestBuilder;
import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.BidRequestDirector;
import com.zennerix.abe.common.bidding.BidResponse;
import com.zennerix.abe.common.bidding.req.Device;
import com.zennerix.abe.common.bidding.resp.Asset;
import com.zennerix.abe.common.bidding.resp.Bid;
import com.zennerix.abe.common.bidding.resp.ClickMonitor;
import com.zennerix.abe.common.bidding.resp.ImpMonitor;
import com.zennerix.abe.common.bidding.resp.Native;
import com.zennerix.abe.common.bidding.resp.SeatBid;
import com.zennerix.abe.common.constant.AppEntranceAdxPositionTypeEnum;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.abe.plugin.sogou.constant.AssetTypeEnum;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class SogouAdapter extends AbstractJsonAdapter {

    private static final Logger log = LoggerFactory.getLogger(SogouAdapter.class);

    private ObjectMapper objectMapper;

    public SogouAdapter(ObjectMapper objectMapper){
        this.objectMapper = objectMapper;
    }

    @Override
    public BidRequest of(byte[] data) {
        JsonNode body = null;
        try {
            // Enabled on the shared injected mapper on every call, so it affects every reader of
            // that mapper; it lets a backslash before any character parse instead of throwing.
            objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
            body = objectMapper.readTree(data);
            if (log.isDebugEnabled()) {
                log.debug("请求体={}", body.toString());
            }
        } catch (IOException e) {
            if(log.isDebugEnabled()){
                log.debug("请求体={}", new String(data));
                log.debug("read body err", e);
            }
            // Any parse failure becomes SYSTEM_ERR; the raw body is only written out when debug
            // logging is on.
            throw RTBException.build(ServiceErrEnum.SYSTEM_ERR);
        }
        // Conversion runs before validation, so the builder's own DEVICE_IS_NULL or IP_IS_NULL can
        // be thrown before check is reached.
        return check(transfer(body));
    }

    @Override
    public byte[] to(BidResponse response) {
        // A null response yields null bytes rather than a JSON body.
        if(Objects.isNull(response)){
            return null;
        }
        ObjectNode json = objectMapper.createObjectNode();
        json.put("id", response.getId());
        List<SeatBid> seatBids = response.getSeat_bid();
        // With seat bids nbr is 0; with none it is -1 and the reply carries only id and nbr.
        boolean hasSeatBids = ! CollectionUtils.isEmpty(seatBids);
        json.put("nbr", hasSeatBids ? 0: -1);
        if(!hasSeatBids){
            return json.toString().getBytes();
        }
        ArrayNode seatbids = objectMapper.createArrayNode();
        for(SeatBid seatBid: seatBids){
            ObjectNode seatBidJson = objectMapper.createObjectNode();
            ArrayNode bidArray = objectMapper.createArrayNode();
            for(Bid bid: seatBid.getBid()){
                ObjectNode bidJson = objectMapper.createObjectNode();
                // Each bid's id repeats the response id, not a per-bid value.
                bidJson.put("id", response.getId());
                bidJson.put("impid", bid.getImp_id());
                // The price is truncated to an int, divided by ten and sent as a string: 125 gives
                // "12.5", and 125.9 also gives "12.5".
                bidJson.put("price", String.valueOf(bid.getPrice().intValue()/10.0));
                String adm = getAdm(bid);
                // A null or empty adm drops only this bid, for example when a required asset is
                // missing.
                if (StringUtils.isEmpty(adm)) {
                    continue;
                }
                bidJson.put("adm", adm);
                bidArray.add(bidJson);
            }
            // Seats whose bids were all dropped are left out of the reply.
            if (bidArray.size() == 0) {
                continue;
            }
            seatBidJson.set("bid", bidArray);
            seatBidJson.put("seat", "");
            seatbids.add(seatBidJson);
        }
        // Reached only when seat bids existed but none produced an adm; nbr is already 0, so this
        // throws instead of sending the -1 reply.
        if (seatbids.size() == 0) {
            throw RTBException.build(ServiceErrEnum.SEATBIDS_IS_EMPTY);
        }
        json.set("seatbid", seatbids);
        return json.toString().getBytes();
    }

    @Override
    public Map<String, String> header() {
        // A new map is built on each call, so callers may change it.
        Map<String, String> header = Maps.newHashMap();
        header.put("Content-Type", "application/json");
        return header;
    }

    /**
     * Builds the adm JSON from the bid's ext template and the bid's links, trackers and native
     * assets. Failures before the type switch (empty or unparsable ext, an adlink without "xid")
     * throw out of `to` and abort the whole reply. RTBExceptions from title, desc or img are
     * caught and return null, which drops only this bid.
     */
    private String getAdm(Bid bid) {
        AppEntranceAdxPositionTypeEnum typeEnum = AppEntranceAdxPositionTypeEnum.getByCode(bid.getType().shortValue());
        ObjectNode adm = objectMapper.createObjectNode();
        JsonNode adnative = null;
        try {
            String ext = bid.getExt();
            if (StringUtils.isEmpty(ext)) {
                if (log.isDebugEnabled()) {
                    log.debug("bid ext error");
                }
                throw RTBException.build(ServiceErrEnum.SYSTEM_ERR);
            }
            adnative = objectMapper.readTree(ext);
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("read adnative ext error", e);
            }
            throw RTBException.build(ServiceErrEnum.SYSTEM_ERR);
        }
        // The template's "ver" is copied as text into the adm.
        adm.put("ver", adnative.get("ver").asText());
        ObjectNode link = objectMapper.createObjectNode();
        String adlink = bid.getSource_url();
        link.put("adlink", adlink);
        // Matches "xid" anywhere in the source URL, not only as a parameter name.
        if (adlink.contains("xid") == false) {
            if (log.isDebugEnabled()) {
                log.debug("adlink (sourceUrl) isn't contains xid");
            }
            throw RTBException.build(ServiceErrEnum.SYSTEM_ERR);
        }
        link.put("deeplink", bid.getDeep_link_url());
        ArrayNode imptrackers = objectMapper.createArrayNode();
        for (ImpMonitor impM : bid.getImp_monitors()) {
            imptrackers.add(impM.getImp_monitor_url());
        }
        link.set("imptrackers", imptrackers);
        ArrayNode clicktrackers = objectMapper.createArrayNode();
        for (ClickMonitor clickMonitor : bid.getClick_monitors()) {
            clicktrackers.add(clickMonitor.getClick_monitor_url());
        }
        link.set("clicktrackers", clicktrackers);
        adm.set("link", link);

        //构建title，desc，imgs
        JsonNode title = null;
        JsonNode desc = null;
        JsonNode imgs = null;
        try {
            // NATIVE fills title, desc and imgs. TEXT fills only title and desc. PICTURE fills
            // only imgs. Any other type leaves adm with just ver and link. Title and desc run
            // before img because img removes text assets from the bid's asset list.
            switch (typeEnum) {
                case NATIVE:
                    title = title(bid, adnative);
                    if (!Objects.isNull(title)) {
                        adm.set("title", title);
                    }
                    desc = desc(bid, adnative);
                    if (!Objects.isNull(desc)) {
                        adm.set("desc", desc);
                    }
                    imgs = img(bid, adnative);
                    if (!Objects.isNull(imgs)) {
                        adm.set("imgs", imgs);
                    }
                    break;
                case TEXT:
                    title = title(bid, adnative);
                    if (!Objects.isNull(title)) {
                        adm.set("title", title);
                    }
                    desc = desc(bid, adnative);
                    if (!Objects.isNull(desc)) {
                        adm.set("desc", desc);
                    }
                    break;
                case PICTURE:
                    imgs = img(bid, adnative);
                    if (!Objects.isNull(imgs)) {
                        adm.set("imgs", imgs);
                    }
                    break;
                default:
                    break;
            }
        } catch (RTBException e) {
            if (log.isDebugEnabled()) {
                log.debug("填充素材失败:{}", e.getMessage());
            }
            // A missing required asset turns into a null adm, so the caller skips this bid.
            return null;
        }
        return adm.toString();
    }

    /**
     * Returns null when the template has no title slot. It takes the first asset of the TEXT type.
     * If that asset is absent, or its text is empty, while the template marks required=1, it
     * throws TITLE_IS_NULL. len is the template's len, or else the text length: "Hello" with no
     * len gives 5.
     */
    private JsonNode title(Bid bid, JsonNode adnative) {
        JsonNode titleReq = adnative.get("title");
        if (Objects.isNull(titleReq)) {
            return null;
        }
        JsonNode requiredJson = titleReq.get("required");
        Integer required = requiredJson == null ? null : requiredJson.asInt();
        Native anative = bid.getA_native();
        Asset asset = anative.getAssets().stream().filter(item -> item.getType().equals(AssetTypeEnum.TEXT.getType())).findFirst().orElse(null);
        if (Objects.isNull(asset)) {
            if (required != null && required == 1) {
                throw RTBException.build(ServiceErrEnum.TITLE_IS_NULL);
            } else {
                return null;
            }
        }
        ObjectNode title = objectMapper.createObjectNode();
        title.put("required", required);
        String titleText = asset.getText().getText();
        if (required != null && required == 1 && StringUtils.isEmpty(titleText)) {
            throw RTBException.build(ServiceErrEnum.TITLE_IS_NULL);
        }
        title.put("value", titleText);
        JsonNode len = titleReq.get("len");
        title.put("len", len == null ? (titleText == null ? 0 : titleText.length()) : len.asInt());
        JsonNode id = titleReq.get("id");
        // Absent template id or required values are written as JSON null.
        title.put("id", id == null ? null : id.asInt());
        return title;
    }

    /**
     * Same rules as title, applied to the template's desc slot, the DESC asset type and
     * DESC_IS_NULL.
     */
    private JsonNode desc(Bid bid, JsonNode adnative) {
        JsonNode descReq = adnative.get("desc");
        if (Objects.isNull(descReq)) {
            return null;
        }
        JsonNode requiredJson = descReq.get("required");
        Integer required = requiredJson == null ? null : requiredJson.asInt();
        Native anative = bid.getA_native();
        Asset asset = anative.getAssets().stream().filter(item -> item.getType().equals(AssetTypeEnum.DESC.getType())).findFirst().orElse(null);
        if (Objects.isNull(asset)) {
            if (required != null && required == 1) {
                throw RTBException.build(ServiceErrEnum.DESC_IS_NULL);
            } else {
                return null;
            }
        }
        ObjectNode desc = objectMapper.createObjectNode();
        desc.put("required", required);
        String descText = asset.getText().getText();
        if (required != null && required == 1 && StringUtils.isEmpty(descText)) {
            throw RTBException.build(ServiceErrEnum.DESC_IS_NULL);
        }
        desc.put("value", descText);
        JsonNode len = descReq.get("len");
        desc.put("len", len == null ? (descText == null ? 0 : descText.length()) : len.asInt());
        JsonNode id = descReq.get("id");
        desc.put("id", id == null ? null : id.asInt());
        return desc;
    }

    /**
     * Fills the template's image slots in order from the bid's icon and large-image assets. Each
     * slot takes the first remaining asset whose type maps from the slot's Sogou type, and that
     * asset is then removed so it fills at most one slot. An unmatched slot throws IMG_IS_NULL if
     * required, or else makes the method return null, dropping every image already matched.
     */
    private JsonNode img(Bid bid, JsonNode adnative) {
        JsonNode imgsReq = adnative.get("imgs");
        if (Objects.isNull(imgsReq)) {
            return null;
        }
        Native anative  = bid.getA_native();

        //只保留图标和大图类素材
        List<Asset> assets = anative.getAssets();
        Iterator<Asset> iterator = assets.iterator();
        while(iterator.hasNext()) {
            Asset asset =  iterator.next();
            if (!asset.getType().equals(AssetTypeEnum.ICON.getType())
                    && !asset.getType().equals(AssetTypeEnum.LARGE_IMG.getType())) {
                iterator.remove();
            }
        }

        // No icon or large-image assets means no imgs at all, even when the template marks a slot
        // required.
        if (CollectionUtils.isEmpty(assets)) {
            return null;
        }
        ArrayNode imgs = objectMapper.createArrayNode();
        for (JsonNode j : imgsReq) {
            ObjectNode img = objectMapper.createObjectNode();
            // type, w and h must be present in each template slot; w and h are echoed back
            // unchanged.
            Integer type = j.get("type").asInt();
            Integer w = j.get("w").asInt();
            Integer h = j.get("h").asInt();
            JsonNode requiredJson = j.get("required");
            Integer required = requiredJson == null ? null : requiredJson.asInt();
            Optional<Asset> optional = assets.stream().filter(item -> item.getType().equals(AssetTypeEnum.getAssetTypeBySougouType(type))).findFirst();
            if (optional.isPresent()) {
                Asset asset = optional.get();
                img.put("type", type);
                img.put("w", w);
                img.put("h", h);
                String urlText = asset.getImg().getUrl();
                img.put("url", urlText);
                JsonNode id = j.get("id");
                img.put("id", id == null ? null : id.asInt());
                img.put("required", required);
                // The slot is filled before this check, but the exception discards the whole imgs
                // result.
                if (required != null && required == 1 && StringUtils.isEmpty(urlText)) {
                    throw RTBException.build(ServiceErrEnum.IMG_IS_NULL);
                }
                imgs.add(img);
                assets.remove(asset);
            } else {
                if (required != null && required == 1) {
                    throw RTBException.build(ServiceErrEnum.IMG_IS_NULL);
                } else {
                    return null;
                }
            }
        }
        return imgs;
    }

    /**
     * The director drives the Sogou-specific builder to produce the common request.
     */
    private BidRequest transfer(JsonNode body){
        BaseBidRequestBuilder builder = new SogouRequestTransfer(body);
        BidRequestDirector director = new BidRequestDirector(builder);
        return director.construct();
    }

    /**
     * The user id is empty when the device sent no IMEI or IDFA field, so such requests are
     * rejected here.
     */
    private BidRequest check(BidRequest request){
        Device device = request.getDevice();
        if(Objects.isNull(device)){
            throw RTBException.build(ServiceErrEnum.DEVICE_IS_NULL);
        }
        if(Objects.isNull(request.getUser())){
            throw RTBException.build(ServiceErrEnum.USER_ID_IS_NULL);
        }
        if(StringUtils.isEmpty(request.getUser().getId())){
            throw RTBException.build(ServiceErrEnum.USER_ID_IS_NULL);
        }
        return request;
    }
}
