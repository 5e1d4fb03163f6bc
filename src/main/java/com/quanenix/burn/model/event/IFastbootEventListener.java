package com.quanenix.burn.model.event;

import com.quanenix.burn.model.PartitionItem;

import java.util.List;

/**
 * 监听事件的接口
 */
public interface IFastbootEventListener {

    /**
     * 事件发送后发生
     */
    void started(FastbootEvent event);

    /**
     * 事件发生完成之后回调
     */
    void finished(FastbootEvent event);

    /**
     * 高亮指定条目
     * @param partitionItem 条目
     */
    void hightLight(List<PartitionItem> partitionItem);

    /**
     * 更新读取的大小
     */
    void updateLength(long readLength);
}
