/*
 * Runs an Activity's managed dialogs under Robolectric: each id's Dialog is created once through
 * onCreateDialog(int, Bundle), cached in dialogs, and passed through onPrepareDialog on every
 * show. dismissDialog hides the cached dialog but keeps it for the next show, while removeDialog
 * drops it so the next show creates a new one.
 */
package com.ralrerio.android;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Managed dialogs as Android runs them: showDialog calls onCreateDialog(int, Bundle) and
 * onPrepareDialog(int, Dialog, Bundle), which Robolectric's own shadow skips for the 1-argument forms.
 */
@Implements(Activity.class)
public class ShadowDialogActivity extends ShadowActivity {
	@RealObject
	private Activity activity;
	private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

	@Implementation
	@Override
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
					from(int.class, id), from(Bundle.class, args));
			// When onCreateDialog returns null, nothing is cached, so a later show tries to create
			// the dialog again.
			if (dialog == null) {
				return false;
			}
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
				from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
		dialog.show();
		return true;
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			// Dismissing an id that was never created or was removed throws.
			throw new IllegalArgumentException("no dialog with id " + id + " was ever shown");
		}
		dialog.dismiss();
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = dialogs.remove(id);
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
