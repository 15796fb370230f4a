/*
 * Draws a translucent background covered by a grid of short line segments that turn toward the
 * current touch points while a finger is down, then shrink and swing back to vertical once all
 * fingers lift. onDraw sets up sizes on the first frame and then draws each grid cell. For each
 * cell, getAngle works out the direction from the touch points and also sets linePaint's alpha
 * from the nearest touch, and drawLine then sets the segment's length from fadeCount. Background
 * threads started by onFirstPointerDown and onAllPointersUp drive fadeCount, and the fade-out
 * thread also requests redraws. The two rightmost columns use a separate, heavier paint, and
 * lowPerformanceMode skips the angle maths and draws every segment vertical at its shortest
 * length.
 */
package com.selsator.remotecontrolcollection.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A View whose drawing depends on touchPoints, the pointer flags and fadeCount, which other
 * threads change between frames.
 */
public class TouchArea extends View {

    /**
     * Alpha bounds for linePaint: 40 when no touch is near, up to 128 right under a touch.
     */
    private static final int minimumLineAlpha = 40;
    private static final int maximumLineAlpha = 128;
    private static final int backgroundAlpha = 128;

    Boolean isInitialized = false;

    Paint backgroundPaint = new Paint();
    Paint linePaint = new Paint();
    Paint lineScrollPaint = new Paint();

    double canvasDiameter;
    int canvasHeight;
    int canvasWidth;

    /**
     * Pixel sizes from dp: each cell is 20 dp square, and a segment is at most 10 dp long and
     * shrinks to no less than lineWidth (2 dp).
     */
    int lineWidth;
    int lineHeight;
    int lineContainerWidth;
    int lineContainerHeight;

    int lineOffsetX;
    int lineOffsetY;

    volatile boolean isPointerDown = false;
    volatile boolean isFadingOut = false;
    volatile boolean isFadingIn = false;
    volatile int fadeCount = 0;

    /**
     * When set, every segment is drawn vertical at length lineWidth, with none of the per-touch
     * maths.
     */
    boolean lowPerformanceMode = false;

    List<Point> touchPoints = new ArrayList<>();

    int backgroundColor = this.getResources().getColor(R.color.theme_dark);
    int lineColor = Color.BLACK;

    public TouchArea(Context context) {
        super(context);
    }

    public void initialize(Canvas canvas) {
        // Casts the context to Activity for UiHelper, so the view must be created with an Activity
        // context or this throws ClassCastException.
        lineContainerHeight = UiHelper.dipToPx(20, (Activity) getContext());
        lineContainerWidth = UiHelper.dipToPx(20, (Activity) getContext());

        lineHeight = UiHelper.dipToPx(10, (Activity) getContext());
        lineWidth = UiHelper.dipToPx(2, (Activity) getContext());

        lineOffsetX = (lineContainerWidth - lineWidth) / 2;
        lineOffsetY = (lineContainerHeight - lineHeight) / 2;

        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(backgroundAlpha);

        linePaint.setColor(lineColor);
        linePaint.setAlpha(minimumLineAlpha);
        linePaint.setAntiAlias(false);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(3);

        lineScrollPaint.setColor(lineColor);
        // Fixed alpha for the right-hand columns, which getAngle does not change.
        lineScrollPaint.setAlpha(84);
        lineScrollPaint.setAntiAlias(false);
        lineScrollPaint.setStyle(Paint.Style.FILL);
        lineScrollPaint.setStrokeWidth(5);

        // Starting at 100 puts the first frames in the fully faded state: short, vertical lines.
        fadeCount = 100;

        isInitialized = true;
    }

    public void onFirstPointerDown() {
        isPointerDown = true;
        fadeInLines();
    }

    public void onAllPointersUp() {
        isPointerDown = false;
        fadeOutLines();
    }

    /**
     * Only one fade-in thread runs at a time; it counts fadeCount from 0 up to 100 at about one
     * step per 10 ms while the pointer stays down, and posts no redraw itself.
     */
    private void fadeInLines() {
        if (isFadingIn) {
            return;
        }

        isFadingIn = true;
        new Thread() {
            @Override
            public void run() {
                fadeCount = 0;
                long lastUpdate = 0;

                do {
                    try {
                        if (System.currentTimeMillis() - lastUpdate > 10) {
                            synchronized (TouchArea.this) { fadeCount++; }
                            lastUpdate = System.currentTimeMillis();
                        } else {
                            sleep(10);
                        }
                    } catch (Exception ex) {
                    }
                } while (isPointerDown && fadeCount < 100);

                isFadingIn = false;
            }
        }.start();
    }

    /**
     * Counts fadeCount up while no pointer is down and posts a redraw each step, so lines shrink
     * and turn without further touch events.
     */
    private void fadeOutLines() {
        if (isFadingOut) {
            return;
        }

        isFadingOut = true;
        new Thread() {
            @Override
            public void run() {
                fadeCount = 0;
                long lastUpdate = 0;

                do {
                    try {
                        if (System.currentTimeMillis() - lastUpdate > 10) {
                            synchronized (TouchArea.this) { fadeCount++; }
                            lastUpdate = System.currentTimeMillis();
                            forceRedraw();
                        } else {
                            sleep(10);
                        }
                    } catch (Exception ex) {
                    }
                } while (!isPointerDown && fadeCount < 100);

                isFadingOut = false;
            }
        }.start();
    }

