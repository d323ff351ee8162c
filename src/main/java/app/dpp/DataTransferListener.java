package app.dpp;

import com.zennolor.asc.cse.lch.dppclient.data.TransferErrorCode;

/**
 * データ転送、受信ハンドラ。
 *
 */
public interface DataTransferListener {

	/**
	 * Called on receive data.
	 * 
	 * @param data received data.
	 */
	public void onDataReceived(byte[] data);

	/**
	 * Called on transfer error happened.
	 * 
	 * @param errorCode an error code.
	 * @param commandCode a command code.
	 */
	public void onTransferError(TransferErrorCode errorCode, int commandCode);

	/**
	 * Called on transfer state notification.
	 * 
	 * @param currentBytes transferred bytes.
	 * @param totalBytes total bytes to be sent.
	 */
	public void onProgress(int currentBytes, int totalBytes);
}
