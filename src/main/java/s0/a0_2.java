/*
 * Abstract binder stub registered under the IAdListener descriptor. l5 maps transaction codes 1 to
 * 8 to b0_2 callbacks: code 2 reads an int and code 8 reads a v2, and each then passes the parcel
 * to xh.c. Code 3 only gets a reply. Unknown codes return false; handled ones write a no-exception
 * reply.
 */
package s0;

import android.os.Parcel;

import com.google.android.gms.internal.ads.wh;
import com.google.android.gms.internal.ads.xh;

/** Binder stub that dispatches incoming IAdListener transactions. */
public abstract class a0_2 extends wh implements b0_2 {

  public a0_2() {
    super("com.google.android.gms.ads.internal.client.IAdListener");
  }

  @Override
  protected final boolean l5(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      case 1:
        f();
        break;
      case 2:
        int value = data.readInt();
        xh.c(data);
        B(value);
        break;
      case 3:
        // acknowledged without a callback
        break;
      case 4:
        h();
        break;
      case 5:
        i();
        break;
      case 6:
        c();
        break;
      case 7:
        g();
        break;
      case 8:
        v2 event = (v2) xh.a(data, v2.CREATOR);
        xh.c(data);
        v(event);
        break;
      default:
        return false;
    }
    reply.writeNoException();
    return true;
  }
}
