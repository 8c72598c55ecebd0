/*
 * Draws a short burst animation around one point, driven by an integer progress from 1 to 100.
 * First, fading rings grow outward from the point. Then twelve chip bitmaps fly out from it, the
 * first seven along a rotated arc and the rest along a rotated spiral. setInitLocation must be
 * called before anything is drawn, and each setProgress call redraws the next frame. Each ring and
 * each chip has its own delay and duration, so only some of them are on screen at any given
 * progress.
 */
package com.ralrilin.booster.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;

public class SmallChipView extends View {
    /**
     * Progress must lie in 1..maxProgress to draw. The same value also scales a chip's ratio
     * before easing.
     */
    private int maxProgress = 100;
    private int[] location = new int[2];
    /**
     * Stays false until setInitLocation runs; until then onDraw draws nothing.
     */
    private boolean hasLocation = false;
    /**
     * Parallel to chipAngles, chipDelays and chipDurations, which all hold twelve entries. The
     * last four chips reuse the first four images.
     */
    private int[] chipResIds = {R.mipmap.small_clip1, R.mipmap.small_clip2, R.mipmap.small_clip3, R.mipmap.small_clip4,
            R.mipmap.small_clip5, R.mipmap.small_clip6, R.mipmap.small_clip7, R.mipmap.small_clip8,
            R.mipmap.small_clip1, R.mipmap.small_clip2, R.mipmap.small_clip3, R.mipmap.small_clip4};
    /**
     * Runs as a field initializer, so all bitmaps are decoded during construction, before the
     * constructor body.
     */
    private Bitmap[] chipBitmaps = loadBitmaps(chipResIds);
    private int[] fanResIds = {R.mipmap.fan_circle, R.mipmap.fan_circle, R.mipmap.fan_circle, R.mipmap.fan_circle, R.mipmap.fan_circle};
    private Bitmap[] fanBitmaps = loadBitmaps(fanResIds);
    private int progress = 0;
    private int[] chipAngles = {95, 0, 200, 140, 280, 30, 180, 120, 260, 100, 210, 0};
    /**
     * Chip i is visible while progress lies in delay..delay+duration. For example, chip 1 with
     * delay 28 and duration 68 shows from 28 to 96.
     */
    private int[] chipDelays = {0, 28, 20, 15, 7, 12, 5, 15, 0, 25, 8, 20};
    private int[] chipDurations = {95, 68, 78, 80, 93, 80, 90, 80, 100, 75, 90, 80};

