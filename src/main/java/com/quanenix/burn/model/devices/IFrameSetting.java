package com.quanenix.burn.model.devices;

/**
 * 烧写器边框
 * 用于描述在一个标签页中的烧写器的边框，
 * 此配置一般描述一款板子
 */
public interface IFrameSetting {

}
