/*
 * Runs an HTTP OAuth 2.0 authorization server on the loopback interface. All codes and tokens are
 * kept in memory only, so they are lost when the process stops.
 */
package com.vallalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// STAND-IN: plays, on loopback, the OAuth 2.0 authorization servers of the data-source providers
// and the Galop OAuth proxy, which can't be had here. Any path ending in /authorize, /token or
// /userinfo is served, so one instance stands for every provider. It approves each authorization
// request at once for its one user and redirects to the redirect uri with a fresh code; its token
// endpoint takes the authorization code (bound to the client and redirect uri, with the PKCE
// check), a refresh token, and the JWT-bearer grant of a service-account key (whose signature it
// can't check: it reads the issuer and scope); its user info refuses, with 401, any token that it
// did not issue.
public class AuthorizationServerStub {
    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private final SecureRandom m_random = new SecureRandom();
    private final HttpServer m_server;
    private final String m_user;
    // code -> {client id, redirect uri, code challenge}
    private final Map<String, String[]> m_codes = new ConcurrentHashMap<>();
    // access or refresh token -> the user it was issued to
    private final Map<String, String> m_accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> m_refreshTokens = new ConcurrentHashMap<>();

    public AuthorizationServerStub(int port, String user) throws IOException {
        m_user = user;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    public static void main(String[] args) throws IOException {
        AuthorizationServerStub server = new AuthorizationServerStub(
                args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "user@example.com");
        System.out.println("Authorization server stand-in at " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/authorize")) {
                authorize(exchange, parse(exchange.getRequestURI().getRawQuery()));
            } else if (path.endsWith("/token")) {
                token(exchange, parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.endsWith("/userinfo")) {
                String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                String user = m_accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
                respond(exchange, user == null ? 401 : 200, user == null ? error("invalid_token")
                        : String.format("{\"email\":\"%s\",\"username\":\"%s\"}", user, user));
            } else {
                respond(exchange, 404, error("not_found"));
            }
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirectUri = query.get("redirect_uri");
        // Any client_id and redirect_uri are accepted without a registration check, unlike a real
        // authorization server, which refuses an unregistered client or redirect uri.
        if (redirectUri == null || query.get("client_id") == null || !"code".equals(query.get("response_type"))) {
            respond(exchange, 400, error("invalid_request"));
            return;
        }
        String code = newToken();
        m_codes.put(code, new String[] {query.get("client_id"), redirectUri, query.get("code_challenge")});
        String state = query.get("state") == null ? "" : "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code + state);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String grantType = String.valueOf(form.get("grant_type"));
        String user = null;
        String scope = null;
        if (grantType.equals("authorization_code")) {
            String[] grant = m_codes.remove(String.valueOf(form.get("code")));
            // No client secret is checked here, whereas a real token endpoint authenticates a
            // confidential client before granting tokens.
            if (grant != null && grant[0].equals(form.get("client_id")) && grant[1].equals(form.get("redirect_uri"))
                    && (grant[2] == null || grant[2].equals(challenge(form.get("code_verifier"))))) {
                user = m_user;
            }
        } else if (grantType.equals("refresh_token")) {
            user = m_refreshTokens.remove(String.valueOf(form.get("refresh_token")));
        } else if (grantType.equals(JWT_BEARER)) {
            String[] jwt = String.valueOf(form.get("assertion")).split("\\.");
            String claims = jwt.length == 3 ? new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8) : "";
            user = claim(claims, "iss");
            scope = claim(claims, "scope");
        }
        if (user == null || (grantType.equals(JWT_BEARER) && scope == null)) {
            respond(exchange, 400, error("invalid_grant"));
            return;
        }
        String accessToken = newToken();
        // Access tokens here never expire although expires_in says 3600, so userinfo keeps
        // accepting them; a real server stops accepting a token once its lifetime has passed.
        m_accessTokens.put(accessToken, user);
        String refresh = "";
        if (!grantType.equals(JWT_BEARER)) {
            String refreshToken = newToken();
            m_refreshTokens.put(refreshToken, user);
            refresh = String.format(",\"refresh_token\":\"%s\"", refreshToken);
        }
        respond(exchange, 200, String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":3600%s,"
                + "\"instance_url\":\"%s\",\"id\":\"%s/userinfo\",\"username\":\"%s\"%s}", accessToken, refresh,
                getUrl(), getUrl(), user, scope == null ? "" : ",\"scope\":\"" + scope + "\""));
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        m_random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String challenge(String codeVerifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(codeVerifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String claim(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String error(String code) {
        return "{\"error\":\"" + code + "\"}";
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
