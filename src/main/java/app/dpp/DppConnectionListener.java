/*
 * Defines the callbacks that arrive over Binder and the receiving side that unpacks them. A caller
 * sends a transaction code and a parcel. DppConnectionListenerStub.onTransact checks the interface
 * token and maps the code to one listener method. It reads that method's arguments from the parcel
 * in a fixed order through ParcelReader.readOptional, calls the method a subclass implements, and
 * writes a success reply. The sender and this stub must agree on both the code numbering and the
 * argument order, because the parcel carries no field names.
 */
package app.dpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionErrorCode;
import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DppCustomCmdWrapper;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.dppclient.dto.DppNaviInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;

public interface DppConnectionListener extends IInterface {

    /**
     * Reads values written as an int presence flag, followed by the object's own parcel data only
     * when the flag is nonzero.
     */
    public static class ParcelReader {
        private static <T> T readOptional(Parcel parcel, Parcelable.Creator<T> creator) {
            // Any nonzero flag counts as present. A flag of 0 means nothing else was written for
            // this argument, so the method returns null and the read position moves past just the
            // int.
            int exist = parcel.readInt();
            if (exist != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }

    /**
     * Negotiation State Notification.
     */
    public void onNegotiationState(NegotiationState state, int protocolVersion, DppNaviInfo naviInfo);

    /**
     * Touch Event Notification.
     */
    public void onTouchEvent(DppTouchEvent event) throws RemoteException;

    /**
     * Output Control Command.
     */
    public void onOutputStates(OutputState power, OutputState sd, OutputState aux);

    public void onDrivingStatus(DrivingStatus status);

    /**
     * Connection state changed.
     */
    public void onConnectionStateChanged(ConnectionState state, ConnectionErrorCode errorCode);

    /**
     * Called on startup sequence finished.
     */
    public void onStartupFinished();

    /**
     * Called on startup sequence was begin.
     */
    public void onStartupRequested();

    /**
     * Called on key input happened.
     */
    public void onKeyEvent(KeyType key, KeyState state);

    /**
     * Custom Command
     */
    @Deprecated
    public void onCustomCommand(DppCustomCmdWrapper command);

    /**
     * Subclasses supply the listener methods; this class only turns incoming transactions into
     * calls on them.
     */
    public abstract class DppConnectionListenerStub extends Binder implements DppConnectionListener {
        public DppConnectionListenerStub() {
            // Registering this object under the descriptor lets a same-process queryLocalInterface
            // with that descriptor return the object itself instead of a proxy.
            this.attachInterface(this, "com.zennolor.asc.cse.lch.dppclient.IDppConnectionListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.zennolor.asc.cse.lch.dppclient.IDppConnectionListener");
                    return true;
            }
            // Inside the call range the token is checked before dispatch. A parcel written for
            // another interface therefore fails here with a SecurityException, even when its code
            // is not listed below.
            if (code >= FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.zennolor.asc.cse.lch.dppclient.IDppConnectionListener");
            }
            switch (code) {
                case TRANSACTION_onConnectionStateChanged: {
                    // Each argument is read in the order the sender wrote it. Swapping these two
                    // reads would hand the state's bytes to the error code's creator.
                    this.onConnectionStateChanged(
                            ParcelReader.readOptional(data, ConnectionState.CREATOR),
                            ParcelReader.readOptional(data, ConnectionErrorCode.CREATOR));
                    break;
                }
                case TRANSACTION_onStartupRequested: {
                    this.onStartupRequested();
                    break;
                }
                case TRANSACTION_onStartupFinished: {
                    this.onStartupFinished();
                    break;
                }
                case TRANSACTION_onKeyEvent: {
                    this.onKeyEvent(
                            ParcelReader.readOptional(data, KeyType.CREATOR),
                            ParcelReader.readOptional(data, KeyState.CREATOR));
                    break;
                }
                case TRANSACTION_onCustomCommand: {
                    this.onCustomCommand(
                            ParcelReader.readOptional(data, DppCustomCmdWrapper.CREATOR));
                    break;
                }
                case TRANSACTION_onTouchEvent: {
                    this.onTouchEvent(
                            ParcelReader.readOptional(data, DppTouchEvent.CREATOR));
                    break;
                }
                case TRANSACTION_onOutputStates: {
                    // Three values of one type, told apart only by position: the first read goes
                    // to the first parameter.
                    this.onOutputStates(
                            ParcelReader.readOptional(data, OutputState.CREATOR),
                            ParcelReader.readOptional(data, OutputState.CREATOR),
                            ParcelReader.readOptional(data, OutputState.CREATOR));
                    break;
                }
                case TRANSACTION_onNegotiationState: {
                    // The protocol version is a bare int with no presence flag, so it cannot be
                    // null. It sits between the two optional objects, and all three reads must
                    // stay in this order.
                    this.onNegotiationState(
                            ParcelReader.readOptional(data, NegotiationState.CREATOR),
                            data.readInt(),
                            ParcelReader.readOptional(data, DppNaviInfo.CREATOR));
                    break;
                }
                case TRANSACTION_onDrivingStatus: {
                    this.onDrivingStatus(
                            ParcelReader.readOptional(data, DrivingStatus.CREATOR));
                    break;
                }
                // Codes not listed here, including those outside the call range, go to Binder's
                // default handling, and this method writes no success reply for them.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // Writes the no-exception header into the reply. This is reached only after one of the
            // listed methods returns without throwing.
            reply.writeNoException();
            return true;
        }

        /**
         * Same value as IBinder.FIRST_CALL_TRANSACTION, which is 1. So onConnectionStateChanged is
         * 1 and onDrivingStatus is 1 + 8 = 9. The offsets must match the sender's numbering;
         * changing one silently routes calls to a different method.
         */
        static final int FIRST_CALL_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onConnectionStateChanged = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onStartupRequested = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onStartupFinished = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onTouchEvent = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onCustomCommand = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onKeyEvent = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onOutputStates = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onNegotiationState = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onDrivingStatus = FIRST_CALL_TRANSACTION + 8;
    }
}
