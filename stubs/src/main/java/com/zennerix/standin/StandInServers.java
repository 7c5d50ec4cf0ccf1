package com.zennerix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.springframework.util.StreamUtils;

import redis.clients.jedis.Jedis;

/**
 * Plain stand-ins for the outside servers this service talks to (not available here): it seeds
 * Redis with the demo data of seed.json, then serves GeTui (GeTuiStandIn) and the adscounter
 * service (AdscounterStandIn) on this machine.
 * <p>
 * Run: mvn -q -pl stubs exec:java [-Dredis.db=0] [-Dgetui.port=18081] [-Dadscounter.port=18082]
 */
public class StandInServers {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public final GeTuiStandIn geTui = new GeTuiStandIn();

    public final AdscounterStandIn adscounter = new AdscounterStandIn();

    private final HttpServer geTuiServer;

    private final HttpServer adscounterServer;

    public StandInServers(int geTuiPort, int adscounterPort) throws IOException {
        geTuiServer = HttpServer.create(new InetSocketAddress("127.0.0.1", geTuiPort), 0);
        geTuiServer.createContext("/", geTui::handle);
        adscounterServer = HttpServer.create(new InetSocketAddress("127.0.0.1", adscounterPort), 0);
        adscounterServer.createContext("/", adscounter::handle);
        geTuiServer.start();
        adscounterServer.start();
    }

    public int geTuiPort() {
        return geTuiServer.getAddress().getPort();
    }

    public int adscounterPort() {
        return adscounterServer.getAddress().getPort();
    }

    /**
     * Writes seed.json into the selected database: each hash field and string value as it stands
     * when it is a JSON string, else as JSON text.
     */
    public static void seed(Jedis jedis) throws IOException {
        try (InputStream in = StandInServers.class.getResourceAsStream("/seed.json")) {
            JsonNode seed = MAPPER.readTree(in);
            for (Iterator<Map.Entry<String, JsonNode>> hashes = seed.path("hashes").fields(); hashes.hasNext(); ) {
                Map.Entry<String, JsonNode> hash = hashes.next();
                jedis.del(hash.getKey());
                hash.getValue().fields().forEachRemaining(field -> jedis.hset(hash.getKey(), field.getKey(), text(field.getValue())));
            }
            seed.path("strings").fields().forEachRemaining(value -> jedis.set(value.getKey(), text(value.getValue())));
        }
    }

    private static String text(JsonNode value) {
        return value.isTextual() ? value.asText() : value.toString();
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        }
    }

    static void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static ObjectMapper mapper() {
        return MAPPER;
    }

    public static void main(String[] args) throws IOException {
        try (Jedis jedis = new Jedis(System.getProperty("redis.host", "127.0.0.1"), Integer.getInteger("redis.port", 6379))) {
            jedis.select(Integer.getInteger("redis.db", 0));
            seed(jedis);
        }
        StandInServers servers = new StandInServers(Integer.getInteger("getui.port", 18081), Integer.getInteger("adscounter.port", 18082));
        System.out.println("Redis seeded; GeTui stand-in on 127.0.0.1:" + servers.geTuiPort()
                + ", adscounter stand-in on 127.0.0.1:" + servers.adscounterPort());
    }
}
