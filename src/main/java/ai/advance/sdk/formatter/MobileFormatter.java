/*
 * Accepts a mobile number only in the form "+62" followed by 3 to 18 digits, and returns it
 * unchanged.
 */
package ai.advance.sdk.formatter;

import ai.advance.sdk.exception.FormatException;

import java.util.regex.Pattern;

public class MobileFormatter extends Formatter {

    private static Pattern regex = Pattern.compile("^\\+62\\d{3,18}$");

    public MobileFormatter(String mobile) {
        super(mobile);
        if (!regex.matcher(value).matches()) {
            throw new FormatException("invalid mobile: " + value);
        }
    }

    @Override
    public String format() {
        return value;
    }
}
