/*
 * Base class for tabs that draw a Plan taken from their host activity. onAttach requires the
 * activity to implement PlanProvider, stores it and registers the fragment; onDetach unregisters
 * it. Subclasses read the plan through getPlanProvider and implement onUpdate to redraw from a
 * given Plan.
 */
package de.lorneto.vplan.fragment.tab;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

import de.lorneto.vplan.plan.Plan;

public abstract class TabFragment extends SherlockFragment {

	public interface PlanProvider {
		void registerForUpdate(TabFragment fragment);

		void unregisterForUpdate(TabFragment fragment);

		Plan getPlan();
	}

	private PlanProvider mPlanProvider;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			mPlanProvider = (PlanProvider) activity;
			mPlanProvider.registerForUpdate(this);
		} catch (final ClassCastException e) {
			// A host activity that does not implement PlanProvider fails at attach time with a
			// message naming that activity.
			throw new RuntimeException(activity.toString()
					+ " must implement PlanProvider.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregistering here keeps the provider from holding on to a fragment after it has been
		// detached.
		mPlanProvider.unregisterForUpdate(this);
	}

	public PlanProvider getPlanProvider() {
		return mPlanProvider;
	}

	public abstract void onUpdate(Plan newPlan);

}
