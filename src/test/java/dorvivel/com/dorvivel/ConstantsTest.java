/*
 * Tests that Constants.encrypt gives the same output for the same input, that decrypt reverses it,
 * and that an empty password throws.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void encryptedLineDecryptsWithItsPassword() {
        String line = "John Smith,+35799123456,john@example.com";
        String encrypted = Constants.encrypt("secret-password", line);

        // The ciphertext differs from the plaintext and is deterministic.
        assertNotEquals(line, encrypted);
        assertEquals(encrypted, Constants.encrypt("secret-password", line));
        assertEquals(line, Constants.decrypt("secret-password", encrypted));
    }

    @Test(expected = NullPointerException.class)
    public void emptyPasswordIsRefused() {
        Constants.encrypt("", "text");
    }
}
