package com.ralrerio.model;

//监听接口
public interface TaskListener {
	
	//任务开始
	public void taskStarted(TaskType type);
	//任务已被取消
	public void taskIsCanceled(TaskType type);
	//任务执行完成
	public void taskFinished(TaskType type, Object result, boolean hasMoreData);
}
