/*
 * Loads one player's ratings as 27 consecutive big-endian 32-bit ints, one per field, with no
 * header, count or version. The stream layout is fixed by the order of the reads in the
 * constructor, so the writer and this reader must list the fields identically.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One player's ratings. Skills run from 1 to 99 around 50; the rest are 16.16 values.
 */
public final class TrackParams {
   /**
    * Fields are public and mutable, and nothing here clamps them to the documented ranges, so a
    * value read from the stream is kept as it is.
    */
   public int awareness;
   public int blockSkill;
   public int boost;
   public int composure;
   public int farAccuracy;
   public int finishing;
   public int followSkill;
   public int handleSkill;
   public int holdSkill;
   public int interceptChance;
   public int marking;
   public int midAccuracy;
   public int nearAccuracy;
   public int overtakeSkill;
   public int passSkill;
   public int rating;
   public int reflexes;
   public int speedCap;
   public int stealSkill;
   public int tackling;
   public int topSpeed;
   public int cruiseSpeed;
   public int power;
   public int jumpPower;
   public int reach;
   public int boostRange;
   // Squared.
   public int catchRange;

   // Reads the ratings in the order the fields stand above.
   public TrackParams(DataInputStream in) throws IOException {
      // Moving or inserting a read shifts every later field by four bytes; a stream that ends
      // early throws EOFException, so no half-filled object is returned.
      this.awareness = in.readInt();
      this.blockSkill = in.readInt();
      this.boost = in.readInt();
      this.composure = in.readInt();
      this.farAccuracy = in.readInt();
      this.finishing = in.readInt();
      this.followSkill = in.readInt();
      this.handleSkill = in.readInt();
      this.holdSkill = in.readInt();
      this.interceptChance = in.readInt();
      this.marking = in.readInt();
      this.midAccuracy = in.readInt();
      this.nearAccuracy = in.readInt();
      this.overtakeSkill = in.readInt();
      this.passSkill = in.readInt();
      this.rating = in.readInt();
      this.reflexes = in.readInt();
      this.speedCap = in.readInt();
      this.stealSkill = in.readInt();
      this.tackling = in.readInt();
      this.topSpeed = in.readInt();
      this.cruiseSpeed = in.readInt();
      this.power = in.readInt();
      this.jumpPower = in.readInt();
      this.reach = in.readInt();
      this.boostRange = in.readInt();
      this.catchRange = in.readInt();
   }
}
