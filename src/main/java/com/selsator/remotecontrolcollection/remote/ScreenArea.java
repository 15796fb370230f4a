/*
 * Draws a remote screenshot, scaled to fit the view's height or width, over a translucent
 * background, with a cursor bitmap that the user moves by dragging one finger relative to its last
 * position. Other threads hand in bitmaps through setScreenshotNew, and onDraw takes them over
 * under the same lock at the start of each frame. Each frame, onDraw scales the screenshot, then
 * calls calculateCursorPosition, which turns the change between the current and previous touch
 * points into cursor movement and pans the screenshot when the cursor pushes into the edge bands.
 * getCursorPosition turns the cursor centre into coordinates relative to the screenshot and packs
 * them into four bytes. Setup runs lazily on the first onDraw, and cursorOffset stays 0 until
 * setCursor is called, so the cursor is only centred by its middle if setCursor comes first.
 */
package com.selsator.remotecontrolcollection.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.selsator.remotecontrolcollection.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A View that keeps the cursor and pan state between frames, so results depend on the order of
 * setTouchPoints and onDraw calls.
 */
public class ScreenArea extends View {

    /**
     * Width of each edge band as a percentage of the canvas size; with a 1000 px wide canvas, the
     * band on the left ends at 200 and the band on the right starts at 800.
     */
    public static final int SCROLL_AREA_PERCENTAGE = 20;
    /**
     * Multiplier applied to finger movement, so a 10 px drag moves the cursor 17.5 px.
     */
    public static final float CURSOR_ACCELERATION = 1.75f;

    private static final int minimumLineAlpha = 40;
    private static final int maximumLineAlpha = 128;
    private static final int backgroundAlpha = 128;

    /**
     * Written by setScreenshotNew under the view's lock and cleared by onDraw once it has moved
     * the bitmap into screenshotCurrent.
     */
    private Bitmap screenshotNew;
    private Bitmap screenshotCurrent;

    private Bitmap cursor;

    Boolean isInitialized = false;
    Paint backgroundPaint = new Paint();
    Paint linePaint = new Paint();

    int canvasHeight;
    int canvasWidth;
    float canvasRatio;
    float screenRatio;
    float scaleFactor;
    float scaledScreenWidth;
    float scaledScreenHeight;
    double canvasDiameter;
    boolean fitCanvasWidth = false;

    float screenOffsetX = 0;
    float screenOffsetY = 0;

    float scrollAreaStartX;
    float scrollAreaEndX;
    float scrollAreaStartY;
    float scrollAreaEndY;

    /**
     * Half the cursor bitmap's width; cursorPositionX/Y hold the bitmap's top-left corner, while
     * cursorPositionLastX/Y hold its centre, which is position plus this offset.
     */
    float cursorOffset;
    float cursorPositionX = 0;
    float cursorPositionY = 0;
    float cursorDeltaLastX = 0;
    float cursorDeltaLastY = 0;
    float cursorPositionLastX = 0;
    float cursorPositionLastY = 0;

    /**
     * Read and written by the caller's thread and by the fade threads, hence volatile.
     */
    volatile boolean isPointerDown = false;
    volatile boolean isFadingOut = false;
    volatile boolean isFadingIn = false;
    volatile int fadeCount = 0;

    List<Point> touchPoints = new ArrayList<>();
    /**
     * Null means there is no baseline yet; the next setTouchPoints then uses its points as the
     * baseline, so the first movement delta is zero.
     */
    List<Point> touchPointsLast = new ArrayList<>();

    int backgroundColor = this.getResources().getColor(R.color.theme_dark);
    int lineColor = Color.BLACK;

    public ScreenArea(Context context) {
        super(context);
    }

