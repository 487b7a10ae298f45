// Stand-in for the LoadingDots library (com.eyalbira.loadingdots, not served by Maven Central):
// a View of three grey dots that jump one after another while it is shown (the "typing" marker
// of the chat rows). The app only places it in layouts and toggles its visibility.
package com.eyalbira.loadingdots;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class LoadingDots extends View {

    private static final int DOTS = 3;
    private static final long LOOP_MS = 1200;
    private static final long JUMP_MS = 400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoadingDots(Context context) {
        this(context, null);
    }

    public LoadingDots(Context context, AttributeSet attrs) {
        // Layout attributes are ignored here; the library reads dot count, colour, size and timing
        // from them.
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (40 * density), widthMeasureSpec),
                resolveSize((int) (20 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = getWidth() / (float) DOTS;
        float radius = Math.min(step / 3f, getHeight() / 6f);
        float jumpHeight = getHeight() - 2 * radius;
        long time = SystemClock.uptimeMillis() % LOOP_MS;
        for (int i = 0; i < DOTS; i++) {
            // Each dot jumps in its own slice of the loop, starting JUMP_MS / 2 after the previous one.
            long local = time - i * JUMP_MS / 2;
            float lift = 0;
            if (local >= 0 && local < JUMP_MS) {
                lift = (float) Math.sin(Math.PI * local / JUMP_MS) * jumpHeight;
            }
            float cx = step * i + step / 2f;
            float cy = getHeight() - radius - lift;
            canvas.drawCircle(cx, cy, radius, paint);
        }
        if (isShown()) {
            postInvalidateDelayed(30);
        }
    }
}
