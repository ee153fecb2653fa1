/*
 * Draws a targeting overlay between two points: circles at each end and at the midpoint, a line
 * joining the ends, and a cross through the midpoint. setCorners stores the points and turns
 * drawing on, and clear turns it off. Neither calls invalidate, so a redraw must be requested
 * separately.
 */
package nordetix.camera.target.shooting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class TargetBounds extends View {

    float[] points1 = new float[]{0f, 0f, 0f, 0f};
    float[] points2 = new float[]{0f, 0f, 0f, 0f};
    float[] corners = new float[]{0f, 0f, 0f, 0f};

    public int color = 0;

    /**
     * 0 means draw the overlay and 1 means draw nothing; it starts at 1.
     */
    private int state = 1;

    public TargetBounds(Context context){
        super(context);

        setWillNotDraw(false);

        // Any stored value other than Black, Red or Blue falls back to white.
        String col = Utilities.getPrefs("color", "White", context);
        color = Color.WHITE;

        if(col.equalsIgnoreCase("Black")){
            color = Color.BLACK;
        }else if(col.equalsIgnoreCase("Red")){
            color = Color.RED;
        }else if(col.equalsIgnoreCase("Blue")){
            color = Color.BLUE;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(state==0) {

            Paint mPaint = new Paint();
            mPaint.setStrokeWidth(6f);
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);

            float r = 20f;

            canvas.drawCircle(corners[0], corners[1], r, mPaint);
            canvas.drawCircle(corners[2], corners[3], r, mPaint);

            // Midpoint of the two ends, e.g. corners (100, 200, 300, 400) give (200, 300).
            float x = (corners[0] + corners[2]) * 0.5f;
            float y = (corners[1] + corners[3]) * 0.5f;
            canvas.drawCircle(x, y, r, mPaint);

            canvas.drawLine(corners[0], corners[1], corners[2], corners[3], mPaint);

            // Each cross arm extends 2r, which is 40 px, on either side of the midpoint.
            canvas.drawLine(x, y - (2f * r), x, y + (2f * r), mPaint);
            canvas.drawLine(x - (2f * r), y, x + (2f * r), y, mPaint);

        }
    }

    public void setCorners(float[] corner){
        state = 0;
        corners[0] = corner[0];
        corners[1] = corner[1];
        corners[2] = corner[2];
        corners[3] = corner[3];

    }

    public void setcolors(int col){
        // The index picks white, black, red or blue in that order; a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        int[] color_codes = {Color.WHITE, Color.BLACK, Color.RED, Color.BLUE};
        color = color_codes[col];
    }

    public void clear(){
        state = 1;
    }
}
