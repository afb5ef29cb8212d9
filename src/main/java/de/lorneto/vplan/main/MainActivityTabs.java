/*
 * Shows two action bar tabs and swaps in one tab fragment for the selected tab. The fragment sits
 * in the activity's content view under one shared tag. show always calls hide first and then
 * rebuilds both tabs. hide clears the tabs, restores standard navigation and removes any fragment
 * found under the tag. While the tabs are visible, plan updates are passed on to the current
 * fragment.
 */
package de.lorneto.vplan.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;

import de.lorneto.vplan.MainActivity;
import de.lorneto.vplan.R;
import de.lorneto.vplan.fragment.tab.CompleteTabFragment;
import de.lorneto.vplan.fragment.tab.PersonalTabFragment;
import de.lorneto.vplan.fragment.tab.TabFragment;
import de.lorneto.vplan.plan.Plan;

public class MainActivityTabs implements ActionBar.TabListener {

	/**
	 * Both tab fragments are added under this one tag, so hide and onTabUnselected can find
	 * whichever one is showing.
	 */
	private static final String TAG = "CURRENT_TAB";

	private boolean mIsVisible = false;
	private MainActivity mActivity;
	private Tabs mSelectedTab;
	private TabFragment mTabFragment;

	public MainActivityTabs(MainActivity activity) {
		mActivity = activity;
		// Starts hidden, which clears any tabs or tagged fragment already on the activity.
		hide();
	}

	public void show() {
		show(Tabs.PERSONAL);
	}

	public void show(Tabs activeTab) {
		// Clearing first keeps repeated calls from adding a second pair of tabs.
		hide();
		mIsVisible = true;
		ActionBar bar = mActivity.getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab tab;

		tab = bar.newTab();
		tab.setText(mActivity.getString(R.string.main_tab_personal));
		tab.setTag(Tabs.PERSONAL);
		tab.setTabListener(this);
		// The last argument selects the tab for the requested activeTab, and selecting it invokes
		// onTabSelected, which adds the matching fragment.
		bar.addTab(tab, 0, activeTab.equals(Tabs.PERSONAL));

		tab = bar.newTab();
		tab.setText(mActivity.getString(R.string.main_tab_complete));
		tab.setTag(Tabs.COMPLETE);
		tab.setTabListener(this);
		bar.addTab(tab, 1, activeTab.equals(Tabs.COMPLETE));
	}

	public void hide() {
		mIsVisible = false;
		ActionBar bar = mActivity.getSupportActionBar();
		bar.removeAllTabs();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		FragmentManager fm = mActivity.getSupportFragmentManager();
		Fragment tabFragment = fm.findFragmentByTag(TAG);
		if (tabFragment != null) {
			fm.beginTransaction().remove(tabFragment).commit();
		}
	}

	public boolean isVisible() {
		return mIsVisible;
	}

	public void onUpdate(Plan newPlan) {
		// mTabFragment is assigned by onTabSelected once show has added a selected tab.
		if (isVisible()) {
			mTabFragment.onUpdate(newPlan);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tag holds the Tabs value set in show.
		mSelectedTab = (Tabs) tab.getTag();
		if (mSelectedTab.equals(Tabs.PERSONAL)) {
			mTabFragment = PersonalTabFragment.newInstance();
		} else {
			mTabFragment = CompleteTabFragment.newInstance();
		}
		// The action bar commits this transaction, placing the fragment over the content view
		// under TAG.
		ft.add(android.R.id.content , mTabFragment, TAG);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mTabFragment != null) {
			ft.remove(mTabFragment);
			mTabFragment = null;
		}

		// Remove any TabFragment still attached under the tag
		FragmentManager fm = mActivity.getSupportFragmentManager();
		Fragment tabFragment = fm.findFragmentByTag(TAG);
		if (tabFragment != null) {
			fm.beginTransaction().remove(tabFragment).commit();
		}
	}

	/**
	 * Reselecting the shown tab keeps its fragment as it is.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

	public static enum Tabs {
		PERSONAL, COMPLETE
	}
}
