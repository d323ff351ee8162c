/*
 * Info screen that swaps one content slot between three views: a three-row list (version,
 * agreement, guide), the policy text in a scroll view, and a web guide. A broadcast receiver
 * follows navigation events. Connect and disconnect change orientation and the car icon, and
 * connect also checks the service version. Driving start and stop hide or show the content and
 * defer the playback error dialog. Back-press, play-error and launcher events are ignored while
 * Playback or the main activity exists. The page shown is kept in AppState.appInfoType and, when
 * permissions are held, saved with saveAppdata, so onCreate can reopen the same page. Back from
 * the list returns to the list tab recorded in lastItem.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.common.CustomWebView;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import app.dpp.DppPackageChecker;
import app.music.AppDialog;
import app.music.AppState;
import app.music.ExpiryChecker;
import app.music.MusicUtils;
import app.music.PlayerPreferences;
import app.support.DialogHelper;
import app.support.Logger;
import app.support.PermissionHelper;

public class AppInfo extends BaseActivity {

    /**
     * Which content fills the slot. onBackPressed uses it to choose between leaving the screen and
     * returning to the list.
     */
    enum PageType {
        APP_INFO, AGREEMENT, GUIDE
    }

    /**
     * Static so it survives activity recreation. onPause sets it and onCreate reads it to reopen
     * the playback error dialog.
     */
    private static boolean   wasDialogShowing;
    private LinearLayout     layout;
    private View             mainView;
    private TextView         connectMessage;
    private ImageView        carIcon;
    private TextView         titleText;
    private PageType         currentPage;
    private Button           backButton;
    /**
     * List positions of the agreement and guide rows; they must match the positions used in
     * ListAdapter.getView.
     */
    private final int        agreementItem = 1;
    private final int        guideItem     = 2;
    /**
     * Tab to return to on back from the list: 1 albums, 2 artists, 3 all songs, anything else
     * albums.
     */
    private int               lastItem   = 0;
    private PlayerPreferences preferences;
    private AppDialog        dialog        = null;
    /**
     * Records that a playback error dialog was dismissed or held back during driving, so the
     * driving.stop event can show it again.
     */
    private boolean          dismissedByDriving = false;
    /**
     * Created lazily on the first version check and reused afterwards, so at most one update
     * dialog exists per activity.
     */
    private Dialog versionUpDialog = null;

    /**
     * Each action is tested separately. An event that matches none of them does nothing.
     */
    private BroadcastReceiver receiver     = new BroadcastReceiver() {

        @Override
        public void onReceive (Context context, Intent intent) {
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected")) {
                lockLandscape();
                carIcon.setImageResource(R.drawable.dp_02_head_connect_on);
                // 18 is the lowest service version code accepted without the update dialog; see
                // checkServiceVersionUpdate.
                checkServiceVersionUpdate(18);
                onUserActivity();
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected")) {
                unlockOrientation();
                carIcon.setImageResource(R.drawable.dp_02_head_connect_off);
                stopDimTimer();
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress")) {
                // While Playback or the main activity exists, this screen leaves the event alone.
                if (Playback.instance != null || MusicUtils.mainActivity != null) {
                    return;
                }

                try {
                    // Back is not acted on while the error dialog is showing.
                    if(dialog==null || !dialog.isShowing()) {
                        onBackPressed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start")) {
                // The dialog is dismissed during driving and flagged, so driving.stop can rebuild
                // it.
                if(dialog!=null && dialog.isShowing()) {
                    dialog.dismiss();
                    dismissedByDriving = true;
                }
                mainView.setVisibility(View.INVISIBLE);
                connectMessage.setVisibility(View.VISIBLE);
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop")) {
                // Any open dialog is closed first, so at most one error dialog is visible after a
                // rebuild.
                if(dialog!=null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                mainView.setVisibility(View.VISIBLE);
                connectMessage.setVisibility(View.INVISIBLE);
                if(dismissedByDriving){
                    dialog = MusicUtils.showPlaybackError(AppInfo.this, MusicPlayerService.instance);
                    dismissedByDriving = false;
                }
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.playerror")) {
                if (Playback.instance != null || MusicUtils.mainActivity != null) {
                    return;
                }
                if(dialog!=null && dialog.isShowing()) dialog.dismiss();
                // Nothing is shown when the service is absent. While driving, the error is only
                // flagged for later. lastPlayOk is reset in both service cases.
                if (MusicPlayerService.instance != null) {
                    if (MusicUtils.driving) {
                        dismissedByDriving = true;
                    } else {
                        dialog = MusicUtils.showPlaybackError(AppInfo.this, MusicPlayerService.instance);
                        dismissedByDriving = false;
                    }
                    MusicPlayerService.instance.lastPlayOk = true;
                }
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher")) {
                if (Playback.instance != null || MusicUtils.mainActivity != null) {
                    return;
                }
                MusicUtils.launchDriverPass(AppInfo.this, false);
            }
        }

    };

    /**
     * Fixed three rows. getItem returns null, and clicks are handled by position in
     * showAppInfoList.
     */
    private class ListAdapter extends BaseAdapter {

        public ListAdapter () {
        }

        @Override
        public int getCount () {
            return 3; // Version, Agreement and Guide
        }

        @Override
        public long getItemId (int position) {
            return position;
        }

        @Override
        public Object getItem (int position) {
            return null;
        }

        // Each row has a layout and text of its own, so a row is recycled only at its own position.
        @Override
        public int getViewTypeCount () {
            return 3;
        }

        @Override
        public int getItemViewType (int position) {
            return position;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            // Views are built only when none is passed in. Because each position has its own view
            // type, a recycled view already carries the right layout and text.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (position == 0) {
                    convertView = inflater.inflate(R.layout.item_version_info, parent, false);
                    TextView version = null;
                    try {
                        // If the package lookup fails, the row keeps its layout's default version
                        // text.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
                        version = (TextView) convertView.findViewById(R.id.version_name);
                        version.setText(pInfo.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (position == 1) {
                    convertView = inflater.inflate(R.layout.item_agree_guide_info, parent, false);
                    TextView text = (TextView) convertView.findViewById(R.id.agree_guide_info_label);
                    text.setText(R.string.agreement_label);

                } else if (position == 2) {
                    convertView = inflater.inflate(R.layout.item_agree_guide_info, parent, false);
                    TextView text = (TextView) convertView.findViewById(R.id.agree_guide_info_label);
                    text.setText(R.string.guide_label);
                }

                // An OutOfMemoryError while loading the row background is caught, leaving the row
                // with no background.
                try {
                    convertView.setBackgroundResource(R.drawable.artist_item_bg);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }
    }

    private void updateMainViewVisibility(){
        // MusicUtils.driving alone decides whether the content or the connect message is visible.
        if (MusicUtils.driving) {
            Log.i("Info", "Info main view invisible");
            mainView.setVisibility(View.INVISIBLE);
            connectMessage.setVisibility(View.VISIBLE);
        } else {
            Log.i("Info", "Info main view visible");
            mainView.setVisibility(View.VISIBLE);
            connectMessage.setVisibility(View.INVISIBLE);
        }
    }

    private void lockLandscape(){
        // Landscape is requested only when output is active and the screen is currently portrait.
        if (MusicUtils.outputState == OutputState.OUTPUT) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    private void unlockOrientation(){
        // Rather than clearing the requested orientation, this requests portrait when the screen
        // is currently landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The new view goes in at the old view's index, so the order of its siblings is kept. It is
     * given match-parent size. blockTouchRecursive is run again on the whole layout so the new
     * view is covered too. On any exception, mainView keeps its old value.
     */
    private void swapMainView(View newView){
        try{
            ViewGroup parent = (ViewGroup) mainView.getParent();
            int index = parent.indexOfChild(mainView);
            parent.removeView(mainView);
            parent.addView(newView, index);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = - MusicUtils.dpToPx(this, 0);
            newView.setLayoutParams(params);
            mainView = newView;
            MusicUtils.blockTouchRecursive(layout);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed () {
        // On the list page, back leaves for the tab in lastItem and finishes. On the agreement or
        // guide page, it rebuilds the list and resets the header instead.
        if (currentPage == PageType.APP_INFO) {
            Intent intent;
            switch(lastItem) {
            case 1:
                intent = new Intent(this, AlbumsList.class);
                break;
            case 2:
                intent = new Intent(this, ArtistsList.class);
                break;
            case 3:
                intent = new Intent(this, AllSongsList.class);
                break;
            default:
                intent = new Intent(this, AlbumsList.class);
            }
            startActivity(intent);
            finish();

        } else {
            showAppInfoList();
            updateMainViewVisibility();
            backButton.setVisibility(View.INVISIBLE);
            titleText.setText(R.string.info_title);
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        Log.v("Info", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appinfo);

        MusicUtils.setupTabBar(this, 0);
        MusicUtils.currentTabId = -1;

        Intent intent = getIntent();
        if (intent != null) {
            // When started with from-start, the return tab comes from the saved previousTab.
            // Otherwise it comes from currentIndex, which is then reset to 0.
            if (intent.getBooleanExtra("from-start", false)) {
                lastItem = AppState.previousTab;
            } else {
                lastItem = AppState.currentIndex;
                AppState.currentIndex = 0;
            }
        }

        layout = (LinearLayout) findViewById(R.id.app_info_layout);
        MusicUtils.blockTouchRecursive(layout);
        mainView = findViewById(R.id.info_main_view);
        connectMessage = (TextView) findViewById(R.id.info_main_view_connect_msg);
        carIcon = (ImageView) findViewById(R.id.car_icon);

        titleText = (TextView) findViewById(R.id.info_title);
        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                try {
                    backButton.setVisibility(View.INVISIBLE);
                    titleText.setText(R.string.info_title);
                    showAppInfoList();
                    updateMainViewVisibility();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // outputEnabled sets the starting orientation and icon. After that, the receiver's connect
        // and disconnect events keep them up to date.
        if(MusicUtils.outputEnabled){
            lockLandscape();
        } else {
            unlockOrientation();
        }
        updateMainViewVisibility();

        if (MusicUtils.outputEnabled) {
            carIcon.setImageResource(R.drawable.dp_02_head_connect_on);
            checkServiceVersionUpdate(18);
        } else {
            carIcon.setImageResource(R.drawable.dp_02_head_connect_off);
        }

        Log.v("Info", "lastItem: " + AppState.appInfoType);
        // appInfoType is set by the show methods below, so a recreated activity reopens the page
        // that was last shown. The log label prints appInfoType.
        switch (AppState.appInfoType) {
            case 1: // agreement
                titleText.setText(R.string.agreement_label);
                showAgreement();
                backButton.setVisibility(View.VISIBLE);
                break;
            case 2: // guide
                titleText.setText(R.string.guide_label);
                showGuide();
                backButton.setVisibility(View.VISIBLE);
                break;
            case 0:
            default:
                showAppInfoList();
        }

        // Reopens the error dialog that was showing before the last pause, unless the user is
        // driving.
        if(wasDialogShowing && !MusicUtils.driving) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = MusicUtils.showPlaybackError(AppInfo.this, MusicPlayerService.instance);
        }
        if(MusicUtils.driving){
            mainView.setVisibility(View.INVISIBLE);
            connectMessage.setVisibility(View.VISIBLE);
        }

        IntentFilter f = new IntentFilter();
        f.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected");
        f.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected");
        f.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress");
        f.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start");
        f.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop");
        f.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.playerror");
        f.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher");
        // From API 33, a runtime receiver needs an explicit export flag. It is registered as
        // exported so broadcasts from outside the app arrive.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, f, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, f);
        }
        MusicUtils.playingActivity = this;

        addHelpButton();
    }

    @Override
    protected void onDestroy () {
        // Pairs with the registration in onCreate; no events are received after destruction.
        unregisterReceiver(receiver);

        super.onDestroy();
    }

    /**
     * Builds a new ListView and adapter on each call. Errors are printed and the current view
     * stays.
     */
    private void showAppInfoList () {
        try {
            ListView listInfo = new ListView(this);
            listInfo.setAdapter(new ListAdapter());
            listInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick (AdapterView<?> parent, View view, int pos, long id) {
                    if (pos == agreementItem) {
                        ((TextView) findViewById(R.id.info_title)).setText(R.string.agreement_label);
                        showAgreement();
                    }
                    else if (pos == guideItem) {
                        ((TextView) findViewById(R.id.info_title)).setText(R.string.guide_label);
                        showGuide();
                    }
                    // Position 0, the version row, only shows information, so the back button
                    // stays hidden for it.
                    if (pos != 0) {
                        backButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            listInfo.setBackgroundColor(Color.TRANSPARENT);
            listInfo.setCacheColorHint(Color.TRANSPARENT);
            // An empty StateListDrawable removes the pressed or selected highlight from the rows.
            listInfo.setSelector(new StateListDrawable());
            swapMainView(listInfo);
            currentPage = PageType.APP_INFO;
            AppState.appInfoType = 0;
            savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The policy layout is inflated without a parent, then wrapped in a white ScrollView with full
     * width and its own height, so long text scrolls.
     */
    private void showAgreement () {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.user_policy_contents, null);
            final TextView policyText = (TextView) view.findViewById(R.id.tv_user_policy);
            Linkify.addLinks(policyText, Linkify.ALL);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final ScrollView scrollView = new ScrollView(this);
            scrollView.setBackgroundColor(Color.WHITE);
            scrollView.addView(view, params);
            swapMainView(scrollView);

            currentPage = PageType.AGREEMENT;
            AppState.appInfoType = 1;
            savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showGuide () {
        try {
            // Caching is off, so the guide is fetched again each time. Returning false from
            // shouldOverrideUrlLoading keeps followed links inside this WebView.
            WebView webView = new CustomWebView(this);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading (WebView view, String url) {
                    return false;
                }

            });
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadUrl("https://manual.example/musicplayer/manual/android/index.html");
            swapMainView(webView);

            currentPage = PageType.GUIDE;
            AppState.appInfoType = 2;
            savePreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without the media or storage permissions for the API level, nothing is written. AppState
     * fields changed by callers then stay in memory only.
     */
    private void savePreferences(){
        Log.v("Info", "savePreferences: " + AppState.appInfoType);

        String [] permissions = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) ?
                PermissionHelper.mediaAudioPermissions : PermissionHelper.storagePermissions;
        if(!PermissionHelper.hasPermissions(this, permissions)) {
            return;
        }
        // previousTab receives lastItem here, which is what a later start with from-start reads
        // back in onCreate.
        AppState.currentIndex = 5;
        AppState.previousTab = lastItem;
        PlayerPreferences settings = new PlayerPreferences(getSharedPreferences("musicplayer-pref", MODE_PRIVATE));
        settings.saveAppdata();
    }

    @Override
    protected void onPause () {
        Log.v("Info", "onPause");
        // Captured before pausing so onCreate can reopen the dialog if the activity is recreated.
        wasDialogShowing = (dialog!=null && dialog.isShowing());
        super.onPause();
    }

    @Override
    protected void onResume(){
        Log.v("Info", "onResume");
        MusicUtils.currentTabId = -1;
        savePreferences();
        super.onResume();

        preferences = new PlayerPreferences(
                getSharedPreferences("musicplayer-pref", Context.MODE_PRIVATE));
        // When ExpiryChecker allows it, playback is paused and the notification refreshed before
        // the announcement screen opens. The AgreementScreen resume path does the same without
        // pausing playback.
        if (ExpiryChecker.isAllowed(preferences)) {
            if (MusicPlayerService.instance != null) {
                MusicPlayerService.instance.pause(); // 停止
                MusicPlayerService.instance.updateNotification(); // 通知更新
            }

            preferences.beginEdit();
            preferences.setEndOfSupportAnnounce(true);
            preferences.commitEdit();
            final Intent step = new Intent(this, EndOfSupportAnnounceActivity.class);
            startActivity(step);
        }
    }

    /**
     * Returns true only when this call shows the update dialog. It returns false when the service
     * is not installed, when the dialog is already showing, or when the version code is at least
     * check_version and isServiceNewerThan24 holds. For example, with check_version 18, a service
     * at code 17 gets the dialog. A service at code 20 gets it only if isServiceNewerThan24 is
     * false.
     */
    private boolean checkServiceVersionUpdate(int check_version) {
        Logger.info("Info", "showServiceVersionUpDialog");
        boolean isInstalledServiceApp = DppPackageChecker.isServiceInstalled(getPackageManager());
        Logger.info("Info", "isInstalledServiceApp = " + isInstalledServiceApp);
        if (!isInstalledServiceApp) return false;

        if (versionUpDialog == null) {
            versionUpDialog = DialogHelper.showUpdateDialog(this);
        }

        boolean isShowingServiceVersionUpDialog = versionUpDialog.isShowing();
        Logger.info("Info", "isShowingServiceVersionUpDialog = " + isShowingServiceVersionUpDialog);
        if (isShowingServiceVersionUpDialog) return false;

        int serviceVersionCode = DppPackageChecker.getVersionCode(getPackageManager(), "com.zennolor.asc.cse.lch.dppservice");
        Logger.info("Info", "serviceVersionCode = " + serviceVersionCode);

        if (serviceVersionCode < check_version ||
                !DppPackageChecker.isServiceNewerThan24(getApplicationContext())) {
            versionUpDialog.show();
            return true;
        }
        return false;
    }

}
