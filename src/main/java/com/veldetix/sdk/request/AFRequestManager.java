package com.veldetix.sdk.request;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.reward.AFRewardManager;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds at most one pending request per event index; starting a new impression, cache or active
 * request for an index replaces whatever was stored under it.
 */
public class AFRequestManager {

	// AFRequestManager instance
	private static AFRequestManager instance = null;

	// Request Holder
	private Hashtable<Integer, AFRequest> requestTable = new Hashtable<Integer, AFRequest>();
    // time limit
    private long timeout = AFGlobal.DEFAULT_REQUEST_TIMEOUT;



	// singleton
	public static AFRequestManager getInstance()
	{
		// Lazy creation with no lock, so two threads calling this at once can each build an
		// instance.
		if (instance == null)
		{
			instance = new AFRequestManager();
		}

		return instance;
	}


    /**
     * Returns null when nothing is stored for the index.
     */
    public AFRequest getRequest(int eventIndex)
    {
        return requestTable.get(eventIndex);
    }


    /**
     * Action : Cancel all requests remained (forced)
     */
    public void cancelAllRequests()
    {
        // clear all requests
        Iterator<AFRequest> iterator = requestTable.values().iterator();
        // Removal goes through the iterator; calling requestTable.remove inside this loop would
        // throw ConcurrentModificationException.
        while(iterator.hasNext()) {
            // cancel request
            AFRequest request = iterator.next();
            request.cancel();

            // remove from hash
            iterator.remove();
        }
    }


    /**
     * action :  Display Ad (forced by eventIndex)
     * condition : (1) impression for eventIndex exists and cache is valid
     *                 ==> handle ad according to AFImpressionResponse
     *             (2) impression doesn't exist or cache is invalid
     *                 ==> perform impression + activity (with AFImpressionResponse)
     */
    public void load(int eventIndex)
    {
        // find impression request
        AFRequest request = requestTable.get(eventIndex);

        // No stored request means no cache and no active request, so a fresh impression is
        // started.
        if (request == null) {
            // (2) impression doesn't exist
            requestImpression(eventIndex);

        } else {
            // (1) impression exists!!

            switch (request.getRequestType())
            {
            case IMPRESSION:
                AFImpressionRequest impressionRequest = (AFImpressionRequest) request;

                // An ad is shown from cache only if it was a cache request that finished without
                // error and is still valid; any other state falls through to a new impression.
                if ( impressionRequest.isCache() == true &&
                     impressionRequest.isFinished() == true &&
                     impressionRequest.isError() == false &&
                     impressionRequest.isCacheValid() == true )
                {
                    // cache is present and valid => perform active

                    // do active
                    requestTable.remove(eventIndex);
                    // The entry was removed first, so requestActive can store the active request
                    // under the same index.
                    requestActive(impressionRequest);

                } else {
                    // cache for the ad display is not valid
                    // cancel the request related to eventIndex

                    // cancel request
                    impressionRequest.cancel();

                    // clear
                    requestTable.remove(eventIndex);

                    // do impression (triggered by eventIndex)
                    requestImpression(eventIndex);
                }

                break;


            // A stored active request is cancelled and replaced, so loading the same index twice
            // restarts from an impression.
            case ACTIVE:
                // cancel active request and do impression again
                request.cancel();

                // clear
                requestTable.remove(eventIndex);

                // do impression (triggered by eventIndex)
                requestImpression(eventIndex);
                break;


            default:
                // Only IMPRESSION and ACTIVE requests are ever stored in the table, so any other
                // type ends up here.
                AFGlobal.onExceptionCaught(new AFException(AFExceptionCode.UNKNOWN_REQUEST_TYPE));
                break;
            }

        }

    }


