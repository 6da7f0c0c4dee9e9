package com.cyderex.services.licensing.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.conn.ConnectTimeoutException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class LicensingClientTest {

    /**
     * A well-formed activation whose signature does not verify. It also carries LICENSE_TYPE with
     * the value ACADEMIC.
     */
    private static final String ACTIVATION = "{\"username\":\"jane\",\"serial\":\"K7M2Q-9RTW4-HXP3N-ZA816\","
            + "\"edition\":\"Enterprise Platform\",\"macAddresses\":[\"00:11:22:33:44:55\"],"
            + "\"expirationDate\":\"2027-12-31\",\"activationDate\":\"2026-12-11\","
            + "\"configurationOptions\":[{\"name\":\"LICENSE_TYPE\",\"value\":\"ACADEMIC\"}],\"signature\":\"AAAA\"}";

    /**
     * Stays null until serve runs. stopServer checks for that, so tests that start no server still
     * tear down without error.
     */
    private HttpServer server;
    /**
     * One "URI body" entry per request, in arrival order. Its size also selects the status in
     * serve.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Holds null for requests without the header, because getFirst returns null when the header is
     * absent.
     */
    private final List<String> proxyAuthorizations = new ArrayList<>();

    /**
     * Starts a server on 127.0.0.1 that records "path body" of each request, and the Proxy-Authorization
     * header it got, and answers the body with the statuses in turn, the last one from then on.
     */
    private String serve(String body, int... statuses) throws IOException {
        // Port 0 makes the system pick a free port, and the returned URL reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request is recorded before the status is chosen, so requests.size() is already
            // the 1-based number of this request.
            requests.add(exchange.getRequestURI() + " " + new String(ByteStreams.toByteArray(exchange.getRequestBody()), Charsets.UTF_8));
            proxyAuthorizations.add(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            byte[] bytes = body.getBytes(Charsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // Sent on every response so that a 407 looks like a Basic proxy challenge to the
            // client.
            exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
            // With statuses {407, 403}, the first request has size 1 and gets index 0, so 407. The
            // second gets index 1, so 403. The third gets min(3,2)-1 = 1, so 403 again. A single
            // status answers every request.
            exchange.sendResponseHeaders(statuses[Math.min(requests.size(), statuses.length) - 1], bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * A fixed date and fixed MAC addresses make the JSON repeatable, so tests can compare it with
     * the recorded request body.
     */
    private static ActivationRequest request() {
        ActivationRequest request = new ActivationRequest();
        request.setUsername("jane");
        request.setPassword("secret");
        request.setSerial("K7M2Q-9RTW4-HXP3N-ZA816");
        request.setDate(Date.valueOf("2026-12-11"));
        request.setEdition(Edition.ENTERPRISE_PLATFORM);
        request.setVersion("4.2");
        request.setMacAddresses(Arrays.asList("00:11:22:33:44:55"));
        request.setDefaultInfo();
        return request;
    }

    /**
     * Fails the test if the call returns normally or throws anything other than a
     * LicensingException.
     */
    private static String errorLabel(Executable call) {
        return assertThrows(LicensingException.class, call).getErrorLabel();
    }

    /**
     * The socket is closed on leaving the try, so connecting to the returned port is refused
     * unless something else has taken it in the meantime.
     */
    private static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void checksSerialFormatAndChecksum() {
        assertTrue(Activations.checkSerialFormat("K7M2Q-9RTW4-HXP3N-ZA816"));
        assertFalse(Activations.checkSerialFormat("K7M2Q-9RTW4-HXP3N-ZA817"));
        assertFalse(Activations.checkSerialFormat("K7M2Q9RTW4HXP3NZA816"));
        assertFalse(Activations.checkSerialFormat(null));
    }

    @Test
    void activationRequestJsonEncodingAndMaskedPassword() throws Exception {
        ActivationRequest request = request();
        JSONObject json = (JSONObject) JSONValue.parse(request.toJsonString());
        assertEquals("2026-12-11", json.get("date"));
        assertEquals("Enterprise Platform", json.get("edition"));
        // The JSON carries the password in clear, while toString masks it (checked below).
        assertEquals("secret", json.get("password"));
        assertTrue(((String) json.get("info")).contains("java.version"));
        assertEquals(request.toJsonString(), new String(Base64.decodeBase64(request.toEncodedString()), Charsets.UTF_8));
        assertTrue(request.toString().contains("password=******"));
        assertFalse(request.toString().contains("secret"));
    }

    @Test
    void activateRefusalCarriesTheServerMessage() throws Exception {
        // Detail.message here is an array, and its first element becomes the error label.
        String url = serve("{\"Detail\":{\"message\":[\"Serial already activated\"]}}", 403);
        System.setProperty("com.cyderex.services.licensing.activate.url", url + "/activate");
        ActivationRequest request = request();
        assertEquals("Serial already activated", errorLabel(() -> LicensingClient.newClient().activate(request)));
        // The body sent is exactly the request's toJsonString.
        assertEquals("/activate " + request.toJsonString(), requests.get(0));
    }

    @Test
    void activateOnAClosedPortIsAConnectionError() throws Exception {
        System.setProperty("com.cyderex.services.licensing.activate.url", "http://127.0.0.1:" + closedPort() + "/activate");
        // A refused connection maps to the "Connection error" label.
        assertEquals("Connection error", errorLabel(() -> LicensingClient.newClient().activate(request())));
    }

    @Test
    void unverifiableActivationIsRefused() throws Exception {
        System.setProperty("com.cyderex.services.licensing.activate.url", serve(ACTIVATION, 200) + "/activate");
        LicensingException e = assertThrows(LicensingException.class, () -> LicensingClient.newClient().activate(request()));
        assertEquals("Invalid activation", e.getErrorLabel());
        // The cause names the vendor key file. This separates it from the license-server key
        // checked in the ping test.
        assertTrue(e.getCause().getMessage().contains("cyderex_licensing.public_key.der"));
    }

    @Test
    void storedUnverifiableActivationIsRefused(@TempDir File dir) throws Exception {
        File file = new File(dir, "activation");
        // A stored activation is the Base64 of its JSON. Reading it back still checks the
        // signature, so the same refusal follows.
        Files.write(Base64.encodeBase64String(ACTIVATION.getBytes(Charsets.UTF_8)), file, Charsets.UTF_8);
        assertEquals("Invalid activation", errorLabel(() -> ActivationObject.deserialize(file, "secret", false)));
    }

    @Test
    void rawActivationRequest() throws Exception {
        String raw = "{\"serial\":\"K7M2Q-9RTW4-HXP3N-ZA816\",\"password\":\"secret\",\"edition\":\"Enterprise Platform\"}";
        RawActivationRequest request = new RawActivationRequest(raw);
        assertEquals("K7M2Q-9RTW4-HXP3N-ZA816", request.getSerial());
        assertEquals("secret", request.getPassword());
        assertEquals("Enterprise Platform", request.getEdition());
        // Unparsable JSON and JSON with the edition field missing both give "Invalid activation
        // request".
        assertEquals("Invalid activation request", errorLabel(() -> new RawActivationRequest("{serial").getSerial()));
        assertEquals("Invalid activation request", errorLabel(() -> new RawActivationRequest("{}").getEdition()));

        System.setProperty("com.cyderex.services.licensing.activate.url", serve(ACTIVATION, 200) + "/activate");
        assertEquals("Invalid activation", errorLabel(() -> LicensingClient.newClient().activate(request)));
        // The raw string is forwarded as the body unchanged, not re-encoded.
        assertEquals("/activate " + raw, requests.get(0));
    }

    @Test
    void pingTheVendorOrALicenseServer() throws Exception {
        // One server plays both the vendor ping endpoint and a license server. requests.get(0) is
        // the vendor call and get(1) is the license-server call.
        String url = serve(ACTIVATION, 200);
        System.setProperty("com.cyderex.services.licensing.ping.url", url + "/checkActivation");
        assertEquals("Invalid activation", errorLabel(() -> LicensingClient.newClient().ping(request())));
        // Given only a base URL, the license-server client adds /licensing/ping itself.
        LicensingClient licenseServer = LicensingClient.newBuilder().licenseServerUrl(url).build();
        LicensingException e = assertThrows(LicensingException.class, () -> licenseServer.ping(request()));
        assertEquals("Invalid activation", e.getErrorLabel());
        // Answers from a license server are checked against a different key file than vendor
        // answers.
        assertTrue(e.getCause().getMessage().contains("cyderex_licensing_server.public_key.der"));
        assertTrue(requests.get(0).startsWith("/checkActivation "));
        assertTrue(requests.get(1).startsWith("/licensing/ping "));
    }

    @Test
    void getSerial() throws Exception {
        System.setProperty("com.cyderex.services.licensing.get_serial.url",
                serve("{\"serial\":\"K7M2Q-9RTW4-HXP3N-ZA816\"}", 200) + "/getSerial");
        SerialRequest request = new SerialRequest();
        request.setUsername("jane");
        request.setDate(Date.valueOf("2026-12-11"));
        request.setEdition(Edition.BPM_PLATFORM_COMMUNITY_EDITION);
        SerialObject serial = LicensingClient.newClient().getSerial(request);
        assertEquals("K7M2Q-9RTW4-HXP3N-ZA816", serial.getSerial());
        assertTrue(requests.get(0).startsWith("/getSerial "));
        // The serial request writes its date as year-month-day and the edition as its external
        // name.
        assertTrue(requests.get(0).contains("\"date\":\"2026-12-11\""));
        assertTrue(requests.get(0).contains("\"edition\":\"BPM Platform Community Edition\""));
    }

    @Test
    void getLicenseTypeFromTheVendorOrALicenseServer() throws Exception {
        // This answer has no signature field, and both calls below still return its licenseType.
        String url = serve("{\"licenseType\":\"ACADEMIC\"}", 200);
        System.setProperty("com.cyderex.services.licensing.get_license_type.url", url + "/getLicenseType");
        LicenseTypeRequest request = new LicenseTypeRequest();
        request.setSerial("K7M2Q-9RTW4-HXP3N-ZA816");
        request.setEdition(Edition.ENTERPRISE_PLATFORM);
        assertEquals(LicenseType.ACADEMIC, LicensingClient.newClient().getLicenseType(request).getLicenseType());
        assertEquals(LicenseType.ACADEMIC,
                LicensingClient.newBuilder().licenseServerUrl(url).build().getLicenseType(request).getLicenseType());
        assertTrue(requests.get(0).startsWith("/getLicenseType "));
        assertTrue(requests.get(0).contains("\"edition\":\"Enterprise Platform\""));
        // The license-server client adds /licensing/licenseType to the base URL.
        assertTrue(requests.get(1).startsWith("/licensing/licenseType "));
    }

    @Test
    void configurationOptionsWithoutActivation() {
        // Without an activation, options fall back to defaults: UPDATE_CHECK is false,
        // LICENSE_TYPE is COMMERCIAL, and getConfigurationOption returns the fallback it is given.
        assertFalse(ConfigurationOption.UPDATE_CHECK.getBoolean(null));
        assertEquals(LicenseType.COMMERCIAL, ConfigurationOption.LICENSE_TYPE.getEnum(LicenseType.class, null));
        assertEquals("fallback", ConfigurationOption.getConfigurationOption("TEAM_WORKING", null, "fallback"));
    }

    @Test
    void editionExternalNames() throws Exception {
        assertEquals("BPM Platform Professional Edition", Edition.BPM_PLATFORM_PROFESSIONAL_EDITION.getExternalName());
        assertEquals("Mobile Platform Community Edition", Edition.MOBILE_PLATFORM_COMMUNITY_EDITION.getExternalName());
        // Round-trips every edition, so each external name resolves back to its own edition.
        for (Edition edition : Edition.values()) {
            assertEquals(edition, Edition.fromExternalName(edition.getExternalName()));
        }
        assertEquals("Invalid edition", errorLabel(() -> Edition.fromExternalName("Home Edition")));
    }

    @Test
    void errorLabels() {
        // A label comes only from Detail.message, taken as a string or as the first array element.
        // Other JSON, or a body that is not JSON, gives "Unexpected error".
        assertEquals("Expired", LicensingException.getErrorLabel("{\"Detail\":{\"message\":\"Expired\"}}"));
        assertEquals("Expired", LicensingException.getErrorLabel("{\"Detail\":{\"message\":[\"Expired\",\"Other\"]}}"));
        assertEquals("Unexpected error", LicensingException.getErrorLabel("{\"message\":\"Expired\"}"));
        assertEquals("Unexpected error", LicensingException.getErrorLabel("<html>Bad gateway</html>"));
        // A connect timeout, an unknown host and any other exception each map to their own label.
        assertEquals("Connection timeout", LicensingException.getErrorLabel(new ConnectTimeoutException()));
        assertEquals("Connection error", LicensingException.getErrorLabel(new UnknownHostException()));
        assertEquals("Unexpected error", LicensingException.getErrorLabel(new IllegalStateException()));
    }

    @Test
    void goesThroughAnAuthenticatingProxy() throws Exception {
        // The server acts as the proxy. It answers 407 first, then 403 with the message the client
        // must report.
        serve("{\"Detail\":{\"message\":\"Through the proxy\"}}", 407, 403);
        // The target port is closed, so the message can only have arrived through the proxy.
        String target = "http://127.0.0.1:" + closedPort() + "/activate";
        System.setProperty("com.cyderex.services.licensing.activate.url", target);
        LicensingClient client = LicensingClient.newBuilder().proxy("127.0.0.1", server.getAddress().getPort())
                .proxyCredentials("proxyuser", "proxypass").build();
        assertEquals("Through the proxy", errorLabel(() -> client.activate(request())));
        // The second request line starts with the full target URL, because requests through a
        // proxy carry the absolute URI.
        assertTrue(requests.get(1).startsWith(target + " "));
        // The first attempt has no Proxy-Authorization header. The retry after the 407 sends Basic
        // with the Base64 of "user:password".
        assertEquals(Arrays.asList(null, "Basic " + Base64.encodeBase64String("proxyuser:proxypass".getBytes(Charsets.UTF_8))),
                proxyAuthorizations);
    }
}
