// Stand-in for eightbitlab BlurView (not served): a FrameLayout that draws its children unblurred.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    public BlurView(Context context) { super(context); }

    public BlurView(Context context, AttributeSet attrs) { super(context, attrs); }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public BlurViewFacade setupWith(ViewGroup rootView) {
        return new BlurViewFacade() {
            public BlurViewFacade setFrameClearDrawable(Drawable d) { return this; }
            public BlurViewFacade setBlurAlgorithm(BlurAlgorithm a) { return this; }
            public BlurViewFacade setBlurRadius(float r) { return this; }
            public BlurViewFacade setHasFixedTransformationMatrix(boolean fixed) { return this; }
        };
    }
}