    /**
     * Works out the scroll band bounds from canvasWidth and canvasHeight, which onDraw sets before
     * calling this, and centres the cursor; setting fadeCount to 100 marks the fade as finished.
     */
    public void initialize(Canvas canvas) {
        scrollAreaStartX = canvasWidth * SCROLL_AREA_PERCENTAGE / 100f;
        scrollAreaEndX = canvasWidth - scrollAreaStartX;
        scrollAreaStartY = canvasHeight * SCROLL_AREA_PERCENTAGE / 100f;
        scrollAreaEndY = canvasHeight - scrollAreaStartY;
        // Integer division, so an odd width puts the centre half a pixel to the left.
        cursorPositionLastX = canvasWidth / 2;
        cursorPositionLastY = canvasHeight / 2;
        cursorPositionX = cursorPositionLastX - cursorOffset;
        cursorPositionY = cursorPositionLastY - cursorOffset;

        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(backgroundAlpha);

        linePaint.setColor(lineColor);
        linePaint.setAlpha(minimumLineAlpha);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(3);

        fadeCount = 100;

        isInitialized = true;
    }

    public void onFirstPointerDown() {
        isPointerDown = true;
        // Dropping the baseline keeps the cursor from jumping by the distance between where the
        // last finger lifted and where the new one lands.
        touchPointsLast = null;
        fadeInLines();
    }

    public void onAllPointersUp() {
        isPointerDown = false;
        fadeOutLines();
    }

