/*
 * Shows a single error message that is chosen by a string key passed in through the fragment
 * arguments. newInstance stores the key in the argument bundle, onCreate reads it back into
 * mException, and onCreateView maps it to a string resource shown in the layout's message view.
 * Any key other than the no-plan and connection-failed constants falls back to the unknown page
 * structure text, and that includes the unknown-page-structure constant itself.
 */
package de.lorneto.vplan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.lorneto.vplan.R;

public class ErrorFragment extends SherlockFragment {

	public final static String ARG_EXCEPTION = "ErrorFragment.ARG_EXCEPTION";
	public static final String EXCEPTION_UNKNOWN_PAGE_STRUCTURE = "ErrorFragment.EXCEPTION_UKNOWN_PAGE_STRUCTURE";
	public static final String EXCEPTION_NO_PLAN = "ErrorFragment.EXCEPTION_NO_PLAN";
	public static final String EXCEPTION_CONNECTION_FAILED = "ErrorFragment.EXCEPTION_CONNECTION_FAILED";

	private String mException;

	/**
	 * Putting the key in the arguments rather than a field means the framework hands it back when
	 * it re-creates the fragment, so onCreate can restore it.
	 */
	public static ErrorFragment newInstance(String exception) {
		final ErrorFragment fragment = new ErrorFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_EXCEPTION, exception);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreateView calls equals on mException, so the fragment must carry this argument, as it
		// does when built through newInstance.
		if (getArguments() != null) {
			mException = getArguments().getString(ARG_EXCEPTION);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View content = inflater.inflate(R.layout.fragment_error,
				container, false);

		final TextView errorMessage = (TextView) content
				.findViewById(R.id.fragment_error_message);

		final String message;
		// Keys are compared by value with equals, so a key only has to hold the same text as one
		// of the constants.
		if (mException.equals(EXCEPTION_NO_PLAN)) {
			message = getSherlockActivity().getString(
					R.string.fragment_error_no_plan);
		} else if (mException.equals(EXCEPTION_CONNECTION_FAILED)) {
			message = getSherlockActivity().getString(
					R.string.fragment_error_connection_failed_message);
		} else {
			message = getSherlockActivity().getString(
					R.string.fragment_error_unknown_page_structure);
		}
		errorMessage.setText(message);

		return content;
	}

}
