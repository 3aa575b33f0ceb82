/*
 * Implements b0 by returning a length and a content object that are fixed at construction, through
 * q and z.
 */
package d;

import e.h;

public final class a0 extends b0 {
  public final long b;
  public final h c;

  public a0(long length, h content) {
    this.b = length;
    this.c = content;
  }

  @Override public long q() {
    return b;
  }

  @Override public h z() {
    return c;
  }
}
