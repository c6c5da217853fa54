/*
 * Shows one game card with the user's nick and age, an optional question, and the user's picture.
 * The picture is fetched with Volley's ImageLoader at window width. The download starts in
 * createInstance, before the fragment has a view, so the bitmap and the views can arrive in either
 * order. tryShowImage is called from both sides and shows the picture only once both exist. The
 * end of each animation on this fragment is reported to the Callback the parent sets.
 */
package com.welnotec.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welnotec.fragments.manager.SubBaseFragment;
import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.welnotec.models.MatchGameItem;
import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

public class MatchGameItemFragment extends SubBaseFragment implements Animation.AnimationListener {

	private static final String ARG_MATCH_GAME_ITEM = "match_game_item";

	public static MatchGameItemFragment createInstance(MatchGameItem matchGameItem) {
		// Passed to ImageLoader as the maximum width, so the picture is decoded no wider than the
		// window.
		final int width = Utils.getWindowWidth(MyApp.getInstance());

		Bundle args = new Bundle(2);
		args.putParcelable(ARG_MATCH_GAME_ITEM, matchGameItem);
		final MatchGameItemFragment fragment = new MatchGameItemFragment();
		fragment.setArguments(args);

		MyApp.getInstance().getImageLoader().get(matchGameItem.user, width, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
				// Volley first answers immediately with no bitmap when the image is not cached;
				// only a real bitmap is kept.
				if(imageContainer.getBitmap() != null) {
					fragment.bitmap = imageContainer.getBitmap();
					fragment.tryShowImage();
				}
			}

			@Override
			public void onErrorResponse(VolleyError volleyError) {

			}
		});

		return fragment;
	}

	private LoaderLayout loader;
	private ImageView image;
	private TextView quest;
	private TextView nick;
	private Callback callback;
	private MatchGameItem matchGameItem;
	private Bitmap bitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments survive recreation, so the item is available on every creation path.
		matchGameItem = getArguments().getParcelable(ARG_MATCH_GAME_ITEM);

		// A fragment restored by the system did not come through createInstance(), so its download
		// starts here, the same way.
		if(savedInstanceState != null) {
			MyApp.getInstance().getImageLoader().get(matchGameItem.user, Utils.getWindowWidth(MyApp.getInstance()), new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
					if(imageContainer.getBitmap() != null) {
						bitmap = imageContainer.getBitmap();
						tryShowImage();
					}
				}

				@Override
				public void onErrorResponse(VolleyError volleyError) {

				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		loader = (LoaderLayout) inflater.inflate(R.layout.fragment_match_game_item, container, false);

		image = (ImageView) loader.findViewById(R.id.fr_match_game_image);
		quest = (TextView) loader.findViewById(R.id.fr_match_game_quest);
		nick = (TextView) loader.findViewById(R.id.fr_match_game_nick);

		// For a nick of Ann and age 25 this reads "Ann, 25".
		nick.setText(String.format("%s, %d", matchGameItem.user.nick, matchGameItem.user.age));

		if(matchGameItem.question != null) {
			quest.setText(matchGameItem.question.question);
		}
		else {
			// INVISIBLE, not GONE, keeps the question's space in the layout.
			quest.setVisibility(View.INVISIBLE);
		}

		tryShowImage();

		return loader;
	}

	/**
	 * The loader switches to content only when both the view and the bitmap exist; otherwise the
	 * bitmap waits for onCreateView.
	 */
	public void tryShowImage() {
		if(image != null && bitmap != null) {
			image.setImageBitmap(bitmap);
			loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With the views nulled, a late bitmap is only stored and then shown by the next
		// onCreateView.
		loader = null;
		image = null;
		quest = null;
		nick = null;
	}

	/**
	 * When the framework supplies no Animation but a resource id is set, the animation is loaded
	 * here so this fragment can listen to it.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation = super.onCreateAnimation(transit, enter, nextAnim);

		if(animation == null && nextAnim != 0) {
			animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		}

		if(animation != null) {
			animation.setAnimationListener(this);
		}

		return animation;
	}

	public Callback getCallback() {
		return callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The parent clears the callback of a removed card, so only the current card reports.
		if(callback != null) {
			callback.onAnimationEnd();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public String getTitle() {
		// Reads the arguments directly, so it works even before onCreate has set the field.
		MatchGameItem matchGameItem = getArguments().getParcelable(ARG_MATCH_GAME_ITEM);
		return String.format("%s, %d", matchGameItem.user.nick, matchGameItem.user.age);
	}

	public MatchGameItem getMatchGameItem() {
		return matchGameItem;
	}

	/**
	 * Implemented by the game fragment to learn when a card transition ends.
	 */
	public interface Callback {
		void onAnimationEnd();
	}
}
