/*
 * Checks three AppUtils helpers: the card-number hash, the result codes of the digit validator,
 * and ISO date parsing and formatting with the JST shift.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void cardHashPadsTheNumberAndFailsWithoutKey() throws Exception {
        JSONObject info = new JSONObject().put("hash_algorithm", "SHA256").put("fixed_value", "F").put("hash_key", "k");
        // A 15-digit number hashes the same as that number with a leading zero, so the number is
        // padded before hashing; the SHA-256 hex result is 64 characters long.
        Map<String, String> padded = AppUtils.computeCardHash("123456789012345", info);
        assertEquals("success", padded.get("status"));
        assertEquals(64, padded.get("credit_card_no_hash").length());
        assertEquals(padded.get("credit_card_no_hash"),
                AppUtils.computeCardHash("0123456789012345", info).get("credit_card_no_hash"));

        // info.put changes the same object, so hash_key is now empty, which gives status failure
        // and an empty hash.
        Map<String, String> failed = AppUtils.computeCardHash("4111", info.put("hash_key", ""));
        assertEquals("failure", failed.get("status"));
        assertEquals("", failed.get("credit_card_no_hash"));
    }

    @Test
    public void digitValidationCodes() {
        // Third argument minimum length, fourth maximum. Codes: 0 valid, or empty when not
        // required; 1 empty when required; 2 shorter than the minimum (3 under 5); 3 longer than
        // the maximum (5 over 4); 4 a non-digit within bounds.
        assertEquals(0, AppUtils.validateDigits("1234", true, 4, 4));
        assertEquals(1, AppUtils.validateDigits("", true, 4, 4));
        assertEquals(0, AppUtils.validateDigits("", false, 4, 4));
        assertEquals(2, AppUtils.validateDigits("12a", true, 5, 0));
        assertEquals(3, AppUtils.validateDigits("12345", true, 1, 4));
        assertEquals(4, AppUtils.validateDigits("12a4", true, 1, 0));
    }

    @Test
    public void jstParsingAddsNineHoursAndFormattingUndoesIt() {
        // The default zone is set to UTC so the plain parse gets no host offset; the JST parse
        // then comes out 32,400,000 ms (9 hours) later, and formatting takes them off again.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long plain = AppUtils.parseIsoDateTime("2026-12-01T10:00:00Z");
        long jst = AppUtils.parseIsoDateTimeJst("2026-12-01T10:00:00Z");
        assertEquals(9 * 60 * 60 * 1000L, jst - plain);
        assertEquals("2026-12-01T10:00:00Z", AppUtils.formatIsoDateTimeJst(jst));
        // An unparsable string yields 0.
        assertEquals(0, AppUtils.parseIsoDateTimeJst("not a date"));
        assertEquals("2026/12/01", AppUtils.formatDate(AppUtils.parseDate("2026-12-01"), "yyyy/MM/dd"));
    }
}
