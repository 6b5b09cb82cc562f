/*
 * Drives one side of a WebRTC call. It builds a PeerConnectionFactory with a Java audio device
 * module, then a peer connection with a local microphone track, optional video and an optional
 * data channel, and runs the offer/answer and ICE candidate exchange. Every public operation posts
 * a task to one single-thread executor, so the factory, connection and related fields change only
 * there and in call order; that is why createPeerConnectionFactory must be called before
 * createPeerConnection. The first error sets isError, after which queued tasks do nothing, and
 * close disposes everything on the executor before shutting it down.
 */
package org.bradarex.apprtc;

import android.content.Context;

import com.chat.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * One peer connection for a call: the factory with its audio device module, the local microphone
 * track, SDP offer/answer and ICE candidates. All WebRTC work runs on one executor thread; the
 * results go to PeerConnectionEvents.
 */
public class PeerConnectionClient {
  private static final String TAG = "PCRTCClient";

  /**
   * Settings copied into DataChannel.Init when a data channel is created; a null set means no
   * channel.
   */
  public static class DataChannelParameters {
    public final boolean ordered;
    public final int maxRetransmitTimeMs;
    public final int maxRetransmits;
    public final String protocol;
    public final boolean negotiated;
    public final int id;

    public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
        String protocol, boolean negotiated, int id) {
      this.ordered = ordered;
      this.maxRetransmitTimeMs = maxRetransmitTimeMs;
      this.maxRetransmits = maxRetransmits;
      this.protocol = protocol;
      this.negotiated = negotiated;
      this.id = id;
    }
  }

  /**
   * Fixed call settings, plus three recording fields set later through setData and the remote
   * stream written when a track arrives.
   */
  public static class PeerConnectionParameters {
    /**
     * Decides the video codec factories, the OfferToReceiveVideo constraint and whether a capturer
     * is used.
     */
    public final boolean videoCallEnabled;
    public final boolean loopback;
    public final boolean tracing;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoMaxBitrate;
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final boolean videoFlexfecEnabled;
    /** kbps, written into the audio codec's fmtp as maxaveragebitrate. */
    public final int audioStartBitrate;
    /**
     * Matched case-insensitively against the rtpmap codec names in the remote SDP.
     */
    public final String audioCodec;
    /**
     * True turns off echo cancellation, noise suppression, gain control and the high-pass filter.
     */
    public final boolean noAudioProcessing;
    public final boolean aecDump;
    /** Creates saveRecordedAudioToFile, which writes the microphone into the pcm folder. */
    public final boolean saveInputAudioToFile;
    /** No OpenSL ES in this WebRTC; it asks the audio device module for its low-latency path. */
    public final boolean useOpenSLES;
    public final boolean disableBuiltInAEC;
    public final boolean disableBuiltInAGC;
    public final boolean disableBuiltInNS;
    /**
     * Turns off only gain control and the high-pass filter, leaving echo cancellation and noise
     * suppression on.
     */
    public final boolean disableWebRtcAGCAndHPF;
    public final boolean enableRtcEventLog;
    public final DataChannelParameters dataChannelParameters;
    /**
     * Passed to the audio device module, which uses it for both capture and playback.
     */
    public final int sampleRate;
    /** Playback volume of the other side's audio track (AudioTrack.setVolume). */
    public final int volume;
    /**
     * Name of an IceTransportsType constant in any letter case, such as relay; anything that fails
     * to parse means ALL.
     */
    public final String iceTransportsType;
    /**
     * Applied only when it is a string of digits; any other value leaves WebRTC's default.
     */
    public final String audioJitterBufferMaxPackets;
    /**
     * "true" in any letter case enables it; any other text disables it.
     */
    public final String audioJitterBufferFastAccelerate;
    /** Extra fmtp parameters for the audio codec, e.g. "useinbandfec=1;stereo=0". */
    public final String mysdp;

    /** The other side's stream, set when its track arrives. */
    public MediaStream stream;
    /**
     * Read when the factory task runs, so setData has to be called before that task executes.
     */
    public String pcm_folder;
    public String callid;
    public String role;

    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
        boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
        String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
        boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
        boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
        DataChannelParameters dataChannelParameters, int sampleRate, int volume,
        String iceTransportsType, String audioJitterBufferMaxPackets,
        String audioJitterBufferFastAccelerate, String mysdp) {
      this.videoCallEnabled = videoCallEnabled;
      this.loopback = loopback;
      this.tracing = tracing;
      this.videoWidth = videoWidth;
      this.videoHeight = videoHeight;
      this.videoFps = videoFps;
      this.videoMaxBitrate = videoMaxBitrate;
      this.videoCodec = videoCodec;
      this.videoCodecHwAcceleration = videoCodecHwAcceleration;
      this.videoFlexfecEnabled = videoFlexfecEnabled;
      this.audioStartBitrate = audioStartBitrate;
      this.audioCodec = audioCodec;
      this.noAudioProcessing = noAudioProcessing;
      this.aecDump = aecDump;
      this.saveInputAudioToFile = saveInputAudioToFile;
      this.useOpenSLES = useOpenSLES;
      this.disableBuiltInAEC = disableBuiltInAEC;
      this.disableBuiltInAGC = disableBuiltInAGC;
      this.disableBuiltInNS = disableBuiltInNS;
      this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
      this.enableRtcEventLog = enableRtcEventLog;
      this.dataChannelParameters = dataChannelParameters;
      this.sampleRate = sampleRate;
      this.volume = volume;
      this.iceTransportsType = iceTransportsType;
      this.audioJitterBufferMaxPackets = audioJitterBufferMaxPackets;
      this.audioJitterBufferFastAccelerate = audioJitterBufferFastAccelerate;
      this.mysdp = mysdp;
    }

    /**
     * Where and under which names the recording files go (see RecordedAudioToFileController).
     */
    public void setData(String pcm_folder, String callid, String role) {
      this.pcm_folder = pcm_folder;
      this.callid = callid;
      this.role = role;
    }
  }

  /**
   * Called from the executor or directly from WebRTC observer callbacks, so not on any fixed
   * thread.
   */
  public interface PeerConnectionEvents {
    void onLocalDescription(SessionDescription sdp);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onIceConnected();

    void onIceDisconnected();

    void onConnected();

    void onDisconnected();

    void onPeerConnectionClosed();

    void onPeerConnectionStatsReady(StatsReport[] reports);

    void onPeerConnectionError(String description);
  }

  private final Context appContext;
  private final EglBase rootEglBase;
  private final PeerConnectionParameters params;
  private final PeerConnectionEvents events;
  /**
   * The one thread where this class's WebRTC calls run; the mutable fields below are read and
   * written there.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  private PeerConnectionFactory factory;
  private JavaAudioDeviceModule audioDeviceModule;
  private PeerConnection peerConnection;
  private AudioSource audioSource;
  private DataChannel dataChannel;
  private VideoCapturer videoCapturer;
  private VideoSource videoSource;
  private SurfaceTextureHelper surfaceTextureHelper;
  /**
   * True only between stopVideoSource and startVideoSource; it stays false after
   * createPeerConnection starts capture.
   */
  private boolean videoCapturerStopped;
  private List<VideoSink> remoteSinks;
  /** Remote candidates wait here until the remote description is set; null after that. */
  private List<IceCandidate> queuedRemoteCandidates = new ArrayList<>();
  /**
   * Kept from onCreateSuccess, so onSetSuccess can report exactly that description.
   */
  private SessionDescription localSdp;
  /**
   * Latches after the first report, so later onSetSuccess calls do not send it again.
   */
  private boolean localSdpSent;
  private Timer statsTimer;
  /**
   * Latched by reportError and checked by the tasks, so work stops after the first failure.
   */
  private boolean isError;

  public AudioTrack localAudioTrack;
  /**
   * Null unless params.saveInputAudioToFile is set; it is created on the executor.
   */
  public RecordedAudioToFileController saveRecordedAudioToFile;

  public PeerConnectionClient(Context appContext, EglBase eglBase, PeerConnectionParameters params,
      PeerConnectionEvents events) {
    this.appContext = appContext;
    this.rootEglBase = eglBase;
    this.params = params;
    this.events = events;
  }

  public void createPeerConnectionFactory(final PeerConnectionFactory.Options options) {
    post(new Runnable() {
      public void run() {
        try {
          // Initialization has to come before any other factory use in the process.
          PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
              .setEnableInternalTracer(params.tracing).createInitializationOptions());
          if (params.saveInputAudioToFile) {
            // The recorder is given this same executor.
            saveRecordedAudioToFile = new RecordedAudioToFileController(executor);
            saveRecordedAudioToFile.setData(params.pcm_folder, params.callid, params.role);
          }
          // Hardware echo cancellation and noise suppression are used only when not disabled and
          // the device reports support; the recorder, if any, receives the captured samples.
          audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
              .setSampleRate(params.sampleRate)
              .setUseHardwareAcousticEchoCanceler(!params.disableBuiltInAEC
                  && JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
              .setUseHardwareNoiseSuppressor(!params.disableBuiltInNS
                  && JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
              .setUseLowLatency(params.useOpenSLES)
              .setSamplesReadyCallback(saveRecordedAudioToFile)
              .createAudioDeviceModule();
          PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder()
              .setOptions(options).setAudioDeviceModule(audioDeviceModule);
          // Video codec factories share the root EGL context and are added only for video calls.
          if (params.videoCallEnabled) {
            builder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                rootEglBase.getEglBaseContext(), true, params.videoCodecHwAcceleration))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext()));
          }
          // factory stays null if anything above threw, and createPeerConnection checks for that.
          factory = builder.createPeerConnectionFactory();
        } catch (Throwable e) {
          // Also the native library failing to load.
          reportError("Failed to create peer connection factory: " + e);
        }
      }
    });
  }

  /**
   * videoCapturer may be null for an audio call; local and remote sinks are used only with video.
   */
  public void createPeerConnection(final VideoSink localRender, final List<VideoSink> remoteSinks,
      final VideoCapturer videoCapturer, final AppRTCClient.SignalingParameters signalingParameters) {
    post(new Runnable() {
      public void run() {
        // Tasks run in post order, so the factory exists here only if createPeerConnectionFactory
        // was called earlier.
        if (factory == null || isError) {
          Log2.e(TAG, "Peerconnection factory is not created");
          return;
        }
        PeerConnectionClient.this.remoteSinks = remoteSinks;
        PeerConnectionClient.this.videoCapturer = videoCapturer;
        PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(signalingParameters.iceServers);
        // Unified plan goes with the addTrack calls below; continual gathering keeps collecting
        // candidates as the network changes.
        rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtc.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        try {
          // "relay" becomes RELAY; an unknown name, or a null that throws on toUpperCase, falls
          // back to ALL.
          rtc.iceTransportsType = PeerConnection.IceTransportsType.valueOf(params.iceTransportsType.toUpperCase());
        } catch (Exception e) {
          rtc.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        }
        // "50" sets 50 packets, while "" or "-1" keep the default.
        if (params.audioJitterBufferMaxPackets.matches("[0-9]+")) {
          rtc.audioJitterBufferMaxPackets = Integer.parseInt(params.audioJitterBufferMaxPackets);
        }
        rtc.audioJitterBufferFastAccelerate = Boolean.parseBoolean(params.audioJitterBufferFastAccelerate);
        // pcObserver receives ICE events, connection state changes and incoming tracks for this
        // connection.
        peerConnection = factory.createPeerConnection(rtc, pcObserver);
        if (peerConnection == null) {
          reportError("Failed to create peer connection");
          return;
        }
        if (params.dataChannelParameters != null) {
          DataChannel.Init init = new DataChannel.Init();
          init.ordered = params.dataChannelParameters.ordered;
          init.negotiated = params.dataChannelParameters.negotiated;
          init.maxRetransmits = params.dataChannelParameters.maxRetransmits;
          init.maxRetransmitTimeMs = params.dataChannelParameters.maxRetransmitTimeMs;
          init.id = params.dataChannelParameters.id;
          init.protocol = params.dataChannelParameters.protocol;
          dataChannel = peerConnection.createDataChannel("data", init);
        }
        // Audio and video share one stream id, so the other side sees them as a single stream.
        List<String> streamIds = Collections.singletonList("stream0");
        audioSource = factory.createAudioSource(audioConstraints());
        localAudioTrack = factory.createAudioTrack("audio0", audioSource);
        localAudioTrack.setEnabled(true);
        peerConnection.addTrack(localAudioTrack, streamIds);
        // A video call without a capturer still sends audio only.
        if (params.videoCallEnabled && videoCapturer != null) {
          surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
          videoSource = factory.createVideoSource(videoCapturer.isScreencast());
          videoCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
          videoCapturer.startCapture(params.videoWidth, params.videoHeight, params.videoFps);
          VideoTrack localVideoTrack = factory.createVideoTrack("video0", videoSource);
          // Local frames go to localRender for preview.
          localVideoTrack.addSink(localRender);
          peerConnection.addTrack(localVideoTrack, streamIds);
        }
      }
    });
  }

  private MediaConstraints audioConstraints() {
    MediaConstraints constraints = new MediaConstraints();
    if (params.noAudioProcessing) {
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
    }
    if (params.noAudioProcessing || params.disableWebRtcAGCAndHPF) {
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
      constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
    }
    return constraints;
  }

  private MediaConstraints sdpConstraints() {
    MediaConstraints constraints = new MediaConstraints();
    // Always asks to receive audio, and video only for video calls.
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
        String.valueOf(params.videoCallEnabled)));
    return constraints;
  }

  public void setDBListener(RecordedAudioToFileController.DBListener listener) {
    // Does nothing until the factory task has created the recorder.
    if (saveRecordedAudioToFile != null) {
      saveRecordedAudioToFile.setDBListener(listener);
    }
  }

  public void createOffer() {
    post(new Runnable() {
      public void run() {
        if (peerConnection != null && !isError) {
          // The result continues in sdpObserver.onCreateSuccess.
          peerConnection.createOffer(sdpObserver, sdpConstraints());
        }
      }
    });
  }

  public void createAnswer() {
    post(new Runnable() {
      public void run() {
        if (peerConnection != null && !isError) {
          peerConnection.createAnswer(sdpObserver, sdpConstraints());
        }
      }
    });
  }

  /**
   * The start bitrate and mysdp go into the remote description, where they set what this side
   * sends.
   */
  public void setRemoteDescription(final SessionDescription sdp) {
    post(new Runnable() {
      public void run() {
        if (peerConnection == null || isError) return;
        // The SDP is rewritten before use; candidates queued so far are added once onSetSuccess
        // sees the remote description.
        peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(sdp.type, audioParams(sdp.description)));
      }
    });
  }

  /**
   * Builds extra fmtp text and attaches it to the codec's payload type; for example, codec opus,
   * start bitrate 32 and mysdp useinbandfec=1 give maxaveragebitrate=32000;useinbandfec=1. With
   * a=rtpmap:111 opus/48000/2 in the SDP, that text is appended to the a=fmtp:111 line, or a new
   * a=fmtp:111 line is inserted right after the rtpmap line.
   */
  private String audioParams(String sdp) {
    Matcher m = Pattern.compile("a=rtpmap:(\\d+) " + params.audioCodec + "/", Pattern.CASE_INSENSITIVE).matcher(sdp);
    String extra = params.audioStartBitrate > 0 ? "maxaveragebitrate=" + params.audioStartBitrate * 1000 : "";
    if (params.mysdp != null && params.mysdp.length() > 0) {
      extra += (extra.length() > 0 ? ";" : "") + params.mysdp;
    }
    // With nothing to add, or no rtpmap line for the codec, the SDP passes through unchanged.
    if (extra.length() == 0 || !m.find()) return sdp;
    String fmtp = "a=fmtp:" + m.group(1) + " ";
    // Only the first fmtp line for that payload type is extended.
    int i = sdp.indexOf(fmtp);
    if (i != -1) {
      // SDP lines end in CRLF; the extra parameters go just before the existing line ending.
      int end = sdp.indexOf("\r\n", i);
      return sdp.substring(0, end) + ";" + extra + sdp.substring(end);
    }
    int end = sdp.indexOf("\r\n", m.start());
    return sdp.substring(0, end) + "\r\n" + fmtp + extra + sdp.substring(end);
  }

  public void addRemoteIceCandidate(final IceCandidate candidate) {
    post(new Runnable() {
      public void run() {
        if (peerConnection == null || isError) return;
        // Until the remote description is set, the candidate waits in the queue.
        if (queuedRemoteCandidates != null) {
          queuedRemoteCandidates.add(candidate);
        } else {
          peerConnection.addIceCandidate(candidate);
        }
      }
    });
  }

  public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
    post(new Runnable() {
      public void run() {
        if (peerConnection == null || isError) return;
        // Queued candidates are added first, so the removal applies to them too.
        drainCandidates();
        peerConnection.removeIceCandidates(candidates);
      }
    });
  }

  private void drainCandidates() {
    if (queuedRemoteCandidates != null) {
      for (IceCandidate candidate : queuedRemoteCandidates) {
        peerConnection.addIceCandidate(candidate);
      }
      // Null marks the queue as drained; from here on candidates go straight to the connection.
      queuedRemoteCandidates = null;
    }
  }

  public void enableStatsEvents(boolean enable, int periodMs) {
    // Any earlier timer is cancelled first, so calling this again changes the period without
    // doubling the requests.
    if (statsTimer != null) {
      statsTimer.cancel();
      statsTimer = null;
    }
    if (!enable) return;
    statsTimer = new Timer();
    // Fires at once and then every periodMs, which must be positive; each tick only posts, so
    // stats are read on the executor.
    statsTimer.schedule(new TimerTask() {
      public void run() {
        post(new Runnable() {
          public void run() {
            if (peerConnection == null || isError) return;
            peerConnection.getStats(new StatsObserver() {
              public void onComplete(StatsReport[] reports) {
                events.onPeerConnectionStatsReady(reports);
              }
            }, null);
          }
        });
      }
    }, 0, periodMs);
  }

  public void startVideoSource() {
    post(new Runnable() {
      public void run() {
        // The flag makes repeated start or stop calls do nothing.
        if (videoCapturer != null && videoCapturerStopped) {
          videoCapturer.startCapture(params.videoWidth, params.videoHeight, params.videoFps);
          videoCapturerStopped = false;
        }
      }
    });
  }

  public void stopVideoSource() {
    post(new Runnable() {
      public void run() {
        if (videoCapturer != null && !videoCapturerStopped) {
          try {
            videoCapturer.stopCapture();
          } catch (InterruptedException e) {
            Log2.e(TAG, e.toString());
          }
          videoCapturerStopped = true;
        }
      }
    });
  }

  public void close() {
    // New stats requests stop before the teardown task is posted.
    enableStatsEvents(false, 0);
    post(new Runnable() {
      public void run() {
        if (dataChannel != null) dataChannel.dispose();
        // The connection is disposed before the tracks and sources it used.
        if (peerConnection != null) peerConnection.dispose();
        if (localAudioTrack != null) localAudioTrack.dispose();
        if (audioSource != null) audioSource.dispose();
        if (videoCapturer != null) {
          try {
            videoCapturer.stopCapture();
          } catch (InterruptedException e) {
            Log2.e(TAG, e.toString());
          }
          // The capturer is stopped before it is disposed.
          videoCapturer.dispose();
        }
        if (videoSource != null) videoSource.dispose();
        if (surfaceTextureHelper != null) surfaceTextureHelper.dispose();
        if (saveRecordedAudioToFile != null) saveRecordedAudioToFile.stop();
        if (factory != null) factory.dispose();
        if (audioDeviceModule != null) audioDeviceModule.release();
        // The EGL base given to the constructor is released here, so the caller must not use it
        // after close.
        if (rootEglBase != null) rootEglBase.release();
        dataChannel = null;
        peerConnection = null;
        localAudioTrack = null;
        factory = null;
        // Reported before shutdown, still on the executor.
        events.onPeerConnectionClosed();
        // Tasks already queued still run and see the nulled fields; later posts are rejected in
        // post.
        executor.shutdown();
      }
    });
  }

  /**
   * After close() the executor takes nothing more; a late call is dropped.
   */
  private void post(Runnable runnable) {
    try {
      executor.execute(runnable);
    } catch (RejectedExecutionException e) {
      Log2.d(TAG, "already closed");
    }
  }

  private void reportError(String description) {
    Log2.e(TAG, "Peerconnection error: " + description);
    // Only the first error reaches the listener; later ones are only logged.
    if (!isError) {
      isError = true;
      events.onPeerConnectionError(description);
    }
  }

  private final SdpObserver sdpObserver = new SdpObserver() {
    @Override
    public void onCreateSuccess(final SessionDescription sdp) {
      post(new Runnable() {
        public void run() {
          if (peerConnection == null || isError) return;
          // Stored so onSetSuccess can report it after setLocalDescription completes.
          localSdp = sdp;
          peerConnection.setLocalDescription(sdpObserver, sdp);
        }
      });
    }

    /**
     * Runs after either description was set; each check below does its work once.
     */
    @Override
    public void onSetSuccess() {
      post(new Runnable() {
        public void run() {
          if (peerConnection == null || isError) return;
          // For the offerer this first holds after its own offer is set; for the answerer it holds
          // after its answer is set, since the earlier remote set found no local description yet.
          if (peerConnection.getLocalDescription() != null && !localSdpSent) {
            localSdpSent = true;
            events.onLocalDescription(localSdp);
          }
          // Draining does nothing once the queue is null.
          if (peerConnection.getRemoteDescription() != null) {
            drainCandidates();
          }
        }
      });
    }

    @Override
    public void onCreateFailure(String error) {
      reportError("createSDP error: " + error);
    }

    @Override
    public void onSetFailure(String error) {
      reportError("setSDP error: " + error);
    }
  };

  private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
    @Override
    public void onIceCandidate(IceCandidate candidate) {
      // Forwarded straight from WebRTC's thread, without going through the executor.
      events.onIceCandidate(candidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
      events.onIceCandidatesRemoved(candidates);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
      // Other states, such as CHECKING or CLOSED, pass without any event.
      if (state == PeerConnection.IceConnectionState.CONNECTED) {
        events.onIceConnected();
      } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
        events.onIceDisconnected();
      } else if (state == PeerConnection.IceConnectionState.FAILED) {
        // Failure goes through reportError, so it latches isError.
        reportError("ICE connection failed.");
      }
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState state) {
      if (state == PeerConnection.PeerConnectionState.CONNECTED) {
        events.onConnected();
      } else if (state == PeerConnection.PeerConnectionState.DISCONNECTED) {
        events.onDisconnected();
      } else if (state == PeerConnection.PeerConnectionState.FAILED) {
        reportError("DTLS connection failed.");
      }
    }

    /**
     * The other side's audio plays at params.volume; its video goes to the remote sinks.
     */
    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
      if (streams.length > 0) {
        // Only the first stream of the track is kept.
        params.stream = streams[0];
      }
      MediaStreamTrack track = receiver.track();
      if (track instanceof AudioTrack) {
        ((AudioTrack) track).setVolume(params.volume);
      }
      // The sinks come from createPeerConnection; when none were given, remote video is not shown.
      if (track instanceof VideoTrack && remoteSinks != null) {
        for (VideoSink sink : remoteSinks) {
          ((VideoTrack) track).addSink(sink);
        }
      }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {
      Log2.d(TAG, "SignalingState: " + state);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
      Log2.d(TAG, "IceConnectionReceiving: " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
      Log2.d(TAG, "IceGatheringState: " + state);
    }

    @Override
    public void onAddStream(MediaStream stream) {
      Log2.d(TAG, "onAddStream " + stream.getId());
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
      Log2.d(TAG, "onRemoveStream " + stream.getId());
    }

    @Override
    public void onDataChannel(DataChannel channel) {
      Log2.d(TAG, "onDataChannel " + channel.label());
    }

    @Override
    public void onRenegotiationNeeded() {
      Log2.d(TAG, "onRenegotiationNeeded");
    }
  };
}
