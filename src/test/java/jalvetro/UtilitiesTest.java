package jalvetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilitiesTest
{
    @Test
    void specialCharactersAndCompressionRoundTrip() throws Exception
    {
        JalveTro tro = new JalveTro("localhost", "5050");
        String s = "it's Ann's";
        // Each apostrophe becomes -apos-, and restoreValues turns it back.
        assertEquals("it-apos-s Ann-apos-s", tro.replaceSpecial(s));
        assertEquals(s, tro.restoreValues(tro.replaceSpecial(s)));

        assertEquals("first payload", JalveTro.decompress(tro.compress("first payload")));
        // A second, different payload checks that one compress call leaves nothing behind for the
        // next.
        byte[] second = tro.compress("second, other payload");
        assertTrue(second.length > 0);
        assertEquals("second, other payload", JalveTro.decompress(second));
    }
}
