// Stand-in of the DPP service app (com.zennolor.asc.cse.lch.dppservice, BtService), which cannot be
// had here; built for the tests only. It answers the IDppService transactions of app.dpp.DppService's
// proxy and calls the registered IDppConnectionListener as the service does.
package host.dpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionErrorCode;
import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DisableTouchAreaCause;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.dppclient.dto.DppAppInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppNaviInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;
import com.zennolor.asc.cse.lch.dppclient.dto.NaviVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * The service side of the link. It keeps what the app sent; the "service_option" extra of the bind
 * intent is not read.
 */
public class DppServiceStandIn extends Binder {

	static final String SERVICE = "com.zennolor.asc.cse.lch.dppclient.IDppService";
	static final String LISTENER = "com.zennolor.asc.cse.lch.dppclient.IDppConnectionListener";

	/** The id that registering the listener gives back. */
	public final int connectionId = 7;
	public NaviVersion naviVersion = new NaviVersion("1.0");

	public IBinder listener;
	public DppAppInfo appInfo;
	public int appInfoCount;
	/** Null until the app sets it. */
	public Boolean statusEnabled;
	public String clientName;
	public DisableTouchAreaCause disabledTouchArea;
	public int naviVersionCount;
	/** The arguments of isFeatureEnabled, in order. */
	public List<Integer> features = new ArrayList<>();

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(SERVICE);
		switch (code - FIRST_CALL_TRANSACTION) {
			case 2: // registerConnectionListener
				listener = data.readStrongBinder();
				reply.writeNoException();
				reply.writeInt(connectionId);
				return true;
			case 3: // isFeatureEnabled
				features.add(data.readInt());
				reply.writeNoException();
				reply.writeInt(0);
				return true;
			case 8: // sendAppInfo
				appInfo = data.readInt() != 0 ? DppAppInfo.CREATOR.createFromParcel(data) : null;
				appInfoCount++;
				reply.writeNoException();
				reply.writeInt(1);
				return true;
			case 9: // setStatusEnabled
				statusEnabled = data.readInt() != 0;
				break;
			case 13: // setDisableTouchArea
				disabledTouchArea = data.readInt() != 0 ? DisableTouchAreaCause.CREATOR.createFromParcel(data) : null;
				break;
			case 20: // getNaviVersion
				naviVersionCount++;
				reply.writeNoException();
				write(reply, naviVersion);
				return true;
			case 46: // setClientName
				clientName = data.readString();
				break;
			default:
				return super.onTransact(code, data, reply, flags);
		}
		reply.writeNoException();
		return true;
	}

	// Callbacks to the registered listener, in the listener's transaction codes //////////////////

	public void onConnectionStateChanged(ConnectionState state, ConnectionErrorCode error) {
		call(0, state, error);
	}

	public void onStartupRequested() {
		call(1);
	}

	public void onStartupFinished() {
		call(2);
	}

	public void onTouchEvent(DppTouchEvent event) {
		call(3, event);
	}

	/**
	 * A custom command as the head unit sent it: its code and payload, wrapped as
	 * DppCustomCmdWrapper writes itself.
	 */
	public void onCustomCommand(final byte commandCode, final byte[] payload) {
		call(4, new Parcelable() {
			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeByte(commandCode);
				dest.writeByteArray(payload);
			}
		});
	}

	public void onKeyEvent(KeyType key, KeyState state) {
		call(5, key, state);
	}

	public void onOutputStates(OutputState power, OutputState sd, OutputState aux) {
		call(6, power, sd, aux);
	}

	public void onNegotiationState(NegotiationState state, int protocolVersion, DppNaviInfo info) {
		call(7, state, protocolVersion, info);
	}

	public void onDrivingStatus(DrivingStatus status) {
		call(8, status);
	}

	/**
	 * Transacts on the calling thread, which stands for the binder thread the call arrives on.
	 */
	private void call(int offset, Object... args) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(LISTENER);
			for (Object arg : args) {
				if (arg instanceof Integer) {
					data.writeInt((Integer) arg);
				} else {
					write(data, (Parcelable) arg);
				}
			}
			listener.transact(FIRST_CALL_TRANSACTION + offset, data, reply, 0);
			reply.readException();
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/** A parcelable after its presence flag, 0 for null. */
	private static void write(Parcel parcel, Parcelable value) {
		parcel.writeInt(value != null ? 1 : 0);
		if (value != null) {
			value.writeToParcel(parcel, 0);
		}
	}
}
