/*
 * Wraps one MIDI Player. playMusic picks a file by level and playResource replaces any old player
 * with one that is realized and prefetched. loopPlay then starts it looping only when it is
 * prefetched and volume is positive. applyVolume pushes the volume field to the player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    Player player = null;
    public int volume;
    private VolumeControl volumeControl = null;
    private GameCanvas canvas;

    public MusicPlayer(GameCanvas canvas) { this.canvas = canvas; }

    private void playResource(String path) {
        closePlayer();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            // Prefetching leaves the player PREFETCHED, the state loopPlay requires before it
            // starts.
            if (player != null && player.getState() != Player.CLOSED) {
                player.realize();
                player.prefetch();
            }
            applyVolume();
        } catch (Exception ignore) { }
    }

    public final void playMusic(GameInfo mapRenderer) {
        // Level -1 selects fm.mid; otherwise column 1 of the level's levelInfo row names the file.
        if (canvas.levelIndex == -1) {
            playResource("/Music/fm.mid");
        } else {
            playResource("/Music/" + mapRenderer.levelInfo[canvas.levelIndex][1] + ".mid");
        }
    }

    public final void applyVolume() {
        if (player != null) {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

    public final void loopPlay() {
        // A volume of 0 or less closes the player, so playMusic must run again before music can
        // resume.
        if (volume <= 0) {
            closePlayer();
            return;
        }
        try {
            if (player != null && player.getState() == Player.PREFETCHED) {
                // -1 repeats the track without end.
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stopPlayback() {
        try {
            if (player != null && player.getState() == Player.STARTED) player.stop();
        } catch (Exception ignore) { }
    }

    public final void closePlayer() {
        if (player != null) {
            player.close();
            player = null;
            System.gc();
        }
    }
}
