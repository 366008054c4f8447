/*
 * Declares a binder interface whose Stub converts an IBinder into an ObjectWrapper, returning the
 * in-process object when one is registered under the descriptor and otherwise wrapping the binder
 * in a RemoteWrapper.
 */
package objectwrapper;

import android.os.IBinder;
import android.os.IInterface;

import binder.BinderBase;

public interface ObjectWrapper extends IInterface {
    public static abstract class Stub extends BinderBase implements ObjectWrapper {
        public Stub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder iBinder) {
            // A null binder yields null, not a proxy.
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            return queryLocalInterface instanceof ObjectWrapper ? (ObjectWrapper) queryLocalInterface : new RemoteWrapper(iBinder);
        }
    }
}
