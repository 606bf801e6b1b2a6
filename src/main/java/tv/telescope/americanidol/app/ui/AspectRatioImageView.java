/*
 * Image view whose height follows its width. The aspectRatio attribute, read once at construction,
 * divides the measured width, and a missing or zero ratio throws.
 */
package tv.telescope.americanidol.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.abcdigital.abc.americanidol.R;

public class AspectRatioImageView extends AppCompatImageView {

    private float aspectRatio = 0;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        aspectRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectRatio, 0);
        attributes.recycle();

        // Zero is the default used when reading the attribute, so zero means the attribute was
        // absent or set to zero.
        if (aspectRatio == 0) {
            throw new IllegalArgumentException("You must specify an aspect ratio when using the AspectRatioView.");
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width 1080 with ratio 1.7778 gives height 607 after truncation. Both sizes are then
        // forced exactly, ignoring the parent's height spec.
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        if (aspectRatio != 0) {
            final int height = (int) (width / aspectRatio);
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
