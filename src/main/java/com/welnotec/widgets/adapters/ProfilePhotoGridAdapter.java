/*
 * Shows images as grid cells, revealing them in batches: the constructor copies every image into
 * pendingList, and addMore moves the next batch into the ArrayAdapter's own list. An Add cell can
 * sit at position 0 and a More cell at the end, so adapter positions differ from image indexes and
 * positionForImages converts between them. getItemViewType picks one of four cell kinds, and
 * getView builds or reuses the matching view. Photo views carry their image index as a tag, which
 * onClick reports to the photo listener.
 */
package com.welnotec.widgets.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.welnotec.main.MyApp;
import com.welnotec.models.Image;
import com.welnotec.widgets.WelnotecNetworkImageView;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import lt.telnolor.welnotec.R;

public class ProfilePhotoGridAdapter extends ArrayAdapter<Image> implements View.OnClickListener {

    public static final int VIEW_TYPE_PHOTO = 0;
    public static final int VIEW_TYPE_PHOTO_WITH_STAR = 1;
    public static final int VIEW_TYPE_MORE = 2;
    public static final int VIEW_TYPE_ADD = 3;

    public static final int VIEW_TYPES_COUNT = 4;

    /**
     * Each flag adds one cell to getCount, and both setters refresh the grid at once.
     */
    private boolean showAdd;
    private boolean showMore;


    public boolean isShowAdd() {
        return showAdd;
    }

    public void setShowAdd(boolean showAdd) {
        this.showAdd = showAdd;
        notifyDataSetChanged();
    }

    public boolean isShowMore() {
        return showMore;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
        notifyDataSetChanged();
    }

    /**
     * Batch size for addMore; a new value only affects later batches, because the constructor has
     * already loaded the first one.
     */
    private int showStepNum = 6;

    /**
     * Images not yet given to the ArrayAdapter, taken from the front so their order is kept.
     */
    private final ArrayDeque<Image> pendingList;

    public ProfilePhotoGridAdapter(Context context, Collection<Image> images) {
        super(context, 0);
        pendingList = new ArrayDeque<>(images);
        addMore();
    }

    /**
     * On the first load with at least showStepNum images waiting, it takes one fewer than the
     * step: with 10 images and a step of 6, it adds 5 and keeps 5, so the 5 photos and the More
     * cell fill 6 cells. The next call adds the last 5 and hides More. With only 4 images, all 4
     * go in and More never shows.
     */
    private void addMore() {
        // Single adds do not refresh; setShowMore ends with one notifyDataSetChanged.
        setNotifyOnChange(false);
        int showStepNumOffset = (pendingList.size() >= showStepNum && super.getCount() == 0) ? -1 : 0;
        for (int i = Math.min(pendingList.size(), showStepNum + showStepNumOffset) - 1; i >= 0; i--) {
            add(pendingList.pollFirst());
        }
        setShowMore(pendingList.size() > 0);
    }

