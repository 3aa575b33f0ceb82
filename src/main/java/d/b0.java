/*
 * Closing hands the object returned by z to c_2.d.
 */
package d;

import java.io.Closeable;

import d.e0.c_2;
import e.h;

public abstract class b0 implements Closeable {
  public abstract h z();

  public abstract long q();

  @Override public void close() {
    c_2.d(z());
  }
}
