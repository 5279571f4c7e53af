/*
 * Checks SecurityUtils.hashPassword against a hash computed here with MessageDigest. Checks that
 * the API accepts the credentials built from the stored email and hash only when they match the
 * registered account. Checks RegexUtils.isValidEmail on valid and invalid addresses. The API test
 * registers a fresh account through BrirefenApi, then changes the stored password in
 * PreferencesManager between calls.
 */
package com.brirefen.app.rules;

import com.brirefen.app.AppHost;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.utils.RegexUtils;
import com.brirefen.app.utils.SecurityUtils;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The password hash, the WSSE digest the API checks, and the email pattern. */
@RunWith(RobolectricTestRunner.class)
public class SecurityRulesTest {

    /** The app sets up the Facebook SDK at start, and the SDK keeps its session from test to test. */
    @Before
    public void noFacebookSession() {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        AccessToken.setCurrentAccessToken(null);
    }

    /** The API stores this hash: SHA-512 of "password{salt}", digested again with it 49 times, in Base64. */
    @Test
    public void passwordHashIsTheSaltedIteratedSha512() throws Exception {
        // The second password checks that non-ASCII characters are hashed as their UTF-8 bytes.
        for (String password : new String[]{"secret1", "pässwörd €"}) {
            byte[] salted = (password + "{" + Constants.SALT + "}").getBytes(StandardCharsets.UTF_8);
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] digest = md.digest(salted);
            // Each of the 49 rounds digests the previous digest followed by the salted bytes,
            // since update() queues it ahead of digest(salted); that makes 50 digests in all.
            for (int i = 1; i < 50; i++) {
                md.update(digest);
                digest = md.digest(salted);
            }
            assertEquals(Base64.getEncoder().encodeToString(digest), SecurityUtils.hashPassword(password));
        }
    }

    @Test
    public void wsseDigestOpensTheAccountOnlyWithItsPassword() throws Exception {
        AppHost.startApi();
        // A unique address on each run, so registering never meets an existing account.
        String email = "wsse" + System.nanoTime() + "@example.com";
        String hash = SecurityUtils.hashPassword("secret1");
        BrirefenApi.getService().registerMail(BrirefenApi.getInstance().getRegisterMailOptions(email, hash, 0)).execute();

        PreferencesManager.getInstance().setEmail(email);
        PreferencesManager.getInstance().setEncodedPassword(hash);
        // The call answers 200 with the registered hash, 401 with a hash of another password, and
        // 401 again once reset has cleared the email and password.
        assertEquals(200, BrirefenApi.getService().getUser().execute().code());
        PreferencesManager.getInstance().setEncodedPassword(SecurityUtils.hashPassword("secret2"));
        assertEquals(401, BrirefenApi.getService().getUser().execute().code());
        PreferencesManager.getInstance().reset();
        assertEquals(401, BrirefenApi.getService().getUser().execute().code());
    }

    @Test
    public void emailPattern() {
        for (String email : new String[]{"runner@example.com", "Jean.Dupont-2_x@mail.example.fr", "a@b.info"}) {
            assertTrue(email, RegexUtils.isValidEmail(email));
        }
        // Rejected in order: no @, no dot in the domain, an empty local part, a space, a
        // one-letter top-level domain, a doubled @ and a trailing space, so the pattern must match
        // the whole string.
        for (String email : new String[]{"runner", "runner@example", "@example.com", "run ner@example.com",
                "runner@example.c", "runner@@example.com", "runner@example.com "}) {
            assertFalse(email, RegexUtils.isValidEmail(email));
        }
    }
}
