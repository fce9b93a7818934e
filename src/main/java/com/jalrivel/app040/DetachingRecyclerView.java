package com.jalrivel.app040;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	// drop the adapter once detached so that the existing views and their ViewHolders are removed and recycled
	@Override
	protected void onDetachedFromWindow() {
		// super runs first so detach finishes normally; a later reattach shows nothing until an
		// adapter is set again.
		super.onDetachedFromWindow();
		swapAdapter(null, true);
	}
}
