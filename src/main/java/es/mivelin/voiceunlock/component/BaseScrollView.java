/*
 * Scroll view that passes each scroll change to a listener and reports when the bottom of its
 * content is in view. Both listeners are optional and are called from onScrollChanged, the change
 * listener first.
 */
package es.mivelin.voiceunlock.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView que avisa de sus desplazamientos y de cuándo se muestra el final de su contenido.
 */
public class BaseScrollView extends ScrollView {

	public interface OnScrollEndReachedListener {
		void onScrollEndReached(BaseScrollView scroll);
	}

	public interface OnScrollChangedListener {
		void onScrollChanged(BaseScrollView scrollView, int l, int t, int oldl, int oldt);
	}

	protected OnScrollEndReachedListener scrollEndReachedListener;
	protected OnScrollChangedListener scrollChangedListener;

	public BaseScrollView(Context context) {
		super(context);
	}

	public BaseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollEndReachedListener(OnScrollEndReachedListener listener) {
		scrollEndReachedListener = listener;
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		scrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangedListener != null) {
			scrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
		// The last child is treated as the content. The end counts as reached when its bottom is
		// no lower than the visible bottom (height plus scroll offset t); for example, bottom
		// 1000, height 400 and t 600 give 0. The callback then fires on every scroll change while
		// at the end, not just once.
		View content = getChildAt(getChildCount() - 1);
		if (scrollEndReachedListener != null && content != null
				&& content.getBottom() - (getHeight() + t) <= 0) {
			scrollEndReachedListener.onScrollEndReached(this);
		}
	}
}
