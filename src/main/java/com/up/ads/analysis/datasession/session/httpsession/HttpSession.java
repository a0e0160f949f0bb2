/*
 * Keeps a locked queue of HttpRequest objects and sends them from a task posted on the handler
 * inherited from BaseSessionQueue. addRequestData wraps a list and enqueues it. The send task
 * merges small waiting requests into the head and packs a batch. It sends the batch through
 * NetworkSender, then resends it, moves on to the next batch or drops the request, depending on
 * the retry and failure counts. The running and scheduled flags are checked before each post, so a
 * new task is posted only when none is running or pending. waitingForNetwork is set when the
 * callback reports no connection, and it lets onNetWorkChanged restart sending once the network
 * returns.
 */
package com.up.ads.analysis.datasession.session.httpsession;

import com.up.ads.analysis.util.Logger;
import com.up.ads.analysis.datasession.session.BaseSessionQueue;
import com.up.ads.analysis.network.http.NetworkSender;
import com.up.ads.analysis.network.monitor.ALYNetWorkCallback;
import com.up.ads.analysis.network.monitor.NetWorkMonitor;
import com.up.ads.analysis.sdk.api.SdkConfig;

import java.util.List;

/**
 * HTTP 发送数据会话管理类
 * 
 * HTTP 发送后失败可能是网络断开或其他异常导致的，
 * 本类负责对失败的数据进行重试（延时重发）逻辑处理
 *
 */
public class HttpSession extends BaseSessionQueue<HttpRequest> implements ALYNetWorkCallback {
	
	
	/**
	 * Supplies the network state and is told when each batch finishes; with no callback the
	 * network is treated as connected.
	 */
	private ALYHttpSessionCallback callback;
	private int requestCounter;
	/**
	 * Set when sending stops because the network is down; only then does a reconnect trigger
	 * retryAfterDelay.
	 */
	private boolean waitingForNetwork;

	public HttpSession() {
		super();
		// Registers for network changes so onNetWorkChanged can resume a paused queue.
		NetWorkMonitor.getInstance().addCallback(this);
	}

	public void setCallback(ALYHttpSessionCallback cb) {
		this.callback = cb;
	}
	


	public boolean isBacklogged() {
		return getQueueSize() >= 2;
	}

	public int getPendingCount() {
		return this.pending == null ? 0 : this.pending.size();
	}

	/**
	 * Reads the size under the read lock, unlike getPendingCount.
	 */
	public int getQueueSize() {
		lockRead();
		int i = this.pending == null ? 0 : this.pending.size();
		unlockRead();
		return i;
	}

	/**
	 * 添加需要发送的数据到服务器
	 * @param data 待发送的数据信息
	 */
	public void addRequestData(List data) {
		if (data != null && data.size() > 0) {
			enqueueRequest(new HttpRequest(data));
		}
	}

	/**
	 * 将 request 添加到内存等待发送队列
	 * @param request  待发送的请求实体对象
	 */
	private void enqueueRequest(HttpRequest request) {
		boolean isRunning = false;
		boolean isScheduled = false;

		lockWrite();
		this.pending.add(request);
		this.requestCounter++;
		// Ids start at 1 and are used only in the log lines below.
		request.requestId = this.requestCounter;
		isRunning = this.running;
		isScheduled = this.scheduled;
		unlockWrite();

		if (SdkConfig.debug) {
			Logger.log("addRequest size: " + this.pending.size());
		}

		// A running task picks up the new request in its loop, and a scheduled one will run
		// anyway, so a post is needed only when neither flag is set.
		if ((!isRunning) && (!isScheduled)) {
			this.scheduled = true;
			this.handler.postDelayed(this.sendTask, 50L);
		}
	}

