// Stand-in for the KProgressHUD library (com.kaopiz.kprogresshud, not served by Maven Central):
// a spinner dialog. create(context) builds a dialog holding a rounded box with a spinning
// indicator; the builder setters style it (background colour, dim amount, speed, cancellable);
// show() and dismiss() show and close the dialog.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class KProgressHUD {

    public enum Style {
        /**
         * The library also offers determinate styles (pie, annulus and bar) that draw the progress
         * value; this stub has only the spinner, so setStyle and setProgress change nothing on
         * screen.
         */
        SPIN_INDETERMINATE
    }

    private final Context context;
    private final Dialog dialog;
    private final SpinView spinView;
    private int backgroundColor = Color.parseColor("#B0000000");
    private float dimAmount = 0f;
    private int animationSpeed = 1;
    private int maxProgress = 100;
    private int progress;

    public KProgressHUD(Context context) {
        this.context = context;
        this.dialog = new Dialog(context);
        this.spinView = new SpinView(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        // SPIN_INDETERMINATE is the only style: the spinner view is always shown.
        return this;
    }

    public KProgressHUD setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        return this;
    }

    /** Kept for determinate styles; the spinning style does not show progress. */
    public void setProgress(int progress) {
        this.progress = Math.min(progress, maxProgress);
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        if (dimAmount >= 0 && dimAmount <= 1) {
            this.dimAmount = dimAmount;
        }
        return this;
    }

    public KProgressHUD setAnimationSpeed(int scale) {
        this.animationSpeed = scale;
        return this;
    }

    public KProgressHUD setCancellable(boolean isCancellable) {
        dialog.setCancelable(isCancellable);
        dialog.setCanceledOnTouchOutside(isCancellable);
        return this;
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            float density = context.getResources().getDisplayMetrics().density;
            int size = (int) (100 * density);
            int spinSize = (int) (48 * density);

            FrameLayout container = new FrameLayout(context);
            GradientDrawable box = new GradientDrawable();
            box.setColor(backgroundColor);
            box.setCornerRadius(10 * density);
            container.setBackground(box);
            if (spinView.getParent() != null) {
                ((FrameLayout) spinView.getParent()).removeView(spinView);
            }
            container.addView(spinView, new FrameLayout.LayoutParams(spinSize, spinSize, Gravity.CENTER));
            spinView.speed = Math.max(1, animationSpeed);
            dialog.setContentView(container, new FrameLayout.LayoutParams(size, size));

            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.dimAmount = dimAmount;
                layoutParams.gravity = Gravity.CENTER;
                window.setAttributes(layoutParams);
            }
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** Twelve spokes, one brighter than the rest, turning one step per frame. */
    private static class SpinView extends View {

        private static final int SPOKES = 12;
        private static final long FRAME_MS = 83;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int speed = 1;

        SpinView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = Math.min(cx, cy);
            paint.setStrokeWidth(radius / 5f);
            long frameMs = FRAME_MS / speed;
            int head = (int) ((SystemClock.uptimeMillis() / frameMs) % SPOKES);
            for (int i = 0; i < SPOKES; i++) {
                int age = (head - i + SPOKES) % SPOKES;
                paint.setAlpha(255 - age * 200 / SPOKES);
                canvas.save();
                canvas.rotate(i * 360f / SPOKES, cx, cy);
                canvas.drawLine(cx, cy - radius * 0.5f, cx, cy - radius * 0.9f, paint);
                canvas.restore();
            }
            if (isShown()) {
                postInvalidateDelayed(frameMs);
            }
        }
    }
}
