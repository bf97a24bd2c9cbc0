/*
 * Keeps the app's sign-in state in one Android AccountManager account whose type is the
 * lms_account_type resource, and every method works on the first account of that type. setAccount
 * decides whether to create the account, and storeAccount replaces any existing one, seeding its
 * user data from createAccountBundle. That bundle reads the instance login flag and the language
 * and country cached by saveUserData. After storing, setPackageUserData copies the sign-in flag
 * under the refresh keys of other installed packages, using the index-paired refreshKeyIds and
 * packageNameIds arrays. Static readers return empty strings or false when no account exists.
 */
package com.brivato.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.landmarkgroup.babyshopstores.R;
import com.brivato.MainApplication;
import com.brivato.logging.AppLogger;

public class LmsAccountHelper {

    /**
     * Set by setAccount before storing, and read only by createAccountBundle, so it decides the
     * "facebook" entry of a newly created account.
     */
    private boolean isFacebookLogin = false;
    /**
     * Paired by index with packageStringIds: entry i is the user-data key written for the package
     * named by packageStringIds[i], so both arrays must keep the same order and length.
     */
    private static final int refreshStringIds[] = {
            R.string.refresh_babyshop,
            R.string.refresh_centrepoint,
            R.string.refresh_homecentre,
            R.string.refresh_landmarkshops,
            R.string.refresh_lifestyle,
            R.string.refresh_max,
            R.string.refresh_splash,
            R.string.refresh_shoemart,
            R.string.refresh_mothercare,
            R.string.refresh_homebox};

    private static final int packageStringIds[] = {
            R.string.package_babyshop,
            R.string.package_centrepoint,
            R.string.package_homecentre,
            R.string.package_landmarkshops,
            R.string.package_lifestyle,
            R.string.package_max,
            R.string.package_splash,
            R.string.package_shoemart,
            R.string.package_mothercare,
            R.string.package_homebox};
    /**
     * Filled by initResourceIds and read by setUserDataForInstalledApps, which uses the same index
     * into packageNameIds.
     */
    private static int[] refreshKeyIds;
    private static int[] packageNameIds;
    private static final int refreshInStringIds[] = {
            R.string.refresh_max_in,
            R.string.refresh_lifestyle_in,
            R.string.refresh_homecentre_in
    };

    private static final int packageInStringIds[] = {
            R.string.package_max_in,
            R.string.package_lifestyle_in,
            R.string.package_homecentre_in
    };


    /**
     * Seconds value stored as USEREXPIRY and turned into an absolute time by computeExpiryTime
     * when a bundle is built.
     */
    private static String expirySeconds = "1059022";
    /**
     * Cached by saveUserData so that an account recreated later by createAccountBundle carries the
     * same value.
     */
    private static String countryOpted = "";

    private static String selectedLang = "";

    /**
     * Writes only when an account exists. The static cache is updated inside that check as well,
     * so a call made with no account neither stores the value nor remembers it.
     */
    public static void saveUserData(String key, String value) {
        AccountManager accountManager = AccountManager.get(getContext());
        final Account[] accounts = accountManager.getAccountsByType(getAccountType());
        if (accounts != null && accounts.length > 0) {
            // Only these two keys are cached, because createAccountBundle copies just them into a
            // replacement account.
            if (key.contentEquals("selected_lang")) {
                selectedLang = value;
            } else if (key.contentEquals("country_opted")) {
                countryOpted = value;
            }
            accountManager.setUserData(accounts[0], key, value);
        }
    }

