/*
 * Checks SogouAdapter in both directions. of parses Sogou request bytes into a BidRequest,
 * choosing the user id from the device fields and keeping only some of the native impressions. to
 * turns a BidResponse back into Sogou JSON whose adm field is itself a JSON string, shaped by the
 * creative type of the bid and by the adnative template the bid carries in ext. Refusals are
 * expected as RTBException carrying a specific ServiceErrEnum. The helpers of and bid build
 * requests and bids from fixed parts, so each assertion varies only one input.
 */
package com.zennerix.abe.plugin.sogou;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.BidResponse;
import com.zennerix.abe.common.bidding.resp.Asset;
import com.zennerix.abe.common.bidding.resp.Bid;
import com.zennerix.abe.common.bidding.resp.ClickMonitor;
import com.zennerix.abe.common.bidding.resp.Image;
import com.zennerix.abe.common.bidding.resp.ImpMonitor;
import com.zennerix.abe.common.bidding.resp.Native;
import com.zennerix.abe.common.bidding.resp.SeatBid;
import com.zennerix.abe.common.bidding.resp.Text;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.adsprod.facade.media.PositionAdxChannelEnum;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.util.DigestUtils;

class SogouAdapterTest {

    /**
     * Escaped twice because it sits as a string value inside the request JSON; after both layers
     * of escaping, the impression ext at the end reads {"ver":"2"}.
     */
    private static final String ADNATIVE = "{\\\"ver\\\":\\\"2\\\"}";

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Shares the mapper that the test itself uses to read the adapter's output back.
     */
    private final SogouAdapter adapter = new SogouAdapter(mapper);

    @Test
    void ofTakesTheUserIdByPriorityAndKeepsOnlyNativeImpressionsThatAreNoDownloads() {
        // Imp 2 has no adnative, and the adnative of imp 3 has download set to 1, so only imp 1 is
        // expected to survive. The user id should come from imeiMd5 even though imei and idfa are
        // also present.
        BidRequest request = of("{\"ip\":\"1.0.1.8\",\"os\":\"android\",\"contype\":2,\"imeiMd5\":\"m\",\"imei\":\"860\",\"idfa\":\"f\"}",
                "{\"id\":\"1\",\"tagId\":\"t1\",\"instl\":100,\"bidfloor\":2.9,\"adnative\":\"" + ADNATIVE + "\"},"
                        + "{\"id\":\"2\",\"tagId\":\"t2\",\"instl\":200,\"bidfloor\":1},"
                        + "{\"id\":\"3\",\"tagId\":\"t3\",\"instl\":200,\"bidfloor\":1,\"adnative\":\"{\\\"download\\\":1}\"}");

        assertThat(request.getId()).isEqualTo("req");
        assertThat(request.getAdx()).isEqualTo(PositionAdxChannelEnum.SOGOU);
        assertThat(request.getUser().getId()).isEqualTo("m");
        assertThat(request.getDevice().getConnection_type()).isEqualTo(2);
        assertThat(request.getImps()).hasSize(1);
        assertThat(request.getImps().get(0).getTag_id()).isEqualTo("t1");
        assertThat(request.getImps().get(0).getType()).isEqualTo(3);
        // A bidfloor of 2.9 comes back as 2, so the fraction is dropped rather than rounded up.
        assertThat(request.getImps().get(0).getBid_floor()).isEqualTo(2);
        assertThat(request.getImps().get(0).getExt()).isEqualTo("{\"ver\":\"2\"}");

        // Without imeiMd5 the id is the hex MD5 of the plain imei; without either of them it falls
        // back to the idfa. An empty imps argument yields an empty array.
        assertThat(of("{\"ip\":\"1.0.1.8\",\"imei\":\"860\",\"idfa\":\"f\"}", "").getUser().getId())
                .isEqualTo(DigestUtils.md5DigestAsHex("860".getBytes(StandardCharsets.UTF_8)));
        assertThat(of("{\"ip\":\"1.0.1.8\",\"idfa\":\"f\"}", "").getUser().getId()).isEqualTo("f");
    }

