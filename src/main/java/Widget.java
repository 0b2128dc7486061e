/**
 * Base for positioned elements with visible and enabled flags; hide always clears visible,
 * ignoring its argument.
 */
public abstract class Widget {
    protected int x;
    protected int y;
    protected boolean visible = true;
    protected boolean enabled = true;

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void hide(boolean flag) {
        this.visible = false;
    }
}
