package com.quatelin.security;

/**
 * Set of contexts, any one of which Security.verify accepts as the caller.
 */
public final class AccessToken
{


	private final AccessTokenMember[] tokenMembers;

	/**
	 * Constructor for the AccessToken object
	 *
	 * @param  tokenMember  AccessTokenMember object which defines a single context from which to allow access
	 */
	public AccessToken( AccessTokenMember tokenMember)
	{
		this.tokenMembers = new AccessTokenMember[] { tokenMember };
	}

	/**
	 * Constructor for the AccessToken object
	 *
	 * @param  tokenMembers  Array of AccessTokenMember objects which define contexts from which to allow access
	 */
	public AccessToken( AccessTokenMember[] tokenMembers)
	{
		// The array is stored as given, so later changes to it by the caller also change this
		// token.
		this.tokenMembers = tokenMembers;
	}

	/**
	 *  Gets the tokenMembers attribute of the AccessToken object
	 *
	 * @return                      The tokenMembers value
	 */
	public final AccessTokenMember[] getTokenMembers()
			throws Exception, SecurityException
	{
		return tokenMembers;
	}

}
