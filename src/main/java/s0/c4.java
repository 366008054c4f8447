/*
 * Shared zm0 instance whose b turns an IBinder into a p0_2. null gives null, a local interface
 * under the IAdManagerCreator descriptor is reused if it is a p0_2, and anything else is wrapped
 * in a new p0_2.
 */
package s0;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.ads.zm0;

public final class c4 implements zm0 {
  public static final c4 a = new c4();

  private c4() {}

  @Override
  public final Object b(Object iBinder) {
    p0_2 adManagerCreatorProxy;
    IBinder iBinder2 = (IBinder) iBinder;
    if (iBinder2 == null) {
      adManagerCreatorProxy = null;
    } else {
      IInterface queryLocalInterface = iBinder2.queryLocalInterface("com.google.android.gms.ads.internal.client.IAdManagerCreator");
      adManagerCreatorProxy = queryLocalInterface instanceof p0_2 ? (p0_2) queryLocalInterface : new p0_2(iBinder2);
    }
    return adManagerCreatorProxy;
  }
}
