// Stand-in for the maker's community sign-in, com.cyberlink.beautycircle.utility.AccountManager.
// No sign-in service can be had here: nobody is ever signed in, unless a test's own call to
// saveAccount signs someone in. Requests to sign in or for a token are cancelled when signed out (a
// request to sign up first shows the app's sign-in screen).
package com.cyberlink.beautycircle.utility;

import android.app.Activity;

import com.perfectcorp.model.network.account.UserInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class AccountManager {

    public enum AccountSource { EMAIL, FACEBOOK, GOOGLE, WECHAT, WEIBO }

    /** Told when the signed-in user changes; null after sign-out. */
    public interface AccountListener {
        void onAccountChanged(UserInfo userInfo);

        /** Told after the account changed to nobody signed in. */
        default void onAccountCleared() {
        }
    }

    /** Outcome of an account update. */
    public interface AccountCallback {
        void onSuccess();

        void onFail(int code);
    }

    /** Told once a user has signed in, or that the request ended with nobody signed in. */
    public interface LoginCallback {
        void onLoggedIn(String userId);

        /** The request ended with nobody signed in. */
        default void onNotLoggedIn() {
        }

        /** The sign-in page reported a failed sign-in. */
        default void onLoginFailed() {
        }

        /** The user left the sign-in page. */
        default void onLoginCancelled() {
        }
    }

    /** Answer to a request for the account token. */
    public interface AccountTokenCallback {
        void onTokenReceived(String token);

        void onFailure();

        default void onCancel() {
        }
    }

    /** A request to show the sign-up page, with its texts and the callback after sign-in. */
    public static final class RegisterRequest {
        final Activity activity;
        final LoginCallback callback;
        String title;
        String description;

        RegisterRequest(Builder builder) {
            activity = builder.activity;
            callback = builder.callback;
            title = builder.title;
            description = builder.description;
        }

        public static final class Builder {
            private final Activity activity;
            private final LoginCallback callback;
            private String title;
            private String description;

            public Builder(Activity activity, LoginCallback callback) {
                this.activity = activity;
                this.callback = callback;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Builder description(String description) {
                this.description = description;
                return this;
            }

            public RegisterRequest build() {
                return new RegisterRequest(this);
            }
        }
    }

    /** An account update that runs when executed. */
    public static final class AccountUpdate {
        private final String token;
        private final UserInfo userInfo;
        private final AccountCallback callback;

        AccountUpdate(String token, UserInfo userInfo, AccountCallback callback) {
            this.token = token;
            this.userInfo = userInfo;
            this.callback = callback;
        }

        /** Keeps the new account info for the signed-in user; fails when nobody is signed in. */
        public void execute() {
            boolean pending = pendingCallbacks.remove(callback);
            if (token == null || !token.equals(accountToken)) {
                if (pending) {
                    callback.onFail(-1);
                }
                return;
            }
            saveAccount(token, userInfo, true);
            if (pending) {
                callback.onSuccess();
            }
        }
    }

    private static final List<AccountListener> listeners = new CopyOnWriteArrayList<>();
    private static final List<AccountCallback> pendingCallbacks = new CopyOnWriteArrayList<>();
    private static volatile String accountToken;
    private static volatile UserInfo userInfo;
    private static volatile AccountSource accountSource;
    private static volatile Date signInDate;
    private static volatile String countryCode = Locale.getDefault().getCountry();

    private AccountManager() {
    }

    /** Signs in with the token and user; null for both signs out. Listeners are told when asked. */
    public static void saveAccount(String token, UserInfo info, boolean notify) {
        accountToken = token;
        userInfo = token == null ? null : info;
        signInDate = token == null ? null : (signInDate != null ? signInDate : new Date());
        accountSource = token == null ? null : AccountSource.EMAIL;
        if (notify) {
            dispatchAccountInfo();
        }
    }

    public static AccountUpdate setAccountInfo(String token, UserInfo info, AccountCallback callback, boolean notify) {
        pendingCallbacks.add(callback);
        return new AccountUpdate(token, info, callback);
    }

    public static void removeCallback(AccountCallback callback) {
        pendingCallbacks.remove(callback);
    }

    public static String getAccountToken() {
        return accountToken;
    }

    public static UserInfo getUserInfo() {
        return userInfo;
    }

    public static Long getUserId() {
        UserInfo info = userInfo;
        return info == null ? null : info.id;
    }

    /** The user id as text, for callers that keep it so; null when signed out. */
    public static String getAccountId() {
        Long id = getUserId();
        return id == null ? null : String.valueOf(id);
    }

    public static String getAccountEmail() {
        UserInfo info = userInfo;
        return info == null ? null : info.email;
    }

    public static AccountSource getAccountSource() {
        return accountSource;
    }

    public static String getAccountRegion() {
        UserInfo info = userInfo;
        return info == null ? null : info.region;
    }

    /** The country the app is set to. */
    public static String getCountryCode() {
        return countryCode;
    }

    public static void setLocale(String country) {
        countryCode = country == null ? "" : country;
    }

    /** The language and country sent to the servers, such as en_US. */
    public static String getAccountLocale() {
        return Locale.getDefault().getLanguage() + "_" + countryCode;
    }

    public static boolean isChinaRegion() {
        return "CN".equalsIgnoreCase(countryCode);
    }

    /** The user's age in whole years at the date; 0 when unknown. */
    public static int getUserAge(Date at) {
        UserInfo info = userInfo;
        if (info == null || info.birthDay == null) {
            return 0;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(info.birthDay);
        Calendar now = Calendar.getInstance();
        now.setTime(at);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return Math.max(age, 0);
    }

    /** Days from sign-in to the date; 0 when signed out. */
    public static int getDayCount(Date at) {
        Date since = signInDate;
        return since == null ? 0 : (int) TimeUnit.MILLISECONDS.toDays(at.getTime() - since.getTime());
    }

    /** The key made the signed-in user's own. */
    public static String getUserScopedKey(String key) {
        Long id = getUserId();
        return id == null ? key : key + "_" + id;
    }

    public static void addListener(AccountListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    public static void dispatchAccountInfo() {
        UserInfo info = userInfo;
        for (AccountListener listener : listeners) {
            listener.onAccountChanged(info);
            if (info == null) {
                listener.onAccountCleared();
            }
        }
    }

    /** The token when signed in; otherwise there is no sign-in page to show, so it is cancelled. */
    public static void requestAccountToken(Activity activity, String title, AccountTokenCallback callback) {
        String token = accountToken;
        if (token != null) {
            callback.onTokenReceived(token);
        } else {
            callback.onCancel();
        }
    }

    public static void requestAccountToken(Activity activity, AccountTokenCallback callback) {
        requestAccountToken(activity, "", callback);
    }

    /** Tells the callback at once when signed in; otherwise no sign-in page can be shown, so nobody signs in. */
    public static void requestLogin(Activity activity, String message, LoginCallback callback) {
        Long id = getUserId();
        if (id != null) {
            callback.onLoggedIn(String.valueOf(id));
        } else {
            callback.onNotLoggedIn();
        }
    }

    /** A guest is shown the sign-up page (the app's sign-in screen); the request then ends as requestLogin's does. */
    public static void register(RegisterRequest request) {
        if (getUserId() == null) {
            welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher.openSignIn(request.activity);
        }
        requestLogin(request.activity, request.title, request.callback);
    }
}
