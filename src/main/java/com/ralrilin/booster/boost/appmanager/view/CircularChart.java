package com.ralrilin.booster.boost.appmanager.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralrilin.booster.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 弧度条
 */
public class CircularChart extends View {

    /**
     * These bound the range that toDegrees maps onto a full circle. Every constructor sets them to
     * 0 and 100 before init runs.
     */
    private float minValue, maxValue;

    private int valueColor, backColor;

    private float strokeSize;

    private RectF bounds;

    private Paint valuePaint, progressPaint;

    private List<ChartSegment> segments;

    public CircularChart(Context context) {
        super(context);
        minValue = 0;
        maxValue = 100;
        init(null);
    }

    public CircularChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        minValue = 0;
        maxValue = 100;
        init(attrs);
    }

    public CircularChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        minValue = 0;
        maxValue = 100;
        init(attrs);
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Creates a list of fixed segments
     *
     * @param segments 需要绘制的片段
     */

    public void setFixedValues(Collection<ChartSegment> segments) {

        // Each call replaces all earlier segments. The passed segments get their paint and angles
        // set and are stored as they are.
        this.segments.clear();

        // Android measures angles clockwise from 3 o'clock, so -90 starts the first arc at 12
        // o'clock.
        float currentAngle = -90;

        for (ChartSegment segment : segments) {

            // With the range 0..100, values 25 and 50 give sweeps of 90 and 180. The second arc
            // then runs from 0 to 180, and if the values sum past the range, later arcs overlap
            // earlier ones.
            float segmentAngle = toDegrees(segment.getValue());

            segment.setPaint(createColoredPaint(segment.getColor()));

            segment.setStartAngle(currentAngle);

            segment.setSweepAngle(segmentAngle);

            this.segments.add(segment);

            // Each segment starts where the previous one ended.
            currentAngle += segmentAngle;
        }
        invalidate();
    }

    /**
     * Creates a single chart segment for the given value
     *
     * @param value 设置初始值
     */
    public void setValue(float value) {

        // Replaces all segments with one arc in valueColor that starts at 12 o'clock.
        this.segments.clear();

        ChartSegment segment = new ChartSegment(value, valueColor);

        segment.setPaint(createPaint());

        segment.setStartAngle(-90);
        segment.setSweepAngle(toDegrees(value));

        this.segments.add(segment);
        invalidate();
    }

    /**
     * Convenience method to create a paint based on the instance variables of
     * this class.
     *
     * @return Paint Paint object
     */
    private Paint createPaint() {
        // No color is set here; ChartSegment.setPaint applies the segment's color.
        Paint paint = getPaint();
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(strokeSize);
        paint.setStrokeCap(Cap.ROUND);
        return paint;
    }

    /**
     * Convenience method to create a paint with that looks like the valuePaint
     * or the progressPaint (but of different color)
     *
     * @return Paint Paint object
     */
    private Paint createColoredPaint(int color) {
        Paint coloredPaint = getPaint();
        coloredPaint.setStyle(Style.STROKE);
        coloredPaint.setStrokeWidth(strokeSize);
        coloredPaint.setStrokeCap(Cap.ROUND);
        coloredPaint.setColor(color);
        return coloredPaint;
    }

    private void init(AttributeSet attrs) {

        // Creates the ArrayList for the segments
        segments = new ArrayList<>();

        // Sets a background if it's not set by the application
        setDefaultBackground();

        // Initializes the colors and sizes from the attributes or the
        // resource defaults
        readAttributes(attrs);

        // Initializes the Paint objects with the assigned colors and sizes
        initPaints();

    }

    /**
     * sets the background of the chart view to the default background color
     * if it's not set by the application
     */
    private void setDefaultBackground() {
        // This applies only when the app has not set a background, and never in the layout editor.
        if (!isInEditMode() && getBackground() == null) {
            Resources res = getContext().getResources();
            setBackgroundColor(res.getColor(R.color.default_back_color));
        }
    }

    /**
     * Updates the bounds of the chart, inset by half the stroke size.
     */
    private void updateBounds() {
        float halfStroke = strokeSize / 2;
        float width = getWidth();
        float height = getHeight();
        // The inset keeps the whole stroke inside the view. A 10px stroke on a 200px view gives
        // bounds from 5 to 195, so the radius is 95.
        bounds = new RectF(halfStroke, halfStroke, width - halfStroke,
                height - halfStroke);
    }

    /**
     * Reads the attributes for the color and progress of the chart from the
     * attributes of the XML file or from the default resources if no attributes
     * are present.
     *
     * @param attrs 属性
     */
    private void readAttributes(AttributeSet attrs) {

        Resources res = getContext().getResources();

        // Default color values
        valueColor = res.getColor(R.color.default_chart_value_color);
        backColor = res.getColor(R.color.circle_blue_dark);

        // Default size values
        strokeSize = res.getDimension(R.dimen.default_stroke_size);

        // Resource defaults are read first, so any attribute that is absent keeps its default.
        // Indices 0 to 2 are positions in R.styleable.CircularChart, so reordering that
        // declaration changes what each read gets.
        if (attrs != null) {

            // transfer possible attributes
            TypedArray typedArray = getContext().getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.CircularChart, 0,
                            0);

            // Some values have to be read as dimensions and transferred into
            // pixels as float (size) while others can be read as color
            // directly (colors
            // are represented as ints)
            strokeSize = typedArray.getDimensionPixelSize(
                    0, (int) strokeSize);

            valueColor = typedArray.getColor(
                    1, valueColor);

            backColor = typedArray.getColor(
                    2, backColor);

            // The typed array must not be read after recycle.
            typedArray.recycle();
        }

    }

    /**
     * Creates the paint objects for the background circle and the value arc
     * based on the attributes of this object. Both are drawn as strokes.
     */
    private void initPaints() {

        // Paint for the background circle
        progressPaint = getPaint();
        // The background is a closed circle, so unlike the value paint it has no round cap.
        progressPaint.setColor(backColor);
        progressPaint.setStyle(Style.STROKE);
        progressPaint.setStrokeWidth(strokeSize);

        // Paint for the value arc
        valuePaint = getPaint();
        valuePaint.setColor(valueColor);
        valuePaint.setStyle(Style.STROKE);
        valuePaint.setStrokeCap(Cap.ROUND);
        valuePaint.setStrokeWidth(strokeSize);

    }

    /**
     * If the view is not in edit mode, it will return a Paint with Antialias,
     * otherwise a normal Paint object.
     *
     * @return Paint object depending on edit mode
     */
    private Paint getPaint() {
        Paint paint;
        // Anti-aliasing is used only outside the layout editor.
        if (!isInEditMode()) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        } else {
            paint = new Paint();
        }

        return paint;
    }

    /**
     * Radius of this view based on the sizes of the bounds.
     *
     * @return float Radius of the view
     */
    private float getViewRadius() {
        // Returns 0 until the first size change has created the bounds.
        if (bounds != null) {
            // Only the width is used; onMeasure makes the view square, so width and height agree.
            return bounds.width() / 2f;
        }
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bounds are computed only here, and drawing depends on them.
        updateBounds();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Work out which is larger: height or width.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // A measured size of 200x120 becomes 200x200.
        int max = Math.max(width, height);

        // Set the view size to be square - the largest of the two
        setMeasuredDimension(max, max);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBackgroundCircle(canvas);
        drawSegments(canvas);
    }

    /**
     * Draws the background circle
     *
     * @param canvas 画布
     */
    private void drawBackgroundCircle(Canvas canvas) {
        // A circle that works as a background

        Path path = new Path();
        float radius = getViewRadius();
        path.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CCW);

        canvas.drawPath(path, progressPaint);
    }

    private void drawSegments(Canvas canvas) {
        if (!isInEditMode()) {
            // Segments are drawn in reverse, so the first segment ends up on top where round caps
            // overlap.
            for (int i = this.segments.size() - 1; i >= 0; i--) {
                ChartSegment segment = this.segments.get(i);
                drawSegment(canvas, segment);
            }
        } else {
            for (ChartSegment segment : this.segments) {
                drawSegment(canvas, segment);
            }
        }
    }

    private void drawSegment(Canvas canvas, ChartSegment segment) {

        Path path = new Path();

        path.addArc(bounds, segment.getStartAngle(), segment.getSweepAngle());

        // Style, cap, width and color are reapplied on every draw, so any paint set through
        // setPaint draws with this view's stroke.
        Paint paint = segment.getPaint();
        paint.setStyle(Style.STROKE);
        paint.setStrokeCap(Cap.ROUND);
        paint.setStrokeWidth(strokeSize);
        paint.setColor(segment.getColor());

        canvas.drawPath(path, paint);
    }

    /**
     * Converts the given value into a degree between 0 and 360.
     *
     * @param value 参数
     * @return float
     */
    private float toDegrees(float value) {
        // With the default range 0..100, a value of 25 gives (360 / 100) * 25 = 90 degrees. The
        // value is not offset by minValue.
        float range = Math.max(minValue, maxValue) - Math.min(minValue, maxValue);
        return (360f / range) * value;
    }

    /**
     * A segment describing a chart segment to be displayed. The chart max be
     * split into two ore more segments.
     */
    public static class ChartSegment {

        private final float value;

        private final int color;

        private float startAngle, sweepAngle;

        private Paint paint;

        float getValue() {
            return value;
        }

        int getColor() {
            return color;
        }

        /**
         * The segment's own color overwrites whatever color the paint had.
         */
        void setPaint(Paint paint) {
            this.paint = paint;
            this.paint.setColor(color);
        }

        void setStartAngle(float angle) {
            startAngle = angle;
        }

        void setSweepAngle(float angle) {
            sweepAngle = angle;
        }

        float getStartAngle() {
            return startAngle;
        }

        float getSweepAngle() {
            return sweepAngle;
        }

        Paint getPaint() {
            return paint;
        }

        public ChartSegment(float value, int color) {
            super();
            this.value = value;
            this.color = color;
        }

    }
}
