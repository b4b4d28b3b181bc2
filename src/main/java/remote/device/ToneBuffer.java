package remote.device;

/**
 * One loop of 16-bit mono PCM (little endian): a sine that sounds for the requested duration and
 * is then silent as long; a duration of 0 is a steady tone.
 */
public class ToneBuffer {
    public static final int SAMPLE_RATE = 44100;
    private static final int STEADY_MS = 100;

    public final byte[] pcm;

    public ToneBuffer(double frequency, int volume, int requestedDuration) {
        // For example, 50 ms gives 2205 samples on, 4410 in all and 8820 bytes. A duration of 0
        // gives 4410 samples, all tone.
        int on = SAMPLE_RATE * (requestedDuration == 0 ? STEADY_MS : requestedDuration) / 1000;
        int total = requestedDuration == 0 ? on : 2 * on;
        // volume is a percentage of full scale, 0..100.
        double amplitude = 32767.0 * volume / 100;
        pcm = new byte[2 * total];
        for (int i = 0; i < on; i++) {
            short sample = (short) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
            // Low byte first. The silent half stays at the array's initial zeros.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
    }
}
