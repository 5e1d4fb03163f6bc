package com.quanenix.burn.model.define;

/**
 * 用于描述所有的烧录版
 * 此抽象类用于描述所有在烧写完成之后，烧写器可以
 * 进行坏块检查
 */
public interface ICheckerBoard  extends IBurner,ICheckable{

}
