/*
 * Parcelable holding two ints and a string. writeToParcel writes them under field ids 1, 2 and 3,
 * between c_2.a and c_2.b, which receives the position c_2.a returned. d3 rebuilds instances, and
 * the no-argument constructor fills in fixed values.
 */
package s0;

import android.os.Parcel;
import android.os.Parcelable;

import m1.c_2;

/**
 * Parcelable holding two version numbers and a version name.
 */
public final class c3 extends m1.a_2 {

  public static final Parcelable.Creator<c3> CREATOR = new d3();

  private final int a;

  private final int b;

  private final String c;

  public c3() {
    this(223104600, 223104000, "21.3.0");
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int dataPosition = c_2.a(dest);
    c_2.h(dest, 1, this.a);
    c_2.h(dest, 2, b);
    c_2.m(dest, 3, this.c, false);
    c_2.b(dest, dataPosition);
  }

  public c3(
      int major,
      int minor,
      String versionName) {
    this.a = major;
    this.b = minor;
    this.c = versionName;
  }

  public final int c() {
    return b;
  }
}
