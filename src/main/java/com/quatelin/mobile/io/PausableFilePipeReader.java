package com.quatelin.mobile.io;

import com.quatelin.mobile.debug.Debug;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/* Reads the contents of a pipe from a file descriptor and writes them into a file.
 * 
 * While paused, data read from the pipe is discarded instead of written to the file.
 */
public class PausableFilePipeReader implements MobilePipe.PipeReader {
	
	public static int BUFFER_SIZE = 2048;
	private FileDescriptor fd = null;
	private File file = null;
	
	/**
	 * Volatile because pause and resume run on other threads than the reader loop.
	 */
	private volatile boolean paused = false;

	public PausableFilePipeReader(File file){
		this.file = file;
	}
	
	public PausableFilePipeReader(String filePath){
		this(new File(filePath));
	}
	
	@Override
	public void setFileDescriptor(FileDescriptor fd) {
		this.fd = fd;
		// Each call starts a new reader thread, so setting a descriptor twice yields two readers.
		startReaderThread();
	}
	
	public void pause(){ this.paused = true; }
	public void resume(){ this.paused = false; }

	private void startReaderThread(){
		new Thread(){
			
			@Override
			public void run(){
				
				byte[] b = new byte[BUFFER_SIZE];
				
				//Streams that need closing
				InputStream      inStream  = null;
				FileOutputStream outStream = null;

				try {
					// With no descriptor set, the standard input is read instead.
					inStream  = new FileInputStream(fd != null ? fd : FileDescriptor.in);
					outStream = new FileOutputStream(file);
					
					Debug.log("WE ARE ABOUT TO BLOCK");
					
					int bytes = 0;
					// Blocks until data arrives; the loop ends only when every write end of the
					// pipe is closed or an error occurs.
					while((bytes = inStream.read(b)) != -1) { //We block
						Debug.log("WE ARE HERE");
						
						// Paused data is still read, which keeps the writer from blocking on a
						// full pipe, but it is dropped.
						if(!paused){ outStream.write(b, 0, bytes); }
					}
				}catch(Exception ex){
					Debug.log("Problem writing to file", ex);
				} finally { 
					Debug.log("END REACHED");
					// Either stream may still be null if opening failed; the swallowed exception
					// covers that case.
					try { inStream.close();  }catch(Exception ex){}
					try { outStream.close(); }catch(Exception ex){}
				}
			}
		}.start();
	}

}
