/*
 * Puts one error fragment over the activity content for a given failure state and removes it again
 * by a fixed tag. show calls hide first, so repeated calls replace the error view instead of
 * stacking them.
 */
package de.lorneto.vplan.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import de.lorneto.vplan.MainActivity;
import de.lorneto.vplan.fragment.ErrorFragment;

public class NoPlanContent {

	private static final String TAG = "NO_PLAN";

	private MainActivity mActivity;

	public NoPlanContent(MainActivity activity) {
		mActivity = activity;
		hide();
	}

	public void show(States state) {
		hide();
		Fragment fragment;
		if (state.equals(States.NO_PLAN)) {
			fragment = ErrorFragment.newInstance(ErrorFragment.EXCEPTION_NO_PLAN);
		} else if (state.equals(States.CONNECTION_FAILED)) {
			fragment = ErrorFragment.newInstance(ErrorFragment.EXCEPTION_CONNECTION_FAILED);
		} else{
			fragment = ErrorFragment.newInstance(ErrorFragment.EXCEPTION_UNKNOWN_PAGE_STRUCTURE);
		}

		FragmentManager fm = mActivity.getSupportFragmentManager();
		fm.beginTransaction().add(android.R.id.content, fragment, TAG).commit();
	}

	public void hide() {
		FragmentManager fm = mActivity.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(TAG);
		if (fragment != null) {
			fm.beginTransaction().remove(fragment).commit();
		}
	}

	public static enum States {
		NO_PLAN, CONNECTION_FAILED, UNKNOWN_PAGE_STRUCTURE
	}
}
