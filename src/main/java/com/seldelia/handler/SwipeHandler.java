/*
 * Drives a card reader attached through the headset jack. It records mono 16-bit microphone audio
 * on a background thread and hands each buffer to native code for decoding. It plays native-built
 * PCM packets through one stereo AudioTrack to send scan triggers and commands. A headset-plug
 * receiver registered by HookAction tracks the connection, cancels pending waits and forces volume
 * for some decode types, while four CountDownTimers handle plug polling, scan cool-down, dongle
 * probing and ack retries. Results reach a single OnSwipeEventCallback, and SEvent, SResult and
 * IcError keep the latest values; StartWatching and StopWatching bracket recording, and Destroy
 * releases the audio objects.
 */
package com.seldelia.handler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.seldelia.utils.Utils;

public class SwipeHandler {

	//***** Adjustable Options **********************************//
	public final static int DEFAULT_ITERATIONS = 0x20;
	//***********************************************************//

	public static final byte DECODE_MSR		= 0;
	public static final byte DECODE_BARCODE	= 1;
	public static final byte DECODE_PAYBAR	= 2;
	public static final byte DECODE_CHIP	= 3;
	public static final byte DECODE_RSA		= 6;

	/**
	 * scanStatus is SCAN_WAIT from startScan until a new decoded packet, the scanTimer expiry or a
	 * plug change returns it to SCAN_READY; startScan does nothing while it waits.
	 */
	private static final byte SCAN_READY = 0;
	private static final byte SCAN_WAIT = 1;

	private static final int RECORDER_AUDIO_ENCODING = 2;
	private static final int RECORDER_CHANNELS = 2;

	private static final int BATT_ADC = 539028;

	/**
	 * Hold the latest values copied from the native getters, so getEvent and getIcError can be
	 * read after the callback has returned.
	 */
	SResult sResult = new SResult();
	SEvent sEvent = new SEvent();
	IcError icError = new IcError();

    Context gContext;
	private String LOG_TAG = "SwipeLib";

	MediaPlayer mp = new MediaPlayer();

	/**
	 * Replaced by GetMicRate in the constructor and by SetSampleRate, and read only when
	 * StartWatching builds the recorder; bufferSize stays sized for the rate that was set at
	 * construction.
	 */
	private int MIC_SAMPLERATE = 44100;
	private AudioRecord recorder = null;
	private int bufferSize = 0;
	private Thread swipeThread = null;
	/**
	 * Volatile because StopWatching clears it on the caller's thread while the reader loop on the
	 * swipe thread tests it.
	 */
	private volatile boolean isWatching = false;

	private OnSwipeEventCallback myCallback;
	/**
	 * The receiver normalises this to 0 or 1; at 0 sendData refuses to send and the reader loop
	 * discards each buffer.
	 */
	private int headsetState = 0;
	private int micState = 0;
	private boolean pollEarjack = false;
	private int pollEarTime = 2000;
	private boolean isPlaying = false;
	
	private byte decodeType = DECODE_MSR;
	private byte scanStatus = SCAN_READY;
	private int soundEffect = 0;
	
	/**
	 * -1 means no probe is running; otherwise it is the index, from 0 up to confCount - 1, of the
	 * configuration being tried.
	 */
	private int dongleMode = -1;
	private int AckTimeoutCnt = 0;
	
	private int failReason = 0;
	private int confCount = 0;
	
	/**
	 * Last swipe and retry counters read from native code; a packet whose swipe count matches the
	 * previous one is treated as a repeat.
	 */
	private int swipeCount = -1;
	private int swipeRetry = -1;

	/**
	 * The last command that expects an ack, together with its caller's array, which AckTimer sends
	 * again on timeout.
	 */
	private byte retry_cmd;
	private byte[] retry_data;
	
	/**
	 * With the pre-increment test in AckTimer, a command is sent once and resent twice; the third
	 * timeout reports failure.
	 */
	private final int RETRY_ACK_CNT = 3;
	private final int PROBE_TIMEOUT = 2000;
	private final int ACK_TIMEOUT = 2000;

	private CountDownTimer plugTimer, scanTimer, autoTimer, AckTimer;

	AudioManager mAudioManager;
	
