/*
 * Draws shooting-target overlays on a custom Android view: reference marks, single rounds, shot
 * groups with their marker pairs, numbered divets, crosshairs and aimpoint-to-zero offsets. Each
 * public setter stores the coordinates, radius and paint index it is given, picks one value of the
 * private state enum, and returns without requesting a redraw, so the caller must invalidate the
 * view afterwards. onDraw then switches on that state and draws only what that mode needs. Several
 * overloads first divide incoming coordinates by a scale and sometimes add a shift, then delegate
 * to a base overload that stores the result. The paint list, radius, offsets and markup paint are
 * shared across modes, so the last setter called decides what the next frame shows.
 */
package nordetix.camera.target.shooting.ipcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import nordetix.camera.target.shooting.R;
import nordetix.camera.target.shooting.Utilities;

/**
 * Lists passed to the setters are kept by reference unless an overload rescales them into new
 * lists, so later edits to a caller's list show on the next draw.
 */
public class GroupRender extends View {
    /**
     * radius is shared by every mode except SIMPLE_SINGLE; roundLocationX and roundLocationY hold
     * the single round drawn in ROUND and ROUND_REFERENCE.
     */
    private float txtSize = 0, roundLocationX = 0, roundLocationY = 0, radius = 0;
    /**
     * Mutable coordinate pair; most setters store these by reference, so one instance can be seen
     * by both the caller and this view.
     */
    public static class PointHolder {
        public float x, y;

        public PointHolder(float cx, float cy) {
            y = cy;
            x = cx;
        }
    }
    /**
     * Carries a point together with its group number, shot count and groupMax value.
     */
    public static class AutoGroupHolder {
        public PointHolder p;
        public int groupNumber = 0;
        public int shotCount = 0;
        public int groupMax = 0;
        public AutoGroupHolder(PointHolder d, int num, int shotcount, int groupMax) {
            p = d;
            groupNumber = num;
            shotCount = shotcount;
            this.groupMax = groupMax;
        }
    }
    /**
     * colorSelection is looked up as paints.get(colorSelection + 1), so 0 selects the first marker
     * color, and values above 9 go past the 11-entry paint list.
     */
    public static class DivetHolder {
        public int colorSelection = 0;
        public float x, y;

        public DivetHolder(float cx, float cy, int c) {
            x = cx;
            y = cy;
            colorSelection = c;
        }
    }
    public static class GroupMarkers {
        public PointHolder p0;
        public PointHolder p1;

        /**
         * Both points are copied, so moving the caller's PointHolders afterwards does not move
         * this marker.
         */
        public GroupMarkers(PointHolder f, PointHolder s) {
            p0 = new PointHolder(f.x, f.y);
            p1 = new PointHolder(s.x, s.y);
        }
    }
    /**
     * twoRoundPoints must hold at least two points in SECOND_ROUND; currentGroup is the group
     * still being shot and groups holds the earlier ones.
     */
    private List<PointHolder> referencePoints, twoRoundPoints, currentGroup;
    private List<DivetHolder> currentDivets;
    /**
     * groups and groupMarkers are index-aligned: drawPriorGroups reads groupMarkers.get(i) for
     * every group i that has more than one point.
     */
    private List<List<PointHolder>> groups;
    private List<GroupMarkers> groupMarkers;
    private DivetHolder divet;
    /**
     * Filled by generatePaints with 11 entries: index 0 white, 1 to 5 the five marker colors, 6 to
     * 10 the same five paints again.
     */
    private List<Paint> paints = new ArrayList<>();
    /**
     * Indexes paints in most modes, but markReferenceRound and markReferenceDistance use it to
     * index markupColors, which has only four entries.
     */
    private int paintSelector = 0;
    /**
     * xLimits and yLimits are ranges, not points: yLimits.x and yLimits.y are the two ends of the
     * vertical crosshair line, xLimits.x and xLimits.y the ends of the horizontal one.
     */
    private PointHolder aimpoint, round, referencePoint, xLimits, yLimits, centerCross;
    /**
     * NULL has no case in onDraw, so nothing is drawn until a setter changes the state.
     */
    private state currentState = state.NULL;
    private Paint markupPaint, textPaint, pMarker;
    private int[] markupColors	= new int[]{Color.WHITE, Color.BLACK, Color.RED, Color.BLUE};
    private Context context;
    /**
     * Added to every point in the offset-aware modes; onDraw resets both to 0 after drawing, so an
     * offset affects only the first frame after it is set.
     */
    private float xOff = 0, yOff = 0;
    private List<PointHolder> zeros;
    /**
     * Added to the color indices in VXGGROUP so that group colors can start further along the
     * paint list.
     */
    private int divetColorSelectorOffset = 0;

