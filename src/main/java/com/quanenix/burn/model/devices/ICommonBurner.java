/*
 * Marker type: it extends IEmmcBurner and declares no members of its own.
 */
package com.quanenix.burn.model.devices;

public interface ICommonBurner extends IEmmcBurner{

}
