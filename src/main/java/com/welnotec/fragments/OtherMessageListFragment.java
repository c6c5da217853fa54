/*
 * Hosts the inbox tab for messages in the OTHERS category by embedding a MessagesListFragment in
 * its layout. It also wires a button that opens the meeting page and logs an analytics event.
 */
package com.welnotec.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.welnotec.fragments.components.MessagesListFragment;
import com.welnotec.fragments.manager.HomeSubBaseMessageListFragment;
import com.welnotec.rest.API.Messages;
import com.welnotec.utils.Analytics;

import lt.telnolor.welnotec.R;

public class OtherMessageListFragment extends HomeSubBaseMessageListFragment {
    private MessagesListFragment fragment;

    public static OtherMessageListFragment createInstance() {
        return new OtherMessageListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_message_list, container, false);
        View matchGame = view.findViewById(R.id.fr_other_message_list_match_game);
        // The bottom padding equals the bottom bar height, and the child is shown in this
        // fragment's container.
        fragment = MessagesListFragment.createInstance(Messages.MessageListCategory.OTHERS);
        fragment.setBottomSpace(getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
        showSubFragment(R.id.fr_other_message_list_container, fragment);
        matchGame.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the meeting page at index 0 and records the button press under the
                // "meet_new_people" label.
                getMainActivity().openMeetingPage(0);
                Analytics.event("ui_action", "button_press", "meet_new_people");
            }
        });
        return view;
    }

    @Override
    public String getTrackingTitle() {
        return "Inbox others tab";
    }

    /**
     * Returns the embedded list, which stays null until onCreateView has run.
     */
    @Override
    public MessagesListFragment getViewFragment() {
        return fragment;
    }
}
