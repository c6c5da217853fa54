/*
 * A list item that shows a user preview, a network image and a vote number on a colored
 * background. It always measures itself as wide as it is offered and half as tall. The image loads
 * only once the image view has a width, so tryShowImage runs both when a provider is set and after
 * each layout pass.
 */
package com.welnotec.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnotec.main.MyApp;
import com.welnotec.models.User;
import com.welnotec.models.providers.ResponsiveThumbProvider;

import lt.telnolor.welnotec.R;

public class PhotoVotesItemView extends LinearLayout {

    UserPreviewView user;
    WelnotecNetworkImageView image;
    TextView vote;
    FrameLayout voteContainer;

    /**
     * The provider is kept so that one set before layout can still be used once the image view has
     * a width.
     */
    private ResponsiveThumbProvider pictureProvider;

    public PhotoVotesItemView(Context context) {
        super(context);
        init();
    }

    public PhotoVotesItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PhotoVotesItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.widget_photo_votes_item, this);
        ButterKnife.inject(this);
    }

    public void setVote(int vote) {
        this.vote.setText(String.valueOf(vote));
        int color;
        // Votes 1 to 5 each get their own background color. Any other value, including 0 and
        // negatives, uses the default color.
        switch(vote) {
            case 1:
                color = 0xffff3333;
                break;
            case 2:
                color = 0xffff9933;
                break;
            case 3:
                color = 0xffffcc33;
                break;
            case 4:
                color = 0xffcccc33;
                break;
            case 5:
                color = 0xff99cc33;
                break;
            default:
                color = 0xff33cc00;
        }
        this.vote.setBackgroundColor(color);
    }

    public void setUser(User user) {
        this.user.setUser(user);
    }

    public void setPictureProvider(ResponsiveThumbProvider pictureProvider) {
        this.pictureProvider = pictureProvider;
        tryShowImage();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height ignores the height spec. A 600px width gives a 600x300 item, and the user
        // preview and vote container are measured as 300x300 squares.
        setMeasuredDimension(width, width / 2);
        int size = MeasureSpec.makeMeasureSpec(width/2, MeasureSpec.EXACTLY);
        user.measure(size, size);
        voteContainer.measure(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after every layout pass, so with a provider set, setImageUrl is called again each
        // time.
        tryShowImage();
    }

    /**
     * Called from both setPictureProvider and onLayout, so whichever comes last triggers the load.
     */
    private void tryShowImage() {
        // Load only once the image has been laid out and its width is known
        if(pictureProvider != null && image.getWidth() != 0) {
            image.setImageUrl(
                    pictureProvider,
                    image.getWidth(),
                    MyApp.getInstance().getImageLoaderMultiThread()
            );
        }
    }
}
