/*
 * Downloads an update package from `downloadUrl` into the app's files directory as a Runnable,
 * after removing earlier .apk files through `ServerSync.deleteUpdates`. Progress, ready and
 * failure are published through `updateAvailableSubscriber`, keyed by `updateId`. The shared
 * `cancelled` flag on the ServerSync stops the copy, and `updating` is set to false when `run`
 * ends.
 */
package ch.dorlevan.nxdroid.core.export;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import ch.dorlevan.nxdroid.core.subscribers.UpdateAvailableSubscriber;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class UpdateDownloader implements Runnable {
	final String updateId;
	final String downloadUrl;
	final ServerSync server; 
	
	public UpdateDownloader(ServerSync server, String downloadUrl, String updateId) {
		this.server = server;
		this.downloadUrl = downloadUrl;
		this.updateId = updateId;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("WorldReadableFiles")
	public final void run() {				
		try {
			File dataDir = this.server.core.context.getFilesDir();			
			
			URL url = new URL(downloadUrl);
			// The output name is the last path segment of the URL. `getFile` includes any query,
			// so for the path /a/b/app.apk the name is app.apk, and a query string would stay part
			// of the name.
			String outputName = url.getFile();
			outputName = outputName.substring(outputName.lastIndexOf('/') + 1);
									        
			this.server.deleteUpdates(dataDir);
			
			try {
				URLConnection connection = url.openConnection();
				// The size comes from one connection, while the data is read through `openStream`,
				// which opens another. `getContentLength` gives -1 when the length is unknown, and
				// that value is passed on as the total in progress messages.
				int size = connection.getContentLength();
				
	            InputStream input = url.openStream();		            		                 	                
	
	            try {
	            OutputStream output;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					output = new BufferedOutputStream(this.server.core.context.openFileOutput(outputName, Context.MODE_PRIVATE), 8192) ;
				}
				else {
					output = new BufferedOutputStream(this.server.core.context.openFileOutput(outputName, Context.MODE_WORLD_READABLE), 8192) ;
				}
	                 
	            try {
	            byte[] data = new byte[8192];
	            int downloaded = 0;
	            
	            int i = 0;
	            int count;
	            while ((count = input.read(data)) != -1) {
	            	output.write(data, 0, count);
	            	
	            	downloaded += count;
	            	
	            	i = i + 1;
	            	
	            	// Progress is published every 20 reads, so at most 20 × 8192 = 163840 bytes
	            	// pass between messages.
	            	if(i % 20 == 0)
	            	{
	            		this.server.core.subscribers.updateAvailableSubscriber.publish(UpdateAvailableSubscriber.Message.MSG_UPDATE_DOWNLOAD_PROGRESS, this.updateId, size, downloaded);
	            	}            	
	            	
	            	// Cancellation is checked after each written chunk. The partial file is
	            	// flushed, closed and left in place.
	            	if(this.server.cancelled)
	            	{
	            		break;
	            	}
	            }
	            
	            output.flush();
	            } finally {
	            	output.close();
	            }
	            } finally {
	            	input.close();
	            }
	            
	            // After a cancel, neither ready nor fail is published, only a log line.
	            if(!this.server.cancelled) {
		            this.server.core.subscribers.updateAvailableSubscriber.publish(UpdateAvailableSubscriber.Message.MSG_UPDATE_READY, this.updateId, outputName, null);
		            
		            this.server.core.appContext.logger.log("End download update");
	            }
	            else {
	            	this.server.core.appContext.logger.log("Cancelled download update");
	            }
			}
			catch(IOException ex) {
				this.server.core.appContext.logger.log(ex);
				// A failure during a cancelled download publishes nothing.
				if(!this.server.cancelled)
				{
					this.server.core.subscribers.updateAvailableSubscriber.publish(UpdateAvailableSubscriber.Message.MSG_UPDATE_FAIL, this.updateId, null, null);
				} 
			}
		}
		catch(MalformedURLException ex) {
			this.server.core.appContext.logger.log(ex);
		}
		catch(Exception e)
		{
			try { this.server.core.appContext.logger.log(e); } catch (Exception ex) {}
		}
		
		// Reached on every path, since every exception is caught above.
		this.server.updating = false;
	}
}
