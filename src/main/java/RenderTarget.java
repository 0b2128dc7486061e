import javax.microedition.lcdui.Graphics;

/**
 * Draws sprite regions. It is made outside paint, so it draws through GameCanvas.graphics, the
 * Graphics of the paint in progress.
 */
public final class RenderTarget {

    public RenderTarget(Graphics graphics, int width, int height) {
    }

    public final void drawRegion(LoadedImage image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        GameCanvas.graphics.drawRegion(image.getImage(), srcX, srcY, width, height, transform, x, y, anchor);
    }
}
