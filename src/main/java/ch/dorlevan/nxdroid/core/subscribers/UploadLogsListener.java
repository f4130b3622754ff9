package ch.dorlevan.nxdroid.core.subscribers;

import android.os.Handler;

/**
 * Class to listen to upload log events in order to update progress bars or animations
 *
 */
public class UploadLogsListener extends Handler implements UploadLogsSubscriber.Listener {

	/**
	 * Weight of the upload to total job.
	 */
	protected float uploadWeight;
	/**
	 * Weight of server processing to total job.
	 */
	protected float processWeight;
	/**
	 * Current total progress.
	 */
	protected float progress;
	/**
	 * Current total upload.
	 */
	protected float uploadProgress;
	/**
	 * Count of uploaded logs.
	 */
	protected int uploadedCount;
	/**
	 * Size of logfile to upload.
	 */
	protected long totalSize;

	/**
	 * Start of upload. Resets all intermediate values.
	 * @param count Number of logfiles to upload.
	 */
	@Override
	public final void onUploadStarted(int count) {
		// Uploading takes 80 and server processing 20 of a 0–100 scale, split evenly per log:
		// count 4 gives 20 and 5. A count of 0 makes both weights infinite.
		uploadWeight = 100.0f*0.8f/(float)count;
		processWeight = 100.0f*0.2f/(float)count;
		progress = 0;
		uploadedCount = 0;
	}

	/**
	 * Completion of upload. No implementation.
	 */
	@Override
	public final void onUploadEnded() {
		
	}

	/**
	 * Start of uploading a logfile.
	 * @param size Size of logfile to upload.
	 */
	@Override
	public final void onServerUploadStarted(int size) {
		totalSize = size;
	}
	
	/**
	 * Upload progress; can be used to display a progress bar.
	 * @param bytes Number of bytes sent.
	 */
	@Override
	public final void onServerBytesSent(int bytes) {
		// Fraction of the current file scaled by its weight: 512 of 2048 bytes with weight 20
		// gives 5. This value is kept apart from progress.
		uploadProgress = ((float)(bytes)/(float)totalSize);
		uploadProgress *= uploadWeight;
	}

	/**
	 * Completion of uploading a logfile.
	 */
	@Override
	public final void onServerUploadEnded() {
		uploadedCount++;
		progress += uploadWeight;
		
	}

	/**
	 * Completion of server processing of a logfile.
	 */
	@Override
	public final void onServerProcessLogEnded() {
		progress += processWeight;
	}
}