    @Override
    public int getCount() {
        // Images already moved over, plus one cell each for Add and More.
        int count = super.getCount();
        if (showAdd) {
            count++;
        }
        if (showMore) {
            count++;
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Add takes position 0 and More takes the last position. A photo gets a star when its
        // image index, not its adapter position, is in indexesWithStar.
        return position == 0 && showAdd ? VIEW_TYPE_ADD : (showMore && position+1 == getCount()) ? VIEW_TYPE_MORE : indexesWithStar != null && indexesWithStar.contains(positionForImages(position)) ? VIEW_TYPE_PHOTO_WITH_STAR : VIEW_TYPE_PHOTO;
    }

    private int positionForImages(int position) {
        // Steps past the Add cell: with showAdd on, position 3 maps to image 2.
        return position + (showAdd ? -1 : 0);
    }

    @Override
    public Image getItem(int position) {
        // Valid only for photo positions; getView calls it for the two photo types and no others.
        return super.getItem(positionForImages(position));
    }

    private Set<Integer> indexesWithStar;

    public void setIndexesWithStar(Collection<Integer> indexesWithStar) {
        // Stored as a set of image indexes. It triggers no refresh, so the change shows when cells
        // are next bound.
        this.indexesWithStar = new HashSet<>(indexesWithStar);
    }

    private View getPhotoView(int position, Image image, View convertView) {
        // A recycled view of this type is reused, so the listener and placeholder images are set
        // only on a new view.
        WelnotecNetworkImageView imageView = (WelnotecNetworkImageView) convertView;
        if (imageView == null) {
            imageView = new WelnotecNetworkImageView(getContext());
            imageView.setOnClickListener(this);
            imageView.setErrorImageResId(R.drawable.network_error_image);
            imageView.setDefaultImageResId(R.drawable.network_default_image);
        }
        // The tag is set again on every bind because recycled views move between positions.
        imageView.setTag(positionForImages(position));
        imageView.setImageUrl(image.getResponsiveThumbProvider(), MyApp.getInstance().getImageLoaderMultiThread());
        return imageView;
    }

    private View getPhotoWithStar(int position, Image image, View convertView) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.profile_photo_grid_item_photo_with_star, null);
            PhotoWithStarHolder holder = new PhotoWithStarHolder(convertView);
            // The holder goes under a keyed tag so the plain tag stays free for the image index
            // that onClick casts to Integer.
            convertView.setTag(R.id.profile_photo_grid_item_photo_with_star_holder, holder);
            convertView.setOnClickListener(this);
        }
        convertView.setTag(positionForImages(position));
        PhotoWithStarHolder photoWithStarHolder = (PhotoWithStarHolder) convertView.getTag(R.id.profile_photo_grid_item_photo_with_star_holder);
        photoWithStarHolder.image.setImageUrl(image.thumb2, MyApp.getInstance().getImageLoaderMultiThread());
        return convertView;
    }

    static class PhotoWithStarHolder {

        @InjectView(R.id.profile_photo_grid_item_photo_with_star)
        WelnotecNetworkImageView image;

        public PhotoWithStarHolder(View itemView) {
            ButterKnife.inject(this, itemView);
        }
    }

    private View getAddView(View convertView) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = (TextView) View.inflate(getContext(), R.layout.profile_photo_grid_item_add_photo_box, null);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onAddPhotoClickListener != null) {
                        onAddPhotoClickListener.onAddPhotoClick();
                    }
                }
            });

        }
        return textView;
    }

    private View getMoreView(View convertView) {
        TextView more = (TextView) convertView;
        if (more == null) {
            more = (TextView) View.inflate(getContext(), R.layout.profile_photo_grid_item_more_photo_box, null);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once the queue is empty, addMore turns showMore off and this cell goes away.
                    addMore();
                }
            });
        }
        return more;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_PHOTO:
                convertView = getPhotoView(position, getItem(position), convertView);
                break;
            case VIEW_TYPE_PHOTO_WITH_STAR:
                convertView = getPhotoWithStar(position, getItem(position), convertView);
                break;
            case VIEW_TYPE_MORE:
                convertView = getMoreView(convertView);
                break;
            case VIEW_TYPE_ADD:
                convertView = getAddView(convertView);
                break;
            default:
                throw new IllegalStateException(String.format("%d type view is not implemented", getItemViewType(position)));
        }
        return convertView;
    }

    public int getShowStepNum() {
        return showStepNum;
    }

    public void setShowStepNum(int showStepNum) {
        this.showStepNum = showStepNum;
    }

    public OnPhotoClickListener getOnPhotoClickListener() {
        return onPhotoClickListener;
    }

    public void setOnPhotoClickListener(OnPhotoClickListener onPhotoClickListener) {
        this.onPhotoClickListener = onPhotoClickListener;
    }

    private OnPhotoClickListener onPhotoClickListener;

    @Override
    public void onClick(View v) {
        if (onPhotoClickListener != null) {
            // The tag holds the image index, already shifted for the Add cell.
            onPhotoClickListener.onPhotoClick((Integer) v.getTag());
        }
    }

    private OnAddPhotoClickListener onAddPhotoClickListener;

    public void setOnAddPhotoClickListener(OnAddPhotoClickListener onAddPhotoClickListener) {
        this.onAddPhotoClickListener = onAddPhotoClickListener;
    }

    public interface OnPhotoClickListener {

        public void onPhotoClick(int position);

    }

    public interface OnAddPhotoClickListener {

        public void onAddPhotoClick();

    }
}
