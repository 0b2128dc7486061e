/**
 * One frame of a sprite: the patches drawn in order.
 */
final class FrameData
{
    SpriteDraw[] patches;
}
