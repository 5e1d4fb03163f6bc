/*
 * Adds to the partition burner a boolean flag that chooses whether a partition table is created.
 */
package com.quanenix.burn.model.devices;

/**
 * emmc烧写器
 */
public interface IEmmcBurner extends IPartitionBurner{

	/**
	 * 是否创建分区表
	 * @return
	 */
	boolean isCreatePartitionTable();
	
	void setCreatePartitionTable(boolean isCreatePartitionTable);
}
