/*
 * Runs one test session on screen: it scans for a Bluetooth LE device advertising a fixed name,
 * hands each match to BluetoothMainService.beginTest, and then changes the display as the service
 * reports progress. Progress arrives two ways, as Public.HandlerId messages on mUIHandler and as
 * AbtCallbacks calls, which post screen changes back to that handler. Every show method first
 * calls clearLayout, which cancels the one shared animationTimer, so at most one animation runs at
 * a time. The session ends by opening ResultActivity with a float value or WarningActivity with a
 * code; disconnectSilent stops the later disconnect from also raising a wireless warning. onStart
 * resets the per-session flags and then either asks the user to enable Bluetooth or starts
 * scanning at once.
 */
package com.lanralio.opal.test;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanralio.opal.Public;
import com.lanralio.opal.R;
import com.lanralio.opal.bluetooth.BluetoothMainService;
import com.lanralio.opal.result.ResultActivity;
import com.lanralio.opal.warning.WarningActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TestActivity extends Activity implements BluetoothMainService.AbtCallbacks {
  private static final String TAG = "test.TestActivity";

  /**
   * The scan filter matches the advertised device name exactly against this constant, so devices
   * with any other name never reach onScanResult.
   */
  private static final String ACROREAL_BT_NAME = "ALCOREAL";

  private BluetoothAdapter mBTAdapter;

  /**
   * Shares the value 1 with PERMISSION_REQUEST_COARSE_LOCATION without a clash, because this code
   * only comes back through onActivityResult and that one only through onRequestPermissionsResult.
   */
  private static final int BT_ENABLE_REQUEST = 1;
  private boolean isShowingBlow = false;
  private boolean isLeScanning = false;
  /**
   * Filled from Build.MANUFACTURER in onCreate and compared in lower case when the RESULT message
   * decides whether to delay the result screen.
   */
  private String mDM;
  private boolean disconnectSilent = false;

  private Handler mUIHandler;
  private BluetoothAdapter.LeScanCallback mBTScanCallback;
  private BluetoothMainService mBTService;
  private boolean mScanning;
  /**
   * In seconds; startScanning multiplies it by 1000, giving a 20000 ms scan window.
   */
  private static final int BT_SCAN_TIMEOUT_SEC = 20;
  private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
  BluetoothLeScanner btScanner;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test);
    // initLayout must run before showPowerOn, because clearLayout and the animations dereference
    // the view fields it fills.
    initLayout();
    showPowerOn();
    mDM = android.os.Build.MANUFACTURER;

    // Bound to the main looper, so handleMessage runs on the UI thread whatever thread sends the
    // message, and the view updates below are made there.
    mUIHandler = new Handler(this.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          // low battery indicator
          case Public.HandlerId.MainThread.DeviceInfo.BATTERY_LOW:
            showTinyLowPower();
            break;

          case Public.HandlerId.MainThread.BlowTest.ERROR_BLOW:
          case Public.HandlerId.MainThread.BlowTest.ERROR_FLOW:
            // Set before a warning or result screen is opened, so the disconnect that follows does
            // not also raise the generic WIRELESS_ERROR warning in onDisconnect.
            disconnectSilent = true;

            dispatchWarning(Public.WarningId.BLOW_ERROR);
            break;
          case Public.HandlerId.MainThread.BlowTest.CHECKING_FLOW:
            // CHECKING_FLOW may arrive repeatedly; the flag makes sure only one blow animation
            // timer is started. onStart clears the flag again.
            if (!isShowingBlow) {
              isShowingBlow = true;
              animationTimer = new Timer();
              // Built inside handleMessage on the main thread, so the no-argument constructor ties
              // it to the main looper; the timer thread only sends messages and every visibility
              // change runs on the UI thread.
              final Handler blowHandler = new Handler() {
                int index = 0;

                @Override
                public void handleMessage(Message msg) {
                  if (msg.what == 0) {
                    // Cycles six ticks: ticks 0 to 4 show stairs 1 to 5, one more each second, and
                    // tick 5 hides all five, so a full rise takes six seconds and then starts
                    // over.
                    index %= 6;
                    switch (index) {
                      case 0:
                        ivStair1.setVisibility(View.VISIBLE);
                        break;
                      case 1:
                        ivStair2.setVisibility(View.VISIBLE);
                        break;
                      case 2:
                        ivStair3.setVisibility(View.VISIBLE);
                        break;
                      case 3:
                        ivStair4.setVisibility(View.VISIBLE);
                        break;
                      case 4:
                        ivStair5.setVisibility(View.VISIBLE);
                        break;
                      case 5:
                        ivStair1.setVisibility(View.INVISIBLE);
                        ivStair2.setVisibility(View.INVISIBLE);
                        ivStair3.setVisibility(View.INVISIBLE);
                        ivStair4.setVisibility(View.INVISIBLE);
                        ivStair5.setVisibility(View.INVISIBLE);
                        break;
                    }
                    index++;
                  }
                  super.handleMessage(msg);
                }
              };

              final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                  Message msg = new Message();
                  msg.what = 0;
                  blowHandler.sendMessage(msg);
                }
              };
              // First tick at once, then one every 1000 ms until clearLayout or onDestroy cancels
              // animationTimer.
              animationTimer.schedule(task, 0, 1000);
            }
            break;
          case Public.HandlerId.MainThread.Abt.CALCULATING:
          case Public.HandlerId.MainThread.BlowTest.FINISH_BLOW:
            // showCalculation calls clearLayout, which cancels the blow timer and hides the stairs
            // before the ECG animation starts.
            showCalculation();
            break;

          case Public.HandlerId.MainThread.DeviceInfo.TEMP_ERR:
            disconnectSilent = true;
            dispatchWarning(Public.WarningId.TEMPERATURE_ERROR);
            break;
          case Public.HandlerId.MainThread.Abt.TOTAL_COUNT:
            // TOTAL_COUNT carries an Integer in msg.obj, which is shown as a zero-padded number
            // with a reflection.
            showCounter((int) msg.obj);
            break;
          // test finished, show the measured value
          case Public.HandlerId.MainThread.Abt.RESULT:
            disconnectSilent = true;
            Intent result = new Intent(TestActivity.this, ResultActivity.class);
            Bundle b = new Bundle();
            // msg.obj must be a Float here and an Integer for TOTAL_COUNT, or the unboxing cast
            // throws ClassCastException on the main thread.
            b.putFloat("value", (float) msg.obj);
            result.putExtras(b);
            // With FLAG_ACTIVITY_NO_HISTORY the result screen is not kept on the back stack once
            // the user leaves it.
            result.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // When the manufacturer reads "samsung" in any case, the result screen is started
            // 15000 ms later through the same main-thread handler; on other devices it opens at
            // once.
            if(mDM.toLowerCase().equals("samsung")){
              mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  startActivity(result);
                }
              }, 15000);
            }else{
              startActivity(result);
            }
            break;
          case Public.HandlerId.MainThread.EXIT_ACTIVITY:
            finish();
            break;
          default:
            super.handleMessage(msg);
            break;
        }
      }
    };


    mBTAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

    /**
     * Request the ACCESS_COARSE_LOCATION permission if not already granted.
     * On API 23 and above it must be granted by the user at runtime for BLE scanning.
     */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
      this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) {
      // The permission request is made from the dismiss listener, so it runs after the user
      // presses OK or dismisses the dialog in any other way.
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("This app needs location access");
      builder.setMessage("Please grant location access so this app can detect beacons.");
      builder.setPositiveButton(android.R.string.ok, null);
      builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
          requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
            PERMISSION_REQUEST_COARSE_LOCATION);
        }
      });
      builder.show();
    }

    // The service receives both the UI handler, which gets the Public.HandlerId messages handled
    // above, and this activity for the AbtCallbacks methods.
    mBTService = BluetoothMainService.getService(this, mUIHandler, this);

  }

  /**
   * Only one permission is requested, so only the first grant result is checked; an empty array,
   * as from a cancelled request, takes the denial branch.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_COARSE_LOCATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Log.d(TAG, "coarse location permission granted");
          // A scan started before the grant reports nothing, so scan anew for the full time.
          if (mBTAdapter.isEnabled()) {
            startScanning();
          }
        } else {
          // After a denial the dialog only informs the user; no scan is restarted from here.
          final AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("Functionality limited");
          builder.setMessage("Since location access has not been granted, this app will not be" +
            " able to discover beacons when in the background.");
          builder.setPositiveButton(android.R.string.ok, null);
          builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }

          });
          builder.show();
        }
        return;
      }
    }
  }

  /**
   * Runs each time the screen becomes visible again, for example on return from a warning, so both
   * flags start clear for the new session before any scanning begins.
   */
  @Override
  public void onStart() {
    super.onStart();
    disconnectSilent = false;
    isShowingBlow = false;
    if (!mBTAdapter.isEnabled()) {
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableIntent, BT_ENABLE_REQUEST);
    }else {
      startScanning();
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The animation timer's thread would otherwise keep ticking and hold this screen's views.
    if (animationTimer != null) animationTimer.cancel();
  }

  /**
   * Only the enable-Bluetooth request is handled; if the user refuses, nothing starts a scan and
   * the screen stays on the power-on animation.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == BT_ENABLE_REQUEST) {
      if ( resultCode == Activity.RESULT_OK ) {
        Log.i(TAG, "Bluetooth enabled");
        startScanning();
      } else {
        Log.e(TAG, "Bluetooth enable failed");
      }
    }
  }

  /**
   * Kept in a field so that the timeout and the next startScanning call stop the same scanner
   * instance that started the scan.
   */
  private BluetoothLeScanner bluetoothLeScanner;
  /**
   * Created while the activity is constructed on the main thread, so the scan timeout runnable
   * also runs on the UI thread.
   */
  private final Handler scanTimeoutHandler = new Handler();

  /**
   * Can run several times in a session, from onStart, onActivityResult and a permission grant.
   * Each call stops the earlier scan, drops its pending timeout, posts a new 20 s timeout and
   * starts a scan filtered by device name with default settings.
   */
  private void startScanning() {
    System.out.println("start scanning");
      // a new scan replaces an earlier one and gets the full time, not what is left of it
      if (bluetoothLeScanner != null) bluetoothLeScanner.stopScan(scanCallback);
      bluetoothLeScanner = mBTAdapter.getBluetoothLeScanner();
      // Passing null removes every pending runnable on this handler, so an earlier timeout cannot
      // stop the new scan early.
      scanTimeoutHandler.removeCallbacksAndMessages(null);
      mScanning = true;
      boolean scan = true;
      if (scan) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanSettings scanSettings = new ScanSettings.Builder()
                .build();
        ScanFilter alcoRealFilter = new ScanFilter.Builder().setDeviceName(ACROREAL_BT_NAME).build();
        scanFilters.add(alcoRealFilter);
        // stop scanning after the timeout
        scanTimeoutHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            mScanning = false;
            // Uses the same callback object given to startScan; after this no results arrive until
            // startScanning runs again.
            bluetoothLeScanner.stopScan(scanCallback);
          }
        }, BT_SCAN_TIMEOUT_SEC * 1000);
        mScanning = true;
        bluetoothLeScanner.startScan(
          scanFilters,
                scanSettings,
            scanCallback);
      } else {
        mScanning = false;
        bluetoothLeScanner.stopScan(scanCallback);
      }
  }

  private ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      Log.i("BLE", result.getDevice().getName());
      mBTService.beginTest(result.getDevice());
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
      super.onScanFailed(errorCode);
      // The error code is only logged; no retry is made and the timeout still stops the scan
      // later.
      Log.d(TAG, "Scanning Failed " + String.valueOf(errorCode));
    }
  };

  private void stopScanning() {
    mBTAdapter.stopLeScan(mBTScanCallback);
    isLeScanning = false;
  }

  private ImageView ivCenter;
  private ImageView ivCenterFront;
  private TextView tvCenter;
  private ImageView ivReflection;
  private ImageView ivStair1;
  private ImageView ivStair2;
  private ImageView ivStair3;
  private ImageView ivStair4;
  private ImageView ivStair5;
  private ImageView ivECG;
  private ImageView ivTinyBattery;
  private RelativeLayout rlStair;
  private TextView tvTitle;
  /**
   * Shared by every animation; clearLayout cancels it and sets it to null, so each show method
   * that starts one begins with no other timer running.
   */
  Timer animationTimer;

  private void initLayout() {
    tvTitle = (TextView) findViewById(R.id.textViewTitle);
    ivCenter = (ImageView) findViewById(R.id.imageViewCenter);
    ivCenterFront = (ImageView) findViewById(R.id.imageViewCenterFront);
    tvCenter = (TextView) findViewById(R.id.textViewCenter);
    ivReflection = (ImageView) findViewById(R.id.imageViewReflection);
    rlStair = (RelativeLayout) findViewById(R.id.relativeLayoutStair);
    ivStair1 = (ImageView) findViewById(R.id.imageViewStair1);
    ivStair2 = (ImageView) findViewById(R.id.imageViewStair2);
    ivStair3 = (ImageView) findViewById(R.id.imageViewStair3);
    ivStair4 = (ImageView) findViewById(R.id.imageViewStair4);
    ivStair5 = (ImageView) findViewById(R.id.imageViewStair5);
    ivECG = (ImageView) findViewById(R.id.imageViewECG);
    ivTinyBattery = (ImageView) findViewById(R.id.imageViewLowBattery);
  }

  /**
   * Puts the screen back to a blank state: center images and text cleared, stairs and ECG hidden,
   * and the ECG reset to its first frame so the next calculation starts from there.
   */
  private void clearLayout() {
    if (animationTimer != null) {
      animationTimer.cancel();
      animationTimer = null;
    }
    ivCenter.setImageDrawable(null);
    ivReflection.setImageDrawable(null);
    ivCenterFront.setImageDrawable(null);
    tvCenter.setText("");
    rlStair.setVisibility(View.INVISIBLE);
    ivStair1.setVisibility(View.INVISIBLE);
    ivStair2.setVisibility(View.INVISIBLE);
    ivStair3.setVisibility(View.INVISIBLE);
    ivStair4.setVisibility(View.INVISIBLE);
    ivStair5.setVisibility(View.INVISIBLE);
    ivECG.setVisibility(View.INVISIBLE);
    ivECG.setImageResource(R.drawable.ecg_1);
  }

  private void showTinyLowPower() {
    ivTinyBattery.setVisibility(View.VISIBLE);
  }

  /**
   * The first tick fires at once and advances index from 0 to 1, so power_01 is replaced by
   * power_02 right away; the cycle then runs power_03, power_01, power_02, one frame per second.
   */
  private void showPowerOn() {
    clearLayout();
    tvTitle.setText(R.string.power_on_title);
    ivCenter.setImageResource(R.drawable.power_01);

    final Handler powerOnHandler = new Handler() {
      int index = 0;

      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 0) {
          index++;
          index %= 3;
          if (index == 0) {
            ivCenter.setImageResource(R.drawable.power_01);
          } else if (index == 1) {
            ivCenter.setImageResource(R.drawable.power_02);
          } else {
            ivCenter.setImageResource(R.drawable.power_03);
          }
        }
        super.handleMessage(msg);
      }
    };

    animationTimer = new Timer();

    final TimerTask task = new TimerTask() {
      @Override
      public void run() {
        Message msg = new Message();
        msg.what = 0;
        powerOnHandler.sendMessage(msg);
      }
    };

    animationTimer.schedule(task, 0, 1000);
  }

  private void showConnection() {
    clearLayout();
    tvTitle.setText(R.string.connect_title);
    ivCenter.setImageResource(R.drawable.wifi2);
  }

  /**
   * Pads to at least four digits by taking a suffix: 7 gives "00007".substring(1) = "0007", while
   * 12345 gives "000012345".substring(5) = "12345", so longer numbers keep all their digits.
   */
  private void showCounter(int value) {
    clearLayout();
    tvTitle.setText(R.string.counter_title);

    String str = String.valueOf(value);
    tvCenter.setText("0000" .concat(str).substring(str.length()));
    // The text view is measured and laid out with unspecified specs so it has a size before normal
    // layout, which lets the drawing cache be built at once. The reflection is made while the
    // cache is still enabled, since its new bitmaps are drawn from that cache.
    tvCenter.setDrawingCacheEnabled(true);
    tvCenter.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    tvCenter.layout(0, 0, tvCenter.getMeasuredWidth(), tvCenter.getMeasuredHeight());
    tvCenter.buildDrawingCache();
    ivReflection.setImageBitmap(createReflectedImage(tvCenter.getDrawingCache(), 150));
    tvCenter.setDrawingCacheEnabled(false);
  }

  /**
   * The front image turns 60 degrees per second around the still time2 image: 60, 120, 180, 240,
   * 300, then 0, with the first turn after 1000 ms.
   */
  private void showLoading() {
    clearLayout();
    tvTitle.setText(R.string.loading_title);
    ivCenter.setImageResource(R.drawable.time2);
    ivCenterFront.setImageResource(R.drawable.time);

    animationTimer = new Timer();

    final Handler loadingHandler = new Handler() {
      int index = 0;

      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 0) {
          index++;
          index %= 6;
          ivCenterFront.setScaleType(ImageView.ScaleType.MATRIX);
          ivCenterFront.setRotation(60 * index);
        }
        super.handleMessage(msg);
      }
    };

    final TimerTask task = new TimerTask() {
      @Override
      public void run() {
        Message msg = new Message();
        msg.what = 0;
        loadingHandler.sendMessage(msg);
      }
    };

    animationTimer.schedule(task, 1000, 1000);
  }

  private void showBlow() {
    clearLayout();
    tvTitle.setText(R.string.blow_title);
    ivCenter.setImageResource(R.drawable.aspirat);
    rlStair.setVisibility(View.VISIBLE);
  }

  /**
   * clearLayout has already set ecg_1, so the frames advance ecg_2, ecg_3, ecg_4, ecg_1, with the
   * first change after one second.
   */
  private void showCalculation() {
    clearLayout();
    tvTitle.setText(R.string.calculation_title);
    ivECG.setVisibility(View.VISIBLE);
    animationTimer = new Timer();

    final Handler calHandler = new Handler() {
      int index = 0;

      @Override
      public void handleMessage(Message msg) {
        if (msg.what == 0) {
          index++;
          index %= 4;
          switch (index) {
            case 0:
              ivECG.setImageResource(R.drawable.ecg_1);
              break;
            case 1:
              ivECG.setImageResource(R.drawable.ecg_2);
              break;
            case 2:
              ivECG.setImageResource(R.drawable.ecg_3);
              break;
            case 3:
              ivECG.setImageResource(R.drawable.ecg_4);
              break;
          }
        }
        super.handleMessage(msg);
      }
    };

    final TimerTask task = new TimerTask() {
      @Override
      public void run() {
        Message msg = new Message();
        msg.what = 0;
        calHandler.sendMessage(msg);
      }
    };

    animationTimer.schedule(task, 1000, 1000);
  }

  /**
   * Takes the bottom height rows of the image, clamped to its full height, flips them vertically
   * with the -1 y scale, and draws them into a new ARGB_8888 bitmap. A DST_IN pass with a vertical
   * gradient then keeps those pixels weighted by the gradient's alpha, so the copy fades out
   * toward its bottom. Example: a 200-pixel-tall text with height 150 uses rows 50 to 199,
   * mirrored.
   */
  public static Bitmap createReflectedImage(Bitmap originalImage, int height) {
    int width = originalImage.getWidth();

    Matrix matrix = new Matrix();
    matrix.preScale(1, -1);

    if (height > originalImage.getHeight())
      height = originalImage.getHeight();

    Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, originalImage.getHeight() - height, width, height, matrix, false);

    Bitmap bitmapWithReflection = Bitmap.createBitmap(width, height,
      Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(bitmapWithReflection);
    canvas.drawBitmap(reflectionImage, 0, 0, null);

    Paint defaultPaint = new Paint();
    defaultPaint.setShader(new LinearGradient(0, 0, 0, bitmapWithReflection.getHeight() + 1,
      0x70ffffff, 0x00ffffff, Shader.TileMode.MIRROR));
    defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    canvas.drawRect(0, 0, width, bitmapWithReflection.getHeight(), defaultPaint);
    return bitmapWithReflection;
  }

  @Override
  public void onBackPressed() {
    // back navigation is disabled during a test
  }

  /**
   * Sends the warning type under the "code" extra. This activity is neither finished nor flagged
   * here, so callers set disconnectSilent first when the connection will drop afterwards.
   */
  private void dispatchWarning(int type) {
    Intent warning = new Intent(this, WarningActivity.class);
    Bundle b = new Bundle();
    b.putInt("code", type);
    warning.putExtras(b);
    startActivity(warning);
  }

  /**
   * The switch to the loading screen is posted to mUIHandler, so it runs on the UI thread whatever
   * thread the service calls from.
   */
  @Override
  public void onStartCountDown(int time) {
    mUIHandler.post(new Runnable() {

      @Override
      public void run() {
        showLoading();
      }
    });

  }

  @Override
  public void onWaitingBlow() {
    mUIHandler.post(new Runnable() {

      @Override
      public void run() {
        showBlow();
      }
    });

  }

  /**
   * disconnectSilent is set on the main thread before a result or warning screen opens, so only a
   * disconnect without one of those raises WIRELESS_ERROR; the warning is started directly here
   * rather than posted to mUIHandler.
   */
  @Override
  public void onDisconnect() {
    if(!disconnectSilent)
      dispatchWarning(Public.WarningId.WIRELESS_ERROR);
  }

  @Override
  public void onConnected() {
    // Like the other screen callbacks, the change to the connection screen is posted to the
    // main-thread handler.
    mUIHandler.post(new Runnable() {

      @Override
      public void run() {
        showConnection();
      }
    });
  }
}
