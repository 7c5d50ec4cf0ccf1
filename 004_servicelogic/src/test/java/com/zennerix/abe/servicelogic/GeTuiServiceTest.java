package com.zennerix.abe.servicelogic;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.zennerix.abe.common.GeTuiClipProperties;
import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.req.Device;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.abe.servicelogic.service.GeTuiService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class GeTuiServiceTest extends ServiceLogicTestSupport {

    @Autowired
    private GeTuiService geTuiService;

    @Autowired
    private GeTuiClipProperties clipProperties;

    @Test
    void clipSetsTheTasksOfAKnownDeviceAndRefusesTheRest() {
        // A device known by its imei MD5 and one known only by its plain imei get the same two
        // tasks.
        BidRequest byMd5 = request(null, BidRouteTest.IMEI_MD5);
        geTuiService.clip(byMd5);
        assertThat(byMd5.getTasks()).containsExactly("1-task-a", "1-task-b");
        BidRequest byImei = request("860000000000001", null);
        geTuiService.clip(byImei);
        assertThat(byImei.getTasks()).containsExactly("1-task-a", "1-task-b");

        assertClipFails(new BidRequest(), ServiceErrEnum.DEVICE_IS_NULL);
        assertClipFails(request(null, null), ServiceErrEnum.USER_ID_IS_NULL);
        assertClipFails(request(null, "ffffffffffffffffffffffffffffffff"), ServiceErrEnum.CROWD_PACK_IS_EMPTY);
        Object token = ReflectionTestUtils.getField(geTuiService, "token");
        ReflectionTestUtils.setField(geTuiService, "token", "expired");
        try {
            assertClipFails(request(null, BidRouteTest.IMEI_MD5), ServiceErrEnum.GEITUI_CLIP_ERR);
        } finally {
            ReflectionTestUtils.setField(geTuiService, "token", token);
        }
    }

    @Test
    void aFailedTokenRefreshKeepsTheTokenInUse() {
        // This first clip leaves a recorded /clip/task call that carries the token currently in
        // use.
        geTuiService.clip(request(null, BidRouteTest.IMEI_MD5));
        String token = lastToken("/clip/task");
        String authCode = clipProperties.getAuthCode();
        clipProperties.setAuthCode("wrong");
        try {
            // The wrong auth code makes the refresh fail, and the last /auth call is then recorded
            // without a token.
            geTuiService.resetClipToken();
        } finally {
            clipProperties.setAuthCode(authCode);
        }
        assertThat(lastToken("/auth")).isNull();
        BidRequest request = request(null, BidRouteTest.IMEI_MD5);
        geTuiService.clip(request);
        assertThat(request.getTasks()).isNotEmpty();
        // After the failed refresh, clip still succeeds with the token it had before.
        assertThat(lastToken("/clip/task")).isEqualTo(token);
    }

    @Test
    void dmpSendsTheStartUpTokenAndTakesBothAnswers() {
        // The token sent with /dmp/flow must be one that an /auth call issued.
        geTuiService.dmp("abc");
        Map<String, Object> call = lastCall("/dmp/flow");
        assertThat(((JsonNode) call.get("body")).path("imeiMD5").asText()).isEqualTo("abc");
        assertThat(STAND_INS.geTui.calls()).filteredOn(issued -> "/auth".equals(issued.get("route")))
                .extracting(issued -> issued.get("token")).contains(call.get("token"));

        Object token = ReflectionTestUtils.getField(geTuiService, "dmpToken");
        ReflectionTestUtils.setField(geTuiService, "dmpToken", "expired");
        try {
            // With an expired token, dmp still returns without throwing, and the recorded call
            // shows that the token was sent as it was.
            geTuiService.dmp("abc");
        } finally {
            ReflectionTestUtils.setField(geTuiService, "dmpToken", token);
        }
        assertThat(lastCall("/dmp/flow").get("token")).isEqualTo("expired");
    }

    /**
     * Either id may be null; the request has no tasks until clip sets them.
     */
    static BidRequest request(String imei, String imeiMd5) {
        Device device = new Device();
        device.setImei(imei);
        device.setImei_md5(imeiMd5);
        BidRequest request = new BidRequest();
        request.setDevice(device);
        return request;
    }

    private void assertClipFails(BidRequest request, ServiceErrEnum err) {
        assertThatThrownBy(() -> geTuiService.clip(request)).isInstanceOf(RTBException.class)
                .extracting(e -> ((RTBException) e).getErr()).isEqualTo(err);
        // A refused clip must leave tasks unset.
        assertThat(request.getTasks()).isNull();
    }

    static Map<String, Object> lastCall(String route) {
        List<Map<String, Object>> calls = STAND_INS.geTui.calls().stream()
                .filter(call -> route.equals(call.get("route"))).collect(Collectors.toList());
        // Fails with an index error if the route was never called.
        return calls.get(calls.size() - 1);
    }

    static String lastToken(String route) {
        return (String) lastCall(route).get("token");
    }
}
