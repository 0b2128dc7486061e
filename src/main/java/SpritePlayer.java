/*
 * Plays one sprite action over time as a widget. actionIndex picks an action of the SpriteData and
 * actionFrame the position in it. tick moves the position on once the current frame's delay has
 * passed, and counts loops until it calls stop. paint draws the current frame at the widget
 * position. The frame field holds a Sprite transform value, which resetFrame and advanceFrame
 * change through TransformTable.
 */
import javax.microedition.lcdui.game.Sprite;

public final class SpritePlayer extends Widget
{
    private SpriteData data;
    int frame;
    private int actionIndex;
    private int actionFrame;
    private int lastTime;
    private int loopCount;
    private boolean playing;
    private boolean reverse;
    private int mode;
    private int endFrame;
    private int pingPongDelta;
    
    public SpritePlayer(final SpriteData data) {
        if (data == null) {
            throw new NullPointerException("SpriteXData is null!");
        }
        // 1 means a single pass through the action.
        this.loopCount = 1;
        this.visible = true;
        this.data = data;
    }
    
    public final void setAction(final int actionIndex) {
        if (actionIndex >= 0 && actionIndex < this.data.actions.length) {
            this.actionFrame = 0;
            this.actionIndex = actionIndex;
            return;
        }
        // An index outside the actions array throws instead of being clamped.
        throw new IndexOutOfBoundsException("actionIndex:" + actionIndex + "越界！");
    }
    
    public final int getFrameCount() {
        return this.data.actions[this.actionIndex].frames.length;
    }
    
    public final int getActionFrame() {
        return this.actionFrame;
    }
    
    private void setActionFrame(final int actionFrame) {
        // Out-of-range values are ignored without error.
        if (actionFrame >= 0 && actionFrame < this.data.actions[this.actionIndex].frames.length) {
            this.actionFrame = actionFrame;
            return;
        }
    }
    

    
    public final void paint(final RenderTarget graphics) {
        if (!this.visible) {
            return;
        }
        this.data.draw(this, graphics, this.x, this.y, this.actionIndex, this.actionFrame);
    }
    
    public final void resetFrame(final int n) {
            // Ignores n; 0 is Sprite.TRANS_NONE, the untransformed state.
            this.frame = 0;
    }
    
    public final void advanceFrame() {
            // The current transform composed with a mirror.
            this.frame = TransformTable.combined[this.frame][Sprite.TRANS_MIRROR];
    }
    
    public final void setLoop(final int loopCount) {
        // Ignored while playing, so the count in use stays fixed until stop.
        if (this.playing) {
            return;
        }
        this.loopCount = loopCount;
    }

    public final void play() {
        if (this.reverse) {
            if (this.playing) {
                final int currentTime = currentTime();
                if (this.reverse) {
                    this.pingPongDelta = currentTime - this.lastTime;
                }
                else {
                    this.lastTime = currentTime + this.pingPongDelta;
                }
                this.reverse = !this.reverse;
            }
        }
        else {
            // Nothing starts when the loop count is 0 or the action has no frames.
            if (this.loopCount == 0 || this.getFrameCount() <= 0) {
                return;
            }
            if (!this.playing) {
                this.setActionFrame(0);
                this.endFrame = 0;
                // Mode 5 sets bit 0x1, so tick advances frames, and bit 0x4, so stopping leaves
                // the last frame showing.
                this.mode = 5;
                // A restart is measured from now, so the first frame shows for its full delay.
                this.lastTime = currentTime();
                this.playing = true;
            }
        }
    }
    
    public final void stop() {
        this.playing = false;
        this.reverse = false;
        // stop restores the single-pass default, so a loop count must be set again before each
        // play that needs it.
        this.loopCount = 1;
    }
    
    private static final int currentTime() {
        // Keeps only the low 31 bits, so the time is a non-negative int.
        return (int)(System.currentTimeMillis() & 0x7FFFFFFFL);
    }
    
    public final void tick() {
        final int currentTime = currentTime();
        // Nothing advances while disabled, stopped, or with reverse set.
        if (!this.enabled || !this.playing || this.reverse) {
            return;
        }
        // With delay mode 1 the current frame's delay is waited out; any other mode has no delay,
        // so the frame moves on every tick.
        if (currentTime - this.lastTime >= ((this.data.actions[this.actionIndex].delayMode == 1) ? this.data.actions[this.actionIndex].delays[this.actionFrame] : 0)) {
            if ((this.mode & 0x1) != 0x0) {
                this.actionFrame = (this.actionFrame + 1) % this.getFrameCount();
            }
            // Reaching endFrame marks one full pass: with 3 frames and endFrame 0, play steps 0,
            // 1, 2 and back to 0, and loopCount 1 then drops to 0 and stops.
            if (this.actionFrame == this.endFrame) {
                // A negative count is never decremented, so setLoop(-1) repeats until stop is
                // called.
                if (this.loopCount > 0) {
                    --this.loopCount;
                }
                if (this.loopCount == 0) {
                    this.stop();
                }
            }
            this.lastTime = currentTime;
        }
        // After stopping, the mode bits choose where the action rests; mode 5 from play moves the
        // frame 0 reached above to the last frame, 2 in that example.
        if (!this.playing) {
            if ((this.mode & 0x8) != 0x0) {
                this.setActionFrame(this.endFrame);
            }
            else if ((this.mode & 0x4) != 0x0) {
                this.setActionFrame(this.getFrameCount() - 1);
            }
            if ((this.mode & 0x10) != 0x0) {
                this.hide(false);
            }
        }
    }
}
