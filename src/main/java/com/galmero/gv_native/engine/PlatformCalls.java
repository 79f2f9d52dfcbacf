/*
 * Static one-line wrappers around Android calls for audio focus, Bluetooth LE scan settings,
 * network requests, sticky broadcast lookups, SurfaceTexture and notification channel creation,
 * MediaPlayer seeks and vibration. Each forwards its arguments and fixes the constant or flag the
 * call needs, and none keeps state.
 */
package com.galmero.gv_native.engine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.VibrationEffect;



public abstract class PlatformCalls {
    /**
     * With delayed gain accepted, building the request requires a focus change listener, and a
     * request may return a delayed result granted later through that listener.
     */
    public static void acceptDelayedFocusGain(AudioFocusRequest.Builder builder) {
        builder.setAcceptsDelayedFocusGain(true);
    }

    /**
     * Asks for every PHY the adapter supports; this takes effect only when legacy scanning is off.
     */
    public static void allowAllPhys(ScanSettings.Builder builder) {
        builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
    }

    public static void requestNetworkWithTimeout(ConnectivityManager connectivityManager, NetworkRequest networkRequest, ConnectivityManager.NetworkCallback networkCallback) {
        // If no network is found within 5000 ms, the callback receives onUnavailable.
        connectivityManager.requestNetwork(networkRequest, networkCallback, 5000);
    }

    public static Intent registerNotExportedReceiver(Context context, IntentFilter intentFilter) {
        // A null receiver only returns the current sticky intent.
        return context.registerReceiver(null, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Same null-receiver sticky lookup as above, but with the exported flag.
     */
    public static Intent registerExportedReceiver(Context context, IntentFilter intentFilter) {
        return context.registerReceiver(null, intentFilter, null, null, Context.RECEIVER_EXPORTED);
    }

    public static SurfaceTexture createDetachedSurfaceTexture() {
        // This constructor creates the texture detached from any GL texture. false means the
        // texture does not use single-buffer mode.
        return new SurfaceTexture(false);
    }

    /**
     * AUDIOFOCUS_GAIN requests focus for an unknown length; attributes and listener are added
     * through the other helpers before build.
     */
    public static AudioFocusRequest.Builder createFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * IMPORTANCE_LOW shows notifications without sound; the channel takes effect only once
     * registered with NotificationManager.
     */
    public static NotificationChannel createRecordingChannel() {
        return new NotificationChannel("AudioRecordingChannel", "Audio Capture", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The request's result code is discarded here.
     */
    public static void requestFocus(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.requestAudioFocus(audioFocusRequest);
    }

    public static void seekClosest(MediaPlayer mediaPlayer, long position) {
        // SEEK_CLOSEST may land between sync frames.
        mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
    }

    /**
     * Lands on the sync frame nearest to position, before or after it.
     */
    public static void seekClosestSync(MediaPlayer mediaPlayer, long position) {
        mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST_SYNC);
    }

    /**
     * Lands on the first sync frame at or after position.
     */
    public static void seekNextSync(MediaPlayer mediaPlayer, long position) {
        mediaPlayer.seekTo(position, MediaPlayer.SEEK_NEXT_SYNC);
    }

    /**
     * Lands on the last sync frame at or before position.
     */
    public static void seekPreviousSync(MediaPlayer mediaPlayer, long position) {
        mediaPlayer.seekTo(position, MediaPlayer.SEEK_PREVIOUS_SYNC);
    }

    public static void setFocusAudioAttributes(AudioFocusRequest.Builder builder, AudioAttributes audioAttributes) {
        builder.setAudioAttributes(audioAttributes);
    }

    /**
     * The listener's callbacks run on the given Handler's thread.
     */
    public static void setFocusChangeListener(AudioFocusRequest.Builder builder, AudioManager.OnAudioFocusChangeListener audioFocusListener, Handler handler) {
        builder.setOnAudioFocusChangeListener(audioFocusListener, handler);
    }

    /**
     * Legacy true limits the scan to legacy advertisements and makes the PHY setting ignored.
     */
    public static void setLegacyScan(ScanSettings.Builder builder, boolean legacy) {
        builder.setLegacy(legacy);
    }

    public static VibrationEffect createWaveform(long[] timings, int[] amplitudes) {
        // A repeat index of -1 plays the waveform once.
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }
}
