/*
 * Serves reads from an in-memory byte array: each read copies bytes between position and limit
 * into the caller's array and advances position, so available() falls toward zero. Writes are
 * refused with an exception.
 */
package app.push;

public final class ByteArrayInput extends PushStream {
   public byte[] buffer;
   public int limit;
   public int position;

   @Override
   public final int read(byte[] target, int offset, int length) {
      // The count is clamped to what remains; for example limit 10, position 7 and length 5 give a
      // count of 3.
      int remaining = this.available();
      int count;
      if(length > remaining) {
         count = remaining;
      } else {
         count = length;
      }

      if(count > 0) {
         System.arraycopy(this.buffer, this.position, target, offset, count);
         this.skip(count);
      }

      return count;
   }

   @Override
   public final void skip(int count) {
      this.position += count;
   }

   @Override
   public final void write(byte[] data, int offset, int length) {
      throw new UnsupportedOperationException("No writing allowed!");
   }

   @Override
   public final byte[] getBuffer() {
      return this.buffer;
   }

   @Override
   public final int getPosition() {
      return this.position;
   }

   @Override
   public final int available() {
      return this.limit - this.position;
   }
}
