// Stand-in for BlurView's RenderScriptBlur (eightbitlab.com.blurview, not served): blurs nothing.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {
    public RenderScriptBlur(Context context) {
    }
}
