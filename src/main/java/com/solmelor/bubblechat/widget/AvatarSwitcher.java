package com.solmelor.bubblechat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.solmelor.bubblechat.Logger;

/**
 * A {@link ViewSwitcher} that builds its own two children: a progress bar, shown first, and the
 * avatar's ImageView. A layout only names the class. The switcher is kept as the ImageView's tag,
 * so {@link com.solmelor.bubblechat.AvatarManager} can show the image once it has set it.
 */
public class AvatarSwitcher extends ViewSwitcher implements IAvatarSwitcher {

	private static final String CLASSTAG = AvatarSwitcher.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * These indices match the order initialize adds the children in. ViewSwitcher accepts only two
	 * children, so a layout must not add any of its own.
	 */
	public static final int CHILD_INDEX_PROGRESS_BAR = 0;
	public static final int CHILD_INDEX_IMAGE_VIEW = 1;

	private ImageView mAvatar;

	public AvatarSwitcher(Context context) {
		super(context);
		initialize(context);
	}

	public AvatarSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		// Added in the order of the CHILD_INDEX constants.
		addView(new ProgressBar(context), CHILD_INDEX_PROGRESS_BAR);
		mAvatar = new ImageView(context);
		addView(mAvatar, CHILD_INDEX_IMAGE_VIEW);
		// The progress bar starts in front, so the avatar shows only after displayAvatar.
		setDisplayedChild(CHILD_INDEX_PROGRESS_BAR);
	}

	/**
	 * Drops the avatar image and shows the progress bar again.
	 */
	@Override
	public void reset() {
		Logger.d(DEBUG, CLASSTAG, "reset()");
		// With the drawable cleared, a displayAvatar call made before a new image is set shows an
		// empty view, not the previous avatar.
		mAvatar.setImageDrawable(null);
		displayProgress();
	}

	@Override
	public void displayProgress() {
		setDisplayedChild(CHILD_INDEX_PROGRESS_BAR);
	}

	@Override
	public void displayAvatar() {
		setDisplayedChild(CHILD_INDEX_IMAGE_VIEW);
	}

	@Override
	public ImageView getAvatar() {
		return mAvatar;
	}

}
