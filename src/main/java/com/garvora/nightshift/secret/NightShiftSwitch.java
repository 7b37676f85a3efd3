/*
 * A compact on/off switch built from a rounded track view with a SeekBar stacked on top of it. The
 * progress at the start of a touch decides the outcome of the release: the switch jumps to the
 * opposite end (0 or 100), recolors the track and notifies the listener. setChecked moves the
 * progress from code, and the change listener then only recolors the track without firing any
 * callbacks.
 */
package com.garvora.nightshift.secret;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class NightShiftSwitch extends RelativeLayout{

    private OnStateChangeListener listener;
    private ShapeDrawable trackDrawable;/*底层drawable*/
    private SeekBar seekBar;

    public NightShiftSwitch(Context context) {
        super(context);
        init(context);
    }

    public NightShiftSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NightShiftSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        //预览模式不执行下面
        if (this.isInEditMode()) {
            // In the layout preview no children are built, so seekBar and trackDrawable stay null.
            return;
        }

        //整个控件大小
        int width = dpToPx(40);
        int height = dpToPx(20);
        // The same 40x20 dp params are shared by this view, the track and the SeekBar, so both
        // children cover exactly the same area.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        this.setLayoutParams(lp);

        View track = new View(context);
        track.setLayoutParams(lp);
        this.addView(track);

        int d = dpToPx(10);
        // A 10 dp radius is half of the 20 dp height, so both ends become semicircles; the eight
        // values are x and y radii for the four corners.
        float[] outerRadii = new float[] { d, d, d, d, d, d, d, d };
        RectF inset = new RectF(0, 0, 0, 0);
        RoundRectShape rr = new RoundRectShape(outerRadii, inset, outerRadii);
        trackDrawable = new ShapeDrawable(rr);
        setTrackColor(Color.parseColor("#27170432"));
        // setBackground exists from API 16 on; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            track.setBackground(trackDrawable);
        } else {
            track.setBackgroundDrawable(trackDrawable);
        }

        seekBar = new SeekBar(context, null, 0);
        seekBar.setLayoutParams(lp);//0 ~ 100
        this.addView(seekBar);

        OvalShape r = new OvalShape();
        r.resize(height, height);
        // The thumb is a circle sized to the track height, so at progress 0 or 100 it fills one
        // rounded end.
        ThumbDrawable thumbDrawable = new ThumbDrawable(r, Color.WHITE, dpToPx(1), height);
        thumbDrawable.setIntrinsicHeight(height);
        thumbDrawable.setIntrinsicWidth(height);

        seekBar.setThumb(thumbDrawable);
        seekBar.setThumbOffset(0);
        setSeekBarCompleteListener(null);

        //开关动画
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Progress recorded when a touch begins; the release flips away from it.
            int startProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only code-driven changes (setChecked and the zero-length animators below)
                // recolor here, so a drag keeps the old color until release; only exactly 100
                // counts as on.
                if(!fromUser) {
                    if (100 == progress) {
                        setTrackColor(Color.GREEN);
                    }else {
                        setTrackColor(Color.parseColor("#27170432"));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
                // Any start other than 100 counts as off, so every release flips the state
                // wherever the thumb was dropped; e.g. start 100, drag to 60, release gives
                // progress 0 and onTurnedOff.
                if(startProgress == 100) {/* 表示已经打开 */
                    ObjectAnimator animator = ObjectAnimator.ofInt(seekbar, "progress", 0);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    // A zero duration makes the jump immediate, and setting progress through the
                    // animator still triggers onProgressChanged with fromUser false.
                    animator.setDuration(0);
                    animator.start();
                    if(listener != null) {
                        listener.onTurnedOff();//回调
                    }
                    startProgress = 0;
                    setTrackColor(Color.parseColor("#27170432"));
                }else{
                    ObjectAnimator animator = ObjectAnimator.ofInt(seekbar, "progress", 100);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(0);
                    animator.start();
                    if(listener != null) {
                        listener.onTurnedOn();//回调
                    }
                    setTrackColor(Color.GREEN);/*绿色*/
                    startProgress = 100;
                }
            }

        });
    }

    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(dpToPx(40), dpToPx(20));
    }
    /**
     * Fires no listener callback; the track color follows through onProgressChanged.
     */
    public void setChecked(boolean checked) {
        if(checked) {
            seekBar.setProgress(100);
        }else {
            seekBar.setProgress(0);
        }
    }

    /**
     * Called only after a user releases the thumb, never from setChecked.
     */
    public interface OnStateChangeListener {
        void onTurnedOn();//打开
        void onTurnedOff();//关闭
    }

    public void setSeekBarCompleteListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void setTrackColor(int color){
        trackDrawable.getPaint().setColor(color);
        // invalidateSelf redraws the drawable and invalidate redraws this view, so the new color
        // shows at once.
        trackDrawable.invalidateSelf();
        invalidate();

    }

}
