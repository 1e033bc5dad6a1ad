/*
 * Plays an internet radio stream in a started, unbound service driven by intent actions. Each
 * command passes through onStartCommand into handleCommand, and the player reports back on its own
 * thread through playerListener. Those callbacks update the static mState, which the widget also
 * reads, and save it to preferences so that a sticky restart resumes a stream. Clients register
 * ResultReceivers under an integer id and get state and info bundles. The widget is told to
 * refresh on every state change. While a stream plays the service keeps a foreground notification,
 * a Wi-Fi lock and a call-state listener, and a phone call pauses and then resumes playback.
 */
package com.velrinix.egil.xhedemo;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.velrinix.egil.xhelib.PlayerCallback;
import com.velrinix.egil.xhelib.xHEPlayer;

import java.io.IOException;

public class RadioListenerService extends Service {
	/**
	 * Result codes for ResultReceiver.send: the state bundle carries EXTRA_SERVICE_STATE as an
	 * int, and the info bundle carries EXTRA_INFO as a JSON string.
	 */
	public static final  int    RESULT_SERVICE_STATE = 0;
	public static final  int    RESULT_INFO          = 1;
	public static final  int    NOTIFICATION_ID      = 1;
	private static final String TAG                  = RadioListenerService.class.getSimpleName();
	//start internet radio listener
	public static final  String ACTION_START_STREAMING =
			"RadioListenerService.start_listener";
	//stop internet radio listener
	public static final  String ACTION_STOP_STREAMING  =
			"RadioListenerService.stop_listener";
	//start internet radio listener from fail
	public static final  String ACTION_RESTART_STREAMING =
			"RadioListenerService.restart_listener";
	//try the next stream after a failure
	public static final  String ACTION_NEXT_STREAM       =
			"RadioListenerService.next_stream";
	public static final  String ACTION_PAUSE_STREAMING   =
			"RadioListenerService.pause_listener";
	public static final  String ACTION_GET_STATUS        =
			"RadioListenerService.get_status";
	public static final  String ACTION_GET_INFO          =
			"RadioListenerService.get_info";
	public static final  String ACTION_REGISTER_SERVICE_LISTENER =
			"RadioListenerService.register_service_listener";
	public static final  String ACTION_UNREGISTER_SERVICE_LISTENER =
			"RadioListenerService.unregister_service_listener";
	public static final  String EXTRA_SERVICE_LISTENER_ID =
			"RadioListenerService.service_listener_id";
	public static final  String EXTRA_SERVICE_LISTENER =
			"RadioListenerService.service_listener";
	public static final  String EXTRA_SERVICE_STATE    =
			"RadioListenerService.service_state";
	public static final  String EXTRA_INFO             =
			"RadioListenerService.info";
	private static final String PREF_SAVE_LISTENER_STATE =
			"RadioListenerService.listener_state";
	private static final String TAG_WIFI = "RadioListenerService.wifi";
	/**
	 * Static so that the widget can read it through getListenerState without binding. It is
	 * written from the main thread and from player callbacks alike.
	 */
	private static ListenerState mState = ListenerState.IDLE;
	private SharedPreferences mSettings;
	private xHEPlayer          player;
	private WifiManager.WifiLock mWifiLock         = null;
	/**
	 * Streams are tried in order. currentStream indexes this array, and ACTION_NEXT_STREAM moves
	 * it on after an IOException.
	 */
	private PlaybackStream[]     playbackStreams   = new PlaybackStream[]{
			new PlaybackStream("http://stream.example:443/live.x16", xHEPlayer.TRANSPORT_LOAS),
			new PlaybackStream("http://stream.example:443/live.acc", xHEPlayer.TRANSPORT_ADTS)
	};
	private int                  currentStream     = 0;
	/**
	 * Receivers keyed by a caller-chosen id. Every loop over them synchronizes on the array
	 * itself.
	 */
	private final SparseArray<ResultReceiver> mServiceListeners =
			new SparseArray<ResultReceiver>();
	PhoneStateListener           mPhoneStateListener = null;

