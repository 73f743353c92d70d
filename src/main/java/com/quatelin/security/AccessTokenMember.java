package com.quatelin.security;

import java.io.File;

/**
 * One allowed call context. A null field matches anything. Each attribute can be set only once,
 * and the constructor sets them all.
 */
public final class AccessTokenMember
{
	/**
	 * Method name that stack frames report for constructors.
	 */
	public final static String CONSTRUCTOR = "<init>";
	/**
	 * Marker file name that getFileName() replaces with the code-source path of the jar or
	 * directory holding this class.
	 */
	public static final String CONTAINING_FILE = "::THISFILE::";

	private String fileName = null;
	private boolean fileNameFlag = false;
	private String className = null;
	private boolean classNameFlag = false;
	private String methodName = null;
	private boolean methodNameFlag = false;
	private int[] lineNumbers = null;
	private boolean lineNumbersFlag = false;
	/**
	 * Thrown by any setter called after the constructor, because the constructor has already set
	 * every flag.
	 */
	private final String ERRORMSG = "ACCESS DENIED: AccessTokenMemember attributes can not be modified once set";
	private final String ERRORMSG2 = "ACCESS DENIED: The caller does not have permission to access this method";

	/**
	 * Constructor for the AccessTokenMember object
	 *
	 * @param  fileName      Name of the file containing the scope to which access is to be granted
	 * @param  className     Name of the class containing the method which granted access using an AccessToken
	 * @param  methodName    Name of the method that created the AccessToken granting access to the scope
	 * @param  lineNumbers   Line number(s) within the method methodName which granted access to the scope
	 */
	public AccessTokenMember( String fileName, String className, String methodName, int[] lineNumbers)
	{
		// These calls mark every attribute as set, so the public setters always throw afterwards.
		setFileName(fileName);
		setClassName(className);
		setMethodName(methodName);
		setLineNumbers(lineNumbers);
	}

	/**
	 *  Sets the fileName attribute of the AccessTokenMember object
	 *
	 * @param  fileName             The new fileName value
	 * @exception  SecurityException  If the fileName was already set
	 */
	public final void setFileName( String fileName)
			throws SecurityException
	{
		if (fileNameFlag)
		{
			throw new SecurityException(ERRORMSG);
		}
		else
		{
			fileNameFlag = true;
			this.fileName = fileName;
		}
	}

	/**
	 *  Sets the className attribute of the AccessTokenMember object
	 *
	 * @param  className             The new className value
	 * @exception  SecurityException  If the className was already set
	 */
	public final void setClassName( String className)
			throws SecurityException
	{
		if (classNameFlag)
		{
			throw new SecurityException(ERRORMSG);
		}
		else
		{
			classNameFlag = true;
			this.className = className;
		}
	}

	/**
	 *  Sets the methodName attribute of the AccessTokenMember object
	 *
	 * @param  methodName             The new methodName value
	 * @exception  SecurityException  If the methodName was already set
	 */
	public final void setMethodName( String methodName)
			throws SecurityException
	{
		if (methodNameFlag)
		{
			throw new SecurityException(ERRORMSG);
		}
		else
		{
			methodNameFlag = true;
			this.methodName = methodName;
		}
	}

	/**
	 *  Sets the lineNumbers attribute of the AccessTokenMember object
	 *
	 * @param  lineNumbers           The new lineNumbers value
	 * @exception  SecurityException  If the lineNumbers were already set
	 */
	public final void setLineNumbers( int[] lineNumbers)
	{
		if (lineNumbersFlag)
		{
			throw new SecurityException(ERRORMSG);
		}
		else
		{
			lineNumbersFlag = true;
			// The array is stored as given, so later changes by the caller also change the allowed
			// lines.
			this.lineNumbers = lineNumbers;
		}
	}

	/**
	 *  Gets the fileName attribute of the AccessTokenMember object
	 *
	 * @return                        The fileName value
	 */
	public final String getFileName()
			throws Exception, SecurityException
	{
		if (fileName != null && fileName.equals(AccessTokenMember.CONTAINING_FILE))
		{
			// Resolves the marker to the location this class was loaded from, e.g. the path of the
			// containing jar.
			return new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		}

		return fileName;
	}

	/**
	 *  Gets the className attribute of the AccessTokenMember object
	 *
	 * @return                      The className value
	 */
	public final String getClassName()
			throws SecurityException
	{
		return className;
	}

	/**
	 *  Gets the methodName attribute of the AccessTokenMember object
	 *
	 * @return                      The methodName value
	 */
	public final String getMethodName()
			throws SecurityException
	{
		return methodName;
	}

	/**
	 *  Gets the lineNumbers attribute of the AccessTokenMember object
	 *
	 * @return                      The lineNumbers value
	 */
	public final int[] getLineNumbers()
			throws SecurityException
	{
		return lineNumbers;
	}

	/**
	 *  Returns an AccessToken object containing AccessToken and Security members
	 * as an example of a properly formed AccessToken object
	 *
	 * @return    The myAccessToken value
	 */
	final private AccessToken myAccessToken()
	{
		// Grants access to the given class names from code in the same location as this class,
		// with any method and any line.
		return new AccessToken(new AccessTokenMember[]
				{
						new AccessTokenMember(AccessTokenMember.CONTAINING_FILE, "com.blackbox.security.AccessToken", null, null),
						new AccessTokenMember(AccessTokenMember.CONTAINING_FILE, "com.blackbox.security.Security", null, null)
				}
		);
	}
}
