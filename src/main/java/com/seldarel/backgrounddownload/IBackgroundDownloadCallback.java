/*
 * Callback interface receiving download progress in bytes and a completion signal with a cancel
 * flag.
 */
package com.seldarel.backgrounddownload;

public interface IBackgroundDownloadCallback {

	void	OnDownloadProgress(long size_in_byte);

	void	onDownloadComplete(boolean cancel);
	
}