    final int OUTPUT_SAMPLERATE = 44100;
    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
    /**
     * A stereo 16-bit streaming track at 44100 Hz with the minimum buffer; startScan and sendData
     * share it, and Destroy releases it.
     */
    int txSize = AudioTrack.getMinBufferSize(OUTPUT_SAMPLERATE,
    		AudioFormat.CHANNEL_CONFIGURATION_STEREO,
    		AudioFormat.ENCODING_PCM_16BIT);
    AudioTrack atScan = new AudioTrack(AudioManager.STREAM_MUSIC, 
    		OUTPUT_SAMPLERATE, 
    		channelConfig, 
    		AudioFormat.ENCODING_PCM_16BIT, 
    		txSize, 
    		AudioTrack.MODE_STREAM);

	/**
	 * Implemented by the two native libraries that the constructor loads.
	 */
	public native void SetDebugLevel(int level); 
	public native String GetVersion();
	public native int GetMicRate();
	public native byte[] MakeScanPacket();
	public native short[] GetRecBuffer();
	public native void SetRecClear();
	public native void setNoiseLevel(int level);
	public native void setValidCheck(boolean swith);
	public native void setForce(int iter, int start, int end);
	public native short getNoiseLevel();
	public native void setRecStart();
	public native int jniScanData(short[] data, int bufferLength);
	public native void jniSetModel(String model);
	public native void jniSetDecodeType(byte type);
	public native int GetConfCount();
	public native byte GetEmvSlotStatus();
	public native byte[] jniGetSendData(byte cmd, byte[] data, int length);
	public native int GetEvent();
	public native int GetResult();
	public native int GetIcError();
	public native int ClearEvent();
	public native byte GetSwipeCount();
	public native byte GetRetryCount();
	public native byte GetSwipeMode();
	
