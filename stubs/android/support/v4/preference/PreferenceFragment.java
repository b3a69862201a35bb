/*
 * Stand-in for android.support.v4.preference.PreferenceFragment, the third-party backport of
 * PreferenceFragment onto the support library's Fragment, which no registry serves. All of its
 * work is done by the served com.github.machinarius:preferencefragment backport that it extends.
 */
package android.support.v4.preference;

public abstract class PreferenceFragment
		extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
