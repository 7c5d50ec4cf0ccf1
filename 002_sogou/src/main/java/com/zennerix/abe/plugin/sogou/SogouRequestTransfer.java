/*
 * Fills the common BidRequest from a parsed Sogou request tree; each build method reads one part
 * of `body` and writes into the inherited bidRequest. buildAll calls them in a fixed order.
 * Impressions are kept only when their adnative string parses and does not ask for download, and
 * that string is stored as the impression ext for the response side. buildDevice requires an IP
 * and derives the user id from device identifiers.
 */
package com.zennerix.abe.plugin.sogou;

import com.zennerix.abe.common.bidding.BaseBidRequestBuilder;
import com.zennerix.abe.common.bidding.req.Device;
import com.zennerix.abe.common.bidding.req.Impression;
import com.zennerix.abe.common.bidding.req.User;
import com.zennerix.abe.common.constant.RequestParamConstant;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.abe.common.utils.MessageDigestUtils;
import com.zennerix.abe.plugin.sogou.constant.SogouImpInstlEnum;
import com.zennerix.adsprod.facade.media.PositionAdxChannelEnum;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SogouRequestTransfer extends BaseBidRequestBuilder {

    private static final Logger log = LoggerFactory.getLogger(SogouRequestTransfer.class);

    private JsonNode body;

    public SogouRequestTransfer(JsonNode body){
        this.body = body;
    }

    @Override
    public void buildAdx() {
        bidRequest.setAdx(PositionAdxChannelEnum.SOGOU);
    }

    @Override
    public void buildId() {
        bidRequest.setId(body.get("id").asText());
    }

    @Override
    public void buildImps() {
        List<Impression> imps = new ArrayList<>();
        JsonNode impArray = body.get("imps");
        for (JsonNode imp : impArray) {
            Impression impression = new Impression();
            impression.setId(imp.get("id").asText());
            impression.setTag_id(imp.get("tagId").asText());
            int instl = imp.get("instl").asInt();
            // instl is mapped to the common impression type through SogouImpInstlEnum.
            impression.setType(SogouImpInstlEnum.getImpressionType(instl).getType());
            impression.setBid_floor(imp.get("bidfloor").asInt());
            JsonNode adnative = imp.get("adnative");
            // Impressions without adnative are left out of the request.
            if (Objects.isNull(adnative)) {
                continue;
            }
            // adnative arrives as a JSON string nested in the body, so its text is parsed a second
            // time with a fresh mapper.
            String adnativeText = adnative.asText();
            try {
                JsonNode adJson = new ObjectMapper().readTree(adnativeText);
                JsonNode downloadJson = adJson.get("download");
                int download = downloadJson == null ? 0 : downloadJson.asInt();
                // Missing download counts as 0; download=1 impressions are dropped.
                if (download == 1) {
                    continue;
                }
            } catch (IOException e) {
                if(log.isDebugEnabled()){
                    log.debug("get adnative json error", e);
                }
                continue;
            }
            // The raw adnative text is kept so the response side can read the slot template.
            impression.setExt(adnativeText);
            imps.add(impression);
        }
        bidRequest.setImps(imps);
    }

    @Override
    public void buildBiddingType() {
        // A non-numeric "at" value falls back to first-price bidding.
        bidRequest.setBidding_type(body.get("at").asInt(RequestParamConstant.BiddingType.FIRST_PRICE));

    }

    @Override
    public void buildAt() {
        bidRequest.setAt(RequestParamConstant.At.BID);
    }

    @Override
    public void buildTest() {
        // A non-numeric "test" value falls back to the non-test constant.
        bidRequest.setTest(body.get("test").asInt(RequestParamConstant.Test.NO));
    }

    @Override
    public void buildtMax() {
        bidRequest.setT_max(body.get("tmax").asInt());
    }

    @Override
    public void buildDevice() {
        if(body.has("device")){
            JsonNode deviceJson = body.get("device");

            Device device = new Device();
            device.setUa(deviceJson.has("ua") ? deviceJson.get("ua").asText() : null);
            device.setIp(deviceJson.has("ip") ? deviceJson.get("ip").asText() : null);

            // isBlank also rejects an IP made only of whitespace.
            if(StringUtils.isBlank(device.getIp())){
                throw RTBException.build(ServiceErrEnum.IP_IS_NULL);
            }

            device.setOs(deviceJson.has("os") ? deviceJson.get("os").asText() : null);
            // A missing contype becomes connection type 0.
            device.setConnection_type(deviceJson.has("contype") ? deviceJson.get("contype").asInt() : 0);
            device.setImei(deviceJson.has("imei") ? deviceJson.get("imei").asText() : null);
            device.setImei_md5(deviceJson.has("imeiMd5") ? deviceJson.get("imeiMd5").asText() : null);

            device.setIdfa(deviceJson.has("idfa") ? deviceJson.get("idfa").asText() : null);
            device.setIdfa_md5(deviceJson.has("idfaMd5") ? deviceJson.get("idfaMd5").asText() : null);

            // User id priority: imeiMd5 as sent, then the MD5 of imei, then the raw idfa, then
            // idfaMd5. A device sending only idfa gets that idfa as its id, and a device with none
            // of these leaves the id unset.
            User user = new User();
            if(StringUtils.isNotEmpty(device.getImei_md5())){
                user.setId(device.getImei_md5());
            }
            else if(StringUtils.isNotEmpty(device.getImei())){
                user.setId(MessageDigestUtils.md5(device.getImei()));
            }
            else if(StringUtils.isNotEmpty(device.getIdfa())){
                user.setId(device.getIdfa());
            }
            else if(StringUtils.isNotEmpty(device.getIdfa_md5())){
                user.setId(device.getIdfa_md5());
            }

            bidRequest.setUser(user);
            bidRequest.setDevice(device);
        }
        else{
            // A body without a device object is rejected outright.
            throw RTBException.build(ServiceErrEnum.DEVICE_IS_NULL);
        }
    }

    @Override
    public void buildExt() {
    }

    /**
     * 按顺序build各部分
     */
    @Override
    public void buildAll() {
        // Fixed order: impressions are parsed before the device checks, so a request without an IP
        // fails after impression parsing, and the adx channel is set last.
        this.buildId();
        this.buildImps();
        this.buildBiddingType();
        this.buildAt();
        this.buildTest();
        this.buildtMax();
        this.buildDevice();
        this.buildExt();
        this.buildAdx();
    }
}
