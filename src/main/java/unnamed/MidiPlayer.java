package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All tracks are held in memory so each play builds a player from a byte array.
 */
public final class MidiPlayer {

	public final String[] resourcePaths;
	public final byte[][] midiData;
	public Player player = null;
	public ByteArrayInputStream stream = null;
	
	public MidiPlayer() {
		resourcePaths = null;
		midiData = null;
	}
	
	public MidiPlayer(String[] paths, int[] sizes) throws Exception {
		resourcePaths = paths;
		midiData = new byte[resourcePaths.length][];
		for(byte i = 0; i < midiData.length; i++) {
			midiData[i] = readResource(resourcePaths[i], sizes[i]);	
		}
	}

	public final void playTrack(int trackIndex) {
		if (trackIndex < 0 || trackIndex >= midiData.length) {
			return;
		}
		try {
			// A running track is stopped before the next starts; a failure to stop is ignored.
			// The previous player is then closed, so its resources go with it.
			if ((null != player) && (player.getState() == Player.STARTED)) {
				try {
					player.stop();
				} catch (Exception e1) {
					;
				}
			}
			if (null != player) {
				player.close();
				player = null;
			}
			stream = new ByteArrayInputStream(midiData[trackIndex]);
			player = Manager.createPlayer(stream, "audio/midi");
			player.start();
			stream = null;
		} catch (Exception e) {
			// Any failure here simply leaves the track silent.
			return;
		}
	}
    public final void stopPlayback() {
        // The player is released whether it still plays or has finished.
        if (null != player) {
            player.deallocate();
            player.close();
            player = null;
        }
    }
    
    private byte[] readResource(String resourceName, int size) throws Exception {
            // The buffer size comes from the caller's table, not from the resource.
            byte[] buffer = new byte[size];
            InputStream stream = getClass().getResourceAsStream(resourceName);
            try {
                // read may return fewer bytes than asked, so it is repeated up to the end.
                int n = 0, r;
                while (n < size && (r = stream.read(buffer, n, size - n)) > 0) {
                    n += r;
                }
                return buffer;
            } finally {
                stream.close();
            }
    }

}
