/*
 * Runs the screen a user sees before signing in. A ViewFlipper switches between an introduction
 * page (0) and a login form (1). Manual sign-in trades the typed nick and password for an account
 * token. Facebook sign-in opens an SDK session and trades its access token for app credentials. If
 * the server finds no linked account, it instead fetches the Graph profile and opens registration
 * prefilled with it. After a token arrives, the user's id and gender are fetched and stored with
 * the token in the app session. Results from RegistrationFragment arrive while this view may not
 * exist, so they are held in fields and replayed by simulated clicks in onViewCreated. A page
 * chosen before the view exists is held in pendingOpenController. loginPlaceholder shows progress
 * during requests and goes back to content on failures.
 */
package com.welnotec.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.welnotec.fragments.dialogs.RestorePasswordDialog;
import com.welnotec.fragments.manager.RootBaseFragment;
import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.welnotec.models.Gender;
import com.welnotec.models.RegistrationData;
import com.welnotec.models.Token;
import com.welnotec.models.User;
import com.welnotec.models.UserCredentials;
import com.welnotec.rest.API.App;
import com.welnotec.rest.API.Auth;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.API.Site;
import com.welnotec.rest.CancellableRestListener;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.DeviceUuidFactory;
import com.welnotec.utils.Settings;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.NotificationLayout;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import lt.telnolor.welnotec.R;

import org.json.JSONObject;

public class LoginFragment extends RootBaseFragment implements RegistrationFragment.Callback {

    /**
     * Handled by onChildResult, which returns the flipper to the introduction page.
     */
    private static final int REQUEST_USER_COMPLETE_SNEAK_PEAK = 1;
    EditText login;
    EditText password;
    View signin2;
    View facebook2;

    LoaderLayout loginPlaceholder;
    NotificationLayout notification;
    ScrollView root;

    /**
     * Specifies, which page is displayed on ViewFlipper
     * <p/>
     * 0 - Introduction viewFlipper
     * 1 - Login ViewFlipper
     */
    ViewFlipper controllersContainer;
    /**
     * Filled by onRegistrationSuccess and replayed in onViewCreated. After the replay they are
     * reset to null so that each value is submitted only once.
     */
    private String callbackUsername = null;
    private String callbackPassword = null;
    /**
     * Set by onFacebookClick. onViewCreated clears it before clicking the Facebook button, so the
     * login runs only once.
     */
    private boolean callbackFacebook = false;
    /**
     * Set whenever the login page is opened, so that onCreateView shows it again when the view is
     * rebuilt. Cleared only when back is pressed while not logged in.
     */
    private boolean forceOpenLoginController;
    // Page to display once the view exists, -1 if none
    private int pendingOpenController = -1;

    /**
     * Takes no arguments. The fragment gets its state later through its callbacks and clicks.
     */
    public static LoginFragment createInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.inject(this, view);

        // This is the text height inside the field. For example, a 48px field with 12px padding at
        // the top and bottom leaves 24px, and both icons are resized to that height.
        int height = getResources().getDimensionPixelSize(R.dimen.default_edittext_height) - login.getPaddingTop() - login.getPaddingBottom();
        Drawable loginIcon = getResources().getDrawable(R.drawable.login_icon);
        Drawable passwordIcon = getResources().getDrawable(R.drawable.password_icon);

        Utils.resizeDrawableBoundsHeight(loginIcon, height);
        Utils.resizeDrawableBoundsHeight(passwordIcon, height);

        // setCompoundDrawables draws with each drawable's current bounds, so the two resize calls
        // above must run first.
        login.setCompoundDrawables(null, null, loginIcon, null);
        password.setCompoundDrawables(null, null, passwordIcon, null);

        // A forced or logged-in state always wins over a pending page. The pending page is applied
        // only otherwise. If neither holds, the flipper keeps the child its layout shows first.
        if (forceOpenLoginController || Settings.getInstance(getActivity()).isLogged()) {
            openLoginController();
        } else if(pendingOpenController > -1) {
            controllersContainer.setDisplayedChild(pendingOpenController);
            pendingOpenController = -1;
        }

        // Hidden for as long as this view exists. onDestroyView shows the action bar again.
        getWelnotecFragmentManager().hideActionBar();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clicking the button runs onFacebookSigninClick through the listener added in inject,
        // which needs the views injected in onCreateView.
        if (callbackFacebook) {
            callbackFacebook = false;
            facebook2.performClick();
        }
        if (callbackUsername != null) {
            login.setText(callbackUsername);
        }
        if (callbackPassword != null) {
            password.setText(callbackPassword);
        }
        // A single click covers all cases. onSigninClick itself does nothing unless both trimmed
        // fields are non-empty, so a name with no password only fills the form.
        if (callbackUsername != null || callbackPassword != null) {
            signin2.performClick();
        }

