/*
 * Lists the two platform types, NonCA and CA, as plain constants.
 */
package com.quanenix.burn.model;

public enum PlatformType {// 表示平台类型
	NonCA,
	CA
}
