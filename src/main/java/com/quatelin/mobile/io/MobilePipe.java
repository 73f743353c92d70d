package com.quatelin.mobile.io;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

/* Creates a native pipe and hands its read and write ends
 * to the given reader and writer.
 */

public class MobilePipe {
	
	//Class is reader of pipe
	public static interface PipeReader extends PipeDataHandler {}
	public static interface PipeWriter extends PipeDataHandler {}
	
	public static interface PipeDataHandler { public void setFileDescriptor(FileDescriptor fd); }
	
	private PipeReader reader         = null;
	private PipeWriter writer         = null;
	private ParcelFileDescriptor[] pipe = null;
	
	/**
	 * The pipe is created right away, so both handlers get their descriptors before the
	 * constructor returns.
	 */
	public MobilePipe(PipeWriter writer, PipeReader reader) throws Exception { 
		this.writer = writer;
		this.reader = reader;
		
		create(); 
	}
	
	public FileDescriptor getInput() { return pipe[0].getFileDescriptor(); }
	public FileDescriptor getOutput(){ return pipe[1].getFileDescriptor(); }
	
	private void create() throws Exception{

		// Index 0 is the read end and index 1 the write end.
		pipe = ParcelFileDescriptor.createPipe();
		
		// Either handler may be null, leaving that end unclaimed.
		if(this.writer != null){ this.writer.setFileDescriptor(getOutput()); } 
		if(this.reader != null){ this.reader.setFileDescriptor(getInput());  } 
	}
	
}