	/**
	 * Rates are tried in ascending order and the last one that getMinBufferSize does not reject is
	 * kept. If 44100 is rejected but 22050 is accepted, the result is 22050; if every rate is
	 * rejected, the 44100 default is returned.
	 */
	public int getValidSampleRates() {
		int[] rates = {8000, 11025, 16000, 22050, 44100};
		int maxRate = 44100;
		
		for (int rate : rates) {
			if (AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) != AudioRecord.ERROR_BAD_VALUE) {
				maxRate = rate;
			}
		}
		Log.e(LOG_TAG, "Max Samperate =" + maxRate);
		return maxRate;
	}
	
	private void putSharedPreference(Context context, String keyword, Integer value) {
		Log.e(LOG_TAG, "putData:" + keyword + "=" + value);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(keyword, value);
		editor.commit();
	}
	
	/**
	 * Returns -1 when the key has never been stored.
	 */
	private Integer getSharedPreference(Context context, String keyword) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int value = pref.getInt(keyword, -1);
		Log.e(LOG_TAG, "getData:" + keyword + "=" + value);
		return value;
	}
	
	/**
	 * Puts back only what SetDecodeType changed for the same decode type, then stops recording and
	 * releases the audio output.
	 */
	public void Destroy() {
		if (decodeType == DECODE_BARCODE || decodeType == DECODE_CHIP || decodeType == DECODE_PAYBAR) {
			Log.e(LOG_TAG, "Curr Volume=" + volumeCurrent);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeCurrent, -2);			
			if (soundEffect != 0) {
				Settings.System.putInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
			}
		}
		else if (decodeType == DECODE_RSA) {
			if (soundEffect != 0) {
				Settings.System.putInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
			}
		}
		StopWatching();
		atScan.release();
		mp.release();
	}
	
	/**
	 * The user's music volume from before it was forced to maximum, which Destroy restores.
	 */
	int volumeCurrent;
	int volumeMax;
	
	/**
	 * Must follow the constructor because it uses mAudioManager. For barcode, chip and paybar it
	 * saves the volume, sets it to maximum, turns off system sound effects while keeping their old
	 * state in soundEffect, and builds the packet that startScan plays; RSA only turns off sound
	 * effects, and MSR changes only the native decode type.
	 */
	public void SetDecodeType(byte type) {
		Log.e(LOG_TAG, "Decode Type:" + type);
		decodeType = type;
		jniSetDecodeType(decodeType);
		if (decodeType == DECODE_BARCODE || decodeType == DECODE_CHIP || decodeType == DECODE_PAYBAR) {
			volumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			Log.e(LOG_TAG, "Max Volume=" + volumeMax);
			
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMax, -2);
			mAudioManager.loadSoundEffects();
			try {
				// If the setting is missing, soundEffect keeps its previous value.
				soundEffect = Settings.System.getInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			if (soundEffect != 0) {
				Settings.System.putInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
			}
			// startScan plays whatever was stored here, so these two fields stay unset until a
			// barcode, chip or paybar type has been chosen.
			scanData = MakeScanPacket();
			scanLength = scanData.length;
		}
		else if (decodeType == DECODE_RSA) {
			mAudioManager.loadSoundEffects();
			try {
				soundEffect = Settings.System.getInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			if (soundEffect != 0) {
				Settings.System.putInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
			}
		}
	}

	/**
	 * Runs each time a headset is plugged in or pulled out and passes the new state to the
	 * callback.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e(LOG_TAG, "Action:" + action);
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				headsetState = intent.getIntExtra("state", 0);
				micState = intent.getIntExtra("microphone", 0);
				
				// Any non-zero "state" counts as plugged, so the later checks against 1 hold.
				if (headsetState != 0) {
					headsetState = 1;
				}
				Log.e(LOG_TAG, "Headset State:" + headsetState);
				Log.e(LOG_TAG, "Headset Mic:" + micState);
				
				// While polling, an unplug starts plugTimer, which keeps restarting until a
				// plug-in cancels it.
				if (pollEarjack) {
					if (headsetState == 0) {
						plugTimer.start();
					}
					else {
						plugTimer.cancel();
					}
				}
				
				// A plug change ends any scan wait and ack retries, so a timer armed for the old
				// connection cannot fire a failure against the new one.
				scanTimer.cancel();
				scanStatus = SCAN_READY;
				
				AckTimer.cancel();
				AckTimeoutCnt = 0;
				
				if (headsetState == 1) {
					// What SetDecodeType saved for Destroy is not overwritten with its own max and off.
					if (decodeType == DECODE_BARCODE || decodeType == DECODE_CHIP || decodeType == DECODE_PAYBAR) {
						if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volumeMax)
							volumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						volumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);						
						Log.e(LOG_TAG, "Max Volume=" + volumeMax);

						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
								volumeMax, 
								-2);
						mAudioManager.loadSoundEffects();
						// The setting is read again only when soundEffect is zero, because it was
						// already switched off here and a fresh read would lose the saved enabled
						// value.
						if (soundEffect == 0) {
							try {
								soundEffect = Settings.System.getInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);
							} catch (Settings.SettingNotFoundException e) {
								e.printStackTrace();
							}
						}
						if (soundEffect != 0) {
							Settings.System.putInt(gContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
						}
					}
				}
				else {
					// Unplugging aborts any dongle probe in progress.
					autoTimer.cancel();
					dongleMode = -1;
				}
				

				if (myCallback != null) {
					// The reported event is headsetState + 1: 1 for unplugged, 2 for plugged.
					sEvent.setEvent(headsetState + 1);
					myCallback.OnSwipeEvent(headsetState + 1, micState, "");
				}
			}
		}
	};
	
	public SwipeHandler(Context gContext) {
		System.loadLibrary("SwipeNative");
		System.loadLibrary("SwipeHandler");

		Log.e(LOG_TAG, "MODEL=" + Build.MODEL);
		
		this.gContext = gContext;
		
		Log.e(LOG_TAG, "JNI =" + this.GetVersion());
		
		jniSetModel(Build.MODEL);
		
		MIC_SAMPLERATE = GetMicRate();
		mAudioManager = (AudioManager) gContext.getSystemService(Context.AUDIO_SERVICE);
		// The recorder later gets ten times this size, and each read fills the data array with
		// bufferSize samples.
		bufferSize = (AudioRecord.getMinBufferSize(MIC_SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));

		confCount = GetConfCount();
		data = new short[bufferSize];

		// Fires every 2000 ms while unplugged, restarts itself, and reports event 0 each time.
		plugTimer = new CountDownTimer(pollEarTime, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				Log.d("Swipe", "plugTimer Finished !!!");
				if (headsetState == 0) {
					plugTimer.start();
				}
				if (myCallback != null) {
					sEvent.setEvent(headsetState);
					myCallback.OnSwipeEvent(headsetState, micState, "");
				}
			}
		};

		// Releases SCAN_WAIT after 2000 ms when no decoded packet has arrived.
		scanTimer = new CountDownTimer(pollEarTime, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				Log.e(LOG_TAG, "scanTimer Finished !!!");
				scanStatus = SCAN_READY;
			}
		};
		
		// Each 2000 ms timeout moves to the next configuration and sends DETECT again. With
		// confCount 3, index 0 is sent by probeDongle, then 1 and 2 on timeouts, and the third
		// timeout reaches 3 and reports failure with SCMD_DETECT as the reason.
		autoTimer = new CountDownTimer(PROBE_TIMEOUT, PROBE_TIMEOUT) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				Log.e(LOG_TAG, "autoTimer Finished !!!");
				dongleMode++; 
				if (dongleMode == confCount) {
					cancel();
					dongleMode = -1;
					if (myCallback != null) {
						failReason = SwipeCmd.SCMD_DETECT;
						sEvent.setEvent(SEvent.SEVENT_FAIL);
						myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
					}
				}
				else {
					sendData(SwipeCmd.SCMD_DETECT, Utils.toBytesR(dongleMode));
					autoTimer.start();
				}
			}
		};
		
		// Timer for the ack of the last command that sendData armed it for.
		AckTimer = new CountDownTimer(ACK_TIMEOUT, ACK_TIMEOUT) {
			public void onTick(long millisUntilFinished) {}
			public void onFinish() {
				cancel();
				
				// Counts 1 and 2 resend; count 3 resets the counter and reports failure with the
				// command as failReason.
				if (++AckTimeoutCnt < RETRY_ACK_CNT) {
					Log.e(LOG_TAG, "AckTimer Retry " + AckTimeoutCnt);
					sendData(retry_cmd, retry_data);
				}
				else {
					Log.e(LOG_TAG, "AckTimer Finished !!!");
					AckTimeoutCnt = 0;
					failReason = retry_cmd;
					sEvent.setEvent(SEvent.SEVENT_FAIL);
					if (myCallback != null) {
						myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
					}
				}
			}
		};
	}
	
	public int getEvent() {
		return sEvent.getEvent();
	}

	public int getIcError() {
		return icError.getIcError();
	}

	public void setOnEventSwipeCallback(OnSwipeEventCallback cb) {
		Log.e(LOG_TAG, "Attach Callback !!!");
		myCallback = cb;
	}
	
	public int getFailReason() {
		return failReason;
	}
	
	/**
	 * Pair with FreeAction on the same activity, which stops recording and unregisters the
	 * receiver.
	 */
	public void HookAction(Activity activity) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		activity.registerReceiver(mReceiver, filter);
	}
	
	public void FreeAction(Activity activity) {
		StopWatching();
		activity.unregisterReceiver(mReceiver);
	}
	
	public void SetSampleRate(int sampleRate) {
		MIC_SAMPLERATE = sampleRate;
		Log.e(LOG_TAG, "Mic Sample Rate Changed : " + MIC_SAMPLERATE);
	}
	
	/**
	 * The recorder is started before the thread, so the first read in the loop has a live source.
	 */
	public void StartWatching() {
		Log.e(LOG_TAG, "Mic Sample Rate : " + MIC_SAMPLERATE);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, MIC_SAMPLERATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 10);
		recorder.startRecording();
		isWatching = true;
		swipeThread = new Thread(new Runnable() {
			public void run() {
				WatchCardReader();
			}
		}, "swipe Thread");
		swipeThread.start();

		// Seeds the connection state from the current wired-headset state, so decoding can start
		// without waiting for a plug broadcast.
		if (mAudioManager.isWiredHeadsetOn()) {
			headsetState = 1;
		}
		else {
			headsetState = 0;
		}
	}

	/**
	 * The null check makes repeat calls harmless. Clearing isWatching ends the reader loop, and
	 * the recorder is released only after the reader thread has ended (or from that thread).
	 */
	public void StopWatching() {
		if (this.recorder != null) {
			this.isWatching = false;
			try {
				if (Thread.currentThread() != this.swipeThread) this.swipeThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.recorder.stop();
			this.recorder.release();
			this.recorder = null;
			this.swipeThread = null;
		}
	}

	short[] data;
		
	/**
	 * Runs on the swipe thread until isWatching is cleared, reading a buffer, decoding it and
	 * dispatching each new packet.
	 */
	private void WatchCardReader() {
		int nRead = 0;
		byte retry;
		
		while (isWatching) {
	        // read blocks until samples arrive; its count limits how much jniScanData examines.
	        nRead = recorder.read(data, 0, bufferSize);
			if (headsetState != 0) {
				nRead = jniScanData(data, nRead);
				// A non-zero return from jniScanData means a complete packet was decoded.
				if (nRead != 0) {
					int oldSwipeCount = swipeCount;
					int oldSwipeRetry = swipeRetry;
											
					swipeCount = GetSwipeCount();
					retry = GetRetryCount();
					swipeRetry = retry;
					// A repeated swipe count means the device sent the same packet again; if its
					// retry counter moved, the earlier ACK was probably missed, so another is sent
					// before the event is dropped without a callback.
					if (swipeCount == oldSwipeCount) {
						if (retry != oldSwipeRetry) {
							sendData(SwipeCmd.SCMD_ACK, Utils.toBytesR(0));
						}
						ClearEvent();
						continue;
					}
					int nEvent = this.GetEvent();
					// Event codes not listed below are only cleared, with no callback.
					switch (nEvent) {
						case SEvent.SEVENT_MSR:
						case SEvent.SEVENT_BARCODE:
						case SEvent.SEVENT_EMV_DATA:
						case SEvent.SEVENT_EMV_MSR:
						case SEvent.SEVENT_SWIPE_INFO:
						case SEvent.SEVENT_SECURED_MSR:
						case SEvent.SEVENT_RSA_MSR:
						case SEvent.SEVENT_ICCARD_BYPASS:
						case SEvent.SEVENT_AES_MSR:
							sEvent.setEvent(GetEvent());
							sResult.setResult(GetResult());
							if (myCallback != null) {
								myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
							}
							break;
						
						case SEvent.SEVENT_EMV_MSG:
							sEvent.setEvent(GetEvent());
							Log.e(LOG_TAG, "Event=" + sEvent.getEvent());
							// During a probe, this reply confirms the configuration just tried:
							// probing stops and CONNECT is sent with that index; otherwise the
							// message is only acknowledged.
							if (dongleMode != -1) {
								autoTimer.cancel();
								Log.e(LOG_TAG, "Detect = " + dongleMode);
								sendData(SwipeCmd.SCMD_CONNECT, Utils.toBytesR(dongleMode));
								dongleMode = -1;
							}
							else {
								sendData(SwipeCmd.SCMD_ACK, Utils.toBytesR(0));
							}

							if (myCallback != null) {
								myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
							}
							break;
							
						case SEvent.SEVENT_EMV_CONTROL:
							icError.setIcError(this.GetIcError());
							sEvent.setEvent(GetEvent());
							sResult.setResult(GetResult());
							// An ack result only stops the retry timer and is not reported; every
							// other control result goes to the callback.
							if (GetResult() == SResult.SRESULT_CMD_ACK) {
								Log.e(LOG_TAG, "Ack Received");
								AckTimer.cancel();
							}
							else {
								if (myCallback != null) {
									myCallback.OnSwipeEvent(sEvent.getEvent(), 0, null);
								}
							}
							break;
					}					
					ClearEvent();
					
					// Any new decoded packet ends the scan wait, so another scan may start.
					scanTimer.cancel();
					scanStatus = SCAN_READY;
				}
			}
		}
	}

	/**
	 * Returns false without sending while a probe is already running or no headset is plugged;
	 * otherwise it starts at configuration 0 and lets autoTimer step through the rest.
	 */
	public boolean probeDongle() {
		if (dongleMode != -1) {
			return false;
		}
		if (headsetState != 1) {
			return false;
		}
		dongleMode = 0; 
		sendData(SwipeCmd.SCMD_DETECT, Utils.toBytesR(dongleMode));
		autoTimer.start();
		return true;
	}
	
	byte[] scanData;
	int scanLength;
	
	/**
	 * Synchronized with sendData so the two never write to atScan at the same time.
	 */
	public synchronized void startScan() {
		int writtenBytes = 0;
		int remainBytes = 0;

		Log.e(LOG_TAG, "startScan:" + scanStatus);
		
		if (scanStatus != SCAN_READY) {
			Log.e(LOG_TAG, "Scan wait for result");
			return;
		}
		scanStatus = SCAN_WAIT;
		scanTimer.start();

		atScan.play();
		atScan.flush();
		// write may accept fewer bytes than requested, so the loop moves the offset forward until
		// the whole packet has been queued.
		while (writtenBytes < scanLength) {
			remainBytes = scanLength - writtenBytes;
			writtenBytes += atScan.write(scanData, writtenBytes, remainBytes);
		}
		atScan.flush();
		atScan.stop();
	}
	
	/**
	 * Returns false without sending while unplugged. Any pending ack wait is cancelled first so it
	 * cannot fire during this transmission.
	 */
	public synchronized boolean sendData(byte cmd, byte[] data) {
		if (headsetState == 0) {
			return false;
		}
		AckTimer.cancel();
		if (data != null) {
			Log.e(LOG_TAG, "sendData[" + Utils.toHexString(cmd) + "]:" + Utils.toHexString(data));
		}
		else {
			Log.e(LOG_TAG, "sendData[" + Utils.toHexString(cmd) + "]:null");
		}
		// Native code wraps the command and its payload into the PCM bytes that are played.
		byte[] ringData = jniGetSendData(cmd, data ,data == null ? 0 : data.length);
		
		int writtenBytes = 0;
		int remainBytes = 0;
		int totalBytes = ringData.length;

		atScan.play();
		atScan.flush();
		while (writtenBytes < totalBytes) {
			remainBytes = totalBytes - writtenBytes;
			writtenBytes += atScan.write(ringData, writtenBytes, remainBytes);
			// Stops writing mid-packet if the receiver reports an unplug.
			if (this.headsetState == 0) break;
		}
		atScan.flush();
		atScan.stop();

		// Only these commands arm the ack timer. Resending the same command keeps the timeout
		// count so retries add up, while a different command starts the count again at zero.
		if (cmd == SwipeCmd.SCMD_READ || cmd == SwipeCmd.SCMD_AMOUNT || cmd == SwipeCmd.SCMD_AID_SEL || cmd == SwipeCmd.SCMD_ISO8583 || cmd == SwipeCmd.SCMD_ICCDATA || cmd == SwipeCmd.SCMD_FALLBACK) {
			if (cmd != retry_cmd) {
				AckTimeoutCnt = 0; 
			}
			retry_cmd = cmd;
			retry_data = data;
			AckTimer.start();
		}
		else {
			AckTimeoutCnt = 0; 
		}
		return true;
	}

	
	/**
	 * Returns true to consume the key while plugged: for barcode and paybar both volume-key
	 * actions are consumed so the volume stays put, but only key-down starts a scan; in RSA mode
	 * every key is consumed.
	 */
	public boolean HookKeyEvent(KeyEvent event) {
		if (headsetState == 1) {
			if (decodeType == DECODE_BARCODE || decodeType == DECODE_PAYBAR) {
				int action = event.getAction();
				int keyCode = event.getKeyCode();

				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					//Either volume key starts a scan
					if (action == KeyEvent.ACTION_DOWN) {
						Log.d("Volume", "Up Pressed");
						startScan();
							
					}
					return true;
				}
			}
			else if (decodeType == DECODE_RSA) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps native modes 0, 1 and 2 to 'A', 'B' and 'C', and any other value to 'U'.
	 */
	public char getSwipeMode() {
		byte swipeMode = GetSwipeMode();
		char c;
		
		switch (swipeMode) {
		case 0:
			c = 'A';
			break;
			
		case 1:
			c = 'B';
			break;
			
		case 2:
			c = 'C';
			break;
			
		default:
			c = 'U';
		}
		return c;
	}
	
	/**
	 * Invoked from the swipe thread as well as from the timer and receiver callbacks, so
	 * implementations should not assume a single calling thread.
	 */
	public interface OnSwipeEventCallback {
		public void OnSwipeEvent(int event, int data, String str);
	}
}
