/*
 * Connects an app's activities to an external bound service and relays that service's callbacks to
 * registered listeners. init registers activity lifecycle callbacks. Each resume starts and binds
 * the service chosen by the product mode, and each pause unbinds it and detaches the optional
 * marker overlay. Once bound, onServiceConnected registers the stub eventListener and pushes the
 * cached app info and client name. Stub callbacks wrap their arguments in MessageData and post
 * them with a numeric code to a static Handler, which casts them back and fans them out to the
 * listeners list; touch points are also injected into the foreground window as pointer events.
 */
package app.dpp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.support.Logger;
import app.support.PermissionHelper;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionErrorCode;
import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DisableTouchAreaCause;
import com.zennolor.asc.cse.lch.dppclient.data.DppCustomCmdWrapper;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.dppclient.data.TransferErrorCode;
import com.zennolor.asc.cse.lch.dppclient.devel.DisplayMarkerView;
import com.zennolor.asc.cse.lch.dppclient.dto.DppAppInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppNaviInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;

import java.util.ArrayList;
import java.util.List;

public class DppManager
{
    /**
     * Shared by every instance, so each message carries its own manager in MessageData. The
     * no-argument Handler constructor binds it to the Looper of the thread that first initializes
     * this class, so handleMessage runs there rather than on the thread that called the stub. Each
     * msg.what code below must match the number the matching stub method posts.
     */
    private static Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Every post in this class puts a MessageData in obj, and each case casts its fields
            // back to the types the stub stored.
            MessageData data = (MessageData)msg.obj;
            switch(msg.what)
            {
                case 1: // DATA_CONNECTION_STATE_CHANGED
                    // The loop iterates the ArrayList directly, so a listener that adds or removes
                    // listeners from inside a callback can trigger
                    // ConcurrentModificationException.
                    for(DppEventListener listener : data.manager.listeners)
                    {
                        listener.onConnectionStateChanged(
                                (ConnectionState)data.arg1,
                                (ConnectionErrorCode)data.arg2);
                    }
                    break;

                case 2: // DATA_CUSTOM_CMD
                    for(DppEventListener listener : data.manager.listeners)
                    {
                        // The stub posts the wrapper itself; the command is unwrapped only here,
                        // on the handler thread.
                        listener.onCommand(((DppCustomCmdWrapper)data.arg1).getCustomCmd());
                    }
                    break;

                case 3: // DATA_STARTUP_REQUESTED
                    for(DppEventListener listener : data.manager.listeners)
                    {
                        listener.onStartupRequested();
                    }
                    break;

                case 4: // DATA_STARTUP_FINISHED
                    for(DppEventListener listener : data.manager.listeners)
                    {
                        listener.onStartupFinished();
                    }
                    break;

                case 5: // DATA_KEY_EVENT
                    for(DppEventListener listener : data.manager.listeners)
                    {
                        listener.onKeyEvent(
                                (KeyType)data.arg1,
                                (KeyState)data.arg2);
                    }
                    break;

                case 6: // DATA_TOUCH_EVENT
                    DppTouchEvent dppEvt = (DppTouchEvent)data.arg1;
                    // The overlay is updated only while an activity is resumed and init created a
                    // marker view, so touches arriving between a pause and the next resume reach
                    // listeners only.
                    if (data.manager.currentActivity != null && data.manager.markerView != null)
                    {
                        data.manager.markerView.updateMarkers(dppEvt.getPoints());
                    }

                    for(DppEventListener listener : data.manager.listeners)
                    {
                        listener.onTouchEvent(dppEvt);
                    }
                    break;

                case 7: // DATA_OUTPUT_STATES
                    for(DppEventListener listener : data.manager.listeners)
                    {
                        // Index order is fixed by onOutputStates: 0 is power, 1 is sd, 2 is aux.
                        OutputState[] states = (OutputState[])data.arg1;
                        listener.onOutputStates(
                                states[0],
                                states[1],
                                states[2]);
                    }
                    break;

                case 8: // DATA_NEGOTIATION_STATE
                    for(DppEventListener listener : data.manager.listeners)
                    {
                        listener.onNegotiationState(
                                (NegotiationState)data.arg1,
                                (Integer)data.arg2,
                                (DppNaviInfo)data.arg3);
                    }
                    break;

                // Cases 9 to 14 do not fan out to the listeners list: arg1 is the single
                // DataTransferListener or TransferCompletionListener to call, and the numeric
                // results come from intArg1 and intArg2.
                case 9: // DATA_DATA_RECEIVED
                    ((DataTransferListener)data.arg1).onDataReceived((byte[])data.arg2);
                    break;

                // The error detail is narrowed to a byte, so only its low 8 bits reach the
                // listener; for example, 300 arrives as 44.
                case 10: // DATA_DATA_TRANSFER_ERROR
                    ((DataTransferListener)data.arg1).onTransferError(
                            (TransferErrorCode)data.arg2,
                            (byte)data.intArg1);
                    break;

                case 11: // DATA_DATA_PROGRESS
                    ((DataTransferListener)data.arg1).onProgress(
                            data.intArg1,
                            data.intArg2);
                    break;

                case 12: // DATA_DATA_TRANSFER_COMPLETED
                    ((TransferCompletionListener)data.arg1).onComplete();
                    break;

                case 13: // DATA_DATA_TRANSFER_ERROR
                    ((TransferCompletionListener)data.arg1).onTransferError(
                            (TransferErrorCode)data.arg2,
                            (byte)data.intArg1);
                    break;

                case 14: // DATA_DATA_PROGRESS
                    ((TransferCompletionListener)data.arg1).onProgress(
                            data.intArg1,
                            data.intArg2);
                    break;

                case 15: // DATA_DRIVING_STATUS
                    for(DppEventListener listener : data.manager.listeners)
                    {
                        listener.onDrivingStatus((DrivingStatus)data.arg1);
                    }
                    break;
            }
        }
    };

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so callers must
     * check it before use.
     */
    public DppService getService()
    {
        return service;
    }

    /**
     * Carries a callback's arguments together with the manager whose listeners should receive
     * them, since the static handler has no instance of its own. Unused slots stay null or 0.
     */
    private static class MessageData
    {
        DppManager manager;
        Object arg1;
        Object arg2;
        Object arg3;
        int intArg1;
        int intArg2;

        /**
         * Used for callbacks without arguments; arg1 and arg2 are null.
         */
        public static MessageData of(DppManager manager)
        {
            return of(manager, null, null);
        }

        public static MessageData of(DppManager manager, Object arg1)
        {
            return of(manager, arg1, null);
        }

        public static MessageData of(DppManager manager, Object arg1, Object arg2)
        {
            MessageData data = new MessageData();
            data.manager = manager;
            data.arg1 = arg1;
            data.arg2 = arg2;
            return data;
        }

        /**
         * Needed only by the negotiation callback, which carries three values.
         */
        public static MessageData of(DppManager manager, Object arg1, Object arg2, Object arg3)
        {
            MessageData data = new MessageData();
            data.manager = manager;
            data.arg1 = arg1;
            data.arg2 = arg2;
            data.arg3 = arg3;
            return data;
        }

    }

    private DppService service;
    /**
     * Gives the anonymous callback objects a plain reference to this manager to put in each
     * MessageData.
     */
    private DppManager owner = this;
    /**
     * Cached so onServiceConnected can resend it on every bind; it is still null if setAppInfo has
     * not been called yet.
     */
    private DppAppInfo appInfo;
    /**
     * Null unless init ran with createMarkerView true and got past its early return.
     */
    private DisplayMarkerView markerView;
    /**
     * Set on resume and cleared on pause, so it is non-null only while an activity of this app is
     * in front.
     */
    private Activity currentActivity;
    /**
     * -1 means no live registration. onServiceConnected sets it from registerConnectionListener,
     * and onActivityPaused resets it.
     */
    private int connectionId = -1;
    private List<DppEventListener> listeners = new ArrayList<>();
    /**
     * Created in init and used to inject the service's touch points as MotionEvents.
     */
    private Instrumentation instrumentation;
    /**
     * Sent to setStatusEnabled on each connection.
     */
    private boolean notifyFlag;
    /**
     * Class name of the most recently resumed activity, captured just before binding and sent as
     * the client name on connect.
     */
    private String activityClassName;
    /**
     * Gates both the start and bind in onActivityResumed and the unbind in onActivityPaused, which
     * keeps the two paired.
     */
    private boolean enabled = true;

    public void init(Application app)
    {
        init(app, false);
    }

    /**
     * Must run before any activity resumes, because binding happens only from the lifecycle
     * callbacks registered here.
     */
    public void init(Application app, boolean createMarkerView)
    {
        // Rejects an Application that does not implement DppApplication before any state is
        // touched.
        if(!(app instanceof DppApplication))
        {
            throw new RuntimeException("The Application must implment IDppApplication interface.");
        }

        instrumentation = new Instrumentation();

        String packageName = app.getPackageName();

        // During the release period, and for these three hard-coded package names, init stops
        // here. No lifecycle callbacks are registered, so the service is never started or bound,
        // and markerView keeps its previous value.
        if (DppPackageChecker.isReleasePeriod() && (packageName.equals("com.zennolor.asc.cse.lch.drivepass") || packageName.equals("com.zennolor.asc.cse.lch.musicplayer4dp") || packageName.equals("com.zennolor.asc.cse.lch.videoplayer4dp")))
        {
            Logger.verbose("DppManager", "not register ActivityLifecycleCallbacks");
            return;
        }

        // From here on, every activity resume and pause in the process drives binding.
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        if(createMarkerView)
        {
            this.markerView = new DisplayMarkerView(app);
        }
        else
        {
            // The explicit null means a repeated init without a marker view drops one created by
            // an earlier call.
            markerView = null;
        }
    }

    public void addListener(DppEventListener listener)
    {
        // There is no duplicate check, so a listener added twice is called twice per event.
        listeners.add(listener);
    }

    public void removeListener(DppEventListener listener)
    {
        // If a listener was added more than once, only its first occurrence is removed.
        listeners.remove(listener);
    }

    public void setAppInfo(DppAppInfo appInfo)
    {
        // Stored before sending, so the value survives a missing or later connection and
        // onServiceConnected resends it.
        this.appInfo = appInfo;

        try
        {
            // Skipped while unbound; the cached value is delivered on the next connect.
            if (service != null)
                service.sendAppInfo(appInfo);
        }
        catch (RemoteException e)
        {
            // A failed send is only logged, and appInfo stays cached for the next connection.
            Log.e("DppClient", e.getMessage(), e);
        }
    }



    // DppServiceConnection //////////////////////////////////////////////////////////////
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Converts the raw binder into the DppService interface that all later calls go
            // through.
            service = DppService.DppServiceStub.asInterface(binder);
            try {
                // Registration comes first so its id is stored; the calls after it send state that
                // the client cached while unbound.
                connectionId = service.registerConnectionListener(eventListener);
                service.sendAppInfo(appInfo);
                service.setStatusEnabled(notifyFlag);
                service.setClientName(activityClassName);
            }
            catch (RemoteException e) {
                // Any remote failure during this setup propagates as an unchecked exception out of
                // the connection callback.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the reference is dropped and connectionId is left as is; the service != null
            // check in onActivityPaused then skips the call that uses it.
            service = null;
        }
    };

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityStopped(Activity activity)
        {
        }
        @Override
        public void onActivityStarted(Activity activity)
        {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            // When disabled, the service is neither started nor bound, matching the skipped unbind
            // on pause; currentActivity and the marker are still updated.
            if (enabled)
            {

                // During the release period these activities do not start the service
                String activityName = String.valueOf(activity);
                // The activity's toString is matched by substring, so any activity whose string
                // contains one of these names is skipped. The return also skips setting
                // currentActivity and attaching the marker.
                if (DppPackageChecker.isReleasePeriod() && (activityName.contains("com.zennolor.asc.cse.lch.drivepass.UserPolicyActivity") || activityName.contains("com.zennolor.asc.cse.lch.musicplayer4dp") || activityName.contains("com.zennolor.asc.cse.lch.videoplayer4dp")))
                {
                    return;
                }

                // service起動処理
                Intent intent = new Intent();
                // Each product mode targets a fixed service package and class; any mode other than
                // the two checked falls back to the default pair.
                String servicePackageName;
                String serviceClassName;

                // Pick the service for the current product
                if (DppConstants.currentProduct == DppConstants.Mode.CAR_AV_REMOTE_2)
                {

                    servicePackageName = "com.zennolor.automotive.caravremote.s";
                    serviceClassName = "com.zennolor.automotive.caravremote.s.bluetoothclient.BtService";
                }
                else if (DppConstants.currentProduct == DppConstants.Mode.DRIVE_TALKER)
                {
                    servicePackageName = "com.zennolor.jp.drivetalker";
                    serviceClassName = "com.zennolor.jp.drivetalker.dppservice.BtService";
                }
                else
                {
                    servicePackageName = "com.zennolor.asc.cse.lch.dppservice";
                    serviceClassName = "com.zennolor.asc.cse.lch.dppservice.BtService";
                }
                intent.setClassName(servicePackageName, serviceClassName);
                // Captured here so that onServiceConnected, which runs later, reports the activity
                // that triggered this bind.
                activityClassName = activity.getComponentName().getClassName();
                intent.putExtra("service_option", DppConstants.encodedBlobC);


                // For the first mode on API 26 and above, an installed service of version 18 or
                // newer is started with startForegroundService; an older or missing service takes
                // the plain startService path below.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DppConstants.currentProduct == DppConstants.Mode.DRIVE_PASS)
                {
                    if (DppPackageChecker.isServiceVersionSupported(activity.getApplicationContext()))
                    {
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        {
                            // Start comes before bind because flags 0 do not create the service;
                            // the binding connects only once the started service exists.
                            activity.startForegroundService(intent);
                            activity.bindService(intent, serviceConnection, 0);
                        } else
                        {
                            // Android 14
                            if (PermissionHelper.hasPermissionsForPackage(activity, PermissionHelper.audioBluetoothNotifyPermissions, "com.zennolor.asc.cse.lch.dppservice"))
                            {
                                activity.startForegroundService(intent);
                                // BIND_AUTO_CREATE here, unlike the 0 used on the other paths.
                                activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS);

                            } else
                            {
                                // Without the permission set, the service is neither started nor
                                // bound. A permission request activity is launched only when the
                                // service is newer than version 24; otherwise nothing happens on
                                // this resume.
                                if (DppPackageChecker.isServiceNewerThan24(activity.getApplicationContext()))
                                {
                                    PermissionHelper.launchPermissionRequest(activity, PermissionHelper.audioBluetoothNotifyPermissions, "com.zennolor.asc.cse.lch.dppservice", "com.zennolor.asc.cse.lch.dppclient.ui.RequestPermissionActivity");
                                }
                            }
                        }

                    } else
                    {
                        // Service too old or not installed: plain start, then bind with flags 0.
                        activity.startService(intent);
                        activity.bindService(intent, serviceConnection, 0);
                    }
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DppConstants.currentProduct == DppConstants.Mode.DRIVE_TALKER) { // DriveTalker
                    // The second mode branches only on API level; below 34 it starts in the
                    // foreground and binds without auto-create.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    {
                        activity.startForegroundService(intent);
                        activity.bindService(intent, serviceConnection, 0);
                    } else
                    {
                        // Android 14
                        if (PermissionHelper.hasPermissions(activity, PermissionHelper.phoneBluetoothNotifyPermissions))
                        {
                            // On API 34 and above, it starts and binds only if this app itself
                            // holds the phone permission set; otherwise nothing is started and no
                            // permission request is made.
                            activity.startForegroundService(intent);
                            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS);
                        }
                    }
                }else
                {
                    // Below API 26, or for any other mode, the service is started with
                    // startService and then bound.
                    activity.startService(intent);
                    activity.bindService(intent, serviceConnection, 0);
                }

            }

            // Set even when enabled is false, so touch markers follow whichever activity is in
            // front.
            currentActivity = activity;

            // Attached as a full-screen overlay. It is removed on pause because a view that
            // already has a parent cannot be added to the next activity.
            if(markerView != null)
                activity.addContentView(markerView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            // Runs only while a registration is live. Resetting to -1 afterwards keeps a second
            // pause from repeating the call until onServiceConnected assigns a new id.
            if (service != null && connectionId != -1)
            {
                try {
                    service.isFeatureEnabled(connectionId);
                }
                catch (RemoteException e) {
                    Log.e("DppClient", e.getMessage(), e);
                }
                connectionId = -1;
            }
            if (enabled)
            {
                try
                {
                    // The unbind branches mirror the bind branches: on API 34 and above they skip
                    // unbinding when the permission set is missing, which is the case where no
                    // bind was made.
                    if (DppConstants.currentProduct == DppConstants.Mode.DRIVE_PASS)
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            // Android 14
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                            {
                                if (PermissionHelper.hasPermissionsForPackage(activity, PermissionHelper.audioBluetoothNotifyPermissions, "com.zennolor.asc.cse.lch.dppservice"))
                                {
                                    activity.unbindService(serviceConnection);
                                }
                            }
                            else
                            {
                                activity.unbindService(serviceConnection);
                            }
                        }
                        else
                        {
                            activity.unbindService(serviceConnection);
                        }
                    }else if (DppConstants.currentProduct == DppConstants.Mode.DRIVE_TALKER)
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            // Android 14
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                            {
                                if (PermissionHelper.hasPermissions(activity, PermissionHelper.phoneBluetoothNotifyPermissions))
                                {
                                    activity.unbindService(serviceConnection);
                                }
                            }else
                            {
                                activity.unbindService(serviceConnection);
                            }
                        } else
                        {
                            activity.unbindService(serviceConnection);
                        }
                    }else
                    {
                        activity.unbindService(serviceConnection);
                    }


                }
                catch (IllegalArgumentException e)
                {
                    // unbindService throws IllegalArgumentException for a connection that was
                    // never bound, for example after a resume skipped by the release-period check;
                    // it is printed and ignored.
                    e.printStackTrace();
                }
            }
            // Cleared so that touch callbacks stop updating the marker until the next resume.
            currentActivity = null;

            if(markerView != null)
            {
                // The parent is the previous activity's content frame; removing the view lets
                // onActivityResumed add it again.
                ViewGroup parent = (ViewGroup)markerView.getParent();
                if(parent != null)
                    parent.removeView(markerView);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }
    };

    private DppConnectionListener.DppConnectionListenerStub eventListener = new DppConnectionListener.DppConnectionListenerStub()
    {
        // Uptime of the last TOUCH_START, reused as downTime for the MOVE and UP events that
        // follow in the same gesture.
        private long downTime;

        @Override
        public void onNegotiationState(NegotiationState state, int protocolVersion, DppNaviInfo info)
        {
            // protocolVersion is boxed to Integer to match the cast in case 8.
            handler.obtainMessage(8, MessageData.of(owner, state, protocolVersion, info)).sendToTarget();
        }

        @Override
        public void onTouchEvent(DppTouchEvent event) throws RemoteException
        {
            try
            {
                // Only the first point is injected, while every point reaches listeners through
                // the posted event. An empty point list throws IndexOutOfBoundsException, which is
                // not caught here.
                long eventTime = SystemClock.uptimeMillis();
                int x = event.getPoints().get(0).x;
                int y = event.getPoints().get(0).y;
                int action = -1;
                // Example: START at uptime 1000 sets downTime to 1000, and an UPDATE at 1016
                // becomes ACTION_MOVE with downTime 1000 and eventTime 1016. Any other point type
                // leaves action at -1, and the event is neither injected nor posted.
                switch (event.getPoints().get(0).type)
                {
                    case TOUCH_START:
                        action = MotionEvent.ACTION_DOWN;
                        downTime = eventTime;
                        break;
                    case TOUCH_UPDATE:
                        action = MotionEvent.ACTION_MOVE;
                        break;
                    case TOUCH_END:
                        action = MotionEvent.ACTION_UP;
                        break;
                }
                if (action != -1) {
                    MotionEvent ev = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
                    // sendPointerSync blocks until the event is handled and refuses to run on the
                    // main thread. The listener message is posted only after injection returns.
                    instrumentation.sendPointerSync(ev);
                    handler.obtainMessage(6, MessageData.of(owner, event)).sendToTarget();
                }
            }
            catch (SecurityException e)
            {
                // Injection throws SecurityException when the target window belongs to another
                // app; the service is then told to disable the touch area.
                service.setDisableTouchArea(DisableTouchAreaCause.UNKNOWN);
            }
        }

        @Override
        public void onOutputStates(OutputState power, OutputState sd, OutputState aux)
        {
            // Packed in power, sd, aux order, which case 7 reads back by index.
            OutputState[] states = new OutputState[] { power, sd, aux };
            handler.obtainMessage(7, MessageData.of(owner, states)).sendToTarget();
        }

        @Override
        public void onDrivingStatus(DrivingStatus status)
        {
            handler.obtainMessage(15, MessageData.of(owner, status)).sendToTarget();
        }

        @Override
        public void onConnectionStateChanged(ConnectionState state, ConnectionErrorCode code)
        {
            handler.obtainMessage(1, MessageData.of(owner, state, code)).sendToTarget();
        }

        @Override
        public void onStartupFinished()
        {
            handler.obtainMessage(4, MessageData.of(owner)).sendToTarget();
        }

        @Override
        public void onStartupRequested()
        {
            handler.obtainMessage(3, MessageData.of(owner)).sendToTarget();
        }

        @Override
        public void onKeyEvent(KeyType keyType, KeyState keyState)
        {
            handler.obtainMessage(5,  MessageData.of(owner, keyType, keyState)).sendToTarget();
        }

        @Override
        public void onCustomCommand(DppCustomCmdWrapper wrapper)
        {
            // The wrapper is posted as is and unwrapped in case 2.
            handler.obtainMessage(2,  MessageData.of(owner, wrapper)).sendToTarget();
        }
    };

}