    /**
     * Only one fade-in thread runs at a time, guarded by isFadingIn; it resets fadeCount and then
     * adds one roughly every 10 ms until it reaches 100 (about one second) or the pointer lifts.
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
                        // lastUpdate starts at 0, so the first pass increments at once.
                        if (System.currentTimeMillis() - lastUpdate > 10) {
                            synchronized (ScreenArea.this) { fadeCount++; }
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
     * Mirrors fadeInLines but runs while no pointer is down and posts a redraw after each step,
     * because it runs off the UI thread.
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
                            synchronized (ScreenArea.this) { fadeCount++; }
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
        // postInvalidate, unlike invalidate, may be called from a non-UI thread.
        this.postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvasHeight = canvas.getHeight();
        canvasWidth = canvas.getWidth();

        // Initialisation runs only on the first frame, so the scroll bands are not recomputed if
        // the canvas size changes later.
        if (!isInitialized) {
            initialize(canvas);
        }

        canvasDiameter = getPointDistance(new Point(0, 0), new Point(canvasWidth, canvasHeight));

        canvas.drawRect(new Rect(0, 0, canvasWidth, canvasHeight), backgroundPaint);

        // Taking the bitmap and clearing the field under the lock that setScreenshotNew uses means
        // a bitmap set between the read and the clear is not lost.
        synchronized (this) {
            if (screenshotNew != null) {
                screenshotCurrent = screenshotNew;
                screenshotNew = null;
            }
        }

        // Until the first screenshot arrives, only the background is drawn.
        if (screenshotCurrent != null) {
            canvasRatio = (float) canvasWidth / canvasHeight;
            screenRatio = (float) screenshotCurrent.getWidth() / screenshotCurrent.getHeight();

            scaleScreenshot();

            Matrix screenTransformation = new Matrix();
            screenTransformation.postScale(scaleFactor, scaleFactor);

            // Must follow scaleScreenshot because it relies on scaledScreenWidth and
            // scaledScreenHeight.
            calculateCursorPosition();

            Matrix cursorTransformation = new Matrix();
            cursorTransformation.postTranslate(cursorPositionX, cursorPositionY);

            // The translation is added after the scale, so the offsets are in canvas pixels, not
            // screenshot pixels.
            screenTransformation.postTranslate(screenOffsetX, screenOffsetY);
            canvas.drawBitmap(screenshotCurrent, screenTransformation, null);

            if (cursor != null) {
                canvas.drawBitmap(cursor, cursorTransformation, null);
            }
        }

    }

    /**
     * Acts only when exactly one touch point is present and a baseline exists; it adds the first
     * point's accelerated delta to the last cursor centre, then decides whether to pan instead.
     */
    private void calculateCursorPosition() {
        if (touchPoints.size() == 1 && touchPointsLast != null) {
            float scrollFactorX = CURSOR_ACCELERATION;
            float scrollFactorY = CURSOR_ACCELERATION;

            float deltaX = touchPoints.get(0).x - touchPointsLast.get(0).x;
            float deltaY = touchPoints.get(0).y - touchPointsLast.get(0).y;

            float scaledDeltaX = deltaX * scrollFactorX;
            float scaledDeltaY = deltaY * scrollFactorY;

            float actualCursorPositionX = cursorPositionLastX + scaledDeltaX;
            float actualCursorPositionY = cursorPositionLastY + scaledDeltaY;

            cursorDeltaLastX = scaledDeltaX;
            cursorDeltaLastY = scaledDeltaY;

            // The most negative pan offsets, which put the screenshot's right or bottom edge at
            // the canvas edge; with a scaled width of 1500 on a 1000 px canvas this is -500, and
            // existing offsets are clamped to it in case the scale changed.
            float maximumOffsetX = 0 - (scaledScreenWidth - canvasWidth);
            float maximumOffsetY = 0 - (scaledScreenHeight - canvasHeight);
            screenOffsetX = Math.max(maximumOffsetX, screenOffsetX);
            screenOffsetY = Math.max(maximumOffsetY, screenOffsetY);

            // check if scrolling is necessary
            if ((cursorPositionX + cursorOffset) < scrollAreaStartX && scaledDeltaX < 0) {
                // With the cursor centre in the left band and moving left, the screenshot moves
                // right by the delta and the cursor stays where it is; once the offset would pass
                // 0 it is held at 0 and the cursor moves instead. For example, an offset of -100
                // with a delta of -17.5 becomes -82.5.
                screenOffsetX -= scaledDeltaX;
                if (screenOffsetX > 0) {
                    screenOffsetX = 0;
                } else {
                    actualCursorPositionX = cursorPositionX + cursorOffset;
                }
            } else if ((cursorPositionX + cursorOffset) > scrollAreaEndX && scaledDeltaX > 0) {
                // Mirror of the left-band case: the offset moves toward maximumOffsetX and is
                // capped there, and after that the cursor moves.
                screenOffsetX -= scaledDeltaX;
                if (screenOffsetX < maximumOffsetX) {
                    screenOffsetX = maximumOffsetX;
                } else {
                    actualCursorPositionX = cursorPositionX + cursorOffset;
                }
            }
            // The same band logic on the vertical axis, against scrollAreaStartY and
            // scrollAreaEndY.
            if ((cursorPositionY + cursorOffset) < scrollAreaStartY && scaledDeltaY < 0) {
                screenOffsetY -= scaledDeltaY;
                if (screenOffsetY > 0) {
                    screenOffsetY = 0;
                } else {
                    actualCursorPositionY = cursorPositionY + cursorOffset;
                }
            } else if ((cursorPositionY + cursorOffset) > scrollAreaEndY && scaledDeltaY > 0) {
                screenOffsetY -= scaledDeltaY;
                if (screenOffsetY < maximumOffsetY) {
                    screenOffsetY = maximumOffsetY;
                } else {
                    actualCursorPositionY = cursorPositionY + cursorOffset;
                }
            }
            // A screenshot shorter than the canvas is never panned vertically.
            if (canvasHeight > scaledScreenHeight) {
                screenOffsetY = 0;
            }

            // validate cursor position
            actualCursorPositionX = Math.min(Math.max(actualCursorPositionX, 0), canvasWidth);
            // Keeps the cursor centre inside the canvas before it is turned back into a top-left
            // bitmap position.
            actualCursorPositionY = Math.min(Math.max(actualCursorPositionY, 0), canvasHeight);
            cursorPositionX = actualCursorPositionX - cursorOffset;
            cursorPositionY = actualCursorPositionY - cursorOffset;

            // The stored last position is the centre, which the next delta is added to.
            cursorPositionLastX = actualCursorPositionX;
            cursorPositionLastY = actualCursorPositionY;

            // save last touch points
            touchPointsLast = touchPoints;
        }
    }

    /**
     * Fits the screenshot to the canvas width or height; for example, a 1920x1080 screenshot on a
     * 720 px high canvas in height mode gets a factor of 0.667 and a scaled width of 1280.
     */
    private void scaleScreenshot() {
        if (fitCanvasWidth) {
            scaleFactor = (float) canvasWidth / (float) screenshotCurrent.getWidth();
        } else {
            scaleFactor = (float) canvasHeight / (float) screenshotCurrent.getHeight();
        }
        scaledScreenWidth = (float) screenshotCurrent.getWidth() * scaleFactor;
        scaledScreenHeight = (float) screenshotCurrent.getHeight() * scaleFactor;
    }

