package s0;

import android.os.IInterface;

/**
 * Binder interface for IOnPaidEventListener; paid events arrive through {@link #L0(l4)}.
 */
public interface b2_2 extends IInterface {
  /**
   * The only callback; a2_2 dispatches transaction code 1 here.
   */
  void L0(l4 adValue);
}
