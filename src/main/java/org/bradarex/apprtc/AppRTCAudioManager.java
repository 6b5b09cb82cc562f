/*
 * Owns the device audio setup for a call between start() and stop(). start saves the previous
 * mode, speakerphone and mute state, switches to communication mode with transient voice-call
 * focus, and stop restores all of it. Headset plug broadcasts, bluetooth connection changes and
 * the bluetooth headset profile proxy all feed updateAudioDeviceState, which rebuilds the set of
 * available outputs, picks one and routes audio to it. The running flag keeps start and stop
 * paired and makes updates outside a running session do nothing.
 */
package org.bradarex.apprtc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.chat.Log2;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio routing for a call: communication mode and audio focus while running, the list of usable
 * outputs (speaker, earpiece or wired headset, bluetooth headset) and the one in use. Every change,
 * mute included, is reported through AudioManagerEvents.
 */
public class AppRTCAudioManager {
  private static final String TAG = "AppRTCAudioManager";

  public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

  public interface AudioManagerEvents {
    void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices,
        boolean microphoneMute, BluetoothHeadset bluetoothHeadset);
  }

  private final Context context;
  public AudioManager audioManager;
  private AudioManagerEvents events;
  private boolean running;
  private int savedMode;
  private boolean savedSpeakerphone;
  private boolean savedMicrophoneMute;
  private boolean wiredHeadset;
  private BluetoothHeadset bluetoothHeadset;
  /** The device asked for with selectAudioDevice; NONE lets the defaults decide. */
  private AudioDevice userSelectedAudioDevice = AudioDevice.NONE;
  /**
   * What the last routing call actually chose; this is the value reported to events.
   */
  private AudioDevice selectedAudioDevice = AudioDevice.NONE;
  /**
   * Rebuilt from scratch on every update, and it never contains NONE.
   */
  private final Set<AudioDevice> audioDevices = new HashSet<>();

  private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
      // Focus changes are only logged; routing stays as it is whatever focus does.
      Log2.d(TAG, "audio focus: " + focusChange);
    }
  };

  /**
   * A plugged or unplugged headset drops the user's choice, so the new device is taken.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
        // State 1 means plugged in; any other value, or a missing extra read as 0, means
        // unplugged, and other broadcasts leave the flag unchanged.
        wiredHeadset = intent.getIntExtra("state", 0) == 1;
      }
      userSelectedAudioDevice = AudioDevice.NONE;
      updateAudioDeviceState();
    }
  };

  private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      // The proxy arrives asynchronously after start, so bluetooth may first appear on a later
      // update.
      bluetoothHeadset = (BluetoothHeadset) proxy;
      updateAudioDeviceState();
    }

    @Override
    public void onServiceDisconnected(int profile) {
      bluetoothHeadset = null;
      updateAudioDeviceState();
    }
  };

  public static AppRTCAudioManager create(Context context) {
    return new AppRTCAudioManager(context);
  }

  private AppRTCAudioManager(Context context) {
    this.context = context;
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  /**
   * Call volume to its maximum.
   */
  public void setVolume() {
    // Flags of 0 change the volume without showing the system volume UI.
    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
  }

  public void start(AudioManagerEvents audioManagerEvents) {
    // A second start is ignored, so the receiver is registered once and the saved state is not
    // overwritten with call settings.
    if (running) return;
    running = true;
    events = audioManagerEvents;
    // Saved before any change below, so stop can put these exact values back.
    savedMode = audioManager.getMode();
    savedSpeakerphone = audioManager.isSpeakerphoneOn();
    savedMicrophoneMute = audioManager.isMicrophoneMute();
    audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audioManager.setMicrophoneMute(false);
    // This is the initial wired state; later changes come from the plug broadcast.
    wiredHeadset = audioManager.isWiredHeadsetOn();
    IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    context.registerReceiver(receiver, filter);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    try {
      // Without a bluetooth adapter no proxy is requested, and BLUETOOTH never becomes available.
      if (adapter != null) adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
    } catch (SecurityException e) {
      Log2.e(TAG, "no bluetooth permission: " + e);
    }
    // Chooses and routes the first output right away instead of waiting for a broadcast.
    updateAudioDeviceState();
  }

  /**
   * Gives back what start() changed.
   */
  public void stop() {
    if (!running) return;
    running = false;
    // Cleared first, so the teardown below reports nothing to the listener.
    events = null;
    context.unregisterReceiver(receiver);
    if (bluetoothHeadset != null) {
      // Closing the proxy gives back the profile connection obtained in start.
      BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
      bluetoothHeadset = null;
    }
    // Routing to NONE turns off bluetooth SCO and the speakerphone before the saved speaker state
    // is restored.
    setAudioDeviceInternal(AudioDevice.NONE);
    audioManager.setSpeakerphoneOn(savedSpeakerphone);
    audioManager.setMicrophoneMute(savedMicrophoneMute);
    audioManager.setMode(savedMode);
    audioManager.abandonAudioFocus(focusListener);
  }

  public void selectAudioDevice(AudioDevice device) {
    // The choice takes effect only while running and only if the device is in the available set;
    // otherwise the defaults decide.
    userSelectedAudioDevice = device;
    updateAudioDeviceState();
  }

  /**
   * Routes the sound to the device now, without checking that it is available.
   */
  public void setAudioDeviceInternal(AudioDevice device) {
    selectedAudioDevice = device;
    boolean bluetooth = device == AudioDevice.BLUETOOTH;
    // SCO is started or stopped only on a change, so routing to the same device again does not
    // restart it.
    if (bluetooth != audioManager.isBluetoothScoOn()) {
      if (bluetooth) {
        audioManager.startBluetoothSco();
      } else {
        audioManager.stopBluetoothSco();
      }
      audioManager.setBluetoothScoOn(bluetooth);
    }
    audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
  }

  public void setMicrophoneMute(boolean on) {
    // Skipping an unchanged value avoids a redundant event.
    if (audioManager.isMicrophoneMute() == on) return;
    audioManager.setMicrophoneMute(on);
    updateAudioDeviceState();
  }

  private boolean bluetoothConnected() {
    try {
      // A proxy without connected devices does not count, and a missing bluetooth permission reads
      // as not connected.
      return bluetoothHeadset != null && !bluetoothHeadset.getConnectedDevices().isEmpty();
    } catch (SecurityException e) {
      return false;
    }
  }

  /**
   * Uses the user's choice when it is available, otherwise bluetooth, a wired headset, the earpiece
   * and last the speaker.
   */
  private void updateAudioDeviceState() {
    if (!running) return;
    audioDevices.clear();
    if (bluetoothConnected()) audioDevices.add(AudioDevice.BLUETOOTH);
    if (wiredHeadset) {
      audioDevices.add(AudioDevice.WIRED_HEADSET);
    } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      audioDevices.add(AudioDevice.EARPIECE);
    }
    audioDevices.add(AudioDevice.SPEAKER_PHONE);
    AudioDevice device = userSelectedAudioDevice;
    if (!audioDevices.contains(device)) {
      device = AudioDevice.SPEAKER_PHONE;
      // Later entries override earlier ones, which gives bluetooth over wired over earpiece over
      // speaker; for example, a wired headset plus connected bluetooth and no user choice yields
      // BLUETOOTH.
      for (AudioDevice d : new AudioDevice[] {AudioDevice.EARPIECE, AudioDevice.WIRED_HEADSET, AudioDevice.BLUETOOTH}) {
        if (audioDevices.contains(d)) device = d;
      }
    }
    setAudioDeviceInternal(device);
    if (events != null) {
      // A copy of the set is passed, so the listener can keep it while later updates clear the
      // original.
      events.onAudioDeviceChanged(selectedAudioDevice, new HashSet<>(audioDevices),
          audioManager.isMicrophoneMute(), bluetoothHeadset);
    }
  }
}
