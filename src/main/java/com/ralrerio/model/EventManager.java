/*
 * A process-wide event broadcaster. Handlers register, and sendMessage puts a message with the
 * given what and the argument array as obj into each registered handler's queue. Each handler then
 * handles it on its own looper thread. All list access is synchronized on the single instance, so
 * calls may come from any thread.
 */
package com.ralrerio.model;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Message;

/**
 * 事件广播：消息发给每个注册的 Handler，msg.obj 为参数数组；可在工作线程调用
 */
public class EventManager {
	private static EventManager mEventManager;
	private final List<Handler> mHandlers = new ArrayList<Handler>();

	public static synchronized EventManager getInstance() {
		if (mEventManager == null) {
			mEventManager = new EventManager();
		}
		return mEventManager;
	}

	public synchronized void setHandlerListenner(Handler handler) {
		// Null and duplicate registrations are ignored, so a handler receives each event only
		// once.
		if (handler != null && !mHandlers.contains(handler)) {
			mHandlers.add(handler);
		}
	}

	public synchronized void removeHandlerListenner(Handler handler) {
		mHandlers.remove(handler);
	}

	public synchronized void sendMessage(int what, Object... objs) {
		for (Handler handler : mHandlers) {
			// The varargs array itself becomes msg.obj. With no arguments, it is an empty array.
			handler.sendMessage(handler.obtainMessage(what, objs));
		}
	}
}
