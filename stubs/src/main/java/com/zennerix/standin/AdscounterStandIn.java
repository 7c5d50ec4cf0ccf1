package com.zennerix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain stand-in for the adscounter service (not available here): POST /counter/adx records the
 * counting message and prints it; GET /counter/adx lists the messages recorded so far.
 */
public class AdscounterStandIn {

    private final List<JsonNode> messages = new CopyOnWriteArrayList<>();

    public List<JsonNode> messages() {
        return messages;
    }

    void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/counter/adx")) {
            StandInServers.answer(exchange, 404, Collections.singletonMap("code", 404));
            return;
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            StandInServers.answer(exchange, 200, messages);
            return;
        }
        JsonNode message = StandInServers.mapper().readTree(StandInServers.body(exchange));
        messages.add(message);
        System.out.println("adscounter: " + message);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("msg", "counted");
        StandInServers.answer(exchange, 200, answer);
    }
}
