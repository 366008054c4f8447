/*
 * Proxy that sends IFullScreenContentCallback calls over a wrapped IBinder. Each method takes a
 * parcel from K() and sends it with C0 and a fixed code: r0 writes the v2 with xh.e and sends code
 * 1, d sends 2, c 3, a 4 and b 5. These are the codes c1_2.l5 dispatches, so both must change
 * together.
 */
package s0;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.uh;
import com.google.android.gms.internal.ads.xh;

/** Proxy for executing {@link d1_2} methods remotely. */
public final class b1_2 extends uh implements d1_2 {
  @Override
  public final void a() {
    Parcel obtainAndWriteInterfaceToken = K();
    C0(4, obtainAndWriteInterfaceToken);
  }

  @Override
  public final void b() {
    Parcel obtainAndWriteInterfaceToken = K();
    C0(5, obtainAndWriteInterfaceToken);
  }

  @Override
  public final void c() {
    Parcel obtainAndWriteInterfaceToken = K();
    C0(3, obtainAndWriteInterfaceToken);
  }

  @Override
  public final void d() {
    Parcel obtainAndWriteInterfaceToken = K();
    C0(2, obtainAndWriteInterfaceToken);
  }

  @Override
  public final void r0(v2 error) {
    Parcel obtainAndWriteInterfaceToken = K();
    xh.e(obtainAndWriteInterfaceToken, error);
    C0(1, obtainAndWriteInterfaceToken);
  }

  b1_2(IBinder wrapped) {
    super(wrapped, "com.google.android.gms.ads.internal.client.IFullScreenContentCallback");
  }
}
