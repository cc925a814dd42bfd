/*
 * Rotates the banner slot between Google, Amazon and house ads on a timer, keeping times and
 * counters in SaveData so they survive pauses and restarts. The constructor restores that data and
 * arms a 2-second timer. Each run of NextAd checks connectivity, picks a type with getAdType and
 * requests it from aa, ga or loadHouseAd. SwapCurrentAd slides the shown ad out before
 * setCurrentAd, and ShowCurrentAd slides the new one in and schedules the next NextAd when that
 * animation ends. pause and resume carry over how long the current ad has been up, and adClick
 * counts clicks per 24-hour window.
 */
package com.pelveria.emffree.ads;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelveria.emffree.R;
import com.pelveria.emffree.SaveData;
import com.pelveria.emffree.util.AppContext;

import java.util.Random;

/**
 * Main goal of this class is to provide a rotation scheme between
 * Google, Amazon, and house ads.
 */
public class AdRotation {

	/**
	 * Daily click count at which getAdType stops choosing Google and Amazon.
	 */
	private static final int AdClickLimit = 10;

	private static final int SecondsInADay = 24 * 3600;
	
	/**
	 * Seconds an ad stays up; sendHandlerMessage turns 55 into 55000 ms.
	 */
	private static final int AdRefreshRate = 55;

	public static final int googleAdType = 0;
	public static final int amazonAdType = googleAdType + 1;
	public static final int houseAdType = amazonAdType + 1;

	
	private static final int normalRotation = 0;
	private static final int cycleRotation = normalRotation + 1;
	private static final int randomRotation = 2;

	/**
	 * Fixed at normalRotation, so getAdType only takes its first case.
	 */
	private static final int rotationType = normalRotation;

	private static final String TAG = AdRotation.class.getSimpleName();

	/**
	 * Each is compared with 2 in getAdType and cleared when no type is available.
	 */
	public int amazonFails = 0;
	public int googleFails = 0;
	/**
	 * Counts consecutive offline NextAd runs; a value of 1 selects the 15-second retry.
	 */
	public int networkFails = 0;

	/**
	 * Type whose slide-in finished; SwapCurrentAd uses it to pick the view to slide out.
	 */
	public int adTypeDisplayed = -1;

	public int cycle = 0;
	public boolean tryAmazon = true;
	public boolean tryGoogle = true;
	public boolean tryHouseAd = false;
	/**
	 * True until the first ShowCurrentAd, telling SwapCurrentAd there is nothing to animate away.
	 */
	public boolean firstAd = true;
	public boolean paused = true;
	
	/**
	 * Lets a repeated house-ad request keep the shown house ad and only reschedule.
	 */
	public boolean houseAdLast = false;
	public boolean netState = false;
	
	public boolean adTestMode = false;
	public boolean adBottom = true;
	

	private Random random = new Random();

	private LinearLayout houseAd = null;
	
	private ViewGroup adViewContainer = null;
	/**
	 * Type last passed to ShowCurrentAd, -1 before any.
	 */
	private int loadedType = -1;
	/**
	 * Created on the constructing thread, so posted NextAd runs execute on that thread's looper.
	 */
	private Handler handler = new Handler();

	private AmazonAd aa;
	private GoogleAd ga;

	private AdFragment af;
	
	private SaveData data;
	
	
	public AdRotation(View view, AdFragment fragment, int adviewID,
			String amazonAppKey, String googleAppKey, boolean adTestMode,
			boolean tryHouseAd, boolean adBottom) {
		
		
		aa = new AmazonAd(this, amazonAppKey, adTestMode);
		ga = new GoogleAd(this, googleAppKey, adTestMode);

		af = fragment;
		this.tryHouseAd = tryHouseAd;
		this.adBottom = adBottom;
		
		adViewContainer = (LinearLayout) view.findViewById(adviewID);
		
		data = new SaveData(AppContext.getContext());
		// Loaded before checkDailyTime and getAdType read the stored values.
		data.restoreDataFromFile(null);

		checkDailyTime();
		
		if(this.adBottom == false)
		{
			Resources resources = AppContext.getContext().getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			
			float adImageHeight = 50;
			// A top banner container is 50 dp high, 150 px at density 3, aligned top-centre.
			int ypos = (int)(adImageHeight * metrics.density);
			
			 FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
					  FrameLayout.LayoutParams.WRAP_CONTENT, ypos, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		
			adViewContainer.setLayoutParams(params1);
		}
		
		startFirstAdTimer();
	}

	private void startFirstAdTimer() {
		sendHandlerMessage(2);
	}

