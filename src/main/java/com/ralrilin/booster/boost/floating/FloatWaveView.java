/*
 * Draws a floating memory gauge: a circle filled by two animated sine waves whose water level and
 * colour follow a percent value, with that number written over it. A Handler loop on message 100
 * shifts the wave phase about every 16 ms and redraws, while messages 0, 1 and 2 dim the view,
 * restart the loop and close the warning popup. startOvershoot, animatePercent and flipToLogo
 * drive the wave speed, the level and a logo-to-gauge flip through ValueAnimators. Layout values,
 * the paints for the percent text and the offscreen bitmaps are only built in onSizeChanged, so
 * setPercentValue and onDraw rely on a sized view.
 */
package com.ralrilin.booster.boost.floating;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.PopupWindow;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.config.ThresholdConfig;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.SystemUtils;

public class FloatWaveView extends View {

    /**
     * Peak blur radius of the glow that animatePercentWithShadow puts on the front wave.
     */
    private final static int SHADOW_RADIUS = DisplayUtils.dpToPx(5);

    private Bitmap logoBitmap;

    /**
     * True from the start to the end of the waveSpeedAnimator run; flipToLogo and the touch
     * handling check it to avoid restarting or to stop it.
     */
    public boolean isOvershooting  = false;

    public boolean isWarningShowing = false;

    private PopupWindow warningPopup;

    private Paint backWavePaint;

    private Paint frontWavePaint;
    private Paint maskPaint;

    private TextPaint percentTextPaint;

    private TextPaint percentSignPaint;

    private float margin;

    private int innerWidth;

    private int innerHeight;

    /**
     * Phase of both waves in radians; advanceWave lowers it by moveSpeed each frame, which makes
     * the waves travel.
     */
    private float wavePhase;

    private float moveSpeed;

    /**
     * Distance in pixels from the top of the inner area down to the wave midline; a larger percent
     * gives a smaller offset and a higher water line.
     */
    private float waterLevelOffset;

    private float waveAmplitude; // 波浪振幅

    private float waveFrequency; // 波浪频率

    private float normalWaveSpeed; // 波浪前进速度

    private int percentValue;

    private Path wavePath;

    private Canvas bitmapCanvas; // 大小等于视图大小的画布, 用于绘制波浪，背景圆，边线等

    private Rect textBounds;

    private ArgbEvaluator colorEvaluator;

    private Bitmap waveBitmap;

    private Rect drawRect;

    private Bitmap circleBitmap;

    private Bitmap outlineBitmap;

    private PorterDuffXfermode srcInMode;

    private PorterDuffXfermode dstInMode;

    /**
     * While true, onDraw paints only the logo bitmap instead of the gauge.
     */
    private boolean showingLogo;

    private ValueAnimator rippleAnimator;

    private ValueAnimator waveSpeedAnimator;

    private ValueAnimator pulseAnimator;

    /**
     * Seconds from the start of an overshoot run until message 0 dims the view; the run itself
     * lasts 4 s, so the default of 6 leaves a 2 s pause after it ends.
     */
    public int delaySeconds = 6;

    private View warningTextView;

    private View warningRootView;


