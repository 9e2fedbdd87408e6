/*
 * Logger contract: level checks plus trace, info, warn and error calls taking a class name and
 * message, with forced info and warn variants.
 */
package com.zenlafen.noserver.pub.api;

public interface FFSSLogger {
		boolean isTrace();
		boolean isInfo();
		boolean isWarn();
		boolean isError();
		
		void trace(String cls, String msg);
		void info(String cls, String msg);
		void warn(String cls, String msg);
		void error(String cls, String msg);
		
		void forceInfo(String cls, String msg);
		void forceWarn(String cls, String msg);
}
