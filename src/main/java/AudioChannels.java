import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound class: three channels (0 music, 1 and 2 effects), each playing one of the loaded
 * sounds on a player of its own. The channel bookkeeping (sound, priority, playing) holds whether
 * or not a player could be made, so a machine with no sound device plays silently.
 */
final class AudioChannels implements PlayerListener {
    private static final int CHANNELS = 3;
    /** Indexed by the type given to load, as the mimeTypes table of GameCanvas. */
    private static final String[] MIME_TYPES = { "audio/x-wav", "audio/midi", "audio/mpeg" };
    /** Receives the end-of-media events of every player. */
    private static final AudioChannels LISTENER = new AudioChannels();

    private static byte[][] soundData;
    private static int[] soundTypes;
    private static int masterVolume = 100;

    private static final Player[] players = new Player[CHANNELS];
    private static final int[] currentSound = { -1, -1, -1 };
    private static final int[] currentPriority = new int[CHANNELS];
    private static final boolean[] playing = new boolean[CHANNELS];
    /** The player that reported its end on each channel; written by the players' threads. */
    private static final Player[] finished = new Player[CHANNELS];

    private AudioChannels() {
    }

    static synchronized void init(int slots) {
        soundData = new byte[slots][];
        soundTypes = new int[slots];
    }

    static synchronized void setVolume(int volume) {
        masterVolume = volume;
    }

    /** Keeps the data of sound id; type indexes MIME_TYPES. */
    static synchronized void load(byte[] data, int type, int id) {
        soundData[id] = data;
        soundTypes[id] = type;
    }

    /**
     * Plays sound on channel, loops times (-1 or 0: forever), at volume percent of the master
     * volume. A sound of lower priority than the one still playing on the channel is not played;
     * an equal or higher one replaces it.
     */
    static synchronized void play(int channel, int sound, int loops, int volume, int priority) {
        // Priority is only compared while the channel still plays. A channel that has finished
        // takes any sound.
        if (isPlaying(channel) && priority < currentPriority[channel]) {
            return;
        }
        // The bookkeeping is set before a player exists, so a sound with no data, or a failing
        // player, still holds the channel as playing. Since update closes only real players, it
        // stays that way until stop, reset or a play of equal or higher priority.
        closePlayer(channel);
        currentSound[channel] = sound;
        currentPriority[channel] = priority;
        playing[channel] = true;
        byte[] data = soundData[sound];
        if (data == null) {
            return;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data),
                    MIME_TYPES[soundTypes[sound]]);
            players[channel] = player;
            player.addPlayerListener(LISTENER);
            // realize and prefetch come before setLoopCount and the volume, which the player
            // accepts only once realized; start comes last.
            player.realize();
            player.prefetch();
            // 1 is the default; MicroEmulator's wav player starts playing on setLoopCount.
            if (loops != 1) {
                player.setLoopCount(loops > 0 ? loops : -1);
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // For example, a volume of 80 at a master volume of 50 sets level 40.
                control.setLevel(volume * masterVolume / 100);
            }
            player.start();
        } catch (Throwable t) {
            // The channel still counts as playing, only without a player.
            closePlayer(channel);
            // closePlayer cleared playing, so it is set again to keep the channel held.
            playing[channel] = true;
        }
    }

    /** True from play until the sound ends or the channel is stopped (stop) or reset. */
    static synchronized boolean isPlaying(int channel) {
        if (!playing[channel]) {
            return false;
        }
        // The player threads write finished under its own lock, not the class lock, so a listener
        // event never waits on a running play.
        synchronized (finished) {
            // The comparison is by identity, so an end reported by an earlier player on this
            // channel does not end the current sound.
            return players[channel] == null || finished[channel] != players[channel];
        }
    }

    /** The sound last played on channel, also after it ended; -1 before any and after reset. */
    static synchronized int getCurrentSound(int channel) {
        return currentSound[channel];
    }

    /** Closes the players whose sound has ended. */
    static synchronized void update() {
        for (int i = 0; i < CHANNELS; i++) {
            if (players[i] != null && !isPlaying(i)) {
                closePlayer(i);
            }
        }
    }

    static synchronized void stop(int channel) {
        closePlayer(channel);
    }

    static synchronized void stop() {
        for (int i = 0; i < CHANNELS; i++) {
            closePlayer(i);
        }
    }

    /** Stops every channel and forgets its sound and priority (level start). */
    static synchronized void reset() {
        for (int i = 0; i < CHANNELS; i++) {
            closePlayer(i);
            currentSound[i] = -1;
            currentPriority[i] = 0;
        }
    }

    /**
     * Volume of one MIDI channel (0..15) of the music on channel. This needs
     * javax.microedition.media.control.MIDIControl, which MicroEmulator 2.0.4 lacks, so it does
     * nothing here.
     */
    static void setMidiVolume(int channel, int midiChannel, int volume) {
    }

    public void playerUpdate(Player player, String event, Object data) {
        // CLOSED is among the events, so a player closed by the device also ends its channel.
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)
                || PlayerListener.CLOSED.equals(event)) {
            synchronized (finished) {
                for (int i = 0; i < CHANNELS; i++) {
                    if (players[i] == player) {
                        finished[i] = player;
                    }
                }
            }
        }
    }

    private static void closePlayer(int channel) {
        // The slot is emptied before stop and close, so the events these calls raise match no
        // channel.
        playing[channel] = false;
        Player player = players[channel];
        players[channel] = null;
        if (player != null) {
            // Failures are ignored separately, so close still runs when stop throws.
            try {
                player.stop();
            } catch (Throwable t) {
            }
            try {
                player.close();
            } catch (Throwable t) {
            }
        }
    }
}
