/*
 * Wraps a nested enum of three product lines: STB, TV and CAM.
 */
package com.quanenix.burn.model;

public class ProductLine {
public enum PRODUCTLINE{
	STB,
	TV,
	CAM
}
}
