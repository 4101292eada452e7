/*
 * Tracks ad impressions that promise a reward once another app is installed, and keeps them as a
 * JSON map in shared preferences, keyed by install identifier. addRewardImpressionAdInfo stores an
 * impression as INCOMPLETED. checkRewardItems runs either inline or on a thread pool and moves
 * each impression forward, first by looking for the installed package and then by asking the
 * server; it drops expired or refused impressions. getAvailableRewardItems hands out the items of
 * COMPLETED impressions and removes them. The checker and the put and remove helpers all lock on
 * the class.
 */
package com.veldetix.sdk.reward;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.packet.AFImpressionPacket;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.request.AFRewardRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AFRewardManager {

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // Global Constant
    //
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String HASH_KEY = "unchecked_impressions";
    /**
     * Intent extra name under which AFRewardActivity reads the click URL to open.
     */
    public static final String REWARD_CLICK_URL_BUNDLE_KEY = "ad_fresca_click_url";
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//
	// Local Variable
	//
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////
    // asynchrounous execution -> no wait
    private static final ExecutorService exec = Executors.newCachedThreadPool();
	
	/**
	 * 
	 * action : check the stored reward impressions, synchronously or in the background
	 *
	 */
    public static void checkRewardItems(final Context context, boolean isSynchronized)
    {
        // True runs the check on the calling thread and returns when it is done. False queues it
        // on the shared cached pool and returns at once, so the caller cannot tell when stored
        // statuses change.
        if (isSynchronized == true)
        {
            checkRewardItemsImpl(context);
        }
        else
        {
        	// asynchrounous execution -> no wait //
            exec.execute(new Runnable() {
            	
                @Override
                public void run() {
                    checkRewardItemsImpl(context);
                }
            });
            
        }
    }

	
	/*
	 * get available reward item list
	 * 
	 * Note:
	 * return all available items of completed impressions and remove those impressions
	 *
	 */
	public static List<AFRewardItem> getAvailableRewardItems(Context context)
	{
        // Items from every completed impression go into one list, so two completed impressions
        // that grant the same item name give two entries.
        List <AFImpressionPacket.RewardItemJson> totalItemList = new ArrayList<AFImpressionPacket.RewardItemJson>();
		
		// get stored impressions
        List<RewardImpression> rewardImpressions = fetchRewardImpressions(context);
	
		// push all valided ad items into 'totalItemList'
		for (RewardImpression rewardImpression : rewardImpressions)
		{
			// rewardStatus holds an enum ordinal, so it is compared against ordinal() rather than
			// against the enum itself.
			if (rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.COMPLETED.ordinal())
			{
                // fetch items
                totalItemList.addAll(rewardImpression.rewardItemList);
                // Each completed impression is removed as its items are taken, so a later call
                // does not return them again; each removal rewrites the whole stored map.
                removeImpression(context, rewardImpression);
			}
		}
	
		// check the remaining impressions in the background
		checkRewardItems(context, false);
		
		// convert "json" to public body (AFRewardItem)
		return convertJsonToRewardItem(totalItemList);
	}



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // data converter
    //
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
	public static List<AFRewardItem> convertJsonToRewardItem(List<AFImpressionPacket.RewardItemJson> jsonList)
	{
		List<AFRewardItem> itemList = new ArrayList<AFRewardItem>();
		
		// An exception inside the loop is swallowed and the items converted before it are kept; a
		// null list throws at the loop and gives an empty list.
		try {
			for (AFImpressionPacket.RewardItemJson json : jsonList) {
				AFRewardItem item = new AFRewardItem();
				item.setName(json.name);
				item.setQuantity(json.quantity);
				item.setUniqueValue(json.unique_value);
				itemList.add(item);
			}
		
		} catch (Exception e) {
		}
		
		return itemList;
	}

	
	public static List<AFImpressionPacket.RewardItemJson> convertRewardItemToJson(List<AFRewardItem> itemList)
	{
		List<AFImpressionPacket.RewardItemJson> jsonList = new ArrayList< AFImpressionPacket.RewardItemJson>();
		
		// Swallows exceptions in the same way, so a null item list gives an empty JSON list and a
		// failure partway through keeps only the earlier items.
		try {
			for (AFRewardItem item : itemList) {
				AFImpressionPacket.RewardItemJson json = new AFImpressionPacket.RewardItemJson();
				json.name = item.getName();
				json.quantity = item.getQuantity();
				json.unique_value = item.getUniqueValue();
				jsonList.add(json);
			}
		
		} catch (Exception e) {
		}
		
		return jsonList;
	}

	

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // impression caching
    //
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // local class //
    public static class RewardImpression
    {
        public String adImpressionId;
        /**
         * Also serves as the key of the stored map, so a second impression for the same app
         * replaces the first.
         */
        public String installIdentifier;
        /**
         * Ordinal of AdInfo.REWARD_CHECK_PHASE, which the checker advances from INCOMPLETED
         * through INSTALL_CHECK_COMPLETED to COMPLETED; reordering that enum would change what
         * stored values mean.
         */
        public int rewardStatus;
        /**
         * Ordinal of the reward logic type; it is stored but never read in this class.
         */
        public int rewardLogicType;
        /**
         * Sent together with adImpressionId in the reward request to claim the reward.
         */
        public String rewardToken;
        /**
         * Only INCOMPLETED impressions are tested against this date; once the install is detected,
         * the date is no longer checked.
         */
        public Date rewardExpireDate;       // Date can be stored by Gson
        public List<AFImpressionPacket.RewardItemJson> rewardItemList;
    }




	/**
	 * action : adding an impression for the app to be notified and get a reward.
	 * <p>
	 * Note: (1) the install identifier is the package name used to detect the installed app.
	 *       (2) reward expire seconds is a ttl (sec) for the rewards before they are invalidated.
	 *
	 * @param context (context for preferences)
	 * @param adInfo (impression and reward information)
	 *
	 */
	public static void addRewardImpressionAdInfo(Context context, AdInfo adInfo)
	{
	    // for expiration
        long time = ((new Date()).getTime()) + (adInfo.reward.expireSeconds * 1000);
        // The expiry is the current time plus the TTL in milliseconds; for example, expireSeconds
        // 3600 puts it 3,600,000 ms from now.
        Date rewardExpireDate = new Date(time);

		// add new impression
		adInfo.reward.status = AdInfo.REWARD_CHECK_PHASE.INCOMPLETED;

        // The caller's adInfo was also set to INCOMPLETED just above, and the stored copy takes
        // its status and logic type as ordinals.
        RewardImpression rewardImpression = new RewardImpression();
        rewardImpression.adImpressionId = adInfo.impression.adImpressionId;
        rewardImpression.installIdentifier = adInfo.impression.installIdentifier;
        rewardImpression.rewardStatus = adInfo.reward.status.ordinal();
        rewardImpression.rewardLogicType = adInfo.reward.logicType.ordinal();
        rewardImpression.rewardToken = adInfo.reward.token;
        rewardImpression.rewardExpireDate = rewardExpireDate;
        rewardImpression.rewardItemList = convertRewardItemToJson(adInfo.reward.items);

		// add the item into hash
		putImpression(context, rewardImpression);
	}
	
	
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // Check Package
    //
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean checkPackage(Context context, String packageName)
	{
        boolean found = false;
        PackageManager pm = context.getPackageManager();
        // Asks for all installed applications with no extra flags and scans them for an exact
        // package-name match; a null name never matches because equals(null) is false.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packages)
        {
            if (packageInfo.packageName.equals(packageName)) {
                found = true;
                break;
            }
        }

        return found;
	}


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //
    // auxilary (private) methods
    //
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private static void checkRewardItemsImpl(Context context) {

        // The whole pass holds the class lock, so two passes never overlap; the nested put and
        // remove calls take the same lock again, which Java monitors allow.
        synchronized (AFRewardManager.class)  {
            //////////////////////////////////////////////////
            //
            // get all stored impressions
            //
            //////////////////////////////////////////////////

            // find
            List<RewardImpression> rewardImpressions = fetchRewardImpressions(context);

            // Each impression is advanced as far as it can go in one pass. An INCOMPLETED one
            // whose app is now installed is saved as INSTALL_CHECK_COMPLETED and then falls
            // through to the server request below in the same iteration.
            for (RewardImpression rewardImpression : rewardImpressions)
            {
                ////////////////////////////////////////////////////
                // detect change status
                ////////////////////////////////////////////////////

                if ( rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.COMPLETED.ordinal() )
                {
                    // all done
                    continue;
                }


                ////////////////////////////////////////////////////
                // check expire (if not completed) --> expired!
                ////////////////////////////////////////////////////
                else if ((rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.INCOMPLETED.ordinal()) &&
                        (rewardImpression.rewardExpireDate.before(new Date())))
                {
                    // Only INCOMPLETED impressions expire; one past its date is deleted without
                    // checking whether the app was installed.
                    removeImpression(context, rewardImpression);
                    continue;
                }


                ////////////////////////////////////////////////////
                // check status (if not yet completed)
                ////////////////////////////////////////////////////
                else if (rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.INCOMPLETED.ordinal())
                {
                    // Install detection looks only at whether the package is present now, so an
                    // app that was installed before the impression was stored also counts.
                    boolean installCompleted = checkPackage(context, rewardImpression.installIdentifier);

                    if (installCompleted == false)
                    {
                        // do next time...
                        continue;
                    }
                    else
                    {
                        // otherwise continue
                        rewardImpression.rewardStatus = AdInfo.REWARD_CHECK_PHASE.INSTALL_CHECK_COMPLETED.ordinal();
                        // The intermediate status is saved before the network call, so if the
                        // request fails, the next pass skips the install check and goes straight
                        // to retrying the request.
                        putImpression(context, rewardImpression);
                    }
                }


                ////////////////////////////////////////////////////
                // ask the server for the reward
                ////////////////////////////////////////////////////
                if (rewardImpression.rewardStatus == AdInfo.REWARD_CHECK_PHASE.INSTALL_CHECK_COMPLETED.ordinal())
                {
                    AFRequestManager requestManager = AFRequestManager.getInstance();
                    // Runs synchronously on this thread with the default timeout, and its result
                    // is read right after it returns.
                    AFRewardRequest rewardRequest = requestManager.requestReward(rewardImpression);

                    // On an error nothing is stored, so the impression stays
                    // INSTALL_CHECK_COMPLETED and is retried on a later pass; impressions in that
                    // state are never expired here.
                    if (rewardRequest.isError() == false)
                    {
                        AdInfo adInfo = rewardRequest.getAdInfo();

                        // A valid reward marks the impression COMPLETED so that
                        // getAvailableRewardItems can hand out its items; an invalid one is
                        // deleted for good.
                        if ( adInfo.reward.valid == true )
                        {
                            // success! status changed
                            rewardImpression.rewardStatus = AdInfo.REWARD_CHECK_PHASE.COMPLETED.ordinal();
                            putImpression(context, rewardImpression);
                        }
                        else
                        {
                            // reward is not valid -> drop the stored impression
                            removeImpression(context, rewardImpression);
                        }
                    }
                }
            }

        }
    }


	// fetch impressions from preferences and decode
	private static List<RewardImpression> fetchRewardImpressions(Context context)
	{
		// get impression from preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
        // A missing preference defaults to "{}", which parses to an empty map and so gives an
        // empty list.
        String jsonStr = sharedPreferences.getString(HASH_KEY, "{}");

        // parse impression json into hashmap
        Map<String, RewardImpression> impressonMap = new Gson().fromJson(jsonStr, new TypeToken<Map<String, RewardImpression>>(){}.getType());
        Set<String> keys = impressonMap.keySet();

        // foreach...
        ArrayList<RewardImpression> rewardImpressions = new ArrayList<RewardImpression>();
        // Only the values are returned; each key, an install identifier, is also held inside its
        // value.
        Iterator<String> it =  keys.iterator();

        while(it.hasNext())
        {
            String key = it.next();
            RewardImpression rewardImpression = impressonMap.get(key);
            rewardImpressions.add(rewardImpression);
        }

        return rewardImpressions;
	}


	// put reward impression (with synchrounous)
	private static void putImpression(Context context, RewardImpression rewardImpression)
	{
        // The read, change and write all happen under the class lock, so concurrent puts and
        // removes cannot overwrite each other's changes.
        synchronized (AFRewardManager.class)  {
            // get impression from preferences
            SharedPreferences sharedPreferences = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
            String jsonStr = sharedPreferences.getString(HASH_KEY, "{}");

            // parse impression json into hashmap
            Map<String, RewardImpression> impressonMap = new Gson().fromJson(jsonStr, new TypeToken<Map<String, RewardImpression>>(){}.getType());
            // Keyed by install identifier, so putting an impression that is already stored
            // replaces it; this is how status updates are saved.
            impressonMap.put(rewardImpression.installIdentifier, rewardImpression);

            // serialize back to json
            jsonStr = new Gson().toJson(impressonMap);

            // do put
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(HASH_KEY, jsonStr);
            // commit writes synchronously, so the new map is stored before the lock is released
            // and the next fetch sees it.
            editor.commit();
        }
	}


    private static void removeImpression(Context context, RewardImpression rewardImpression)
    {
        synchronized (AFRewardManager.class)  {
            // get impression from preferences
            SharedPreferences sharedPreferences = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
            String jsonStr = sharedPreferences.getString(HASH_KEY, "{}");

            // parse impression json into hashmap
            Map<String, RewardImpression> impressonMap = new Gson().fromJson(jsonStr, new TypeToken<Map<String, RewardImpression>>(){}.getType());
            // Removal also goes by install identifier; removing a key that is absent leaves the
            // map unchanged, but the map is still rewritten.
            impressonMap.remove(rewardImpression.installIdentifier);

            // serialize back to json
            jsonStr = new Gson().toJson(impressonMap);

            // do put
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(HASH_KEY, jsonStr);
            editor.commit();
        }
    }

}