    public GroupRender(Context context) {
        super(context);
        // Makes sure the framework calls onDraw for this view.
        setWillNotDraw(false);
        this.context = context;
        txtSize = Utilities.spToPixels(15F, context);
        // Must run after context is assigned, because generatePaints reads its marker colors from
        // the context's resources.
        generatePaints();
        pMarker = new Paint();
        pMarker.setStyle(Paint.Style.FILL);
        pMarker.setColor(Color.BLACK);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
        markupPaint = new Paint();
        markupPaint.setColor(markupColors[0]);
        markupPaint.setStyle(Paint.Style.STROKE);
        markupPaint.setStrokeWidth(4);
    }

    /**
     * Each branch reads only the fields that its own setter filled, so a state has to be entered
     * through that setter before the view is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        switch (currentState) {
            case ROUND_REFERENCE:
                canvas.drawCircle(roundLocationX, roundLocationY, radius, markupPaint);
                break;
            case REFERENCE_DISTANCE:
                // Needs at least two reference points; both are ringed in the markup paint and
                // joined by a straight line.
                canvas.drawCircle(referencePoints.get(0).x, referencePoints.get(0).y, radius, markupPaint);
                canvas.drawCircle(referencePoints.get(1).x, referencePoints.get(1).y, radius, markupPaint);
                canvas.drawLine(referencePoints.get(0).x, referencePoints.get(0).y, referencePoints.get(1).x, referencePoints.get(1).y, markupPaint);
                break;
            case ROUND:
                // The current round is drawn before the prior groups, so where they overlap the
                // prior groups paint over it.
                canvas.drawCircle(roundLocationX + xOff, roundLocationY + yOff, radius, paints.get(paintSelector));
                if (groups.size() > 0) {
                    drawPriorGroups(canvas);
                }
                // Clearing the offset here means a redraw without a new setter call shows the
                // round at its unshifted position.
                xOff = 0;
                yOff = 0;
                break;
            case SECOND_ROUND:
                canvas.drawCircle(twoRoundPoints.get(0).x + xOff, twoRoundPoints.get(0).y + yOff, radius, paints.get(paintSelector));
                canvas.drawCircle(twoRoundPoints.get(1).x + xOff, twoRoundPoints.get(1).y + yOff, radius, paints.get(paintSelector));
                // Each of the two rounds gets a full circle in the selected paint, then a black
                // dot of half the radius at its center.
                canvas.drawCircle(twoRoundPoints.get(0).x + xOff, twoRoundPoints.get(0).y + yOff, (radius / 2), pMarker);
                canvas.drawCircle(twoRoundPoints.get(1).x + xOff, twoRoundPoints.get(1).y + yOff, radius / 2, pMarker);
                if (groups.size() > 0) {
                    drawPriorGroups(canvas);
                }
                xOff = 0;
                yOff = 0;
                break;
            case SINGLE_GROUP:
                if (currentGroup != null) {
                    Log.d("origincheck", "GR " + Float.toString(xOff) + " " + Float.toString(yOff));
                    // A single shot has no marker pair yet, so only its circle is drawn.
                    if (currentGroup.size() == 1) {
                        canvas.drawCircle(currentGroup.get(0).x + xOff, currentGroup.get(0).y + yOff, radius, paints.get(paintSelector));
                        Log.d("crapfest", Float.toString(currentGroup.get(0).x) + "  " + Float.toString(currentGroup.get(0).y));
                    } else {
                        for (int i = 0; i < currentGroup.size(); i++) {
                            canvas.drawCircle(currentGroup.get(i).x + xOff, currentGroup.get(i).y + yOff, radius, paints.get(paintSelector));
                            Log.d("crapfest", Float.toString(currentGroup.get(i).x) + "  " + Float.toString(currentGroup.get(i).y));
                        }
                        // The first marker pair is treated as the current group's; unlike
                        // MULTIPLE_GROUPS, a null or empty marker list is tolerated here.
                        if (groupMarkers != null && groupMarkers.size() > 0) {
                            canvas.drawCircle(groupMarkers.get(0).p0.x + xOff, groupMarkers.get(0).p0.y + yOff, (radius / 2), pMarker);
                            canvas.drawCircle(groupMarkers.get(0).p1.x + xOff, groupMarkers.get(0).p1.y + yOff, (radius / 2), pMarker);
                        }
                    }
                }
                if (groups.size() > 0) {
                    drawPriorGroups(canvas);
                }
                xOff = 0;
                yOff = 0;
                break;
            case MULTIPLE_GROUPS:
                // Prior groups are drawn first in this mode, so the current group sits on top of
                // them, the reverse of SINGLE_GROUP.
                drawPriorGroups(canvas);
                if (currentGroup != null) {
                    for (int i = 0; i < currentGroup.size(); i++) {
                        canvas.drawCircle(currentGroup.get(i).x + xOff, currentGroup.get(i).y + yOff, radius, paints.get(paintSelector));
                    }
                }
                // Requires groupMarkers to be non-empty; the last entry is drawn as the current
                // group's pair, so three entries give index 2.
                int lastm = groupMarkers.size() - 1;
                canvas.drawCircle(groupMarkers.get(lastm).p0.x + xOff, groupMarkers.get(lastm).p0.y + yOff, (radius / 2), pMarker);
                canvas.drawCircle(groupMarkers.get(lastm).p1.x + xOff, groupMarkers.get(lastm).p1.y + yOff, (radius / 2), pMarker);
                xOff = 0;
                yOff = 0;
                break;
            case FINISHED_GROUPS:
                // Only the stored groups and their markers are drawn; currentGroup itself is not
                // drawn.
                drawPriorGroups(canvas);
                currentGroup.size();
                xOff = 0;
                yOff = 0;
                break;
            case SINGLE_GROUP_WITH_CROSSHAIRS:
                // The crosshair modes ignore xOff and yOff and never reset them, so points are
                // drawn exactly where they are stored.
                if (currentGroup != null) {
                    if (currentGroup.size() == 1) {
                        canvas.drawCircle(currentGroup.get(0).x , currentGroup.get(0).y, radius, paints.get(paintSelector));
                    } else if (currentGroup.size() > 1){
                        for (int i = 0; i < currentGroup.size(); i++) {
                            canvas.drawCircle(currentGroup.get(i).x, currentGroup.get(i).y, radius, paints.get(paintSelector));
                        }
                        // Requires at least one entry in groupMarkers whenever the current group
                        // has two or more points.
                        canvas.drawCircle(groupMarkers.get(0).p0.x, groupMarkers.get(0).p0.y, (radius / 2), pMarker);
                        canvas.drawCircle(groupMarkers.get(0).p1.x, groupMarkers.get(0).p1.y, (radius / 2), pMarker);
                    }
                }

                if (groups.size() > 0) {
                    drawPriorGroups(canvas);
                }
                // Crosshairs are drawn last so they lie on top of every round.
                drawCrosshairs(canvas);
                break;
            case MULTIPLE_GROUPS_WITH_CROSSHAIRS:
                drawPriorGroups(canvas);
                if (currentGroup != null) {
                    for (int i = 0; i < currentGroup.size(); i++) {
                        canvas.drawCircle(currentGroup.get(i).x , currentGroup.get(i).y, radius, paints.get(paintSelector));
                    }
                }
                int lastIndex = groupMarkers.size() - 1;
                canvas.drawCircle(groupMarkers.get(lastIndex).p0.x, groupMarkers.get(lastIndex).p0.y, (radius / 2), pMarker);
                canvas.drawCircle(groupMarkers.get(lastIndex).p1.x, groupMarkers.get(lastIndex).p1.y, (radius / 2), pMarker);
                drawCrosshairs(canvas);

                break;
            case MARK_REFERENCE_WITH_CROSSHAIRS:
                drawCrosshairs(canvas);
                // The reference ring is drawn after the crosshairs, in the same markup paint.
                canvas.drawCircle(referencePoint.x, referencePoint.y, radius, markupPaint);
                break;
            case DIVETS:
                // The label size follows the round size; a radius of 16 gives 20-pixel digits.
                textPaint.setTextSize(radius * 1.25f);
                int dcount = 0;
                if (currentDivets != null) {
                    for (int i = 0; i < currentDivets.size(); i++) {
                        float x = currentDivets.get(i).x;
                        float y = currentDivets.get(i).y;
                        // The +1 skips the white paint at index 0.
                        canvas.drawCircle(x, y, radius, paints.get(currentDivets.get(i).colorSelection + 1));
                        // The pre-increment makes the first divet's label "1", then 2, 3 and so on
                        // in list order.
                        String label = Integer.toString(++dcount);
                        Rect bounds = new Rect();
                        textPaint.getTextBounds(label, 0, label.length(), bounds);
                        float width = textPaint.measureText(label);
                        // Centers the label on the divet: shifted left by half its measured width
                        // and down by half its height, so width 10 and height 14 at (100, 200)
                        // draws at (95, 207); the integer division drops the half pixel for odd
                        // heights.
                        canvas.drawText(label, x - (width / 2), y + (bounds.height() / 2), textPaint);
                    }
                }
                break;
            case VXGGROUP:
                // t counts past the prior groups: with offset 0 and two prior groups, those use
                // paints 1 and 2 and the current group uses paint 3.
                int t = divetColorSelectorOffset + groups.size();
                if (currentGroup != null) {
                    int num = currentGroup.size();
                    for (int m = 0; m < num; m++) {
                        // m restarts at 0 for each group, so every group's rounds are labeled from
                        // 1.
                        renderRound(currentGroup.get(m).x, currentGroup.get(m).y, canvas, m, radius, t + 1);
                    }
                }
                if (groups.size() > 0) {
                    for (int n = 0; n < groups.size(); n++) {
                        for (int m = 0; m < groups.get(n).size(); m++) {
                            renderRound(groups.get(n).get(m).x, groups.get(n).get(m).y, canvas, m, radius, n + 1 + divetColorSelectorOffset);
                        }
                    }
                }
                // groupMarkers must be non-null here; markers become black rings two pixels wider
                // than a round, and the black color stays on markupPaint until a setter sets it
                // again.
                if (groupMarkers.size() > 0) {
                    markupPaint.setColor(Color.BLACK);
                    for (int l = 0; l < groupMarkers.size(); l++) {
                        canvas.drawCircle(groupMarkers.get(l).p0.x, groupMarkers.get(l).p0.y, (radius + 2), markupPaint);
                        canvas.drawCircle(groupMarkers.get(l).p1.x, groupMarkers.get(l).p1.y, (radius + 2), markupPaint);
                    }
                }

                break;

            case SIMPLE:
                // Numbers the divets the same way as DIVETS, but uses their coordinates exactly as
                // stored and divides the height by 2f, so an odd height keeps its half pixel;
                // currentDivets must not be null here.
                textPaint.setTextSize(radius * 1.25f);
                int dcount2 = 1;
                for (DivetHolder d:currentDivets) {
                    canvas.drawCircle(d.x, d.y, radius, paints.get(d.colorSelection + 1));
                    String label = Integer.toString(dcount2++);
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(label, 0, label.length(), bounds);
                    float width = textPaint.measureText(label);
                    canvas.drawText(label, d.x - (width / 2), d.y + (bounds.height() / 2f), textPaint);
                }
                break;
            case SIMPLE_SINGLE:
                // Uses a fixed 20-pixel radius and the first marker paint, ignoring both radius
                // and paintSelector.
                canvas.drawCircle(divet.x, divet.y, 20, paints.get(1));
                break;
            case AIMPOINT:
                canvas.drawCircle(aimpoint.x, aimpoint.y, radius, paints.get(paintSelector));
                break;
            case ZERO:
                // Zero j is drawn in paint j + 1, so the zeros take the marker colors in order and
                // at most 10 fit the paint list.
                if((zeros != null) && (zeros.size() > 0)) {
                    for(int j = 0; j < zeros.size(); j++) {
                        float zeroX = zeros.get(j).x;
                        float zeroY = zeros.get(j).y;
                        canvas.drawCircle(aimpoint.x, aimpoint.y, radius, paints.get(j + 1));
                        canvas.drawCircle(zeroX, zeroY, radius, paints.get(j + 1));
                        // Draws an L from the aimpoint: vertical down to the zero's row, then
                        // horizontal to the zero; aimpoint (100, 100) and zero (130, 160) give a
                        // line to (100, 160) and then one to (130, 160).
                        canvas.drawLine(aimpoint.x, aimpoint.y, aimpoint.x, zeroY, paints.get(j + 1));
                        canvas.drawLine(aimpoint.x, zeroY, zeroX, zeroY, paints.get(j + 1));
                    }
                }
                // The aimpoint is redrawn in the selected paint after the loop, so it covers the
                // zero-colored aimpoint circles.
                canvas.drawCircle(aimpoint.x, aimpoint.y, radius, paints.get(paintSelector));
                // The round is optional; when present it gets the same L path in the selected
                // paint.
                if(round != null) {
                    canvas.drawCircle(round.x, round.y, radius, paints.get(paintSelector));
                    canvas.drawLine(aimpoint.x, aimpoint.y, aimpoint.x, round.y, paints.get(paintSelector));
                    canvas.drawLine(aimpoint.x, round.y, round.x, round.y, paints.get(paintSelector));
                }
                break;
        }
    }

    /**
     * Draws a filled round in paints.get(color) with counter + 1 centered on it; it resizes the
     * shared textPaint to 1.5 times the radius, which DIVETS and SIMPLE overwrite with their own
     * size every frame.
     */
    private void renderRound(float x, float y, Canvas c, int counter, float radius, int color) {
        textPaint.setTextSize(radius * 1.5f);
        String label;
        c.drawCircle(x, y, radius, paints.get(color));
        label = Integer.toString(counter + 1);
        Rect bounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), bounds);
        float width = textPaint.measureText(label);
        c.drawText(label, x - (width / 2), y + (bounds.height() / 2), textPaint);

    }

    /**
     * Shows only the aimpoint circle.
     */
    public void drawAimpoint(PointHolder p, float radius, int paint) {
        aimpoint = p;
        this.radius = radius;
        paintSelector = paint;
        currentState = state.AIMPOINT;
    }


    /**
     * zeros may be null or empty. Then only the aimpoint and round are drawn.
     */
    public void drawZero(PointHolder a, PointHolder r, List<PointHolder> zeros, float radius, int paint) {
        // Both points and the zeros list are stored by reference; r may be null, in which case
        // ZERO draws no round and no round path.
        aimpoint = a;
        round = r;
        this.radius = radius;
        paintSelector = paint;
        this.zeros = zeros;
        currentState = state.ZERO;
    }

    /**
     * The list is drawn exactly as given with no scaling, and it must not be null because SIMPLE
     * iterates it directly.
     */
    public void simpleDraw(List<DivetHolder> l, float radius) {
        currentState = state.SIMPLE;
        currentDivets = l;
        this.radius = radius;
    }

    public void simpleDrawSingle(DivetHolder d) {
        currentState = state.SIMPLE_SINGLE;
        // radius is left unchanged because SIMPLE_SINGLE draws with a fixed size.
        divet = d;
    }

    /**
     * Draws a ring of the current radius at the center plus a vertical and a horizontal line
     * across the stored limits; it needs showCrosshairs or showCrosshairsWithReference to have set
     * centerCross and both limit pairs.
     */
    private void drawCrosshairs(Canvas canvas) {
        canvas.drawCircle(centerCross.x, centerCross.y, radius, markupPaint);
        canvas.drawLine(centerCross.x, yLimits.x, centerCross.x, yLimits.y, markupPaint);
        canvas.drawLine(xLimits.x, centerCross.y, xLimits.y, centerCross.y, markupPaint);
    }

    private void drawPriorGroups(Canvas canvas) {
        for (int i = 0; i < groups.size(); i++) {
            for (int j = 0; j < groups.get(i).size(); j++) {
                // Group i uses paints.get(i + 2), so the first prior group starts at index 2, and
                // index 10 is the last, which allows nine prior groups.
                canvas.drawCircle(groups.get(i).get(j).x + xOff, groups.get(i).get(j).y + yOff, radius, paints.get(i + 2));
            }
            // Groups of one shot have no marker pair, so their entry in groupMarkers is not read.
            if (groups.get(i).size() > 1) {
                canvas.drawCircle(groupMarkers.get(i).p0.x + xOff, groupMarkers.get(i).p0.y + yOff, (radius / 2), pMarker);
                canvas.drawCircle(groupMarkers.get(i).p1.x + xOff, groupMarkers.get(i).p1.y + yOff, (radius / 2), pMarker);
            }
        }
    }

    public void markRound(float x, float y, float radius, int paintIndex, List<List<PointHolder>> group, List<GroupMarkers> groupm) {
        // The int zeros widen to float and select the eight-argument overload, so no offset is
        // applied.
        markRound(x, y, radius, paintIndex, group, groupm, 0, 0);
    }

    // Scales and shifts the prior groups and their markers before marking the round
    public void markRound(float x, float y, float radius, int paintIndex, List<List<PointHolder>> group, List<GroupMarkers> groupm, float xscale, float yscale, float xshift, float yshift) {
        // Each coordinate is divided by its scale and then shifted: x = 400 with xscale 2 and
        // xshift 30 becomes 230; a zero scale gives infinite coordinates.
        List<List<PointHolder>> scaledGroups = new ArrayList<>();
        if (group.size() > 0) {
            for (int i = 0; i < group.size(); i++) {
                int pointCount = group.get(i).size();
                List<PointHolder> g = new ArrayList<>();
                for (int j = 0; j < pointCount; j++) {
                    float scaledX = group.get(i).get(j).x;
                    float scaledY = group.get(i).get(j).y;
                    scaledX = (scaledX / xscale) + xshift;
                    scaledY = (scaledY / yscale) + yshift;
                    g.add(new PointHolder(scaledX, scaledY));
                }
                scaledGroups.add(g);
            }
        }
        // Markers get the same transform as the groups, so each pair stays on its group.
        List<GroupMarkers> m = new ArrayList<>();
        for (int i = 0; i < groupm.size(); i++) {
            PointHolder first = groupm.get(i).p0;
            PointHolder second = groupm.get(i).p1;
            float scaledX = first.x;
            float scaledY = first.y;
            scaledX = scaledX / xscale + xshift;
            scaledY = scaledY / yscale + yshift;
            first = new PointHolder(scaledX, scaledY);
            scaledX = second.x;
            scaledY = second.y;
            scaledX = scaledX / xscale + xshift;
            scaledY = scaledY / yscale + yshift;
            second = new PointHolder(scaledX, scaledY);
            m.add(new GroupMarkers(first, second));
        }
        // The shift is already in the coordinates, so offsets are 0 and the result survives
        // redraws; x and y are passed through unscaled.
        markRound(x, y, radius, paintIndex, scaledGroups, m, 0, 0);
    }

    /**
     * Stores the group lists by reference and switches to ROUND; the offsets apply to one frame
     * only.
     */
    public void markRound(float x, float y, float radius, int paintIndex, List<List<PointHolder>> group, List<GroupMarkers> groupm, float xOff, float yOff) {
        roundLocationX = x;
        roundLocationY = y;
        this.radius = radius;
        paintSelector = paintIndex;
        groups = group;
        groupMarkers = groupm;
        this.xOff = xOff;
        this.yOff = yOff;
        currentState = state.ROUND;
    }

    public void markReferenceRound(float x, float y, float radius, int paintIndex) {
        roundLocationX = x;
        roundLocationY = y;
        this.radius = radius;
        paintSelector = paintIndex;
        // paintIndex must be 0 to 3 here, since it selects from markupColors rather than paints.
        markupPaint.setColor(markupColors[paintSelector]);
        currentState = state.ROUND_REFERENCE;
    }

    /**
     * p must hold at least two points for the REFERENCE_DISTANCE drawing.
     */
    public void markReferenceDistance(List<PointHolder> p, float radius, int paintIndex) {
        referencePoints = p;
        this.radius = radius;
        paintSelector = paintIndex;
        markupPaint.setColor(markupColors[paintSelector]);
        currentState = state.REFERENCE_DISTANCE;
    }

    public void markTwoRoundGroup(List<PointHolder> a, float radius, int paint, List<List<PointHolder>> group, List<GroupMarkers> groupm) {
        // Delegates with zero offsets.
        markTwoRoundGroup(a, radius, paint, group, groupm, 0, 0);
    }

    /**
     * Divides points, groups and markers by the scale only; the shift is passed on as the
     * one-frame draw offset instead of being added to the coordinates as in the scaled markRound.
     */
    public void markTwoRoundGroup(List<PointHolder> a, float radius, List<List<PointHolder>> group, List<GroupMarkers> groupm, float xscale, float yscale, float xshift, float yshift) {
        List<PointHolder> scaledPoints = new ArrayList<>();
        PointHolder scaledFirst = new PointHolder(a.get(0).x / xscale, a.get(0).y / yscale);
        PointHolder scaledSecond = new PointHolder(a.get(1).x / xscale, a.get(1).y / yscale);
        scaledPoints.add(scaledFirst);
        scaledPoints.add(scaledSecond);
        List<List<PointHolder>> scaledGroups = new ArrayList<>();
        if (group.size() > 0) {
            for (int i = 0; i < group.size(); i++) {
                int pointCount = group.get(i).size();
                List<PointHolder> g = new ArrayList<>();
                for (int j = 0; j < pointCount; j++) {
                    float scaledX = group.get(i).get(j).x;
                    float scaledY = group.get(i).get(j).y;
                    scaledX = (scaledX / xscale);
                    scaledY = (scaledY / yscale);
                    g.add(new PointHolder(scaledX, scaledY));
                }
                scaledGroups.add(g);
            }
        }
        List<GroupMarkers> m = new ArrayList<>();
        for (int i = 0; i < groupm.size(); i++) {
            PointHolder first = groupm.get(i).p0;
            PointHolder second = groupm.get(i).p1;
            float scaledX = first.x;
            float scaledY = first.y;
            scaledX = scaledX / xscale;
            scaledY = scaledY / yscale;
            PointHolder p1 = new PointHolder(scaledX, scaledY);
            scaledX = second.x;
            scaledY = second.y;
            scaledX = scaledX / xscale;
            scaledY = scaledY / yscale;
            PointHolder p2 = new PointHolder(scaledX, scaledY);
            m.add(new GroupMarkers(p1, p2));
        }
        // Paint index 0 is fixed here, so both rounds are drawn in white.
        markTwoRoundGroup(scaledPoints, radius, 0, scaledGroups, m, xshift, yshift);
    }

    public void markTwoRoundGroup(List<PointHolder> twoRoundPoints, float radius, int paintIndex, List<List<PointHolder>> group, List<GroupMarkers> groupMarkers, float xOff, float yOff) {
        this.twoRoundPoints = twoRoundPoints;
        this.radius = radius;
        paintSelector = paintIndex;
        groups = group;
        this.groupMarkers = groupMarkers;
        this.xOff = xOff;
        this.yOff = yOff;
        currentState = state.SECOND_ROUND;
    }


    /**
     * No offsets are used in VXGGROUP; t moves every group's color further along the paint list.
     */
    public void markVXGGroups(List<List<PointHolder>> group, List<PointHolder> coord, List<GroupMarkers> groupm, float r, int t) {
        currentGroup = coord;
        groups = group;
        groupMarkers = groupm;
        radius = r;
        divetColorSelectorOffset = t;
        currentState = state.VXGGROUP;
    }

    public void markGroups(List<List<PointHolder>> group, List<PointHolder> coord, List<GroupMarkers> groupm, float r, int paint) {
        // Delegates to the seven-argument overload with zero offsets.
        markGroups(group, coord, groupm, r, paint, 0, 0);
    }

    public void markGroups(List<List<PointHolder>> group, List<PointHolder> coord, List<GroupMarkers> groupm, float r, float xscale, float yscale, float xshift, float yshift) {
        List<PointHolder> scaledCoord = new ArrayList<>();
        // A null coord becomes an empty list, so the current group draws no rounds but is never
        // null.
        if (coord != null) {
            for (int i = 0; i < coord.size(); i++) {
                scaledCoord.add(new PointHolder(coord.get(i).x / xscale, coord.get(i).y / yscale));
            }
        }

        List<GroupMarkers> m = new ArrayList<>();
        List<List<PointHolder>> scaledGroups = new ArrayList<>();

        // groupm must be non-null; each pair is divided by the scale like the groups.
        for (int i = 0; i < groupm.size(); i++) {
            PointHolder first = groupm.get(i).p0;
            PointHolder second = groupm.get(i).p1;
            float scaledX = first.x;
            float scaledY = first.y;
            scaledX = scaledX / xscale;
            scaledY = scaledY / yscale;
            PointHolder p1 = new PointHolder(scaledX, scaledY);
            scaledX = second.x;
            scaledY = second.y;
            scaledX = scaledX / xscale;
            scaledY = scaledY / yscale;
            PointHolder p2 = new PointHolder(scaledX, scaledY);
            m.add(new GroupMarkers(p1, p2));
        }

        if (group.size() > 0) {
            for (int i = 0; i < group.size(); i++) {
                int pointCount = group.get(i).size();
                List<PointHolder> g = new ArrayList<>();
                for (int j = 0; j < pointCount; j++) {
                    float scaledX = group.get(i).get(j).x;
                    float scaledY = group.get(i).get(j).y;
                    scaledX = (scaledX / xscale);
                    scaledY = (scaledY / yscale);
                    g.add(new PointHolder(scaledX, scaledY));
                }
                scaledGroups.add(g);
            }
        }

        // Passes paint index 0 and hands the shift on as the one-frame draw offset.
        markGroups(scaledGroups, scaledCoord, m, r, 0, xshift, yshift);
    }

    /**
     * Each divet is divided by xshift and yshift, then xOffset and yOffset are added: x = 300 with
     * xshift 1.5 and xOffset 10 becomes 210; a null list leaves an empty one, so nothing is drawn.
     */
    public void markDivets(List<DivetHolder> divets, float r, float xshift, float yshift, float xOffset, float yOffset) {
        List<DivetHolder> scaledDivets = new ArrayList<>();
        if (divets != null) {
            for (int i = 0; i < divets.size(); i++) {
                scaledDivets.add(new DivetHolder((divets.get(i).x / xshift) + xOffset, (divets.get(i).y / yshift) + yOffset, divets.get(i).colorSelection));
            }
        }
        currentDivets = scaledDivets;
        radius = r;
        currentState = state.DIVETS;
    }

    /**
     * The state is picked from the prior groups alone: an empty group list gives SINGLE_GROUP,
     * anything else MULTIPLE_GROUPS.
     */
    public void markGroups(List<List<PointHolder>> group, List<PointHolder> coord, List<GroupMarkers> groupm, float r, int paint, float xOff, float yOff) {
        currentGroup = coord;
        radius = r;
        paintSelector = paint;
        groupMarkers = groupm;
        groups = group;
        this.xOff = xOff;
        this.yOff = yOff;
        Log.d("crapfest", "GroupRender markgroups");
        if (group.size() < 1) {
            currentState = state.SINGLE_GROUP;
        } else {
            currentState = state.MULTIPLE_GROUPS;
        }
    }

    /**
     * Stores the same fields and picks the state the same way as the seven-argument markGroups.
     */
    public void animateGroups(List<List<PointHolder>> group, List<PointHolder> coord, List<GroupMarkers> groupm, float r, int paint, float xOff, float yOff)
    {
        currentGroup = coord;
        radius = r;
        paintSelector = paint;
        groupMarkers = groupm;
        groups = group;
        this.xOff = xOff;
        this.yOff = yOff;
        if (group.size() < 1) {
            currentState = state.SINGLE_GROUP;
        } else {
            currentState = state.MULTIPLE_GROUPS;
        }

    }

    public void showFinishedGroups(List<List<PointHolder>> group, List<PointHolder> coord, List<GroupMarkers> groupm, float r) {
        // Delegates with zero offsets.
        showFinishedGroups(group, coord, groupm, r, 0, 0);
    }

    /**
     * The offsets come before the scales in this argument list; groups and markers are divided by
     * the scale, while coord is passed on unscaled.
     */
    public void showFinishedGroups(List<List<PointHolder>> group, List<PointHolder> coord, List<GroupMarkers> groupm, float r, float xOff, float yOff, float xscale, float yscale) {
        List<GroupMarkers> m = new ArrayList<>();
        List<List<PointHolder>> scaledGroups = new ArrayList<>();
        for (int i = 0; i < groupm.size(); i++) {
            PointHolder first = groupm.get(i).p0;
            PointHolder second = groupm.get(i).p1;
            float scaledX = first.x;
            float scaledY = first.y;
            scaledX = scaledX / xscale;
            scaledY = scaledY / yscale;
            PointHolder p1 = new PointHolder(scaledX, scaledY);
            scaledX = second.x;
            scaledY = second.y;
            scaledX = scaledX / xscale;
            scaledY = scaledY / yscale;
            PointHolder p2 = new PointHolder(scaledX, scaledY);
            m.add(new GroupMarkers(p1, p2));
        }

        if (group.size() > 0) {
            for (int i = 0; i < group.size(); i++) {
                int pointCount = group.get(i).size();
                List<PointHolder> g = new ArrayList<>();
                for (int j = 0; j < pointCount; j++) {
                    float scaledX = group.get(i).get(j).x;
                    float scaledY = group.get(i).get(j).y;
                    scaledX = (scaledX / xscale);
                    scaledY = (scaledY / yscale);
                    g.add(new PointHolder(scaledX, scaledY));
                }
                scaledGroups.add(g);
            }
        }

        showFinishedGroups(scaledGroups, coord, m, r, xOff, yOff);
    }

    /**
     * Stores everything by reference and switches to FINISHED_GROUPS.
     */
    public void showFinishedGroups(List<List<PointHolder>> group, List<PointHolder> coord, List<GroupMarkers> groupm, float r, float xOff, float yOff) {
        radius = r;
        groupMarkers = groupm;
        groups = group;
        currentGroup = coord;
        this.xOff = xOff;
        this.yOff = yOff;
        currentState = state.FINISHED_GROUPS;
    }

    /**
     * Only the state changes; the stored lists stay, so the next setter can replace them.
     */
    public void clear() {
        currentState = state.NULL;
    }

    /**
     * Every value except NULL has its own branch in onDraw.
     */
    private enum state {
        NULL, ROUND, ROUND_REFERENCE,
        REFERENCE_DISTANCE,
        SECOND_ROUND,
        SINGLE_GROUP,
        MULTIPLE_GROUPS,
        FINISHED_GROUPS,
        SINGLE_GROUP_WITH_CROSSHAIRS,
        DIVETS, MULTIPLE_GROUPS_WITH_CROSSHAIRS, MARK_REFERENCE_WITH_CROSSHAIRS, SIMPLE, SIMPLE_SINGLE, VXGGROUP, AIMPOINT, ZERO
    }

    /**
     * Every paint is a fill, so circles and lines drawn with them use a 6-pixel stroke width only
     * for lines.
     */
    private void generatePaints() {
        Paint p0 = new Paint();
        p0.setStyle(Paint.Style.FILL);
        p0.setColor(Color.WHITE);
        p0.setStrokeWidth(6f);
        paints.add(0, p0);
        Paint p1 = new Paint();
        p1.setStyle(Paint.Style.FILL);
        p1.setStrokeWidth(6f);
        p1.setColor(context.getResources().getColor(R.color.red_marker));
        paints.add(p1);
        Paint p2 = new Paint();
        p2.setStyle(Paint.Style.FILL);
        p2.setColor(context.getResources().getColor(R.color.orange_marker));
        p2.setStrokeWidth(6f);
        paints.add(p2);
        Paint p3 = new Paint();
        p3.setStyle(Paint.Style.FILL);
        p3.setColor(context.getResources().getColor(R.color.blue_marker));
        p3.setStrokeWidth(6f);
        paints.add(p3);
        Paint p4 = new Paint();
        p4.setStyle(Paint.Style.FILL);
        p4.setColor(context.getResources().getColor(R.color.green_marker));
        p4.setStrokeWidth(6f);
        paints.add(p4);
        Paint p5 = new Paint();
        p5.setStyle(Paint.Style.FILL);
        p5.setStrokeWidth(6f);
        p5.setColor(context.getResources().getColor(R.color.purple_marker));
        paints.add(p5);

        // The marker colors repeat for higher group indices
        paints.add(p1);
        paints.add(p2);
        paints.add(p3);
        paints.add(p4);
        paints.add(p5);
    }


    /**
     * ll.get(0) supplies the vertical line's limits and ll.get(1) the horizontal line's; cp must
     * be 0 to 3, and a fresh markupPaint replaces any color set earlier.
     */
    public void showCrosshairs(List<List<PointHolder>> group, List<PointHolder> coord, List<GroupMarkers> groupm, float r, int paint, List<PointHolder> ll, PointHolder center, int cp) {
        currentGroup = coord;
        radius = r;
        paintSelector = paint;
        groupMarkers = groupm;
        groups = group;
        yLimits = ll.get(0);
        xLimits = ll.get(1);
        centerCross = center;
        markupPaint = new Paint();
        markupPaint.setColor(markupColors[cp]);
        markupPaint.setStyle(Paint.Style.STROKE);
        markupPaint.setStrokeWidth(4);

        // As in markGroups, the choice depends only on whether prior groups exist.
        if (group.size() < 1) {
            currentState = state.SINGLE_GROUP_WITH_CROSSHAIRS;
        } else {
            currentState = state.MULTIPLE_GROUPS_WITH_CROSSHAIRS;
        }
    }

    /**
     * Sets only the fields MARK_REFERENCE_WITH_CROSSHAIRS reads, leaving the stored groups
     * untouched; cp must be 0 to 3.
     */
    public void showCrosshairsWithReference(float r, List<PointHolder> ll, PointHolder center, int cp, PointHolder reference) {
        radius = r;
        yLimits = ll.get(0);
        xLimits = ll.get(1);
        centerCross = center;
        referencePoint = reference;
        markupPaint = new Paint();
        markupPaint.setColor(markupColors[cp]);
        markupPaint.setStyle(Paint.Style.STROKE);
        markupPaint.setStrokeWidth(4);
        currentState = state.MARK_REFERENCE_WITH_CROSSHAIRS;
    }
}
