// Stands in for WebRTC's native layer (libjingle_peerconnection_so, Android-only, a part of the device here): Robolectric
// shadows of the natives that the app's calls reach. Plain SDP texts, no media; a peer connection that has both its
// descriptions reports ICE and the connection as CONNECTED, and CLOSED when it closes.
package device;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.BuiltinAudioDecoderFactoryFactory;
import org.webrtc.BuiltinAudioEncoderFactoryFactory;
import org.webrtc.IceCandidate;
import org.webrtc.JniCommon;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.SSLCertificateVerifier;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registered in robolectric.properties. Robolectric instruments each class shadowed here: its other natives do nothing and
 * answer 0, false or null. A native object is a number; a peer connection's number is its observer's.
 */
public class WebRtc {
    static final AtomicLong handles = new AtomicLong(1);
    static final Map<Long, PeerConnection.Observer> observers = new ConcurrentHashMap<>();

    /** The native library loads. */
    @Implements(className = "org.webrtc.NativeLibrary$DefaultLoader")
    public static class Library {
        @Implementation
        protected boolean load(String name) {
            // Nothing is loaded and the answer is always true, where the real loader loads the .so
            // and can fail.
            return true;
        }
    }

    /** References to native objects: nothing to free. */
    @Implements(JniCommon.class)
    public static class Refs {
        @Implementation
        protected static void nativeReleaseRef(long ref) {
        }
    }

    @Implements(JavaAudioDeviceModule.class)
    public static class AudioModule {
        @Implementation
        protected static long nativeCreateAudioDeviceModule(Context context, AudioManager audioManager,
                @ClassName("org.webrtc.audio.WebRtcAudioRecord") Object record, @ClassName("org.webrtc.audio.WebRtcAudioTrack") Object track, int inputSampleRate, int outputSampleRate, boolean stereoInput, boolean stereoOutput) {
            return handles.getAndIncrement();
        }
    }

    @Implements(BuiltinAudioEncoderFactoryFactory.class)
    public static class Encoders {
        @Implementation
        protected static long nativeCreateBuiltinAudioEncoderFactory() {
            return handles.getAndIncrement();
        }
    }

    @Implements(BuiltinAudioDecoderFactoryFactory.class)
    public static class Decoders {
        @Implementation
        protected static long nativeCreateBuiltinAudioDecoderFactory() {
            return handles.getAndIncrement();
        }
    }

    @Implements(MediaStreamTrack.class)
    public static class Track {
        @Implementation
        protected static boolean nativeSetEnabled(long track, boolean enable) {
            return true;
        }
    }

    @Implements(PeerConnectionFactory.class)
    public static class Factory {
        @Implementation
        protected static PeerConnectionFactory nativeCreatePeerConnectionFactory(Context context, PeerConnectionFactory.Options options,
                long audioDeviceModule, long audioEncoderFactory, long audioDecoderFactory, VideoEncoderFactory encoderFactory,
                VideoDecoderFactory decoderFactory, long audioProcessing, long fecControllerFactory, long networkControllerFactory,
                long networkStatePredictorFactory, long neteqFactory) {
            return ReflectionHelpers.callConstructor(PeerConnectionFactory.class, ClassParameter.from(long.class, handles.getAndIncrement()));
        }

        @Implementation
        protected static long nativeCreatePeerConnection(long factory, PeerConnection.RTCConfiguration rtcConfig,
                MediaConstraints constraints, long observer, SSLCertificateVerifier verifier) {
            return observer;
        }

        @Implementation
        protected static long nativeCreateAudioSource(long factory, MediaConstraints constraints) {
            return handles.getAndIncrement();
        }

        @Implementation
        protected static long nativeCreateAudioTrack(long factory, String id, long source) {
            return handles.getAndIncrement();
        }
    }

    @Implements(PeerConnection.class)
    public static class Connection {
        @RealObject
        PeerConnection real;
        SessionDescription local, remote;
        boolean connected, closed;

        PeerConnection.Observer observer() {
            return observers.get(ReflectionHelpers.<Long>getField(real, "nativePeerConnection"));
        }

        @Implementation
        protected static long nativeCreatePeerConnectionObserver(PeerConnection.Observer observer) {
            long handle = handles.getAndIncrement();
            observers.put(handle, observer);
            return handle;
        }

        /** One audio line, with the codec the app looks for; o= tells the two sides apart. */
        String sdp() {
            return "v=0\r\no=- " + ReflectionHelpers.getField(real, "nativePeerConnection") + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                    + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:111 opus/48000/2\r\na=sendrecv\r\n";
        }

        @Implementation
        protected void nativeCreateOffer(SdpObserver observer, MediaConstraints constraints) {
            // The offer reaches the observer at once, on the caller's thread, while the real
            // library answers later on its signaling thread.
            observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
        }

        @Implementation
        protected void nativeCreateAnswer(SdpObserver observer, MediaConstraints constraints) {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer to answer");
            else observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        }

        @Implementation
        protected void nativeSetLocalDescription(SdpObserver observer, SessionDescription sdp) {
            // Any description is taken, whatever its type or the signaling state, and no
            // onSignalingChange is sent. Gathering yields just the one host candidate, with no
            // gathering-state events, unlike the real library.
            local = sdp;
            observer.onSetSuccess();
            // the host candidate that gathering finds on loopback
            observer().onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            connect();
        }

        @Implementation
        protected void nativeSetRemoteDescription(SdpObserver observer, SessionDescription sdp) {
            remote = sdp;
            observer.onSetSuccess();
            connect();
        }

        void connect() {
            // CONNECTED follows as soon as both descriptions are set, with no remote candidate
            // needed and no CHECKING state first.
            if (local == null || remote == null || connected || closed) return;
            connected = true;
            observer().onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
            observer().onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED);
        }

        @Implementation
        protected SessionDescription nativeGetLocalDescription() {
            return local;
        }

        @Implementation
        protected SessionDescription nativeGetRemoteDescription() {
            return remote;
        }

        @Implementation
        protected boolean nativeAddIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
            // Candidates are accepted before any remote description too, which the real library
            // refuses.
            return !closed;
        }

        @Implementation
        protected boolean nativeRemoveIceCandidates(IceCandidate[] candidates) {
            return !closed;
        }

        @Implementation
        protected RtpSender nativeAddTrack(long track, List<String> streamIds) {
            // Every call gets a new sender, even for a track already added.
            return new RtpSender(handles.getAndIncrement());
        }

        @Implementation
        protected boolean nativeOldGetStats(StatsObserver observer, long track) {
            // Stats are always an empty report.
            observer.onComplete(new StatsReport[0]);
            return true;
        }

        @Implementation
        protected void nativeClose() {
            if (closed) return;
            closed = true;
            observer().onIceConnectionChange(PeerConnection.IceConnectionState.CLOSED);
            observer().onConnectionChange(PeerConnection.PeerConnectionState.CLOSED);
            observers.remove(ReflectionHelpers.<Long>getField(real, "nativePeerConnection"));
        }
    }

    /** A sender made by addTrack: of the audio track. */
    @Implements(RtpSender.class)
    public static class Sender {
        @Implementation
        protected static String nativeGetMediaType(long sender) {
            return "audio";
        }
    }
}
