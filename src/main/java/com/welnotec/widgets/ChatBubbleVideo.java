/*
 * A video message bubble: a play icon above a relative timestamp. Tapping anywhere on it opens an
 * app chooser to view the video. setChat stores the URL and MIME type that onClick later uses, so
 * it has to run before the first tap. setDirection picks the background and the side the children
 * align to.
 */
package com.welnotec.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnotec.models.Chat;

import java.util.Calendar;

import lt.telnolor.welnotec.R;

public class ChatBubbleVideo extends LinearLayout implements View.OnClickListener, ChatBubble {

    private String videoUrl;
    private String mime;

    private ImageView image;
    private TextView time;

    @TargetApi(11)
    public ChatBubbleVideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ChatBubbleVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatBubbleVideo(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The children stack vertically, icon first and time second, in the order they are added.
        setOrientation(LinearLayout.VERTICAL);
        setOnClickListener(this);
        setClickable(true);

        Context context = getContext();

        image = new ImageView(context);
        time = new TextView(context);

        image.setImageResource(R.drawable.action_video_play);
        time.setTextAppearance(context, R.style.TextAppearance_ChatTime);

        addView(image, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(time, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Passing the MIME type lets the system offer only apps that say they handle that kind of
        // video.
        intent.setDataAndType(Uri.parse(videoUrl), mime);
        // With a null title the chooser uses the system's default heading.
        getContext().startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public void setDirection(Direction direction) {
        // The gravity is changed on the layout params addView created in init.
        setBackgroundResource(direction.getRes());
        ((LinearLayout.LayoutParams) time.getLayoutParams()).gravity = direction.getGravity();
        ((LinearLayout.LayoutParams) image.getLayoutParams()).gravity = direction.getGravity();
    }

    protected void setTime(Calendar t) {
        // FORMAT_ABBREV_RELATIVE gives the short form of the relative time.
        time.setText(DateUtils.getRelativeTimeSpanString(
                t.getTimeInMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
    }

    @Override
    public void setChat(Chat chat) {
        videoUrl = chat.meta.url;
        mime = chat.meta.mime;
        setTime(chat.time);
    }
}
