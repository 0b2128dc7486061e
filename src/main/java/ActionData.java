/**
 * Plain holder for a frame list, delays and a delay mode.
 */
final class ActionData {

    short[] frames;
    int[] delays;
    int delayMode;
}
