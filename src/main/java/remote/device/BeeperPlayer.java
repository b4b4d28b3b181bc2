/*
 * Wraps one static AudioTrack that holds a ToneBuffer's samples and repeats them endlessly once
 * played. stop also releases the track, so the player cannot be started again after stop.
 */
package remote.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays one ToneBuffer in a loop through a static AudioTrack.
 */
public class BeeperPlayer {
    private final AudioTrack track;

    public BeeperPlayer(ToneBuffer tone) {
        track = new AudioTrack(AudioManager.STREAM_MUSIC, ToneBuffer.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, tone.pcm.length, AudioTrack.MODE_STATIC);
        track.write(tone.pcm, 0, tone.pcm.length);
        // Loop points count frames, not bytes: two bytes per 16-bit mono frame, so the end is half
        // the buffer length; -1 repeats forever.
        track.setLoopPoints(0, tone.pcm.length / 2, -1);
    }

    // AppSettings.audioVolume: 0 silent .. 3 full.
    public void setVolumeLevel(int level) {
        // Linear gain, for example level 2 gives about 0.67.
        track.setVolume(level / 3f);
    }

    public void play() {
        track.play();
    }

    public void stop() {
        track.stop();
        track.release();
    }
}