    /**
     * Plain Euclidean distance between two points.
     */
    private double getPointDistance(Point p1, Point p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * The cursor centre measured in scaled-screenshot pixels: the pan offset, which is zero or
     * negative, is subtracted back out.
     */
    public int getCursorPositionY() {
        float adjustedCursorPositionY = 0 - screenOffsetY + (cursorPositionY + cursorOffset);
        return (int) (adjustedCursorPositionY);
    }

    /**
     * Maps the cursor centre onto 0..32767 across the scaled screenshot. For example, a centre at
     * 640 of a 1280 px scaled width gives 16383. It returns X then Y, each as the low two bytes of
     * a big-endian int.
     */
    public byte[] getCursorPosition() {
        float adjustedCursorPositionX = 0 - screenOffsetX + (cursorPositionX + cursorOffset);
        float adjustedCursorPositionY = 0 - screenOffsetY + (cursorPositionY + cursorOffset);

        int relativeX = (int) (adjustedCursorPositionX * 32767f / scaledScreenWidth);
        int relativeY = (int) (adjustedCursorPositionY * 32767f / scaledScreenHeight);

        byte[] xData = getBytesFromValue(relativeX);
        byte[] yData = getBytesFromValue(relativeY);

        byte[] cursorPointData = new byte[4];
        cursorPointData[0] = xData[2];
        cursorPointData[1] = xData[3];
        cursorPointData[2] = yData[2];
        cursorPointData[3] = yData[3];

        return cursorPointData;
    }

    /**
     * ByteBuffer writes big-endian by default, so indexes 2 and 3 hold the low 16 bits; on an
     * exception the stack trace is printed and a fixed four-byte array is returned.
     */
    private byte[] getBytesFromValue(int value) {
        try {
            return ByteBuffer.allocate(4).putInt(value).array();
        } catch (Exception ex) {
            ex.printStackTrace();
            return new byte[]{0x01, 0x01, 0x01, 0x01};
        }
    }

    public List<Point> getTouchPoints() {
        return touchPoints;
    }

    public void setTouchPoints(List<Point> points) {
        // The first list set after a reset also becomes the baseline, so the next frame sees zero
        // movement.
        if (this.touchPointsLast == null) {
            this.touchPointsLast = points;
        }

        this.touchPoints = points;
    }

    public void setBackgroundPaintColor(int color) {
        this.backgroundColor = color;
        // setColor replaces the alpha with the colour's own, so the fixed alpha is applied again
        // afterwards.
        backgroundPaint.setColor(color);
        backgroundPaint.setAlpha(backgroundAlpha);
    }

    public void setLineColor(int color) {
        this.lineColor = color;
        linePaint.setColor(color);
        linePaint.setAlpha(minimumLineAlpha);
    }

    public Bitmap getScreenshotCurrent() {
        return screenshotCurrent;
    }

    public void setScreenshotCurrent(Bitmap screenshotCurrent) {
        this.screenshotCurrent = screenshotCurrent;
    }

    public Bitmap getScreenshotNew() {
        return screenshotNew;
    }

    public synchronized void setScreenshotNew(Bitmap screenshotNew) {
        this.screenshotNew = screenshotNew;
    }

    public Bitmap getCursor() {
        return cursor;
    }

    public void setCursor(Bitmap cursor) {
        this.cursor = cursor;
        // The same half-width is used as the offset on both axes.
        this.cursorOffset = (float) cursor.getWidth() / 2;
    }

    public boolean isFitCanvasWidth() {
        return fitCanvasWidth;
    }

    public void setFitCanvasWidth(boolean fitCanvasWidth) {
        // Takes effect on the next frame, when onDraw calls scaleScreenshot.
        this.fitCanvasWidth = fitCanvasWidth;
    }

    public float getCanvasRatio() {
        return canvasRatio;
    }

    public float getScreenRatio() {
        return screenRatio;
    }
}
