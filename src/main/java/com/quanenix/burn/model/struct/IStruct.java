package com.quanenix.burn.model.struct;

/**
 * 这里面定义了Struct的一些等同于C语言里面的结构体操作回去POJO的操作
 */
public interface IStruct {
    /**
     * 构造方法
     */
    boolean build(int[] data);

    /**
     * 获取保存的数据
     */
    int[] getData();
}
