/*
 * A custom Android view draws one overlay at a time over the video, and the integer state chooses
 * which one. Each setter stores geometry in the float arrays and sets state, and onDraw reads
 * state and draws from the matching arrays. Modes 1, 2, 3, 4, 5 and 10 reset state to 0 after one
 * draw, so the next redraw falls back to the cross hair in pts1, pts2 and center plus any saved
 * rounds. Modes 6 to 9 stay until a setter changes them. No setter calls invalidate, so the caller
 * must trigger the redraw.
 */
package nordetix.camera.target.shooting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * CrossHairs is a canvas view that handles drawing overlays over the video image.
 */


public class CrossHairs extends View {

	/**
	 * Static, so one colour is shared by every instance. It is set from the "color" preference in
	 * the constructor and by setcolors, and is read fresh in each onDraw.
	 */
	public static int colors;

	List<Point> mPoints;

	float[] pts1 = { 0, 0, 0, 0 };
	float[] pts2 = { 0, 0, 0, 0 };
	float[] grouppts = { 0, 0, 0, 0 };
	float[] moapts = { 0, 0, 0, 0, 0, 0 };
	float[] zeropts = { 0, 0, 0, 0 };
	float[] center = { 0, 0 };

	/**
	 * Fixed capacity of ten saved rounds, indexed by settag, so an index outside 0 to 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	float[] savedroundsx = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	float[] savedroundsy = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	boolean groupingflag = false;
	/**
	 * Starts at 4 (clear), so the first draw paints nothing and switches to the cross hair mode.
	 */
	int state = 4;
	float radius = 10;
	int numberingroup = 0;
	float[] pts3 = { 0, 0, 0, 0 };

	float[] pts4 = { 0, 0, 0, 0 };
	float[] center1 = { 0, 0 };
	String localText = "";
	String[] localTextMulti = new String[3];
	Context context;
	float txtSize = 30; 
	float setRadius = 20;
	float caliber = 20;

	/**
	 * Index into paints for mode 10, valid 0 to 4 in the order setupPaints adds them.
	 */
	private int selector = 0;

	List<Paint> paints = new ArrayList<>();

