/*
 * Reports which audio effects the device offers (echo cancelling, gain control, noise suppression)
 * and whether the speakerphone is on, and can show these together in an Alert. The three effect
 * checks ask the platform through static calls and do not use the stored Context. show,
 * FEATURE_AUDIO_PRO and isSpeakerphoneOn need it.
 */
package com.chat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import org.webrtc.audio.JavaAudioDeviceModule;

import tools.Alert;

public class AudioCheck
{
	private Context context;

	public AudioCheck(Context context)
	{
		this.context = context;
	}


	public boolean AEC() {

		return AcousticEchoCanceler.isAvailable();
	}

	public boolean AGC()
	{

		return AutomaticGainControl.isAvailable();
	}

	public boolean NS()
	{

		return NoiseSuppressor.isAvailable();
	}

	public void show() {

		// The platform flags and speaker state come first, then the WebRTC module's own built-in
		// effect checks are appended.
		String s = "AEC:" + AEC() + " AGC:" + AGC() + " NS:" + NS() + " speaker:" + isSpeakerphoneOn();
		s += "JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported():"+JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported();
		s += "JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported():"+JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported();
		Alert.show(context, s);
	}

	public boolean FEATURE_AUDIO_PRO()
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
	}


	public boolean isSpeakerphoneOn()
	{
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// getSystemService may return null, so this reports false instead of throwing.
		if(audioManager==null) return false;
		return audioManager.isSpeakerphoneOn();
	}


}
