/*
 * Stand-in for an outside promotion library (the "more games" screen, game state 19). It is not
 * the library: it lets the game's code run without it.
 */
final class ScreenAdapter {
    static void init(Object midlet, GameCanvas canvas, int width, int height) {
    }
}
