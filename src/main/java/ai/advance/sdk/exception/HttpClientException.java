/*
 * Unchecked exception for failed HTTP calls, carrying the status code and, for error replies, the
 * response body text.
 */
package ai.advance.sdk.exception;

public class HttpClientException extends RuntimeException {

    private int code;
    private String response;

    public HttpClientException(int code, String message, String response) {
        super(message);
        this.code = code;
        this.response = response;
    }

    /**
     * Used for I/O failures, where no status exists, so code stays 0 and response stays null.
     */
    public HttpClientException(String message, Throwable tr) {
        super(message, tr);
    }


    public int getCode() {
        return code;
    }


    public String getResponse() {
        return response;
    }
}