	private PlayerCallback playerListener = new PlayerCallback() {
		@Override
		public void readerStopped() {
		}

		@Override
		public void playerStopped() {
			// Ignored while paused, because pauseStreaming closes the player itself and keeps the
			// notification for resume. All players share this callback, so it acts only for the
			// current one: a replaced player is gone from the field, and the current one is still
			// opened until its own thread ends. The lock keeps startStreaming from replacing the
			// player between this check and the stop.
			synchronized (RadioListenerService.this) {
				// The check for a closed current player makes a late callback from a replaced
				// player a no-op.
				if (!mIsPause && (player == null || !player.isOpened())) {
					if (player != null) {
						stopStreaming();
					}
					mState = ListenerState.IDLE;
					notifyServiceState();
				}
			}
		}

		@Override
		public void playerStarted() {
			// mIsPause is cleared before addNotification because that method reads the flag to
			// choose between a Pause and a Play action.
			mState = ListenerState.LISTENING;
			mIsPause=false;
			setWifiLock();
			saveState();
			addNotification();
			notifyServiceState();
		}

		@Override
		public void playerException(Throwable throwable) {
			mState = ListenerState.IDLE;
			notifyServiceState();
			stopStreaming();
			throwable.printStackTrace();
			// Only I/O failures move on to the next stream, and they go through startService, so
			// the switch runs through handleCommand like any other command.
			if (throwable instanceof IOException) {
				Intent intent = new Intent(RadioListenerService.ACTION_NEXT_STREAM, null,
				                           RadioListenerService.this, RadioListenerService
						                           .class);
				startService(intent);
			}
		}

		@Override
		public void playerAudioTrackCreated(AudioTrack audioTrack) {
			notifyInfo(player.getInfo());
		}

		@Override
		public void restart() {
			Intent intent = new Intent(RadioListenerService.ACTION_RESTART_STREAMING, null,
			                           RadioListenerService.this, RadioListenerService
					                           .class);
			startService(intent);
		}
	};
	/**
	 * True from pauseStreaming until the next start. While it is set, mState is IDLE but the
	 * player object, notification, Wi-Fi lock and phone listener are all kept.
	 */
	private boolean mIsPause     = false;

	public static ListenerState getListenerState() {
		return mState;
	}

	public enum ListenerState {
		IDLE(0),
		PREPEARING(1),
		LISTENING(2);

		private final int value;

		private ListenerState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Values equal ordinals 0, 1 and 2, so the stored int indexes values() directly. Any other
		 * int throws ArrayIndexOutOfBoundsException.
		 */
		public static ListenerState fromInt(int i) {
			return ListenerState.values()[i];
		}
	}

	@Override
	public void onCreate() {
		// The preferences must be ready before the first command, because a sticky restart reads
		// them at once.
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// Sticky, so the system may recreate the service with a null intent; handleCommand treats
		// that case as a restore.
		return START_STICKY;
	}

	private void handleCommand(Intent intent) {
		// A null intent or action comes from a sticky restart. The state saved by saveState is
		// read back before anything else, and a saved stream is started again.
		if (intent == null || intent.getAction() == null) {
			if (ListenerState.fromInt(mSettings.getInt(PREF_SAVE_LISTENER_STATE,
			                                           ListenerState.IDLE.getValue())) != ListenerState.IDLE) {
				startStreaming();
				notifyServiceState();
			}
			return;
		}
		String action = intent.getAction();
		if (ACTION_START_STREAMING.equals(action)) {
			startStreaming();
		} else if (ACTION_STOP_STREAMING.equals(action)) {
			stopStreaming();
		} else if (ACTION_RESTART_STREAMING.equals(action)) {
			restartStreaming();
		} else if (ACTION_PAUSE_STREAMING.equals(action)) {
			pauseStreaming();
		} else if (ACTION_NEXT_STREAM.equals(action)) {
			// With two streams, index 0 becomes 1 and the second stream starts. Index 1 becomes 2,
			// which wraps to 0 and starts nothing, so the service stays idle.
			currentStream++;
			if (currentStream < playbackStreams.length) {
				startStreaming();
			} else{
				currentStream = 0;
			}
		} else if (ACTION_GET_STATUS.equals(action)) {
			ResultReceiver receiver =
					intent.getParcelableExtra(EXTRA_SERVICE_LISTENER);
			notifyServiceState(receiver);
		} else if (ACTION_GET_INFO.equals(action)) {
			ResultReceiver receiver =
					intent.getParcelableExtra(EXTRA_SERVICE_LISTENER);
			// No reply is sent when there is no player or no info yet.
			if (player != null && player.getInfo() != null) {
				notifyInfo(player.getInfo(), receiver);
			}
		} else if (ACTION_REGISTER_SERVICE_LISTENER.equals(intent.getAction())) {
			int id = intent.getIntExtra(EXTRA_SERVICE_LISTENER_ID, 0);
			// Registering an id that is already present keeps the old receiver and sends nothing.
			// A missing id extra counts as id 0.
			if (mServiceListeners.indexOfKey(id) < 0) {
				ResultReceiver receiver =
						intent.getParcelableExtra(EXTRA_SERVICE_LISTENER);
				synchronized (this.mServiceListeners) {
					mServiceListeners.put(id, receiver);
				}
				notifyServiceState(receiver);
			}
		} else if (ACTION_UNREGISTER_SERVICE_LISTENER.equals(intent.getAction())) {
			int id = intent.getIntExtra(EXTRA_SERVICE_LISTENER_ID, 0);
			synchronized (this.mServiceListeners) {
				mServiceListeners.remove(id);
			}
			// Unregistering the last listener while idle stops the service.
			checkForShutdownService();
		}
	}

