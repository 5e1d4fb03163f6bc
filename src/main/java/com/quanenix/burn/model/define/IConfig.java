package com.quanenix.burn.model.define;

/**
 *	用于描述所有在烧写工具中可以显示并且被序列化的配置
 */
public interface IConfig {

}
