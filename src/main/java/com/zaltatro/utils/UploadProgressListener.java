/*
 * Callback for upload progress: a total amount, then progress amounts.
 */
package com.zaltatro.utils;

public interface UploadProgressListener {
	public void setTotalAmount(long amount);
	public void publishProgress(long amount);
}
