/*
 * A partition burner that adds one boolean property, hasAllinone, with a getter and a setter.
 */
package com.quanenix.burn.model.devices;

/**
 * 镜像合并风格的烧写器
 */
public interface IOneImageBurner extends IPartitionBurner{

	boolean isHasAllinone();
	
	void setHasAllinone(boolean hasAllinone);
}
