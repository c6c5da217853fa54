/*
 * Shows the sign-up screen: it hosts an EditProfileFragment for the form fields, sends the entered
 * data with Site.registerUser, and maps server error codes back onto the form's fields. The
 * optional RegistrationData argument pre-fills the form. When its fbToken is non-empty, the fb
 * button is hidden and analytics events are tagged "facebook". Outcomes reach the target fragment
 * through the nested Callback interface, after which the fragment pops itself off the Welnotec
 * fragment manager. onCreate must run before onCreateView, which builds the views that register()
 * and its listener later use.
 */
package com.welnotec.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.appsflyer.AppsFlyerLib;
import com.welnotec.fragments.manager.InnerBaseFragment;
import com.welnotec.main.Utils;
import com.welnotec.models.RegistrationData;
import com.welnotec.models.RegistrationRestError;
import com.welnotec.rest.API.Site;
import com.welnotec.rest.CancellableRestListener;
import com.welnotec.rest.RestError;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

public class RegistrationFragment extends InnerBaseFragment implements EditProfileFragment.Callback {

    /**
     * Bundle key under which createInstance stores the RegistrationData and onCreate reads it
     * back.
     */
    private static final String ARG_REGISTRATION_DATA = "registration_data";

    private LoaderLayout registerLoader;
    private EditProfileFragment editProfileFragment;
    private View register;
    private View gotoLogin;
    private View fb;
    private ScrollView root;
    /**
     * Prefill data from the arguments. It may be null, which the view setup and the analytics
     * calls treat like a sign-up without an fbToken.
     */
    private RegistrationData registrationData;