        callbackUsername = null;
        callbackPassword = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on the view fields are null. The request listeners report themselves canceled
        // through isViewCreated, and the Facebook status callback checks loginPlaceholder for
        // null.
        ButterKnife.reset(this);
        getWelnotecFragmentManager().showActionBar();
    }

    @Override
    public void onRegistrationSuccess(int userId, String userName, String password) {
        callbackUsername = userName;
        callbackPassword = password;
    }

    @Override
    public void onFacebookClick() {
        callbackFacebook = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(getActivity(), requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean onBackButtonPressed() {
        if (!Settings.getInstance(getActivity()).isLogged()) {
            openIntroductionController();
            forceOpenLoginController = false;
            return true;
        } else {
            return super.onBackButtonPressed();
        }
    }

    /**
     * The force flag makes onCreateView reopen this page each time the view is rebuilt.
     */
    private void openLoginController() {
        openControllerPage(1);
        forceOpenLoginController = true;
        setTrackingTitle("Login screen");
    }

    private void openIntroductionController() {
        openControllerPage(0);
        setTrackingTitle("Introduction screen");
    }

    /**
     * Before onCreateView or after reset the flipper is null, so the index is stored and applied
     * in onCreateView. Otherwise it is shown now and any older pending index is dropped.
     */
    private void openControllerPage(int pageNun) {
        if (controllersContainer == null) {
            pendingOpenController = pageNun;
        } else {
            controllersContainer.setDisplayedChild(pageNun);
            pendingOpenController = -1;
        }
    }

    @Override
    public void onChildResult(int requestCode, int responseCode, Object data) {
        switch (requestCode) {
            case REQUEST_USER_COMPLETE_SNEAK_PEAK: {
                openIntroductionController();
                return;
            }
        }
    }

    void onLogInClick(View view) {
        openLoginController();
        Analytics.event("user_actions", "button_press", "first_screen_login_button");
        Analytics.localyticsEvent("introduction_login");
    }

    /**
     * Prefills the registration nick from the login field. Setting this fragment as the target
     * fragment lets RegistrationFragment reach the Callback methods onRegistrationSuccess and
     * onFacebookClick.
     */
    void onSignupClick(View view) {
        RegistrationData registrationData = new RegistrationData();
        registrationData.nick = login.getText().toString();
        RegistrationFragment fragment = RegistrationFragment.createInstance(registrationData);
        fragment.setTargetFragment(this, REQUEST_DO_NOTHING);
        getWelnotecFragmentManager().pushFragment(fragment);

        // Only the two signup views bound in the injector reach this method. Any other id would
        // send no analytics event.
        switch (view.getId()) {
            case R.id.fr_login_register_3: {
                Analytics.event("user_actions", "button_press", "first_screen_register_button");
                Analytics.localyticsEvent("introduction_register");
                break;
            }
            case R.id.fr_login_signup_2: {
                Analytics.event("user_actions", "button_press", "registration");
                break;
            }
        }
    }

    /**
     * The login page is opened first so that the progress placeholder is on screen.
     */
    void onFacebookSigninClick(View view) {
        openLoginController();
        // The progress layout is set while a request runs; every failure path sets the content layout.
        loginPlaceholder.setLayout(LoaderLayout.LAYOUT_PROGRESS);

        // Any earlier session is closed and its token cleared, so each click starts a new Facebook
        // login instead of reusing a stored token.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
        // allowLoginUI is true, so the SDK may show its login activity. The answer comes back
        // through onActivityResult and then facebookStatusCallback.
        Session.openActiveSession(getActivity(), this, true, Arrays.asList("user_birthday,email"), facebookStatusCallback);

        switch (view.getId()) {
            case R.id.fr_login_facebook_3: {
                Analytics.event("user_actions", "button_press", "first_screen_login_fb_button");
                Analytics.localyticsEvent("introduction_fb_login");
                break;
            }
            case R.id.fr_login_facebook_2: {
                Analytics.event("user_actions", "button_press", "facebook_login");
                break;
            }
        }
    }

    /**
     * The server answers through userCredentialsListener. It is called from the status callback
     * and from onResume whenever the active session is open.
     */
    private void loginWithFacebookSession(Session session) {
        final String facebookToken = session.getAccessToken();
        if (MyApp.DEBUG) {
            Log.d("login", "FB token: " + facebookToken);
        }
        Site.getUserCredentialsUsingFB(facebookToken, userCredentialsListener);
    }

    /**
     * The SDK may call this more than once as the session state changes. Only an opened session or
     * a failed login is acted on, and other states do nothing here. loginPlaceholder is
     * null-checked because the callback can arrive after onDestroyView.
     */
    private Session.StatusCallback facebookStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                loginWithFacebookSession(session);
            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                if(loginPlaceholder != null) {
                    loginPlaceholder.setLayout(LoaderLayout.LAYOUT_CONTENT);
                }
                Analytics.event("user_actions", "facebook_login", "facebook_token_miss");
                Analytics.localyticsEvent("login", new StringMapBuilder()
                        .add("fail_reason", "failed_get_facebook_token")
                        .add("type", "facebook")
                        .add("status", "failed")
                        .build());
            }
        }
    };

    /**
     * Handles the account-token answer for both sign-in paths. It keeps the nick and password so
     * they can be stored in the app session. type is "manual" or "facebook" and tags the analytics
     * events.
     */
    class SigninListener implements CancellableRestListener<Token> {

        private final String userNick;
        private final String userPassword;
        private final String type;

        public SigninListener(String userNick, String userPassword, String type) {
            this.userNick = userNick;
            this.userPassword = userPassword;
            this.type = type;
        }

        @Override
        public void onSuccess(final Token response) {
            Profile.getProfile(response, "id,gender", new CancellableRestListener<User>() {
                @Override
                public void onSuccess(User user) {
                    // The profile answer can arrive after the fragment is detached. With no
                    // activity, nothing is stored or logged.
                    if (getActivity() != null) {
                        com.welnotec.session.Session.getInstance().setAccountToken(response, user.id, userNick, userPassword, user.gender);
                        if (MyApp.DEBUG) {
                            Log.d("login", "success: " + response.toString());
                        }
                        App.log("login", RestAuthorizeType.ACCOUNT);
                        App.logDevice(new DeviceUuidFactory(getActivity()).getDeviceUuid(), RestAuthorizeType.ACCOUNT);
                        Analytics.trackFirstLogin(getActivity(), type, true);
                        AppsFlyerLib.getInstance().trackEvent(getActivity().getApplicationContext(), "login", null);
                        Analytics.localyticsEvent("login", new StringMapBuilder()
                                .add("type", type)
                                .add("status", "success")
                                .build());
                    }
                }

                @Override
                public void onError(RestError error) {
                    SigninListener.this.onError(error);
                }

                @Override
                public void onNoInternet() {
                    SigninListener.this.onNoInternet();
                }

                @Override
                public boolean isCanceled() {
                    return SigninListener.this.isCanceled();
                }
            });
        }

        @Override
        public void onError(RestError error) {
            // invalid_grant is the OAuth 2.0 error code for rejected credentials, so it shows the
            // bad-credentials notification. Any other error is reported to Crashlytics and shown
            // as a generic toast.
            if ("invalid_grant".equalsIgnoreCase(error.error)) {
                notification.showErrorNotification(R.string.error_bad_credentials);
            } else {
                Crashlytics.logException(error);
                MyApp.getInstance().showOopsToast();
            }

            Log.d("login", "failed: " + error.toString());
            // Every failure clears the password field and returns the placeholder to the form.
            password.setText("");
            loginPlaceholder.setLayout(LoaderLayout.LAYOUT_CONTENT);
            Analytics.trackFirstLogin(getActivity(), type, false);
            Analytics.localyticsEvent("login", new StringMapBuilder()
                    .add("fail_reason", error.error)
                    .add("type", type)
                    .add("status", "failed")
                    .build());
        }

        @Override
        public void onNoInternet() {
            MyApp.getInstance().showNoInternetToast();
            loginPlaceholder.setLayout(LoaderLayout.LAYOUT_CONTENT);
        }

        @Override
        public boolean isCanceled() {
            // Tied to the view's lifetime, so answers that arrive after onDestroyView are treated
            // as canceled.
            return !isViewCreated();
        }
    }

    /**
     * Handles the server's answer to the Facebook access token. Success yields app credentials for
     * a normal sign-in. An error usually means no account is linked yet.
     */
    private RestListener<UserCredentials> userCredentialsListener = new CancellableRestListener<UserCredentials>() {
        @Override
        public void onSuccess(UserCredentials credentials) {
            Analytics.trackFirstLogin(getActivity(), "facebook", true);
            // The credentials go through the same token request as manual sign-in, tagged
            // "facebook".
            Auth.getAccountToken(credentials.username, credentials.password, new SigninListener(credentials.username, credentials.password, "facebook"));

            // Closing the open session stops onResume from sending the same Facebook token to the
            // server again.
            Session session = Session.getActiveSession();
            if (session != null && session.isOpened()) {
                session.closeAndClearTokenInformation();
            }
        }

        @Override
        public void onError(RestError error) {
            // A Facebook session is still expected here, because this listener serves only
            // requests made with its token.
            final Session session = Session.getActiveSession();
            if (session == null) {
                throw new IllegalStateException("Facebook can't be null at this point", error);
            }

            // "failed" together with an open session is the case of no linked account. It fetches
            // the user's own Graph profile and goes on to registration. Any other error shows a
            // toast and returns to the form.
            if ("failed".equals(error.error) && session.isOpened()) {
                Analytics.event("user_actions", "facebook_login", "facebook_link_miss");
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // Skipped when the view has been destroyed or there is no response. The
                        // placeholder then stays as it is.
                        if (!isViewCreated() || response == null) {
                            return;
                        }

                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Crashlytics.log("Facebook NewMeRequest error");
                        } else {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                            JSONObject object = response.getGraphObject().getInnerJSONObject();

                            RegistrationData registrationData = new RegistrationData();
                            // Uses the username, else the first name, else an empty nick.
                            registrationData.nick = object.optString("username", object.optString("first_name", ""));
                            registrationData.fbToken = session.getAccessToken();

                            registrationData.gender = Gender.getGenderByName(object.optString("gender"));

                            // A birthday that is absent or not in MM/dd/yyyy form makes parse
                            // throw. The exception is caught, and registration proceeds without a
                            // birthday.
                            try {
                                String birthday = object.optString("birthday");
                                Calendar instance = Calendar.getInstance();
                                instance.setTime(dateFormat.parse(birthday));
                                registrationData.birthday = instance;
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            loginPlaceholder.setLayout(LoaderLayout.LAYOUT_CONTENT);

                            RegistrationFragment instance = RegistrationFragment.createInstance(registrationData);
                            instance.setTargetFragment(LoginFragment.this, REQUEST_DO_NOTHING);
                            getWelnotecFragmentManager().pushFragment(instance);
                            // Closed after the registration screen is pushed, so onResume does not
                            // retry the token exchange when this fragment resumes.
                            session.closeAndClearTokenInformation();
                        }
                    }
                });
                request.executeAsync();
                Analytics.localyticsEvent("login", new StringMapBuilder()
                        .add("failed_reason", "facebook_miss_link")
                        .add("type", "facebook")
                        .add("status", "failed")
                        .build());
            } else {
                Toast.makeText(getActivity(), R.string.error_oops_short, Toast.LENGTH_LONG).show();
                loginPlaceholder.setLayout(LoaderLayout.LAYOUT_CONTENT);
                Crashlytics.logException(error);
                Analytics.localyticsEvent("login", new StringMapBuilder()
                        .add("failed_reason", error.error)
                        .add("type", "facebook")
                        .add("status", "failed")
                        .build());
            }
        }

        @Override
        public void onNoInternet() {
            loginPlaceholder.setLayout(LoaderLayout.LAYOUT_CONTENT);
        }

        @Override
        public boolean isCanceled() {
            return !isViewCreated();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            loginWithFacebookSession(session);
        }

        Settings instance = Settings.getInstance(getActivity());
        // The device is logged once per install with client authorization. logFirstLaunch marks
        // that it has been done.
        if (!instance.isLoggedFirstLaunch()) {
            App.logDevice(new DeviceUuidFactory(getActivity()).getDeviceUuid(), RestAuthorizeType.CLIENT);
            instance.logFirstLaunch();
        }
    }

    /**
     * Shown through the fragment manager under the tag "restore password". Only analytics events
     * are sent from here.
     */
    void onRestorePasswordClick() {
        RestorePasswordDialog dialogFragment = RestorePasswordDialog.createInstance();
        dialogFragment.show(getFragmentManager(), "restore password");
        Analytics.event("user_actions", "button_press", "forgot_password");
        Analytics.localyticsEvent("password_reminder_show", null);
    }

    void onSigninClick(View view) {
        // Both values are trimmed. If either is then empty, nothing happens and no message is
        // shown.
        String username = login.getText().toString().trim();
        String password = this.password.getText().toString().trim();

        if (!username.isEmpty() && !password.isEmpty()) {
            Utils.hideKeyboard(view);
            loginPlaceholder.setLayout(LoaderLayout.LAYOUT_PROGRESS);
            // The trimmed values, not the raw field text, are kept in the listener and later
            // stored in the session.
            Auth.getAccountToken(username, password, new SigninListener(username, password, "manual"));
        }
    }

    /**
     * Any editor action in the password field submits the form through the same click path as the
     * button. Returning true consumes the action.
     */
    boolean onPasswordEditorAction() {
        signin2.performClick();
        return true;
    }

    @Override
    protected void onSoftKeyboardStateChanged(boolean isVisible) {
        if (isVisible) {
            // When the keyboard appears, the scroll view moves so that the top of the placeholder,
            // which holds the form, is at the top of the screen.
            root.smoothScrollTo(0, loginPlaceholder.getTop());
        }
        super.onSoftKeyboardStateChanged(isVisible);
    }
}
