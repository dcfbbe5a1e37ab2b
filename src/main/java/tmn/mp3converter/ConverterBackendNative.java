/*
 * Bridges Java to a native convert routine: the static block loads three libraries, and a progress
 * callback and an integer abort flag live in fields that UpdateProgress and isAbort read.
 */
package tmn.mp3converter;

public class ConverterBackendNative {

	@SuppressWarnings("unused")
	private progresshandler progresshandle;
	@SuppressWarnings("unused")
	private int aborting;
	
	public ConverterBackendNative()
	{
		aborting=0;
	}
	
	@SuppressWarnings("unused")
	public void UpdateProgress(float progress)
	{
		// With no handler set, progress reports are dropped.
		if(progresshandle!=null)
			progresshandle.updateprogress(progress);
	}
	
	@SuppressWarnings("unused")
	public int isAbort()
	{
		return aborting;
	}
	
	public void setProgressHandler(progresshandler handle)
	{
		progresshandle=handle;
	}
	
	public progresshandler getHandler()
	{
		return progresshandle;
	}
	
	public interface progresshandler
	{
		public void updateprogress(float progress);
	}
	
	public void setAbort(int abort)
	{
		aborting=abort;
	}
	
	static
	{
		// Runs once at class initialisation, before convert can be called; a missing library
		// throws UnsatisfiedLinkError.
		System.loadLibrary("mp3lame");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("converter");
	}
	public native int convert(String src, String out, int enc);

}
