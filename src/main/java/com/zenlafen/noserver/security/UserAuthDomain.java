package com.zenlafen.noserver.security;

/**
 * Defines the Authentication types available to users. 
 */
public enum UserAuthDomain
{
	LOCAL,
	FACEBOOK,
	FFCONSOLE,
	TWITTER,
	GOOGLE,
	/**
	 * Handled by ScriptAuth, which rejects requests carrying any other domain.
	 */
	SCRIPT
}
