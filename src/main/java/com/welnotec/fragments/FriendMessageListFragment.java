/*
 * Inbox tab for friend messages: each view creation makes a new friends-category message list,
 * pads it by the bottom bar height and shows it in the container. A friends-list button pushes the
 * friend search screen and logs the press.
 */
package com.welnotec.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnotec.fragments.components.MessagesListFragment;
import com.welnotec.fragments.manager.HomeSubBaseMessageListFragment;
import com.welnotec.rest.API.Messages;
import com.welnotec.utils.Analytics;

import lt.telnolor.welnotec.R;

public class FriendMessageListFragment extends HomeSubBaseMessageListFragment {

	/**
	 * Replaced on every onCreateView; getViewFragment returns the latest one, or null before the
	 * first view.
	 */
	private MessagesListFragment fragment;

	
	public static FriendMessageListFragment createInstance() {
		return new FriendMessageListFragment();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friend_message_list, container, false);
		View friendsList = view.findViewById(R.id.fr_friend_message_list_friends_list);
		
		fragment = MessagesListFragment.createInstance(Messages.MessageListCategory.FRIENDS);
		fragment.setBottomSpace(getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
		showSubFragment(R.id.fr_friend_message_list_container, fragment);
		
		friendsList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Friend search opens on top of this tab through the shared fragment manager.
				getWelnotecFragmentManager().pushFragment(FriendSearchFragment.createInstance());
				Analytics.event("ui_action", "button_press", "friends_list");
			}
		});
		
		return view;
	}
	
	
	@Override
	public String getTrackingTitle() {
		return "Inbox friends tab";
	}

	
	@Override
	public MessagesListFragment getViewFragment() {
		return fragment;
	}

	
}
