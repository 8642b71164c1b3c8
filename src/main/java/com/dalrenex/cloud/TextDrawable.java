package com.dalrenex.cloud;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A letter avatar: a round shape in one colour with white text centred in it and an optional
 * border in a darker shade. Sized by the bounds it is given: its intrinsic size is -1 (none), as
 * an ImageView draws nothing of a 0 x 0 drawable.
 */
public class TextDrawable extends ShapeDrawable {

	private final String mText;
	private final int mBorder;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TextDrawable(String text, int color, int border) {
		super(new OvalShape());
		setIntrinsicWidth(-1);
		setIntrinsicHeight(-1);
		getPaint().setColor(color);
		mText = text;
		mBorder = border;
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(border);
		mBorderPaint.setColor(Color.rgb((int) (Color.red(color) * 0.9f),
				(int) (Color.green(color) * 0.9f), (int) (Color.blue(color) * 0.9f)));
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect r = getBounds();
		if (mBorder > 0) {
			RectF f = new RectF(r);
			f.inset(mBorder / 2f, mBorder / 2f);
			canvas.drawOval(f, mBorderPaint);
		}
		mTextPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
		canvas.drawText(mText, r.centerX(),
				r.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
	}

	public static Builder builder() {
		return new Builder();
	}

	public interface IBuilder {
		TextDrawable build(String text, int color);
	}

	/** Configures the drawable; round() is the only shape the app uses. */
	public static class Builder implements IBuilder {
		private int mBorder = 0;

		public Builder beginConfig() {
			return this;
		}

		public Builder withBorder(int thickness) {
			mBorder = thickness;
			return this;
		}

		public Builder endConfig() {
			return this;
		}

		public IBuilder round() {
			return this;
		}

		@Override
		public TextDrawable build(String text, int color) {
			return new TextDrawable(text, color, mBorder);
		}
	}
}
