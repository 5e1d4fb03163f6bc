/*
 * Marker type: it extends IBurner and declares no members of its own.
 */
package com.quanenix.burn.model.devices;

import com.quanenix.burn.model.define.IBurner;

public interface IDdrBurner extends IBurner{

}
