/*
 * Draws a badge as a filled circle with centred text in a square bitmap, configured through
 * chained setters. buildBitmapDrawable wraps that bitmap with bounds equal to its size.
 */
package com.welnotec.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class BadgeBitmapBuilder {
	private int size = 10;
	private int textColor = Color.WHITE;
	private int backgroundColor = Color.RED;
	private String text;

	public BadgeBitmapBuilder setSize(int size) {
		this.size = size;
		return this;
	}

	public BadgeBitmapBuilder setTextColor(int textColor) {
		this.textColor = textColor;
		return this;
	}

	public BadgeBitmapBuilder setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		return this;
	}

	public BadgeBitmapBuilder setText(String text) {
		this.text = text;
		return this;
	}

	/**
	 * text must be set first, because its length is read. The square side is 1.5 times the text
	 * size: size 10 gives a 15 by 15 bitmap and, with integer division, a circle of radius 7
	 * centred at 7,7.
	 */
	public Bitmap build() {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(size);
		int canvasSize = (int)(size * 1.5);
		Bitmap bitmap = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(bitmap);

		// draw the circle background
		p.setColor(backgroundColor);
		c.drawCircle(canvasSize / 2, canvasSize / 2, canvasSize / 2, p);

		// draw the text
		Rect textBounds = new Rect();
		p.getTextBounds(text, 0, text.length(), textBounds);
		p.setColor(textColor);
		// The paint alignment centres the text horizontally. Adding half the text bounds height to
		// the centre places the baseline so the glyphs sit vertically centred.
		c.drawText(text, canvasSize / 2, canvasSize / 2 + textBounds.height() / 2, p);

		return bitmap;
	}

	public BitmapDrawable buildBitmapDrawable(final Resources resources) {
		Bitmap bitmap = build();
		BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
		bitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return bitmapDrawable;
	}
}
