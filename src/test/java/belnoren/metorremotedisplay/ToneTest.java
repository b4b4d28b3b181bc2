/*
 * Checks the audio alerts by hooking Robolectric's AudioTrack shadow: every PCM write is recorded
 * together with its track, and sounding() counts the last write only while that track is playing.
 * Expected tones are built with ToneBuffer and compared byte for byte, so the tone that each
 * level, the grade alert, the volume choice and disconnecting select is proven by data, not by
 * state. The listener is added before and removed after each test, so no test sees another's
 * writes.
 */
package belnoren.metorremotedisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import remote.device.ToneBuffer;

public class ToneTest extends AppHost {
    /**
     * From the buffer check below, the arguments are frequency in Hz, amplitude in percent of full
     * scale and the sounding time in ms.
     */
    private static final byte[] ALARM = new ToneBuffer(4000, 58, 109).pcm, WARN = new ToneBuffer(4000, 39, 53).pcm;
    private static final byte[] OK = new ToneBuffer(4000, 100, 0).pcm, PULSE = new ToneBuffer(3000, 100, 300).pcm;
    /**
     * Volatile so that a write recorded on another thread is seen by the test thread.
     */
    private volatile AudioTrack track;
    private volatile byte[] tone;
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = this::written;

    private void written(AudioTrack track, byte[] data, AudioFormat format) {
        this.track = track;
        this.tone = data;
    }

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void quiet() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    // The tone that sounds now, null for none.
    private byte[] sounding() throws InterruptedException {
        frame();
        // A track that is stopped or paused counts as silence even though its last write is kept.
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? tone : null;
    }

    @Test
    public void levelsPlayTheirTones() throws Exception {
        startShowing();
        pair(1);
        measure(30020, 1, false);
        assertArrayEquals(WARN, sounding());
        measure(29980, 1, false);
        assertArrayEquals(ALARM, sounding());
        // 4 hundredths off zero lies inside the grade band, so no level tone plays.
        measure(30000 + 4, 1, false); // on grade only the grade alert sounds
        assertNull(sounding());
    }

    @Test
    public void gradeAlertPulsesWithoutAValueAndItsEndStopsTheTone() throws Exception {
        startShowing();
        pair(1);
        select(R.id.action_grade_alert);
        // With the grade alert on and no value, the pulse tone plays; switching the alert off
        // stops it.
        assertArrayEquals(PULSE, sounding());
        select(R.id.action_grade_alert);
        assertNull(sounding());
        select(R.id.action_grade_alert);
        measure(30004, 1, false);
        assertArrayEquals(OK, sounding());
    }

    @Test
    public void volumeIsFollowedAndDisconnectStopsTheTone() throws Exception {
        startShowing();
        pair(1);
        select(R.id.action_audio_volume);
        // The first volume button stores volume 0, so even a warning stays silent.
        open(AudioVolumeActivity.class).get().findViewById(R.id.radioButton1).performClick();
        measure(30020, 1, false);
        assertNull(sounding());

        select(R.id.action_audio_volume);
        open(AudioVolumeActivity.class).get().findViewById(R.id.radioButton4).performClick();
        measure(29980, 1, false);
        assertArrayEquals(ALARM, sounding());
        // The volume set on the track is read from its private field: the fourth button gives 1,
        // the second gives 1/3.
        assertEquals(1f, ReflectionHelpers.<Float>getField(track, "mLeftVolume"), 1e-6);
        select(R.id.action_audio_volume);
        open(AudioVolumeActivity.class).get().findViewById(R.id.radioButton2).performClick();
        assertEquals(1 / 3f, ReflectionHelpers.<Float>getField(track, "mLeftVolume"), 1e-6);

        // Confirming the disconnect stops any tone.
        select(R.id.action_pairing);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(sounding());
    }

    @Test
    public void toneBufferHoldsTheSineThenSilence() {
        byte[] pcm = new ToneBuffer(3000, 50, 20).pcm;
        // At 44100 samples a second, 20 ms is 882 samples; the buffer holds that many sine samples
        // followed by as many zeros, at 2 bytes each, 3528 bytes in all.
        int on = 44100 * 20 / 1000, crossings = 0, peak = 0;
        assertEquals(2 * 2 * on, pcm.length);
        for (int i = 0; i < pcm.length / 2; i++) {
            // Little-endian 16-bit sample: the low byte is masked to unsigned, the high byte keeps
            // its sign, and the cast to short restores the sign.
            int sample = (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
            if (i >= on) {
                assertEquals(0, sample);
            } else if (i > 0) {
                int before = (short) ((pcm[2 * i - 2] & 0xff) | pcm[2 * i - 1] << 8);
                crossings += (before < 0) != (sample < 0) ? 1 : 0;
            }
            peak = Math.max(peak, Math.abs(sample));
        }
        // 3000 Hz for 20 ms is 60 cycles, so 120 sign changes give or take one; 50 percent
        // amplitude peaks near 16383.
        assertEquals(2 * 3000 * 20 / 1000, crossings, 1);
        assertEquals(32767 / 2, peak, 20);
    }
}
