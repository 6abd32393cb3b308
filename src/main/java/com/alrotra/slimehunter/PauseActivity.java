package com.alrotra.slimehunter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Covers the game while it is paused: MainActivity.onPause stops it and onResume starts it again.
 * Resume and Back close this screen; quit ends the game and closes the app.
 */
public class PauseActivity extends Activity
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pause_activity);

		FrameLayout adContainer = findViewById(R.id.pause_ad_container);
		if(IntroActivity.secondBannerAd != null) {
			// A view can have only one parent, so it leaves any earlier pause screen first.
			if (IntroActivity.secondBannerAd.getParent() != null)
				((ViewGroup) IntroActivity.secondBannerAd.getParent()).removeView(IntroActivity.secondBannerAd);
			adContainer.addView(IntroActivity.secondBannerAd);
		}

		findViewById(R.id.resume).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Every loop of the game runs while isRunning is true.
				MainActivity.isRunning = false;
				// The game's view was made with the game's activity, which closes with this one.
				((Activity) MainSurfaceView.appContext).finish();
				finish();
			}
		});
	}
}