    /**
     * Each ring is visible for 25 progress units starting at its delay, so the last ring runs from
     * 44 to 69.
     */
    private int[] fanDelays = {0, 13, 22, 31, 44};
    /**
     * Chips with index 0..6 use getArcOffset and chips 7..11 use getSpiralOffset.
     */
    private int splitIndex = 7;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SmallChipView(Context context) {
        super(context);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    public SmallChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Stores the caller's array reference. Element 0 is the x and element 1 the y of the centre
     * that every offset is added to.
     */
    public void setInitLocation(int[] location) {
        this.location = location;
        hasLocation = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if (progress <= 0 || progress > maxProgress || !hasLocation) {
            return;
        }
        drawFans(canvas);
        drawChips(canvas);
        canvas.restore();
    }

    private void drawFans(Canvas canvas) {
        for (int i = 0; i < fanResIds.length; i++) {
            // For example, the ring with delay 22 at progress 34 gives ratio 0.48, scale 1.24 and
            // alpha 0.5-0.45*0.48=0.284, so about 72 out of 255.
            float fanRatio = (progress - fanDelays[i]) / (float) 25;
            if (fanRatio >= 0 && fanRatio <= 1) {
                float scale = 1 + (1.5f - 1) * fanRatio;
                float width = fanBitmaps[i].getWidth() * scale;
                float height = fanBitmaps[i].getHeight() * scale;
                Rect rect = new Rect(0, 0, fanBitmaps[i].getWidth(), fanBitmaps[i].getHeight());
                // The scaled rectangle stays centred on the start point.
                RectF rectF = new RectF(location[0] - width / 2, location[1] - height / 2, (width / 2) + location[0], (height / 2) + location[1]);
                float alpha = 0.5f + (0.05f - 0.5f) * fanRatio;
                paint.setAlpha((int) (alpha * 255));
                canvas.drawBitmap(fanBitmaps[i], rect, rectF, paint);
            }
        }
    }

    private void drawChips(Canvas canvas) {
        for (int i = 0; i < chipResIds.length; i++) {
            float ratio;
            float duration = chipDurations[i];
            // Integer division happens before the float assignment. A 70-pixel-wide bitmap gives
            // leftX 10 and rightX 60.
            float leftX = chipBitmaps[i].getWidth() / 7;
            float rightX = chipBitmaps[i].getWidth() * 6 / 7;
            float topY = chipBitmaps[i].getHeight() / 7;
            float bottomY = chipBitmaps[i].getHeight() * 5 / 7;

            ratio = (progress - chipDelays[i]) / duration;
            if (ratio >= 0 && ratio <= 1) {
                int offset[];
                if (i < splitIndex) {
                    // The ratio is stretched to 0..100, truncated, then eased. Ratio 0.5 gives 50,
                    // which eases to 25.
                    offset = getArcOffset(easeIn((int) (maxProgress * ratio)), chipAngles[i]);
                } else {
                    offset = getSpiralOffset(easeIn((int) (maxProgress * ratio)), chipAngles[i]);
                }
                Rect src;
                RectF dst;
                // In the first half the top-left corner follows the path while the size grows from
                // leftX by topY to rightX by bottomY. With width 70 and ratio 0.25, the drawn
                // width is 10+50*0.5=35 and alpha is 100.
                if (ratio <= 0.5f) {
                    int bitmapWidth = chipBitmaps[i].getWidth();
                    int bitmapHeight = chipBitmaps[i].getHeight();
                    src = new Rect(0, 0, bitmapWidth, bitmapHeight);
                    float left = location[0] + offset[0];
                    float top = location[1] + offset[1];
                    float right = leftX + (rightX - leftX) * ratio * 2 + location[0] + offset[0];
                    float bottom = topY + (bottomY - topY) * ratio * 2 + location[1] + offset[1];
                    dst = new RectF(left, top, right, bottom);
                    paint.setAlpha((int) (200 * 2 * ratio));
                } else {
                    int bitmapWidth = chipBitmaps[i].getWidth();
                    int bitmapHeight = chipBitmaps[i].getHeight();
                    src = new Rect(0, 0, bitmapWidth, bitmapHeight);
                    float left = location[0] + offset[0];
                    float top = location[1] + offset[1];
                    float right = rightX + location[0] + offset[0];
                    float bottom = bottomY + location[1] + offset[1];
                    dst = new RectF(left, top, right, bottom);
                    if(ratio <= 0.8f) {
                        paint.setAlpha(200);
                    }
                    else
                        paint.setAlpha((int) (200 * (1 - ratio) / 0.2f));
                }
                canvas.drawBitmap(chipBitmaps[i], src, dst, paint);
            }
        }
    }

    /**
     * Quadratic integer easing that keeps 0..100 within 0..100; for example 30 becomes 9 and 100
     * stays 100.
     */
    private int easeIn(int x) {
        return x * x / maxProgress;
    }

    // Offset along a short dip, a sine rise and a falling parabola, rotated by angle degrees
    private int[] getArcOffset(int progress, int angle) {
        // Offset[0] runs from 0 to 416 as progress goes to 100. lineEnd works out to 34 and arcEnd
        // to 104. The dip reaches -62, the sine part climbs to 250 by x=104, and the parabola
        // brings y back to 0 at x=416. Progress 50 gives x=208 and y=250-27=223. A progress of 0
        // or less keeps the offset at the origin.
        int[] offset = new int[2];
        int[] xORy = new int[2];
        if (progress <= 0 || progress > maxProgress) {
            offset[0] = 0;
            offset[1] = 0;
        } else {
            offset[0] = 208 * 2 * progress / maxProgress;
            int lineEnd = (int) (208 * 2 / (1f + 2f + 8.912677f));
            int arcEnd = (int) (208 * 2 * (1f + 2f) / (2f + 1f + 8.912677f));
            if (offset[0] <= lineEnd) {
                offset[1] = (int) (-62 * Math.sin(offset[0] * Math.PI / lineEnd));
            } else if (offset[0] <= arcEnd) {
                offset[1] = (int) (250 * Math.sin((offset[0] - lineEnd) * Math.PI / 2 / (arcEnd - lineEnd)));
            } else {
                offset[1] = -(offset[0] - arcEnd) * (offset[0] - arcEnd) * 250 / ((208 * 2 - arcEnd) * (208 * 2 - arcEnd)) + 250;
            }
        }
        // Rotates the (x, y) pair by angle degrees with the standard rotation matrix, in canvas
        // coordinates.
        xORy[0] = (int) (offset[0] * Math.cos(angle * Math.PI / 180) - offset[1] * Math.sin(angle * Math.PI / 180));
        xORy[1] = (int) (offset[0] * Math.sin(angle * Math.PI / 180) + offset[1] * Math.cos(angle * Math.PI / 180));
        return xORy;
    }

    // Offset on a spiral around the start point, rotated by angle degrees
    private int[] getSpiralOffset(int progress, int angle) {
        // progressRatio falls from 1 to 0 as eased progress rises. The distance 500/radius
        // therefore grows from about 80 to about 530. Progress 50 gives t=π, radius about 2.28 and
        // distance about 219.
        float progressRatio = 1f - progress / (float) maxProgress;
        double initAngle = angle * Math.PI / 180d;
        float t = (float) (progressRatio * Math.PI * 2);
        double cosX = Math.cos(t + initAngle);
        double sinY = Math.sin(t + initAngle);
        float radius = (float) (progressRatio * (5.340707660905459 * progressRatio) + 0.9424777960769379);

        float pX;
        float pY;

        // t is zero only when eased progress reaches maxProgress; there both coordinates become
        // -10000.
        if (t * cosX == 0) {
            pX = -10000;
        } else {
            pX = (float) (500 / radius * Math.cos(t + initAngle));
        }
        if (t * sinY == 0) {
            pY = -10000;
        } else {
            pY = (float) (500 / radius * Math.sin(t + initAngle));
        }

        // The angle is applied twice: once inside the spiral phase and again by this rotation.
        int[] xORy = new int[2];
        xORy[0] = (int) (pX * Math.cos(angle * Math.PI / 180) - pY * Math.sin(angle * Math.PI / 180));
        xORy[1] = (int) (pX * Math.sin(angle * Math.PI / 180) + pY * Math.cos(angle * Math.PI / 180));
        return xORy;
    }

    private Bitmap[] loadBitmaps(int[] resIds) {
        Bitmap[] bitmaps = new Bitmap[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            // Decodes through the application's resources, so repeated ids are decoded again for
            // each entry.
            bitmaps[i] = BitmapFactory.decodeResource(MBApplication.getInstance().getResources(), resIds[i]);
        }
        return bitmaps;
    }

}
