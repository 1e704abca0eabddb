/*
 * Exercises ApiClient against StandInServer through the login, post and postForUser calls. One
 * test signs in, clears the client singleton and checks that a new client restores the user and
 * session cookie, then expires the CSRF token and expects the failed repost to be retried after a
 * single session request. The other checks that a refused sign-in leaves user 0 and that
 * postForUser refuses a call made for a different signed-in account before any request reaches the
 * server.
 */
package org.garlevik.buildermarket;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ApiClientTest extends AppTest {
    @Test public void aSignedInSessionComesBackInANewClientAndSurvivesAnExpiredToken() throws Exception {
        signIn();
        // Clearing the private static singleton makes the next ApiClient.get build a new client
        // from stored state, as after an app restart.
        java.lang.reflect.Field instance = ApiClient.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
        ApiClient fresh = api();
        assertEquals(StandInServer.MAYA, fresh.userId());
        assertEquals("Maya Phiri", fresh.userName());
        assertTrue(fresh.cookieHeader().startsWith("bm_session="));
        fresh.post("market_repost", ApiClient.params("kind", "community", "id", "11", "active", "1"));
        server.expireCsrf();
        JSONObject reply = fresh.post("market_repost", ApiClient.params("kind", "community", "id", "13", "active", "1"));
        assertTrue(reply.getBoolean("reposted"));
        int size = server.received.size();
        // The last three requests are the repost rejected for the expired token, one session
        // refresh and the retried repost, in that order.
        assertEquals("market_repost", server.received.get(size - 3).getString("op"));
        assertEquals("session", server.received.get(size - 2).getString("op"));
        assertEquals("market_repost", server.received.get(size - 1).getString("op"));
    }

    @Test public void aRefusedSignInLeavesNoUserAndAGuardedCallNeedsTheSameAccount() throws Exception {
        try { signIn(StandInServer.EMAIL, "nope"); fail(); } catch (ApiClient.Failure refused) { assertEquals(401, refused.status); assertEquals("That email and password do not match.", refused.getMessage()); }
        assertEquals(0, api().userId());
        signIn(StandInServer.SECOND_EMAIL, StandInServer.SECOND_PASSWORD);
        try { api().postForUser(StandInServer.MAYA, "upload_status", ApiClient.params("upload", "x")); fail(); } catch (ApiClient.Failure other) { assertEquals(401, other.status); }
        // The refusal happens in the client, so no upload_status request reaches the server at
        // all.
        assertFalse(server.received.toString().contains("upload_status"));
    }
}
