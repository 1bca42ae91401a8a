/*
 * Validates a 16-digit number by checking its digit layout and an age derived from two of its
 * digits. format returns the value unchanged.
 */
package ai.advance.sdk.formatter;

import ai.advance.sdk.exception.FormatException;

import java.time.LocalDate;
import java.util.regex.Pattern;

public class NIKFormatter extends Formatter {

    private static Pattern regex = Pattern.compile("^[0-9]{16}$");

    public NIKFormatter(String nik) {
        super(nik);
        // The regex check runs first, and && short-circuits, so the parseInt calls in the later
        // checks only ever see digits.
        if (!(isValidNIK() && isValidDate() && isValidMonth() && isValidYear(16, 80))) {
            throw new FormatException("invalid nik: " + nik);
        }
    }


    @Override
    public String format() {
        return value;
    }

    private boolean isValidNIK() {
        return regex.matcher(value).matches();
    }

    /**
     * Checks digits 7 and 8 as a pair. A first digit of 8 or 9 fails. A first digit of 3 or 7
     * needs a second digit of 0 or 1, and 0 or 4 needs a second digit of 1 to 9. For example 31
     * and 41 pass, while 32 and 40 fail.
     */
    private boolean isValidDate() {
        int highDate = Integer.parseInt(value.substring(6, 7));
        int lowDate = Integer.parseInt(value.substring(7, 8));
        boolean flag = true;
        if (highDate == 3 || highDate == 7) {
            flag = lowDate < 2;
        } else if (highDate == 0 || highDate == 4) {
            flag = lowDate > 0;
        }
        return !(highDate >= 8 || !flag);
    }

    /**
     * Digits 9 and 10 must form 01 to 12.
     */
    private boolean isValidMonth() {
        int month = Integer.parseInt(value.substring(8, 10));
        return month > 0 && month < 13;
    }

    private boolean isValidYear(int minValidAge, int maxValidAge) {
        int age = calculateAge(value);
        return age >= minValidAge && age <= maxValidAge;
    }

    /**
     * Digits 11 and 12 give a two-digit year. If it exceeds the current year modulo 2000, it is
     * read as 1900 + year, otherwise as 2000 + year. With the current year's tail at 24, a code of
     * 90 gives 1900 + 90, and 05 gives 1900 + 5 + 100.
     */
    private int calculateAge(String nik) {
        int nowYear = LocalDate.now().getYear();
        int tailOfNowYear = nowYear % 2000;
        int yearOfNik = Integer.parseInt(nik.substring(10, 12));
        int yearOfBirth = 1900;
        if (yearOfNik > tailOfNowYear) {
            yearOfBirth += yearOfNik;
        } else {
            yearOfBirth = yearOfBirth + yearOfNik + 100;
        }
        return nowYear - yearOfBirth;
    }
}
