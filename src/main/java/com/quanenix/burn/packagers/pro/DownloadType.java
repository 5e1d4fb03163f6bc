/*
 * Three download modes, each holding a fixed integer code that getCode returns.
 */
package com.quanenix.burn.packagers.pro;

public enum DownloadType
{
    FORCE(0),
    BASIC(1),
    SN(2);
    
    private int enumCode;
    
    DownloadType(int code){
        enumCode = code;
    }
    
    public int getCode(){
        return enumCode;
    }
}
