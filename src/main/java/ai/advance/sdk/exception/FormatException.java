/*
 * Unchecked exception thrown by the formatter classes when an input value is rejected.
 */
package ai.advance.sdk.exception;

public class FormatException extends RuntimeException{

    public FormatException(String msg){
        super(msg);
    }
}
