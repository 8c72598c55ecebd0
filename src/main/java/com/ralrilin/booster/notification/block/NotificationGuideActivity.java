/*
 * Plays a step-by-step animated demo of notification blocking and then offers an activate button.
 * The animated views hand off through listeners. After a 200 ms delay the icon row and the
 * notification group start. 300 ms after the group finishes, the shield animates. When the shield
 * ends, the header is revealed and the group shrinks into it. When the header ends, the group runs
 * its final animation and the icons run theirs 200 ms later. When the group's final animation
 * ends, the activate panel slides in while the phone frame rises and shrinks. onCreate attaches
 * the listeners before the first animation starts.
 */
package com.ralrilin.booster.notification.block;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.common.BaseActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.notification.block.animation.AnimatedHorizontalIcons;
import com.ralrilin.booster.notification.block.animation.AnimatedNotificationGroup;
import com.ralrilin.booster.notification.block.animation.AnimatedNotificationHeader;
import com.ralrilin.booster.notification.block.animation.AnimatedShield;

public class NotificationGuideActivity extends BaseActivity {

    private LinearLayout activeNowLayout;
    private AnimatedHorizontalIcons horizontalIcons;

    /**
     * Created with the activity on the main thread, so its delayed runnables update views on the
     * UI thread.
     */
    private Handler handler = new Handler();
    private ImageView phoneBackground;
    private LinearLayout notificationContainer;
    private AnimatedShield shield;
    private AnimatedNotificationGroup notificationGroup;
    private AnimatedNotificationHeader notificationHeader;
    private View rootView;
    private View phoneFrame;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_guide);
        // The views must be found before adjustLayout and the listener setup use them, and the
        // listeners must exist before startAnimations starts the chain.
        initViews();
        adjustLayout();
        setupAnimationListeners();
        startAnimations();
    }

    @Override
    public void onBackPressed() {
        NotificationGuideActivity.this.finish();
        NotificationGuideActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    private void startAnimations(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The start event is logged when the chain begins, not when the screen opens.
                Analytics.logEvent("Noti_Guide_Start");
                com.ralrilin.booster.utils.Analytics.logEvent("Notify_Guide", "Start");

                horizontalIcons.startAnimation();
                notificationGroup.startAnimation();
            }
        }, 200);
    }

    private void setupAnimationListeners(){

        notificationHeader.setOnHeaderAnimationFinishListener(new AnimatedNotificationHeader.HeaderAnimationFinishListener() {
            @Override
            public void onAnimationFinished() {
                // Final steps are staggered, with the group starting first and the icons 200 ms
                // later.
                notificationGroup.startFinalAnimation();
                horizontalIcons.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        horizontalIcons.startFinalAnimation();
                    }
                }, 200);
            }

            @Override
            public void onAnimationCanceled() {

            }
        });

        notificationGroup.setOnAnimationFinishListener(new AnimatedNotificationGroup.GroupAnimationFinishListener() {
            @Override
            public void onAnimationFinished() {
                // Adds a 300 ms pause between the end of the group animation and the start of the
                // shield.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        shield.startAnimation();
                    }
                }, 300);
            }

            @Override
            public void onFinalAnimationFinished() {
                // Last step of the chain; it slides in the activate panel.
                animateActiveNowLayout();
            }
        });

        shield.setOnAnimationFinishListener(new AnimatedShield.ShieldAnimationFinishListener() {
            @Override
            public void onAnimationFinished() {
                //show header
                notificationHeader.setVisibility(View.VISIBLE);
                notificationGroup.startShrinkAnimation(notificationHeader);

            }
        });

    }

    private void initViews(){

        notificationContainer = (LinearLayout)findViewById(R.id.animated_notification_container);
        phoneBackground = (ImageView)findViewById(R.id.animated_notification_phone_background);

        horizontalIcons = (AnimatedHorizontalIcons)findViewById(R.id.horizontal_icons);
        shield = (AnimatedShield)findViewById(R.id.animated_shield);
        notificationGroup = (AnimatedNotificationGroup)findViewById(R.id.expand_notification_group);
        notificationHeader = (AnimatedNotificationHeader)findViewById(R.id.shrink_drawer_notification_header);

        activeNowLayout = (LinearLayout)findViewById(R.id.active_now_layout);
        rootView = findViewById(R.id.animated_notification_root);
        phoneFrame = findViewById(R.id.animated_notification_phone_frame);
        findViewById(R.id.notification_activate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("Noti_Guide_Activate_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Notify_Guide", "Activate_Clicked");

                // With listener access already granted, the button turns on the toolbar and
                // monitoring and opens the block page, leaving this guide open. Without it, the
                // button sends the user to the system listener settings with a floating tip,
                // schedules an access check and closes the guide.
                if(NotificationUtils.isNotificationListenerEnabled()) {
                    NotificationBlockPrefs.setToolbarEnabled(true);
                    BlockedNotificationManager.getInstance().startMonitoring(true);
                    NotificationUtils.openNotificationBlockPage(NotificationGuideActivity.this);
                }
                else {
                    NotificationUtils.openNotificationListenerSettings();
                    FloatWindowManager.getInstance().showAccessibilityTip(2);
                    BlockedNotificationManager.getInstance().scheduleAuthCheck();
                    finish();
                }

            }
        });

    }

    private void adjustLayout(){
        // The sizing depends on the phone background's measured size, so it waits for a layout
        // pass. The listener removes itself after the first run, so sizing happens only once.
        phoneBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int bgWidth = phoneBackground.getWidth();
                int bgHeight = phoneBackground.getHeight();

                // Example: a 500 by 1000 background gives a 470 by 750 container placed at x 12.5,
                // y 100, and a 150 by 300 shield.
                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams((int)(bgWidth*0.94f), (int)(bgHeight*0.75f));
                notificationContainer.setX(bgWidth*0.025f);
                notificationContainer.setY(bgHeight*0.1f);
                notificationContainer.setLayoutParams(containerParams);

                RelativeLayout.LayoutParams shieldParams = (RelativeLayout.LayoutParams)shield.getLayoutParams();
                shieldParams.width = (int)(bgWidth*0.3f);
                shieldParams.height = (int)(bgHeight*0.3f);
                shield.setLayoutParams(shieldParams);

                // removeOnGlobalLayoutListener exists only from API 16; older releases only have
                // removeGlobalOnLayoutListener.
                if(Build.VERSION.SDK_INT >= 16) {
                    phoneBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else{
                    phoneBackground.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });
    }


    private void animateActiveNowLayout(){

        // Example: with a root 1920 high and a panel 300 high, the panel starts at y 1920, just
        // below the root, ends at 1620, and fades from alpha 0.3 to 1.
        int viewHeight = rootView.getHeight();
        int targetPositionY = viewHeight - activeNowLayout.getHeight();

        // Moved below the root before onAnimationStart makes it visible, so it first appears
        // off-screen.
        activeNowLayout.setY(viewHeight);
        PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofFloat("y", viewHeight, targetPositionY);
        PropertyValuesHolder propertyValuesHolder2 = PropertyValuesHolder.ofFloat("alpha", 0.3f, 1f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(activeNowLayout, propertyValuesHolder, propertyValuesHolder2);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                activeNowLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end event is logged once the panel has fully slid in.
                Analytics.logEvent("Noti_Guide_End");
                com.ralrilin.booster.utils.Analytics.logEvent("Notify_Guide", "End");

            }

        });

        // The dimension is truncated to whole pixels, and the frame moves up by that amount while
        // scaling to 95 percent.
        int moveScale = (int)getResources().getDimension(R.dimen.animated_notification_frame_move_up);
        PropertyValuesHolder propertyValuesHolder1 = PropertyValuesHolder.ofFloat("translationY", 0,  -moveScale );
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f,0.95f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f,0.95f);

        ObjectAnimator frameAnimtor = ObjectAnimator.ofPropertyValuesHolder(phoneFrame, propertyValuesHolder1, scaleX, scaleY);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimator, frameAnimtor);
        // The duration set on the AnimatorSet applies to both animators, so the panel slide and
        // the frame move finish together.
        animatorSet.setDuration(300);
        animatorSet.start();
    }


}
