package com.quatelin.security;

import java.io.File;

/**
 * Class used to define a method's sensitivity as well as to verify the invocation
 * context prior to allowing execution
 */
public final class Security
{
	/**
	 * Verifies a caller's access to the callee method
	 *
	 * @param  task   AccessToken object containing AccessTokenMembers granting access to a callee method
	 * @return        True if the caller is granted access, false otherwise
	 */
	public final static boolean verify(AccessToken task)
	{
		// Access is denied unless some member matches the caller.
		boolean result = false;
		try
		{
			StackTraceElement callInvoker = getCallInvoker();

			// Members are tried in order. The first full match grants access.
			for (AccessTokenMember member : task.getTokenMembers())
			{
				if (checkFile(member, callInvoker))
					return true;
			}
		}
		catch (Exception swallowed)
		{
			// Any failure while checking denies access
		}

		return result;
	}

	/**
	 * Verifies if the caller's file matches the approved file from the AccessTokenMember
	 *
	 * @param  member        Contains fileName parameter representing an approved file
	 * @param  callInvoker   The invocation context of the callee
	 * @return               True if the caller's file matches the approved file, false otherwise
	 */
	final private static boolean checkFile( AccessTokenMember member, StackTraceElement callInvoker)
			throws Exception
	{
		// The class must be loadable by name from here; if not, the exception denies access.
		Class invokerClass = Class.forName(callInvoker.getClassName());

		String invokingFile = null;
		if (invokerClass.getProtectionDomain() != null)
		{
			invokingFile = new File(invokerClass.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		}

		// Matching runs file, then class, then method, then line. A null field skips its own
		// check.
		if (member.getFileName() == null)
		{
			return checkClass(member, callInvoker);
		}
		else if ((invokingFile != null) && member.getFileName().equals(invokingFile))
		{
			return checkClass(member, callInvoker);
		}
		else
		{
			return false;
		}
	}


	/**
	 * Verifies if the caller's file and class match the approved file & class
	 * from the AccessTokenMember object
	 *
	 * @param  member        Contains className parameter representing an approved class
	 * @param  callInvoker   The invocation context of the callee
	 * @return               True if the caller's class matches the approved class, false otherwise
	 */
	final private static boolean checkClass( AccessTokenMember member, StackTraceElement callInvoker)
	{
		if (member.getClassName() == null)
		{
			return checkMethod(member, callInvoker);
		}
		else if (member.getClassName().equals(callInvoker.getClassName()))
		{
			return checkMethod(member, callInvoker);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Verifies if the caller's file, class and method match the approved file, class and method
	 * from the AccessTokenMember object
	 *
	 * @param  member        Contains method name parameter representing an approved method
	 * @param  callInvoker   The invocation context of the callee
	 * @return               True if the caller's method matches the approved method, false otherwise
	 */
	final private static boolean checkMethod( AccessTokenMember member, StackTraceElement callInvoker)
	{
		if (member.getMethodName() == null)
		{
			return checkLineNumbers(member, callInvoker);
		}
		else if (member.getMethodName().equals(callInvoker.getMethodName()))
		{
			return checkLineNumbers(member, callInvoker);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Verifies if the caller's line number matches any of the allowable line numbers granting
	 * access from the AccessTokenMember object
	 *
	 * @param  member        Contains LineNumbers parameter which represent approved line numbers from a method
	 * @param  callInvoker   The invocation context of the callee
	 * @return               True if the caller's line number matches an approved line number, false otherwise
	 */
	private static final boolean checkLineNumbers( AccessTokenMember member, StackTraceElement callInvoker)
	{
		// A null line list allows any line. An empty array allows none.
		boolean result = true;

		if (member.getLineNumbers() != null)
		{
			int[] lineNumbers = member.getLineNumbers();
			for (int i = 0; i < lineNumbers.length; i++)
			{
				if (callInvoker.getLineNumber() == lineNumbers[i])
				{
					return result;
				}
			}
			result = false;
		}

		return result;
	}

	/**
	 * Gets the calling context of the method invoking the current method
	 *
	 * @return                        Invocation context reflecting the calling method
	 */
	private static final StackTraceElement getCaller()
			throws Exception
	{
		// Index 3 is the frame that called the method which called getCaller.
		return getStack()[3];
	}

	/**
	 * Gets the calling context of the method invoking the current method
	 * by excluding any methods from the Security object
	 *
	 * @return                        Invocation context reflecting the calling method
	 * @exception  Exception          If the call invoker could not be determined
	 */
	private static final StackTraceElement getCallInvoker()
			throws Exception
	{
		// Frames: 0 getStack, 1 getCallInvoker, 2 verify, 3 the protected method, 4 the method
		// that called it.
		StackTraceElement[] stack = getStack();

		//If the current line number is negative, then this method is likely
		//being invoked internally by the Java runtime.  If that is the case
		//search for the first non-negative line number in the stack and return
		//the method that corresponds with that line number instead.
		if (stack[4].getLineNumber() < 0)
		{
			for (int i = 5; i < stack.length; i++)
			{
				if (stack[i].getLineNumber() > 0)
				{
					return stack[i];
				}
			}
			// With no usable frame, verify treats this exception as a denial.
			throw new Exception("Call invoker could not be determined");
		}

		return stack[4];
	}

	/**
	 * Gets the stack trace representing the calling methods
	 *
	 * @return    Stack Trace elements
	 */
	private static final StackTraceElement[] getStack()
	{
		return (new Throwable()).getStackTrace();
	}
}
