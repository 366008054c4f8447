/*
 * Ad-overlay creator tied to a p_2 and an Activity. b passes the activity, wrapped by r1.b_2.S2,
 * to z0_2.f0, and a passes the activity and "ad_overlay" to p_2.n and returns null. c checks the
 * xz.s8 flag through t_2.c(). When the flag is set it loads the named class through bn0.b;
 * otherwise it uses p_2.h(c).c(b).
 */
package s0;

import android.app.Activity;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.an0;
import com.google.android.gms.internal.ads.bn0;
import com.google.android.gms.internal.ads.if0;
import com.google.android.gms.internal.ads.ig0;
import com.google.android.gms.internal.ads.jf0;
import com.google.android.gms.internal.ads.lf0;
import com.google.android.gms.internal.ads.mf0;
import com.google.android.gms.internal.ads.oz;
import com.google.android.gms.internal.ads.xz;

/** Creates the ad overlay for an activity. */
final class b_2 extends q_2 {

  final p_2 c;
  final Activity b;

  b_2(p_2 broker, Activity activity) {
    super();
    this.c = broker;
    this.b = activity;
  }

  @Override
  public final Object b(z0_2 info) {
    return info.f0(r1.b_2.S2(b));
  }

  @Override
  protected final Object a() {
    p_2.n(b, "ad_overlay");
    return null;
  }

  @Override
  public final Object c() {
    xz.c(b);
    jf0 zzn = null;
    oz remoteGlobal = xz.s8;
    if ((Boolean) t_2.c().b(remoteGlobal)) {
      try {
        // lets the RemoteException catch below compile
        if (false) {
          throw (RemoteException) null;
        }
        r1.a_2 wrappedContext = r1.b_2.S2(b);
        zzn =
            if0.m5(
                ((mf0)
                        bn0.b(
                            b,
                            "com.google.android.gms.ads.ChimeraAdOverlayCreatorImpl",
                            lf0::m5))
                    .zze(wrappedContext));
      } catch (an0 | RemoteException | NullPointerException e) {
        // On a load failure, a remote error or a null pointer, the error is passed to p_2.j(c)
        // under the "ClientApiBroker.createAdOverlay" label and c returns null.
        p_2.m(c, ig0.c(b.getApplicationContext()));
        p_2.j(c).a(e, "ClientApiBroker.createAdOverlay");
        zzn = null;
      }
    } else {
      zzn = p_2.h(c).c(b);
    }
    return zzn;
  }
}
