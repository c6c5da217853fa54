/*
 * Shows one user's profile: a full-screen photo pager with a page counter, an info area that
 * slides up over it, sectioned photo grids with voting and private-access controls, and a bottom
 * bar whose buttons depend on whether the profile is the signed-in user's own. The content is
 * filled by showUser once Profile.getFullProfile returns, or at once when a loaded user survives
 * view recreation. showUser rebuilds the pager adapter, info blocks, photo list and bottom bar
 * from that User. Friend, vote and access requests change local state first and undo it in their
 * error callbacks. Child edits, finished uploads and photo changes end in loadUser, which reloads
 * and redraws.
 */
package com.welnotec.fragments;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.commonsware.cwac.merge.MergeAdapter;
import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.fragments.manager.InnerBaseFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.main.MyApp;
import com.welnotec.main.PhotoPreviewActivity;
import com.welnotec.main.Utils;
import com.welnotec.models.Country;
import com.welnotec.models.FileDescription;
import com.welnotec.models.Image;
import com.welnotec.models.PhotoType;
import com.welnotec.models.PrivateAccess;
import com.welnotec.models.User;
import com.welnotec.rest.API.Groups;
import com.welnotec.rest.API.Location;
import com.welnotec.rest.API.Photos;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.services.fileupload.FileUploadService;
import com.welnotec.services.fileupload.PhotoUploadExecutor;
import com.welnotec.session.Session;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.BundleBuilder;
import com.welnotec.utils.Bus;
import com.welnotec.utils.ExtendedSpannableStringBuilder;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.EmptyListView;
import com.welnotec.widgets.WelnotecLinearLayout;
import com.welnotec.widgets.WelnotecScrollView;
import com.welnotec.widgets.WelnotecViewPager;
import com.welnotec.widgets.ListHeaderView;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.OnLayoutChangedListener;
import com.welnotec.widgets.OnSizeChangedListener;
import com.welnotec.widgets.PhotoAccessRequestButton;
import com.welnotec.widgets.ProfileInfoBlockWidget;
import com.welnotec.widgets.adapters.GridAdapterWrapper;
import com.welnotec.widgets.adapters.ImagePagerAdapter;
import com.welnotec.widgets.adapters.ProfilePhotoGridAdapter;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import lt.telnolor.welnotec.R;