    @Test
    void ofRefusesRequestsWithoutDeviceIpOrUserOrJson() {
        assertRefused(() -> of(null, ""), ServiceErrEnum.DEVICE_IS_NULL);
        // An ip made of a single space counts as missing.
        assertRefused(() -> of("{\"ip\":\" \",\"idfa\":\"f\"}", ""), ServiceErrEnum.IP_IS_NULL);
        // No imeiMd5, imei or idfa is given, so there is no user id.
        assertRefused(() -> of("{\"ip\":\"1.0.1.8\"}", ""), ServiceErrEnum.USER_ID_IS_NULL);
        // Bytes that are not JSON surface as SYSTEM_ERR rather than as a parse exception.
        assertRefused(() -> adapter.of("not json".getBytes()), ServiceErrEnum.SYSTEM_ERR);
    }

    @Test
    void toBuildsTheAdmThatTheCreativeTypeAndTheAdnativeAskFor() throws Exception {
        // The template asks for a required title with id 1, a description with id 2 and len 30,
        // and two images: id 3 (type 1, 50x50) and id 4 (type 3, 640x320, required).
        String adnative = "{\"ver\":\"2\",\"title\":{\"id\":1,\"required\":1},\"desc\":{\"id\":2,\"len\":30},"
                + "\"imgs\":[{\"id\":3,\"type\":1,\"w\":50,\"h\":50},{\"id\":4,\"type\":3,\"w\":640,\"h\":320,\"required\":1}]}";

        // With bid type 4 the adm carries the link, the trackers, the title, the description and
        // both images.
        JsonNode nativeAdm = adm(to(bid(4, adnative, "https://a.example.com/?xid=1")));
        assertThat(nativeAdm.path("ver").asText()).isEqualTo("2");
        assertThat(nativeAdm.path("link").path("adlink").asText()).isEqualTo("https://a.example.com/?xid=1");
        assertThat(nativeAdm.path("link").path("imptrackers").get(0).asText()).isEqualTo("show");
        assertThat(nativeAdm.path("link").path("clicktrackers").get(0).asText()).isEqualTo("click");
        assertThat(nativeAdm.path("title").path("value").asText()).isEqualTo("Sale");
        // The title len is 4, the length of the title text "Sale" taken from asset type 1, not the
        // len in the template.
        assertThat(nativeAdm.path("title").path("len").asInt()).isEqualTo(4);
        assertThat(nativeAdm.path("desc").path("len").asInt()).isEqualTo(30);
        // Both image URLs appear in the adm, icon.png first.
        assertThat(nativeAdm.path("imgs").findValuesAsText("url")).containsExactly("icon.png", "big.jpg");

        // Type 3 keeps the title but drops the images, while type 1 keeps both images and drops
        // the title.
        JsonNode textAdm = adm(to(bid(3, adnative, "https://a.example.com/?xid=1")));
        assertThat(textAdm.has("title")).isTrue();
        assertThat(textAdm.has("imgs")).isFalse();
        JsonNode pictureAdm = adm(to(bid(1, adnative, "https://a.example.com/?xid=1")));
        assertThat(pictureAdm.has("title")).isFalse();
        assertThat(pictureAdm.path("imgs")).hasSize(2);

        // A null response gives null bytes; a response with no seat bids gives only its id and an
        // nbr of -1.
        assertThat(adapter.to(null)).isNull();
        BidResponse empty = new BidResponse();
        empty.setId("req");
        assertThat(new String(adapter.to(empty))).isEqualTo("{\"id\":\"req\",\"nbr\":-1}");
    }

