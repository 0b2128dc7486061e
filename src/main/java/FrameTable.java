/**
 * The transform composition that a sprite's frame steps through.
 */
interface FrameTable {
    byte[][] table = TransformTable.combined;
}
