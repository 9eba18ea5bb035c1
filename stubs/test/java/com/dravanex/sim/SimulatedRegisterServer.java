package com.dravanex.sim;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the device-registration server that BleRegisterApiTask posts dual-mode scales to
 * (no such server here): on localhost, any free port, it takes each POSTed {"appId", "mac",
 * "modelId"}: with all three non-empty it records the registration and answers HTTP 200 {"code":0},
 * else HTTP 200 {"code":1}. Point the SDK at it with
 * System.setProperty(BleRegisterApiTask.REGISTER_URL_PROPERTY, url()).
 */
public class SimulatedRegisterServer {

    public static final class Registration {
        public final String appId;
        public final String mac;
        public final String modelId;

        Registration(String appId, String mac, String modelId) {
            this.appId = appId;
            this.mac = mac;
            this.modelId = modelId;
        }
    }

    private final List<Registration> registrations = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                JSONObject body = new JSONObject(readAll(exchange.getRequestBody()));
                Registration r = new Registration(body.optString("appId"), body.optString("mac"), body.optString("modelId"));
                boolean complete = !r.appId.isEmpty() && !r.mac.isEmpty() && !r.modelId.isEmpty();
                if (complete) {
                    registrations.add(r);
                }
                byte[] reply = (complete ? "{\"code\":0,\"msg\":\"success\"}" : "{\"code\":1,\"msg\":\"appId, mac and modelId are required\"}")
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/register";
    }

    public List<Registration> registrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
