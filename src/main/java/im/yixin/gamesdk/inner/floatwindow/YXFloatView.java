/*
 * A draggable floating button placed in an activity's view tree and positioned only by its
 * FrameLayout left and top margins. Touch handling moves it with the finger, treats a short, small
 * gesture as a click, and otherwise snaps it to the nearest screen edge, with a bounce animation
 * when possible. YXFloatWindowHelper holds the shared state: the saved position, whether a touch
 * is in progress and whether the button is idle. Each global layout pass re-runs sync, which
 * refreshes visibility, icons, position and the gift badge from that shared state.
 */
package im.yixin.gamesdk.inner.floatwindow;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import im.yixin.gamesdk.authorization.YXLoginManager;
import im.yixin.gamesdk.inner.support.db.YXPref;
import im.yixin.gamesdk.inner.support.widget.YXViewID;
import im.yixin.gamesdk.meta.GameAccount;
import im.yixin.gamesdk.util.YXResUtil;
import im.yixin.gamesdk.util.YXScreenUtil;
import im.yixin.sdk.util.SDKLogger;

/**
 * 可拖动的浮动窗口
 */
public class YXFloatView extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    //FloatView的id，让UI层获取这个unique的id，用ViewGroup的findViewById(id)方法来获取这个YXFloatView的实例。
    public static final int YX_FLOAT_VIEW_ID = YXFloatView.class.getCanonicalName().hashCode();
    @YXViewID("yx_game_sdk_float_view_bg")
    private ImageView mBgView;              //悬浮窗背景
    @YXViewID("yx_game_sdk_float_view_icon")
    private ImageView mIconView;            //悬浮窗中的图标
    @YXViewID("yx_game_sdk_gift_reminder")
    private View mGiftReminderView;         //礼包提示

    /**
     * The margins here are the only record of the view's position; every move writes leftMargin
     * and topMargin and then requests a layout.
     */
    private FrameLayout.LayoutParams mLayoutParams;
    private AnimationSet mEnterAnimation;
    private OnClickListener mOnClickListener;
    
    private View mHandleView;
    /**
     * Set only while sync applies a position loaded from the helper; while it is true, sync does
     * nothing.
     */
    private boolean mFixingPositionBySystem = false;

    private int mIconImageRes;              //当前悬浮窗图标资源
    private int mBgRes;                     //当前悬浮窗背景资源

    private float mTouchStartX;             //按下时手指在屏幕上的x坐标
    private float mTouchStartY;             //按下时手指在屏幕上的y坐标
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Margins captured at ACTION_DOWN; each move adds the total finger offset since the down to
     * these values rather than stepping from the previous move.
     */
    private int mLastX;
    private int mLastY;

    private String mActivityName;

    /**
     * Press time in milliseconds, compared with the 200 ms click limit on ACTION_UP.
     */
    private long downTime;
    /**
     * The running edge-snap animation, cancelled by a new press or a new snap so two animations
     * never drive the margins at once.
     */
    private ValueAnimator mAnimator;
    /**
     * Field initializers run after super(activity) and before the constructor body, so
     * initWindowSize can already use this.
     */
    private WindowManager mWindowManager = (WindowManager)getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

    public YXFloatView(Activity activity) {
        super(activity);
        mActivityName = activity.getLocalClassName();
        // Screen size and saved position are loaded before inflation; mHandleView is the inflated
        // layout whose width and height drive all clamping and snapping.
        initWindowSize();
        initParams();
    
        mHandleView = YXResUtil.inflateView(activity, "yx_game_sdk_layout_floatview", this);
        YXResUtil.inflateView(this, mHandleView);
        setId();
    }
    
    public void setId() {
        setId(YX_FLOAT_VIEW_ID);
    }
    
    /**
     * Uses Display.getRectSize from API 13 on and getWidth/getHeight below it; the size is
     * reloaded only on a configuration change.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void initWindowSize() {
        Display display = mWindowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Rect size = new Rect();
            display.getRectSize(size);
            mScreenWidth = size.width();
            mScreenHeight = size.height();
        } else {
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
        }
    }
    
    /**
     * Copies the helper's stored position, read as [x, y], into the margins, creating the
     * wrap-content params only on the first call.
     */
    private void initParams() {
        int[] position = YXFloatWindowHelper.get().getPosition();
        if (mLayoutParams == null) {
            mLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        mLayoutParams.leftMargin = position[0];
        mLayoutParams.topMargin = position[1];
    }
    
    /**
     * 设置点击事件
     * @param listener
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    // 添加到父布局
    public void attach(ViewGroup parent) {
        SDKLogger.i(YXFloatView.class, "bubble add to "+ mActivityName);
        parent.addView(this, mLayoutParams);
        // Registered after the view is added so each later layout pass calls sync; detach removes
        // it before removing the view.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    // 移除
    public void detach(ViewGroup parent) {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        parent.removeView(this);
    }
    
    /**
     * Skipped while the helper reports a touch in progress or a loaded position is being applied,
     * so shared state cannot pull the view away from the finger. The position is reloaded only
     * when the view is visible and the helper's position differs from the current margins.
     */
    public void sync() {
        if (!mFixingPositionBySystem && !YXFloatWindowHelper.get().isInTouch()) {
            updateVisibility();
            setRes();
            boolean isVisible = getVisibility() == View.VISIBLE;
            if (isVisible && isPositionChanged()) {
                initParams();
                mFixingPositionBySystem = true;
                updateViewPosition(mLayoutParams.leftMargin, mLayoutParams.topMargin);
                mFixingPositionBySystem = false;
            }
            if (isVisible) {
                updateGiftReminder();
            }
        }
    }
    
    @Override
    public void onGlobalLayout() {
        sync();
    }
    
    private boolean isPositionChanged() {
        return YXFloatWindowHelper.get().isPositionChanged(mLayoutParams.leftMargin, mLayoutParams.topMargin);
    }
    
    /**
     * Always returns true so this view receives the whole gesture, including the moves and the up.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // 按下控件
            case MotionEvent.ACTION_DOWN:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                // Marks a touch in progress in the helper, which pauses sync; setRes then
                // refreshes the icon from the helper's idle state.
                YXFloatWindowHelper.get().touch();
                setRes();
                downTime = System.currentTimeMillis();
                mTouchStartX = event.getRawX();
                mTouchStartY = event.getRawY();
                mLastX = mLayoutParams.leftMargin;
                mLastY = mLayoutParams.topMargin;
                break;
            // 移动手指
            case MotionEvent.ACTION_MOVE:
                int totalDeltaX = (int) (event.getRawX() - mTouchStartX);
                int totalDeltaY = (int) (event.getRawY() - mTouchStartY);
                // Example: the press was at margins (100, 400) and the finger has moved (+30, -20)
                // since then, so the view goes to (130, 380), clamped by updateViewPosition.
                updateViewPosition(mLastX + totalDeltaX, mLastY + totalDeltaY);
                break;
            // 抬起手指
            case MotionEvent.ACTION_UP:
                int upDeltaX = (int) (event.getRawX() - mTouchStartX);
                int upDeltaY = (int) (event.getRawY() - mTouchStartY);
                // Only right and bottom overflow are clamped here; fixPosition then picks the
                // final edge.
                int targetX = (mLastX + upDeltaX);
                if(mLastX + upDeltaX+mHandleView.getWidth() > mScreenWidth){ // 右边越界则重置为最右边位置
                    targetX = mScreenWidth-mHandleView.getWidth();
                }
                int targetY = (mLastY + upDeltaY);
                if(mLastY + upDeltaY+mHandleView.getHeight() > mScreenHeight){  // 下边越界则重置为最下边位置
                    targetY = mScreenHeight-mHandleView.getHeight();
                }
                // A distance under 50 px and a press under 200 ms counts as a click; a move of
                // (30, 40) has length exactly 50, so it snaps instead. A click saves the position
                // through idle before calling the listener.
                double length=Math.sqrt((double)upDeltaX*upDeltaX+(double)upDeltaY*upDeltaY);
                // 移动距离小且按下时间短视为点击
                if (length < 50.0&&
                        (System.currentTimeMillis() - downTime) < 200) {
                    idle();
                    mOnClickListener.onClick(this);
                } else {
                    fixPosition(targetX, targetY, true);
                }
                break;
            // 手势被系统取消：吸附到边缘并结束拖动
            case MotionEvent.ACTION_CANCEL:
                fixPositionBySystem();
                break;
            default:
                break;
        }
        return true;
    }
    
    /**
     * Snaps to the screen edge nearest the view's center and keeps the other coordinate. Example
     * on a 1080x1920 screen with a 100x100 handle and target (700, 300): the center (750, 350) is
     * right and top; the distance to the right edge is 330 and to the top is 350, so the X axis
     * wins and the view moves to (980, 300).
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void fixPosition(int targetX, int targetY, boolean withAnimation) {
        int offsetX = mHandleView.getWidth()/2;
        int offsetY = mHandleView.getHeight()/2;
        final int originX = targetX;
        targetX += offsetX;
        final int originY = targetY;
        targetY += offsetY;
        boolean isLeftSide = targetX < mScreenWidth /2;        //靠近左侧
        boolean isTopSide = targetY < mScreenHeight /2;        //靠近顶侧
        targetX = isLeftSide ? targetX : Math.abs(mScreenWidth -targetX);
        targetY = isTopSide ? targetY : Math.abs(mScreenHeight -targetY);
        final boolean isXAxis = targetX < targetY;
        // 根据当前悬浮窗所处屏幕位置判断应该移动到哪条边
        if (isXAxis) {
            targetY = originY;
            targetX = isLeftSide? 0 : mScreenWidth-mHandleView.getWidth();
        } else {
            targetX = originX;
            targetY = isTopSide? 0 : mScreenHeight-mHandleView.getHeight();
        }
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // When animating, only the snapped axis moves, with a bounce from its origin to the edge;
        // the other coordinate stays at its origin value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && withAnimation) {
            int startV = isXAxis ? originX : originY;
            int endV = isXAxis ? targetX : targetY;
            mAnimator = ValueAnimator.ofInt(startV, endV);
            mAnimator.setInterpolator(new BounceInterpolator());
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                    int value = (Integer) valueAnimator.getAnimatedValue();
                    int paramsX = isXAxis ? value : originX;
                    int paramsY = isXAxis ? originY : value;
                    updateViewPosition(paramsX, paramsY);
                }
            });
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animator) {
                    
                }
                
                @Override
                public void onAnimationEnd(final Animator animator) {
                    // The resting position is reported to the helper only once the animation ends.
                    idle();
                }
                
                @Override
                public void onAnimationCancel(final Animator animator) {
                    
                }
                
                @Override
                public void onAnimationRepeat(final Animator animator) {
                    
                }
            });
            mAnimator.start();
        } else {
            // Without animation, the jump and the idle report happen at once; this is the path
            // used for gesture cancel and configuration changes.
            updateViewPosition(targetX, targetY);
            idle();
        }
    }
    
    /**
     * Reports the current margins to the helper as the resting position.
     */
    private void idle() {
        YXFloatWindowHelper.get().idle(mLayoutParams.leftMargin, mLayoutParams.topMargin);
    }
    
    private void fixPositionBySystem() {
        fixPosition(mLayoutParams.leftMargin, mLayoutParams.topMargin, false);
    }
    
    /**
     * Clamps each axis to [0, screen size minus handle size] before storing; for example x = -15
     * becomes 0, and x = 1050 with width 1080 and handle width 100 becomes 980.
     */
    public void updateViewPosition(int x, int y) {
        if (x <= 0) {
            x = 0;
        } else if (x >= mScreenWidth - mHandleView.getWidth()) {
            x = mScreenWidth - mHandleView.getWidth();
        }
        if (y <= 0) {
            y = 0;
        } else if (y >= mScreenHeight - mHandleView.getHeight()) {
            y = mScreenHeight - mHandleView.getHeight();
        }
        mLayoutParams.leftMargin = x;
        mLayoutParams.topMargin = y;
        requestLayout();
    }
    
    /**
     * The badge is INVISIBLE rather than GONE, so it keeps its space in the layout either way.
     */
    public void updateGiftReminder() {
        mGiftReminderView.setVisibility(YXPref.isGiftNeedReminder() ? VISIBLE : INVISIBLE);
    }
    
    /**
     * The view is visible only when an account exists and the helper does not ask to hide it;
     * otherwise it is GONE. On any change a running enter animation is cancelled, and the enter
     * animation plays only on a change into VISIBLE.
     */
    private void updateVisibility() {
        GameAccount account = YXLoginManager.get().getAccount(null);
        int visibility = getVisibility();
        boolean isNeedVisible = (account != null) && !YXFloatWindowHelper.get().shouldHideOrNeverShow();
        int expect = isNeedVisible ? View.VISIBLE : View.GONE;
        if (visibility != expect) {
            setVisibility(expect);
            if (mEnterAnimation != null) {
                mEnterAnimation.cancel();
                mEnterAnimation = null;
            }
            if (visibility != View.VISIBLE && isNeedVisible) {
                enterAnimation();
                startAnimation(mEnterAnimation);
            }
        }
    }
    
    /**
     * Builds a 200 ms fade in from transparent plus a scale up from zero around the view's center,
     * both sharing one accelerate-decelerate interpolator.
     */
    private void enterAnimation() {
        mEnterAnimation = new AnimationSet(true);
        mEnterAnimation.setDuration(200);
        mEnterAnimation.setFillEnabled(true);
        AlphaAnimation alpha = new AlphaAnimation(0, 1.0f);
        mEnterAnimation.addAnimation(alpha);
        ScaleAnimation scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mEnterAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mEnterAnimation.addAnimation(scale);
    }
    
    /**
     * In the idle state the idle icon is shown with no background, because resource 0 clears it;
     * otherwise the normal icon is shown on the avatar background.
     */
    private void setRes() {
        boolean isIdle = YXFloatWindowHelper.get().isIdle();
        if (isIdle) {
            mIconImageRes = YXResUtil.getDrawableIdByName(getContext(), "yx_game_sdk_ic_float_idle");
            mBgRes = 0;
        } else {
            mIconImageRes = YXResUtil.getDrawableIdByName(getContext(), "yx_game_sdk_ic_float");
            mBgRes = YXResUtil.getDrawableIdByName(getContext(), "yx_game_sdk_avatar_bg");
        }
        mIconView.setImageResource(mIconImageRes);
        mBgView.setBackgroundResource(mBgRes);
    }
    
    /**
     * Keeps the position proportional across a screen size change: the ratios use the old size,
     * then the new size is loaded and applied. Example: leftMargin 540 on width 1080 gives 0.5,
     * which becomes 960 on a new width of 1920, after which the view snaps to an edge without
     * animation.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        YXScreenUtil.GetInfo(getContext());
        float rateLPX = mLayoutParams.leftMargin * 1.0f / mScreenWidth;
        float rateLPY = mLayoutParams.topMargin * 1.0f / mScreenHeight;
    
        initWindowSize();
        mLayoutParams.leftMargin = (int) (rateLPX * mScreenWidth);
        mLayoutParams.topMargin = (int) (rateLPY * mScreenHeight);
        
        fixPositionBySystem();
    }
    
}
