/*
 * Sub-level base fragment whose subclasses also expose a view fragment object.
 */
package com.welnotec.fragments.manager;

public abstract class HomeSubBaseMessageListFragment extends SubBaseFragment {

    public abstract Object getViewFragment();
}
