/*
 * Shows an ad view in a translucent dialog window placed at a given screen rectangle, with a
 * transparent close button laid over the ad. The dialog links itself to the view as its container
 * and implements the playback callbacks. showAt sets the window flags and runs onRectChanged
 * before building the layout and showing it. Later calls to onRectChanged move and resize the
 * window. The close button closes the view and dismisses the dialog, and onReady also dismisses
 * it.
 */
package com.galvilor.advertising;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

@SuppressWarnings("deprecation")
public class AdDialog extends Dialog implements AdPlaybackListener {

    private PsmSimpleAdView adView;
    private Button closeButton;

    public AdDialog(Context context, PsmSimpleAdView child)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        adView = child;
        // Links the view back to this dialog as its container.
        adView.setAdContainer(this);

        closeButton = new Button(context);
        closeButton.setWidth(50);
        closeButton.setHeight(50);
        closeButton.setOnClickListener(clickListener);
        closeButton.setBackgroundColor(Color.TRANSPARENT);

    }

    public static AdDialog 
    create(Context context, PsmSimpleAdView child, int x, int y, int w, int h, String position)
    {
    	AdDialog dialog = new AdDialog(context, child);
    	
    	dialog.showAt(x, y, w, h, position);
    	
    	return dialog;
    }

    private void applyPosition(String position) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The vertical rule comes from the prefix and the horizontal rule from the suffix, so
		// "bottom-right" aligns to the parent's bottom and right. A value with neither, such as
		// "center", gets CENTER_IN_PARENT plus CENTER_HORIZONTAL.
		if(position.startsWith("top-")) {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else if(position.startsWith("bottom-")) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		if(position.endsWith("-left")) {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else if(position.endsWith("-right")) {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		closeButton.setLayoutParams(params);    	
    }

	private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v)
        {
            closeAd();
        }
    };
    
	private void closeAd() {
		adView.close(null);
		dismiss();		
	}

	@Override
	public void onReady() {
		dismiss();
	}

	@Override
	public void onRectChanged(int x, int y, int w, int h, String pos) {
		WindowManager.LayoutParams ps = getWindow().getAttributes();
		ps.x = x;
		// The window's y is offset by DisplayConfig.getFontSize() pixels below the requested y.
		ps.y = y + DisplayConfig.getFontSize();
		ps.width = w;
		ps.height = h;
		getWindow().setAttributes(ps);
		
		ViewGroup.LayoutParams cs = adView.getLayoutParams();
		cs.width = w;
		cs.height = h;
		
		applyPosition(pos);
	}

	@Override
	public void onVisibilityChanged(boolean visible, int reason) {
	}

	@Override
	public void onMuteChanged(boolean muted) {

	}
	
	public void showAt(int x, int y, int w, int h, String pos) {
    	WindowManager.LayoutParams ps = getWindow().getAttributes();
    	// With no touch modality, touches outside the window reach the window behind it. No layout
    	// limits lets the window extend past the screen edges.
    	ps.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    	ps.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    	ps.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    	// With top-left gravity, ps.x and ps.y are measured from the screen's top-left corner.
    	ps.gravity = Gravity.LEFT | Gravity.TOP;
    	// onRectChanged calls setAttributes, which also applies the flags set above.
    	onRectChanged(x, y, w, h, pos);
    	
    	RelativeLayout rl = new RelativeLayout(getContext());
    	rl.setBackgroundColor(Color.BLACK);
    	rl.addView(adView);
    	rl.addView(closeButton);
    	setContentView(rl);

    	show();
    }
}
