/*
 * A TextureView that, once it has an aspect ratio, measures itself to the largest size with that
 * ratio that fits inside the space its parent offers. Without a ratio it takes the offered size.
 * setAspectRatio stores the ratio and requests layout so that onMeasure applies it.
 */
package nordetix.camera.target.shooting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    /**
     * A zero in either field means no ratio is set.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the proportion matters, so (4, 3) and (1280, 960) give the same result; passing zero
     * turns fitting off.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout(); //will trigger onMeasure
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        if ((mRatioWidth == 0) || (mRatioHeight == 0)) {
            //no ratio set, use the measured size as is
            setMeasuredDimension(originalWidth, originalHeight);
            return;
        }

        // For example, 1080 by 1920 offered with a 3:4 ratio gives 1920*3/4 = 1440 > 1080, so the
        // view becomes 1080 by 1440. Integer division truncates.
        if (originalWidth < originalHeight * mRatioWidth / mRatioHeight) {
            //width is the tighter constraint - calculate height from it
            setMeasuredDimension(originalWidth, originalWidth * mRatioHeight / mRatioWidth);
        } else {
            //height is the tighter constraint - calculate width from it
            setMeasuredDimension(originalHeight * mRatioWidth / mRatioHeight, originalHeight);
        }

    }
}
