package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A 16.16 fixed-point vector: x runs along the court, y is height and z runs across it.
 */
public final class Vec3 {
   public int x;
   public int y;
   public int z;
   /**
    * Scratch output for normalizeVector, shared by all instances; normalize copies it out at once.
    */
   private static final int[] unit = new int[3];

   public Vec3() {
   }

   public Vec3(int x, int y, int z) {
      this.set(x, y, z);
   }

   public Vec3(Vec3 other) {
      this.set(other);
   }

   public final void set(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final void set(Vec3 other) {
      this.set(other.x, other.y, other.z);
   }

   public final void zero() {
      this.set(0, 0, 0);
   }

   public final void add(Vec3 other) {
      this.x += other.x;
      this.y += other.y;
      this.z += other.z;
   }

   public final void subtract(Vec3 other) {
      this.x -= other.x;
      this.y -= other.y;
      this.z -= other.z;
   }

   // Sets this vector to a - b.
   public final void setDifference(Vec3 a, Vec3 b) {
      this.set(a.x - b.x, a.y - b.y, a.z - b.z);
   }

   public final void sum(Vec3 a, Vec3 b) {
      this.set(a.x + b.x, a.y + b.y, a.z + b.z);
   }

   public final void scale(int factor) {
      // factor is 16.16: 0x10000 leaves the components unchanged, 0x8000 halves them.
      this.x = GameEngine.fixedMul(this.x, factor);
      this.y = GameEngine.fixedMul(this.y, factor);
      this.z = GameEngine.fixedMul(this.z, factor);
   }

   // Adds other * factor to this vector.
   public final void addScaled(Vec3 other, int factor) {
      this.x += GameEngine.fixedMul(other.x, factor);
      this.y += GameEngine.fixedMul(other.y, factor);
      this.z += GameEngine.fixedMul(other.z, factor);
   }

   public final void setScaled(Vec3 other, int factor) {
      this.set(other);
      this.scale(factor);
   }

   /**
    * Makes this a unit vector and returns the length it had; a zero vector stays zero and gives 0.
    */
   public final int normalize() {
      // For example (3.0, 4.0, 0) becomes (0.6, 0.8, 0), x being 39321, and returns 5 << 16.
      int length = GameEngine.normalizeVector(this.x, this.y, this.z, unit);
      this.set(unit[0], unit[1], unit[2]);
      return length;
   }

   public final int lengthSquared() {
      return (int)GameEngine.squaredLength3(this.x, this.y, this.z);
   }

   public final int magnitude() {
      return GameEngine.vectorLength(this.x, this.y, this.z);
   }

   /**
    * Axis 0 is x and 1 is y; any other value, negative included, reads z.
    */
   public final int component(int axis) {
      return axis == 0 ? this.x : (axis == 1 ? this.y : this.z);
   }

   public final void setComponent(int axis, int value) {
      // Any axis other than 0 or 1 writes z.
      if (axis == 0) {
         this.x = value;
      } else if (axis == 1) {
         this.y = value;
      } else {
         this.z = value;
      }
   }

   public final void readState(DataInputStream in) throws IOException {
      // Reads x, y, z in the order writeState writes them.
      this.set(in.readInt(), in.readInt(), in.readInt());
   }

   public final void writeState(DataOutputStream out) throws IOException {
      out.writeInt(this.x);
      out.writeInt(this.y);
      out.writeInt(this.z);
   }

   public static final int dot(Vec3 a, Vec3 b) {
      // Products are taken in long so 16.16 values multiply without overflow, and the shift brings
      // the sum back to 16.16: (1.0, 0, 0) with (2.0, 0, 0) gives 0x20000.
      return (int)((long)a.x * b.x + (long)a.y * b.y + (long)a.z * b.z >> 16);
   }

   // The 2-D cross product of the x/y slots: positive when b lies counter-clockwise of a.
   public static final int cross(Vec3 a, Vec3 b) {
      return (int)((long)a.x * b.y - (long)a.y * b.x >> 16);
   }
}
