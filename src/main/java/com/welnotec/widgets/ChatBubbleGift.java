package com.welnotec.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class ChatBubbleGift extends ChatBubbleImage {
    public ChatBubbleGift(Context context) {
        super(context);
    }

    public ChatBubbleGift(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatBubbleGift(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
