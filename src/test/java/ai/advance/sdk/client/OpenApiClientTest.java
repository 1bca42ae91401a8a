package ai.advance.sdk.client;

import ai.advance.sdk.exception.HttpClientException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OpenApiClientTest {

    private HttpServer server;
    private OpenApiClient client;
    private String method;
    private String path;
    private Headers headers;
    private String body;
    private int answerCode = 200;
    private String answer = "{\"code\":\"SUCCESS\"}";

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            body = readAll(exchange.getRequestBody());
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answerCode, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        client = new OpenApiClient("http://127.0.0.1:" + server.getAddress().getPort(), "ak", "sk");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void jsonRequestIsSignedAndReturnsTheAnswer() throws Exception {
        String json = "{\"nik\":\"3171234567890123\"}";
        assertEquals(answer, client.request("/openapi/face/check", json));
        assertEquals("POST", method);
        assertEquals("/openapi/face/check", path);
        assertEquals("application/json", headers.getFirst("Content-Type"));
        assertEquals(json, body);
        assertSigned("/openapi/face/check", "application/json");

        assertEquals(answer, client.request("openapi/face/check", json));
        assertEquals("/openapi/face/check", path);
        assertSigned("/openapi/face/check", "application/json");
    }

    @Test
    public void multipartRequestSendsFieldsAndFiles() throws Exception {
        File file = File.createTempFile("photo", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file bytes".getBytes(StandardCharsets.UTF_8));
        Map<String, String> params = Collections.singletonMap("name", "BUDI");
        Map<String, File> files = Collections.singletonMap("image", file);

        assertEquals(answer, client.request("/openapi/upload", params, files));
        String contentType = headers.getFirst("Content-Type");
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        String boundary = contentType.substring(contentType.indexOf('=') + 1);
        assertEquals("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"name\"\r\n\r\nBUDI\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"image\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\nfile bytes\r\n"
                + "--" + boundary + "--", body);
        assertSigned("/openapi/upload", contentType);

        assertEquals(answer, client.request("/openapi/upload", params, Collections.<String, File>emptyMap()));
        contentType = headers.getFirst("Content-Type");
        boundary = contentType.substring(contentType.indexOf('=') + 1);
        assertEquals("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"name\"\r\n\r\nBUDI\r\n"
                + "--" + boundary + "--", body);
    }

    @Test
    public void failuresThrowHttpClientException() throws IOException {
        answerCode = 401;
        answer = "{\"code\":\"UNAUTHORIZED\"}";
        try {
            client.request("/openapi/face/check", "{}");
            fail("expected HttpClientException");
        } catch (HttpClientException e) {
            assertEquals(401, e.getCode());
            assertEquals(answer, e.getResponse());
        }

        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        try {
            new OpenApiClient("http://127.0.0.1:" + freePort, "ak", "sk").request("/openapi/face/check", "{}");
            fail("expected HttpClientException");
        } catch (HttpClientException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    private void assertSigned(String apiName, String contentType) throws Exception {
        String date = headers.getFirst("Date");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("sk".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal(("POST$" + apiName + "$" + contentType + "$" + date + "$").getBytes(StandardCharsets.UTF_8));
        assertEquals("ak:" + Base64.getEncoder().encodeToString(signature), headers.getFirst("Authorization"));
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toString("UTF-8");
    }
}
