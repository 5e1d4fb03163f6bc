/*
 * Single-method callback receiving a reason string when the service stops.
 */
package org.quanenix.tftp.tool;

public interface ITFTPServiceListenter {
	void serviceStopped(String reason);
}
