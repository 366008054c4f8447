/*
 * Proxy for IResponseInfo over a wrapped IBinder. Each getter sends a parcel from K() through l0
 * with a fixed code and reads its result from the returned parcel. Code 1 is g, 2 is h and 6 is e,
 * each a string; 3 is i, a typed list of n4; 4 is d, one n4; 5 is a, a Bundle.
 */
package s0;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ads.uh;
import com.google.android.gms.internal.ads.xh;

import java.util.ArrayList;
import java.util.List;

/** Proxy for executing {@link e2_2} methods remotely. */
public final class c2_2 extends uh implements e2_2 {
  @Override
  public final Bundle a() {
    Parcel obtainAndWriteInterfaceToken = K();
    Parcel parcel = l0(5, obtainAndWriteInterfaceToken);
      Bundle bundle = (Bundle) xh.a(parcel, Bundle.CREATOR);
    // The reply is recycled only after the Bundle has been read out of it, and the same order
    // holds in every getter.
    parcel.recycle();
    return bundle;
  }

  @Override
  public final n4 d() {
    Parcel obtainAndWriteInterfaceToken = K();
    Parcel parcel = l0(4, obtainAndWriteInterfaceToken);
      n4 adapterResponseInfo = (n4) xh.a(parcel, n4.CREATOR);
    parcel.recycle();
    return adapterResponseInfo;
  }

  @Override
  public final String e() {
    Parcel obtainAndWriteInterfaceToken = K();
    Parcel parcel = l0(6, obtainAndWriteInterfaceToken);
    String string = parcel.readString();
    parcel.recycle();
    return string;
  }

  @Override
  public final String g() {
    Parcel obtainAndWriteInterfaceToken = K();
    Parcel parcel = l0(1, obtainAndWriteInterfaceToken);
    String string = parcel.readString();
    parcel.recycle();
    return string;
  }

  @Override
  public final String h() {
    Parcel obtainAndWriteInterfaceToken = K();
    Parcel parcel = l0(2, obtainAndWriteInterfaceToken);
    String string = parcel.readString();
    parcel.recycle();
    return string;
  }

  @Override
  public final List i() {
    Parcel obtainAndWriteInterfaceToken = K();
    Parcel parcel = l0(3, obtainAndWriteInterfaceToken);
    // Builds the list with n4.CREATOR; each element is read before the parcel is recycled.
    ArrayList createTypedArrayList = parcel.createTypedArrayList(n4.CREATOR);
    parcel.recycle();
    return createTypedArrayList;
  }

  c2_2(IBinder wrapped) {
    super(wrapped, "com.google.android.gms.ads.internal.client.IResponseInfo");
  }
}
