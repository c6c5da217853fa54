/*
 * Sub-level base fragment; its type ranks above main, which disables the side menu while it is on
 * top.
 */
package com.welnotec.fragments.manager;

public abstract class SubBaseFragment extends BaseFragment {

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }
}