    /**
     * Builds the initial user data for a new account, with every token and cart field empty.
     * Example: with expirySeconds "3600", token_refresh_time becomes the current millisecond time
     * plus 3600000, written as a decimal string.
     */
    private Bundle createAccountBundle() {
        Bundle userData = new Bundle();
        if (isFacebookLogin) {
            userData.putString("facebook", "facebook");
        } else {
            userData.putString("facebook", "");
        }
        userData.putString("USERACCESSTOKEN", "");
        userData.putString("REFRESHTOKEN", "");
        userData.putString("USEREXPIRY", expirySeconds);
        userData.putString("FACEBOOKTOKEN", "");
        userData.putString("REGISTERCARTID", "");
        userData.putString("REGISTERCARTGUID", "");
        userData.putString("CARTTYPE", "");
        userData.putString("FAVORITE_STATUS", "");
        userData.putString("selected_lang", selectedLang);
        userData.putString("country_opted", countryOpted);
        userData.putString("token_refresh_time", computeExpiryTime(expirySeconds).toString());
        return userData;
    }

    private static Context getContext() {
        return MainApplication.getAppContext();
    }

    /**
     * Returns an empty string unless the stored "facebook" entry is non-empty, regardless of what
     * FACEBOOKTOKEN holds.
     */
    public static String getFacebookToken() {
        return isFacebookLogin() ? getUserData("FACEBOOKTOKEN") : "";
    }

    static {
        // Runs before any static method, so the paired arrays are set before
        // setUserDataForInstalledApps loops over them.
        initResourceIds();
    }

    private LmsAccountHelper() {
    }

    private static LmsAccountHelper instance;

    /**
     * Creates the single instance on first call. Instance state is needed only for the login flag
     * used by setAccount and createAccountBundle.
     */
    public static LmsAccountHelper getInstance() {
        if (null == instance) {
            instance = new LmsAccountHelper();
        }
        return instance;
    }


    public static String getPassword() {
        AccountManager accountManager = AccountManager.get(getContext());
        final Account[] accounts = accountManager.getAccountsByType(getAccountType());

        // Gives an empty string when no account of the type exists.
        return accounts != null && accounts.length > 0 ? accountManager.getPassword(accounts[0]) : "";
    }

    public static String getAccountName() {
        AccountManager accountManager = AccountManager.get(getContext());
        final Account[] accounts = accountManager.getAccountsByType(getAccountType());
        return accounts != null && accounts.length > 0 ? accounts[0].name : "";
    }

    /**
     * Both fields refer to the constant arrays themselves, so their order is the order of the
     * constants.
     */
    private static void initResourceIds() {
        refreshKeyIds = refreshStringIds;
        packageNameIds = packageStringIds;
    }

    public static boolean hasAccount() {
        AccountManager accountManager = AccountManager.get(MainApplication.getAppContext().getApplicationContext());
        Account accounts[] = accountManager.getAccountsByType(getAccountType());
        // True only when at least one account of the configured type is present.
        return accounts != null && accounts.length > 0 && accounts[0].type.contentEquals(getAccountType());
    }

    public static boolean isFacebookLogin() {
        // getUserData never returns null, so an absent entry or a missing account counts as not
        // logged in through that route.
        return !getUserData("facebook").isEmpty();
    }

    public static boolean isGuestAccount() {
        AccountManager accountManager = AccountManager.get(getContext());
        Account accounts[] = accountManager.getAccountsByType(getAccountType());
        if (accounts != null && accounts.length > 0) {
            // Exact, case-sensitive match on the account name.
            return accounts[0].name.contentEquals("Guest");
        }
        return false;
    }

    public void setAccount(String email, String password, boolean isLoginfromFacebook) {

        // Stored first so that createAccountBundle, reached through createAccount, sees the flag
        // for this login. When the same email is already stored, nothing else changes, including
        // the password.
        isFacebookLogin = isLoginfromFacebook;
        AccountManager accountManager = AccountManager.get(getContext());
        // Create the account only when none exists or a different user is stored.
        Account[] accounts = accountManager.getAccountsByType(getAccountType());
        if (accounts != null && accounts.length > 0) {
            if (!accounts[0].name.contentEquals(email))
                createAccount(email, password);
        } else {
            createAccount(email, password);
        }
    }

