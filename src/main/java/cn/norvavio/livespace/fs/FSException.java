/*
 * Checked exception carrying an FSError code with an optional message; the one-argument
 * constructor leaves the message null.
 */
package cn.norvavio.livespace.fs;

public class FSException extends Exception
{
	private static final long serialVersionUID = 1L;

	private	FSError errorCode;
	
	public FSException(FSError nError, String description)
	{
		super(description);
		this.errorCode = nError;
	}

	public FSException(FSError nError)
	{
		this.errorCode = nError;
	}
	 
	public final FSError getErrorCode()
	{
		return this.errorCode;
	}
}
