/*
 * Keeps the XMPP connection in a background service. All connection work goes through
 * TaskSubmitter onto a single-thread executor, so start, connect, disconnect and stop run one at a
 * time in the order they were submitted. onCreate stores the device id (with a persisted generated
 * fallback on emulators), builds XmppManager and queues start, which registers the notification
 * receiver, the connectivity receiver and phone-state listener, then connects. onStart queues a
 * connect, and onDestroy queues stop, which unregisters them, disconnects and shuts the executor
 * down. Local clients bind through MainServiceBinder to reach the instance.
 */
package com.landario.miyou.im;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.landario.miyou.im.xmpp.ConnectivityReceiver;
import com.landario.miyou.im.xmpp.NotificationReceiver;
import com.landario.miyou.im.xmpp.PhoneStateChangeListener;
import com.landario.miyou.im.xmpp.XmppManager;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MainService extends Service
{
    /**
     * Action name used by getIntent to reach this service.
     */
    public static final String SERVICE_NAME = "com.landario.MainService";

    private TelephonyManager telephonyManager;
    private SharedPreferences sharedPrefs;
    private String deviceId;

    private XmppManager xmppManager;
    private BroadcastReceiver xmppReceiver = new NotificationReceiver();
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    private PhoneStateListener phoneStateListener = new PhoneStateChangeListener(this);

    /**
     * One worker thread runs queued tasks in the order they were submitted.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Field initializers run in declaration order, so executorService already exists when these
     * two helpers are built.
     */
    private TaskSubmitter taskSubmitter = new TaskSubmitter(this);
    private TaskTracker taskTracker = new TaskTracker(this);
    
    private final IBinder binder = new MainServiceBinder();
    /**
     * Returns the outer service, letting a bound client in the same process call its methods
     * directly.
     */
    public class MainServiceBinder extends Binder { 
	    public MainService getService() {
	        return MainService.this;
	    }
	}
    
    public class TaskSubmitter {
        final MainService mainService;
        public TaskSubmitter(final MainService mainService) {
            this.mainService = mainService;
        }
        @SuppressWarnings("unchecked")
        public Future submit(final Runnable task) {
            Future result = null;
            if (!mainService.getExecutorService().isTerminated()
                    && !mainService.getExecutorService().isShutdown()
                    && task != null) {
            	result = mainService.getExecutorService().submit(task);
            }
            return result;
        }
    }

    public class TaskTracker
    {
        /**
         * Public count, changed only while holding the service's tracker as a lock.
         */
        public int count;
        final MainService mainService;

        public TaskTracker(final MainService mainService)
        {
            this.mainService = mainService;
            this.count = 0;
        }

        public void increase()
        {
            // The service creates just one tracker, so this locks and updates this same instance.
            synchronized (mainService.getTaskTracker()) {
            	mainService.getTaskTracker().count++;
                Log.d(getClass().getName(), "MainService Incremented task count to " + count);
            }
        }

        public void decrease()
        {
            synchronized (mainService.getTaskTracker()) {
            	mainService.getTaskTracker().count--;
                Log.d(getClass().getName(), "MainService Decremented task count to " + count);
            }
        }
    }

    @Override
    public void onCreate()
    {
        Log.d(getClass().getName(), "MainService onCreate()...");
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        sharedPrefs = getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE);
        deviceId = telephonyManager.getDeviceId();
        
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The raw telephony id is stored here, before any emulator substitution below.
        editor.putString("DEVICE_ID", deviceId);
        editor.commit();

        // if running on an emulator
        if (deviceId == null || deviceId.trim().length() == 0 || deviceId.matches("0+") ) {
            if (sharedPrefs.contains("EMULATOR_DEVICE_ID")) {
                // Reusing the stored value keeps the generated id stable across service restarts.
                deviceId = (sharedPrefs.getString("EMULATOR_DEVICE_ID", ""));
            } else {
                // "EMU" followed by a time-seeded random long, which may be negative and so carry
                // a minus sign.
                deviceId = ("EMU" + new Random(System.currentTimeMillis()).nextLong());
                editor.putString("EMULATOR_DEVICE_ID", deviceId);
                editor.commit();
            }
        }

        Log.d(getClass().getName(), "deviceId=" + deviceId);
        
        this.xmppManager = new XmppManager(this);

        // start runs on the executor, not on the main thread.
        taskSubmitter.submit(new Runnable() {
            public void run() {
                MainService.this.start();
            }
        });
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        Log.d(getClass().getName(), "MainService onStart()...");
        // Each start command queues a connect; on first creation it lands behind start, which
        // connects too, so connect runs twice in a row.
        connect();
    }

    @Override
    public void onDestroy()
    {
        Log.d(getClass().getName(), "MainService onDestroy()...");
        // Queued behind the start and connect tasks, so it undoes them rather than racing them.
        taskSubmitter.submit(new Runnable() {
            public void run() {
                MainService.this.stop();
            }
        });
    }
    
    @Override
	public IBinder onBind(Intent intent) {
    	Log.d(getClass().getName(), "MainService onBind()...");
		return binder;
	}
    
    @Override
   	public void onRebind(Intent intent) {
       	Log.d(getClass().getName(), "MainService onRebind()...");
   	}
    
    @Override
	public boolean onUnbind(Intent intent) {
    	Log.d(getClass().getName(), "MainService onUnbind()...");
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

    public static Intent getIntent()
    {
        // Implicit intent addressed by SERVICE_NAME.
        return new Intent(MainService.SERVICE_NAME);
    }

    public ExecutorService getExecutorService() 
    {
    	return executorService;
    }

    public TaskSubmitter getTaskSubmitter() 
    {
        return taskSubmitter;
    }

    public TaskTracker getTaskTracker()
    {
        return taskTracker;
    }

    public XmppManager getXmppManager()
    {
        return xmppManager;
    }

    public SharedPreferences getSharedPreferences()
    {
        return sharedPrefs;
    }

    /**
     * Returns the id after any emulator substitution, unlike the DEVICE_ID preference.
     */
    public String getDeviceId_2()
    {
        return deviceId;
    }

    /**
     * Queued, so it runs after every earlier task and returns before the connection is made.
     */
    public void connect()
    {
        Log.d(getClass().getName(), "MainService connect()...");
        taskSubmitter.submit(new Runnable() {
            public void run() {
            	getXmppManager().connect();
            }
        });
    }

    public void disconnect()
    {
        Log.d(getClass().getName(), "MainService disconnect()...");
        taskSubmitter.submit(new Runnable() {
            public void run() {
            	getXmppManager().disconnect();
            }
        });
    }

    //==================================================================================================================
    // PRIVATE METHODS
    //==================================================================================================================

    private void registerXMPPReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.landario.show_notification");
        registerReceiver(xmppReceiver, intentFilter);
    }

    private void unregisterNotificationReceiver()
    {
        unregisterReceiver(xmppReceiver);
    }

    private void registerConnectivityReceiver()
    {
        Log.d(getClass().getName(), "registerConnectivityReceiver()...");

        // Phone data-connection changes are watched alongside the connectivity broadcasts
        // registered below.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }

    private void unregisterConnectivityReceiver()
    {
        Log.d(getClass().getName(), "unregisterConnectivityReceiver()...");
        // LISTEN_NONE stops the phone-state callbacks registered in registerConnectivityReceiver.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        unregisterReceiver(connectivityReceiver);
    }

    private void start()
    {
        Log.d(getClass().getName(), "MainService start()...");
        // Register receivers
        registerXMPPReceiver();
        registerConnectivityReceiver();

        // Connect to XMPP server
        xmppManager.connect();
    }

    /**
     * Undoes start in the same order, unregistering before disconnecting; it runs as a queued task
     * on the executor it shuts down.
     */
    private void stop()
    {
        Log.d(getClass().getName(), "MainService stop()...");
        // Unregister receivers
        unregisterNotificationReceiver();
        unregisterConnectivityReceiver();

        // Disconnect from XMPP server
        xmppManager.disconnect();

        // Shut down the thread pool, dropping the logins still queued
        executorService.shutdownNow();

    }
}
