/*
 * Fetches bearer tokens for a clip service and a dmp service at startup, then uses them to send a
 * device's IMEI MD5 to each service. run calls getClipAuthCode and getDmpAuthCode, which store the
 * tokens in the token and dmpToken fields. clip and dmp read those fields when they build the
 * Authorization header. clip writes the returned task ids back onto the bid request and turns each
 * failure into an RTBException, while dmp only logs its outcome. resetClipToken overwrites the
 * clip token later.
 */
package com.zennerix.abe.servicelogic.service.impl;

import com.zennerix.abe.common.GeTuiClipProperties;
import com.zennerix.abe.common.GeTuiDmpProperties;
import com.zennerix.abe.common.bidding.BidRequest;
import com.zennerix.abe.common.bidding.req.Device;
import com.zennerix.abe.common.constant.GeTuiErrorCodeEnum;
import com.zennerix.abe.common.constant.ServiceErrEnum;
import com.zennerix.abe.common.exception.RTBException;
import com.zennerix.abe.common.http.RestTemplateClient;
import com.zennerix.abe.common.utils.MD5Utils;
import com.zennerix.abe.servicelogic.service.GeTuiService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;

/**
 * As a CommandLineRunner bean, its run method is invoked once the application has started, and
 * that is when both tokens are first fetched.
 */
@Service
public class GeTuiServiceImpl implements GeTuiService, CommandLineRunner {
    private final static Logger log = LoggerFactory.getLogger(GeTuiServiceImpl.class);

    /**
     * 通信令牌
     */
    private String token;
    /**
     * Bearer token for the dmp service, written only by getDmpAuthCode when the response code is a
     * success; the clip token is kept separately in token.
     */
    private String dmpToken;

    /**
     * These are set once in the constructor and never reassigned. Each properties object supplies
     * the base URL, paths, Accept header, user code and auth code for its own service.
     */
    private RestTemplateClient client;
    private ObjectMapper objectMapper;
    private GeTuiClipProperties geTuiClipProperties;
    private GeTuiDmpProperties geTuiDmpProperties;

    public GeTuiServiceImpl(RestTemplateClient client, ObjectMapper objectMapper, GeTuiClipProperties geTuiClipProperties
            , GeTuiDmpProperties geTuiDmpProperties) {
        this.client = client;
        this.objectMapper = objectMapper;
        this.geTuiClipProperties = geTuiClipProperties;
        this.geTuiDmpProperties = geTuiDmpProperties;
    }

    /**
     * Posts the IMEI hash to the dmp flow path using the dmp token. The result is only logged at
     * debug level, and HTTP client errors and parse failures are caught here, so the caller is not
     * told whether the call succeeded.
     */
    @Override
    public void dmp(String imeiMD5) {
        Map<String, Object> params = new HashMap<>();
        params.put("imeiMD5", imeiMD5);
        params.put("pkgList", "");
        params.put("ip", "");
        Map<String, String> headers = Maps.newHashMap();
        headers.put(HttpHeaders.ACCEPT, geTuiDmpProperties.getAccept());
        headers.put(HttpHeaders.AUTHORIZATION, "Bearer " + dmpToken);
        headers.put(HttpHeaders.CACHE_CONTROL, "no-cache");
        headers.put(HttpHeaders.CONNECTION, "Keep-Alive");

        try {
            // The URL is the base URL followed directly by the flow path, with no separator added,
            // so any slash must already be in the configured values.
            String response = client.postByHeadParams(geTuiDmpProperties.getBaseUrl() + geTuiDmpProperties.getFlowPath(), params, headers);
            JsonNode respJson = objectMapper.readTree(response);
            String code = respJson.get("code").asText();
            if (GeTuiErrorCodeEnum.isSuccess(code)) {
                if (log.isDebugEnabled()) {
                    log.debug("dmp 成功");
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("request dmp err msg: {}", respJson.get("msg"));
                }
            }
        } catch (HttpClientErrorException e) {
            if (log.isDebugEnabled()) {
                log.debug("dmp error", e);
                log.debug(e.getResponseBodyAsString());
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("dmp error", e);
            }
        }
    }

    /**
     * pack数据通道，标记其来源于个推，格式：数据通道1-个推包id,多个以非逗号分隔 例：1-xxx 1-yyy
     */
    private final Short PACK_SOURCE = Short.valueOf("1");

