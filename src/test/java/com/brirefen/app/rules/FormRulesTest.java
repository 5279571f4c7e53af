/*
 * Drives the sign-up, Facebook sign-up and email login forms on their real screens. Each test sets
 * field text, ticks boxes and clicks submit. It then reads field errors, the latest toast, the
 * current screen and the stored email and password. Field errors are expected on the EditTexts,
 * and unticked-box errors come as one newline-joined toast. Two tests first register an address
 * through the API so that the form's own request meets a server-side error. Every failure must
 * leave the user on the same screen with no credentials saved.
 */
package com.brirefen.app.rules;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brirefen.app.AppHost;
import com.brirefen.app.MainActivity;
import com.brirefen.app.R;
import com.brirefen.app.commands.api.BrirefenApi;
import com.brirefen.app.fragments.LoginMailFragment;
import com.brirefen.app.fragments.RegisterFacebookFragment;
import com.brirefen.app.fragments.RegisterMailFragment;
import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;
import com.brirefen.app.utils.SecurityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The email and Facebook form checks and the server's email errors. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

    @Test
    public void registerMailShowsEveryFormErrorAtOnceAndSendsNothing() {
        MainActivity a = open(Constants.STATE_REGISTER_MAIL);
        // This address, together with an empty password and a confirmation given without one,
        // should raise all three field errors in one submit.
        fill(a, R.id.register_mail_email, "runner@example");
        fill(a, R.id.register_mail_password, "");
        fill(a, R.id.register_mail_password_confirm, "secret1");
        AppHost.click(a, R.id.register_mail_submit);

        assertEquals(a.getString(R.string.register_mail_email_error), error(a, R.id.register_mail_email));
        assertEquals(a.getString(R.string.register_mail_password_error), error(a, R.id.register_mail_password));
        assertEquals(a.getString(R.string.register_mail_password_confirm_error), error(a, R.id.register_mail_password_confirm));
        // The unticked legals and doctor boxes each add their message and a newline to a single
        // toast.
        assertEquals(a.getString(R.string.register_mail_legals_error) + "\n" + a.getString(R.string.register_mail_doctor_error) + "\n",
                ShadowToast.getTextOfLatestToast());

        // a confirmation that differs is refused when all else is right
        fill(a, R.id.register_mail_email, "runner@example.com");
        fill(a, R.id.register_mail_password, "secret1");
        fill(a, R.id.register_mail_password_confirm, "secret2");
        tick(a, R.id.register_mail_check_legals, R.id.register_mail_check_doctor);
        AppHost.click(a, R.id.register_mail_submit);
        assertNull(error(a, R.id.register_mail_email));
        assertEquals(a.getString(R.string.register_mail_password_confirm_error), error(a, R.id.register_mail_password_confirm));
        assertTrue(AppHost.screen(a) instanceof RegisterMailFragment);
        // An empty stored email shows that the refused form saved nothing.
        assertEquals("", PreferencesManager.getInstance().getEmail());
    }

    @Test
    public void registerMailShowsTheServerEmailErrorsAndForgetsTheCredentials() throws IOException {
        MainActivity a = open(Constants.STATE_REGISTER_MAIL);
        // nanoTime makes the address unique per run, so the first registration succeeds and the
        // form's attempt is a duplicate.
        String email = "taken" + System.nanoTime() + "@example.com";
        BrirefenApi.getService().registerMail(BrirefenApi.getInstance().getRegisterMailOptions(email, "x", 0)).execute();
        fill(a, R.id.register_mail_email, email);
        fill(a, R.id.register_mail_password, "secret1");
        fill(a, R.id.register_mail_password_confirm, "secret1");
        tick(a, R.id.register_mail_check_legals, R.id.register_mail_check_doctor);
        AppHost.click(a, R.id.register_mail_submit);

        // The server's message is shown in the toast in the same newline-ended form as the local
        // errors.
        assertEquals("This email is already used.\n", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.screen(a) instanceof RegisterMailFragment);
        assertEquals("", PreferencesManager.getInstance().getEmail());
        assertEquals("", PreferencesManager.getInstance().getEncodedPassword());
    }

    @Test
    public void registerFacebookNeedsBothNamesAndBothBoxes() {
        MainActivity a = open(Constants.STATE_REGISTER_FACEBOOK);
        AppHost.click(a, R.id.register_facebook_submit);

        assertEquals(a.getString(R.string.register_facebook_firstname_error), error(a, R.id.register_facebook_firstname));
        assertEquals(a.getString(R.string.register_facebook_lastname_error), error(a, R.id.register_facebook_lastname));
        assertEquals(a.getString(R.string.register_mail_legals_error) + "\n" + a.getString(R.string.register_mail_doctor_error) + "\n",
                ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.screen(a) instanceof RegisterFacebookFragment);
    }

    @Test
    public void loginMailChecksTheFieldsAndRefusesAWrongPassword() throws IOException {
        MainActivity a = open(Constants.STATE_LOGIN_MAIL);
        AppHost.click(a, R.id.login_mail_submit);
        assertEquals(a.getString(R.string.register_mail_email_error), error(a, R.id.login_mail_email));
        assertEquals(a.getString(R.string.register_mail_password_error), error(a, R.id.login_mail_password));

        String email = "login" + System.nanoTime() + "@example.com";
        String hash = SecurityUtils.hashPassword("secret1");
        // The account is registered with the hash of "secret1", so logging in with "secret2" must
        // be refused.
        BrirefenApi.getService().registerMail(BrirefenApi.getInstance().getRegisterMailOptions(email, hash, 0)).execute();
        fill(a, R.id.login_mail_email, email);
        fill(a, R.id.login_mail_password, "secret2");
        AppHost.click(a, R.id.login_mail_submit);

        // The refused login shows the generic error string.
        assertEquals(a.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.screen(a) instanceof LoginMailFragment);
        // After the failure the submit button is back and the progress view is hidden, so the user
        // can retry.
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_mail_submit).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.login_mail_progress).getVisibility());
        assertEquals("", PreferencesManager.getInstance().getEmail());
        assertEquals("", PreferencesManager.getInstance().getEncodedPassword());
    }

    /** Starts the app, then opens a screen as the fragments do. */
    private static MainActivity open(String state) {
        MainActivity a = AppHost.launch();
        AppHost.show(state);
        return a;
    }

    private static void fill(MainActivity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.setText(text);
        // The error is cleared here so that a stale error from an earlier submit cannot satisfy a
        // later assertion.
        field.setError(null);
    }

    private static void tick(MainActivity a, int... ids) {
        for (int id : ids) {
            ((CheckBox) a.findViewById(id)).setChecked(true);
        }
    }

    private static String error(MainActivity a, int id) {
        CharSequence error = ((EditText) a.findViewById(id)).getError();
        // null when the field shows no error, which lets callers use assertNull.
        return error == null ? null : error.toString();
    }
}
