package com.welnotec.widgets;

import android.view.Gravity;

import com.welnotec.models.Chat;

import lt.telnolor.welnotec.R;

public interface ChatBubble {

    public static enum Direction {
        LEFT(R.drawable.bubble2_small, Gravity.LEFT),
        RIGHT(R.drawable.bubble1_small, Gravity.RIGHT);

        private final int res;
        private final int gravity;

        private Direction(int res, int gravity) {
            this.res = res;
            this.gravity = gravity;
        }

        public int getRes() {
            return res;
        }

        public int getGravity() {
            return gravity;
        }
    }

    void setDirection(Direction direction);

    void setChat(Chat chat);
}
