// Stand-in for the third-party ad banner com.onelouder.adlib.AdView: an ad service is not
// rebuilt here. It keeps the members SearchResults calls (under the library's own short names)
// and shows a plain placeholder in the banner's place.
package com.onelouder.adlib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
    }

    /** Sets the ad space id. */
    public static void a(Context context, String spaceId) {
    }

    /** Sets a targeting key and value. */
    public static void a(Context context, String key, String value) {
    }

    /** Destroy. */
    public void b() {
    }

    /** Pause. */
    public void c() {
    }

    /** Resume. */
    public void d() {
    }

    /** Start. */
    public void e() {
    }

    /** Stop. */
    public void f() {
    }
}
