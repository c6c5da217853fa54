/*
 * Shows the device's images in a three-column grid, headed by a camera button and a gallery
 * button, and lets the user build a set of chosen files, optionally together with one option tab.
 * An ImageLoader reads the media store in the background, and setupAdapter builds the grid once
 * the list arrives; taps on cells toggle membership in selectedFiles, while camera and gallery
 * results arrive through onActivityResult and are added. selectedFiles is the shared state: it
 * drives each cell's shade, the title, whether the done menu item exists and the back-button
 * prompt, and it survives recreation through onSaveInstanceState. On done, the set and the chosen
 * tab index go to the target fragment, then the fragment pops itself.
 */
package com.welnotec.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.welnotec.fragments.manager.InnerBaseFragment;
import com.welnotec.main.Utils;
import com.welnotec.models.FileDescription;
import com.welnotec.utils.PhotoChooser;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.NotificationLayout;
import com.welnotec.widgets.Tabber;
import com.welnotec.widgets.adapters.GridAdapterWrapper;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lt.telnolor.welnotec.R;

public class MultiImageSelectFragment extends InnerBaseFragment {
    /**
     * The first two keys hold saved instance state; the next three hold the creation arguments.
     */
    private static final String SAVE_SELECTED_FILES = "selected_files";
    private static final String SAVE_SELECTED_OPTION = "selected_option";
    private static final String ARG_OPTIONS = "options";
    private static final String ARG_OPTIONS_DEFAULT = "default_selected";
    private static final String ARG_OPTION_REQUIRED = "required";
    private static final int LOADER_IMAGES = 0;
    /**
     * The three views are bound by ButterKnife.inject in onCreateView and nulled by
     * ButterKnife.reset in onDestroyView, so they are only usable between those two calls.
     */
    @InjectView(R.id.fr_multi_image_select_options)
    Tabber options;
    @InjectView(R.id.fr_multi_image_select_images)
    ListView images;
    @InjectView(R.id.fr_multi_image_select_loader)
    LoaderLayout loader;
    /**
     * Files picked so far. Being a HashSet, it keeps one entry for FileDescriptions that compare
     * equal. It is created in onCreate, before the view callbacks read it.
     */
    private Set<FileDescription> selectedFiles;
    private PhotoChooser photoChooser;
    /**
     * Set once the first load finishes and cleared in onDestroyView; toggleSelected uses it, which
     * is only reached from cells that this adapter created.
     */
    private ImagesAdapter imagesAdapter;
    private boolean optionsRequired;

    /**
     * No options and not required, so the tab bar is hidden.
     */
    public static MultiImageSelectFragment createInstance() {
        return createInstance(null, false);
    }

    /**
     * A default of -1 leaves no tab preselected.
     */
    public static MultiImageSelectFragment createInstance(String[] options, boolean optionsRequired) {
        return createInstance(options, optionsRequired, -1);
    }

