package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/**
 * STAND-IN that takes the place of MicroEmulator's Manager (it shadows the emulator's class because
 * target/classes comes before the emulator jar on the class path). It creates the wav ("audio/x-wav")
 * and midi ("audio/midi") players the program plays sounds with, and for a "capture://" locator a
 * camera stand-in (CapturePlayer), as the emulator has no camera.
 */
public final class Manager {

    static {
        // A camera phone lists its snapshot encodings; CameraItem reads them.
        if (System.getProperty("video.snapshot.encodings") == null) {
            System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        }
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new CapturePlayer();
        }
        // Other locators give null here; MMAPI's Manager throws MediaException instead.
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }
}
