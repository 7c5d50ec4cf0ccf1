package com.zennerix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.util.DigestUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Plain stand-in for the GeTui servers (not available here), with the users and the crowd-pack
 * tasks of getui-standin.properties:
 * <ul>
 * <li>GET /auth?user_code&amp;sign1&amp;sign2&amp;timestamp checks sign1 = md5(userCode + md5(timestamp))
 * and sign2 = md5(userCode + authCode + md5(timestamp)) and issues a token;</li>
 * <li>POST /clip/task answers the tasks of the body's imeiMD5 for each project of projectIdList
 * (none for an unknown imeiMD5);</li>
 * <li>POST /dmp/flow takes a dmp message;</li>
 * <li>GET /calls lists the calls it took.</li>
 * </ul>
 * The clip and dmp routes answer code 101 unless the request carries "Bearer" and a token it issued.
 */
public class GeTuiStandIn {

    private final Map<String, String> authCodes = new HashMap<>();

    private final Map<String, List<String>> tasks = new HashMap<>();

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final List<Map<String, Object>> calls = new CopyOnWriteArrayList<>();

    GeTuiStandIn() {
        Properties properties = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/getui-standin.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        properties.stringPropertyNames().forEach(name -> {
            if (name.startsWith("user.")) {
                authCodes.put(name.substring(5), properties.getProperty(name));
            } else if (name.startsWith("task.")) {
                tasks.put(name.substring(5), Arrays.asList(properties.getProperty(name).split(",")));
            }
        });
    }

    /** The calls taken so far: route, token and, for clip and dmp, the body. */
    public List<Map<String, Object>> calls() {
        return calls;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("route", path);
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.equals("/calls")) {
            StandInServers.answer(exchange, 200, calls);
            return;
        } else if (path.equals("/auth")) {
            Map<String, List<String>> query = UriComponentsBuilder.fromUri(exchange.getRequestURI()).build().getQueryParams();
            String token = issue(first(query, "user_code"), first(query, "sign1"), first(query, "sign2"), first(query, "timestamp"));
            call.put("token", token);
            if (token == null) {
                answer.put("code", "103");
                answer.put("msg", "wrong user or sign");
            } else {
                answer.put("code", "0");
                answer.put("access_token", token);
            }
        } else if (path.equals("/clip/task") || path.equals("/dmp/flow")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
            JsonNode body = StandInServers.mapper().readTree(StandInServers.body(exchange));
            call.put("token", token);
            call.put("body", body);
            if (!tokens.contains(token)) {
                answer.put("code", "101");
                answer.put("msg", "not logged in");
            } else {
                answer.put("code", "0");
                if (path.equals("/clip/task")) {
                    Map<String, List<String>> data = new LinkedHashMap<>();
                    List<String> found = tasks.getOrDefault(body.path("imeiMD5").asText(), Collections.emptyList());
                    body.path("projectIdList").forEach(project -> data.put(project.asText(), new ArrayList<>(found)));
                    answer.put("data", data);
                }
            }
        } else {
            StandInServers.answer(exchange, 404, Collections.singletonMap("code", "404"));
            return;
        }
        calls.add(call);
        StandInServers.answer(exchange, 200, answer);
    }

    private String issue(String userCode, String sign1, String sign2, String timestamp) {
        String authCode = authCodes.get(userCode);
        if (authCode == null || timestamp == null) {
            return null;
        }
        String timeHash = md5(timestamp);
        if (!md5(userCode + timeHash).equals(sign1) || !md5(userCode + authCode + timeHash).equals(sign2)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static String md5(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes());
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
