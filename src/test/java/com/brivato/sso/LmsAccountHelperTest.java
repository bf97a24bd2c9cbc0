/*
 * Robolectric tests that pin down how LmsAccountHelper signs users in and out through the platform
 * AccountManager and keeps per-account key/value data. Each test signs in via setAccount, then
 * checks both the helper's getters and the raw accounts listed for the type named in resources.
 * Installing a sibling package in the shadow package manager first shows which user-data flags
 * reach installed siblings.
 */
package com.brivato.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.brivato.MainApplication;
import com.landmarkgroup.babyshopstores.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LmsAccountHelperTest {

    /**
     * Sibling package used across tests; its user-data key is its last name segment, as the
     * centrepoint and max checks show.
     */
    private static final String CENTREPOINT = "com.landmarkgroup.centrepoint";

    private static Context context() {
        return MainApplication.getAppContext();
    }

    private static Account[] accounts() {
        // Queries AccountManager directly rather than through the helper, so the count and names
        // reflect what was really stored.
        return AccountManager.get(context()).getAccountsByType(context().getString(R.string.lms_account_type));
    }

    private static void installCentrepoint() {
        PackageInfo info = new PackageInfo();
        info.packageName = CENTREPOINT;
        // Registers the package with Robolectric's shadow package manager so isPackageInstalled
        // reports it as present.
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    private static void signIn(String email, String password, boolean facebook) {
        // The boolean marks a Facebook login; every sign-in in these tests goes through this one
        // call.
        LmsAccountHelper.getInstance().setAccount(email, password, facebook);
    }

    // Jobs

    @Test
    public void signInStoresOneAccountWithInitialDataAndTellsInstalledSiblings() {
        installCentrepoint();
        long before = System.currentTimeMillis();
        signIn("a@b.c", "pw", false);
        long after = System.currentTimeMillis();

        assertEquals(1, accounts().length);
        assertEquals("a@b.c", accounts()[0].name);
        assertEquals("1059022", LmsAccountHelper.getUserData("USEREXPIRY"));
        assertEquals("", LmsAccountHelper.getUserData("USERACCESSTOKEN"));
        long refresh = Long.parseLong(LmsAccountHelper.getUserData("token_refresh_time"));
        // Refresh time is now plus the expiry in milliseconds: 1059022 seconds times 1000 is
        // 1059022000, added to each end of the before/after window.
        assertTrue(refresh >= before + 1059022000L && refresh <= after + 1059022000L);
        // Sign-in writes "true" under the installed sibling's key.
        assertEquals("true", LmsAccountHelper.getUserData("centrepoint"));
    }

    @Test
    public void whoIsSignedIn() {
        signIn("Guest", "pw", false);
        assertEquals("Guest", LmsAccountHelper.getAccountName());
        assertEquals("pw", LmsAccountHelper.getPassword());
        assertTrue(LmsAccountHelper.hasAccount());
        assertTrue(LmsAccountHelper.isGuestAccount());
    }

    @Test
    public void facebookLoginGivesItsToken() {
        signIn("a@b.c", "pw", true);
        LmsAccountHelper.saveUserData("FACEBOOKTOKEN", "tok");
        assertTrue(LmsAccountHelper.isFacebookLogin());
        assertEquals("tok", LmsAccountHelper.getFacebookToken());
    }

    @Test
    public void savedUserDataIsReadBack() {
        signIn("a@b.c", "pw", false);
        LmsAccountHelper.saveUserData("CARTTYPE", "home");
        assertEquals("home", LmsAccountHelper.getUserData("CARTTYPE"));
        assertEquals("", LmsAccountHelper.getUserData("missing"));
    }

    @Test
    public void signOutRemovesTheAccount() {
        signIn("a@b.c", "pw", false);
        // Returns true here since an account existed; with none it returns false, as checked in
        // the last test.
        assertTrue(LmsAccountHelper.getInstance().removeAccount(null));
        assertEquals(0, accounts().length);
    }

    @Test
    public void brandFlagCountsOnlyTrueInAnyCase() {
        signIn("a@b.c", "pw", false);
        // The value is compared ignoring case against true, so "TRUE" counts and "yes" does not.
        LmsAccountHelper.setBrandUserData("TRUE");
        assertTrue(LmsAccountHelper.isLoggedIn());
        LmsAccountHelper.setBrandUserData("yes");
        assertFalse(LmsAccountHelper.isLoggedIn());
    }

    @Test
    public void packageUserDataGoesOnlyToInstalledSiblings() {
        installCentrepoint();
        assertTrue(LmsAccountHelper.isPackageInstalled(CENTREPOINT, context().getPackageManager()));
        assertFalse(LmsAccountHelper.isPackageInstalled("com.landmarkgroup.max", context().getPackageManager()));
        signIn("a@b.c", "pw", false);

        LmsAccountHelper.setPackageUserData("false");

        assertEquals("false", LmsAccountHelper.getUserData("centrepoint"));
        // Not installed, so no key is written and the read falls back to the empty string.
        assertEquals("", LmsAccountHelper.getUserData("max"));
        // This app's own package is installed, yet its own key is never written here.
        assertEquals("", LmsAccountHelper.getUserData("babyshop"));
    }

    @Test
    public void expiryIsNowPlusSecondsOrZeroForBadInput() {
        long before = System.currentTimeMillis();
        long expiry = LmsAccountHelper.computeExpiryTime("10");
        // For "10", expiry is now plus 10 × 1000 = 10000 ms, bracketed by the times read before
        // and after the call.
        assertTrue(expiry >= before + 10000L && expiry <= System.currentTimeMillis() + 10000L);
        // Unparsable text and null both yield 0 rather than throwing.
        assertEquals(0L, (long) LmsAccountHelper.computeExpiryTime("ten"));
        assertEquals(0L, (long) LmsAccountHelper.computeExpiryTime(null));
    }

    // Rules of setAccount

    @Test
    public void differentUserReplacesAccountAndKeepsLanguageAndCountry() {
        signIn("a@b.c", "pw1", true);
        LmsAccountHelper.saveUserData("selected_lang", "ar");
        LmsAccountHelper.saveUserData("country_opted", "AE");
        LmsAccountHelper.saveUserData("CARTTYPE", "home");

        signIn("d@e.f", "pw2", false);

        // Signing in as another user leaves one account, drops Facebook status and other data such
        // as CARTTYPE, but carries selected_lang and country_opted over.
        assertEquals(1, accounts().length);
        assertEquals("d@e.f", LmsAccountHelper.getAccountName());
        assertEquals("pw2", LmsAccountHelper.getPassword());
        assertFalse(LmsAccountHelper.isFacebookLogin());
        assertEquals("", LmsAccountHelper.getUserData("CARTTYPE"));
        assertEquals("ar", LmsAccountHelper.getUserData("selected_lang"));
        assertEquals("AE", LmsAccountHelper.getUserData("country_opted"));
    }

    @Test
    public void sameUserAgainWritesNothing() {
        signIn("a@b.c", "pw1", false);
        LmsAccountHelper.saveUserData("FACEBOOKTOKEN", "tok");
        // Same name again is ignored: the password stays pw1 and the Facebook flag false, and the
        // saved token still reads back empty while that flag is false.
        signIn("a@b.c", "pw2", true);
        assertEquals("pw1", LmsAccountHelper.getPassword());
        assertFalse(LmsAccountHelper.isFacebookLogin());
        assertEquals("", LmsAccountHelper.getFacebookToken());
    }

    // Without an account

    @Test
    public void withoutAccountReadsAreEmptyAndNothingIsStored() {
        // With no account every read returns the empty string or false rather than null.
        assertEquals("", LmsAccountHelper.getUserData("USEREXPIRY"));
        assertEquals("", LmsAccountHelper.getPassword());
        assertEquals("", LmsAccountHelper.getAccountName());
        assertFalse(LmsAccountHelper.isLoggedIn());
        assertFalse(LmsAccountHelper.hasAccount());
        assertFalse(LmsAccountHelper.getInstance().removeAccount(null));

        // Saving without an account stores nothing; the check only rules out "fr", leaving open
        // what sign-in itself writes.
        LmsAccountHelper.saveUserData("selected_lang", "fr");
        signIn("a@b.c", "pw", false);
        assertNotEquals("fr", LmsAccountHelper.getUserData("selected_lang"));
    }
}