    @Test
    void toRefusesBidsItCannotFill() {
        // An empty ext ends in SYSTEM_ERR. So does an ext with only a version combined with a
        // source URL that has no query string.
        assertRefused(() -> adapter.to(response(bid(4, "", "https://a.example.com/?xid=1"))), ServiceErrEnum.SYSTEM_ERR);
        assertRefused(() -> adapter.to(response(bid(4, "{\"ver\":\"2\"}", "https://a.example.com/"))), ServiceErrEnum.SYSTEM_ERR);
        Bid noTitle = bid(4, "{\"ver\":\"2\",\"title\":{\"required\":1}}", "https://a.example.com/?xid=1");
        // The template requires a title but the bid has no type 1 asset left, so the bid is
        // dropped and the response is refused for having no seat bids.
        noTitle.getA_native().getAssets().removeIf(asset -> asset.getType() == 1);
        assertRefused(() -> adapter.to(response(noTitle)), ServiceErrEnum.SEATBIDS_IS_EMPTY);
    }

    private BidRequest of(String device, String imps) {
        // A null device leaves the device field out altogether, while an empty imps string leaves
        // the array empty.
        return adapter.of(("{\"id\":\"req\",\"at\":1,\"test\":0,\"tmax\":200,\"imps\":[" + imps + "]"
                + (device == null ? "" : ",\"device\":" + device) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private JsonNode to(Bid bid) throws Exception {
        JsonNode json = mapper.readTree(adapter.to(response(bid)));
        assertThat(json.path("nbr").asInt()).isZero();
        // A bid price of 1500 is expected to come out as the string "150.0", one tenth of the
        // input.
        assertThat(json.path("seatbid").get(0).path("bid").get(0).path("price").asText()).isEqualTo("150.0");
        return json;
    }

    private JsonNode adm(JsonNode response) throws Exception {
        // The adm value is a JSON document stored as text, so it is parsed a second time.
        return mapper.readTree(response.path("seatbid").get(0).path("bid").get(0).path("adm").asText());
    }

    private static BidResponse response(Bid bid) {
        SeatBid seatBid = new SeatBid();
        seatBid.setBid(Collections.singletonList(bid));
        BidResponse response = new BidResponse();
        response.setId("req");
        response.setSeat_bid(Collections.singletonList(seatBid));
        return response;
    }

    /**
     * Every bid carries text assets of types 1 and 2 and image assets of types 6 and 7, so the
     * creative type and the template decide which of them reach the adm.
     */
    private static Bid bid(int type, String ext, String url) {
        Bid bid = new Bid();
        bid.setImp_id("1");
        bid.setPrice(1500);
        bid.setType(type);
        bid.setExt(ext);
        bid.setSource_url(url);
        ImpMonitor impMonitor = new ImpMonitor();
        impMonitor.setImp_monitor_url("show");
        bid.setImp_monitors(Collections.singletonList(impMonitor));
        ClickMonitor clickMonitor = new ClickMonitor();
        clickMonitor.setClick_monitor_url("click");
        bid.setClick_monitors(Collections.singletonList(clickMonitor));
        List<Asset> assets = new ArrayList<>();
        assets.add(text(1, "Sale"));
        assets.add(text(2, "Coats"));
        assets.add(image(6, "icon.png"));
        assets.add(image(7, "big.jpg"));
        Native anative = new Native();
        anative.setAssets(assets);
        bid.setA_native(anative);
        return bid;
    }

    private static Asset text(int type, String value) {
        Asset asset = new Asset();
        asset.setType(type);
        Text text = new Text();
        text.setText(value);
        asset.setText(text);
        return asset;
    }

    private static Asset image(int type, String url) {
        Asset asset = new Asset();
        asset.setType(type);
        Image image = new Image();
        image.setUrl(url);
        asset.setImg(image);
        return asset;
    }

    /**
     * Compares the error carried by the exception, not only its class.
     */
    private static void assertRefused(Runnable call, ServiceErrEnum err) {
        assertThatThrownBy(call::run).isInstanceOf(RTBException.class)
                .extracting(e -> ((RTBException) e).getErr()).isEqualTo(err);
    }
}