    private void forceRedraw() {
        this.postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // initialize uses only dp sizes, not the canvas size, so it can run before canvasWidth and
        // canvasHeight are read.
        if (!isInitialized) {
            initialize(canvas);
        }

        canvasHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();

        canvasDiameter = getPointDistance(new Point(0, 0), new Point(canvasWidth, canvasHeight));

        canvas.drawRect(new Rect(0, 0, canvasWidth, canvasHeight), backgroundPaint);

        drawLines(canvas);
    }

    /**
     * Integer division sets the grid size; for example, a 1080 px wide canvas with 60 px cells
     * gives 18 columns, and columns 16 and 17 use lineScrollPaint. An exception is printed and
     * leaves the frame partly drawn.
     */
    private void drawLines(Canvas canvas) {
        try {
            int linesHorizontal = Math.round(canvasWidth / lineContainerWidth);
            int linesVertical = Math.round(canvasHeight / lineContainerHeight);

            for (int y = 0; y < linesVertical; y++) {
                for (int x = 0; x < linesHorizontal; x++) {
                    // getAngle is called right before this cell's drawLine because it also sets
                    // linePaint's alpha from this cell's nearest touch.
                    float angle = getAngle(x, y);
                    if (x < (linesHorizontal - 2)) {
                        drawLine(x, y, angle, canvas, linePaint);
                    } else {
                        drawLine(x, y, angle, canvas, lineScrollPaint);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the segment angle for one cell: each touch gives a direction from the cell centre
     * toward it, and the directions are blended with nearer touches weighted more. When no pointer
     * is down, the result is turned toward vertical by an amount that grows with fadeCount.
     * Vertical is π/2 here because canvas y grows downward.
     */
    private float getAngle(int positionX, int positionY) {
        if (lowPerformanceMode) {
            return (float) (Math.PI / 2);
        }

        float averageAngle = (float) (Math.PI / 2);
        float angleOffset;

        if (touchPoints.size() > 0) {
            float[] angles = new float[touchPoints.size()];
            double[] distances = new double[touchPoints.size()];
            double[] distanceProportions = new double[touchPoints.size()];

            Point origin = new Point(positionX * lineContainerWidth + (lineContainerWidth / 2), positionY * lineContainerHeight + (lineContainerHeight / 2));
            Point target;

            for (int i = 0; i < touchPoints.size(); i++) {
                target = touchPoints.get(i);

                int pointDeltaY = (origin.y - target.y);
                int pointDeltaX = (origin.x - target.x);

                float pointAngle = (float) Math.PI / 2;
                if (pointDeltaX != 0) {
                    // The quadrant corrections below turn atan's half-circle result into a
                    // full-circle direction from the cell toward the touch.
                    pointAngle = (float) Math.atan(pointDeltaY / (float) pointDeltaX);
                }
                if (origin.x > target.x) {
                    pointAngle += Math.PI;
                } else if (origin.y > target.y) {
                    pointAngle += Math.PI * 2;
                }

                // closer touch points bend the line a little further
                double pointDistance = getPointDistance(origin, target);
                // Adds up to 0.75 rad for a touch right on the cell, falling to nothing at the
                // full diagonal distance; a touch half a diagonal away adds 0.375 rad.
                pointAngle = (float) (pointAngle + (100 - pointDistance * 100 / canvasDiameter) * 0.0075);

                averageAngle = pointAngle;
                angles[i] = pointAngle;
                distances[i] = pointDistance;
            }

            double distanceSum = 0;
            double minimumDistance = canvasDiameter;
            for (int i = 0; i < distances.length; i++) {
                distanceSum += distances[i];
                if (distances[i] < minimumDistance) {
                    minimumDistance = distances[i];
                }
            }

            // 128 at distance 0, dropping by 128 for each fifth of the diagonal and never below
            // 40; with a 1000 px diagonal and the nearest touch 100 px away this gives 64. With no
            // pointer down, fadeCount takes a further amount off.
            int activeLineAlpha = (int) Math.max(minimumLineAlpha, (maximumLineAlpha - (128 * minimumDistance / (canvasDiameter / 5))));
            if (isFadingOut || !isPointerDown) {
                activeLineAlpha = Math.max(minimumLineAlpha, activeLineAlpha - fadeCount);
            }
            linePaint.setAlpha(activeLineAlpha);

            // Each weight is the share of the total distance that belongs to the other touches, so
            // nearer touches count more; distances of 100 and 300 give weights 0.75 and 0.25, and
            // a single touch gets 1.
            for (int i = 0; i < distances.length; i++) {
                if (distanceSum == distances[i]) {
                    distanceProportions[i] = 1;
                    continue;
                }
                distanceProportions[i] = (float) ((distanceSum - distances[i]) / distanceSum);
            }
            double weightSum = 0;
            for (int i = 0; i < distanceProportions.length; i++) {
                float weightedAngle = angles[i];

                if (i > 0) {
                    float angleDifference = averageAngle - weightedAngle;
                    // Lines have no direction, so an angle and the angle plus π draw the same
                    // line. Each later angle is flipped to whichever of the two is closer to the
                    // running weighted average before it joins that average.
                    float oppositeAngle = (float) (averageAngle > Math.PI ? averageAngle - Math.PI : averageAngle + Math.PI);
                    float oppositeAngleDifference = weightedAngle > oppositeAngle ? weightedAngle - oppositeAngle : oppositeAngle - weightedAngle;
                    if (oppositeAngleDifference > Math.PI) {
                        oppositeAngleDifference = (float) (Math.PI - (oppositeAngleDifference - Math.PI));
                    }
                    if (Math.abs(angleDifference) > Math.abs(oppositeAngleDifference)) {
                        weightedAngle = (float) (angles[i] > Math.PI ? angles[i] - Math.PI : angles[i] + Math.PI);
                    }
                    // A running weighted mean: the earlier average keeps the summed weight of the
                    // touches already folded in.
                    averageAngle = (float) ((averageAngle * weightSum + weightedAngle * distanceProportions[i]) / (weightSum + distanceProportions[i]));
                } else {
                    averageAngle = weightedAngle;
                }
                weightSum += distanceProportions[i];
            }
        }

        // With no pointer down, the angle turns by fadeCount × 2π/100 toward the nearer vertical
        // (π/2 or 3π/2) and stops there; at fadeCount 10 that is about 0.63 rad.
        angleOffset = 0;
        if (isFadingOut || !isPointerDown) {
            angleOffset = (float) (fadeCount * (2 * Math.PI / 100));
            if (averageAngle > Math.PI) {
                if (averageAngle > (3 * Math.PI / 2)) {
                    averageAngle = Math.max((float) (Math.PI / 2 + Math.PI), averageAngle - angleOffset);
                } else {
                    averageAngle = Math.min((float) (Math.PI / 2 + Math.PI), averageAngle + angleOffset);
                }
            } else if (averageAngle > (Math.PI / 2)) {
                averageAngle = Math.max((float) (Math.PI / 2), averageAngle - angleOffset);
            } else {
                averageAngle = Math.min((float) (Math.PI / 2), averageAngle + angleOffset);
            }
        }

        return averageAngle;
    }

    /**
     * Sets the segment length from fadeCount, changing by lineHeight/25 per step between lineWidth
     * and lineHeight; for example, lineHeight 30, lineWidth 6 and fadeCount 10 give 30 - 12 = 18
     * while fading out. It then draws the segment centred on the cell, reaching half that length
     * along the angle and along the angle plus π.
     */
    private void drawLine(int positionX, int positionY, float angle, Canvas canvas, Paint paint) {
        int activeLineHeight = lineHeight;
        if (lowPerformanceMode) {
            activeLineHeight = lineWidth;
        } else if (isFadingOut || !isPointerDown) {
            activeLineHeight = Math.max(lineWidth, lineHeight - (lineHeight * fadeCount / 25));
        } else if(isFadingIn || isPointerDown){
            activeLineHeight = Math.min(lineHeight, lineWidth + (lineHeight * fadeCount / 25));
        }

        // The cell centre, which matches the origin that getAngle uses.
        int xOffset = positionX * lineContainerWidth + (lineContainerWidth / 2);
        int yOffset = positionY * lineContainerHeight + (lineContainerHeight / 2);

        float startAngle = 0;
        double endAngle = Math.PI;

        canvas.drawLine(
                xOffset + (float) (activeLineHeight / 2 * Math.cos(angle - startAngle)),
                yOffset + (float) (activeLineHeight / 2 * Math.sin(angle - startAngle)),
                xOffset + (float) (activeLineHeight / 2 * Math.cos(angle + endAngle + startAngle)),
                yOffset + (float) (activeLineHeight / 2 * Math.sin(angle + endAngle + startAngle)),
                paint
        );
    }

    private double getPointDistance(Point p1, Point p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    public List<Point> getTouchPoints() {
        return touchPoints;
    }

    public void setTouchPoints(List<Point> points) {
        // Stored by reference and read on every draw, so the caller should not change the list
        // while a frame is drawing.
        this.touchPoints = points;
    }

    public void setBackgroundPaintColor(int color) {
        this.backgroundColor = color;
        backgroundPaint.setColor(color);
        backgroundPaint.setAlpha(backgroundAlpha);
    }

    public void setLineColor(int color) {
        this.lineColor = color;
        // setColor resets the alpha, so each paint's fixed alpha is applied again after it.
        linePaint.setColor(color);
        linePaint.setAlpha(minimumLineAlpha);
        lineScrollPaint.setColor(color);
        lineScrollPaint.setAlpha(84);
    }

    public boolean isLowPerformanceMode() {
        return lowPerformanceMode;
    }

    public void setLowPerformanceMode(boolean lowPerformanceMode) {
        // Read on each draw, so the change shows on the next frame.
        this.lowPerformanceMode = lowPerformanceMode;
    }
}
