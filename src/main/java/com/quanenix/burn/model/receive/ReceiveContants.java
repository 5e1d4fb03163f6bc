/*
 * Constant text prefixes for matching received text; interface fields are implicitly public static
 * final, so users read them without an instance.
 */
package com.quanenix.burn.model.receive;

/**
 * 解析返回信息时用到的前缀
 */
public interface ReceiveContants {

    String REFIX_PAGE = "Page:";
    String REFIX_OOB = "OOB:";
    String REFIX_BLOCK = "Block:";
    String REFIX_CHIP = "Chip:";
    String REFIX_ECC = "ECC:";
    String REFIX_NAME = "Name:";
    String REFIX_VERSION = "version";
}
