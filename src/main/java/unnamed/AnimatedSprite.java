package unnamed;

import javax.microedition.lcdui.Image;

// An image cut into the frames of a FrameSet (null for a single frame).
public final class AnimatedSprite {
   public final Image image;
   public final FrameSet frames;

   /**
    * Stores both references as given, so later changes to the FrameSet show here.
    */
   public AnimatedSprite(Image image, FrameSet frames) {
      this.image = image;
      this.frames = frames;
   }
}
