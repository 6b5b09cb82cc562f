// Stands in for the device's media player where Robolectric's shadow falls short: a looping player of its posts
// each playback event twice a loop (the restart and the event's handler both schedule the next one), so the events
// double every loop until the main looper does nothing else.
package device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Registered in robolectric.properties; Microphone gives it its media's lengths. */
@Implements(MediaPlayer.class)
public class Player extends ShadowMediaPlayer {
    /** As the device's player keeps one next event: a later post of the same event replaces the one still pending. */
    @Override
    public void postEventDelayed(MediaEvent event, long delay) {
        getHandler().removeMessages(1, event);
        super.postEventDelayed(event, delay);
    }
}
