package com.zennerix.abe.servicelogic;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class BidRouteTest extends ServiceLogicTestSupport {

    static final String IMEI_MD5 = "40bab137c0b007a222fa3fa1782c5ea7";

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * The device text is appended after the imps array as it stands, so it must either be empty or
     * begin with a comma.
     */
    static String sogouRequest(String id, String device) {
        return "{\"id\":\"" + id + "\",\"at\":1,\"test\":0,\"tmax\":200,\"imps\":[{\"id\":\"1\",\"tagId\":\"tag-1\",\"instl\":100,"
                + "\"bidfloor\":100,\"adnative\":\"{\\\"ver\\\":\\\"1.0\\\",\\\"title\\\":{\\\"id\\\":1,\\\"required\\\":1,\\\"len\\\":20},"
                + "\\\"imgs\\\":[{\\\"id\\\":3,\\\"type\\\":3,\\\"w\\\":640,\\\"h\\\":320,\\\"required\\\":1}]}\"}]" + device + "}";
    }

    static String androidDevice(String imeiMd5) {
        return ",\"device\":{\"ua\":\"Mozilla/5.0\",\"ip\":\"1.0.1.8\",\"os\":\"android\",\"contype\":1,\"imeiMd5\":\"" + imeiMd5 + "\"}";
    }

    @Test
    void sogouRequestIsAnsweredAndCounted() throws Exception {
        ResponseEntity<String> answer = rest.postForEntity("/post/sogou", sogouRequest("route-1", androidDevice(IMEI_MD5)), String.class);

        assertThat(answer.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_JSON);
        JsonNode json = mapper.readTree(answer.getBody());
        assertThat(json.path("id").asText()).isEqualTo("route-1");
        assertThat(json.path("nbr").asInt()).isZero();
        JsonNode bid = json.path("seatbid").get(0).path("bid").get(0);
        assertThat(bid.path("impid").asText()).isEqualTo("1");
        assertThat(bid.path("price").asText()).isEqualTo("150.0");
        JsonNode adm = mapper.readTree(bid.path("adm").asText());
        // Takes the digits after the last &c= in the impression tracker. The service may pick
        // creative 3001 or 3002, so the later assertions are built from whichever one was chosen.
        String creative = adm.path("link").path("imptrackers").get(0).asText().replaceAll(".*&c=(\\d+).*", "$1");
        assertThat(creative).isIn("3001", "3002");
        assertThat(adm.path("ver").asText()).isEqualTo("1.0");
        assertThat(adm.path("link").path("adlink").asText()).isEqualTo("https://shop.example.com/landing?xid=1001");
        assertThat(adm.path("link").path("imptrackers").get(0).asText())
                .isEqualTo("https://track.example.com/show?bid=route-1&imp=1&ad=1001&tag=pos-1&c=" + creative + "&p=%%WIN_PRICE%%");
        assertThat(adm.path("link").path("clicktrackers").get(0).asText())
                .isEqualTo("https://track.example.com/click?bid=route-1&imp=1&ad=1001&tag=pos-1&c=" + creative);
        assertThat(adm.path("imgs").get(0).path("url").asText()).isEqualTo("https://img.example.com/big-" + creative + ".jpg");
        // Only creative 3001 carries a title text; with 3002 the title value is empty.
        assertThat(adm.path("title").path("value").asText()).isEqualTo("3001".equals(creative) ? "Winter sale" : "");

        // The counter messages arrive from another thread, so the test polls until both the
        // request message (mt 100) and the win message (mt 101) for this bid id are recorded.
        List<JsonNode> messages = await(() -> counted("route-1"), list -> list.size() >= 2);
        assertThat(messages).extracting(message -> message.path("mt").asInt()).containsExactlyInAnyOrder(100, 101);
        JsonNode request = messages.stream().filter(message -> message.path("mt").asInt() == 100).findFirst().get();
        assertThat(request.path("tagid").asText()).isEqualTo("pos-1");
        assertThat(request.path("uid").asText()).isEqualTo(IMEI_MD5);
        assertThat(request.path("ip").asText()).isEqualTo("1.0.1.8");
        JsonNode won = messages.stream().filter(message -> message.path("mt").asInt() == 101).findFirst().get();
        assertThat(won.path("adid").asLong()).isEqualTo(1001);
        assertThat(won.path("createid").asText()).isEqualTo(creative);
        assertThat(won.path("price").asInt()).isEqualTo(150);
        assertThat(STAND_INS.geTui.calls()).anyMatch(call -> "/clip/task".equals(call.get("route"))
                && ((JsonNode) call.get("body")).path("imeiMD5").asText().equals(IMEI_MD5));
    }

    @Test
    void requestsThatCannotBeBidGetAnEmptyAnswer() {
        // These requests are refused for having no device, a device without an ip, a body that is
        // not JSON, or a device the service does not know. Each one gets an empty body.
        assertThat(rest.postForEntity("/post/sogou", sogouRequest("empty-1", ""), String.class).getBody()).isNull();
        assertThat(rest.postForEntity("/post/sogou", sogouRequest("empty-2", ",\"device\":{\"os\":\"android\"}"), String.class).getBody()).isNull();
        assertThat(rest.postForEntity("/post/sogou", "not json", String.class).getBody()).isNull();
        assertThat(rest.postForEntity("/post/sogou", sogouRequest("empty-3", androidDevice("ffffffffffffffffffffffffffffffff")), String.class).getBody()).isNull();
        String sample = sogouRequest("empty-4", androidDevice(IMEI_MD5));
        // The sohu route answers with status 500 and no body.
        ResponseEntity<String> failed = rest.postForEntity("/post/sohu", sample, String.class);
        assertThat(failed.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(failed.getBody()).isNull();
        assertThat(rest.postForEntity("/post/unknown", sample, String.class).getBody()).isNull();

        // The same sample succeeds on the sogou route, so the failures above come from the route
        // and not from the payload.
        assertThat(rest.postForEntity("/post/sogou", sample, String.class).getBody()).contains("\"nbr\":0");
    }

    private List<JsonNode> counted(String bidId) {
        return STAND_INS.adscounter.messages().stream()
                .filter(message -> message.path("bidid").asText().equals(bidId)).collect(Collectors.toList());
    }
}
