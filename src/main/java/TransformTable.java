/**
 * The eight MIDP transforms composed with each other: combined[a][b] is the transform that draws
 * like b followed by a. Column 2 composes with TRANS_MIRROR.
 */
final class TransformTable {
    static final byte[][] combined = {
            { 0, 1, 2, 3, 4, 5, 6, 7 },
            { 1, 0, 3, 2, 6, 7, 4, 5 },
            { 2, 3, 0, 1, 5, 4, 7, 6 },
            { 3, 2, 1, 0, 7, 6, 5, 4 },
            { 4, 5, 6, 7, 0, 1, 2, 3 },
            { 5, 4, 7, 6, 2, 3, 0, 1 },
            { 6, 7, 4, 5, 1, 0, 3, 2 },
            { 7, 6, 5, 4, 3, 2, 1, 0 } };
}