	/**
	 * 本地缓存待发送数据的方法中尝试重新发送数据的定时任务
	 */
	private Runnable sendTask = new Runnable() {
		@Override
		public void run() {
			// Cleared first so that retryAfterDelay or a new request can post the task again after
			// this run.
			HttpSession.this.scheduled = false;
			if (callback != null && !callback.isNetworkConneted()) {
				waitingForNetwork = true;
				if (SdkConfig.debugNetwork) {
					Logger.log("mTryExeHttpSendRequestRun，网络未连接，停止发送，等待网络");
				}
				return;
			} else {
				waitingForNetwork = false;
			}

			boolean foundRequest = true;
			HttpRequest request = null;
			String currentValues = null;

			while (foundRequest) {
				foundRequest = false;
				request = null;
				HttpSession.this.lockWrite();
				HttpSession.this.running = true;
				int length = pending.size();
				if (SdkConfig.debug) {
					Logger.log("mTryExeHttpSendRequestRun list size: " + HttpSession.this.pending.size());
				}
				if (length > 0) {
					foundRequest = true;
					request = pending.get(0);
					if (SdkConfig.debug) {
						Logger.log("mTryExeHttpSendRequestRun request: " + request + "，geTryTimes: " + request.getRetryCount());
					}
					
					// 数据列表少于50条时，把后面尚未开始发送的请求合并到当前请求中
					if (request.dataList != null
							&& request.getOffset() == 0 && request.dataList.size() < 50) {
						// Worked case: the head has 30 records and the next two waiting requests
						// have 40 and 10. The 40 are appended, giving 70, and the size check then
						// stops merging, leaving the 10 queued. remove shifts later entries down,
						// so i is not advanced after a merge.
						int i = 1;
						while (i < length && request.dataList.size() < 50) {
							HttpRequest newRequest = pending.get(i);
							// Only requests with offset 0 are merged, because none of their
							// records has been packed yet.
							if (newRequest.dataList != null
									&& newRequest.getOffset() == 0) {
								request.dataList.addAll(newRequest.dataList);
								pending.remove(newRequest);
								length = pending.size();
								continue;
							}
							i++;
						}
					}
				} else {
					// Cleared under the lock, so a request added from here on posts sendTask again.
					HttpSession.this.running = false;
				}
				HttpSession.this.unlockWrite();

				// A null request means the queue was empty; foundRequest is false, so the loop
				// ends.
				if (request == null)
					continue;
				if (request.dataList == null) {
					continue;
				}
				// 非重试且已没有待发送的数据时，直接从队列中移除
				boolean retrying = request.getRetryCount() > 0;

				if (!retrying && !request.hasMore()) {
					HttpSession.this.lockWrite();
					pending.remove(request);
					HttpSession.this.unlockWrite();
					continue;
				}

				// 如果已经重试过，重发上次打包的数据，否则重新打包数据
				if (retrying) {
					currentValues = request.getValues();
				} else {
					currentValues = request.restartBatch();
				}

				if (currentValues == null) {
					HttpSession.this.lockWrite();
					pending.remove(request);
					HttpSession.this.unlockWrite();
					continue;
				}

				if (SdkConfig.debug) {
					Logger.log("[Request-" + request.requestId + "-P"
							+ request.getBatchCount() + "]第"
							+ (1 + request.getRetryCount()) + "次"
							+ request.getLastBatchSize() + "条发送数据的id列表："
							+ request.getIds());
				}
				boolean success = NetworkSender.send(currentValues);
				// Only failed sends count toward the limit in hasTooManyFailures.
				if (!success) request.incrementFailCount();

				if (success) {
					if (SdkConfig.debug) {
						Logger.log("[Request-" + request.requestId + "-P"
								+ request.getBatchCount() + "]第"
								+ (1 + request.getRetryCount()) + "次发送数据成功");
					}
					// finishRequest keeps the request at the head while records remain, so the
					// next pass packs its next batch.
					HttpSession.this.finishRequest(request, true);
					continue;
				} else {
					if (SdkConfig.debug) {
						Logger.log("[Request-" + request.requestId + "-P"
								+ request.getBatchCount() + "]第"
								+ (1 + request.getRetryCount()) + "次发送数据失败");
					}

					// A request is given up after three retries or more than 128 failed sends. All
					// of its unsent data is dropped along with it.
					if (!request.canRetry()
							|| request.hasTooManyFailures()) {
						HttpSession.this.finishRequest(request, false);
						// 网络仍连接时，放弃当前请求并尝试发送其他数据
						if (callback == null || callback.isNetworkConneted()) {
							if (SdkConfig.debug) {
								Logger.log("mTryExeHttpSendRequestRun give up current request，try to send other datas. ");
							}
							continue;
						}
						waitingForNetwork = true;
					} else {
						// While connected, a failed batch is resent at once. retryCount goes from
						// 0 to 3 over three failures and the fourth failure gives up, so one batch
						// is sent at most four times.
						if (callback == null || callback.isNetworkConneted()) {
							request.incrementRetryCount();
							continue;
						} else {
							if (SdkConfig.debug) {
								Logger.log("[Request-" + request.requestId + "-P"
										+ request.getBatchCount()
										+ "]第"
										+ (1 + request.getRetryCount())
										+ "网络未连接，中断发送");
							}

							// 当前发送阶段避免立刻再发送错误数据,数据重发次数+1
							if (request.getRetryCount() == 0) {
								// Raising it from 0 marks the request as retrying, so the next run
								// resends the held values instead of packing past them.
								request.incrementRetryCount();
							}
							if (SdkConfig.debug) {
								Logger.log("mTryExeHttpSendRequestRun failed request: " + request + "，geTryTimes: " + request.getRetryCount());
							}
							HttpSession.this.waitingForNetwork = true;
						}
					}
				}
				// Reached only when the network is down; sending then waits for onNetWorkChanged
				// or another retryAfterDelay.
				break;
			}

			HttpSession.this.lockRead();
			// Marks the task idle so retryAfterDelay and enqueueRequest can post it again.
			HttpSession.this.running = false;
			if (SdkConfig.debug) {
				Logger.log("HttpSession mTryExeHttpSendRequestRun 执行完成，剩余任务数：" + HttpSession.this.pending.size());
			}
			HttpSession.this.unlockRead();
		}
	};

