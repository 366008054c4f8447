package s0;

import k0.d_2;

/** Wraps a {@link d_2} together with the loaded ad. */
public final class a4 extends d0_2 {
  private final d_2 a;
  private final Object b;

  public a4(
      d_2 callback, Object loadedAd) {
    this.a = callback;
    this.b = loadedAd;
  }

  @Override
  public final void c() {
    // onAdLoaded fires only when both the callback and the ad are non-null.
    if (a != null && b != null) {
      a.onAdLoaded(b);
    }
  }

  @Override
  public final void k0(v2 error) {
    // error must be non-null here.
    if (a != null) {
      a.onAdFailedToLoad(error.d());
    }
  }
}
