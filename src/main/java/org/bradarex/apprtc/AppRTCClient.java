package org.bradarex.apprtc;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Room signalling: joins a room, carries SDP and ICE candidates to the other side and reports
 * what arrives from it through SignalingEvents.
 */
public interface AppRTCClient {

  /**
   * Where to connect: roomUrl is the room server, roomId the room both sides join.
   */
  class RoomConnectionParameters {
    public final String roomUrl;
    public final String roomId;
    public final boolean loopback;
    public final String urlParameters;

    public RoomConnectionParameters(String roomUrl, String roomId, boolean loopback, String urlParameters) {
      this.roomUrl = roomUrl;
      this.roomId = roomId;
      this.loopback = loopback;
      this.urlParameters = urlParameters;
    }
  }

  /**
   * What the room gave on joining. offerSdp and iceCandidates are filled when the other side was
   * there first and had already sent them.
   */
  class SignalingParameters {
    public final List<PeerConnection.IceServer> iceServers;
    /**
     * DirectRTCClient sets this on the listening side.
     */
    public final boolean initiator;
    public final String clientId;
    /**
     * May be null; DirectRTCClient always passes null here and for clientId and iceCandidates.
     */
    public final SessionDescription offerSdp;
    public final List<IceCandidate> iceCandidates;

    public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, String clientId,
        SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
      this.iceServers = iceServers;
      this.initiator = initiator;
      this.clientId = clientId;
      this.offerSdp = offerSdp;
      this.iceCandidates = iceCandidates;
    }
  }

  /**
   * In DirectRTCClient this returns at once; the result comes as onConnectedToRoom or
   * onChannelError.
   */
  void connectToRoom(RoomConnectionParameters connectionParameters);

  void sendOfferSdp(SessionDescription sdp);

  void sendAnswerSdp(SessionDescription sdp);

  void sendLocalIceCandidate(IceCandidate candidate);

  void sendLocalIceCandidateRemovals(IceCandidate[] candidates);

  /**
   * After this DirectRTCClient reports no onChannelClose or onChannelError.
   */
  void disconnectFromRoom();

  /**
   * Called from the client's own thread; receivers post to theirs.
   */
  interface SignalingEvents {
    /**
     * Each of these may arrive on the client's own thread, not the caller's.
     */
    void onConnectedToRoom(SignalingParameters params);

    void onRemoteDescription(SessionDescription sdp);

    void onRemoteIceCandidate(IceCandidate candidate);

    void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

    void onChannelClose();

    void onChannelError(String description);
  }
}
