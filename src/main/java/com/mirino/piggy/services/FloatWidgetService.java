/*
 * Shows a floating overlay panel that captures the screen and uploads the image. onStartCommand
 * stores a package name and a JSON extras string from the start intent. onCreate inflates the
 * panel, scales its parts and attaches it to the window manager. A screenshot click checks the
 * package against a stored setting, then runs a shell capture on a worker thread and uploads the
 * file as a multipart request carrying a SHA-1 hash. The panel switches among the initial,
 * progress and success views, and work started off the UI thread posts those switches and its
 * toasts to the main looper through mainHandler.
 */
package com.mirino.piggy.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirino.piggy.R;

import app.piggy.info.PiggyInfo;

import network.ApiClient;
import network.ApiService;
import network.UploadResponse;

import settings.SettingsStore;
import system.ShellUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FloatWidgetService extends Service implements View.OnClickListener {
    private static final String TAG = "com.mirino.piggy." + FloatWidgetService.class.getSimpleName();

    private WindowManager windowManager;
    private View screenshotWidgetView;
    /**
     * Bound to the main looper in onCreate. Code running on the worker thread must go through it
     * to touch views or show toasts.
     */
    private Handler mainHandler;
    /**
     * Built once in onCreate and restarted each time the progress view is shown.
     */
    RotateAnimation rotateAnimation;
    private View initialView;
    private View progressView;
    private View successView;
    private ImageView rotatingImageView;
    /**
     * Set only from the pkgName extra of a start intent, so it stays null until such an intent
     * arrives.
     */
    private String currentPackage;
    /**
     * JSON text from the start intent. uploadScreenshot reads three keys from it and also sends
     * the whole string unchanged.
     */
    private String extraData;
    private String serverUrl;
    private ApiService apiService;
    /**
     * Generic text from resources, shown whenever showToast receives an empty message.
     */
    private String errorMessage;

    /**
     * Returns the 40-character lowercase hex SHA-1 of the UTF-8 bytes, or null if the digest
     * cannot be produced.
     */
    public static String sha1Hex(String valueToHash) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(valueToHash.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            return bytesToHex(digest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x pads each byte to two digits, so 10 gives "0a". A negative byte such as -1
            // gives "ff" because the formatter prints a Byte as its unsigned 8-bit value.
            sb.append(String.format(Locale.getDefault(), "%02x", b));
        }

        return sb.toString();
    }

    public void showToast(String msg) {

        // An empty message is replaced by errorMessage. The toast is posted to the main looper, so
        // callers on any thread can use this.
        if (msg.isEmpty()) {
            msg = errorMessage;
        }
        final String finalMsg = msg;

        mainHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), finalMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called on the worker thread that onClick starts. The file name uses local time to the
     * second, in the form Screenshot_yyyy.MM.dd_HH.mm.ss.png, under DCIM on external storage.
     */
    public void takeScreenshot() {

        String timestamp = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss").format(new Date());
        String filename = "Screenshot_" + timestamp + ".png";
        String filePath = Environment.getExternalStorageDirectory() + "/DCIM/" + filename;
        // screencap -p writes the PNG to filePath, and its standard output is sent to /dev/null.
        String cmd = filePath + " > /dev/null";

        ShellUtils.execute("screencap -p " + cmd);
        // uploadScreenshot then reads the file back from this same path.
        uploadScreenshot(filePath);
    }

    /**
     * Must run on the main thread. It stops the spinner that showProgressView started. Only
     * progressView is hidden here, because initialView was already hidden when progress began.
     */
    public void showSuccessView() {
        progressView.setVisibility(View.GONE);
        successView.setVisibility(View.VISIBLE);
        rotatingImageView.clearAnimation();
    }

    public void postShowSuccessView() {
        // Posting makes this usable from any thread.
        mainHandler.post(new Runnable() {
            public void run() {
                showSuccessView();
            }
        });
    }

    /**
     * Returns the panel to the state a new capture can start from, and stops the spinner.
     */
    public void showInitialView() {
        progressView.setVisibility(View.GONE);
        initialView.setVisibility(View.VISIBLE);
        rotatingImageView.clearAnimation();
    }

    public void postShowInitialView() {
        mainHandler.post(new Runnable() {
            public void run() {
                showInitialView();
            }
        });
    }

    /**
     * Runs on the UI thread from onClick, right after the worker thread starts.
     */
    public void showProgressView() {
        initialView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        rotatingImageView.startAnimation(rotateAnimation);
    }

    /**
     * integration_type, user_identifier and integration_token must all be present in extraData. If
     * the JSON is malformed or a key is missing (no extraData counts as none), the generic error
     * is shown and the widget returns to the initial view without uploading.
     */
    public void uploadScreenshot(String filePath) {

        String integrationType;
        String user_identifier;
        String integrationToken;

        try {
            // A null extraData is parsed as an empty object, so the first getString throws and the
            // error branch below runs.
            JSONObject jsonObject = new JSONObject(extraData == null ? "{}" : extraData);
            integrationType = jsonObject.getString("integration_type");
            user_identifier = jsonObject.getString("user_identifier");
            integrationToken = jsonObject.getString("integration_token");
        } catch (JSONException e) {
            Log.e(TAG, "An error occurred" + e.getMessage());
            showToast("");
            postShowInitialView();
            return;
        }

        // Current time in epoch milliseconds as decimal text. The same string goes into both the
        // hash input and the request.
        String timestamp = String.valueOf(Calendar.getInstance().getTime().getTime());

        String contentByUserIdentifier;

        // An empty user_identifier drops its segment. Otherwise it is lowercased and added last,
        // e.g. token "t", type "x", time "5" and user "Bob" give "t-x-5-bob".
        if (user_identifier.equals("")) {
            contentByUserIdentifier = integrationToken + "-" + integrationType + "-" + timestamp;
        } else {
            contentByUserIdentifier = integrationToken + "-" + integrationType + "-" + timestamp + "-" + user_identifier.toLowerCase();
        }

        String hexStr = sha1Hex(contentByUserIdentifier);

        File file = new File(filePath);

        // The whole file becomes the part body, and OkHttp reads it when the request is written.
        RequestBody fileRequestBody = RequestBody.create(MediaType.parse("multipart"), file);

        // Form field "image" carries the file's own name, such as the Screenshot_ name built in
        // takeScreenshot.
        MultipartBody.Part imageFile =
                MultipartBody.Part.createFormData("image", file.getName(), fileRequestBody);

        // The token is not a separate argument. It reaches the server through the hash and inside
        // extraData, which is passed whole alongside the app info JSON.
        Call<UploadResponse> uploadCall = apiService.upload(
                user_identifier,
                integrationType,
                timestamp,
                hexStr,
                extraData,
                PiggyInfo.toJson(this),
                imageFile
        );
        // Runs asynchronously. The progress view stays on screen until one of the callbacks posts
        // a switch.
        uploadCall.enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                // Any 2xx status counts as a transport success. The body's own success flag then
                // chooses between the success view and the initial view.
                if (response.isSuccessful()) {
                    UploadResponse uploadResponse = response.body();

                    if (uploadResponse.isSuccess()) {
                        // An empty message gives no toast, as the generic text is an error.
                        if (!uploadResponse.getMessage().isEmpty()) {
                            showToast(uploadResponse.getMessage());
                        }
                        postShowSuccessView();
                    } else {
                        // A refused upload with no message falls back to the generic error text.
                        if (!uploadResponse.getMessage().isEmpty()) {
                            showToast(uploadResponse.getMessage());
                        } else {
                            showToast("");
                        }

                        postShowInitialView();
                    }

                } else {
                    try {

                        // For a non-2xx status, the error body is parsed as JSON and its message
                        // key is shown. Unreadable or non-JSON bodies and a missing key fall into
                        // the catch, which shows the generic text.
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());

                        Log.e(TAG, jsonObject.getString("message"));
                        showToast(jsonObject.getString("message"));
                        postShowInitialView();
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                        showToast("");
                        postShowInitialView();
                    }


                }
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                // Network and conversion failures end here. The panel goes back to the initial
                // view, so the capture button is shown again.
                call.cancel();
                showToast("");
                postShowInitialView();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onClick(View view) {
        // The three buttons share this listener, and their ids tell them apart. Both close buttons
        // stop the service, and onDestroy then removes the overlay.
        if (view.getId() == R.id.buttonScreenshot) {
            // Read from settings on each click, so a change in the stored top package takes effect
            // without restarting the service.
            String topPackageName = SettingsStore.getString(getApplicationContext(), "bst.config.top_package_name");
            Log.d(TAG, "current top package : " + topPackageName);
            // Capture is allowed only when the package from the start intent matches the stored
            // top package name; a restart without the intent has no package.
            if (currentPackage == null || !currentPackage.equals(topPackageName)) {
                String msg = "Send Screenshot not valid for the current application, Go to “Acme Arcade” Bonus Games for more info.";
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                return;
            }

            // Capture and upload run off the UI thread. The worker's paths end by posting a switch
            // to the success view or the initial view.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    takeScreenshot();
                }
            });
            thread.start();

            showProgressView();
        } else if (view.getId() == R.id.buttonClose || view.getId() == R.id.buttonClose2) {
            // button close clicked
            this.stopSelf();
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        screenshotWidgetView = LayoutInflater.from(this).inflate(R.layout.screenshot_widget, null);

        WindowManager.LayoutParams layoutParams;
        // TYPE_PHONE is used before Android O, and TYPE_APPLICATION_OVERLAY from O on, since that
        // is the overlay type allowed there. FLAG_NOT_FOCUSABLE leaves key input to the app
        // beneath.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }

        // The server address comes from a setting with a fixed default, and the ApiService is
        // built once for each service instance.
        serverUrl = SettingsStore.getString(this, "bst.debug.piggy.server_url", "https://backend.example/");
        apiService = ApiClient.forUrl(serverUrl).create(ApiService.class);
        errorMessage = getString(R.string.error_message);
        // With bottom and end gravity, x and y are offsets from the right and bottom screen edges.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;

        float scaleFactor = PiggyInfo.getScreenScale();
        float dpiFactor = PiggyInfo.getDpiScale();

        Log.d(TAG, "scaleFactor : " + scaleFactor);
        Log.d(TAG, "dpiFactor : " + dpiFactor);

        // Offsets scale with the screen factor, e.g. a factor of 1.5 gives x = 24 and y = 45
        // pixels.
        layoutParams.x = (int) (16f * scaleFactor);
        layoutParams.y = (int) (30f * scaleFactor);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The overlay is attached here and detached in onDestroy. Views are looked up after
        // attachment.
        windowManager.addView(screenshotWidgetView, layoutParams);

        mainHandler = new Handler(Looper.getMainLooper());

        initialView = screenshotWidgetView.findViewById(R.id.initialView);

        // Resize initialView
        ImageView imageView = initialView.findViewById(R.id.take_screen);
        // Each size is a base value times scaleFactor, truncated to int. With a factor of 1.5, 282
        // by 204 becomes 423 by 306.
        RelativeLayout.LayoutParams imageLayoutParam = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        imageLayoutParam.width = (int) (282f * scaleFactor);
        imageLayoutParam.height = (int) (204f * scaleFactor);

        // Resize closeButton
        ImageView buttonClose = initialView.findViewById(R.id.buttonClose);
        RelativeLayout.LayoutParams buttonCloseParam = (RelativeLayout.LayoutParams) buttonClose.getLayoutParams();
        buttonCloseParam.width = buttonCloseParam.height = (int) (36f * scaleFactor);
        // The int cast truncates, so a 19.5 margin at factor 1 becomes 19.
        buttonCloseParam.topMargin = (int) (19.5 * scaleFactor);
        buttonCloseParam.rightMargin = (int) (18f * scaleFactor);

        // Resize screenshot button
        TextView screenShotButton = initialView.findViewById(R.id.buttonScreenshot);
        RelativeLayout.LayoutParams screenShotParam = (RelativeLayout.LayoutParams) screenShotButton.getLayoutParams();
        screenShotParam.width = (int) (216f * scaleFactor);
        screenShotParam.height = (int) (45f * scaleFactor);
        screenShotParam.topMargin = (int) (189f * scaleFactor);
        screenShotParam.rightMargin = (int) (33f * scaleFactor);

        // Text size in sp is scaled by both factors, e.g. 12 with scale 1.5 and dpi 0.8 gives
        // 14.4.
        screenShotButton.setTextSize(12f * scaleFactor * dpiFactor);

        // A full turn about the image's own centre.
        rotateAnimation = new RotateAnimation(
                0,
                360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        // One turn every 5 seconds at constant speed, repeating until a show method calls
        // clearAnimation.
        rotateAnimation.setDuration(5000);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // The progress panel mirrors the initial panel's sizes so the two occupy the same area
        // when swapped.
        progressView = screenshotWidgetView.findViewById(R.id.progressView);
        ImageView bgLoadingImageView = progressView.findViewById(R.id.backgroundLoading);
        RelativeLayout.LayoutParams bgLoadingParam = (RelativeLayout.LayoutParams) bgLoadingImageView.getLayoutParams();
        bgLoadingParam.width = (int) (282f * scaleFactor);
        bgLoadingParam.height = (int) (204f * scaleFactor);

        rotatingImageView = progressView.findViewById(R.id.rotateSendingImageView);
        RelativeLayout.LayoutParams rotateSendingImageParam = (RelativeLayout.LayoutParams) rotatingImageView.getLayoutParams();
        rotateSendingImageParam.width = rotateSendingImageParam.height = (int) (66f * scaleFactor);
        rotateSendingImageParam.topMargin = (int) (70.5 * scaleFactor);

        TextView sendScreenshotTextView = progressView.findViewById(R.id.sendScreenshotTextView);
        RelativeLayout.LayoutParams sendScreenshotParam = (RelativeLayout.LayoutParams) sendScreenshotTextView.getLayoutParams();
        sendScreenshotParam.width = (int) (216f * scaleFactor);
        sendScreenshotParam.height = (int) (45f * scaleFactor);
        sendScreenshotParam.topMargin = (int) (189f * scaleFactor);
        sendScreenshotParam.rightMargin = (int) (33f * scaleFactor);
        sendScreenshotParam.leftMargin = (int) (33f * scaleFactor);

        sendScreenshotTextView.setTextSize(12f * scaleFactor * dpiFactor);

        successView = screenshotWidgetView.findViewById(R.id.successView);
        RelativeLayout.LayoutParams successViewLayoutParams = (RelativeLayout.LayoutParams) successView.getLayoutParams();
        // The success panel is shifted down by a scaled top margin, 45 base pixels.
        successViewLayoutParams.topMargin = (int) (45f * scaleFactor);

        TextView screenshotSuccess = successView.findViewById(R.id.screenshotSuccessImageView);
        RelativeLayout.LayoutParams screenshotViewSuccessParam = (RelativeLayout.LayoutParams) screenshotSuccess.getLayoutParams();
        screenshotViewSuccessParam.width = (int) (435f * scaleFactor);
        screenshotViewSuccessParam.height = (int) (150f * scaleFactor);
        // Only horizontal padding is scaled, and vertical padding is zero.
        screenshotSuccess.setPadding((int) (45f * scaleFactor), 0, (int) (45f * scaleFactor), 0);
        screenshotSuccess.setTextSize(11f * scaleFactor * dpiFactor);

        ImageView buttonClose2ImageView = successView.findViewById(R.id.buttonClose2);
        RelativeLayout.LayoutParams buttonClose2Param = (RelativeLayout.LayoutParams) buttonClose2ImageView.getLayoutParams();
        buttonClose2Param.width = buttonClose2Param.height = (int) (33f * scaleFactor);
        buttonClose2Param.topMargin = (int) (22.5 * scaleFactor);
        buttonClose2Param.rightMargin = (int) (19.5 * scaleFactor);

        // Listeners are attached last, after every view has been looked up and sized.
        screenshotWidgetView.findViewById(R.id.buttonClose).setOnClickListener(this);
        screenshotWidgetView.findViewById(R.id.buttonClose2).setOnClickListener(this);
        screenshotWidgetView.findViewById(R.id.buttonScreenshot).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the overlay added in onCreate, so the panel does not stay on screen after the
        // service stops.
        if (screenshotWidgetView != null) {
            windowManager.removeView(screenshotWidgetView);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start may update either value. A missing key keeps the previous value, and an
        // intent with no extras changes nothing. Both branches return whatever super returns.
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("pkgName")) {
                currentPackage = intent.getExtras().getString("pkgName");
            }

            if (intent.getExtras().containsKey("extraData")) {
                extraData = intent.getExtras().getString("extraData");
            }

            Log.d(TAG, "mPackageFromAcme : " + currentPackage);
            // the extra data carries the integration token, so only its presence is logged
            Log.d(TAG, "mExtraDataFromAcme : " + (extraData == null ? "null" : "[redacted]"));

            return super.onStartCommand(intent, flags, startId);
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