    /**
     * Created on the thread that builds the view, so all message handling, including the popup
     * dismissal, runs there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 散开完成
                    // A queued message 1 means a new run is starting, so the dimming is skipped.
                    if (! messageHandler.hasMessages(1)) {
                        setAlpha(0.6f);
                        // 停止前进
                        if (normalWaveSpeed <= 0) {
                            // When the resting speed is zero or below, the phase loop is also
                            // halted, since moving the waves would change nothing.
                            messageHandler.removeMessages(100);
                        }
                    }
                    break;
                case 1:// 开始蓄能
                    // Clears every pending dim, restart and frame message first, so resumeIdle
                    // leaves exactly one frame loop running.
                    messageHandler.removeMessages(0);
                    messageHandler.removeMessages(1);
                    messageHandler.removeMessages(100);
                    resumeIdle();
                    break;
                case 2:
                    isWarningShowing = false;
                    if (warningPopup != null && warningPopup.isShowing()) {
                        warningTextView.clearAnimation();
                        warningRootView.clearAnimation();
                        warningPopup.dismiss();
                    }
                    break;
                case 100:
                    // 赋予生命
                    if (!messageHandler.hasMessages(100)) {
                        // Advances only when no other 100 is queued; extra sends from initPaints,
                        // onAttachedToWindow or resumeIdle then fold into a single loop instead of
                        // speeding up the animation.
                        advanceWave();
                    }
                    break;

            }
        }
    };

    private void advanceWave() {
        // Example: at speed percent 200, moveSpeed is 0.6, so the phase drops 0.6 rad per frame.
        wavePhase -= moveSpeed;
        postInvalidate(); // 刷新视图

        // The loop runs only while attached; onAttachedToWindow starts it again.
        if (getWindowToken() != null) {
            // 16 ms between frames gives about 60 redraws per second.
            messageHandler.sendEmptyMessageDelayed(100, 16);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        messageHandler.sendEmptyMessage(100);
    }

    @Override
    protected void onDetachedFromWindow() {
        messageHandler.removeMessages(100);
        super.onDetachedFromWindow();
    }

    public FloatWaveView(Context context) {
        super(context);
        initPaints();
    }

    public FloatWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FloatWaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        // Software rendering lets the shadow layer set on frontWavePaint show on the drawn paths
        // and circles, and keeps the PorterDuff compositing onto offscreen bitmaps.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        wavePath = new Path();
        colorEvaluator = new ArgbEvaluator();
        textBounds = new Rect();

        backWavePaint = new Paint();
        backWavePaint.setStyle(Style.FILL);
        backWavePaint.setAntiAlias(true);

        frontWavePaint = new Paint();
        frontWavePaint.setStyle(Style.FILL);
        frontWavePaint.setAntiAlias(true);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Style.FILL);
        maskPaint.setColor(Color.WHITE);

        bitmapCanvas = new Canvas();

        dstInMode = new PorterDuffXfermode(Mode.DST_IN);
        srcInMode = new PorterDuffXfermode(Mode.SRC_IN);

        // Starts the frame loop even before the view is attached.
        messageHandler.sendEmptyMessage(100);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showingLogo) {
            canvas.drawBitmap(logoBitmap, null, drawRect, maskPaint);
        } else {
            // Layer 1: both waves on a transparent bitmap, the translucent back wave first so the
            // front wave covers it.
            waveBitmap.eraseColor(0);
            bitmapCanvas.setBitmap(waveBitmap);
            bitmapCanvas.drawPath(buildWavePath(2), backWavePaint);
            bitmapCanvas.drawPath(buildWavePath(1), frontWavePaint);

            // Layer 2: a white disc, then SRC_IN keeps the wave pixels only where the disc is, so
            // the water is clipped to a circle.
            circleBitmap.eraseColor(0);
            bitmapCanvas.setBitmap(circleBitmap);
            bitmapCanvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - margin, maskPaint);
            maskPaint.setXfermode(srcInMode);
            bitmapCanvas.drawBitmap(waveBitmap, 0, 0, maskPaint);
            maskPaint.setXfermode(null);

            // Layer 3: a disc one pixel smaller in the wave colour, then DST_IN keeps it only
            // where the wave bitmap has alpha.
            outlineBitmap.eraseColor(0);
            bitmapCanvas.setBitmap(outlineBitmap);
            bitmapCanvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - margin - 1, frontWavePaint);
            maskPaint.setXfermode(dstInMode);
            bitmapCanvas.drawBitmap(waveBitmap, 0, 0, maskPaint);
            maskPaint.setXfermode(null);

            canvas.drawBitmap(outlineBitmap, 0, 0, null);
            canvas.drawBitmap(circleBitmap, 0, 0, null);
            // The number is centre-aligned a quarter of the reference width left of centre and the
            // left-aligned sign starts a quarter right of it, so the two sit side by side; text
            // sizes and baselines all scale with the width.
            canvas.drawText(String.valueOf(percentValue), getWidth() / 2 - textBounds.width() / 4, getWidth() / 1.5f, percentTextPaint);
            canvas.drawText("%", getWidth() / 2 + textBounds.width() / 4, getWidth() / 1.7f, percentSignPaint);
        }
    }

    private void initLayout() {
        // Example: a 150 px wide view gives margin 10 and inner size 130 × 130 if it is square.
        margin = getWidth()  / 15;
        innerWidth = (int) (getWidth() - margin * 2);
        innerHeight = (int) (getHeight() - margin * 2);

        drawRect = new Rect(0, 0, getWidth(), getHeight());

        // With a 130 px inner area this gives amplitude 12.35 px and a frequency of 0.9π/130 rad
        // per pixel, so one wave spans a little over two view widths.
        setWaveHeightByPercent(19);
        setWavePeriodByPercent(9);
        wavePhase = innerWidth;
        moveSpeed = 0;

        percentTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        percentTextPaint.setTextSize(getWidth() / 2.44f);
        percentTextPaint.setTextAlign(Align.CENTER);
        percentTextPaint.setColor(Color.WHITE);
        // Width of "88" is the reference for placing the number and the percent sign.
        percentTextPaint.getTextBounds("88", 0, "88".length(), textBounds);

        percentSignPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        percentSignPaint.setTextSize(getWidth() / 3.7f);
        percentSignPaint.setColor(Color.WHITE);

        // The last saved percent is used only when the scanner cannot provide a value and a
        // positive one was stored.
        if (!MemoryScanner.getInstance().isAvailable() && FloatBallPrefs.getLastMemPercent() > 0) {
            setPercentValue(FloatBallPrefs.getLastMemPercent());
        } else {
            setPercentValue((int)MemoryScanner.getInstance().refreshFreeMemory());
        }

        // All three bitmaps are width by width, so the gauge is drawn into a square based on the
        // view's width.
        waveBitmap = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
        circleBitmap = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
        outlineBitmap = Bitmap.createBitmap(getWidth(), getWidth(), Bitmap.Config.ARGB_8888);
    }

    private Path buildWavePath(int index) {
        // The path starts at the bottom-left corner and ends at the bottom-right, so closing it
        // fills everything below the wave line.
        wavePath.reset();
        wavePath.moveTo(0, getHeight());

        switch (index) {
            case 1:
                for (float x = 0; x <= getWidth(); x += 5) {
                    // Samples every 5 px; y grows downward, so the surface sits waterLevelOffset +
                    // margin below the top and swings by waveAmplitude around it.
                    float y = (float) (waveAmplitude * Math.sin(waveFrequency * x + wavePhase) + waterLevelOffset + margin);
                    wavePath.lineTo(x, y);
                }
                break;
            case 2:
                for (float x = 0; x <= getWidth(); x += 5) {
                    // Cosine with phase × 1.7 makes the back wave out of step with the front one
                    // and drift at a different rate.
                    float y = (float) (waveAmplitude * Math.cos(waveFrequency * x + wavePhase * 1.7f) + waterLevelOffset + + margin);
                    wavePath.lineTo(x, y);
                }
                break;
        }

        wavePath.lineTo(getWidth(), getHeight());
        wavePath.close();

        return wavePath;
    }

    private void setMoveSpeedByPercent(int percent) {
        // Example: percent 200 gives 0.6 rad per frame, and a negative percent makes the waves run
        // the other way.
        moveSpeed = percent * 0.003f;
    }

    private void setWavePeriodByPercent(int percent) {
        waveFrequency = (percent * (float) (0.1f * Math.PI / innerWidth));
    }

    private void setWaveHeightByPercent(int percent) {
        waveAmplitude = innerHeight * percent * 0.005f;
    }

    /**
     * 设置百分比数值
     */
    public void setPercentValue(int percentValue) {
        this.percentValue = percentValue;
        // Example: percent 70 with innerHeight 130 gives an offset of 39 px, so the water fills 70
        // % of the inner height.
        this.waterLevelOffset = (100 - percentValue) * 0.01f * innerHeight;

        float vRate = waterLevelOffset / innerHeight;
        // Below the half-way line the colour heads toward red, above it toward green.
        int vColor = vRate <= 0.5f ? Color.RED : Color.GREEN;
        // The fraction is the distance from mid-height over half the height: percent 50 is pure
        // yellow, 100 pure red, 0 pure green, and 70 or 30 are 40 % of the way from yellow.
        int vValue = (int) colorEvaluator.evaluate(Math.abs(innerHeight*0.5f - waterLevelOffset)/(innerHeight*0.5f), Color.YELLOW, vColor);

        frontWavePaint.setColor(vValue);
        backWavePaint.setColor(vValue);
        // The back wave reuses the colour at partial alpha so it reads as a paler layer behind the
        // front wave.
        backWavePaint.setAlpha(130);

        postInvalidate();
    }

