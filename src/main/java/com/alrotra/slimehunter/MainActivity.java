/*
 * Hosts the game screen. onCreate restarts the app when IntroActivity's static setup is missing,
 * then starts LoadDataTask. That task reads SaveData off the UI thread and, back on the UI thread,
 * inflates the layout, moves the shared banner into the ad container and starts two loops. One
 * loop saves savedData every 1.5 seconds, and the other shows or hides the ad container once a
 * minute according to connectivity. Both loops run while the static isRunning flag is true.
 * onPause and onResume pause and resume the surface view and its music, but only once that view
 * exists.
 */
package com.alrotra.slimehunter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class MainActivity extends Activity
{
	static MainSurfaceView surfaceView;
	FrameLayout adContainer;

	static LinearLayout loadingLayout;
	
	static SaveData savedData;
	static boolean isRunning;
	
	@Override public void onBackPressed()
	{
		// Back opens PauseActivity instead of the default finish, so this activity is not closed.
		startActivity(new Intent(this, PauseActivity.class));
	}
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // 인트로 화면에서 초기화되지 않은 경우 앱을 재시작
        if (IntroActivity.typeface == null) {
            Intent mStartActivity = Intent.makeRestartActivityTask(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent());
            startActivity(mStartActivity);
            // System.exit ends the process here, so the setup below never runs without
            // IntroActivity's statics.
            System.exit(0);
        }

		isRunning = true;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		LoadDataTask musicUpdater = new LoadDataTask();
		musicUpdater.execute();		
	}

	@Override public void onPause()
	{
		super.onPause();
		
		// surfaceView is assigned only in onPostExecute, so before loading finishes pause and
		// resume do nothing.
		if(!isRunning || surfaceView == null)
			return;
		
		surfaceView.isPaused = true;
		
		if(surfaceView.music != null && surfaceView.music.isPlaying())
			surfaceView.music.pause();
	}

	@Override public void onResume()
	{
		super.onResume();

		if(!isRunning || surfaceView == null)
			return;

		surfaceView.isPaused = false;

		if(surfaceView.music != null && !surfaceView.music.isPlaying())
			surfaceView.music.start();
	}
	
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

	public class LoadDataTask extends AsyncTask<Void, Integer, Void>
	{
		@Override protected void onPreExecute() 
		{

		}
		
		@Override protected Void doInBackground(Void ... unused)
		{
			// Starting from defaults keeps savedData non-null even when no file exists or both
			// copies fail to read.
			savedData = new SaveData();
			if(FileStorage.fileExists(getBaseContext(), "savedData.dat"))
			{
				Object savedObj = FileStorage.readObject(getBaseContext(), "savedData.dat");
				if(savedObj != null)
					savedData = (SaveData) savedObj;
				else
					savedData = new SaveData();
			}

			return null;		 	
		}
		
		@Override protected void onPostExecute(Void unused)
		{
			setContentView(R.layout.main_activity);
			surfaceView = findViewById(R.id.mainSurfaceView);
			loadingLayout = findViewById(R.id.loading);

			adContainer = findViewById(R.id.ad_view_container);
			if(IntroActivity.bannerAd != null) {
			    // A view can have only one parent, so the banner is detached from any earlier
			    // parent before it is added here.
			    if (IntroActivity.bannerAd.getParent() != null)
			        ((ViewGroup) IntroActivity.bannerAd.getParent()).removeView(IntroActivity.bannerAd);
                adContainer.addView(IntroActivity.bannerAd);
            }

			Thread saveThread = new Thread(new Runnable() {
				public void run() {
					while(isRunning) {
					    // Writes the whole record every 1500 ms whether or not it changed, and
					    // each write goes through FileStorage's backup rename.
					    if(savedData != null)
                            FileStorage.writeObject(getBaseContext(), "savedData.dat", savedData);

						try {
							Thread.sleep(1500);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			saveThread.start();

			Thread checkConnUpdate = new Thread(new Runnable() {
				public void run() {
					while(isRunning) {
                        // View visibility must be changed on the UI thread, so the check is posted
                        // there; it runs once at start and then every 60000 ms.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivity.this.isNetworkConnected()) {
                                    adContainer.setVisibility(View.VISIBLE);
                                } else {
                                    adContainer.setVisibility(View.GONE);
                                }
                            }
                        });

						try {
							Thread.sleep(60 * 1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
            checkConnUpdate.start();
		}		
	}
}
