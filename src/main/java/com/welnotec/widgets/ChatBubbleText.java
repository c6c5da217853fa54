/*
 * Shows a chat message's text and a relative timestamp inside a bubble. The two sit side by side
 * when they fit on one line; otherwise the time goes under the text. onMeasure measures both
 * children and uses isTwoLine to pick the arrangement. onLayout repeats that test and places the
 * children to the left or right, based on the direction set in setDirection. setDirection also
 * sets the background whose intrinsic height onMeasure reads as the minimum height. setChat passes
 * the message to setText, which turns plain URLs and HTML anchor tags into clickable spans, and to
 * setTime.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.os.Build;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnotec.models.Chat;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.telnolor.welnotec.R;

public class ChatBubbleText extends ViewGroup implements ChatBubble {

	private Direction direction = Direction.LEFT;

	private TextView text;
	private TextView time;
	private int padding;

	public ChatBubbleText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ChatBubbleText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChatBubbleText(Context context) {
		super(context);
		init();
	}

	/**
	 * When the selection is cleared (start or end is -1), this TextView selects the first
	 * character instead of keeping an empty selection. Other selection changes pass through
	 * unchanged.
	 */
	private class WelnotecSelectableTextView extends TextView {
		public WelnotecSelectableTextView(Context context) {
			super(context);
		}

		public WelnotecSelectableTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public WelnotecSelectableTextView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected void onSelectionChanged(int start, int end) {
			if (start == -1 || end == -1) {
				CharSequence text = getText();
				if (text instanceof Spannable) {
					Selection.setSelection((Spannable) text, 0, 1);
				}
			} else {
				super.onSelectionChanged(start, end);
			}
		}
	}

	private void init() {
		text = new WelnotecSelectableTextView(getContext());
		// setTextIsSelectable exists only from API 11, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			text.setTextIsSelectable(true);
		}
		time = new TextView(getContext());

		addView(text, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(time, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		text.setClickable(true);
		// LinkMovementMethod is what makes the URLSpan and AnchorSpan ranges added in setText
		// respond to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		
		text.setTextAppearance(getContext(), R.style.TextAppearance_ChatText);
		time.setTextAppearance(getContext(), R.style.TextAppearance_ChatTime);

		// Used three ways: as the left and right inset inside the bubble, as the gap between text
		// and time, and in the isTwoLine threshold.
		padding = getResources().getDimensionPixelSize(R.dimen.padding_tiny);
		setClipToPadding(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w, mw = MeasureSpec.getSize(widthMeasureSpec);
		int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int h, mh = MeasureSpec.getSize(heightMeasureSpec);
		int hmode = MeasureSpec.getMode(heightMeasureSpec);

		int ww, wh;
		if (wmode == MeasureSpec.UNSPECIFIED) {
			// An unspecified width is passed to the children unchanged, so they measure at their
			// natural size.
			ww = widthMeasureSpec;
		} else {
			// Children may use at most the given width minus view padding and both insets. For
			// example, 300 wide with 10 padding on each side and padding 4 leaves 272.
			ww = MeasureSpec.makeMeasureSpec(mw - getPaddingLeft()
					- getPaddingRight() - padding * 2,
					MeasureSpec.AT_MOST);
		}

		if (hmode == MeasureSpec.UNSPECIFIED) {
			wh = heightMeasureSpec;
		} else {
			wh = MeasureSpec.makeMeasureSpec(mh - getPaddingBottom()
					- getPaddingTop(),
					MeasureSpec.AT_MOST);
		}
		text.measure(ww, wh);
		time.measure(ww, wh);

		w = 0;
		h = 0;

		int mtw = text.getMeasuredWidth();
		int mdw = time.getMeasuredWidth();
		int mth = text.getMeasuredHeight();
		int mdh = time.getMeasuredHeight();

		boolean isTwoLine = isTwoLine(mw);

		switch (wmode) {
		case MeasureSpec.UNSPECIFIED:
		case MeasureSpec.AT_MOST:
			if (isTwoLine) {
				w = Math.max(mtw, mdw);
			} else {
				w = mtw + mdw + padding;
			}
			break;
		case MeasureSpec.EXACTLY:
			w = mw;
		}

		switch (hmode) {
		case MeasureSpec.UNSPECIFIED:
		case MeasureSpec.AT_MOST:
			if (isTwoLine) {
				h = mth + mdh;
			} else {
				h = Math.max(mth, mdh);
			}
			break;
		case MeasureSpec.EXACTLY:
			h = mh;
		}

		h += getPaddingTop() + getPaddingBottom();
		w += getPaddingLeft() + getPaddingRight();
		w += padding * 2;
		
		// The height is never below the background drawable's own height, so short messages still
		// show the full bubble.
		h = Math.max(h, getBackground().getIntrinsicHeight());

		setMeasuredDimension(w, h);

	}

	/**
	 * True when the available width is below the single-line width: text + time + 3×padding (gap
	 * plus two insets) + view padding. For example, text 200, time 50, padding 4 and view padding
	 * 10+10 give 282, so a width of 280 is two-line.
	 */
	private boolean isTwoLine(int mw) {
		return mw < text.getMeasuredWidth() + time.getMeasuredWidth()
				+ padding * 3 + getPaddingLeft() + getPaddingRight();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Using the measured width gives the same answer as onMeasure. A single-line result is
		// exactly the threshold width, and a two-line result is narrower.
		boolean isTwoLine = isTwoLine(getMeasuredWidth());

		int left = getPaddingLeft() + padding;
		int top = getPaddingTop();
		// Subtracting l turns the parent-relative right edge into this view's own coordinates.
		int right = r - getPaddingRight() - l - padding;
		if (!isTwoLine) {
			// On one line, the text is centered vertically within the height left after padding.
			top += Math.max(0, b - t - getPaddingTop() - getPaddingBottom()
					- text.getMeasuredHeight()) / 2;
		}

		switch (direction) {
		case LEFT:
			layoutLeft(isTwoLine, left, top, right);
			break;
		case RIGHT:
			layoutRight(isTwoLine, left, top, right);
			break;
		}
	}

	private void layoutLeft(boolean isTwoLine, int left, int top, int right) {
		text.layout(left, top, left + text.getMeasuredWidth(), top + text.getMeasuredHeight());

		if (isTwoLine) {
			time.layout(left, top + text.getMeasuredHeight(),
					left + time.getMeasuredWidth(), top + text.getMeasuredHeight()
							+ time.getMeasuredHeight());
		} else {
			// This shift lines up the time's first baseline with the text's first baseline,
			// whatever their font sizes.
			int baseLine = text.getBaseline() - time.getBaseline();

			time.layout(right - time.getMeasuredWidth(), top + baseLine,
					right, top + time.getMeasuredHeight() + baseLine);
		}
	}

	/**
	 * Mirror of layoutLeft. The text hugs the right edge, and the single-line time sits at the
	 * left.
	 */
	private void layoutRight(boolean isTwoLine, int left, int top, int right) {
		text.layout(right - text.getMeasuredWidth(), top,
				right, top + text.getMeasuredHeight());

		if (isTwoLine) {
			time.layout(right - time.getMeasuredWidth(), top
					+ text.getMeasuredHeight(), right, top
					+ text.getMeasuredHeight() + time.getMeasuredHeight());
		} else {
			int baseLine = text.getBaseline() - time.getBaseline();

			time.layout(left, top + baseLine, left + time.getMeasuredWidth(), top + time.getMeasuredHeight() + baseLine);
		}
	}

	@Override
	public void setDirection(Direction direction) {
		this.direction = direction;
		setBackgroundResource(direction.getRes());
		time.setGravity(direction.getGravity());
		text.setGravity(direction.getGravity());
	}

	/**
	 * Span used for HTML anchors. A tap first goes to onUrlClick and falls back to the normal
	 * URLSpan action only when that returns false.
	 */
	private class AnchorSpan extends URLSpan {
		public AnchorSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			if (!onUrlClick(getURL()))
				super.onClick(widget);
		}
	}

	/**
	 * Hook for subclasses. Returning true consumes the tap, and the default false keeps normal
	 * link handling.
	 */
	protected boolean onUrlClick(String URL) {
		return false;
	}

	protected void setText(CharSequence t) {
		// Matches http, https and ftp addresses in the raw text, case-insensitively.
		Pattern urlPattern = Pattern.compile(
				"(http|https|ftp)\\://[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,3}(:[a-zA-Z0-9]*)?/?([a-zA-Z0-9\\-\\._\\?\\,\\'/\\\\\\+&amp;%\\$#\\=~])*",
				Pattern.CASE_INSENSITIVE);
		SpannableStringBuilder builder = new SpannableStringBuilder(t);
		int start, end;

		// Both matchers scan the original text, not the builder. Builder offsets therefore have to
		// be adjusted once anchors shrink it.
		Matcher matcher = urlPattern.matcher(t);
		while (matcher.find()) {
			URLSpan urlSpan = new URLSpan(matcher.group());
			builder.setSpan(urlSpan, matcher.start(), matcher.end(), 0);
		}

		// Group 2 is the href value and group 4 is the link text between the tags.
		Pattern pattern = Pattern.compile(
				"<a.*?href=(\"|')(\\S+)(\"|').*?>(.*?)</a>",
				Pattern.CASE_INSENSITIVE);

		// offset of later matches after earlier anchors were replaced by their inner text
		int addLen = 0;
		matcher = pattern.matcher(t);
		while (matcher.find()) {
			AnchorSpan span = new AnchorSpan(matcher.group(2));
			// Shifts the original offsets by how much earlier replacements shortened the builder.
			// For example, replacing <a href="x">hi</a> (18 characters) with hi (2 characters)
			// makes addLen -16, so a later match at 30 starts at 14.
			start = matcher.start() + addLen;
			end = matcher.end() + addLen;
			String txt = matcher.group(4);
			// The whole tag is replaced by its inner text, and the span covers only that inner
			// text.
			builder.replace(start, end, txt).setSpan(span, start,
					start + txt.length(), 0);
			addLen -= matcher.group().length() - matcher.group(4).length();
		}
		text.setText(builder);
	}

	protected void setTime(Calendar t) {
		// Shows time relative to now, at minute resolution.
		time.setText(DateUtils.getRelativeTimeSpanString(
				t.getTimeInMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
	}

	@Override
	public void setChat(Chat chat) {
		// When the text is null, the bubble keeps whatever text, time and style it already had.
		if (chat.text != null) {
			setText(chat.text);
			setTime(chat.time);
			// Messages still being prepared get their own text style. The normal style is put back
			// otherwise, so a reused bubble does not keep the preparing look.
			text.setTextAppearance(getContext(),
					chat.preparing ? R.style.TextAppearance_ChatText_Preparing
							: R.style.TextAppearance_ChatText);
		}
	}

}
