package ai.advance.sdk.formatter;

import ai.advance.sdk.exception.FormatException;
import org.junit.Test;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class FormatterTest {

    private static String nik(String day, String month, int age) {
        return "317101" + day + month + String.format("%02d", (LocalDate.now().getYear() - age) % 100) + "0001";
    }

    private static void assertRefused(Runnable create, String message) {
        try {
            create.run();
            fail("expected FormatException: " + message);
        } catch (FormatException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void nikChecksDigitsDayMonthAndAge() {
        String man = nik("15", "08", 30);
        assertEquals(man, new NIKFormatter(man).format());
        String woman = nik("55", "08", 30);
        assertEquals(woman, new NIKFormatter(woman).format());

        for (String bad : new String[]{nik("32", "08", 30), nik("00", "08", 30), nik("15", "13", 30),
                nik("15", "08", 10), "31710115089A0001"}) {
            assertRefused(() -> new NIKFormatter(bad), "invalid nik: " + bad);
        }
    }

    @Test
    public void nameIsUpperCasedWithSpacesFolded() {
        assertEquals("SITI NURHALIZA", new NameFormatter("Siti   Nurhaliza").format());
        assertRefused(() -> new NameFormatter(" Siti"), "invalid name:  Siti");
    }

    @Test
    public void mobileTakesIndonesianNumbersOnly() {
        assertEquals("+6281234567890", new MobileFormatter("+6281234567890").format());
        assertRefused(() -> new MobileFormatter("081234567890"), "invalid mobile: 081234567890");
    }

    @Test
    public void emptyValueIsRefused() {
        assertRefused(() -> new MobileFormatter(""), "value can not be null or empty");
    }
}
