package com.dalrenex.cloud;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lists stored tasks, one row each (name, cloud path, state) built in code, with Retry and Delete
 * buttons that go to mParent.
 */
public class SubTaskArrayAdapter extends ArrayAdapter<GladTask>
{
	public TaskManagerUI mParent = null;

	/** Names of the TaskManager.WOS_SCH_TASK_* states, by value. */
	static final String[] STATES = {"Pending", "Running", "Paused", "Failed"};

	public SubTaskArrayAdapter(Context context)
	{
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout row = (LinearLayout)convertView;
		if (row == null)
		{
			Context c = getContext();
			row = new LinearLayout(c);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(16, 8, 16, 8);
			row.addView(new TextView(c), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			Button retry = new Button(c);
			retry.setText("Retry");
			row.addView(retry);
			Button delete = new Button(c);
			delete.setText("Delete");
			row.addView(delete);
		}
		final GladTask task = getItem(position);
		String state = (task.mTaskStatus >= 0 && task.mTaskStatus < STATES.length) ? STATES[(int)task.mTaskStatus] : "" + task.mTaskStatus;
		((TextView)row.getChildAt(0)).setText(task.mTaskName + "\n" + task.mTaskPara1 + "\n" + state);
		// Recycled rows get new listeners, so each button acts on the task now shown.
		row.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.ForceRunTask(task);
			}
		});
		row.getChildAt(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.DeleteSubTask(task);
			}
		});
		return row;
	}
}