	/**
	 * With explicit receivers, only they are told; with none, every registered listener is. The
	 * widget is refreshed in both cases.
	 */
	private void notifyServiceState(ResultReceiver... listeners) {
		Bundle data = new Bundle();
		data.putInt(EXTRA_SERVICE_STATE, mState.getValue());
		if (listeners.length > 0) {
			for (ResultReceiver l : listeners) {
				l.send(RESULT_SERVICE_STATE, data);
			}
		} else {
			synchronized (mServiceListeners) {
				for (int i = 0; i < mServiceListeners.size(); i++) {
					mServiceListeners.valueAt(i).send(RESULT_SERVICE_STATE, data);
				}
			}
		}
		notifyWidgetState();
	}

	private void notifyWidgetState() {
		AppWidgetManager m = AppWidgetManager.getInstance(this);
		ComponentName rh = new ComponentName(this, RhControlWidget.class);
		int[] appWidgetIds = m.getAppWidgetIds(rh);
		// The broadcast is sent only when at least one widget is placed.
		if (appWidgetIds != null && appWidgetIds.length > 0) {
			Intent intent = new Intent(this, RhControlWidget.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			sendBroadcast(intent);
		}


	}

	private void notifyInfo(xHEPlayer.Info info, ResultReceiver... listeners) {
		Bundle data = new Bundle();
		if (info != null) {
			Gson gson = new Gson();
			String json = gson.toJson(info, xHEPlayer.Info.class);
			data.putString(EXTRA_INFO, json);
		} else {
			// A null info still sends "{}", so receivers always get a JSON object they can parse.
			data.putString(EXTRA_INFO, "{}");
		}

		if (listeners.length > 0) {
			for (ResultReceiver l : listeners) {
				l.send(RESULT_INFO, data);
			}
		} else {
			synchronized (mServiceListeners) {
				for (int i = 0; i < mServiceListeners.size(); i++) {
					mServiceListeners.valueAt(i).send(RESULT_INFO, data);
				}
			}
		}
	}



	/**
	 * Synchronized with playerStopped. Playback starts only when idle, which includes paused. A
	 * call while preparing or listening only re-sends state and info.
	 */
	private synchronized void startStreaming() {
		if (mState != ListenerState.IDLE && mIsPause==false) {
			notifyServiceState();
			if (player != null && player.getInfo() != null) {
				notifyInfo(player.getInfo());
			}
			return;
		}
		// An opened old player is closed before prepareStreaming replaces the field.
		if (player != null && player.isOpened()) {
			player.close();
		}
		prepareStreaming();
		mState = ListenerState.PREPEARING;
		// PREPEARING is saved before the stream opens, so a sticky restart during preparation
		// starts it again.
		saveState();
		player.open(playbackStreams[currentStream].transport);
		player.playAsync(playbackStreams[currentStream].url);
		notifyServiceState();
		// Registers only once; a listener already kept through a pause is reused.
		registerPhoneStateListener();

	}


	private void stopStreaming() {
		if (player != null) {
			// The flag is cleared first so that removeNotification drops foreground and
			// unregisterPhoneStateListener really unregisters.
			mIsPause=false;
			if (player.isOpened()) {
				player.close();
			}
			player = null;
			releaseWifiLock();
			removeNotification();

		}
		unregisterPhoneStateListener();
		mState = ListenerState.IDLE;
		notifyServiceState();
		// Saving IDLE keeps a later sticky restart from starting the stream.
		saveState();
		checkForShutdownService();
	}


	/**
	 * Does the teardown of stopStreaming without the shutdown check, then the start of
	 * startStreaming without its early return, so it restarts a stream that is preparing or
	 * listening.
	 */
	private void restartStreaming() {
		if (player != null) {
			mIsPause=false;
			if (player.isOpened()) {
				player.close();
			}
			player = null;
			releaseWifiLock();
			removeNotification();

		}
		unregisterPhoneStateListener();
		mState = ListenerState.IDLE;
		notifyServiceState();
		saveState();
		prepareStreaming();
		mState = ListenerState.PREPEARING;
		saveState();
		player.open(playbackStreams[currentStream].transport);
		player.playAsync(playbackStreams[currentStream].url);
		notifyServiceState();
		registerPhoneStateListener();
	}


	private void registerPhoneStateListener() {
		if (mPhoneStateListener == null) {
			// A failing player may clear the field from its own thread meanwhile, so listen is
			// given this reference.
			final PhoneStateListener listener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					// Ringing or off-hook pauses a playing stream; idle resumes only a stream this
					// listener's pause stopped.
					if (state == TelephonyManager.CALL_STATE_RINGING) {
						if(!mIsPause){
							pauseStreaming();
						}
						//Incoming call: Pause music
					} else if (state == TelephonyManager.CALL_STATE_IDLE) {
						if(mIsPause){
							resumeStreaming();
						}
						//Not in call: Play music
					} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
						if(!mIsPause){
							pauseStreaming();
						}
						//A call is dialing, active or on hold
					}
					super.onCallStateChanged(state, incomingNumber);
				}
			};
			mPhoneStateListener = listener;
			TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (mgr != null) {
				mgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}
	}

	private void unregisterPhoneStateListener() {
		// Kept while paused, so the end of a call can still resume playback.
		if (mIsPause == false && mPhoneStateListener != null) {
			TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (mgr != null) {
				mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			mPhoneStateListener = null;
		}
	}

	private void prepareStreaming() {
		// Every player shares playerListener, which is why the callbacks check which player is
		// current.
		player = new xHEPlayer(playerListener);
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported: clients reach the service only through intents and
		// ResultReceivers.
		return null;
	}

	@Override
	public void onDestroy() {
		// A pause keeps the player and the phone listener, which a call's end would resume: the
		// stream stops with the service.
		stopStreaming();
		releaseWifiLock();
		super.onDestroy();
	}

	private void saveState() {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putInt(PREF_SAVE_LISTENER_STATE, mState.getValue());
		// commit writes synchronously, so the state is on disk before the next step.
		editor.commit();
	}

	private void setWifiLock() {
		// A pause keeps the lock, so the one held goes before a new one is taken.
		releaseWifiLock();
		WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
		// WIFI_MODE_FULL keeps the Wi-Fi radio fully active while the stream plays or is paused.
		mWifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG_WIFI);
		mWifiLock.acquire();

	}

	private void releaseWifiLock() {
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;
		}
	}

	@SuppressLint("InlinedApi")
	private void addNotification() {
		Resources res= getResources();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(res.getString(R.string.app_name));
		builder.setContentText(res.getString(R.string.text_streaming_radio));
		Intent tapIntent = new Intent(this, MainActivity.class);
		// All of these use request code 0; the service intents still stay distinct because their
		// actions differ.
		PendingIntent pTapIntent = PendingIntent.getActivity(this,0,
				tapIntent, 0);
		builder.setContentIntent(pTapIntent);
		builder.setOngoing(true);
		if (mIsPause){
			Intent startIntent = new Intent(RadioListenerService.ACTION_START_STREAMING,
					null,this,RadioListenerService.class);
			PendingIntent pStartIntent = PendingIntent.getService(this,0,startIntent, 0);
			builder.addAction(R.drawable.ic_n_play,res.getString(R.string.text_button_play),
					pStartIntent);
		}else {
			Intent pauseIntent = new Intent(RadioListenerService.ACTION_PAUSE_STREAMING,
					null,this,RadioListenerService.class);
			PendingIntent pPauseIntent = PendingIntent.getService(this,0,pauseIntent,
					0);
			builder.addAction(R.drawable.ic_n_pause, res.getString(R.string
					.text_button_pause), pPauseIntent);
		}
		Intent stopIntent = new Intent(RadioListenerService.ACTION_STOP_STREAMING, null,
				this,RadioListenerService.class);
		PendingIntent pStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);
		builder.addAction(R.drawable.ic_n_stop, res.getString(R.string.text_button_stop),
				pStopIntent);
		startForeground(NOTIFICATION_ID, builder.build());
	}

	private void removeNotification() {
		// While paused the service stays in the foreground, so the notification's Play action
		// remains.
		if(!mIsPause){
			stopForeground(true);
		}
	}

	private void checkForShutdownService() {
		// Stops only when nothing plays and no listener is registered.
		if (mState == ListenerState.IDLE && mServiceListeners.size() == 0) {
			stopSelf();
		}
	}

	private void pauseStreaming() {
		if (player != null && !mIsPause) {
			// The flag is set before close, so the resulting playerStopped callback is ignored.
			// Setting IDLE lets a later start proceed.
			mIsPause = true;
			mState = ListenerState.IDLE;
			player.close();
			addNotification();
			notifyServiceState();
		}
	}

	private void resumeStreaming() {
		startStreaming();
		// Cleared after the start; playerStarted also clears it once playback begins.
		mIsPause = false;
	}

	private class PlaybackStream {
		public String url;
		public int    transport;


		public PlaybackStream(String url, int transport) {
			this.url = url;
			this.transport = transport;
		}
	}
}