public class ProfileFragment extends InnerBaseFragment implements ViewPager.OnPageChangeListener,
        MultiImageSelectFragment.OnImageSelected,
        EmptyListView.OnEmptyListButtonClickListener, OnLayoutChangedListener,
        OnSizeChangedListener, ProfileInfoBlockWidget.OnProfileInfoBlockEditListener
{
    /**
     * Argument keys written by createInstance and read back in onCreate and getTitle.
     */
    private static final String ARG_SELECTED_PHOTO = "selected_photo";
    private static final String ARG_USER = "user";
    private static final String ARG_SHOW_PRIVATE_PHOTO_AT_INIT = "show_private_photo_at_init";
    /**
     * Result code that makes onChildResult reload the profile.
     */
    public static final int RESULT_PROFILE_CHANGED = 0;

    /**
     * View fields are filled by ButterKnife.inject in onCreateView and nulled by ButterKnife.reset
     * in onDestroyView, so they are null whenever no view exists.
     */
    WelnotecViewPager photosPagerView;
    TextView position;
    ViewFlipper infoContainer;
    WelnotecLinearLayout info;
    LoaderLayout loader;
    View noPhotosContainer;
    EmptyListView noPhotos;
    FrameLayout bottomBar;
    ListView photosList;
    RelativeLayout photosContainer;
    ImageButton editPhotoButton;

    /**
     * Made anew for each view; holds the bindings of whichever bottom bar is inflated at the
     * moment.
     */
    private BottomBarHolder bottomBarHolder;
    /**
     * True while the info area is scrolled into view; the scroll view's touch interception reads
     * it.
     */
    private boolean showInfo = false;
    /**
     * Set once a full profile has arrived, so a recreated view redraws from user instead of
     * fetching again.
     */
    private boolean loaded = false;
    private User user;
    private boolean isInArray = false;
    /**
     * True when the shown user's id equals the session's user id; it picks edit controls, bottom
     * bar layout, tracking labels and fragment type.
     */
    private boolean self;
    private WelnotecScrollView root;
    /**
     * Offscreen page count for the pager; stored so a value set before the view exists is applied
     * in onCreateView.
     */
    private int requirePreloadPhotos = 3;
    /**
     * Every access-request button built for the pager or the list, held weakly so views the pager
     * or list drop can still be collected.
     */
    private List<WeakReference<PhotoAccessRequestButton>> pendedPhotoAccessRequestButton = new ArrayList<WeakReference<PhotoAccessRequestButton>>(2);
    private ImagePagerAdapter imagePagerAdapter;
    /**
     * Pager page to restore on the next showUser; -1 means none is pending.
     */
    private int pendingCurrentItem = -1;
    /**
     * Photos removed from the pager since the last showUser and not yet gone from user; both photo
     * counters subtract it.
     */
    private int photosDeletedCount;
    private boolean showPrivatePhotoAtInit;
    /**
     * True while the photo edit bottom bar is shown.
     */
    private boolean photoEditMode;
    //region Constants
    private static final int CLOSE_INFO = Integer.MIN_VALUE;
    //endregion

    //region Info Blocks
    private static final int INFO_BLOCK_STATUS = 0;
    /**
     * These numbers are the tags of the info block widgets, and the first two also serve as
     * infoContainer page indices in showPage; CLOSE_INFO, being Integer.MIN_VALUE, cannot collide
     * with any page index.
     */
    private static final int INFO_BLOCK_MAIN = 1;
    private static final int INFO_BLOCK_FACTS = 2;
    private static final int INFO_BLOCK_INTERESTS = 3;
    private static final int INFO_BLOCK_ABOUT = 4;
    //endregion

    //region Requests
    private static final int RESULT_IMAGE_PREVIEW = 1;
    //endregion

    public static ProfileFragment createInstance(User user)
    {
        // Opens without jumping to the private photos.
        return createInstance(user, false);
    }

    public static ProfileFragment createInstance(User user, boolean showPrivatePhotoAtInit)
    {
        // Sized for the two entries stored below.
        Bundle args = new Bundle(2);
        args.putParcelable(ARG_USER, user);
        args.putBoolean(ARG_SHOW_PRIVATE_PHOTO_AT_INIT, showPrivatePhotoAtInit);
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(args);
        return profileFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        user = args.getParcelable(ARG_USER);
        showPrivatePhotoAtInit = args.getBoolean(ARG_SHOW_PRIVATE_PHOTO_AT_INIT);
        // createInstance must have been given a non-null user, because its id is read here to
        // decide self.
        self = user.id == Session.getInstance().getUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // The root is a scroll view subclass built in code so its touch handling can open and
        // close the info area; the layout is inflated into it.
        root = new MyWelnotecScrollView(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_profile, root);
        // Binds the fields through ProfileFragment$$ViewInjector; a layout missing a required id
        // fails here.
        ButterKnife.inject(this, rootView);

        // The new holder has no bar yet; showUser inflates one through showDefaultBottomBar.
        bottomBarHolder = new BottomBarHolder();

        photosPagerView.setOffscreenPageLimit(requirePreloadPhotos);
        photosPagerView.setOnPageChangeListener(this);
        // Root layout changes resize both the photo and info containers, and info size changes
        // resize infoContainer, keeping the info area at 80 percent of the root.
        root.addOnLayoutChangedListener(this);
        info.addOnSizeChangedListener(this);

        Drawable d = getResources().getDrawable(R.drawable.action_gallery_dark);

        // The gallery icon is inset by minus 3 dp and scaled to the text height so it sits level
        // with the counter text.
        InsetDrawable drawable = new InsetDrawable(d, -Utils.convertDpToPixel(3, getActivity()));
        Utils.resizeDrawableBoundsHeight(drawable, (int) position.getTextSize());
        position.setCompoundDrawables(drawable, null, null, null);

        // A new view starts with the info area closed, whatever state the previous view had.
        showInfo = false;

        noPhotos.setTextColor(Color.WHITE);
        noPhotos.setOnEmptyListButtonClickListener(this);
        noPhotos.setButton2Visible(false);
        // Only the owner gets an upload button on the empty state; pressing it reaches
        // onButton1Click.
        if (self)
        {
            noPhotos.setText(R.string.fr_profile_no_photos_self);
            noPhotos.setButton1Text(R.string.fr_profile_no_photos_upload_photo);
        }
        else
        {
            noPhotos.setText(R.string.fr_profile_no_photos);
            noPhotos.setButton1Visible(false);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A recreated view keeps the fragment's loaded user, so it is redrawn without a new
        // request.
        if (loaded)
        {
            showUser();
        }
        else
        {
            loadUser();
        }

        // Tracked on each view creation, labelled by self.
        trackState(TRACK_USER_PROFILE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Upload-finished events reach finishedUpload only between onResume and onPause.
        Bus.getInstance().register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Bus.getInstance().unregister(this);
    }

    /**
     * Indices into both label arrays below; each array must keep this order.
     */
    private static final int TRACK_USER_PROFILE = 0;
    private static final int TRACK_INFO_TAB = 1;
    private static final int TRACK_PHOTOS_TAB = 2;
    private static final int TRACK_EDIT_PHOTO = 3;
    private static final String[] TRACK_STRINGS_MY_PROFILE = new String[] {
            "My profile",
            "My info tab",
            "My photos tab",
            "My photo edit"
    };
    private static final String[] TRACK_STRINGS_OTHER_PROFILE = new String[] {
            "User profile",
            "User info tab",
            "User photos tab",
            "User photo edit"
    };

    private void trackState(int state)
    {
        // For example TRACK_PHOTOS_TAB is 2, which picks the photos tab label from whichever array
        // matches self.
        setTrackingTitle(self ? TRACK_STRINGS_MY_PROFILE[state] : TRACK_STRINGS_OTHER_PROFILE[state]);
    }

    //region Loading Functions
    private void loadUser()
    {
        // Only success is overridden; errors fall to SimpleRestListener's own handling and leave
        // the screen as it was.
        Profile.getFullProfile(user.id, new SimpleRestListener<User>()
        {
            @Override
            public void onSuccess(User response)
            {
                showUser(response);
            }
        });

    }

    public void setRequirePreloadPhotos(int requirePreloadPhotos)
    {
        this.requirePreloadPhotos = requirePreloadPhotos;
        // Before onCreateView the value is only stored.
        if (photosPagerView != null)
        {
            photosPagerView.setOffscreenPageLimit(requirePreloadPhotos);
        }
    }

    private void addPhotoAccessRequestButtonToPended(PhotoAccessRequestButton button)
    {
        // Entries are never removed; references whose buttons were collected are skipped when the
        // list is walked.
        pendedPhotoAccessRequestButton.add(new WeakReference<PhotoAccessRequestButton>(button));
    }

    public void setIsInArray(boolean isInArray)
    {
        // When true, showUser leaves the action bar title alone.
        this.isInArray = isInArray;
    }

    private void setWaitingForPendedAccessRequestButtons(final boolean waiting)
    {
        // The status is written to user first, so buttons built later read the same waiting state.
        user.privateAccess.status = waiting ? PrivateAccess.Status.WAITING : PrivateAccess.Status.NONE;
        Utils.applyToEach(pendedPhotoAccessRequestButton, new Function<WeakReference<PhotoAccessRequestButton>, Void>()
        {
            @Override
            public Void apply(WeakReference<PhotoAccessRequestButton> input)
            {
                // A button already collected is skipped.
                if (input.get() != null)
                {
                    input.get().setShowWaiting(waiting);
                }
                return null;
            }
        });
    }

    private void showUser()
    {
        // Reached from a network callback, so it must do nothing once the view is gone.
        if (!isViewCreated())
        {
            return;
        }
        // The reloaded user no longer has the deleted photos, so the pending deletion count starts
        // over.
        photosDeletedCount = 0;
        loader.setLayout(LoaderLayout.LAYOUT_CONTENT);

        // With no photos no new adapter is attached and the empty-state view is shown by
        // refreshPhotosViews.
        if (user.getAllPhotosCount() > 0)
        {
            if (self)
            {
                // The owner's side menu avatar follows the reloaded profile.
                getMainActivity().getSideMenuFragment().showAvatar(user.thumb2);
                imagePagerAdapter = new ProfilePhotosPagerAdapterSelf(getActivity(), Arrays.asList(user.getAllPhotos()));
            }
            else
            {
                // Other users' pagers get an extra last page asking for access when private photos
                // exist that this viewer cannot see.
                imagePagerAdapter = new ProfilePhotosPagerAdapterOther(getActivity(), Arrays.asList(user.getAllPhotos()), user.hasPrivatePhotos() && !user.hasPrivatePhotosAccess());
            }
            imagePagerAdapter.attachToViewPager(photosPagerView);
        }

        // Applied only after an adapter is attached, so a page chosen in the preview before the
        // view existed is restored here.
        if (pendingCurrentItem >= 0)
        {
            photosPagerView.setCurrentItem(pendingCurrentItem, false);
            pendingCurrentItem = -1;
        }

        refreshPhotosViews();
        // Blocks are rebuilt from scratch; generateInfoBlock may return null, which addInfoBlock
        // skips.
        info.removeAllViews();
        addInfoBlock(generateInfoBlock(R.string.status, user.status, INFO_BLOCK_STATUS));
        addInfoBlock(generateInfoBlock(R.string.about, generateMain(), INFO_BLOCK_MAIN));
        addInfoBlock(generateInfoBlock(R.string.facts, generateFacts(), INFO_BLOCK_FACTS));
        addInfoBlock(generateInfoBlock(R.string.interests, generateInterests(), INFO_BLOCK_INTERESTS));
        addInfoBlock(generateInfoBlock(R.string.about_me, user.aboutMe, INFO_BLOCK_ABOUT));

        // The bottom bar is rebuilt at the end of this method, which refreshes this button again
        // for other users.
        bottomBarHolder.refreshFriendButton();

        if (!isInArray)
        {
            getMainActivity().getSupportActionBar().setTitle(getTitle());
        }

        // Sections go in standard, other, private order, and each section's grid offset is the
        // count of photos before it.
        ProfilePhotoListAdapter photoListAdapter = new ProfilePhotoListAdapter();
        photoListAdapter.addPhotosList(getActivity(), getString(R.string.fr_profile_profile_photos, user.getStandardPhotosCount()), user.getStandardPhotos(), PhotoType.STANDARD);
        photoListAdapter.addPhotosList(getActivity(), getString(R.string.fr_profile_other_photos, user.getOtherPhotosCount()), user.getOtherPhotos(), PhotoType.OTHER);
        photoListAdapter.addPhotosList(getActivity(), getString(R.string.fr_profile_private_photos, user.getPrivatePhotosCount()), user.getPrivatePhotos(), PhotoType.PRIVATE);

        // The request section appears only when private photos exist and access is missing.
        if (!user.hasPrivatePhotosAccess() && user.hasPrivatePhotos())
        {
            photoListAdapter.addPrivatePhotoAccessRequest(getActivity(), user.privateAccess.status == PrivateAccess.Status.WAITING, user.getPrivatePhotosCount());
        }

        photosList.setAdapter(photoListAdapter);

        if (showPrivatePhotoAtInit)
        {
            // Jumps past the standard and other photos: with 3 standard and 2 other photos the
            // pager opens at index 5.
            photosPagerView.setCurrentItem(user.getStandardPhotosCount() + user.getOtherPhotosCount(), false);
        }
        bottomBarHolder.showDefaultBottomBar();
    }

    private void refreshPhotosViews()
    {
        // Example: 5 photos with 1 deleted, on page index 1, shows 2/4.
        int photosCount = user.getAllPhotosCount() - photosDeletedCount;
        if (photosCount > 0)
        {
            noPhotosContainer.setVisibility(View.GONE);
            position.setVisibility(View.VISIBLE);
            editPhotoButton.setVisibility(self ? View.VISIBLE : View.GONE);
            position.setText(String.format("%d/%d", photosPagerView.getCurrentItem() + 1, photosCount));
        }
        else
        {
            noPhotosContainer.setVisibility(View.VISIBLE);
            position.setVisibility(View.GONE);
            editPhotoButton.setVisibility(View.GONE);
            // With no photo left, edit mode is left, which also restores the default bar.
            stopEditPhoto();
        }
    }

    private void addInfoBlock(ProfileInfoBlockWidget infoBlockWidget)
    {
        if (infoBlockWidget != null)
        {
            info.addView(infoBlockWidget, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private ProfileInfoBlockWidget generateInfoBlock(int titleRes, CharSequence info, int infoBlockNumber)
    {
        // Empty blocks are hidden from visitors but kept for the owner, who needs them to start
        // editing; the tag is read back in onProfileInfoBlockEdit.
        return TextUtils.isEmpty(info) && !self ? null : new ProfileInfoBlockWidget.Builder(getActivity()).setTitle(titleRes)
                .setInfo(info)
                .setEditEnabled(self)
                .setOnProfileBlockEditListener(this)
                .setTag(infoBlockNumber)
                .build();
    }

    private InfoBuilder generateInterests()
    {
        InfoBuilder infoBuilder = InfoBuilder.getDefaultBuilder(getActivity());
        return infoBuilder
                .add(getText(R.string.books), user.books)
                .add(getText(R.string.movies), user.movies)
                .add(getText(R.string.music), user.music)
                .add(getText(R.string.other_interests), user.otherInterests)
                .add(getText(R.string.sports), user.sports);
    }

    private InfoBuilder generateFacts()
    {
        InfoBuilder infoBuilder = InfoBuilder.getDefaultBuilder(getActivity());
        // Height is added only when positive, so 0 gives no line.
        if (user.height > 0)
        {
            infoBuilder.add(getText(R.string.height), Utils.parseString(user.height));
        }

        return infoBuilder
                .add(getText(R.string.bodytype), user.bodyType)
                .add(getText(R.string.children), user.children)
                .add(getText(R.string.drinking), user.drinking)
                .add(getText(R.string.education), user.education)
                .add(getText(R.string.eye_color), user.eyeColor)
                .add(getText(R.string.hair_color), user.hairColor)
                .add(getText(R.string.living), user.living)
                .add(getText(R.string.occupation), user.occupation)
                .add(getText(R.string.relationship), user.relationship)
                .add(getText(R.string.salary), user.salary)
                .add(getText(R.string.school), user.school)
                .add(getText(R.string.smoking), user.smoking)
                .add(getText(R.string.university), user.university);
    }

    private InfoBuilder generateMain()
    {
        InfoBuilder infoBuilder = InfoBuilder.getDefaultBuilder(getActivity());
        infoBuilder.add(getText(R.string.full_name), user.name)
                .add(getText(R.string.birthday), user.birthday)
                .add(getText(R.string.city), user.cityName)
                .add(getText(R.string.looking_for), user.lookingFor);

        // The user stores a country code; when it matches no known country the line is left out.
        Country country = Location.getCountryByCode(getActivity(), user.country);
        if (country != null)
        {
            infoBuilder.add(getText(R.string.country), country.name);
        }

        if (user.gender != null)
        {
            infoBuilder.add(getText(R.string.gender), getText(user.gender.textResId));
        }

        return infoBuilder;
    }

    private void showUser(User user)
    {
        this.user = user;
        if (user != null)
        {
            // loaded lets onViewCreated skip the request on a later view.
            loaded = true;
            showUser();
        }
    }
    //endregion

    //region UI Actions
    private void setShowInfo(boolean showInfo)
    {
        this.showInfo = showInfo;
        // The same 80 percent of the root height that fixInfoContainerHeight gives infoContainer.
        int unitHeight = (int) (root.getHeight() * 0.8);
        final int finalScrollTo;
        int page = infoContainer.getDisplayedChild();
        if (!showInfo)
        {
            finalScrollTo = 0;
        }
        else
        {
            if (page == INFO_BLOCK_STATUS)
            {
                // Scrolls only as far as the info content needs. Example: root 1000 px gives unit
                // 800; a container of 800 and info of 300 gives 800 - 500 = 300. When info is
                // taller than the container the max is 0 and the full 800 is used.
                int minHeightToShow = unitHeight - Math.max(0, infoContainer.getHeight() - info.getHeight());
                finalScrollTo = minHeightToShow;
            }
            else
            {
                finalScrollTo = unitHeight;
            }

        }
        // Posted so the scroll runs after pending layout work; root is null once the view is
        // destroyed, so a late run does nothing.
        root.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (root != null)
                {
                    root.smoothScrollTo(0, finalScrollTo);
                }
            }
        });
        // Looked up by id because the current bar layout may not contain them.
        View infoButton = bottomBar.findViewById(R.id.fr_profile_info_button);
        View photosButton = bottomBar.findViewById(R.id.fr_profile_photos_button);

        if (infoButton != null)
        {
            // Each bar button shows selected only while its own page is open.
            infoButton.setSelected(showInfo && page == INFO_BLOCK_STATUS);
        }

        if (photosButton != null)
        {
            photosButton.setSelected(showInfo && page == INFO_BLOCK_MAIN);
        }
    }

    private void showPage(int pageNum)
    {
        // CLOSE_INFO always closes; a page index toggles the area closed when that page is already
        // open.
        if (pageNum == CLOSE_INFO)
        {
            setShowInfo(false);
            trackState(TRACK_USER_PROFILE);
        }
        else
        {
            if (infoContainer.getDisplayedChild() == pageNum && showInfo)
            {
                setShowInfo(false);
                trackState(TRACK_USER_PROFILE);
            }
            else
            {
                infoContainer.setDisplayedChild(pageNum);
                setShowInfo(true);
                // Page 1 is tracked as the photos tab; no other page sets a label here.
                switch (pageNum)
                {
                    case INFO_BLOCK_STATUS:
                        trackState(TRACK_INFO_TAB);
                        break;
                    case INFO_BLOCK_MAIN:
                        trackState(TRACK_PHOTOS_TAB);
                        break;
                }
            }
        }
    }
    //endregion

    //region Other Functions
    @Override
    public void onChildResult(int requestId, int resultCode, Object result)
    {
        // Only the result code is checked, so any child result of RESULT_PROFILE_CHANGED reloads
        // the profile.
        switch (resultCode)
        {
            case RESULT_PROFILE_CHANGED:
                loadUser();
                break;
            default:
                super.onChildResult(requestId, resultCode, result);

        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Nulls the view fields; later callbacks check isViewCreated or the fields themselves.
        ButterKnife.reset(this);
        // Posted runnables test root and infoContainer for null, so clearing root makes a late
        // scroll do nothing.
        root = null;

        // Clears the bar and its bindings; onCreateView makes a fresh holder.
        bottomBarHolder.destroy();
        bottomBarHolder = null;

        // Dropped together with the pager it was attached to; showUser builds a new one.
        imagePagerAdapter = null;
    }

    @Override
    public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if (v == root)
        {
            // The photo area takes the root's full visible height, so the info area starts just
            // below the screen edge.
            photosContainer.getLayoutParams().height = (bottom - top);
            photosContainer.forceLayout();
            fixInfoContainerHeight();
        }
    }
    //endregion

    //region ActionBar Title
    @Override
    public String getTitle()
    {
        // For example "nick, 25". Users without a positive age show the nick alone.
        // Read from the arguments before onCreate (BundleProfileFragment's pager asks first).
        User user = this.user != null ? this.user : (User) getArguments().getParcelable(ARG_USER);
        return user.age > 0 ? String.format("%s, %d", user.nick, user.age) : user.nick;
    }
    //endregion

    //region Events
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // The counter follows the newly selected page.
        refreshPhotosViews();
        Analytics.event("ui_action", "swipe", "photo_swipe");
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onSizeChanged(View v, int w, int h, int oldW, int oldH)
    {
        if (v == info)
        {
            fixInfoContainerHeight();
        }
    }
    //endregion

    private void fixInfoContainerHeight()
    {
        // Before the first layout the root height is 0, and nothing is changed.
        int unitHeight = (int) (root.getHeight() * 0.8);

        if (unitHeight > 0)
        {
            // Written only when different, so a pass that changes nothing does not start another
            // layout.
            if (unitHeight != infoContainer.getLayoutParams().height)
            {
                infoContainer.getLayoutParams().height = unitHeight;
                // requestLayout is posted so it runs after the current layout or size callback
                // returns; the null check covers a view destroyed in between.
                infoContainer.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (infoContainer != null)
                        {
                            infoContainer.requestLayout();
                        }
                    }
                });
            }
        }
    }

    //region Friend Functions
    private void toggleFriendStatus()
    {
        // Both PENDING and YES lead to the unfriend dialog.
        if (user.friendStatus == User.FriendStatus.NO)
        {
            addAsFriend();
            Analytics.event("ui_action", "button_press", "friend", 1);
            Analytics.localyticsEvent("send_friend_request", new StringMapBuilder()
                    .add("channel", "profile")
                    .build());
        }
        else
        {
            Analytics.event("ui_action", "button_press", "friend", 0);
            removeFriend();
        }
    }

    private void addAsFriend()
    {
        // The request goes out first and the status turns PENDING right after it; an error sets it
        // back to NO.
        Groups.friendRequest(user.id, new SimpleRestListener()
        {
            @Override
            public void onSuccess(Object response)
            {
                Toast.makeText(MyApp.getInstance(), getString(R.string.fr_profile_added_as_friend, user.nick), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(RestError error)
            {
                super.onError(error);
                user.friendStatus = User.FriendStatus.NO;
                bottomBarHolder.refreshFriendButton();
            }

            @Override
            public boolean isCanceled()
            {
                // Reports the request as canceled once the view is gone.
                return !isViewCreated();
            }
        });
        user.friendStatus = User.FriendStatus.PENDING;
        bottomBarHolder.refreshFriendButton();
    }

    private void removeFriend()
    {
        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.fr_profile_do_you_want_unfriend, user.nick))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The old status, YES or PENDING, is kept so an error can restore it.
                final User.FriendStatus friendStatus = user.friendStatus;
                user.friendStatus = User.FriendStatus.NO;
                bottomBarHolder.refreshFriendButton();

                Groups.unfriend(user.id, new SimpleRestListener()
                {
                    @Override
                    public void onSuccess(Object response)
                    {
                        // The friends service may be absent, so it is refreshed only when present.
                        if (getMainActivity().getFriendsService() != null)
                        {
                            getMainActivity().getFriendsService().refresh();
                        }
                        Toast.makeText(MyApp.getInstance(), getString(R.string.fr_profile_removed_friend, user.nick), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(RestError error)
                    {
                        super.onError(error);
                        user.friendStatus = friendStatus;
                        bottomBarHolder.refreshFriendButton();
                    }

                    @Override
                    public boolean isCanceled()
                    {
                        return !isViewCreated();
                    }
                });
            }
        }).create().show();
    }
    //endregion

    //region OnProfileInfoBlockEditListener Implementation
    @Override
    public void onProfileInfoBlockEdit(ProfileInfoBlockWidget view)
    {
        BaseFragment fragment;
        // The tag was set by generateInfoBlock; a value outside the five blocks throws.
        switch ((Integer) view.getTag())
        {
            case INFO_BLOCK_STATUS:
                fragment = openEditStatus();
                break;
            case INFO_BLOCK_MAIN:
                fragment = openEditMain();
                break;
            case INFO_BLOCK_FACTS:
                fragment = openEditFacts();
                break;
            case INFO_BLOCK_INTERESTS:
                fragment = openEditInterests();
                break;
            case INFO_BLOCK_ABOUT:
                fragment = openEditAbout();
                break;
            default:
                throw new IllegalArgumentException("Profile Edit is not supported");
        }
        // The pushed editor is given this fragment as target with RESULT_PROFILE_CHANGED.
        fragment.setTargetFragment(this, RESULT_PROFILE_CHANGED);
        getWelnotecFragmentManager().pushFragment(fragment);
    }

    private BaseFragment openEditMain()
    {
        return ProfileEditMainFragment.createInstance();
    }

    private BaseFragment openEditStatus()
    {
        return ProfileEditStatusFragment.createInstance();
    }

    private BaseFragment openEditFacts()
    {
        return ProfileEditFactsFragment.createInstance();
    }

    private BaseFragment openEditInterests()
    {
        return ProfileEditInterestsFragment.createInstance();
    }

    private BaseFragment openEditAbout()
    {
        return ProfileEditAboutFragment.createInstance();
    }

    private void openAddPhotosFragment(PhotoType photoType)
    {
        // The option list follows PhotoType.values(), so an option index equals the enum ordinal;
        // -1 is passed when no type is given.
        int selected = photoType == null ? -1 : photoType.ordinal();
        String[] options = new String[PhotoType.values().length];
        for (int i = 0; i < options.length; i++)
        {
            options[i] = PhotoType.values()[i].getTranslatedText(getActivity()).toString();
        }

        MultiImageSelectFragment fragment = MultiImageSelectFragment.createInstance(options, true, selected);
        // The chosen files come back through onImageSelected, which this fragment implements.
        fragment.setTargetFragment(this, REQUEST_DO_NOTHING);
        getWelnotecFragmentManager().pushFragment(fragment);
    }
    //endregion

    private void setPhotosPage(int page)
    {
        // Stored even when the pager exists, so a later showUser lands on the same page.
        if (photosPagerView != null)
        {
            photosPagerView.setCurrentItem(page);
        }
        pendingCurrentItem = page;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case RESULT_IMAGE_PREVIEW:
                // The preview reports the last viewed index in the "position" extra; getIntExtra
                // yields 0 when it is absent.
                setPhotosPage(data.getIntExtra("position", 0));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onImageSelected(Set<FileDescription> files, int selectedOption)
    {
        // Nothing is uploaded without files or a chosen type.
        if (files == null || files.size() == 0 || selectedOption < 0)
        {
            return;
        }

        Intent serviceIntent = new Intent(getActivity(), MainActivity.class);
        serviceIntent.putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_MY_PROFILE);
        // Lets the upload notification open the own profile; FLAG_UPDATE_CURRENT replaces the
        // extras of a matching PendingIntent that already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // selectedOption indexes PhotoType.values(), matching the option order built in
        // openAddPhotosFragment.
        Bundle bundle = new BundleBuilder().putParcelable(PhotoUploadExecutor.EXTRA_PHOTO_TYPE, PhotoType.values()[selectedOption]).build();
        Intent intent = new FileUploadService.IntentBuilder(FileUploadService.TYPE_PHOTO_UPLOAD)
                .addFiles(files)
                .putExtras(bundle)
                .setPendingIntent(pendingIntent)
                .build(getActivity());

        getActivity().startService(intent);

        Toast.makeText(getActivity(), R.string.fr_profile_photos_upload_begin, Toast.LENGTH_LONG).show();
    }

    @Subscribe public void finishedUpload(FileUploadService.FinishedEvent event)
    {
        // Arrives only while resumed; the reload shows the new photos.
        loadUser();
    }

    @Override
    public void onButton1Click(View view)
    {
        // The empty-state upload button opens the picker with no type selected.
        openAddPhotosFragment(null);
    }

    @Override
    public void onButton2Click(View view)
    {

    }

    private RatingBar.OnRatingBarChangeListener onPhotoRatingListener = new RatingBar.OnRatingBarChangeListener()
    {
        @Override
        public void onRatingChanged(final RatingBar ratingBar, float rating, boolean fromUser)
        {
            final Image image = (Image) ratingBar.getTag();
            // Ratings above 5 are sent as 10 and the rest are truncated: 3.5 becomes 3, 5 stays 5.
            final byte vote = rating > 5 ? (byte) 10 : (byte) rating;

            // Only a nonzero rating made by the user on a photo this viewer has not yet rated is
            // sent.
            if (vote != 0 && image.myRate <= 0 && fromUser)
            {
                Analytics.event("ui_action", "button_press", "profile_photo_vote");
                // The bar is locked and its listener removed while the request runs, so a second
                // change cannot send another vote.
                ratingBar.setIsIndicator(true);
                ratingBar.setOnRatingBarChangeListener(null);
                Photos.vote(image.id, vote, new SimpleRestListener()
                {
                    @Override
                    public void onSuccess(Object response)
                    {
                        // Recording the vote keeps the bar locked when this page's overlay is
                        // rebuilt.
                        image.myRate = vote;
                    }

                    @Override
                    public void onError(RestError error)
                    {
                        if ("not_vip".equals(error.error))
                        {
                            Toast.makeText(ratingBar.getContext(), R.string.fr_profile_not_vip_vote_error, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            super.onError(error);
                        }
                        // On failure the bar is cleared, unlocked and listening again, so the
                        // viewer can retry.
                        ratingBar.setRating(0);
                        ratingBar.setIsIndicator(false);
                        ratingBar.setOnRatingBarChangeListener(onPhotoRatingListener);
                    }
                });
            }
        }
    };

    private View.OnClickListener sendPhotoRequest = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Every registered access button shows waiting at once; an error or lost connection
            // turns them all back.
            setWaitingForPendedAccessRequestButtons(true);
            Analytics.event("ui_action", "button_press", "send_private_photo_request");
            Photos.requestPhotoPrivateAccess(user.id, new SimpleRestListener()
            {
                @Override
                public void onError(RestError error)
                {
                    super.onError(error);
                    setWaitingForPendedAccessRequestButtons(false);
                }

                @Override
                public void onNoInternet()
                {
                    super.onNoInternet();
                    setWaitingForPendedAccessRequestButtons(false);
                }

            });
        }
    };

    private void startEditPhoto()
    {
        // The edit bar replaces the default bar; stopEditPhoto brings the default one back.
        bottomBarHolder.showPhotoEditBottomBar();
        photoEditMode = true;
        editPhotoButton.setSelected(true);
        trackState(TRACK_EDIT_PHOTO);
    }

    private void stopEditPhoto()
    {
        // Does nothing outside edit mode, so refreshPhotosViews can call it whenever no photos
        // remain.
        if (photoEditMode)
        {
            bottomBarHolder.showDefaultBottomBar();
            photoEditMode = false;
            editPhotoButton.setSelected(false);
            trackState(TRACK_USER_PROFILE);
        }
    }

    void onPhotoEditButton()
    {
        if (photoEditMode)
        {
            stopEditPhoto();
        }
        else
        {
            startEditPhoto();
        }
    }

    @Override
    protected boolean onBackButtonPressed()
    {
        // Back first leaves edit mode; true tells the caller the press was used.
        if (photoEditMode)
        {
            stopEditPhoto();
            return true;
        }

        return false;
    }

    private View.OnClickListener onEditClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            startEditPhoto();
        }
    };

    @Override
    public int getFragmentType()
    {
        // The own profile counts as a main fragment, other profiles as inner ones.
        return self ? TYPE_MAIN : TYPE_INNER;
    }

    /**
     * An inner class, so its touch handling can read and change the fragment's info state.
     */
    private class MyWelnotecScrollView extends WelnotecScrollView
    {
        public MyWelnotecScrollView(Context context)
        {
            this(context, null);
        }

        public MyWelnotecScrollView(Context context, AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public MyWelnotecScrollView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        private GestureDetectorCompat gesture = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // Vertical velocity below 200 opens the info, which covers upward flings (negative
                // velocity) and slow ones; a fast downward fling closes it.
                setShowInfo(velocityY < 200);
                return true;
            }
        });

        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            // Without a fling, lifting the finger opens the info when scrolled past a fifth of the
            // height: height 1000 with scroll 250 gives 1250 > 1000, so it opens.
            if (!gesture.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_UP)
            {
                boolean show = getScrollY() * 5 > getHeight();
                setShowInfo(show);
                Analytics.event("ui_action", "swipe", "user_info_swap", show ? 1 : 0);
            }

            return super.onTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev)
        {
            // Once the view fields are reset, default interception applies.
            if (bottomBar == null)
            {
                return super.onInterceptTouchEvent(ev);
            }
            else
            {
                // Intercept only touches on the bottom bar while info is shown
                int bbStart = bottomBar.getTop() - getScrollY();
                // Scroll offset converts the bar's content position into the visible area, since
                // the bar moves with the content.
                int bbEnd = bottomBar.getBottom() - getScrollY();

                return showInfo && ev.getY() > bbStart && ev.getY() < bbEnd && super.onInterceptTouchEvent(ev);
            }
        }
    }

    private class MyPhotosPagerAdapter extends ImagePagerAdapter
    {
        public MyPhotosPagerAdapter(Context context, List<Image> photos)
        {
            super(context, photos);
        }

        @Override
        protected void onImageClick(int imagePos)
        {
            // The preview gets every photo and the tapped index; the index it returns is applied
            // in onActivityResult.
            Intent intent = PhotoPreviewActivity.createIntent(getActivity(), user.getAllPhotos(), imagePos, "User photo preview");
            startActivityForResult(intent, RESULT_IMAGE_PREVIEW);
        }
    }

    private class ProfilePhotosPagerAdapterOther extends MyPhotosPagerAdapter
    {
        private final boolean showPrivateAccess;

        public ProfilePhotosPagerAdapterOther(Context context, List<Image> photos, boolean privateAccess)
        {
            super(context, photos);
            showPrivateAccess = privateAccess;
        }

        @Override
        public int getCount()
        {
            // One extra last page holds the access request. Example: 4 photos give 5 pages, page 4
            // being the request.
            return showPrivateAccess ? super.getCount() + 1 : super.getCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object viewObject;
            // position + 1 == getCount() matches only that last page.
            if (showPrivateAccess && position + 1 == getCount())
            {
                View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fr_profile_private_photo_access_item, container, false);
                viewObject = rootView;
                TextView numView = (TextView) rootView.findViewById(R.id.fr_profile_private_photo_access_item_num);
                PhotoAccessRequestButton buttonView = (PhotoAccessRequestButton) rootView.findViewById(R.id.fr_profile_private_photos_access_item_button);

                // Registered so a request sent from any access button updates this one too.
                addPhotoAccessRequestButtonToPended(buttonView);
                buttonView.setOnClickListener(sendPhotoRequest);

                numView.setText(String.valueOf(user.getPrivatePhotosCount()));
                // Reads the status that setWaitingForPendedAccessRequestButtons writes, so a
                // rebuilt page keeps the waiting state.
                buttonView.setShowWaiting(user.privateAccess.status == PrivateAccess.Status.WAITING);
                container.addView(rootView);
            }
            else
            {
                viewObject = super.instantiateItem(container, position);
            }
            return viewObject;
        }

        @Override
        protected boolean hasTopLayer(int pos)
        {
            // Every page gets a rating overlay.
            return true;
        }

        @Override
        public View getTopLayerView(int pos, ViewGroup parent)
        {
            View topLayerView = LayoutInflater.from(getActivity()).inflate(R.layout.fr_profile_vote_top_layer, parent, false);
            RatingBar rb = (RatingBar) Utils.findViewById(topLayerView, R.id.fr_profile_vote_top_layer_rating);
            Image image = getItem(pos);
            // The rating listener reads the image back from this tag.
            rb.setTag(image);
            // Unrated photos accept a vote; rated ones show this viewer's rating and stay locked.
            if (image.myRate == 0)
            {
                rb.setOnRatingBarChangeListener(onPhotoRatingListener);
            }
            else
            {
                rb.setRating(image.myRate);
                rb.setIsIndicator(true);
            }
            return topLayerView;
        }
    }

    private class ProfilePhotosPagerAdapterSelf extends MyPhotosPagerAdapter
    {
        public ProfilePhotosPagerAdapterSelf(Context context, List<Image> photos)
        {
            super(context, photos);
        }
    }

    private class MyOnAddPhotoClickListener implements ProfilePhotoGridAdapter.OnAddPhotoClickListener
    {
        private final PhotoType photoType;

        public MyOnAddPhotoClickListener(PhotoType photoType)
        {
            // The add screen opens with this type's ordinal as the selected option.
            this.photoType = photoType;
        }

        @Override
        public void onAddPhotoClick()
        {
            openAddPhotosFragment(photoType);
        }
    }

    private class MyOnPhotoClickListener implements ProfilePhotoGridAdapter.OnPhotoClickListener
    {
        private int offset;

        private MyOnPhotoClickListener(int offset)
        {
            // Count of photos in earlier sections, which turns a grid position into a pager index.
            this.offset = offset;
        }

        @Override
        public void onPhotoClick(int pos)
        {
            showPage(CLOSE_INFO);
            // Closes the info area and jumps to the tapped photo. Example: after 4 standard
            // photos, tapping the second photo of the next section (pos 1, offset 4) opens page 5.
            photosPagerView.setCurrentItem(offset + pos, false);
        }
    }

    private class ProfilePhotoListAdapter extends MergeAdapter
    {
        /**
         * Running total of photos added so far; it becomes the next section's offset.
         */
        private int offset;

        public void addPhotosList(Context context, CharSequence title, Image[] photos, PhotoType photoType)
        {
            // Visitors see no empty sections; the owner sees them so photos can be added there.
            if ((photos == null || photos.length == 0) && !self)
            {
                return;
            }

            addView(createHeader(context, title));
            ProfilePhotoGridAdapter profilePhotoGridAdapter = new ProfilePhotoGridAdapter(context, Arrays.asList(photos));
            profilePhotoGridAdapter.setShowStepNum(6);
            profilePhotoGridAdapter.setOnPhotoClickListener(new MyOnPhotoClickListener(offset));

            // Advanced after the listener captured the old value, so this section starts where the
            // previous one ended.
            offset += photos.length;

            if (photoType == PhotoType.STANDARD && self)
            {
                // Only index 0 of the owner's standard photos is starred.
                profilePhotoGridAdapter.setIndexesWithStar(Lists.newArrayList(0));
            }
            if (self)
            {
                profilePhotoGridAdapter.setShowAdd(true);
                profilePhotoGridAdapter.setOnAddPhotoClickListener(new MyOnAddPhotoClickListener(photoType));
            }
            // Lays the grid out in rows of 3 columns with small spacing, one merged adapter per
            // section.
            GridAdapterWrapper gridAdapterWrapper = new GridAdapterWrapper(profilePhotoGridAdapter);
            gridAdapterWrapper.setColumnNum(3);
            gridAdapterWrapper.setSpace(context.getResources().getDimensionPixelOffset(R.dimen.padding_small));
            addAdapter(gridAdapterWrapper);
        }

        public void addPrivatePhotoAccessRequest(Context context, boolean showWaiting, int photosNum)
        {
            addView(createHeader(context, context.getString(R.string.fr_profile_private_photos, photosNum)));
            // Inflated without a parent and added to the list as one row.
            ViewGroup view = (ViewGroup) View.inflate(context, R.layout.fr_profile_private_photo_for_grid, null);
            ViewGroup viewGroup = (ViewGroup) view.getChildAt(0);
            TextView morePhotoBox = (TextView) view.findViewById(R.id.profile_photo_grid_item_more_photo_box);
            PhotoAccessRequestButton button = (PhotoAccessRequestButton) view.findViewById(R.id.fr_profile_private_photo_for_grid_button);

            addPhotoAccessRequestButtonToPended(button);

            button.setOnClickListener(sendPhotoRequest);

            // Example: 7 private photos show +5.
            morePhotoBox.setText("+" + String.valueOf(photosNum - 2));

            button.setShowWaiting(showWaiting);

            // The second slot shows from 2 photos, the third from 3.
            viewGroup.getChildAt(1).setVisibility(photosNum >= 2 ? View.VISIBLE : View.INVISIBLE);
            viewGroup.getChildAt(2).setVisibility(photosNum < 3 ? View.INVISIBLE : View.VISIBLE);

            addView(view);
        }

        private View createHeader(Context context, CharSequence title)
        {
            ListHeaderView headerView = new ListHeaderView(context);
            headerView.setText(title);
            return headerView;
        }
    }

    /**
     * Used to generate user informations in beautiful colors
     */
    //TODO: Move to Fragments.utils?
    private static class InfoBuilder extends ExtendedSpannableStringBuilder
    {

        /**
         * Colors for the labels and for the values.
         */
        private final int colorKey;
        private final int colorValue;

        public static InfoBuilder getDefaultBuilder(Context context)
        {
            Resources res = context.getResources();
            return new InfoBuilder(res.getColor(R.color.text_brighter), res.getColor(R.color.default_text));
        }

        public InfoBuilder(int colorKey, int colorValue)
        {
            this.colorKey = colorKey;
            this.colorValue = colorValue;
        }

        public InfoBuilder add(CharSequence key, CharSequence value)
        {
            // Empty or null values add nothing, so absent fields leave no line.
            if (!TextUtils.isEmpty(value))
            {
                if (length() > 0)
                {
                    // Entries are separated by newlines, so adding two non-empty values gives two
                    // lines, each "key: value".
                    append('\n');
                }
                append(key, new ForegroundColorSpan(colorKey));
                append(": ", new ForegroundColorSpan(colorKey));
                append(value, new ForegroundColorSpan(colorValue));
            }
            return this;
        }
    }

    /**
     * Holds and rebuilds the bottom bar for the current mode. Its fields and click handlers are
     * bound through ProfileFragment$BottomBarHolder$$ViewInjector whenever a bar layout is
     * inflated, and each field is null while the current bar lacks that view.
     */
    class BottomBarHolder
    {

        ImageButton changeFriendStatus;
        TextView photosButtonNum;

        void onInfoButtonClick()
        {
            showPage(INFO_BLOCK_STATUS);
            Analytics.event("ui_action", "button_press", showInfo ? "info_close" : "info_open");
        }

        void onPhotosButtonClick()
        {
            showPage(INFO_BLOCK_MAIN);
            Analytics.event("ui_action", "button_press", showInfo ? "info_close" : "photos_open");
        }

        void onChangeFriendStatusButtonClick()
        {
            toggleFriendStatus();
        }

        void onNewMessageButtonClick()
        {
            //TODO: Choose better solution
            PrivateChatFragment previousFragment = Utils.as(getTargetFragment(), PrivateChatFragment.class);
            // When this profile was opened from a chat with the same user, going back returns to
            // that chat instead of stacking a second one.
            if(previousFragment != null && previousFragment.getUser().id == user.id)
            {
                getWelnotecFragmentManager().popFragment();
            }
            else
            {
                getWelnotecFragmentManager().pushFragment(PrivateChatFragment.createInstance(user));
            }

            Analytics.event("ui_action", "button_press", "new_message");
        }

        ///region Bottom Bar for self
        void onAddPhotoButtonClick()
        {
            openAddPhotosFragment(null);
        }
        /// endregion

        /// region Bottom Bar for image edit

        void onPhotoRotateButton()
        {
            final Image photo = currentPhoto();
            if (photo != null)
            {
                // The rotation runs on the server; photoChangedListener reloads the profile to
                // show the result.
                Photos.rotatePhoto(photo.id, photoChangedListener);
            }
        }

        void onMarkAsMainButton()
        {
            final Image photo = currentPhoto();
            if (photo != null)
            {
                Photos.markPhotoAsMain(photo.id, photoChangedListener);
            }
        }

        /**
         * The photo on the pager's current page, or null when that page is not one of the photos.
         */
        private Image currentPhoto()
        {
            return imagePagerAdapter.getCount() > photosPagerView.getCurrentItem()
                    ? imagePagerAdapter.getItem(photosPagerView.getCurrentItem()) : null;
        }

        /**
         * After a rotate, mark as main or delete, the profile reloads and the default bar comes back.
         */
        private final SimpleRestListener photoChangedListener = new SimpleRestListener()
        {
            @Override
            public void onSuccess(Object response)
            {
                loadUser();
                // The flag is cleared directly since the reload's showUser rebuilds the default
                // bar; editPhotoButton may be null when the view is gone.
                photoEditMode = false;
                if (editPhotoButton != null)
                {
                    editPhotoButton.setSelected(false);
                }
            }
        };

        void onPhotoDeleteButtonClick()
        {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.fr_profile_do_you_want_delete_photo)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    final Image photo = currentPhoto();
                    if (photo == null)
                    {
                        // With no photo on the current page, only the button count is refreshed.
                        refreshPhotosCount();
                        return;
                    }
                    // The photo leaves the pager and both counters at once; the reload after the
                    // server replies resets the count.
                    photosDeletedCount++;
                    imagePagerAdapter.removeItem(photo);
                    Photos.deletePhoto(photo.id, photoChangedListener);
                }
            }).create().show();
        }
        ///endregion





        private void generateBottomBar(int layoutRes)
        {
            // Clears the previous bar and its bindings first, so fields never keep views of a
            // removed layout.
            destroy();
            View.inflate(getActivity(), layoutRes, bottomBar);
            // Binds the new bar's optional views and listeners.
            ButterKnife.inject(this, bottomBar);
        }

        public void destroy()
        {
            ButterKnife.reset(this);
            if (bottomBar != null)
            {
                bottomBar.removeAllViews();
            }
        }

        public void showOtherBottomBar()
        {
            generateBottomBar(R.layout.fragment_profile_other_bottom_bar);
            // A freshly inflated bar starts blank, so its friend icon and count are filled in
            // here.
            refreshFriendButton();
            refreshPhotosCount();
        }

        public void showSelfBottomBar()
        {
            generateBottomBar(R.layout.fragment_profile_self_bottom_bar);
            refreshPhotosCount();
        }

        public void showPhotoEditBottomBar()
        {
            generateBottomBar(R.layout.fragment_profile_edit_photo_bottom_bar);
        }

        public void refreshFriendButton()
        {
            if (changeFriendStatus != null)
            {
                switch (user.friendStatus)
                {
                    // A pending request shows the same remove icon as an existing friendship.
                    case YES:
                    case PENDING:
                        changeFriendStatus.setImageResource(R.drawable.action_remove_friend_dark);
                        break;
                    case NO:
                        changeFriendStatus.setImageResource(R.drawable.action_add_friend_dark);
                }
            }

        }

        public void refreshPhotosCount()
        {
            // The same visible count as refreshPhotosViews, leaving out photos deleted since the
            // last reload.
            int photosCount = user.getAllPhotosCount() - photosDeletedCount;
            if (photosButtonNum != null)
            {
                photosButtonNum.setText(String.valueOf(photosCount));
            }
        }

        public void showDefaultBottomBar()
        {
            if (self)
            {
                showSelfBottomBar();
            }
            else
            {
                showOtherBottomBar();
            }
        }
    }
}
