/*
 * Holds an a_2, a Proxy and a socket address. Equality and hashing use all three fields, while
 * toString shows only the socket address. The constructor rejects a null address or socket
 * address.
 */
package d;

import java.net.InetSocketAddress;
import java.net.Proxy;

import app.base.text.util.StringUtils;

public final class c0 {
  public final a_2 a;
  public final Proxy b;
  public final InetSocketAddress c_4;

  public c0(a_2 address, Proxy proxy, InetSocketAddress inetSocketAddress) {
    if (address == null) {
      throw new NullPointerException("address == null");
    }
    if (inetSocketAddress == null) {
      throw new NullPointerException("inetSocketAddress == null");
    }
    this.a = address;
    this.b = proxy;
    this.c_4 = inetSocketAddress;
  }

  public boolean a() {
    // Returns true only when the address's field i is set and the proxy is of HTTP type.
    return a.i != null && b.type() == Proxy.Type.HTTP;
  }

  @Override public boolean equals(Object obj) {
    return obj instanceof c0
        && ((c0) obj).a.equals(a)
        && ((c0) obj).b.equals(b)
        && ((c0) obj).c_4.equals(c_4);
  }

  @Override public int hashCode() {
    // Follows the 17/31 pattern: 527 is 17*31, giving ((hash(a) + 527) * 31 + hash(b)) * 31 +
    // hash(c_4).
    return ((a.hashCode() + 527) * 31 + b.hashCode()) * 31 + c_4.hashCode();
  }

  @Override public String toString() {
    return StringUtils.newBuilder("Route{").append(c_4).append("}").toString();
  }
}