    /**
     * The only shown path that sets arguments. onCreate calls getArguments() without a null check,
     * so a fragment built another way fails there. Passing null data is allowed.
     */
    public static RegistrationFragment createInstance(RegistrationData data) {
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_REGISTRATION_DATA, data);
        RegistrationFragment fragment = new RegistrationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        registrationData = getArguments().getParcelable(ARG_REGISTRATION_DATA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_registration, container, false);
        registerLoader = (LoaderLayout) layout.findViewById(R.id.fr_registration_register_loader);
        register = layout.findViewById(R.id.fr_registration_register);
        gotoLogin = layout.findViewById(R.id.fr_registration_goto_login);
        fb = layout.findViewById(R.id.fr_registration_fb);
        root = (ScrollView) layout.findViewById(R.id.fr_registration_root);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        gotoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWelnotecFragmentManager().popFragment();
            }
        });
        // Facebook sign-up is hidden when the data already comes from Facebook
        if(registrationData == null || TextUtils.isEmpty(registrationData.fbToken)) {
            fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target fragment hears of the click only when it implements Callback. The
                    // screen is popped either way.
                    Callback callback = Utils.as(getTargetFragment(), Callback.class);
                    if (callback != null) callback.onFacebookClick();
                    getWelnotecFragmentManager().popFragment();
                }
            });
        } else {
            fb.setVisibility(View.GONE);
        }

        // The form gets the same prefill data, possibly null, and is the source that register()
        // reads user input from.
        editProfileFragment = EditProfileFragment.createInstance(registrationData);

        showSubFragment(R.id.fr_registration_edit_profile_placeholder, editProfileFragment);
        Analytics.localyticsEvent("register_show", null);
        setTrackingTitle("Register screen");
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These fields are cleared along with the view. register() and its listener dereference
        // editProfileFragment and registerLoader, so they depend on the listener's isCanceled
        // check once the view is gone.
        editProfileFragment = null;
        registerLoader = null;
        root = null;
        gotoLogin = null;
    }

    @Override
    public String getTitle() {
        return getString(R.string.register);
    }

    /**
     * Reads the form. A null result from getUserInputData means no request is sent and the loader
     * keeps its current layout. Otherwise the loader switches to its progress layout, and the
     * listener attached through the loader handles success, error and no-internet.
     */
    private void register() {
        final RegistrationData data = editProfileFragment.getUserInputData();
        if (data != null) {
            registerLoader.setLayout(LoaderLayout.LAYOUT_PROGRESS);
            Site.registerUser(data, registerLoader.attachRestListener(new CancellableRestListener<Integer>() {
                @Override
                public boolean isCanceled() {
                    // Reports the request as cancelled once the view is destroyed, because the
                    // callbacks below use views and the child fragment that onDestroyView clears.
                    return !isViewCreated();
                }

                @Override
                public void onSuccess(final Integer userId) {
                    // The credentials passed on come from the captured form data, not from the
                    // prefill argument. The dialog cannot be cancelled, so its OK button is the
                    // only way this success reaches the target fragment and pops the screen.
                    getMainActivity().setFirstTimeAfterRegistration(true);
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.fr_registration_registration_complete))
                            .setMessage(getString(R.string.fr_registration_registration_complete_long))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Callback callback = Utils.as(getTargetFragment(), Callback.class);
                                    if (callback != null)
                                        callback.onRegistrationSuccess(userId, data.nick, data.password);
                                    dialog.dismiss();
                                    getWelnotecFragmentManager().popFragment();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    dialog.show();
                    Analytics.event("user_actions", "new_user_created");
                    AppsFlyerLib.getInstance().trackEvent(getActivity().getApplicationContext(), "registration", null);
                    // The type comes from the prefill argument: a non-empty fbToken reports
                    // "facebook", otherwise "email". The null failure gives status "success".
                    sendEvent(registrationData != null && !TextUtils.isEmpty(registrationData.fbToken), null);
                    Analytics.startScreen("Welcome modal");
                }

                @Override
                public void onError(RestError error) {
                    // Known codes mark the matching form field, and any other code shows a generic
                    // dialog. For example, "nick_exists" first offers alternative nicks when the
                    // error is a RegistrationRestError, then shows the taken-name message on the
                    // nick field.
                    switch (error.error) {
                        case "nick_exists":
                            RegistrationRestError suggestError = Utils.as(error, RegistrationRestError.class);
                            if (suggestError != null)
                                editProfileFragment.setNickChoose(suggestError.altNicks);
                            editProfileFragment.showError(EditProfileFragment.VIEW_NICK, getString(R.string.fr_registration_error_username_taken));
                            break;
                        case "nick_reserved_word":
                            editProfileFragment.showError(EditProfileFragment.VIEW_NICK, getString(R.string.fr_registration_error_username_contains_reserved_word));
                            break;
                        case "invalid_nick":
                            editProfileFragment.showError(EditProfileFragment.VIEW_NICK, getString(R.string.fr_registration_error_username_illegal));
                            break;
                        case "invalid_birthday":
                            editProfileFragment.showError(EditProfileFragment.VIEW_BIRTHDAY, getString(R.string.fr_registration_error_illegal_birthday));
                            break;
                        case "email_exists":
                            editProfileFragment.showError(EditProfileFragment.VIEW_EMAIL, getString(R.string.fr_registration_error_email_exists));
                            break;
                        case "invalid_email":
                            editProfileFragment.showError(EditProfileFragment.VIEW_EMAIL, getString(R.string.fr_registration_error_invalid_email));
                            break;
                        default:
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.error_oops_short)
                                    .setMessage(R.string.error_oops_long)
                                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            break;
                    }

                    // Runs after every branch, so each failure is logged with its code. For
                    // example, a sign-up without an fbToken that fails with "invalid_email" calls
                    // sendEvent(false, "invalid_email").
                    sendEvent(registrationData == null || TextUtils.isEmpty(registrationData.fbToken) ? false : true, error.error);
                    Analytics.event("user_actions", "user_create_failed", error.error);
                }

                @Override
                public void onNoInternet() {
                    // Only a toast is shown here; no registration event or user_actions event is
                    // sent for this case.
                    getMainActivity().showNoInternetToast();
                }
            }));
        }
    }

    /**
     * Builds the "registration" event map. status depends on failure being null, while fail_reason
     * needs it non-empty, so sendEvent(true, "") yields type "facebook", status "error" and no
     * fail_reason.
     */
    private void sendEvent(boolean type, String failure) {
        StringMapBuilder builder = new StringMapBuilder().
                add("type", type ? "facebook" : "email").
                add("status", failure == null ? "success" : "error");
        if (!TextUtils.isEmpty(failure)) {
            builder.add("fail_reason", failure);
        }
        Analytics.localyticsEvent("registration", builder.build());
    }

    @Override
    public void requestScrollTo(View view) {
        // Called by the embedded form to bring a field into view: scrolls vertically to the view's
        // top offset measured relative to root, keeping x at 0.
        root.smoothScrollTo(0, Utils.getRelativeTop(view, root));
    }

    /**
     * Implemented by the target fragment to learn of a finished sign-up, with the new user id and
     * the entered nick and password, or of a request to switch to the fb flow.
     */
    public interface Callback {

        void onRegistrationSuccess(int userId, String nick, String password);

        void onFacebookClick();
    }
}
