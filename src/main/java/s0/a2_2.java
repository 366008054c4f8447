package s0;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.ads.wh;
import com.google.android.gms.internal.ads.xh;

/**
 * Binder stub for {@link b2_2}.
 */
public abstract class a2_2 extends wh
    implements b2_2 {
  /**
   * Converts a binder into a {@link b2_2}, wrapping remote binders in a proxy. Returns null if
   * the binder is null.
   */
  public static b2_2 m5(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface iface =
            binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IOnPaidEventListener");
    // An in-process binder implementing b2_2 is returned as is; only a remote binder is wrapped in
    // a z1_2 proxy.
    if (iface instanceof b2_2) {
      return (b2_2) iface;
    } else {
      return new z1_2(binder);
    }
  }

  public a2_2() {
    super("com.google.android.gms.ads.internal.client.IOnPaidEventListener");
  }

  /**
   * Only code 1 is handled: it reads an l4 and passes it to L0. Any other code returns false with
   * no reply written.
   */
  @Override
  protected final boolean l5(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      case 1:
          l4 paidEvent = (l4) xh.a(data, l4.CREATOR);
        xh.c(data);
        L0(paidEvent);
        reply.writeNoException();
        return true;
      default:
        return false;
    }
  }
}
