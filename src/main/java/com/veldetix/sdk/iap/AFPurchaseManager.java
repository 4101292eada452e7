/*
 * Sends stored purchases to the server one at a time and keeps them in a persistent queue until
 * each is accepted. logPurchase validates a purchase, adds it to the queue and calls startRequest.
 * startRequest refreshes device data on the UI thread and then hands an AFPurchaseWorker to a
 * single-thread executor. The worker fetches a starting purchase index when none is stored. It
 * then sends the queue head with the next index, saving the index the server returns and removing
 * the head after each success. Failures go through startRequestAfter, which arms a retry timer;
 * retryCount is shared by all these paths and caps timed retries at five until a fully drained
 * queue resets it.
 */
package com.veldetix.sdk.iap;

import android.app.Activity;
import android.content.Context;

import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.request.AFPurchaseIndexReqeust;
import com.veldetix.sdk.request.AFPurchaseReqeust;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.AFTimer;
import com.veldetix.sdk.view.AFActivityManager;

import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AFPurchaseManager {
	private static AFPurchaseManager instance = null;
	
	private ExecutorService executorService = null;
	
	private AFTimer retryTimer = new AFTimer();
	/**
	 * Counts timer-scheduled retries since the queue was last drained. Once it reaches
	 * maxRetryCount, startRequest and startRequestAfter both return early, so even new purchases
	 * are only queued, not sent, until resetRetry runs.
	 */
	private int retryCount = 0;
	private final int maxRetryCount = 5;
	
	public static AFPurchaseManager getInstance() {
		if (instance == null) {
			instance = new AFPurchaseManager();
        }
		
		return instance;
	}
	
	/**
	 * With one thread, workers run one after another in submission order, so two workers never
	 * send from the queue at the same time.
	 */
	private AFPurchaseManager() {
		// create a thread pool with 1 thread
		executorService = Executors.newFixedThreadPool(1);
	}
	
	/**
     * 구매요청 함수이다. 입력된 AFPurchase객체는 검증된 후 영속성으로 관리되는 Queue에 저장되며,
     * 발급된 Index순서대로(FIFO) 서버에 전송된다. 전송에 실패하면 최대 리트라이 횟수까지 재시도한다.
     * 
     * exceptionListener는 구매정보 검증에 실패한 경우 호출된다.
     * 
	 * @param purchase 결제된 결과값을 표현하는 구매정보 객체
	 * @param exceptionListener 구매정보 검증중 error가 발생한 경우 호출되는 객체
	 */
	public void logPurchase(AFPurchase purchase, final AFPurchaseExceptionListener exceptionListener) {
		try {
			validatePurchase(purchase);
		} catch (AFException e) {
			AFLogger.d("[AFPurchaseWorker] validatePurchase.Error :: " + e);
			
			if (exceptionListener != null) {
				exceptionListener.onException(purchase, e);
			}
			
			return;
		}
		
		AFLogger.d("[AFPurchaseManager.logPurchase] :: " + purchase.toString());
		
		Context context = AFActivityManager.getInstance().getApplicationContext();
		
		// If no application context is available, the purchase is neither queued nor reported to
		// the listener.
		if (context != null) {
			AFPurchaseQueue.getInstance(context).add(purchase);
			
			startRequest();
		}
	}
	
	public boolean isEmpty() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		// A missing context counts as an empty queue.
		return context == null || AFPurchaseQueue.getInstance(context).size() == 0;
	}
	
	// 구매정보 객체에 대한 validation check
	private void validatePurchase(AFPurchase p) throws AFException {
		if (p == null) throw new AFException(AFExceptionCode.INVALID_AFPURCHASE, new Object[]{"purchase is null"});
		
		if (p.getCurrencyType() == null) throw new AFException(AFExceptionCode.INVALID_AFPURCHASE, new Object[]{"AFPurchase.Type is null"});
		
		if (p.getItemId() == null || p.getItemId().length() == 0) {
			throw new AFException(AFExceptionCode.INVALID_AFPURCHASE, new Object[]{"ItemId is null or empty"});
		}
		
		if (p.getCurrencyCode() == null || p.getCurrencyCode().length() == 0) {
			throw new AFException(AFExceptionCode.INVALID_AFPURCHASE, new Object[]{"CurrencyCode is null"});
		}
		
		// Zero and negative prices both fail this check.
		if (p.getPrice() <= 0) {
			throw new AFException(AFExceptionCode.INVALID_AFPURCHASE, new Object[]{"Price must be greater than zero"});
		}
	}

	// 구매요청 함수 혹은 retry timer callback 시 호출됨
	public void startRequest() {
		retryTimer.stop();
		
		if (checkRetry() == false) {
			return;
		}
		
		// With no current activity, nothing is scheduled and no retry is armed; the purchases stay
		// queued until the next call.
		Activity activity = AFActivityManager.getInstance().getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Context context = AFActivityManager.getInstance().getApplicationContext();
					
					if (context != null) {
						try {
							// If fetching device data throws, this attempt ends with no worker and
							// no retry timer.
							DeviceInfo.sharedDevice().fetchData(context);
						} catch (Exception e) { return; }
						
						executorService.execute(new AFPurchaseWorker());
					}
				}
			});
		}
	}
	
	// 지정한 시간(ms) 후 재요청
	private void startRequestAfter(long after) {
		retryTimer.stop();
		
		// Delays below 1 ms mean do not retry, so a zero or negative delay ends the retry chain
		// here.
		if (after < 1) {  
			AFLogger.d("[AFPurchaseManager.startAfter] DO NOT RETRY :: " + after);
			return;
		}
		
		if (checkRetry() == false) {
			return;
		}
		
		// Only scheduled retries count toward the cap. For example, after five failed sends
		// retryCount is 5, and checkRetry refuses a sixth.
		++retryCount;
		
		AFLogger.d("[AFPurchaseManager.startAfter] :: after = " + after + "ms, retryCount = " + retryCount);
		
		retryTimer.start(after, new TimerTask() {
			public void run() {
				startRequest();
			}
		});
	}

	private boolean checkRetry() {
		boolean retry = true;
		
		if (retryCount >= maxRetryCount) {
			AFLogger.d("[AFPurchaseManager.start] Max retryCount reached :: " + maxRetryCount);
			
			retry = false;
		}
		
		return retry;
	}
	
	/**
	 * Within this class, it is called only by the worker after the queue has been drained without
	 * errors.
	 */
	public void resetRetry() {
		retryCount = 0;
	}

	private class AFPurchaseWorker implements Runnable {
		public AFPurchaseWorker() {
		}
		public void run() {
			Context context = AFActivityManager.getInstance().getApplicationContext();
			
			// Without a context the worker cannot open the queue, so it tries again after the
			// default 10000 ms.
			if (context == null) {
				startRequestAfter(AFPurchaseQueue.RETRY_DEFAULT_TIMER);
				return;
			}
			
			AFPurchaseQueue queue = AFPurchaseQueue.getInstance(context);
			
			int purchaseIndex = queue.getPurhcaseIndex();
			AFLogger.d("[AFPurchaseWorker] current purchaseIndex :: " + purchaseIndex);
			
			// 초기화 blocking call
			if (purchaseIndex == AFPurchaseQueue.PURCHASE_DEFAULT_INDEX) {
				// 최초 최신 purcahseIndex 받아오기
				AFPurchaseIndexReqeust indexRequest = AFRequestManager.getInstance().requestPurchaseIndex();
			
				// A zero delay means the server gave none, so the default 10000 ms is used, and a
				// positive delay is used as given. A negative delay schedules nothing and the
				// stored index stays -1, so the next startRequest fetches it again.
				if (indexRequest.isError() == true) {
					AFLogger.d("[AFPurchaseWorker] AFPurchaseIndexReqeust.Error :: purchaseIndex = " + purchaseIndex +
							", getRetryTimerMilliseconds = " + indexRequest.getRetryTimerMilliseconds());
					
					// 음수(RETRY_TIMER_NONE 등)인 경우 retry 하지 않음
					if (indexRequest.getRetryTimerMilliseconds() == AFPurchaseQueue.RETRY_TIMER_NULL) {
						
						startRequestAfter(AFPurchaseQueue.RETRY_DEFAULT_TIMER);
					} else if (indexRequest.getRetryTimerMilliseconds() > 0) {
						
						startRequestAfter(indexRequest.getRetryTimerMilliseconds());
					}
					return;
				} else {
					AFLogger.d("[AFPurchaseWorker] AFPurchaseIndexReqeust.OK getPurchaseIndex :: " + indexRequest.getPurchaseIndex());
					
					purchaseIndex = indexRequest.getPurchaseIndex();
					
					// Saving the fetched index lets later runs skip this request as long as the
					// stored value is not -1.
					queue.setPurhcaseIndex(purchaseIndex);
				}
			}
		
			AFLogger.d("[AFPurchaseWorker] purchaseQueue.size :: " + queue.size());
			
			// purchase request
			while (queue.size() > 0) {
				// getFirst returns the list's own object, which lets queue.remove(p) find it by
				// identity after the send.
				AFPurchase p = queue.getFirst();
				
				Date date = null;
				long offset = 0;
				
				// A caller-set date is sent as given, with an offset of 0. Otherwise date stays
				// null and the offset is the whole seconds since build; for example, a purchase
				// stamped 12,500 ms ago gives 12.
				if (p.isUserSetPurchaseTime == true) {
					date = p.getPurchaseDate();
				} else {
					long purchasedTime = p.getPurchaseDate().getTime();
					long currentTime = new Date().getTime();
					
					// 타임차이를 seconds로 구함
					offset = (currentTime-purchasedTime)/1000;
				}
				
				AFLogger.d("[AFPurchaseWorker] current AFPurchase :: " + p.toString() + " :: purchaseIndex+1 = " + 
						(purchaseIndex + 1) + ", validPurchasedDate = " + date + ", delayOffset = " + offset);
				// 서버에 구매요청
				AFPurchaseReqeust purchaseRequest = AFRequestManager.getInstance().requestPurchase(p, purchaseIndex+1, date, offset);
				
				// The server receives the stored index plus one, for example 41 after a stored 40.
				// On success, the index the server returns is stored, so the next purchase
				// continues from the server's value.
				if (purchaseRequest.isError() == true) {
					AFLogger.d("[AFPurchaseWorker] AFPurchaseReqeust.Error :: purchaseIndex = " + purchaseIndex + 
							", getRetryTimerMilliseconds = " + purchaseRequest.getRetryTimerMilliseconds());
					
					// Even after the purchase is dropped and the index reset to -1, a run is still
					// scheduled so the remaining purchases are sent after a fresh index fetch.
					if (purchaseRequest.getRetryTimerMilliseconds() < 0) {
						
						// retry 하지 않는 오류: 인덱스를 초기화하고 해당 구매정보를 큐에서 제거
						purchaseIndex = AFPurchaseQueue.PURCHASE_DEFAULT_INDEX;
						
						queue.setPurhcaseIndex(purchaseIndex);
						queue.remove(p);
						
						startRequestAfter(AFPurchaseQueue.RETRY_DEFAULT_TIMER);
					} else if (purchaseRequest.getRetryTimerMilliseconds() == AFPurchaseQueue.RETRY_TIMER_NULL) {
						
						startRequestAfter(AFPurchaseQueue.RETRY_DEFAULT_TIMER);
					} else {
						
						startRequestAfter(purchaseRequest.getRetryTimerMilliseconds());
					}
					
					// In the zero and positive delay cases the failed purchase stays at the head,
					// so a retry resends it before any later purchase.
					return;
				} else {
					AFLogger.d("[AFPurchaseWorker] AFPurchaseReqeust.OK getPurchaseIndex :: " + purchaseRequest.getPurchaseIndex());
					
					purchaseIndex = purchaseRequest.getPurchaseIndex();
					
					queue.setPurhcaseIndex(purchaseIndex);
					queue.remove(p);
				}
			}
			
			// Reached only when every queued purchase was accepted, which restores the full retry
			// budget.
			resetRetry();
			AFLogger.d("[AFPurchaseWorker] is DONE w/o errors!");
		}
	}
}
