/*
 * Base for fragments that only host one child fragment. The view is a bare FrameLayout whose id is
 * getWrapperId(), and a new child from createWrappedFragment is shown into that id each time the
 * view is built.
 */
package com.welnotec.fragments.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnotec.fragments.manager.BaseFragment;

/**
 * A BaseFragment whose content is one child fragment, shown in a container with the id
 * getWrapperId(). Subclasses give the child through createWrappedFragment.
 */
public abstract class WrapperFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the container and puts a new wrapped fragment in it each time the view is created.
     */
    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() is used for the view's context, so this only runs while the fragment is
        // attached.
        FrameLayout fragmentContainer = new FrameLayout(getActivity());
        // The id has to be on the container before the child is shown under that id, or the child
        // has no view to land in.
        fragmentContainer.setId(getWrapperId());
        // A new child is created on every view creation, including each time the view is destroyed
        // and rebuilt, so createWrappedFragment must return a fresh fragment every call.
        showSubFragment(getWrapperId(), createWrappedFragment());
        return fragmentContainer;
    }

    /**
     * @return id of the view the wrapped fragment is shown in.
     */
    protected abstract int getWrapperId();

    protected abstract Fragment createWrappedFragment();
}
