/*
 * Validates a personal name against a character pattern. format uppercases the name and collapses
 * whitespace.
 */
package ai.advance.sdk.formatter;

import ai.advance.sdk.exception.FormatException;

import java.util.regex.Pattern;

public class NameFormatter extends Formatter {

    /**
     * The first and last characters must each be a letter, comma, period or apostrophe, so any
     * accepted name has at least two characters.
     */
    private static Pattern regex = Pattern.compile("^[A-Za-z,.']['.,-_A-Za-z ]*[A-Za-z,.']$");

    public NameFormatter(String name) {
        super(name);
        if (!regex.matcher(value).matches()) {
            throw new FormatException("invalid name: " + name);
        }
    }

    @Override
    public String format() {
        // Each run of whitespace becomes a single space. For example "ann  lee" becomes "ANN LEE".
        return value.toUpperCase().replaceAll("\\s+"," ");
    }
}
