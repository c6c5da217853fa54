/*
 * Inner-level base fragment; its type ranks above main, so popOnlyInner can pop it.
 */
package com.welnotec.fragments.manager;

public abstract class InnerBaseFragment extends BaseFragment {

    @Override
    public int getFragmentType() {
        return TYPE_INNER;
    }
}
