package com.welnotec.fragments;

import com.welnotec.models.User;
import com.welnotec.rest.API.Members;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.widgets.LoaderListView;

public class MeetNewPeopleNewFragment extends MeetNewPeopleFragmentBase {

    public static MeetNewPeopleNewFragment createInstance() {
        return new MeetNewPeopleNewFragment();
    }

    @Override
    public void onListViewLoad(int page, final LoaderListView loaderListView) {
        // A request is made only when the callback is for this fragment's own list and an adapter
        // is attached: startLoad's adapter asks for page 1 again.
        if (loaderListView == getListView() && getAdapter() != null) {
            Members.filter("members/filter/recent", page, LIMIT, new SimpleRestListener<User[]>() {
                @Override
                public void onSuccess(User[] response) {
                    if (isViewCreated() && response != null) {
                        // An empty page ends paging. Responses that arrive after the view is gone
                        // are dropped.
                        addItems(response, response.length > 0);
                    }
                }

                @Override
                public boolean isCanceled() {
                    // Cancelled while no adapter is attached.
                    return getAdapter() == null;
                }
            });
        }
    }

    @Override
    public String getTrackingTitle() {
        return "Meet people new";
    }
}
