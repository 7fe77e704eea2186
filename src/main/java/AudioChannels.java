/**
 * The sound class: a few channels, each playing one of the loaded sounds.
 */
final class AudioChannels {
    static void stop() { }
    static void reset() { }
    static void load(byte[] a0, int a1, int a2) { }
    static void stopChannel(int a0) { }
    static boolean isPlaying(int a0) { return false; }
    static void init(int a0) { }
    static void setVolume(int a0) { }
    static void stop(int a0) { }
    static void release(int a0) { }
    static void pause(int a0) { }
    static int getCurrentSound(int a0) { return 0; }
    static void play(int a0, int a1, int a2, int a3, int a4) { }
    static void update() { }
    static void setChannel(int a0, int a1, int a2) { }
    static void close() { }

}