    public int getCurrentDisplayedMemPercent() {
        return percentValue;
    }

    public void resumeIdle() {
        setAlpha(1.0f);
        messageHandler.sendEmptyMessage(100);
    }

    public void animatePercent(float oldValue, float newValue) {
        animatePercentWithShadow(oldValue, newValue, true);
    }

    private void animatePercentWithShadow(float oldValue, float newValue, boolean withShadow) {
        // Wakes the view and restarts the frame loop so the level change is visible.
        resumeIdle();
        ValueAnimator animator = ValueAnimator.ofFloat(oldValue, newValue);
        animator.setDuration(3000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float vValue = Float.valueOf(animation.getAnimatedValue().toString());
                setPercentValue((int) (float) vValue);
            }
        });
        animator.start();

        // Wave speed rises from 20 to 200 and settles at normalWaveSpeed over the same 3 s, so the
        // water churns while the level moves.
        ValueAnimator animator2 = ValueAnimator.ofFloat(20.0f, 200.0f, normalWaveSpeed);
        animator2.setDuration(3000);
        animator2.setInterpolator(new AccelerateDecelerateInterpolator());
        animator2.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float vValue = Float.valueOf(animation.getAnimatedValue().toString());
                setMoveSpeedByPercent((int) (float) vValue);
            }
        });
        animator2.start();

        if (withShadow) {
            // Glow radius rises to SHADOW_RADIUS and falls back to zero over the same 3 s.
            ValueAnimator animator4 = ValueAnimator.ofFloat(0.0f, SHADOW_RADIUS, 0.0f);
            animator4.setDuration(3000);
            animator4.setInterpolator(new AccelerateDecelerateInterpolator());
            animator4.addUpdateListener(new AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float v = Float.valueOf(animation.getAnimatedValue().toString());
                    frontWavePaint.setShadowLayer(v.floatValue(), 0, 0, Color.WHITE);
                }
            });
            animator4.start();
        }
    }

    public void showWarningPopup() {
        View v;
        int[] location = new int[2];
        int screenWidth = SystemUtils.getDisplayMetrics().widthPixels;
        getLocationOnScreen(location);

        // The popup layout faces toward the screen centre: the left variant when the view is on
        // the left half.
        if (location[0]  < screenWidth / 2) {
            v = View.inflate(getContext(), R.layout.float_popup_warning_left, null);
        } else {
            v = View.inflate(getContext(), R.layout.float_popup_warning_right, null);
        }

        LayoutParams layoutParams =
                new LayoutParams(0, 0);
        v.setLayoutParams(layoutParams);
        // Measuring with unspecified constraints lets the popup size itself to its content.
        v.measure(0, 0);
        warningPopup = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        warningPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        warningPopup.setOutsideTouchable(false);
        warningTextView = v.findViewById(R.id.tv_warning);
        warningRootView = v.findViewById(R.id.root_view_warning);
        if (location[0] < screenWidth / 2) {
            warningTextView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_right_bigger));
        } else {
            warningTextView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_left_bigger));
        }
        warningRootView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.warning_fadeout));
        isWarningShowing = true;
        warningPopup.showAtLocation(FloatWaveView.this, Gravity.NO_GRAVITY, 0, 0);

        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FloatWindowManager.getInstance().refreshFloats();
            }
        });
        // Message 2 closes the popup after 4.5 s unless dismissWarning sends it earlier.
        messageHandler.sendEmptyMessageDelayed(2, 1500 * 3);
    }

    public void startOvershoot() {
        if (!isOvershooting) {
            if (waveSpeedAnimator == null) {
                // The animator is built once and reused; setNormalWaveSpeed drops it so the next
                // run ends at the new resting speed.
                waveSpeedAnimator = ValueAnimator.ofInt(50, 0, -50, (int) normalWaveSpeed);
                waveSpeedAnimator.setInterpolator(new OvershootInterpolator());
                waveSpeedAnimator.setDuration(4000);
                waveSpeedAnimator.addUpdateListener(new AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int percent = Integer.valueOf(animation.getAnimatedValue().toString());
                        setMoveSpeedByPercent(percent);
                    }
                });
                waveSpeedAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Message 1 clears pending dim or stop messages and restarts the frame
                        // loop as the run begins.
                        messageHandler.sendEmptyMessage(1);
                        isOvershooting = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // With the default delaySeconds of 6 this schedules dimming 2 s after the
                        // 4 s run ends.
                        messageHandler.sendEmptyMessageDelayed(0, 1000 * delaySeconds - 4000);
                        isOvershooting = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
            waveSpeedAnimator.start();
        }
    }

    public void flipToLogo() {
        // The logo is decoded once and kept for later flips.
        showingLogo = true;
        if (logoBitmap == null) {
            logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.float_logo);
        }
        final ViewGroup parent = (ViewGroup) getParent();
        // Rotates the parent from 180 to 360 degrees about its Y axis, so it starts showing its
        // back face and ends face-on.
        ValueAnimator flipLogoAnimator = ValueAnimator.ofInt(180, 360);
        flipLogoAnimator.setDuration(500);
        flipLogoAnimator.addUpdateListener(new AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Past 270 degrees the parent is edge-on, so the switch from logo to gauge is
                // hidden.
                if ((int) animation.getAnimatedValue() > 270) {
                    if (showingLogo) {
                        showingLogo = false;
                    }
                }
                parent.setRotationY((int) animation.getAnimatedValue());
                // Near the end of the flip the wave speed run starts, once.
                if ((int) animation.getAnimatedValue() > 333) {
                    if (!isOvershooting) {
                        startOvershoot();
                    }
                }
            }
        });
        flipLogoAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // A positive boost start value means a boost was started; the flip then animates
                // the drop in percent and clears the value so this runs once.
                float oldValue = FloatBallPrefs.getBoostStartPercent();
                if (oldValue > 0) {
                    if (isOvershooting) {
                        stopWave();
                    }

                    float newValue = MemoryScanner.getInstance().refreshFreeMemory();
                    float delta = oldValue - newValue;
                    // A drop smaller than maxThreshold percent of the start value is shown as
                    // exactly that share; e.g. with maxThreshold 10 and start 80, a reading of 76
                    // animates to 72, while a reading of 60 animates to 60.
                    if (delta < ThresholdConfig.maxThreshold * oldValue / 100) {
                        animatePercent(oldValue, (100 - ThresholdConfig.maxThreshold) * oldValue / 100);
                    } else {
                        animatePercent(oldValue, oldValue - delta);
                    }
                    FloatBallPrefs.setBoostStartPercent(0);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        flipLogoAnimator.start();
    }

    public void stopWave() {
        // Speed zero freezes the phase before the animator is stopped.
        setMoveSpeedByPercent(0);
        if (waveSpeedAnimator != null) {
            waveSpeedAnimator.cancel();
            waveSpeedAnimator.end();
        }
        // Removing the queued frame ends the loop until a message 1, resumeIdle or a reattach
        // starts it again.
        messageHandler.removeMessages(100);
    }

    public boolean isFullyVisible() {
        Rect rect = new Rect();
        getHitRect(rect);
        // getLocalVisibleRect replaces the hit rect with the visible part, so this is true only
        // when the whole height is on screen.
        return getLocalVisibleRect(rect) && rect.height() >= getHeight();
    }

    public void setNormalWaveSpeed(float normalWaveSpeed) {
        // Cancelling and nulling the cached animators makes later runs use the new speed.
        this.normalWaveSpeed = normalWaveSpeed;
        try {
            if (waveSpeedAnimator != null) {
                waveSpeedAnimator.cancel();
                waveSpeedAnimator.end();
                waveSpeedAnimator = null;
            }
            if (rippleAnimator != null) {
                rippleAnimator.cancel();
                rippleAnimator.end();
                rippleAnimator = null;
            }
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
                pulseAnimator.end();
                pulseAnimator = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissWarning() {
        // Goes through the handler so the popup is closed on the handler's thread and
        // isWarningShowing is reset there.
        messageHandler.sendEmptyMessage(2);
    }
}