	/**
	 * 发送失败后，开启定时器尝试重新发送
	 * @param delay 延时时间
	 */
	public void retryAfterDelay(int delay) {
		boolean isRunning = false;
		boolean isScheduled = false;

		lockRead();
		isRunning = this.running;
		isScheduled = this.scheduled;
		unlockRead();

		// While a task is running or already posted, this does nothing, because that task will
		// carry the queue forward.
		if ((!isRunning) && (!isScheduled)) {
			this.scheduled = true;
			this.handler.postDelayed(this.sendTask, delay);
		} else {
			if (SdkConfig.debug) {
				Logger.log("doTryAgain 当前任务繁忙，busing：" + isRunning + "，existDelayTrying "
						+ isScheduled);
			}
		}
	}

	/**
	 * 单包请求执行后的后续事件处理
	 * 
	 * @param request  请求实体对象
	 * @param success  请求是否成功的标志位, TRUE:成功， FALSE：失败
	 */
	private void finishRequest(HttpRequest request, boolean success) {
		if (SdkConfig.debug) {
			Logger.log("doFinishAfterHttpPost success：" + success);
		}
		
		// 如果之前请求中断过，则成功后重置重发阈值
		if (success)
			request.resetRetryCount();
		
		// 将本请求的数据从队列中移除
		if (!success || !request.hasMore()) {
			this.lockWrite();
			this.pending.remove(request);
			this.unlockWrite();
		}

		if (this.callback != null) {
			if (SdkConfig.debug) {
				Logger.log("doFinishAfterHttpPost call requestComplete");
			}
			// Called for every finished batch, not once per request.
			this.callback.requestComplete(request, success);
		}

	}


	@Override
	public void onNetWorkChanged(boolean connected, boolean isWifi) {
		if (SdkConfig.debug) {
			Logger.log("ALYHttpSession onNetWorkChanged, connted: "
					+ connected + ",iswifi: " + isWifi + ", waitnetwork: "
					+ waitingForNetwork);
		}

		// A reconnect is ignored unless a run stopped for lack of network, so an idle or busy
		// queue is left alone.
		if (waitingForNetwork && connected) {
			waitingForNetwork = false;
			this.retryAfterDelay(100);
		}
	}
}
