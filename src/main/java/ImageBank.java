/*
 * Holds up to 150 MIDP images in numbered slots, loaded either from a fixed path table or from a
 * given path. drawAnchored and drawRegionAligned turn an anchor into a top-left point themselves
 * and then draw with anchor 0. drawFrame chooses between a plain draw and a transformed full-image
 * region. Slots are shared static state, so a slot must be loaded before any size query or draw
 * uses it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {
   private static Image[] images = new Image[150];
   /**
    * Indexed by imageIndex in loadImage; several paths appear more than once.
    */
   private static String[] imagePaths = new String[]{"/bom.png", "/logo.png", "/anykey.png", "/menu1.png", "/menu2.png", "/music.png", "/music.png", "/hand.png", "/heat.png", "/select.png", "/star.png", "/box.png", "/num1.png", "/heat.png", "/key.png", "/uad.png", "/num2.png", "/manbom.png", "/hand.png", "/dialog.png", "/fire.png", "/load.png", "/gate.png", "/victory.png", "/floor4.png", "/rmenu.png", "/rmenu1.png", "/rmenu2.png", "/rmenu3.png", "/e32.png", "/fail.png", "/win.png", "/continue.png", "/mask.png", "/num3.png", "/vic.png", "/bom1.png", "/bom2.png"};
   /**
    * Rows are RGB triples.
    */
   private static int[][] palette = new int[][]{{0, 0, 0}, {255, 255, 255}};

   public static final int getImageWidth(int index) {
      return images[index].getWidth();
   }

   public static final int getImageHeight(int index) {
      return images[index].getHeight();
   }

   /**
    * The point is converted to top-left and drawn with anchor 0. For example, width 40 drawn RIGHT
    * at x 100 lands at 60.
    */
   public static final void drawAnchored(Graphics g, int index, int x, int y, int anchor) {
      if (anchor == 0) {
         g.drawImage(images[index], x, y, anchor);
      } else {
         int width = getImageWidth(index);
         int drawX = x;
         // RIGHT is checked before HCENTER, and VCENTER before BOTTOM; LEFT and TOP leave the
         // point unchanged.
         if ((anchor & Graphics.RIGHT) != 0) {
            drawX = x - width;
         } else if ((anchor & Graphics.HCENTER) != 0) {
            drawX = x - width / 2;
         }

         x = drawX;
         int height = getImageHeight(index);
         int drawY = y;
         if ((anchor & Graphics.VCENTER) != 0) {
            drawY = y - height / 2;
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            drawY = y - height;
         }

         y = drawY;
         g.drawImage(images[index], x, y, 0);
      }
   }

   // Transforms 0-3 keep the region's width and height; the others swap them.
   public static final boolean[] keepsSize = new boolean[]{true, true, true, true, false, false, false, false};

   /**
    * Transform 0 draws the whole image with the anchor passed through, a positive transform draws
    * the whole image as a transformed region, and a negative one draws nothing.
    */
   public static final void drawFrame(Graphics g, int index, int x, int y, int transform, int anchor) {
      if (transform == 0) {
         g.drawImage(images[index], x, y, anchor);
      }

      if (transform > 0) {
         drawRegionAligned(g, index, 0, 0, images[index].getWidth(), images[index].getHeight(), transform, x, y, anchor);
      }

   }

   /**
    * Works like drawAnchored, but for a region that may be rotated: when the transform swaps the
    * axes, the drawn width is the region's height and the reverse. For example, a region 30 wide
    * and 10 tall with transform 5 drawn RIGHT at x 100 lands at 90.
    */
   public static final void drawRegionAligned(Graphics g, int index, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      if (anchor == 0) {
         g.drawRegion(images[index], srcX, srcY, width, height, transform, x, y, anchor);
      } else {
         int drawX = x;
         if ((anchor & Graphics.RIGHT) != 0) {
            if (keepsSize[transform]) {
               drawX = x - width;
            } else {
               drawX = x - height;
            }
         } else if ((anchor & Graphics.HCENTER) != 0) {
            if (keepsSize[transform]) {
               drawX = x - width / 2;
            } else {
               drawX = x - height / 2;
            }
         }

         x = drawX;
         int drawY = y;
         if ((anchor & Graphics.VCENTER) != 0) {
            if (keepsSize[transform]) {
               drawY = y - height / 2;
            } else {
               drawY = y - width / 2;
            }
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            if (keepsSize[transform]) {
               drawY = y - height;
            } else {
               drawY = y - width;
            }
         }

         y = drawY;
         g.drawRegion(images[index], srcX, srcY, width, height, transform, x, y, 0);
      }

   }

   /**
    * The old image is dropped first, so if loading fails, including for an out-of-range
    * imageIndex, the slot is left empty and only a message is printed.
    */
   public static final void loadImage(int placeIndex, int imageIndex) {
      try {
         if (images[placeIndex] != null) {
            images[placeIndex] = null;
         }

         images[placeIndex] = Image.createImage(imagePaths[imageIndex]);
      } catch (Exception e) {
         System.out.println("placeIndex= " + placeIndex + " imgIndex=" + imageIndex);
      }

   }

   /**
    * Same as loadImage, but with an explicit resource path.
    */
   public static final void loadImageFile(int placeIndex, String path) {
      try {
         if (images[placeIndex] != null) {
            images[placeIndex] = null;
         }

         images[placeIndex] = Image.createImage(path);
      } catch (Exception e) {
         System.out.println("placeIndex= " + placeIndex + " file=" + path);
      }

   }

   public static final void unloadImage(int index) {
      images[index] = null;
   }

   /**
    * Fills the current clip rectangle with the colour in palette row 0.
    */
   public static final void fillScreen(Graphics g, int colorIndex) {
      g.setColor(palette[0][0], palette[0][1], palette[0][2]);
      g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
   }

   public static final void clearScreen(Graphics g, int index, int x, int y) {
      GameCanvas.graphics.setColor(0, 0, 0);
      g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
   }
}
