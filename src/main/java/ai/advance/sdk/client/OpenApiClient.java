/*
 * Sends signed POST requests to an HTTP API and returns the response body as a UTF-8 string. Both
 * public request methods go through request0, which picks a JSON or multipart/form-data body,
 * signs the path, content type and current GMT date with an HMAC-SHA256 keyed by the secret key,
 * then writes the body and reads the reply. Multipart bodies are built by writeMultipartData, and
 * every stream plus the connection is released in request0's finally block. Non-200 replies and
 * I/O failures surface as HttpClientException.
 */
package ai.advance.sdk.client;

import ai.advance.sdk.exception.HttpClientException;
import ai.advance.sdk.utils.EncodeUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

public class OpenApiClient {

    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private String apiHost;
    private String accessKey;
    /**
     * Used only as the HMAC key for the signature and never sent on the wire; the access key
     * travels in the Authorization header instead.
     */
    private String secretKey;

    public OpenApiClient(String apiHost, String accessKey, String secretKey) {
        this.apiHost = apiHost;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    private String readFullyAsString(InputStream inputStream, String encoding) throws IOException {
        return readFully(inputStream).toString(encoding);
    }

    /**
     * Copies the stream in 16 KB chunks until read returns -1, so it blocks until the peer closes
     * the stream and holds the whole body in memory.
     */
    private ByteArrayOutputStream readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos;
    }

    public String request(String apiName, String json) {
        return request0(apiName, json, null, null);
    }


    /**
     * Passing a Map for data makes request0 choose multipart, even when files is null or empty.
     */
    public String request(String apiName, Map<String, String> params, Map<String, File> files) {
        return request0(apiName, params, files, null);
    }

    /**
     * The body type follows data: a Map, or a non-empty files map, gives multipart; otherwise data
     * must be a String of JSON. Extra headers are applied after Date, Authorization and
     * Content-Type, so a matching key replaces those values.
     */
    String request0(String apiName, Object data, Map<String, File> files, Map<String, String> headers) {
        // A leading slash is added when missing, so "a/b" and "/a/b" both produce apiHost +
        // "/a/b"; the signature later reuses this same path.
        String urlStr = apiHost + (apiName.startsWith("/") ? apiName : "/" + apiName);
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        InputStream errorStream = null;
        OutputStream outputStream = null;


        // The range is 10000000 to 19999998, always eight digits, and it is combined with the
        // current millis so the boundary varies between calls.
        int randInt = 10000000 + new Random().nextInt(9999999);
        String boundary = "---AD1238MJL7" + System.currentTimeMillis() + "I" + randInt;
        boolean isMultiPart = data instanceof Map || (files != null && !files.isEmpty());
        String contentType = isMultiPart ? "multipart/form-data; boundary=" + boundary : CONTENT_TYPE_JSON;


        try {
            // signature input: method$path$content-type$date$
            StringBuilder stringBuilder = new StringBuilder();
            String separator = "$";
            // Locale.US keeps day and month names in English whatever the JVM locale is, and the
            // GMT zone keeps the header consistent with the literal 'GMT' suffix.
            DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String gmtNow = df.format(new Date());
            // The string signed has the form POST$path$contentType$date$, with a trailing
            // separator. For multipart it includes the boundary, so the signed content type must
            // equal the header sent.
            stringBuilder.append("POST")
                    .append(separator).append(urlStr.substring(apiHost.length()))
                    .append(separator).append(contentType)
                    .append(separator).append(gmtNow)
                    .append(separator);

            String b64 = DatatypeConverter.printBase64Binary(EncodeUtil.encodeHmacSha256(secretKey, stringBuilder.toString()));
            // The header value is accessKey, a colon, then the Base64 of the HMAC bytes.
            String authorization = String.format("%s:%s", accessKey, b64);

            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Date", gmtNow);
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Content-Type", contentType);

            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();
            outputStream = conn.getOutputStream();


            if (isMultiPart) {
                writeMultipartData(outputStream, (Map<String, String>) data, files, boundary);
            } else {
                String json = (String) data;
                outputStream.write(json.getBytes(StandardCharsets.UTF_8));
            }


            outputStream.flush();
            outputStream.close();
            // Nulling the reference after close stops the finally block from closing it a second
            // time.
            outputStream = null;

            int code = conn.getResponseCode();
            // Only 200 counts as success. Codes of 400 and above carry the error body when one is
            // available, while other codes such as 201 or 3xx throw with a null response.
            if (code != HttpURLConnection.HTTP_OK) {
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    errorStream = conn.getErrorStream();
                    String response = errorStream == null ? null : readFullyAsString(errorStream, "UTF-8");
                    throw new HttpClientException(code, "request to " + apiName + " failed: http code " + code, response);
                } else {
                    throw new HttpClientException(code, "request to " + apiName + " failed: http code " + code, null);
                }
            }

            inputStream = conn.getInputStream();
            return readFullyAsString(inputStream, "UTF-8");

        } catch (IOException e) {
            // Any IOException, whether from connecting, writing or reading, is wrapped, so callers
            // see only the unchecked HttpClientException.
            throw new HttpClientException("request to " + apiName + " failed: http code " + e.getMessage(), e);
        } finally {
            safeClose(outputStream);
            safeClose(inputStream);
            safeClose(errorStream);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Close failures are swallowed so that cleanup in finally cannot hide the exception already
     * propagating.
     */
    private void safeClose(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            //do nothing
        }
    }


