/*
 * Runs a named background thread whose Handler sends every message back to this object, so all
 * QBTimerCallback methods run on that one thread. startTimer creates the thread and handler and
 * queues a start message. startLooping and pauseLooping drive a chain of loop messages laid on a
 * fixed millisecond grid. The sendMessage overloads pass caller ids and maps to onTimerMessage,
 * and the blocking form waits on a per-call semaphore. stopTimer queues a stop message that quits
 * the thread and clears mHandler, so startTimer must come first and only startTimer brings the
 * timer back.
 */
package com.tencent.mtt.qbgl.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class QBTimer implements Handler.Callback
{
	//循环状态
	final private static int LOOPING_STATUS_STOP     = 0;
	/**
	 * PAUSE keeps mLoopStep, so pauseLooping(false) can resume the loop; stopLooping and stopTimer
	 * set mLoopStep to 0, which blocks a resume.
	 */
	final private static int LOOPING_STATUS_PAUSE    = 1;
	final private static int LOOPING_STATUS_RUNNING  = 2;

	//定时器消息
	final private static int QBTIMER_STOP_MESSAGE    = 99997;
	/**
	 * handleMessage checks these ids before its default branch, so a caller id equal to one of
	 * them is handled as a timer control message and never reaches onTimerMessage.
	 */
	final private static int QBTIMER_START_MESSAGE   = 99998;
	final private static int QBTIMER_LOOP_MESSAGE    = 99999;

	/**
	 * Set in arg1, not in what, to mark a message from the blocking sendMessage; its obj is then a
	 * SyncMsgParams and not a plain map.
	 */
	final private static int QBTIMER_SYNC_BLOCKING   = 89999;



	/**==================================================================================================================
	 *
	 *  QBTimerCallback - 消息回调
	 *
	 *==================================================================================================================
	 */
	public interface QBTimerCallback
	{
		void onTimerStart(QBTimer timer);
		void onTimerStop(QBTimer timer);
		void onTimerLooping(QBTimer timer);
		void onTimerMessage(QBTimer timer, int msgId, Map<String, Object> params);
	};



	/**==================================================================================================================
	 *
	 *  定时器消息同步调用参数
	 *
	 *==================================================================================================================
	 */
	private class SyncMsgParams
	{
		/**
		 * Each blocking send creates its own instance with a zero-permit semaphore, which the
		 * timer thread releases once onTimerMessage has returned.
		 */
		public Map<String, Object> params   = null;
		public Semaphore           signal   = null;
	}



	/**==================================================================================================================
	 *
	 *  定时器
	 *
	 *==================================================================================================================
	 */
	private String        mTimerName        = null;
	private HandlerThread mThread           = null;
	private Handler       mHandler          = null;
	private QBTimerCallback   mCallback     = null;
	/**
	 * Gets a permit only from a start message whose arg1 is 1, that is, one queued by a blocking
	 * startTimer.
	 */
	private Semaphore     mSignalStart      = new Semaphore(0);
	private Semaphore     mSignalStop       = new Semaphore(0);
	private AtomicInteger mStopWaiters      = new AtomicInteger(0);//blocking stopTimer calls still waiting

	/**
	 * Written from caller threads and read on the timer thread, hence volatile.
	 */
	private volatile int  mLoopStatus       = LOOPING_STATUS_STOP;//循环的状态
	private float         mInterval         = 0.0f;               //循环的间隔，单位为秒
	/**
	 * The next tick is due at mLoopStart + mLoopCount * mLoopStep, in SystemClock.uptimeMillis
	 * milliseconds.
	 */
	private long          mLoopStart        = 0;
	private long          mLoopStep         = 0;
	private long          mLoopCount        = 0;


	/**
	 * 处理定时器线程上的消息
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch( msg.what )
		{
			case QBTIMER_START_MESSAGE:
				if( mCallback != null )
					mCallback.onTimerStart(this);
				// arg1 is 1 only when startTimer was called with blocking set.
				if( msg.arg1 > 0 )
					mSignalStart.release();
				break;
			case QBTIMER_STOP_MESSAGE:
				// onTimerStop runs before the release, so a blocking stopTimer returns only after
				// it has finished. Every blocking caller is released, also one whose queued stop
				// a later stopTimer replaced.
				if( mCallback != null )
					mCallback.onTimerStop(this);
				mSignalStop.release(mStopWaiters.getAndSet(0));
				// The looper stops after this message, and mHandler becomes null, so later sends
				// and loop calls do nothing until startTimer builds a new thread and handler.
				if( mThread != null )
				{
					mThread.quit();
					mThread = null;
				}
				mHandler = null;
				break;
			case QBTIMER_LOOP_MESSAGE:
				// The next tick is queued before the callback runs, so a slow callback does not
				// shift the grid, and a callback that calls stopLooping or pauseLooping removes
				// the tick just queued.
				if( mLoopStatus == LOOPING_STATUS_RUNNING )
					sendNextLooping();
				if( mCallback != null )
					mCallback.onTimerLooping(this);
				break;
			default:
				if( msg.arg1 == QBTIMER_SYNC_BLOCKING )
				{
					// The arg1 marker ensures obj is the SyncMsgParams built by the blocking
					// sendMessage.
					SyncMsgParams params = (SyncMsgParams)msg.obj;
					if( mCallback != null )
						mCallback.onTimerMessage(this, msg.what, params.params);
					params.signal.release();
				}
				else
				{
					if( mCallback != null )
						mCallback.onTimerMessage(this, msg.what, (Map<String, Object>)msg.obj);
				}
				break;
		}
		return true;
	}



	/**
	 * 定时器初始化
	 */
	public QBTimer(String name)
	{
		mTimerName = name;
	}


	/**
	 * 获得循环的间隔
	 */
	public float getInterval()
	{
		return mInterval;
	}

	/**
	 * 计算下一次循环的时间
	 */
	final private void sendNextLooping()
	{
		// Example: start 1000, step 16, count becomes 1, so next is 1016. If the time is already
		// 1050, the tick is queued at once and the grid restarts at 1050 with count 0, so missed
		// ticks are not replayed in a burst.
		long nextTime = ++mLoopCount * mLoopStep + mLoopStart;
		long current = SystemClock.uptimeMillis();
		if( current >= nextTime )
		{
			mHandler.sendEmptyMessage(QBTIMER_LOOP_MESSAGE);
			mLoopStart = current;
			mLoopCount = 0;
		}
		else
		{
			// This takes an absolute uptime, matching the SystemClock.uptimeMillis base used
			// above.
			mHandler.sendEmptyMessageAtTime(QBTIMER_LOOP_MESSAGE, nextTime);
		}
	}


	/**
	 * 只删除指定类型的消息
	 */
	public void removeAllMessage(int msgId)
	{
		if( mHandler != null )
			mHandler.removeMessages(msgId);
	}

	/**
	 * 获得定时器循环的状态
	 */
	public boolean isLooping()
	{
		return mLoopStatus==LOOPING_STATUS_RUNNING;
	}

	/**
	 * 定时器循环是否暂停了
	 */
	public boolean isPaused()
	{
		return mLoopStatus==LOOPING_STATUS_PAUSE;
	}

	/**
	 * 暂停或恢复定时器
	 */
	public boolean pauseLooping(boolean pause)
	{
		boolean ret = true;
		if( mHandler == null )
		{
			ret = false;
		}
		else if( !pause && mLoopStep==0 )
		{
			ret = false;
		}
		else
		{
			mLoopStatus = pause ? LOOPING_STATUS_PAUSE : LOOPING_STATUS_RUNNING;
			// Both pausing and resuming restart the grid from now, and a resume fires its first
			// tick at once.
			mLoopStart  = SystemClock.uptimeMillis();
			mLoopCount  = 0;
			if( pause )
				mHandler.removeMessages(QBTIMER_LOOP_MESSAGE);
			else
			{
				mHandler.removeMessages(QBTIMER_LOOP_MESSAGE);
				mHandler.sendEmptyMessage(QBTIMER_LOOP_MESSAGE);
			}
		}
		return ret;
	}

	/**
	 * 发送一个定时器消息
	 */
	public void sendMessage(int msgId)
	{
		sendMessage(msgId, null, false);
	}

	/**
	 * 发送一个定时器消息
	 */
	public void sendMessage(int msgId, int delayed)
	{
		// delayed is in milliseconds; the callback gets a null map.
		if( mHandler != null )
			mHandler.sendEmptyMessageDelayed(msgId, delayed);
	}

	/**
	 * 发送一个定时器消息
	 */
	public void sendMessage(int msgId, Map<String, Object> params)
	{
		sendMessage(msgId, params, false);
	}

	/**
	 * 发送一个定时器消息
	 */
	public void sendMessage(int msgId, Map<String, Object> params, int delayed)
	{
		if( mHandler != null )
			mHandler.sendMessageDelayed(Message.obtain(null, msgId, params), delayed);
	}

	/**
	 * 发送一个定时器消息
	 */
	public void sendMessage(int msgId, Map<String, Object> params, boolean sync)
	{
		if( mHandler != null )
		{
			// Must not be used with sync from the timer thread itself, for example inside a
			// callback, because that thread would wait on a message that only it can handle.
			if( sync )
			{
				SyncMsgParams msgParams = new SyncMsgParams();
				msgParams.params = params;
				msgParams.signal = new Semaphore(0);
				mHandler.sendMessage(Message.obtain(null, msgId, QBTIMER_SYNC_BLOCKING, 0, msgParams));
				try {
					// An interrupt ends the wait early and only prints a trace; the message stays
					// queued and is still handled later.
					msgParams.signal.acquire();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
			{
				mHandler.sendMessage(Message.obtain(null, msgId, params));
			}
		}
	}

	/**
	 * 发送一个定时器空消息
	 */
	public void sendMessage(int msgId, boolean sync)
	{
		sendMessage(msgId, null, sync);
	}

	/**
	 * 发送一个定时器任务
	 */
	public void sendRunnable(Runnable runnable)
	{
		if( mHandler != null )
			mHandler.post(runnable);
	}

	/**
	 * 设置定时器回调
	 */
	public void setCallback(QBTimerCallback callback)
	{
		mCallback = callback;
	}

	/**
	 * 开始循环
	 */
	public boolean startLooping(float interval)
	{
		boolean ret = true;
		if( mHandler == null )
		{
			ret = false;
		}
		else
		{
			mInterval = interval;
			// Intervals under 1 ms are rejected, but the value stays stored in mInterval.
			if( mInterval < 0.001 )
				ret = false;
			else
			{
				mLoopStatus = LOOPING_STATUS_RUNNING;
				mLoopStart  = SystemClock.uptimeMillis();
				// Truncated to whole milliseconds; 0.0166f seconds gives 16 ms.
				mLoopStep   = (long)(mInterval * 1000);
				mLoopCount  = 0;
				// Clearing queued ticks first keeps two loop chains from running at once when the
				// loop is restarted.
				mHandler.removeMessages(QBTIMER_LOOP_MESSAGE);
				mHandler.sendEmptyMessage(QBTIMER_LOOP_MESSAGE);
			}
		}
		return ret;
	}

	/**
	 * 启动定时器
	 */
	public void startTimer(boolean blocking)
	{
		// An existing thread is reused, so repeated calls do not start a second thread.
		if( mThread == null )
		{
			mThread = new HandlerThread(mTimerName);
			mThread.start();
		}
		if( mHandler == null )
		{
			mHandler = new Handler(mThread.getLooper(), this);
			mHandler.sendMessage(Message.obtain(null, QBTIMER_START_MESSAGE, blocking?1:0, 0));
		}
		if( blocking )
		{
			try {
				mSignalStart.acquire();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 停止循环
	 */
	public boolean stopLooping()
	{
		boolean ret = true;
		if( mHandler == null )
		{
			ret = false;
		}
		else
		{
			mHandler.removeMessages(QBTIMER_LOOP_MESSAGE);
			mLoopStatus = LOOPING_STATUS_STOP;
			mLoopStart  = 0;
			mLoopStep   = 0;
			mLoopCount  = 0;
			mInterval   = 0.0f;
		}
		return ret;
	}

	/**
	 * 停止定时器
	 */
	public void stopTimer(boolean blocking)
	{
		// Requires a prior startTimer, because mHandler is used without a null check. The loop
		// fields are cleared on the caller's thread first, so a tick already running sees STOP and
		// does not queue the next one.
		mLoopStatus = LOOPING_STATUS_STOP;
		mLoopStart  = 0;
		mLoopStep   = 0;
		mLoopCount  = 0;
		if( blocking )
			mStopWaiters.incrementAndGet();
		mHandler.removeMessages(QBTIMER_LOOP_MESSAGE);
		// Only one stop message stays queued; callers waiting on a replaced one are still released
		// through the shared counter.
		mHandler.removeMessages(QBTIMER_STOP_MESSAGE);
		mHandler.sendEmptyMessage(QBTIMER_STOP_MESSAGE);
		if( blocking )
		{
			try {
				mSignalStop.acquire();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