    /**
     * Writes isLoggedIn under one key only: the first refresh resource, in this order, whose text
     * equals the literal below ignoring case. If none match, nothing is written.
     */
    public static void setBrandUserData(String isLoggedIn) {
        if (getContext() == null) {
            return;
        }
        AccountManager accountManager = AccountManager.get(getContext());
        final Account[] accounts = accountManager.getAccountsByType(getContext().getResources().getString(R.string.lms_account_type));

        if (accounts != null && accounts.length != 0) {
            // Rebuilt from the found name and the type resource, so it refers to the same stored
            // account.
            Account account = new Account(accounts[0].name, getContext().getResources().getString(R.string.lms_account_type));
            if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_babyshop))) {

                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_babyshop), isLoggedIn);
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_mothercare))) {

                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_mothercare), isLoggedIn);
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_homecentre))) {

                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_homecentre), isLoggedIn);
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_lifestyle))) {

                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_lifestyle), isLoggedIn);
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_max))) {

                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_max), isLoggedIn);
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_shoemart))) {

                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_shoemart), isLoggedIn);
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_splash))) {

                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_splash), isLoggedIn);
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_centrepoint))) {

                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_centrepoint), isLoggedIn);
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_max_in))) {

                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_max_in), isLoggedIn);
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_lifestyle_in))) {

                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_lifestyle_in), isLoggedIn);
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_homebox))) {
                accountManager.setUserData(account, getContext().getResources().getString(R.string.refresh_homebox), isLoggedIn);
            }
        }
    }


    /**
     * The email becomes the account name, which setAccount later compares against.
     */
    private void createAccount(String email, String password) {

        final Account account = new Account(email, getAccountType());
        storeAccount(account, email, password);

    }

    /**
     * Never returns null: a missing account, a missing key or any exception all yield an empty
     * string, and the exception is only printed.
     */
    public static String getUserData(String key) {

        String val = null;
        try {
            AccountManager accountManager = AccountManager.get(getContext());
            Account[] accounts = accountManager.getAccountsByType(getAccountType());
            val = accounts != null && accounts.length > 0 ? accountManager.getUserData(accounts[0], key) : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val == null ? "" : val;
    }

    /**
     * Returns true when an account was found and removal was requested, not whether removal
     * finished. Below API 22 removal is asynchronous and the callback runs when it completes. From
     * API 22 it is synchronous and the callback is not invoked.
     */
    public boolean removeAccount(AccountManagerCallback<Boolean> callback) {
        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = accountManager.getAccountsByType(getAccountType());

        Account account = null;
        boolean accountDeleted = false;
        if (accounts != null && accounts.length > 0) {
            account = new Account(accounts[0].name, getContext().getResources().getString(R.string.lms_account_type));
            accountDeleted = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccount(account, callback, null);
            } else {
                accountManager.removeAccountExplicitly(account);
            }
        }
        return accountDeleted;
    }

    /**
     * Every account lookup in this class uses this resource, so changing it hides any account
     * stored under the old type.
     */
    private static String getAccountType() {
        return getContext().getResources().getString(R.string.lms_account_type);
    }

    /**
     * An existing account of this type is replaced, not updated, so all its user data is rebuilt
     * from createAccountBundle.
     */
    private void storeAccount(Account account, String email, String password) {
        final AccountManager accountManager = AccountManager.get(getContext());
        final Account[] accounts = accountManager.getAccountsByType(getAccountType());

        if (accounts != null && accounts.length > 0) {
            // Below API 22, removeAccount returns true here because an account exists, so this
            // method returns at once. The add and the package update then happen only inside the
            // callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The new account is added once the asynchronous removal completes.
                if (removeAccount(future -> {
                    accountManager.addAccountExplicitly(account, password, createAccountBundle());
                    setPackageUserData("true");
                }))
                    return;
            } else {
                try {
                    // Synchronous removal, so the add below runs after the old account is gone. A
                    // failure is logged and the add is still attempted.
                    accountManager.removeAccountExplicitly(accounts[0]);// remove existing account
                } catch (Exception e) {
                    AppLogger.getInstance().log(AppLogger.REMOVE_ACCOUNT_FAILED, accounts[0] + "  " + e.toString());
                }
            }
        }

        try {
            // A failed add is logged rather than thrown, and the package update below still runs.
            accountManager.addAccountExplicitly(account, password, createAccountBundle());
        } catch (Exception e) {
            AppLogger.getInstance().log(AppLogger.ADD_ACCOUNT_FAILED, account.name + "  " + e.toString());
        }

        try {
            // Marks the user as signed in under the other installed packages' keys.
            setPackageUserData("true");
        } catch (Exception e) {
            AppLogger.getInstance().log(AppLogger.SYNC_USER_DATA_FAILED, e.toString());
        }
    }

    /**
     * Picks the current brand key with the same first-match chain as setBrandUserData and passes
     * it on so that key is skipped. With no match, no key is written.
     */
    public static void setPackageUserData(String isLoginSuccessfull) {

        if (getContext() == null) {
            return;
        }
        AccountManager accountManager = AccountManager.get(getContext());
        final Account[] accounts = accountManager.getAccountsByType(getContext().getResources().getString(R.string.lms_account_type));

        if (accounts != null && accounts.length != 0) {
            Account account = new Account(accounts[0].name, getContext().getResources().getString(R.string.lms_account_type));

            PackageManager packageManager = getContext().getPackageManager();
            if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_babyshop))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_babyshop), getContext());
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_mothercare))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_mothercare), getContext());
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_homecentre))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_homecentre), getContext());
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_lifestyle))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_lifestyle), getContext());
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_max))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_max), getContext());
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_shoemart))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_shoemart), getContext());
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_splash))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_splash), getContext());
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_centrepoint))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_centrepoint), getContext());
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_max_in))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_max_in), getContext());
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_lifestyle_in))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_lifestyle_in), getContext());
            } else if ("babyshop".equalsIgnoreCase(getContext().getResources().getString(R.string.refresh_homebox))) {
                setUserDataForInstalledApps(account, packageManager, isLoginSuccessfull, getContext().getResources().getString(R.string.refresh_homebox), getContext());
            }
        }
    }

    /**
     * Converts a relative expiry in seconds into absolute epoch milliseconds. Example: "60" gives
     * now + 60000. A null or non-numeric input is caught and returns 0.
     */
    public static Long computeExpiryTime(String expirySec) {
        Long computedExpiry = 0L;
        try {
            computedExpiry = System.currentTimeMillis() + Long.parseLong(expirySec) * 1000L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return computedExpiry;
    }

    private static void setUserDataForInstalledApps(Account account, PackageManager packageManager,
                                                    String isUserSignedIn, String currentBrandRefreshKey, Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Walks the paired arrays by index. Example: if packages 0 and 5 are installed and
        // currentBrandRefreshKey equals the text of refreshKeyIds[0], only key 5 is written.
        for (int i = 0; i < packageNameIds.length; i++) {
            if (isPackageInstalled(context.getResources().getString(packageNameIds[i]), packageManager)) {
                // The comparison ignores case, and it uses the resolved text rather than the
                // resource id.
                if (!currentBrandRefreshKey.equalsIgnoreCase(context.getResources().getString(refreshKeyIds[i]))) {
                    accountManager.setUserData(account, context.getResources().getString(refreshKeyIds[i]), isUserSignedIn);
                }
            }
        }
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // getPackageInfo throws when the package is absent. Any exception, including that one,
            // is treated as not installed.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLoggedIn() {
        if (getContext() == null) {
            return false;
        }
        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = accountManager.getAccountsByType(getContext().getResources().getString(R.string.lms_account_type));
        if (accounts != null && accounts.length > 0) {
            Account account = new Account(accounts[0].name, getContext().getResources().getString(R.string.lms_account_type));
            // True only when the value under this literal key is "true" ignoring case. A missing
            // value reads as null and gives false.
            return "true".equalsIgnoreCase(accountManager.getUserData(account, "babyshop"));
        }
        return false;
    }
}
