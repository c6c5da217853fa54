/*
 * Wraps a child fragment inside a LoaderLayout that shows progress until the subclass supplies the
 * child through setFragment. createView builds the layout around a FrameLayout that carries the
 * wrapper id, then calls init, and only afterwards picks the layout: content if a fragment has
 * already been set, progress otherwise.
 */
package com.welnotec.fragments.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welnotec.widgets.LoaderLayout;

public abstract class LoaderWrapperFragment  extends WrapperFragment {

    private LoaderLayout root;
    /**
     * Stays true after the view is destroyed, so a recreated view opens straight on content.
     */
    private boolean isFragment;

    @Override
    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout fragmentContainer = new FrameLayout(getActivity());
        fragmentContainer.setId(getWrapperId());
        root = new LoaderLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(fragmentContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        init();
        root.setLayout(isFragment ?  LoaderLayout.LAYOUT_CONTENT : LoaderLayout.LAYOUT_PROGRESS);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        root = null;
    }


    /**
     * Implementers must override this method in order to create sub-fragments.
     */
    protected abstract void init();


    @Override
    protected final Fragment createWrappedFragment() {
        // Children come through setFragment instead, so this entry point is closed off and final.
        throw new UnsupportedOperationException("This method is not available for LoaderWrapperFragment");
    }

    /**
     * Sets sub-fragment.
     *
     * @param fragment fragment to be set
     */
    public void setFragment(Fragment fragment) {
        // root must exist, so call this only between createView and onDestroyView, for example
        // from init or from a later callback.
        showSubFragment(getWrapperId(), fragment);
        root.setLayout(LoaderLayout.LAYOUT_CONTENT);
        isFragment = true;
    }
}
