/*
 * Describes a remote service and supplies the client side of its Binder protocol.
 * DppServiceStub.asInterface turns an IBinder into a DppService: either the object in this
 * process, or a DppServiceProxy. Each proxy method packs the interface token and its arguments
 * into a pooled Parcel and makes a blocking transact call with a fixed code. It then rethrows any
 * exception reported in the reply, reads the result, and recycles both parcels. ParcelableIo
 * supplies the presence-flag encoding used for object arguments and results.
 */
package app.dpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zennolor.asc.cse.lch.dppclient.data.DisableTouchAreaCause;
import com.zennolor.asc.cse.lch.dppclient.dto.DppAppInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.NaviVersion;

public interface DppService extends IInterface {

    public void setClientName(String clientName) throws RemoteException;

    public int registerConnectionListener(DppConnectionListener connectionListener) throws RemoteException;

    public boolean sendAppInfo(DppAppInfo appInfo) throws RemoteException;

    public void setStatusEnabled(boolean enabled) throws RemoteException;

    public void setDisableTouchArea(DisableTouchAreaCause cause) throws RemoteException;

    public NaviVersion getNaviVersion() throws RemoteException;

    /**
     * Service対応機能を取得します。
     * @param feature 機能ID
     * @return 対応可否
     */
    public boolean isFeatureEnabled(int feature) throws RemoteException;

    public static abstract class DppServiceStub extends Binder implements DppService {

        /**
         * Returns null for a null binder. If the binder is in this process and registered under
         * the same descriptor, the local object is returned and calls skip parceling; otherwise
         * every call goes through a proxy.
         */
        public static DppService asInterface(IBinder obj) {
            if (obj == null) return null;

            IInterface iInterface = obj.queryLocalInterface("com.zennolor.asc.cse.lch.dppclient.IDppService");
            // The instanceof test also rejects a local object registered under this descriptor
            // that does not implement DppService.
            if (iInterface != null && iInterface instanceof DppService) {
                return (DppService) iInterface;
            }

            return new DppServiceProxy(obj);
        }

        private static class DppServiceProxy implements DppService {
            /**
             * The binder every transaction is sent to; asBinder hands back this same object.
             */
            private IBinder remote;

            DppServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void setClientName(String clientName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token is written before any argument, matching the order in which a
                    // Binder receiver checks it.
                    data.writeInterfaceToken("com.zennolor.asc.cse.lch.dppclient.IDppService");
                    data.writeString(clientName);
                    // Flag 0 makes this a blocking two-way call: the thread waits until the remote
                    // side has filled the reply.
                    remote.transact(TRANSACTION_setClientName, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply header. This must
                    // be read before any result value.
                    reply.readException();
                } finally {
                    // Runs on success and on any exception, so both parcels always go back to the
                    // pool.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int registerConnectionListener(DppConnectionListener connectionListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result = 0;
                try {
                    data.writeInterfaceToken("com.zennolor.asc.cse.lch.dppclient.IDppService");
                    // Writes the listener's binder rather than its data, so the remote side can
                    // call back into it. A null listener writes a null binder.
                    data.writeStrongInterface(connectionListener);
                    remote.transact(TRANSACTION_registerConnectionListener, data, reply, 0);
                    reply.readException();
                    // Read only after readException, since the result follows the exception
                    // header.
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean sendAppInfo(DppAppInfo appInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.zennolor.asc.cse.lch.dppclient.IDppService");
                    // Writes 0 for a null appInfo; otherwise writes 1 followed by its fields,
                    // passing flags 0 on to writeToParcel.
                    ParcelableIo.writeParcelable(data, appInfo, 0);
                    remote.transact(TRANSACTION_sendAppInfo, data, reply, 0);
                    reply.readException();
                    // Booleans travel as ints, and any nonzero value reads as true.
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setStatusEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zennolor.asc.cse.lch.dppclient.IDppService");
                    // The boolean is sent as the int 1 or 0.
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(TRANSACTION_setStatusEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDisableTouchArea(DisableTouchAreaCause disableTouchAreaCause) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zennolor.asc.cse.lch.dppclient.IDppService");
                    ParcelableIo.writeParcelable(data, disableTouchAreaCause, 0);
                    remote.transact(TRANSACTION_setDisableTouchArea, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public NaviVersion getNaviVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                NaviVersion naviVersion = null;
                try {
                    data.writeInterfaceToken("com.zennolor.asc.cse.lch.dppclient.IDppService");
                    remote.transact(TRANSACTION_getNaviVersion, data, reply, 0);
                    reply.readException();
                    // Yields null when the reply's presence flag is 0.
                    naviVersion = ParcelableIo.readParcelable(reply, NaviVersion.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return naviVersion;
            }

            @Override
            public boolean isFeatureEnabled(int feature) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.zennolor.asc.cse.lch.dppclient.IDppService");
                    data.writeInt(feature);
                    remote.transact(TRANSACTION_isFeatureEnabled, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        /**
         * Equal to IBinder.FIRST_CALL_TRANSACTION, which is 1, so setClientName is sent as 1 + 46
         * = 47 and isFeatureEnabled as 4. The offsets are neither contiguous nor in declaration
         * order. Each must equal the code the remote service dispatches on, or the call reaches a
         * different method there.
         */
        static final int FIRST_CALL_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;
        public static final int TRANSACTION_registerConnectionListener = FIRST_CALL_TRANSACTION + 2;
        public static final int TRANSACTION_sendAppInfo = FIRST_CALL_TRANSACTION + 8;
        public static final int TRANSACTION_setStatusEnabled = FIRST_CALL_TRANSACTION + 9;
        public static final int TRANSACTION_setDisableTouchArea = FIRST_CALL_TRANSACTION + 13;
        public static final int TRANSACTION_getNaviVersion = FIRST_CALL_TRANSACTION + 20;
        public static final int TRANSACTION_setClientName = FIRST_CALL_TRANSACTION + 46;
        public static final int TRANSACTION_isFeatureEnabled = FIRST_CALL_TRANSACTION + 3;
    }

    /**
     * Encodes an optional Parcelable as an int flag, 1 when present and 0 when null, followed by
     * the object's data only when present. Reader and writer must use this same layout.
     */
    public static class ParcelableIo {
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            int exist = parcel.readInt();
            // Any nonzero flag is treated as present, not just 1.
            if (exist != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T parcelable, int flag) {
            // Example: a null value writes the single int 0 and nothing more; a non-null one
            // writes 1 and then its fields.
            int exist = (parcelable != null) ? 1 : 0;
            parcel.writeInt(exist);
            if (exist != 0) {
                parcelable.writeToParcel(parcel, flag);
            }
        }
    }
}