	public CrossHairs(Context context) {
		super(context);
		// Makes sure onDraw is called for this view.
		setWillNotDraw(false);
		this.context = context;
		txtSize = Utilities.spToPixels(15,context);
		String color = Utilities.getPrefs("color", "White", context);
		colors = Color.WHITE;
		// Any value other than the three matched names, including the default, leaves white.
		if (color.equalsIgnoreCase("Black"))
			colors = Color.BLACK;
		else if (color.equalsIgnoreCase("Red"))
			colors = Color.RED;
		else if (color.equalsIgnoreCase("Blue"))
			colors = Color.BLUE;

		setupPaints();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Log.d("crosshair"," onDraw");
		// The paints are rebuilt on every draw so a change to colors shows at once. p and r are
		// strokes of width 10 and 5, while b keeps the default fill style, so saved rounds appear
		// as solid discs.
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(10);
		p.setColor(colors);

		Paint r = new Paint();
		r.setStyle(Paint.Style.STROKE);
		r.setStrokeWidth(5);
		r.setColor(colors);

		Paint b = new Paint();
		b.setStrokeWidth(10);
		b.setColor(colors);

		Paint txt = new Paint();

		txt.setStrokeWidth(2);
		txt.setColor(colors);
		txt.setTextSize(txtSize);

		switch (state) {
		case 0:  // cross hairs
			canvas.drawLine(pts1[0], pts1[1], pts1[2], pts1[3], r);
			canvas.drawLine(pts2[0], pts2[1], pts2[2], pts2[3], r);
			canvas.drawCircle(center[0], center[1], 20, r);
			if (numberingroup>0) {
			    // Draws only the first numberingroup saved rounds, each at setRadius, the last
			    // radius passed to settag.
			    for (int i=0;i<numberingroup;i++) {
			        canvas.drawCircle(savedroundsx[i], savedroundsy[i], setRadius,b);
                }
            }
		
			break;

		case 1:  // group cross hairs
			canvas.drawLine(grouppts[0], grouppts[1], grouppts[2],
					grouppts[3], p);
			canvas.drawCircle(grouppts[0], grouppts[1], radius, p);
			canvas.drawCircle(grouppts[2], grouppts[3], radius, p);
			groupingflag = false;
			// One-shot mode: state returns to the cross hair, so this group line vanishes on the
			// next redraw.
			state = 0;
			break;
		case 2: // moa

			canvas.drawLine(moapts[0], moapts[1], moapts[2],
					moapts[3], p);
			canvas.drawLine(moapts[2], moapts[3], moapts[4],
					moapts[5], p);
			canvas.drawLine(pts4[0], pts4[1], pts4[2], pts4[3], r);
			canvas.drawLine(pts3[0], pts3[1], pts3[2], pts3[3], r);
			canvas.drawCircle(center1[0], center1[1], 20, r);
			canvas.drawCircle(moapts[4], moapts[5], 20, b);
			state = 0;
			break;
		case 3: // single text message
			canvas.drawText(localText, 10, 125, txt);
			state = 0;
			break;
		case 4:  // clear
			state = 0;
			break;
		case 5:   // multiple text call
			float sep = 125;
			for (int i=0;i<3;i++) {
				canvas.drawText(localTextMulti[i], 10, sep, txt);
				// ascent is negative, so descent minus ascent is the full line height, and each
				// line sits one text height below the last, starting at y 125.
				sep = sep + (txt.descent() - txt.ascent());
			}
			state = 0;
			break;
		case 6:   // circle on center
			// The radius is half of center x. After drawBigCircle on a 1000-wide size, center x is
			// 500 and the radius is 250.
			canvas.drawCircle(center[0], center[1], center[0]/2, p);
			canvas.drawLine(pts1[0], pts1[1], pts1[2], pts1[3], txt);
			canvas.drawLine(pts2[0], pts2[1], pts2[2], pts2[3], txt);
			break;

		case 7:  // circle on click

			canvas.drawCircle(center[0], center[1], radius, p);
			break;
		case 8: // zero circle tool

			canvas.drawCircle(zeropts[0], zeropts[1], radius, p);
			canvas.drawLine(zeropts[0], zeropts[1], zeropts[0], zeropts[3], p);
			canvas.drawLine(zeropts[0], zeropts[3], zeropts[2], zeropts[3], p);
			canvas.drawCircle(zeropts[2], zeropts[3], radius, p);
			break;

			case 9: // caliber view cross hair

				canvas.drawLine(pts1[0], pts1[1], pts1[2], pts1[3], r);
				canvas.drawLine(pts2[0], pts2[1], pts2[2], pts2[3], r);
				canvas.drawCircle(center[0], center[1], 20, r);

                // Same as mode 0, but every round uses the caliber radius from
                // setCrossHairFullCaliber instead of setRadius.
                for (int i=0;i<numberingroup;i++) {
                    canvas.drawCircle(savedroundsx[i], savedroundsy[i], caliber,b);
                }
				break;

			case 10: // group markers

				canvas.drawCircle(grouppts[0], grouppts[1], radius, paints.get(selector));
				canvas.drawCircle(grouppts[2], grouppts[3], radius, paints.get(selector));
				// mPoints must be set first, and markAll always sets it together with state 10.
				for (int i =0;i<mPoints.size();i++){
					canvas.drawCircle(mPoints.get(i).x,mPoints.get(i).y, radius, paints.get(selector));
				}
				// paints index 4 is black, so each end marker gets a black centre of half the
				// radius.
				canvas.drawCircle(grouppts[0], grouppts[1], radius/2, paints.get(4));
				canvas.drawCircle(grouppts[2], grouppts[3], radius/2, paints.get(4));
				groupingflag = false;
				state = 0;
				break;

			default:
				break;
		}
	}

	public void setCrossHair(float[] p) {

		// Short cross hair with 40-pixel arms each side of p, so each line is 80 pixels long.
		pts1[0] = p[0] - 40;
		pts1[1] = p[1];
		pts1[2] = p[0] + 40;
		pts1[3] = p[1];

		pts2[0] = p[0];
		pts2[1] = p[1] - 40;
		pts2[2] = p[0];
		pts2[3] = p[1] + 40;

        center[0] = p[0];
        center[1] = p[1];

		state = 0;
	}

	public void setCrossHairFull(float[] p, float height, float heightb) {


	    Log.d("crosshair ", Float.toString(p[0]) + " " + Float.toString(p[1]));

		// Lines span the display. The horizontal one runs across the full width, and the vertical
		// one runs from height down to display height minus heightb.
		Point mSize = Utilities.getDisplayDimensions(context);
		pts1[0] = 0;
		pts1[1] = p[1];
		pts1[2] = mSize.x;
		pts1[3] = p[1];

		pts2[0] = p[0];
		pts2[1] = 0 + height;
		pts2[2] = p[0];
		pts2[3] = mSize.y-heightb;

		center[0] = p[0];
		center[1] = p[1];

		state = 0;
	}

