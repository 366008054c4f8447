/*
 * Declares the five callbacks of the full-screen content binder interface.
 */
package s0;

import android.os.IInterface;

/**
 * Binder interface for IFullScreenContentCallback.
 *
 */
public interface d1_2 extends IInterface {
  void a();

  void b();

  void c();

  void d();

  void r0(v2 error);
}