    /**
     * Writes all text fields first, then each file, then the closing delimiter. Each part is
     * "--boundary" CRLF, headers, a blank line, the content and CRLF.
     */
    private void writeMultipartData(OutputStream outputStream,
                                    Map<String, String> params, Map<String, File> files, String boundary) throws IOException {
        String partSection = TWO_HYPHENS + boundary + LINE_END;
        String partOver = TWO_HYPHENS + boundary + TWO_HYPHENS;

        // 组装参数数据
        if (params != null && !params.isEmpty()) {
            StringBuilder strBuf = new StringBuilder();

            for (Map.Entry<String, String> entry : params.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                // Null values are skipped entirely, so no empty part is sent for them.
                if (value == null) {
                    continue;
                }

                strBuf.append(partSection);
                strBuf.append("Content-Disposition: form-data; name=\"").append(name)
                        .append("\"").append(LINE_END);
                strBuf.append(LINE_END);
                strBuf.append(value);
                strBuf.append(LINE_END);
            }
            outputStream.write(strBuf.toString().getBytes(StandardCharsets.UTF_8));
        }

        // 组装文件数据
        if (files != null && !files.isEmpty()) {
            StringBuilder strBuf = new StringBuilder(256);
            byte[] byteBuf = new byte[1024 * 32];
            int len;

            for (Map.Entry<String, File> entry : files.entrySet()) {
                File file = entry.getValue();
                strBuf.setLength(0);
                strBuf.append(partSection);
                strBuf.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                        .append("\"; filename=\"").append(file.getName()).append("\"")
                        .append(LINE_END);
                // The type is guessed from the file name alone. An unknown extension falls back to
                // application/octet-stream.
                String fileContentType = URLConnection.guessContentTypeFromName(file.getName());
                fileContentType = fileContentType == null ? "application/octet-stream" : fileContentType;
                strBuf.append("Content-Type: ").append(fileContentType).append(LINE_END);
                strBuf.append(LINE_END);
                outputStream.write(strBuf.toString().getBytes(StandardCharsets.UTF_8));

                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    while ((len = in.read(byteBuf)) != -1) {
                        outputStream.write(byteBuf, 0, len);
                    }
                    // The CRLF ends the file part before the next delimiter. It is written inside
                    // the try block, so the input stream is closed even if this write fails.
                    outputStream.write(LINE_END.getBytes());
                }
            }
        }

        // The final delimiter carries the trailing "--" and no CRLF after it.
        outputStream.write(partOver.getBytes());
        outputStream.flush();
    }
}