	public void setCrossHairFullCaliber(float[] p, float height, float heightb, float cal) {


		Log.d("crosshair ", Float.toString(p[0]) + " " + Float.toString(p[1]));

		Point mSize = Utilities.getDisplayDimensions(context);
		pts1[0] = 0;
		pts1[1] = p[1];
		pts1[2] = mSize.x;
		pts1[3] = p[1];

		pts2[0] = p[0];
		pts2[1] = 0 + height;
		pts2[2] = p[0];
		pts2[3] = mSize.y-heightb;

		center[0] = p[0];
		center[1] = p[1];

		caliber = cal;

		state = 9;
	}

	public void groupingCircle(float[] p, int d) {

		grouppts = p;
		// d is a diameter: d = 30 gives radius 15. grouppts keeps the caller's array itself, so
		// the caller's later writes to it change what is drawn.
		radius = (float) d / 2;
		groupingflag = true;
		state = 1;
	}

	public void markAll (List<Point> points, float[] p, int d, int selector) {
		mPoints = points;
		grouppts = p;
		radius = (float) d / 2;
		groupingflag = true;
		this.selector = selector;
		state = 10;
	}
	
	public void settag (float x, float y, int i, int rad) {
		savedroundsx[i] = x;
		savedroundsy[i] = y;
		// The count is set from the index, not incremented. Tagging index 2 after index 5 shrinks
		// the drawn set to three.
		numberingroup = i+1;
		this.setRadius = rad;

	}
	
	public void markPreviousAutoGroups () {

	}
	
	public void clearmarkers () {
		// Unlike clear, this keeps the current state and only hides the saved rounds on the next
		// redraw.
		numberingroup = 0;
	}

	public static void setcolors(int color){
		// 0 white, 1 black, 2 red, 3 blue. Any other index throws.
		int[] co = {Color.WHITE, Color.BLACK,Color.RED,Color.BLUE};
		colors = co[color];
	}
	
	/**
	 * p needs six values: start, corner and end points of the two-segment path; the small
	 * cross hair is centred on the start.
	 */
	public void moa(float[] p) {
		// p must hold at least six values, and the array is kept by reference.
		moapts = p;
		state = 2;
		pts4[0] = moapts[0] - 40;
		pts4[1] = moapts[1];
		pts4[2] = moapts[0] + 40;
		pts4[3] = moapts[1];

		pts3[0] = moapts[0];
		pts3[1] = moapts[1] - 40;
		pts3[2] = moapts[0];
		pts3[3] = moapts[1] + 40;

		center1[0] = moapts[0];
		center1[1] = moapts[1];
	}

	public void tag(String text) {
		state = 3;
		localText = text;
	}

	public void tag(String[] text) {
		state = 5;
		localTextMulti = text;
	}

	public void clear() {
	    numberingroup = 0;
		state = 4;
	}

	public void drawBigCircle(Point size, int rotation) {


		// With size 1000x800, center is (500,400). The horizontal line runs from 125 to 875, and
		// the vertical line uses pts1[0] = 125 as its half-length, so it runs from 275 to 525.
		center[0] = (float) size.x / 2;
		center[1] = (float) size.y / 2;

		pts1[0] = center[0] * 0.25F;
		pts1[1] = center[1];
		pts1[2] = center[0] * 1.75F;
		pts1[3] = center[1];

		pts2[0] = center[0];
		pts2[1] = center[1] - pts1[0];
		pts2[2] = center[0];
		pts2[3] = center[1] + pts1[0];

		state = 6;
	}

	public void drawRoundCircle(Point p, float r) {

		center[0] = p.x;
		center[1] = p.y;
		radius = r;
		state = 7;

	}

	public void drawZero(float[] p) {

        // Expects at least four values, two points (x1,y1) and (x2,y2). Mode 8 joins them with an
        // L through (x1,y2), with a circle at each end.
        zeropts = p;
        state = 8;

	}

	/**
	 * Order matters: white, red, green, blue, black at indexes 0 to 4. selector and the black
	 * centre dots in mode 10 depend on it.
	 */
	private void setupPaints() {

		Paint white = new Paint();
		white.setStyle(Paint.Style.FILL);
		white.setStrokeWidth(3);
		white.setColor(Color.WHITE);
		paints.add(white);

		Paint red = new Paint();
		red.setStyle(Paint.Style.FILL);
		red.setStrokeWidth(3);
		red.setColor(Color.RED);
		paints.add(red);

		Paint green = new Paint();
		green.setStyle(Paint.Style.FILL);
		green.setStrokeWidth(3);
		green.setColor(Color.GREEN);
		paints.add(green);

		Paint blue = new Paint();
		blue.setStyle(Paint.Style.FILL);
		blue.setStrokeWidth(3);
		blue.setColor(Color.BLUE);
		paints.add(blue);

		Paint black = new Paint();
		black.setStyle(Paint.Style.FILL);
		black.setStrokeWidth(3);
		black.setColor(Color.BLACK);
		paints.add(black);

	}
}
