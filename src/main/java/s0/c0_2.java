/*
 * Proxy for IAdLoadCallback over a wrapped IBinder. c sends code 1, and k0 writes the v2 with xh.e
 * and sends code 2; these match the codes d0_2.l5 dispatches.
 */
package s0;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.uh;
import com.google.android.gms.internal.ads.xh;

/** Proxy for executing remote {@link e0_2} methods. */
public final class c0_2 extends uh implements e0_2 {

  @Override
  public final void c() {

    Parcel obtainAndWriteInterfaceToken = K();
    C0(1, obtainAndWriteInterfaceToken);
  }

  @Override
  public final void k0(v2 error) {

    Parcel obtainAndWriteInterfaceToken = K();
    xh.e(obtainAndWriteInterfaceToken, error);
    C0(2, obtainAndWriteInterfaceToken);
  }

  c0_2(IBinder wrapped) {
    super(wrapped, "com.google.android.gms.ads.internal.client.IAdLoadCallback");
  }
}
