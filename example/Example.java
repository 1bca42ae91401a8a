/*
 * Runs the SDK: checks a name, NIK and mobile, sends them as JSON, then uploads a file with a field.
 * Usage: Example <host> <accessKey> <secretKey> <name> <nik> <mobile> <file>
 */

import ai.advance.sdk.client.OpenApiClient;
import ai.advance.sdk.exception.FormatException;
import ai.advance.sdk.exception.HttpClientException;
import ai.advance.sdk.formatter.MobileFormatter;
import ai.advance.sdk.formatter.NIKFormatter;
import ai.advance.sdk.formatter.NameFormatter;

import java.io.File;
import java.util.Collections;

public class Example {

    public static void main(String[] args) {
        OpenApiClient client = new OpenApiClient(args[0], args[1], args[2]);
        try {
            String name = new NameFormatter(args[3]).format();
            String nik = new NIKFormatter(args[4]).format();
            String mobile = new MobileFormatter(args[5]).format();
            String json = String.format("{\"name\":\"%s\",\"nik\":\"%s\",\"mobile\":\"%s\"}", name, nik, mobile);
            System.out.println(client.request("/openapi/verification/v1/identity-check", json));
            System.out.println(client.request("/openapi/face-identity/v1/upload",
                    Collections.singletonMap("nik", nik), Collections.singletonMap("image", new File(args[6]))));
        } catch (FormatException e) {
            System.out.println("format error: " + e.getMessage());
        } catch (HttpClientException e) {
            System.out.println("request failed: " + e.getMessage() + ", code " + e.getCode() + ", response " + e.getResponse());
        }
    }
}
