/*
 * Shows the feedback screen with the back, add and title views of the top bar made visible, and
 * keeps itself registered with the application from onCreate to onDestroy. Tapping add opens
 * PublishActivity with the feedback type. Task results are passed on to the base class unchanged.
 */
package com.ralrerio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralrerio.model.PublicType;
import com.ralrerio.model.TaskType;

public class FeedbackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((LLSHApplication) getApplication()).addActivity(this);

		setContentView(R.layout.activity_feedback);

		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		findViewById(R.id.add).setVisibility(View.VISIBLE);
		findViewById(R.id.navbar_top_titleview).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.navbar_top_titleview)).setText(getResources().getString(R.string.title_feedback));

	}

	@Override
	public void onBtnAddClick(View v) {
		super.onBtnAddClick(v);
		Intent intent = new Intent(FeedbackActivity.this, PublishActivity.class);
		// The type extra tells PublishActivity which kind of entry it was opened for.
		intent.putExtra("type", PublicType.Type_Feedback);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LLSHApplication) getApplication()).removeActivity(this);
	}

	@Override
	public void taskFinished(TaskType type, Object result, boolean isHistory) {
		super.taskFinished(type, result, isHistory);
	}
}
