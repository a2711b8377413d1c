package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the GestureImageView library, which no package registry serves here: a plain
 * ImageView with the constructors that the app's code and layouts call. It shows the image
 * without the library's pinch zoom and panning.
 */
public class GestureImageView extends ImageView {

	public GestureImageView(Context context) {
		super(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