	public void NextAd() {

		netState = getNetworkState();
		
		if (netState == true) {

			networkFails = 0;

			
			
			// Called before LastAdTime is overwritten, so it compares against the previous ad's
			// start.
			int nextAdType = getAdType();

			double lastTime = System.currentTimeMillis();
			data.saveData("LastAdTime", lastTime);
			data.saveData("LastAdTimeTemp", lastTime);
			data.saveData("LastAdType", nextAdType);
			// The new ad's display time starts at zero, counted from LastAdTimeTemp.
			data.saveData("AdTime", 0.0);
			
			switch (nextAdType) {
			case amazonAdType: {
				aa.LoadAmazonAd();
			}
				break;
			case googleAdType: {
				ga.LoadGoogleAd();
			}
				break;
			case houseAdType: {
				loadHouseAd();
			}
				break;
			// -1 means every source is ruled out; failure counts are cleared so Google and Amazon
			// are eligible at the next attempt 55 s later.
			case -1:
			{
				googleFails = 0;
				amazonFails = 0;

				sendHandlerMessage(AdRefreshRate);
			}
				break;

			}

		} else {

			networkFails++;

			// First offline run: a house ad fills an empty slot if allowed, and a retry comes in
			// 15 s. Later runs wait 55 s, unless an empty slot gets a house ad, whose display
			// schedules the next attempt.
			if(networkFails <= 1)
			{
				if(tryHouseAd)
				{
					if(loadedType == -1)
					{
						loadHouseAd();
					}
				}
				sendHandlerMessage(15);
				
				if(loadedType == googleAdType)
				{
					ga.pause();
					ga.resume();
				}
					
			}
			else
			{
				if (tryHouseAd) {

					if (loadedType == -1) {
						loadHouseAd();
					} else {

						sendHandlerMessage(AdRefreshRate);
						
						if(loadedType == googleAdType)
						{
							ga.pause();
							ga.resume();
						}
					}
				} else {
				
					sendHandlerMessage(AdRefreshRate);
					
					if(loadedType == googleAdType)
					{
						ga.pause();
						ga.resume();
					}
				}
			}
		}
	}

	private int getAdType() {
		int type = googleAdType;
		
		// A start under 30 s ago rules out the last source: LastAdType 0 saved 12 s ago clears
		// tryGoogle, so Amazon wins if amazonFails is below 2.
		if(data.getData("LastAdTime", -1.0) != -1)
		{
			double clickTimeDiff = System.currentTimeMillis() - data.getData("LastAdTime", 0.0);
			if(clickTimeDiff/1000.0 < 30)
			{
				int lastType = data.getData("LastAdType", -1);

				if(lastType == googleAdType)
					tryGoogle = false;
				else if(lastType == amazonAdType)
					tryAmazon = false;
			}
		}
		
		if(data.getData("DailyAdClicks", 0) >= AdClickLimit)
		{
			tryAmazon = false;
			tryGoogle = false;
		}
		
		// House-ad chance is 3% per pick, 1% once houseAdClick is stored.
		double adChance = 0.03;
		
		if(data.getData("houseAdClick", false))
			adChance = 0.01;
		
		
		switch (rotationType) {
		//Random chance of a house ad, otherwise Google, Amazon, house ad in order
		case normalRotation: {

			// Order: a random house ad, then Google, then Amazon while under 2 failures, then
			// house ad, else -1.
			if (random.nextDouble() <= adChance && tryHouseAd == true)
				type = houseAdType;
			else if (tryGoogle && googleFails < 2)
				type = googleAdType;
			else if (tryAmazon && amazonFails < 2)
				type = amazonAdType;
			else if (tryHouseAd)
				type = houseAdType;
			else
				type = -1;
		}
			break;
		// All equal cycle
		case cycleRotation: {

			type = cycle;

			cycle++;
			if (tryHouseAd == false) {
				if (cycle > 1)
					cycle = 0;
			} else {
				if (cycle > 2)
					cycle = 0;
			}

		}
			break;
		//Totally Random
		case randomRotation: {

			if (tryHouseAd)
				type = random.nextInt(3);
			else
				type = random.nextInt(2);

		}
			break;
		default:
			type = -1;
			break;
		}

		return type;
	}

	public void setAdType(int type) {

		switch (type) {
		case amazonAdType: {

			houseAdLast = false;
		}
			break;
		case googleAdType: {
			
			houseAdLast = false;
		
		}
			break;

		case houseAdType: {

			// Only the first house-ad request in a row swaps the view; a repeat waits another 55
			// s.
			if (houseAdLast == false) {
				houseAdLast = true;

				handleHouseAdView();
			} else if (networkFails > 1) {
				sendHandlerMessage(AdRefreshRate);
			} else {
				sendHandlerMessage(AdRefreshRate);
				
			}

		}
			break;
		}
	}