    /**
     * run : Run code for each request in hash table, removing each one afterwards
     *
     */
    public void foreach(ForeachCodeFragment codeFragment)
    {
        // Every entry is removed after its callback runs, so the table is empty once this returns.
        Iterator<Map.Entry<Integer, AFRequest>> iterator = requestTable.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Integer, AFRequest> entry = iterator.next();
            // The callback must not change requestTable, or the iterator throws
            // ConcurrentModificationException on its next step.
            codeFragment.run(entry.getKey(), entry.getValue());
            iterator.remove();
        }
    }


    /**
     * clear all cache
     */
    public void clearCache()
    {
        // search for valid cache
        Iterator <Map.Entry<Integer, AFRequest>> iter = requestTable.entrySet().iterator();
        while(iter.hasNext()) {

            // find request
            Map.Entry<Integer, AFRequest> entry = iter.next();
            AFRequest request = entry.getValue();

            // Only cache impressions are cancelled; plain impressions and active requests are left
            // in place.
            if (request != null &&
                request.getRequestType() == AFRequestType.IMPRESSION)
            {
                AFImpressionRequest impressionRequest = (AFImpressionRequest) request;

                if (impressionRequest.isCache() == true)
                {
                    // found!
                    impressionRequest.cancel();
                    iter.remove();
                }
            }
        }
    }
    

    /**
     * clear all cache of ads that use logics
     */
    public void clearCacheByLogics()
    {
        // search for logic cached valid
        Iterator <Map.Entry<Integer, AFRequest>> iter = requestTable.entrySet().iterator();
        while(iter.hasNext()) {

            // find request
            Map.Entry<Integer, AFRequest> entry = iter.next();
            AFRequest request = entry.getValue();

            if (request != null && request.getRequestType() == AFRequestType.IMPRESSION)
            {
                AFImpressionRequest impressionRequest = (AFImpressionRequest) request;

                // Narrower than clearCache: a cache entry is dropped only when its ad info exists
                // and reports logic use.
                if (impressionRequest.isCache() == true &&
                    impressionRequest.getAdInfo() != null &&
                    impressionRequest.getAdInfo().isLogicUsed() == true)
                {
                    // found!
                    impressionRequest.cancel();
                    iter.remove();
                }
            }
        }
    }
    




    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // Packet Register Methods
    //
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

	// action : start sesion request -> register on server
    public void requestSession() {
        // Not stored in the table, so cancelAllRequests and load never see session requests.
        AFSessionRequest sessionRequest = new AFSessionRequest();
        sessionRequest.setTimeout(getTimeout());
        sessionRequest.start();
    }

    //action : impression request
    public void requestImpression(int eventIndex) {

        // on start load
        AFGlobal.onStartLoad();

        // create "impressionRequest" in AFRequestManager and store the request
        AFImpressionRequest impressionRequest = new AFImpressionRequest(eventIndex, false);
        // Uses the shared timeout set through setTimeout, unlike cache, reward and purchase
        // requests, which always use 5000 ms.
        impressionRequest.setTimeout(getTimeout());
        impressionRequest.start();

        // store
        requestTable.put(eventIndex, impressionRequest);
    }


    //action : Display Request (called when displaying Ad)
    public void requestDisplay(AFImpressionRequest impressionRequest) {
        AFDisplayRequest displayRequest = new AFDisplayRequest(impressionRequest);
        displayRequest.setTimeout(getTimeout());
        displayRequest.start();
    }


    //action : click request
    public void requestClick(AdInfo adInfo) {
        AFClickRequest clickRequest = new AFClickRequest(adInfo);
        clickRequest.setTimeout(getTimeout());
        clickRequest.start();
    }


    //action : impression request (cache)
    public void requestCache(int eventIndex) {

        // create "cacheRequest" in AFRequestManager and store the request
        AFImpressionRequest cacheRequest = new AFImpressionRequest(eventIndex, true);
        // Fixed at 5000 ms whatever setTimeout was given.
        cacheRequest.setTimeout(AFGlobal.DEFAULT_CACHE_REQUEST_TIMEOUT);
        cacheRequest.start();

        // store
        requestTable.put(eventIndex, cacheRequest);
    }


    //action : active request
    public void requestActive(AFImpressionRequest impressionRequest)
    {
        // on start load
        AFGlobal.onStartLoad();

        // create "activeRequest" in AFRequestManager and store the request
        AFActiveRequest activeRequest = new AFActiveRequest(impressionRequest);
        // Stored under the impression's event index, so a later load for that index finds ACTIVE
        // and restarts.
        activeRequest.setTimeout(getTimeout());
        activeRequest.start();

        // store
        requestTable.put(impressionRequest.getEventIndex(), activeRequest);
    }


    // action : request push registration to server
    public void requestPushRegistration()
    {
        AFPushRegistrationRequest registrationRequest = new AFPushRegistrationRequest();
        registrationRequest.setTimeout(getTimeout());
        registrationRequest.start();
    }


    // request push run to server
    public void requestPushRun(AFPushManager.AFPushToken token)
    {
        AFPushRunRequest pushRunRequest = new AFPushRunRequest(token);
        pushRunRequest.setTimeout(getTimeout());
        pushRunRequest.start();
    }
    

    // reward request to server (synchronous)
    public AFRewardRequest requestReward(AFRewardManager.RewardImpression rewardImpression) 
    {
        // start() runs the packet synchronously, so the returned request has already finished and
        // its error state can be read.
        AFRewardRequest rewardRequest = new AFRewardRequest(rewardImpression);
        rewardRequest.setTimeout(AFGlobal.DEFAULT_REQUEST_TIMEOUT);
        rewardRequest.start();
        return rewardRequest;
    }


    // purchase request to server (synchronous)
    public AFPurchaseReqeust requestPurchase(AFPurchase purchase, int purchaseIndex, Date validPurchasedDate, long delayOffset)
    {
        AFPurchaseReqeust purchaseRequest = new AFPurchaseReqeust(purchase, purchaseIndex, validPurchasedDate, delayOffset);
        purchaseRequest.setTimeout(AFGlobal.DEFAULT_REQUEST_TIMEOUT);
        purchaseRequest.start();
        return purchaseRequest;
    }


    // purchase index request to server (synchronous)
    public AFPurchaseIndexReqeust requestPurchaseIndex()
    {
        AFPurchaseIndexReqeust purchaseIndexRequest = new AFPurchaseIndexReqeust();
        purchaseIndexRequest.setTimeout(AFGlobal.DEFAULT_REQUEST_TIMEOUT);
        purchaseIndexRequest.start();
        return purchaseIndexRequest;
    }



    //////////////////////////////////////////////////////
    // getter / setter
    //////////////////////////////////////////////////////

    // set a timeout to a request
    public void setTimeout(long millisecond)
    {
        // Zero or negative values become 1 ms.
        millisecond = Math.max(millisecond, 1);
        this.timeout = millisecond;
    }

    public long getTimeout()
    {
        return this.timeout;
    }


    // code run for each request by foreach
    public interface ForeachCodeFragment
    {
        // define
        public void run(Integer eventIndex, AFRequest request);
    }
}
