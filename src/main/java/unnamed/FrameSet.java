package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The frames of a sprite image: a count, then x, y, width and height of each frame.
 */
public final class FrameSet {
   public final short[] frames;

   public FrameSet(DataInputStream in) throws IOException {
      // Four shorts per frame. readShort is signed, so a negative count gives a negative size and
      // the array allocation throws.
      this.frames = new short[in.readShort() * 4];
      for (int i = 0; i < this.frames.length; i++) {
         this.frames[i] = in.readShort();
      }
   }
}
