/*
 * Root-level base fragment; pushing one pops the back stack including the previous root.
 */
package com.welnotec.fragments.manager;

public abstract class RootBaseFragment extends BaseFragment {

    @Override
    public int getFragmentType() {
        return TYPE_ROOT;
    }
}