    /**
     * Resolves the device's IMEI MD5, asks the clip service for the configured project's tasks for
     * that device, and stores them on the request. It returns normally only after setTasks. Every
     * other path throws an RTBException with DEVICE_IS_NULL, USER_ID_IS_NULL, CROWD_PACK_IS_EMPTY
     * or GEITUI_CLIP_ERR.
     */
    @Override
    public void clip(BidRequest request) {
        Device device = request.getDevice();
        if (Objects.isNull(device)) {
            throw RTBException.build(ServiceErrEnum.DEVICE_IS_NULL);
        }
        // A non-empty imei_md5 is always used as given. Otherwise the raw imei is hashed, so imei
        // "123" with an empty imei_md5 sends the MD5 of "123". If both are empty, USER_ID_IS_NULL
        // is thrown.
        String imeiMD5 = null;
        if (StringUtils.isEmpty(device.getImei())) {
            if (StringUtils.isEmpty(device.getImei_md5())) {
                throw RTBException.build(ServiceErrEnum.USER_ID_IS_NULL);
            }
            imeiMD5 = device.getImei_md5();
        } else {
            //有imeiMD5则以md5为准
            if (!StringUtils.isEmpty(device.getImei_md5())) {
                imeiMD5 = device.getImei_md5();
            } else {
                // getBytes() uses the platform default charset, and md5DigestAsHex returns a
                // 32-character lowercase hex string.
                imeiMD5 = DigestUtils.md5DigestAsHex(device.getImei().getBytes());
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("imeiMD5", imeiMD5);
        // The configured project id goes out as a one-element list, and the same id is later used
        // as the key into the response's data object.
        params.put("projectIdList", Lists.newArrayList(geTuiClipProperties.getProjectId()));
        params.put("userCode", geTuiClipProperties.getUserCode());

        Map<String, String> headers = Maps.newHashMap();
        headers.put(HttpHeaders.ACCEPT, geTuiClipProperties.getAccept());
        headers.put(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        try {
            String response = client.postByHeadParams(geTuiClipProperties.getBaseUrl() + geTuiClipProperties.getTaskPath(), params, headers);
            JsonNode respJson = objectMapper.readTree(response);
            String code = respJson.get("code").asText();
            if (GeTuiErrorCodeEnum.isSuccess(code)) {
                if (log.isDebugEnabled()) {
                    log.debug("success body :{}", respJson.toString());
                }
                JsonNode data = respJson.get("data");
                if (!Objects.isNull(data)) {
                    // The response's data object is read as a map from project id to an array of
                    // task ids.
                    JsonNode project = data.get(geTuiClipProperties.getProjectId());
                    if (!Objects.isNull(project) && project.size() > 0) {
                        Iterator<JsonNode> iterator = project.iterator();
                        List<String> tasks = Lists.newArrayList();
                        while (iterator.hasNext()) {
                            String task = iterator.next().asText();
                            // PACK_SOURCE prints as 1, so tasks "a" and "b" become the list
                            // ["1-a", "1-b"] on the request.
                            tasks.add(PACK_SOURCE + "-" + task);
                        }
                        request.setTasks(tasks);
                        return;
                    }
                }
                // Reached when data is missing, when the project key is missing, or when its node
                // has size zero.
                throw RTBException.build(ServiceErrEnum.CROWD_PACK_IS_EMPTY);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("request clip err msg: {}", respJson.get("msg"));
                }
                throw RTBException.build(ServiceErrEnum.GEITUI_CLIP_ERR);
            }
        } catch (HttpClientErrorException e) {
            if (log.isDebugEnabled()) {
                log.debug("clip error", e);
                log.debug(e.getResponseBodyAsString());
            }
            // HTTP client errors and parse failures both surface as GEITUI_CLIP_ERR, and their
            // details appear only in debug logs.
            throw RTBException.build(ServiceErrEnum.GEITUI_CLIP_ERR);
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("clip error", e);
            }
            throw RTBException.build(ServiceErrEnum.GEITUI_CLIP_ERR);
        }
    }

    /***
     * 重置token
     */
    @Override
    public void resetClipToken() {
        // Fetches a new clip token synchronously. Because token is written only on a success code,
        // a failed refresh leaves the previous token in place.
        this.getClipAuthCode();
    }

    /**
     * sign1,构造一个不表露明文的sign--> 用户编号拼接时间戳的md5,再整体md5一次计算sign1
     */
    private String generateSign1(String timeStamp, String userCode) {
        // Callers pass the same timestamp string here, to generateSign2, and as the timestamp
        // parameter, so all three values agree for one request.
        return MD5Utils.getMD5Format(userCode + MD5Utils.getMD5Format(timeStamp));
    }

    /**
     * sign2,构造一个不表露明文的sign--> 用户编号拼接用户密码再拼接时间戳的md5,再整体md5一次计算sign2
     */
    private String generateSign2(String timeStamp, String userCode, String authCode) {
        // The only difference from sign1 is the auth code, which is inserted between the user code
        // and the hashed timestamp.
        return MD5Utils.getMD5Format(userCode + authCode + MD5Utils.getMD5Format(timeStamp));
    }

    @Override
    public void run(String... args) throws Exception {
        // Runs once at startup, so the clip and dmp tokens can be present before the first clip or
        // dmp call. resetClipToken requests a new clip token later.
        this.getClipAuthCode();
        // This runs after the clip fetch. HTTP client errors and parse failures in either fetch
        // are only logged, so they do not stop startup, and the affected token stays null.
        this.getDmpAuthCode();
    }

    /**
     * Sends a signed GET to the clip auth path and stores access_token in token only when the
     * response code is a success. If no clip properties were injected, it returns without sending
     * anything.
     */
    private void getClipAuthCode() {

        if (geTuiClipProperties == null) return;

        // A LinkedMultiValueMap keeps the parameters in insertion order, with one value per key.
        LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap();
        params.put("user_code", Lists.newArrayList(geTuiClipProperties.getUserCode()));
        // The timestamp is taken once in milliseconds and reused for sign1, sign2 and the
        // timestamp parameter, so the three always match.
        String timestamp = String.valueOf(System.currentTimeMillis());
        params.put("sign1", Lists.newArrayList(generateSign1(timestamp, geTuiClipProperties.getUserCode())));
        params.put("sign2", Lists.newArrayList(generateSign2(timestamp, geTuiClipProperties.getUserCode(), geTuiClipProperties.getAuthCode())));
        params.put("timestamp", Lists.newArrayList(timestamp));
        Map<String, String> headers = Maps.newHashMap();
        headers.put(HttpHeaders.ACCEPT, geTuiClipProperties.getAccept());
        try {
            String response = client.getByHeadParams(geTuiClipProperties.getBaseUrl() + geTuiClipProperties.getAuthPath(), params, headers);
            JsonNode respJson = objectMapper.readTree(response);
            String code = respJson.get("code").asText();
            if (GeTuiErrorCodeEnum.isSuccess(code)) {
                this.token = respJson.get("access_token").asText();
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("request ClipAuthCode err msg: {}", respJson.get("msg"));
                }
            }
        } catch (HttpClientErrorException e) {
            if (log.isDebugEnabled()) {
                log.debug("getClipAuthCode error", e);
                log.debug(e.getResponseBodyAsString());
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("getClipAuthCode error", e);
            }
        }
    }

