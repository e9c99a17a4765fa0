/*
 * Exercises UserDetails' stored user row. A second insert for the same client id leaves the first
 * row intact, and the stored password is not the text given. isPaidAccount follows raw SET updates
 * and can be looked up by a column other than the one updated.
 */
package dorvivel.com.dorvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {

    private final UserDetails details = new UserDetails(RuntimeEnvironment.getApplication());

    @Test
    public void aClientIsInsertedOnce() throws Exception {
        details.insertUserDetails(7, 0, "first", "secret", "2000", 0);
        // Every field differs from the first insert, so an overwrite would show in the username or
        // paidAccount checked below.
        details.insertUserDetails(7, 9, "second", "other", "5000", 1);

        JSONObject user = details.getUserObject("clientId", 7);
        assertEquals("first", user.getString("username"));
        assertEquals("0", user.getString("paidAccount"));
    }

    /** The row keeps no password as given, only a salted hash of it. */
    @Test
    public void thePasswordIsNotKeptAsGiven() throws Exception {
        details.insertUserDetails(5, 0, "user", "secret", "2000", 0);

        assertFalse(details.getUserObject("clientId", 5).getString("password").contains("secret"));
    }

    /** As sign-in and a purchase update the row: the cloud user id first, then the paid flag. */
    @Test
    public void paidAccountFollowsTheUpdates() {
        details.insertUserDetails(3, 0, "user", "secret", "2000", 0);
        assertFalse(details.isPaidAccount("clientId", 3, "paidAccount"));

        details.updateUserDetails("clientId", 3, "SET cloudUserId=42");
        details.updateUserDetails("clientId", 3, "SET paidAccount=1");

        // After both updates the row is found by cloudUserId 42 with paidAccount 1, while 43
        // matches no row, which gives false.
        assertTrue(details.isPaidAccount("cloudUserId", 42, "paidAccount"));
        assertFalse(details.isPaidAccount("cloudUserId", 43, "paidAccount"));
    }
}
