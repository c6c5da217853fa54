/*
 * Request bubble built on the text bubble that can append two clickable inline actions, confirm
 * and reject. Each action is an icon plus a label, and a click passes the bound Chat to a
 * Callback. The plain text is kept in lastText, so changing showControls, showAccept or
 * showDecline re-renders it with or without the actions. setChat here stores only the chat and its
 * time; the text arrives through setText.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;

import com.welnotec.main.Utils;
import com.welnotec.models.Chat;
import com.welnotec.utils.ExtendedSpannableStringBuilder;

import lt.telnolor.welnotec.R;

public class ChatBubbleRequest extends ChatBubbleText implements ChatBubble {

    public interface Callback {

        void onRequestConfirm(Chat chat);

        void onRequestReject(Chat chat);
    }

    /**
     * May be null, in which case clicks on the actions do nothing.
     */
    private Callback callback;

    /**
     * The Chat handed to the callback; it stays null until setChat is called.
     */
    private Chat lastChat;

    private boolean showControls = false;
    private boolean showAccept = true;
    private boolean showDecline = true;

    /**
     * Plain text from the last setText call, kept without the action spans so the bubble can be
     * rebuilt whenever a flag changes.
     */
    private CharSequence lastText = "";

    public ChatBubbleRequest(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChatBubbleRequest(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatBubbleRequest(Context context) {
        super(context);
    }

    @Override
    public void setChat(Chat c) {
        // Does not call super.setChat; the chat is only remembered for the callbacks.
        lastChat = c;

        setTime(c.time);
    }

    /**
     * Re-renders the stored plain text after a flag change.
     */
    private void setText() {
        setText(lastText);
    }

    @Override
    public void setText(CharSequence text) {
        if (!lastText.equals(text))
            lastText = text;

        // Without controls the text is shown as given; otherwise the actions are appended to a
        // copy, and lastText stays plain.
        if (!showControls) {
            super.setText(text);
        } else {

            Resources r = getResources();

            ExtendedSpannableStringBuilder b = new ExtendedSpannableStringBuilder(text);

            Drawable check = r.getDrawable(R.drawable.chat_request_confirm);
            Drawable reject = r.getDrawable(R.drawable.chat_request_reject);

            // Icons are scaled to the normal text size so they sit level with the labels.
            int size = r.getDimensionPixelSize(R.dimen.text_size_normal);

            Utils.resizeDrawableBoundsHeight(check, size);
            Utils.resizeDrawableBoundsHeight(reject, size);

            // The ImageSpan over index 0..1 replaces the first no-break space with the icon, and
            // the second separates icon from label; no-break spaces keep the icon and label
            // together when the line wraps.
            SpannableStringBuilder acceptSpan = new SpannableStringBuilder("\u00A0\u00A0")
                    .append(r.getString(R.string.confirm));
            acceptSpan.setSpan(new ImageSpan(check, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, 0);

            SpannableStringBuilder declineSpan = new SpannableStringBuilder("\u00A0\u00A0")
                    .append(r.getString(R.string.reject));
            declineSpan.setSpan(new ImageSpan(reject, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, 0);

            if (showAccept) {
                // Accept is placed after a plain space and three no-break spaces, and gets a click
                // span and a brighter colour along with its text.
                b.append(" \u00A0\u00A0\u00A0").append(acceptSpan,
                        new ClickableSpan() {
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                            }

                            @Override
                            public void onClick(View widget) {
                                if (callback != null)
                                    callback.onRequestConfirm(lastChat);
                            }
                        },
                        new ForegroundColorSpan(r.getColor(R.color.text_brighter)));
            }

            if (showDecline) {
                // Decline follows accept, or the text directly when accept is hidden, after three
                // no-break spaces.
                b.append("\u00A0\u00A0\u00A0").append(declineSpan,
                        new ClickableSpan() {
                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                            }

                            @Override
                            public void onClick(View widget) {
                                if (callback != null)
                                    callback.onRequestReject(lastChat);
                            }
                        },
                        new ForegroundColorSpan(r.getColor(R.color.text_brighter)));
            }

            super.setText(b);
        }
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isShowControls() {
        return showControls;
    }

    /**
     * Every setter below applies its flag at once by re-rendering lastText.
     */
    public void setShowControls(boolean showControls) {
        this.showControls = showControls;
        setText();
    }

    public void setShowAccept(boolean showAccept) {
        this.showAccept = showAccept;
        setText();
    }

    public void setShowDecline(boolean showDecline) {
        this.showDecline = showDecline;
        setText();
    }
}
