/*
 * Two constants selecting an algorithm; the enum holds no state or logic.
 */
package com.quanenix.burn.model;

public enum AlgorithmType {
	CRC_16, CUMULATIVE_SUM; 
}
