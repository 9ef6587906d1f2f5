/*
 * Loads six bundled MIDI tracks into one static MidiPlayer. Each trackSizes entry is the byte
 * count read for the trackPaths entry at the same index. playTrack and stopTrack forward only
 * while the MIDlet's soundSetting is 0, and a load failure is only printed.
 */
package unnamed;

import com.sonyericsson.erix.ErixMIDlet;

public final class SoundManager {

	public ErixMIDlet midlet = null;
	public String[] trackPaths = new String[]{"/GameStart.mid", "/GameWin.mid", "/GameLose.mid", "/LevelComplete.mid", "/LifeLose.mid", "/RegionSecured.mid"};
	public int[] trackSizes = new int[]{436, 728, 245, 221, 118, 172};
	public static MidiPlayer midiPlayer = null;
	
	public SoundManager(ErixMIDlet midletRef) {
		midlet = midletRef;
		try {
			midiPlayer = new MidiPlayer(trackPaths, trackSizes);
		} catch(Exception e) {
			e.printStackTrace();
		}
	} 
	
	public final void playTrack(int trackIndex) {
		// Sound plays only when soundSetting is 0.
		if(midlet.soundSetting != 0) {
			return;
		}
		midiPlayer.playTrack(trackIndex);
	}
	
	public final void stopTrack() {
		if(midlet.soundSetting != 0) {
			return;
		}
		midiPlayer.stopPlayback();
	}
}
