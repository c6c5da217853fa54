/*
 * Main-level base fragment; pushing one pops the back stack down to the root.
 */
package com.welnotec.fragments.manager;

public abstract class MainBaseFragment extends BaseFragment {

    @Override
    public int getFragmentType() {
        return TYPE_MAIN;
    }
}
