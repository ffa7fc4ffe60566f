package login.facebook.com.nativelogin_poker.register;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Form input that can show a fixed text (e.g. "Móvil (+52)") before what the user types.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    // The prefix is drawn as the left compound drawable, so the typed text starts after it
    public void setPrefix(final String prefix) {
        final Paint paint = getPaint();
        final Paint.FontMetrics metrics = paint.getFontMetrics();

        Drawable prefixDrawable = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                paint.setColor(getCurrentTextColor());
                canvas.drawText(prefix, getBounds().left, getBounds().top - metrics.ascent, paint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };

        prefixDrawable.setBounds(0, 0, (int) Math.ceil(paint.measureText(prefix)), (int) Math.ceil(metrics.descent - metrics.ascent));
        setCompoundDrawablePadding((int) Math.ceil(paint.measureText(" ")));
        setCompoundDrawables(prefixDrawable, null, null, null);
    }
}
