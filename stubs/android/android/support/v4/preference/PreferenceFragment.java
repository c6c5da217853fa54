// Stand-in for android-support-v4-preferencefragment's android.support.v4.preference.PreferenceFragment
// (not served by Maven): a support-v4 Fragment that shows a preference hierarchy in a ListView, as
// the framework's PreferenceFragment does for framework fragments. The PreferenceManager members it
// needs (constructor, inflateFromResource, setPreferences, getPreferenceScreen, dispatch...) are
// hidden API, so they are reached by reflection.
package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment {
    /** The first request code the preference manager hands out to preferences starting activities. */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = newPreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        list.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds at once, while the library's PreferenceFragment posts the binding through a
        // Handler. That class also saves and restores the preference screen's instance state,
        // which this class does not.
        bindPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        invoke("dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke("dispatchActivityDestroy", new Class<?>[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        invoke("dispatchActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                requestCode, resultCode, data);
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    private PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) invoke("getPreferenceScreen", new Class<?>[0]);
    }

    /**
     * Private here, while the library's setPreferenceScreen is public.
     */
    private void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        Boolean changed = (Boolean) invoke("setPreferences", new Class<?>[]{PreferenceScreen.class},
                preferenceScreen);
        if (changed && preferenceScreen != null) {
            bindPreferences();
        }
    }

    /** Inflates the XML resource and adds its preferences to the current preference screen. */
    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen((PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen()));
    }

    public Preference findPreference(CharSequence key) {
        if (preferenceManager == null) {
            return null;
        }
        return preferenceManager.findPreference(key);
    }

    private void bindPreferences() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (list != null && preferenceScreen != null) {
            preferenceScreen.bind(list);
        }
    }

    private static PreferenceManager newPreferenceManager(Activity activity, int firstRequestCode) {
        try {
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, firstRequestCode);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PreferenceManager(Activity, int) is not available", e);
        }
    }

    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(preferenceManager, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PreferenceManager." + name + " is not available", e);
        }
    }
}
