/*
 * Base for value validators. The constructor rejects null, empty and non-round-trippable text,
 * subclasses add their own checks after super, and format returns the normalized form.
 */
package ai.advance.sdk.formatter;

import ai.advance.sdk.exception.FormatException;

import java.nio.charset.StandardCharsets;

public abstract class Formatter {

    protected String value;

    Formatter(String value){
        this.value = value;
        if (value == null || value.equals("")) {
            throw new FormatException("value can not be null or empty");
        }
        // Encoding to UTF-8 and decoding back changes strings with unpaired surrogates, because
        // they become replacement characters, so such a value fails the equality check.
        String utf8 = new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        if (!utf8.equals(value)) {
            throw new FormatException("invalid utf-8 value: " + value);
        }
    }

    public abstract String format();
}
