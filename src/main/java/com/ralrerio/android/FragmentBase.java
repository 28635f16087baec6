/*
 * Base fragment that implements TaskListener with empty callbacks, so subclasses override only the
 * ones they need. It keeps its host activity in mActivity between attach and detach. Subclasses
 * prepare mMainLayout, and onCreateView hands that same view back each time the fragment's view is
 * rebuilt.
 */
package com.ralrerio.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerio.model.TaskListener;
import com.ralrerio.model.TaskType;

public class FragmentBase extends Fragment implements TaskListener {

	protected Activity mActivity;
	protected ViewGroup mMainLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuse the prepared layout after detaching it from any previous parent
		if (mMainLayout != null) {
			ViewGroup p = (ViewGroup) mMainLayout.getParent();
			if (p != null) {
				p.removeView(mMainLayout);
			}
			// Forces the reused layout to fill its new container.
			mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			return mMainLayout;
		}
		// Without a prepared layout the fragment has no view.
		return null;
	}

	@Override
	public void taskStarted(TaskType type) {
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
	}

	@Override
	public void taskIsCanceled(TaskType type) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that code run after detach sees null rather than the old activity.
		mActivity = null;
	}
}
