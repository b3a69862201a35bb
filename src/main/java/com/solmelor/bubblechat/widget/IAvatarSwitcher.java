/*
 * Declares resetting, showing progress, showing the avatar, and avatar ImageView access.
 */
package com.solmelor.bubblechat.widget;

import android.widget.ImageView;

public interface IAvatarSwitcher {
	public void reset();
	public void displayProgress();
	public void displayAvatar();
	public ImageView getAvatar();
}
