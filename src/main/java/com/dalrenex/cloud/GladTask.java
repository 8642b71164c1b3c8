package com.dalrenex.cloud;

/**
 * One row of the task queue (SubTaskDBWorker) kept by TaskManager.
 */
public class GladTask {
	public String mTaskName = null;
	public String mTaskPara1 = null;
	public String mTaskPara2 = null;
	public String mTaskPara3 = null;
	public long mTaskIndex = 0;
	public long mTaskSize = 0;
	public long mTaskStatus = 0;
}