	private void handleHouseAdView() {
		SwapCurrentAd(houseAdType);
	}

	public void removeOldAd() {
		adViewContainer.removeAllViews();
	}

	public int getLoadedType() {
		return loadedType;
	}
	

	public void ShowCurrentAd(int type) {
		
		// A loaded Google ad is destroyed when another type replaces it.
		if(loadedType == googleAdType)
		{
			if(type != googleAdType)
				ga.destroy();
		}

		firstAd = false;
		loadedType = type;
		
		Animation currentAd;

		if (adBottom) 
			currentAd = AnimationUtils.loadAnimation(
				AppContext.getContext(), R.anim.slide_up);
		else 
			currentAd = AnimationUtils.loadAnimation(
					AppContext.getContext(), R.anim.slide_top_down);
		
		currentAd.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					firstAd = false;
	
					adTypeDisplayed = type;
					
					// The next attempt comes after 15 s if exactly one network failure is
					// recorded, else after 55 s.
					if(networkFails == 1)
					{
						sendHandlerMessage(15);
					}
					else
						sendHandlerMessage(AdRefreshRate);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

			});
		
		
		switch (type) {
		
		case amazonAdType: {
	
			adViewContainer.addView(aa.getAmazonAdLoaded());
	
			aa.getAmazonAdLoaded().startAnimation(
					currentAd);
	
			aa.setAmazonAdDisplayed(aa.getAmazonAdLoaded());
			
	
		}
			break;

		case googleAdType: {
			
			
			
			adViewContainer.addView(ga.getGoogleAdLoaded());
			
			ga.getGoogleAdLoaded().startAnimation(
					currentAd);
			
			
			ga.setGoogleAdDisplayed(ga.getGoogleAdLoaded());
		}
			break;
		
		case houseAdType: {

			adViewContainer.addView(houseAd);
			houseAd.startAnimation(currentAd);

		}
			break;

		}
	}
	
	public class HouseAdLayout extends LinearLayout {
        
        public HouseAdLayout(Context context) {
            super(context);
        }
        
        /**
         * Claims every touch from the children, stores houseAdClick at once so later picks use the
         * 1% chance, and opens the link with an ACTION_VIEW intent.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
        	
        	data.saveData("houseAdClick", true);
        	data.saveDataToFile(null);
        	
        	
        	 Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                     .parse("https://play.google.com/store/apps/details?id=com.example.otherapp"));
        	 af.getActivity().startActivity(intent);
        	
            return true;
        }
    };

	private void setCurrentAd(int type) {
		// Empties the container, then requests the next ad from aa or ga, or shows the house ad
		// directly.
		removeOldAd();
		
		if (type == amazonAdType) 
			aa.ShowNextAd();
		else if(type == googleAdType)
			ga.ShowNextAd();
		else if (type == houseAdType) 
			ShowCurrentAd(type);

	}

	public void SwapCurrentAd(final int type) {
		
		

		// With an ad on screen it slides out first and setCurrentAd runs when that ends; before
		// any ad it runs at once.
		if (firstAd == false) {

			Animation currentAd;

			if (adBottom) 
				currentAd = AnimationUtils.loadAnimation(
					AppContext.getContext(), R.anim.slide_down);
			else 
				currentAd = AnimationUtils.loadAnimation(
						AppContext.getContext(), R.anim.slide_top_up);

			
			currentAd.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					setCurrentAd(type);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

			});
			
			switch (adTypeDisplayed) {

			case amazonAdType: {
				aa.getAmazonAdDisplayed().startAnimation(
						currentAd);
			}
				break;

			case googleAdType: {
				ga.getGoogleAdDisplayed().startAnimation(
						currentAd);
			}
				break;

			case houseAdType: {
				houseAd.startAnimation(currentAd);
			}
				break;

			}
			
		} else
			setCurrentAd(type);
	}
	
	public void sendHandlerMessage(int timer) {
		

		timer = timer * 1000;
		
		// Pending callbacks are cleared first, so at most one NextAd is ever scheduled.
		removeCallBacks();

		if(timer == 0)
			getHandler().post(getAdThread());
		else
			getHandler().postDelayed(getAdThread(), timer);
		
	}
	

	public Handler getHandler() {
		return handler;
	}

	public void removeCallBacks() {
		// A null token removes every callback and message.
		handler.removeCallbacksAndMessages(null);

	}

	
	private void log(String s) {
		Log.d("emf", "AdRotation: " + s);
	}

	public void loadHouseAd() {

		// Built once at 320 by 50 dp, 640 by 100 px at density 2, anchored bottom or top like the
		// banner.
		if (houseAd == null) {
			
			Resources resources = AppContext.getContext().getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			
			float adImageWidth = 320;
			float adImageHeight = 50;
			int width = (int)(adImageWidth * metrics.density);
			int height = (int)(adImageHeight * metrics.density);
			
			int offset = Gravity.BOTTOM;
			
			if(adBottom == false)
				offset = Gravity.TOP;
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,
					Gravity.CENTER_HORIZONTAL | offset);
			
			houseAd = new HouseAdLayout(AppContext.getContext());
			houseAd.setBackgroundResource(R.raw.ad);

			houseAd.setLayoutParams(params);
	
		}
		setAdType(houseAdType);
	}
	
	private boolean checkScreenSize() {

		DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		int h = dm.heightPixels;

		if(w >= 600 && h >= 600)
		{
			return true;
		}
		else
			return false;
	}
	
	public void removeViews() {
		
		adViewContainer.removeAllViews();
	}

	public boolean getNetworkState() {
		ConnectivityManager connect = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(	(connect.getActiveNetworkInfo() == null 
				|| !connect.getActiveNetworkInfo().isAvailable() 
				|| !connect.getActiveNetworkInfo().isConnected())
				)
			return false;
		
		return true;
	}

	public void setPauseState(boolean b) {
		paused = b;
	}

	public int getRefreshRate() {
		return AdRefreshRate;
	}

	private Thread getAdThread() {
		// Posted as a Runnable, so NextAd runs on the handler's thread, not a new one.
		Thread adThread = new Thread(new Runnable() {

			@Override
			public void run() {
				NextAd();
			}

		});

		adThread.setDaemon(true);
		
		return adThread;
	}

	public AdFragment getFragment() {
		return af;
	}
	
	public void destroyAdViews() {
		 aa.destroyAdViews();
		 ga.destroyAdViews();
	}

	public void pause() {
		if(loadedType == googleAdType)
			ga.pause();
		
		// Repeated pauses accumulate: shown 20 s, then 15 s after a resume, gives AdTime 35000.
		double timeDiff = System.currentTimeMillis() - data.getData("LastAdTimeTemp", 0.0) + data.getData("AdTime", 0.0);
		data.saveData("AdTime", timeDiff);
		
		data.saveDataToFile(null);
	}

	public void resume() {
		
		if(loadedType == googleAdType)
			ga.resume();

		data.restoreDataFromFile(null);
		
		double timeOfSave = System.currentTimeMillis();
		
		// The display clock restarts now, so time spent paused is not counted.
		data.saveData("LastAdTimeTemp", timeOfSave);
	
		if(data.getData("AdTime", 0.0) > 0)
		{
			// 55 s less the time already shown, plus 5: AdTime 20000 gives 40, 3000 gives 57
			// capped to 55, 70000 gives -10 replaced by 10. The int cast drops fractions.
			double timeLeft = (AdRefreshRate - (data.getData("AdTime", 0.0)/1000.0)) + 5.0;
			
	
			//Make sure time is no greater than ad refresh default
			if(timeLeft > AdRefreshRate)
				timeLeft = AdRefreshRate;
			
			if(timeLeft < 0)
			{
				timeLeft = 10;
			}
			
			sendHandlerMessage((int)timeLeft);
			
		}
		else
		{
			sendHandlerMessage(AdRefreshRate);
			
		}
	}
	

	
	private void checkDailyTime()
	{
		double dailyTime = data.getData("DailyTime", -1.0);

		// Clicks restart when no window exists or it began over 86400 s ago; AdTime is cleared
		// since a new rotation has no ad shown.
		if(dailyTime == -1.0)
		{
			data.saveData("DailyAdClicks", 0);
		}
		else if((System.currentTimeMillis() - dailyTime) /1000.0 > SecondsInADay)
		{
			data.saveData("DailyAdClicks", 0);
		}
		
		data.saveData("AdTime", 0.0);
	}
	
	public void adClick(int clickType)
	{
		int clicks;
		double dailyTime = data.getData("DailyTime", -1.0);
		
		// The window starts at the first click, not a fixed time of day; a click after it expires
		// opens a new window with count 1.
		if(dailyTime == -1)
		{

			double time = System.currentTimeMillis();
			data.saveData("DailyTime", time);
			data.saveData("DailyAdClicks", 1);
		}
		else
		{
			if((System.currentTimeMillis() - dailyTime) /1000.0 > SecondsInADay)
			{
				double time = System.currentTimeMillis();
				data.saveData("DailyTime", time);
				data.saveData("DailyAdClicks", 1);
			}
			else
			{
				clicks = data.getData("DailyAdClicks", 0);
				clicks++;
				
				data.saveData("DailyAdClicks", clicks);
			}
		}
		
		data.saveDataToFile(null);
	}

}
