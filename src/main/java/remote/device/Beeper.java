/*
 * Keeps a lazily created singleton list of up to 64 generated tones, and plays at most one of them
 * at a time through a single BeeperPlayer. addSound returns the list index, and playTone uses that
 * index as the tone id. playTone reads the volume from AppSettings when it starts a tone, and
 * applyVolume pushes a later volume change to the running player. stopTone releases the player and
 * clears the current id.
 */
package remote.device;

import android.util.Log;

import java.util.ArrayList;

public class Beeper {
    private static Beeper instance = null;
    private final ArrayList<ToneBuffer> sounds;
    private final AppSettings settings;
    /**
     * A value of -1 means no tone is playing, so any valid id passed to playTone starts a player.
     */
    private int currentToneId = -1;
    private BeeperPlayer player = null;

    private Beeper(){
        settings = AppSettings.getInstance();
        sounds = new ArrayList<ToneBuffer>();
        instance = this;
    }

    public static Beeper getInstance() {
        if(instance == null) {
            instance = new Beeper();
        }
        return instance;
    }

    public void playTone(int toneId) {
        // Tone ids are indices into sounds.
        if(toneId < sounds.size() && toneId >= 0) {
            // tone already playing, no need to play it again
            if(currentToneId == toneId) {
                // Callers that request the same tone on every frame do not restart it.
                return;
            }
            // check if we have a player already
            if(player != null) {
                stopTone();
            }
            // volume mute, dont play anything
            if(settings.audioVolume == 0) {
                // The old player has already been stopped at this point, so a volume of 0 silences
                // any tone that was playing.
                return;
            }
            try {
                player = new BeeperPlayer(sounds.get(toneId));
                player.setVolumeLevel(settings.audioVolume);
                player.play();
                // The id is set only after play() returns, so a failed start leaves it at -1 and
                // the next call tries again.
                currentToneId = toneId;
            } catch (Exception e) {
                Log.e("Beeper", e.toString());
            }
        } else {
            Log.e("Beeper", "Invalid ToneID");
        }
    }

    public int addSound(double frequency, int volume, int requestedDuration) {
        if(sounds.size() >= 64) {
            Log.e("Beeper", "Too much sounds!");
            // Ids above 63 are never issued. The -1 returned here is rejected by playTone as an
            // invalid id.
            return -1;
        }
        ToneBuffer sound = new ToneBuffer(frequency, volume, requestedDuration);
        if (!sounds.add(sound)) {
            Log.e("Beeper", "Adding Sound failed");
        }
        // Sounds are never removed, so every returned index stays valid for the lifetime of the
        // singleton.
        return (sounds.size() - 1);
    }

    public void stopTone(){
        if(player != null) {
            player.stop();
            player = null;
        }
        currentToneId = -1;
    }

    public void applyVolume() {
        if(player != null) {
            player.setVolumeLevel(settings.audioVolume);
        }
    }

}
