/*
 * Names of the commands the push service can be asked to run.
 */
package com.lorredex.push;

public enum ServiceCommand {
	START, RESTART, STOP
}
