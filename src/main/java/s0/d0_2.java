/*
 * Abstract stub for IAdLoadCallback. Code 1 calls c, code 2 reads a v2 and calls k0, and other
 * codes return false.
 */
package s0;

import android.os.Parcel;

import com.google.android.gms.internal.ads.wh;
import com.google.android.gms.internal.ads.xh;

/** Stub for {@link e0_2}. */
public abstract class d0_2 extends wh
    implements e0_2 {

  public d0_2() {
    super("com.google.android.gms.ads.internal.client.IAdLoadCallback");
  }

  @Override
  protected final boolean l5(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      case 1:
        c();
        break;
      case 2:
        v2 error = (v2) xh.a(data, v2.CREATOR);
        xh.c(data);
        k0(error);
        break;
      default:
        return false;
    }
    reply.writeNoException();
    return true;
  }

}
