/*
 * Describes one ad as nested parts (impression content, frame decoration, view settings and
 * reward) plus flags for caching, display, clicks, activity and test mode. The constructor builds
 * every nested part, so callers can write nested fields without null checks. reset clears most
 * flags and frees the frame bitmaps so the object can be reused. isValid and isActive decide
 * whether the ad can be shown: validity depends on the view type, and activity depends on caching
 * and the frame's expiry date.
 */
package com.veldetix.ads;

import android.graphics.Bitmap;

import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.reward.AFRewardItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdInfo implements Cloneable{
	public enum REWARD_CHECK_PHASE{
		NONE,
		INCOMPLETED,
		INSTALL_CHECK_COMPLETED,
		COMPLETED,
	}
	
	public enum REWARD_LOGIC_TYPE{
		LOGIC_NONE,
		LOGIC_INSTALL_CHECK,
	}

	public class Impression {
		public String accessToken;
		public String adImpressionId;
		public String clickUrl;
		public String htmlCode;
		public String adType;
		public String adImagePath;
		public Bitmap adImage;
		public String installIdentifier;
		public boolean isLogicUsed;
	}
	
	public class ViewData {
		public AFGlobal.DEFAULT_VIEW_TYPE viewType;
		/**
		 * Zero or any negative value turns auto-close off, because useAutoClose only tests for a
		 * value above zero.
		 */
		public int autoCloseTimeoutInterval = 0; // [sec]
		public boolean displayCloseButton;
		public boolean canCloseWhenClickedBg;
		public boolean isOverridingCloseMode;
		public int contentSizeTypeIndex;
		public ViewData() {
			// INVALID stays until a type is assigned, and isValid treats every type other than
			// NATIVE by the HTML rule.
			viewType = AFGlobal.DEFAULT_VIEW_TYPE.INVALID;
		}
	}
	
	public class Frame {
		public class Bar {
			public int height;
			public class Title {
				public String align;
				public String imagePath;
				public Bitmap image;
				public boolean visible;
			}
			public Title title;
			public class Background {
				public String imagePath;
				public Bitmap image;
			}
			public Background bg;
			public Bar() {
				title = new Title();
				bg = new Background();
			}
		}
		public class Badge {
			public String imagePath;
			public Bitmap image;
		}
		public Bar bar;
		public Badge badge;
		public String frameColor;
		public Date expireDate;
		public Frame() {
			bar = new Bar();
			badge = new Badge();
		}
	}
	
	public class Reward {
		public String token;
		public int expireSeconds;
		public List<AFRewardItem> items;
		public REWARD_CHECK_PHASE status;
		public REWARD_LOGIC_TYPE logicType;
		public boolean valid = false;
		public Reward() {
			items = new ArrayList<AFRewardItem>();
		}
		public boolean hasReward(){
			// True as soon as the list holds one item; the list is created empty in the
			// constructor, so it is never null here.
			return items.size() > 0 ? true:false;
		}
	}
	
	public String sessionId;
	
	public void setAutoCloseTimeoutInterval(int second) {
		this.viewData.autoCloseTimeoutInterval = second;
	}

	public int getAutoCloseTimeoutInterval() {
		return this.viewData.autoCloseTimeoutInterval;
	}

	public boolean useAutoClose() {
		return this.viewData.autoCloseTimeoutInterval > 0;
	}

	/**
	 * super.clone copies fields shallowly, so the clone shares the nested Impression, Frame,
	 * ViewData and Reward objects and their bitmaps with the original. A change made through one
	 * is seen through the other. The catch cannot run, because the class implements Cloneable.
	 */
	@Override
    public Object clone() {
		Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {}

        return obj;
     }
	@Override
    protected void finalize() {
    }
    
	public Impression impression;
	public Frame frame;
	public ViewData viewData;
	public Reward reward;
	
	public AdInfo()
	{
		impression = new Impression();
		frame = new Frame();
		viewData = new ViewData();
		reward = new Reward();
	}
	
	/**
	 * isClicked is not cleared here. The impression image is never recycled by this method; its
	 * reference is dropped only when the bitmap is already recycled. The three frame bitmaps are
	 * recycled and nulled.
	 */
	public void reset()
	{
		isDisplayed = false;
		isCached = false;
		isTestModeEnabled = false;
		isCached = false;
		isActive = false;
		if(impression.adImage!=null&&impression.adImage.isRecycled()) {
			impression.adImage = null;
		}
		if(frame.bar.bg.image!=null) {
			frame.bar.bg.image.recycle();
			frame.bar.bg.image = null;
		}
		if(frame.bar.title.image!=null) {
			frame.bar.title.image.recycle();
			frame.bar.title.image = null;
		}
		if(frame.badge.image!=null) {
			frame.badge.image.recycle();
			frame.badge.image = null;
		}
	}

	public boolean isTestModeEnabled() {
		return isTestModeEnabled;
	}

	public void setTestModeEnabled(boolean isTestModeEnabled) {
		this.isTestModeEnabled = isTestModeEnabled;
	}

	private boolean isTestModeEnabled;
	
	public boolean isCached() {
		return isCached;
	}

	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}
	private boolean isCached;
	
	/**
	 * For NATIVE, both a non-empty adImagePath and a loaded adImage are required. For any other
	 * type, valid stays true and only htmlCode matters. For example, a banner whose htmlCode
	 * contains "action/back" passes, and a NATIVE ad with a path but a null bitmap fails.
	 */
	public boolean isValid()
	{
		boolean valid=true;
		boolean img = false;
		if(viewData.viewType==AFGlobal.DEFAULT_VIEW_TYPE.NATIVE)
		{
			img = (impression.adImagePath!=null && impression.adImagePath.length() > 0) ? true:false;
			valid = impression.adImage != null ? true:false;
		}
		else
		{
			img = (impression.htmlCode != null && impression.htmlCode.contains("action/back")) ? true:false;
		}
		if(img&&valid)
		{
			return true;
		}
		return false;
	}
	
	public boolean isExpired()
	{
		// Without an expiry date the ad never expires.
		if(frame.expireDate != null)
		{
			return new Date().after(frame.expireDate);
		}
		return false;
	}
	
	public boolean isActive() {
		// Ads that are not cached count as active regardless of the flag or expiry. Cached ones
		// need setActive(true) and an expiry date not yet passed.
		if(!isCached)
			return true;
		
		return (isActive && !isExpired());
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	private boolean isActive;
	
	public boolean isDisplayed() {
		return isDisplayed;
	}

	public void setDisplayed(boolean isDisplayed) {
		this.isDisplayed = isDisplayed;
	}
	private boolean isDisplayed;
	
	public boolean isClicked() {
		return isClicked;
	}

	public void setClicked(boolean isClicked) {
		this.isClicked = isClicked;
	}
	private boolean isClicked;
	
	public boolean hasClickUrl() {
		return (impression.clickUrl != null && impression.clickUrl.length() > 0) ? true : false;
	}

	public String getClickUrl() {
		return impression.clickUrl;
	}

	public boolean hasReward(){
		// Guards against a null reward, since the public field can be replaced.
		return (reward != null) && reward.hasReward();
	}
	
	public boolean isLogicUsed() {
		return (impression != null && impression.isLogicUsed);
	}
}
