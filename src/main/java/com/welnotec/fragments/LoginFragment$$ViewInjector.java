/*
 * Binds the login screen's views to the fields of a LoginFragment and attaches its click and
 * editor-action listeners. inject looks up each view by id, stores it in a field, adds a listener
 * that forwards to a fragment method, or does both. reset clears the same fields once the view is
 * gone. Each lookup passes a text naming the field or method it serves, for use in the error
 * ButterKnife raises when a required view is absent.
 */
package com.welnotec.fragments;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.NotificationLayout;

import lt.telnolor.welnotec.R;

public class LoginFragment$$ViewInjector {
    /**
     * Must run after the layout is inflated, because every id is required. The finder reads the
     * views from source, which is the inflated view in LoginFragment.onCreateView. The variable
     * view is reused for each lookup, so every cast applies only to the view found just above it.
     */
    public static void inject(ButterKnife.Finder finder, final com.welnotec.fragments.LoginFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.fr_login_login, "field 'login'");
        target.login = (EditText) view;
        view = finder.findRequiredView(source, R.id.fr_login_password, "field 'password' and method 'onPasswordEditorAction'");
        target.password = (EditText) view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(
                    TextView p0,
                    int p1,
                    KeyEvent p2
            ) {
                return target.onPasswordEditorAction();
            }
        });
        view = finder.findRequiredView(source, R.id.fr_login_signin_2, "field 'signin2' and method 'onSigninClick'");
        target.signin2 = (View) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onSigninClick(p0);
                    }
                });
        // This button and fr_login_facebook_3 below both call onFacebookSigninClick. The view is
        // passed along so the handler can pick its analytics event by id.
        view = finder.findRequiredView(source, R.id.fr_login_facebook_2, "field 'facebook2' and method 'onFacebookSigninClick'");
        target.facebook2 = (View) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onFacebookSigninClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.fr_login_placeholder, "field 'loginPlaceholder'");
        target.loginPlaceholder = (LoaderLayout) view;
        view = finder.findRequiredView(source, R.id.fr_login_notification, "field 'notification'");
        target.notification = (NotificationLayout) view;
        view = finder.findRequiredView(source, R.id.fr_login_root, "field 'root'");
        target.root = (ScrollView) view;
        view = finder.findRequiredView(source, R.id.fr_login_controllersContainer, "field 'controllersContainer'");
        target.controllersContainer = (ViewFlipper) view;
        // The views from here on are looked up only to attach a click listener and are never
        // stored in fields, so reset has nothing to clear for them.
        view = finder.findRequiredView(source, R.id.fr_login_log_in_3, "method 'onLogInClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onLogInClick(p0);
                    }
                });
        // Both fr_login_signup_2 and fr_login_register_3 call onSignupClick. The handler tells
        // them apart by view id to send different analytics events.
        view = finder.findRequiredView(source, R.id.fr_login_signup_2, "method 'onSignupClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onSignupClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.fr_login_register_3, "method 'onSignupClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onSignupClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.fr_login_facebook_3, "method 'onFacebookSigninClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onFacebookSigninClick(p0);
                    }
                });
        // Unlike the other click handlers, onRestorePasswordClick takes no view argument.
        view = finder.findRequiredView(source, R.id.fr_login_restore_password, "method 'onRestorePasswordClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View p0) {
                        target.onRestorePasswordClick();
                    }
                });
    }

    /**
     * Nulls only the eight fields that inject filled. The listeners stay attached to the old
     * views, and they still refer to the fragment.
     */
    public static void reset(com.welnotec.fragments.LoginFragment target) {
        target.login = null;
        target.password = null;
        target.signin2 = null;
        target.facebook2 = null;
        target.loginPlaceholder = null;
        target.notification = null;
        target.root = null;
        target.controllersContainer = null;
    }
}
