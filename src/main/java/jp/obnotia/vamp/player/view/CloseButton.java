package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A round dark button with a white cross.
 */
public class CloseButton extends View {
    static final int SIZE_DP = 30;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public CloseButton(Context context, float density) {
        super(context);
        this.density = density;
        int size = (int) (SIZE_DP * density);
        setLayoutParams(new FrameLayout.LayoutParams(size, size));
        setContentDescription("Close");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);
        float inset = size * 0.3f;
        canvas.drawLine(inset, inset, size - inset, size - inset, paint);
        canvas.drawLine(size - inset, inset, inset, size - inset, paint);
    }
}
