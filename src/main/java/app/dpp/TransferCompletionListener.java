package app.dpp;

import com.zennolor.asc.cse.lch.dppclient.data.TransferErrorCode;

/**
 * 転送完了ハンドラ。
 *
 */
public interface TransferCompletionListener {

	/**
	 * Called on transfer completed.
	 */
	public void onComplete();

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
