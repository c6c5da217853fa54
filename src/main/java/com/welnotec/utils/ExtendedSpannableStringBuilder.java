/*
 * SpannableStringBuilder whose append and insert overrides return this type for chaining, plus
 * variants that attach spans to exactly the text just added.
 */
package com.welnotec.utils;

import android.text.SpannableStringBuilder;

public class ExtendedSpannableStringBuilder extends SpannableStringBuilder {

	public ExtendedSpannableStringBuilder() {
		super();
	}

	public ExtendedSpannableStringBuilder(CharSequence text) {
		super(text);
	}

	public ExtendedSpannableStringBuilder(CharSequence text, int start, int end) {
		super(text, start, end);
	}

	/**
	 * Each span covers only the appended text, with SPAN_EXCLUSIVE_EXCLUSIVE, so text added later
	 * at its edges stays outside. Example: on "ab", append("cd", bold) spans 2 to 4.
	 */
	public ExtendedSpannableStringBuilder append(CharSequence text, Object... spans) {
		int start = length();
		append(text);
		for(Object span : spans) {
			this.setSpan(span, start, length(), SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return this;
	}

	@Override
	public ExtendedSpannableStringBuilder append(CharSequence text) {
		super.append(text);
		return this;
	}

	@Override
	public ExtendedSpannableStringBuilder append(CharSequence text, int start, int end) {
		super.append(text, start, end);
		return this;
	}

	@Override
	public ExtendedSpannableStringBuilder append(char text) {
		super.append(text);
		return this;
	}

	public ExtendedSpannableStringBuilder insert(int where, CharSequence text, Object... spans) {
		insert(where, text);
		for(Object span : spans) {
			// Spans cover the range from where to where plus the inserted length. They are set
			// with flags 0 rather than the exclusive flag that append uses.
			this.setSpan(span, where, text.length() + where, 0);
		}
		return this;
	}

	@Override
	public ExtendedSpannableStringBuilder insert(int where, CharSequence tb, int start, int end) {
		super.insert(where, tb, start, end);
		return this;
	}

	@Override
	public ExtendedSpannableStringBuilder insert(int where, CharSequence tb) {
		super.insert(where, tb);
		return this;
	}
}