    /**
     * Works the same way as getClipAuthCode, except that it reads the dmp properties and writes
     * dmpToken.
     */
    private void getDmpAuthCode() {

        if (geTuiDmpProperties == null) return;

        LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap();
        params.put("user_code", Lists.newArrayList(geTuiDmpProperties.getUserCode()));
        String timestamp = String.valueOf(System.currentTimeMillis());
        params.put("sign1", Lists.newArrayList(generateSign1(timestamp, geTuiDmpProperties.getUserCode())));
        params.put("sign2", Lists.newArrayList(generateSign2(timestamp, geTuiDmpProperties.getUserCode(), geTuiDmpProperties.getAuthCode())));
        params.put("timestamp", Lists.newArrayList(timestamp));
        Map<String, String> headers = Maps.newHashMap();
        headers.put(HttpHeaders.ACCEPT, geTuiDmpProperties.getAccept());
        try {
            String response = client.getByHeadParams(geTuiDmpProperties.getBaseUrl() + geTuiDmpProperties.getAuthPath(), params, headers);
            JsonNode respJson = objectMapper.readTree(response);
            String code = respJson.get("code").asText();
            if (GeTuiErrorCodeEnum.isSuccess(code)) {
                // dmpToken is overwritten only when the response code is a success. On any failure
                // it keeps its earlier value, which is null if no fetch has succeeded.
                this.dmpToken = respJson.get("access_token").asText();
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("request getDmpAuthCode err msg: {}", respJson.get("msg"));
                }
            }
        } catch (HttpClientErrorException e) {
            if (log.isDebugEnabled()) {
                log.debug("getDmpAuthCode error", e);
                log.debug(e.getResponseBodyAsString());
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.debug("getDmpAuthCode error", e);
            }
        }
    }
}
