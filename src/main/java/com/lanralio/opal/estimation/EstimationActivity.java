/*
 * Shows the reading passed in the launching intent's "value" extra, converted to the unit chosen
 * in the "alcoreal" preferences, stores it once in the local database and lets the user share it.
 * onCreate sets up the Facebook UiLifecycleHelper, restores shownAt, wires the buttons, then runs
 * showEstimation, which hands the reading to checkValue. checkValue fills the two text views and
 * sets shareDes, the text that every share button sends. Each lifecycle callback and
 * onActivityResult is forwarded to the helper, so Facebook session changes reach sessionCallback
 * and share-dialog results reach dialogCallback.
 */
package com.lanralio.opal.estimation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralio.opal.R;
import com.lanralio.opal.helper.MyDBHelper;
import com.lanralio.opal.main.MainActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EstimationActivity extends Activity{
	
	private Button btnHome;
	private Button btnWechat;
	private Button btnFB;
	private Button btnTweets;
	
	private TextView tvTitle;
	private TextView tvValueDrive;
	private TextView tvValueZero;
	
	/**
	 * Holds the time, a space, then the unit-formatted value. It stays empty until checkValue
	 * runs, which happens in onCreate before any button can be tapped.
	 */
	private String shareDes = "";
	
	/**
	 * When checkValue first stored this screen's reading; kept across recreation, so a rotated
	 * screen neither stores the reading again nor shows another time.
	 */
	private long shownAt;

	/**
	 * Created in onCreate before any other call to it; each lifecycle method below forwards to it
	 * from the matching callback.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Passed to uiHelper, which reports session state changes here; they are only logged.
	 */
	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
        public void call(Session session, SessionState state,
                Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
	/**
	 * Receives the outcome of the native share dialog tracked in the Facebook button handler,
	 * delivered through onActivityResult; both outcomes are only logged.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error,
                Bundle data) {
            Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            Log.d("HelloFacebook", "Success!");
        }
    };
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, sessionCallback);
        uiHelper.onCreate(savedInstanceState);
		// Restored before showEstimation runs, so checkValue sees the earlier time and does not
		// store the reading again. On a first launch there is no bundle and shownAt stays 0.
		if (savedInstanceState != null) shownAt = savedInstanceState.getLong("shownAt");
		
		this.setContentView(R.layout.activity_estimation);
		this.initLayout();
		this.showEstimation();
		
        
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        // Read back in onCreate; without it a recreated screen would store a second row.
        outState.putLong("shownAt", shownAt);
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        uiHelper.onStop();
    }
	
	
	private void onSessionStateChange(Session session, SessionState state,
            Exception exception) {
		Log.d("HelloFacebook","onSessionStateChange!");
    }
	
	
	private void initLayout(){
		this.tvValueDrive = (TextView)this.findViewById(R.id.textViewValueDrive);
		this.tvValueZero = (TextView)this.findViewById(R.id.textViewValueZero);
		
		this.btnHome = (Button)this.findViewById(R.id.buttonHome);
		this.btnHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),MainActivity.class);
				// If MainActivity is already in the task, the activities above it, this one
				// included, are finished instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		this.btnWechat = (Button)this.findViewById(R.id.buttonWechat);
		this.btnWechat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Sends shareDes as plain text to any app that accepts ACTION_SEND.
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT,shareDes);
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
				
			}
		});
		
		this.btnFB = (Button)this.findViewById(R.id.buttonFB);
		this.btnFB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String publishLink="http://www.breath-tester.example/";
				final String publishName="ALCOREAL";
				final String publishCap="result";
				String publishDes = shareDes;
				
				// When the native share dialog can be shown, it is used, and its pending call is
				// tracked so the result comes back through onActivityResult to dialogCallback.
				// Otherwise the same link, name, caption and description go to the web "feed"
				// dialog.
				if (FacebookDialog.canPresentShareDialog(EstimationActivity.this, 
			            FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(EstimationActivity.this)
			    	.setLink(publishLink)
			    	.setName(publishName)
			    	.setCaption(publishCap )
			    	.setDescription(publishDes)
			        .build();
				uiHelper.trackPendingDialogCall(shareDialog.present());
				}
			    else {
			        Bundle params = new Bundle();
			        params.putString("link",publishLink);
			        params.putString("name",publishName);
			        params.putString("caption",publishCap );
			        params.putString("description", publishDes);

			    	showDialogWithoutNotificationBar("feed", params);
			    }
				
			}
		});
		
		this.btnTweets = (Button)this.findViewById(R.id.buttonTwitter);
		this.btnTweets.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
			                    Intent tweetIntent = new Intent(Intent.ACTION_SEND);
			                 
			                    tweetIntent.putExtra(Intent.EXTRA_TEXT, shareDes);

			                    // The wildcard type lets the query list send targets whatever MIME
			                    // type they declare.
			                    tweetIntent.setType("*/*");

			                    PackageManager pm = getPackageManager();
			                    List<ResolveInfo> lract = pm.queryIntentActivities(tweetIntent, 0);
			                    boolean resolved = false;
			                    
			                    // Declared outside the loop so that after break it still indexes
			                    // the match used below.
			                    int i;
			                    for(i=0;i<lract.size();i++){

			                        // Takes the first resolved activity whose class name contains
			                        // "twitter"; String.contains is case-sensitive.
			                        if(lract.get(i).activityInfo.name.contains("twitter")){

			                            resolved=true;
			                            break;
			                        }
			                    }
			                    if(resolved){
			                        // Setting the component sends the intent straight to that
			                        // activity, skipping any app picker; the result for request
			                        // code 0 goes to onActivityResult, which only forwards it to
			                        // uiHelper.
			                        tweetIntent.setComponent(new ComponentName(lract.get(i).activityInfo.applicationInfo.packageName, lract.get(i).activityInfo.name));
			                        startActivityForResult(tweetIntent,0);
			                    }
			                    else{
			                                     
			                        // With no match the user is offered the store listing. The
			                        // market: scheme is tried first, and the web store page is
			                        // used if no app handles it.
			                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.twitter.android"));                 
			                        AlertDialog.Builder builder =new AlertDialog.Builder(EstimationActivity.this);
			                        builder.setMessage("You don't seem to have twitter installed on this device.");
			                        builder.setNegativeButton("install", new DialogInterface.OnClickListener() {
			                            @Override
			                            public void onClick(DialogInterface dialog, int which) {
			                                try {
			                                    startActivity(intent);
			                                } catch (ActivityNotFoundException e) {
			                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.twitter.android")));
			                                }
			                                Toast.makeText(EstimationActivity.this,"You don't seem to have twitter installed on this device", Toast.LENGTH_SHORT ).show();
			                                       }
			                        });  
			                        builder.setPositiveButton("cancel", null);
			                        builder.create().show();
			                    }                 
			}
		});
		

	}
	
	

	/**
	 * Shows a Facebook web dialog for action with params, in a full-screen window. If the active
	 * session exists but is not open, it opens the session, which may show a login, and builds the
	 * dialog in the callback once the state reports opened. If the session is already open, the
	 * dialog is built at once. In both paths a cancel is ignored and any other error shows a
	 * toast.
	 */
	public void showDialogWithoutNotificationBar( final String action,  final Bundle params) {
	     
	  Session session = Session.getActiveSession();
	  Log.i("fb", "0");
	  if(session!=null&&(!session.isOpened())){
	   Session.openActiveSession(EstimationActivity.this, true,
	   new Session.StatusCallback() {

	   @Override
	   public void call(Session session, SessionState state,
	     Exception exception) {
	    Log.i("fb", state.toString());
	    if (state.isOpened()) {
	     Log.i("fbin", params.toString());

	     WebDialog mDialog=new WebDialog.Builder(EstimationActivity.this, session,
	       action, params)
	       .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	        @Override
	        public void onComplete(Bundle values,FacebookException er) {
	         if (er != null) {
	          if (er instanceof FacebookOperationCanceledException) {
	          } else {
	           Toast.makeText(EstimationActivity.this, "Sharing on Facebook failed", Toast.LENGTH_SHORT).show();
	          }

	         }
	        }

	       }).build();
	     Window dialog_window = mDialog.getWindow();
	     // Set before show() so the dialog window opens full screen.
	     dialog_window.setFlags(
	       WindowManager.LayoutParams.FLAG_FULLSCREEN,
	       WindowManager.LayoutParams.FLAG_FULLSCREEN);
	     mDialog.show();
	    }
	   }
	  });
	  }
	  if(session!=null&&session.isOpened()){
	   Log.i("fbin2", params.toString());
	   WebDialog mDialog=new WebDialog.Builder(EstimationActivity.this,
	     Session.getActiveSession(), action, params)
	     .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	      @Override
	      public void onComplete(Bundle values,
	        FacebookException er) {
	       if (er != null) {
	        if (er instanceof FacebookOperationCanceledException) {
	        } else {
	         Toast.makeText(EstimationActivity.this, "Sharing on Facebook failed", Toast.LENGTH_SHORT).show();
	        }
	       }
	      }

	     }).build();
	   Window dialog_window = mDialog.getWindow();
	   dialog_window.setFlags(
	     WindowManager.LayoutParams.FLAG_FULLSCREEN,
	     WindowManager.LayoutParams.FLAG_FULLSCREEN);
	   mDialog.show();
	  }
	 }
	
	private void showEstimation(){
		Intent intent = this.getIntent();
		// A missing "value" extra reads as 0, which gives a zero reading and "0.0" for both
		// figures when the limit is 0 or more.
		float bacValue = intent.getFloatExtra("value", 0.0f);
		
		this.checkValue(bacValue);
			
	}
	
	
	/**
	 * Converts the raw reading bac to the preferred unit and formats it for storage and sharing.
	 * It also computes two figures: the part of the reading above the user's limit, and the whole
	 * reading, each divided by a per-unit step. The unit defaults to 1 and each limit to 0 when
	 * unset. Any unit outside 1 to 4 matches no case, so all three strings stay empty.
	 */
	private void checkValue(float bac){
		SharedPreferences sp =this.getSharedPreferences("alcoreal", Context.MODE_PRIVATE);
		int unit = sp.getInt("settings_unit", 1);
		float tempBAC = 0;
		float limit = 0;
		
		String dbBACValue = "";
		String strNum ="";
		// time to zero
		String strNumZero = "";
		
		switch(unit){
		// Example for unit 1: bac 1.6 gives tempBAC 0.08, stored as "0.080%". With limit 0.05,
		// strNum is (0.08 − 0.05) / 0.02 = "1.5" and strNumZero is 0.08 / 0.02 = "4.0".
		case 1:
			limit = sp.getFloat("settings_limit_1", 0.0f);
			tempBAC = bac*5/100;
			dbBACValue = String.format("%.3f%%",tempBAC);
			// A reading at or below the limit shows "0.0" rather than a negative figure; the same
			// rule holds in every case.
			if(limit >= tempBAC){
				strNum = "0.0";
			}else{
				strNum = String.format("%.1f", (tempBAC-limit)/0.02d);
			}
			strNumZero = String.format("%.1f", tempBAC/0.02d);
			break;
		case 2:
			limit = sp.getFloat("settings_limit_2", 0.0f);
			tempBAC = bac*50/100;
			dbBACValue = String.format("%.3fo/oo", tempBAC);
			if(limit >= tempBAC){
				strNum = "0.0";
			}else{
				strNum = String.format("%.1f", (tempBAC-limit)/0.2d);
			}
			strNumZero = String.format("%.1f", tempBAC/0.2d);
			break;
			
		case 3:
			limit = sp.getFloat("settings_limit_3", 0.0f);
			tempBAC = bac*25/100;
			dbBACValue = String.format("%.3fmg/L", tempBAC);
			if(limit >= tempBAC){
				strNum = "0.0";
			}else{
				strNum = String.format("%.1f", (tempBAC-limit)/0.1d);
			}
			strNumZero = String.format("%.1f", tempBAC/0.1d);
			break;
			
		// Only the stored value is truncated to an integer. For example, bac 1.648 gives tempBAC
		// about 82.4, stored as "82mg/100ml". The figures still use 82.4: with limit 50, strNum is
		// 32.4 / 20 = "1.6", and strNumZero is 82.4 / 20 = "4.1".
		case 4:
			limit = sp.getFloat("settings_limit_4", 0.0f);
			tempBAC = bac*50;
			dbBACValue = String.format("%dmg/100ml", (int)tempBAC);
			if(limit >= tempBAC){
				strNum = "0.0";
			}else{
				strNum = String.format("%.1f", (tempBAC-limit)/20.0f);
			}
			strNumZero = String.format("%.1f", tempBAC/20.0f);
			break;
		}
		
		// One Date is used for both the stored row and the share text, so the two timestamps
		// match. The row is stored only the first time; a recreated screen reuses that time.
		boolean first = shownAt == 0;
		if (first) shownAt = System.currentTimeMillis();
		Date date = new Date(shownAt);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (first) MyDBHelper.saveData(sdf.format(date), dbBACValue, EstimationActivity.this);
		
		
		this.tvValueDrive.setText(strNum);
		this.tvValueZero.setText(strNumZero);
		// Built on every show, including after recreation, so sharing works even when no row is
		// stored this time.
		shareDes = sdf.format(date)+" "+dbBACValue;
	}
	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Passing dialogCallback lets the helper match a returning native share dialog to its
        // tracked pending call.
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
        
    }

}
