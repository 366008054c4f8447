/*
 * Abstract stub for IFullScreenContentCallback that maps incoming codes to d1_2 methods: 1 reads a
 * v2 for r0, and 2 to 5 call d, c, a and b. Unknown codes return false.
 */
package s0;

import android.os.Parcel;

import com.google.android.gms.internal.ads.wh;
import com.google.android.gms.internal.ads.xh;

public abstract class c1_2 extends wh
    implements d1_2 {
  public c1_2() {
    super("com.google.android.gms.ads.internal.client.IFullScreenContentCallback");
  }

  @Override
  protected final boolean l5(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      case 1:
        v2 error = (v2) xh.a(data, v2.CREATOR);
        xh.c(data);
        r0(error);
        break;
      case 2:
        d();
        break;
      case 3:
        c();
        break;
      case 4:
        a();
        break;
      case 5:
        b();
        break;
      default:
        return false;
    }
    reply.writeNoException();
    return true;
  }
}
