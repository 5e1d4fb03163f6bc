package com.quanenix.burn.model.event;

/**
 * 事件类型
 */
public enum EventType {
    /**
     * Constants are listed in declaration order, so ordinal() follows this order.
     */
    BURN,//烧录命令
    ERASE,//擦除命令
    UPLOAD,//send命令
    CHECK, //校验命令
    CREATE_IMAGE,//生成固件
    CREATE_USB_PACKAGE, //创建USB打包文件
    CHECK_SUM,//更新校验计算设置
    DDR_BURN; //DDR 初始化用例
}