    public static MultiImageSelectFragment createInstance(String[] options, boolean optionsRequired,
                                                          int defaultOptionSelected) {
        // A null options array is stored as is and read back as null in onCreateView.
        Bundle args = new Bundle(3);
        args.putStringArray(ARG_OPTIONS, options);
        args.putInt(ARG_OPTIONS_DEFAULT, defaultOptionSelected);
        args.putBoolean(ARG_OPTION_REQUIRED, optionsRequired);
        MultiImageSelectFragment fragment = new MultiImageSelectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the selection saved as an ArrayList; the set keeps no order.
        if (savedInstanceState != null) {
            selectedFiles = new HashSet<FileDescription>(savedInstanceState.<FileDescription>getParcelableArrayList(SAVE_SELECTED_FILES));
        } else {
            selectedFiles = new HashSet<FileDescription>();
        }
        // PhotoChooser receives the same bundle that it writes into in onSaveInstanceState.
        photoChooser = new PhotoChooser(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        optionsRequired = getArguments().getBoolean(ARG_OPTION_REQUIRED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_image_select, container, false);
        ButterKnife.inject(this, view);
        //get arguments... they contain options, default selected
        Bundle args = getArguments();
        String[] questionOptions = args.getStringArray(ARG_OPTIONS);
        // A null or empty options array hides the tab bar, and no tab index is ever selected.
        if (questionOptions != null && questionOptions.length > 0) {
            int defaultSelected = args.getInt(ARG_OPTIONS_DEFAULT, -1);
            // The saved tab index, when one was saved, replaces the default from the arguments. A
            // negative saved index leaves no tab selected.
            if (savedInstanceState != null) {//keep tab state
                defaultSelected = savedInstanceState.getInt(SAVE_SELECTED_OPTION, defaultSelected);
            }
            for (String question : questionOptions) {
                addOption(question);
            }
            // For example, createInstance(new String[]{"A", "B"}, true, 1) adds buttons A and B
            // and clicks index 1; after recreation with a saved index of 0, A is selected instead.
            if (defaultSelected >= 0) {
                options.performClick(defaultSelected);
            }
        } else {
            options.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * The button is inflated with the tab bar as its layout parent but not attached, and then
     * added, so tab indices follow the order of the options array.
     */
    private void addOption(String answer) {
        Button b = (Button) LayoutInflater.from(getActivity())
                .inflate(R.layout.button_small, options, false);
        b.setText(answer);
        b.setBackgroundResource(R.drawable.tabber_button_bg);
        options.addView(b);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The images loader has id 0. On recreation, LoaderManager reconnects to the existing
        // loader, and onLoadFinished builds a new adapter for the new view.
        getLoaderManager().initLoader(LOADER_IMAGES, new Bundle(), new LoaderManager.LoaderCallbacks<List<FileDescription>>() {
            @Override
            public Loader<List<FileDescription>> onCreateLoader(int id, Bundle args) {
                return new ImageLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<List<FileDescription>> loader, List<FileDescription> descriptions) {
                setupAdapter(descriptions);
            }

            @Override
            public void onLoaderReset(Loader<List<FileDescription>> loader) {

            }
        });
        // Refreshes the title so that it shows a restored selection count right away.
        getWelnotecFragmentManager().refreshTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The set is copied into an ArrayList because putParcelableArrayList takes an ArrayList.
        outState.putParcelableArrayList(SAVE_SELECTED_FILES, new ArrayList<FileDescription>(selectedFiles));
        // options is null once onDestroyView has run; then no tab index is saved, and onCreateView
        // falls back to the default from the arguments.
        if (options != null) {
            outState.putInt(SAVE_SELECTED_OPTION, options.getCurrentSelectedIndex());
        }
        photoChooser.onSaveInstanceState(outState);
    }

    @Override
    protected boolean onBackButtonPressed() {
        boolean handled;
        // With at least one file chosen, the back press is consumed and a dialog asks first. The
        // positive button pops the fragment and drops the selection; the negative button only
        // closes the dialog.
        if (selectedFiles.size() > 0) {
            handled = true;
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.fr_multi_image_select_cancel_upload)
                    .setMessage(R.string.fr_multi_image_select_do_you_want_cancel_upload)
                    .setPositiveButton(R.string.fr_multi_image_select_cancel_upload, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getWelnotecFragmentManager().popFragment();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            handled = super.onBackButtonPressed();
        }

        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The done item is inflated only while the set is non-empty; toggleSelected and
        // onActivityResult invalidate the menu, so this check runs again after each change.
        if (selectedFiles.size() > 0) {
            inflater.inflate(R.menu.fr_multi_image_select, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_done:
                handled = true;
                done();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void done() {
        // When a tab is required and none is selected (a negative index), an error is shown and
        // the fragment stays open.
        if (optionsRequired && options.getCurrentSelectedIndex() < 0) {
            NotificationLayout.showErrorNotification(options, R.string.fr_multi_image_select_must_select_option);
        } else {
            // The listener is the target fragment, seen as OnImageSelected through Utils.as. When
            // that gives null, nobody receives the files, but the fragment still pops.
            OnImageSelected listener = Utils.as(getTargetFragment(), OnImageSelected.class);
            if (listener != null) {
                listener.onImageSelected(selectedFiles, options.getCurrentSelectedIndex());
            }
            getWelnotecFragmentManager().popFragment();
        }
    }

    /**
     * Switches the loader layout to its content and builds one list: the camera tile, the gallery
     * tile, and then one cell per image.
     */
    private void setupAdapter(List<FileDescription> files) {
        loader.setLayout(LoaderLayout.LAYOUT_CONTENT);

        MergeAdapter mergeAdapter = new MergeAdapter();
        ImageView openCameraButton = createImageButton(getActivity(), R.drawable.camera_icon);
        openCameraButton.setOnClickListener(openCameraClick);
        mergeAdapter.addView(openCameraButton, true);

        ImageView chooseImageButton = createImageButton(getActivity(), R.drawable.action_gallery);
        chooseImageButton.setOnClickListener(openGalleryClick);
        mergeAdapter.addView(chooseImageButton, true);

        //calculate new file list, put selected files on top
        List<FileDescription> selection = new ArrayList<FileDescription>(files.size() + selectedFiles.size());
        selection.addAll(selectedFiles);
        // Collections2.filter returns a live view, but addAll copies it at once, so the predicate
        // runs only here.
        selection.addAll(Collections2.filter(files, new Predicate<FileDescription>() {
            @Override
            public boolean apply(FileDescription input) {
                return !selectedFiles.contains(input);
            }
        }));
        imagesAdapter = new ImagesAdapter(getActivity(), selection);
        mergeAdapter.addAdapter(imagesAdapter);
        // The wrapper arranges the merged rows as three square columns separated by padding_small.
        GridAdapterWrapper wrapper = new GridAdapterWrapper(mergeAdapter);
        wrapper.setHeight(GridAdapterWrapper.SQUARE);
        wrapper.setColumnNum(3);
        wrapper.setSpace(getResources().getDimensionPixelOffset(R.dimen.padding_small));
        images.setAdapter(wrapper);
    }

    /**
     * Builds a padded tile with a fixed background colour, showing the given drawable tinted with
     * a fixed colour.
     */
    private static ImageView createImageButton(Context context, int drawableResource) {
        int buttonPadding = context.getResources().getDimensionPixelOffset(R.dimen.padding_huge);
        ImageView imageButton = new ImageView(context);
        imageButton.setBackgroundColor(0xfff0f0f2);
        imageButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        BitmapDrawable icon;
        // On SDK 16 and above the icon is loaded at 480 dpi, on SDK 15 at 320 dpi, and below that
        // (getDrawableForDensity came with SDK 15) at the device's own density.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Each branch casts to BitmapDrawable, so the resource must be a bitmap drawable, or a
            // ClassCastException follows.
            icon = (BitmapDrawable) context
                    .getResources().getDrawableForDensity(drawableResource, DisplayMetrics.DENSITY_XXHIGH);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            icon = (BitmapDrawable) context
                    .getResources().getDrawableForDensity(drawableResource, DisplayMetrics.DENSITY_XHIGH);
        } else {
            icon = (BitmapDrawable) context
                    .getResources().getDrawable(drawableResource);
        }
        // SRC_IN replaces the colour of the icon's pixels and keeps their alpha, so the icon's
        // shape stays and only its colour changes.
        icon.setColorFilter(0xffa5a8b0, PorterDuff.Mode.SRC_IN);
        imageButton.setImageDrawable(icon);
        return imageButton;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views and the adapter; the next onLoadFinished builds a new adapter for
        // the next view.
        ButterKnife.reset(this);
        imagesAdapter = null;
    }

    /**
     * Both tiles pass this fragment to PhotoChooser, and the outcome comes back through
     * onActivityResult below.
     */
    private View.OnClickListener openCameraClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            photoChooser.choosePhoto(MultiImageSelectFragment.this, PhotoChooser.REQUEST_CAMERA);
        }
    };
    private View.OnClickListener openGalleryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            photoChooser.choosePhoto(MultiImageSelectFragment.this, PhotoChooser.REQUEST_GALLERY);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When PhotoChooser accepts the result, its photo URI becomes a new FileDescription in the
        // set, and the title and menu are refreshed. The grid itself is left as is; the new file
        // shows in it only when setupAdapter next builds the list, with selected files first.
        if (photoChooser.onActivityResult(requestCode, resultCode, data)) {
            Uri uri = photoChooser.getPhotoUri();
            selectedFiles.add(new FileDescription(uri));
            getWelnotecFragmentManager().refreshTitle();
            getMainActivity().supportInvalidateOptionsMenu();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isSelected(FileDescription fd) {
        return selectedFiles.contains(fd);
    }

    /**
     * For example, with an empty set, tapping file a gives {a}: the adapter redraws a's shade, the
     * title switches to the count string with 1, and the invalidated menu now shows done.
     */
    private void toggleSelected(FileDescription fd) {
        if (selectedFiles.contains(fd)) {
            selectedFiles.remove(fd);
        } else {
            selectedFiles.add(fd);
        }
        imagesAdapter.notifyDataSetChanged();
        getWelnotecFragmentManager().refreshTitle();
        getMainActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public String getTitle() {
        return selectedFiles == null || selectedFiles.size() == 0 ?
                getString(R.string.fr_multi_image_select_select_images) :
                getString(R.string.fr_multi_image_select_selected_images, selectedFiles.size());
    }

    /**
     * The resource id passed to ArrayAdapter is 0 because getView inflates its own cell layout.
     */
    private class ImagesAdapter extends ArrayAdapter<FileDescription> {

        public ImagesAdapter(Context context, List<FileDescription> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileDescription fileDescription = getItem(position);
            // Reuses the holder stored on a recycled view, or inflates a new cell.
            ItemHolder itemHolder = ItemHolder.get(parent, convertView);
            // fit() makes Picasso wait until the image view has a size, then scales the image to
            // fit inside it.
            Picasso.with(getContext())
                    .load(fileDescription.uri)
                    .fit().centerInside()
                    .into(itemHolder.image);
            // The shade marks selected files and is re-evaluated on every bind, so
            // notifyDataSetChanged updates it.
            itemHolder.shade.setVisibility(isSelected(fileDescription) ? View.VISIBLE : View.GONE);
            // One listener serves every cell; the untagged slot carries the FileDescription, while
            // the R.id.holder slot keeps the holder, so the two never clash.
            itemHolder.root.setOnClickListener(onItemClickListener);
            itemHolder.root.setTag(fileDescription);
            return itemHolder.root;
        }

        private View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileDescription fileDescription = (FileDescription) v.getTag();
                toggleSelected(fileDescription);
            }
        };
    }

    static class ItemHolder {
        @InjectView(R.id.fr_multi_image_select_item_image)
        ImageView image;
        @InjectView(R.id.fr_multi_image_select_item_shade)
        ImageView shade;
        private View root;

        /**
         * A null itemView means a new cell; otherwise the holder stored under R.id.holder by the
         * constructor is returned.
         */
        private static ItemHolder get(ViewGroup parent, View itemView) {
            if (itemView == null) {
                return new ItemHolder(parent);
            }
            return (ItemHolder) itemView.getTag(R.id.holder);
        }

        private ItemHolder(ViewGroup parent) {
            root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fr_multi_image_select_item, parent, false);
            root.setTag(R.id.holder, this);
            ButterKnife.inject(this, root);
        }
    }

    /**
     * Reads every external image from the media store, with the most recently modified first.
     */
    private static class ImageLoader extends AsyncTaskLoader<List<FileDescription>> {

        public ImageLoader(Context context) {
            super(context);
        }

        @Override
        public List<FileDescription> loadInBackground() {
            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final String[] columns = {
                    MediaStore.Images.Media.DISPLAY_NAME,    // 0
                    MediaStore.Images.Media.DATA,            // 1
                    MediaStore.Images.Media.MIME_TYPE        // 2
            };
            final String sorting = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

            Cursor cursor = getContext().getContentResolver().query(images, columns, null, null, sorting);
            List<FileDescription> files;
            // A null cursor gives an empty, immutable list, and the grid shows only the two tiles.
            if (cursor == null) {
                files = Collections.emptyList();
            } else {
                files = new ArrayList<FileDescription>(cursor.getCount());
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    // The DATA column holds a file path, which is turned into a file URI for
                    // Picasso and FileDescription.
                    Uri uri = Uri.fromFile(new File(cursor.getString(1)));
                    String mime = cursor.getString(2);
                    FileDescription fileDescription = new FileDescription(name, mime, uri);
                    files.add(fileDescription);
                }
                cursor.close();
            }

            return files;
        }

        @Override
        protected void onStartLoading() {
            // Every start of loading forces a new query; no earlier result is delivered first.
            forceLoad();
        }
    }

    /**
     * Receives the chosen files and the selected tab index, which is negative when no tab was
     * chosen.
     */
    public interface OnImageSelected {
        void onImageSelected(Set<FileDescription> files, int selectedSetting);
    }
}
