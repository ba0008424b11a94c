package fennoRex;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MIDI player a name, tracks first, then sounds; only one plays at a time.
 */
public class SoundManager {
	/** Whether the phone gives a player for the game's MIDI files. */
	public static final boolean enabled = canPlay();
	private Player[] players;
	private boolean[] loop;
	private Player current = null;

	public SoundManager(String[] trackNames, String[] soundNames, boolean[] loop, String folder) {
		this.loop = loop;
		players = new Player[trackNames.length + soundNames.length];
		for (int i = 0; i < players.length; i++) {
			String name = i < trackNames.length ? trackNames[i] : soundNames[i - trackNames.length];
			try {
				players[i] = Manager.createPlayer(getClass().getResourceAsStream(folder + name + ".mid"), "audio/midi");
				players[i].realize();
			} catch (Exception e) {
				players[i] = null;
			}
		}
	}

	private static boolean canPlay() {
		try {
			Manager.createPlayer(SoundManager.class.getResourceAsStream("/fennoRex/snd/shoot.mid"), "audio/midi").close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void play(byte id) {
		playLoop(id, 0);
	}

	// Stops what plays and starts id from startTime (microseconds); loop[id] says whether it
	// repeats. Nothing starts while sound is off.
	public void playLoop(byte id, int startTime) {
		try {
			if (current != null) current.stop();
			current = null;
			if (!PMIDlet.flags[0] || players[id] == null) return;
			current = players[id];
			current.setMediaTime(startTime);
			current.setLoopCount(loop[id] ? -1 : 1);
			current.start();
		} catch (Exception e) {
			// A player that can't play leaves the game silent.
			current = null;
		}
	}
}
