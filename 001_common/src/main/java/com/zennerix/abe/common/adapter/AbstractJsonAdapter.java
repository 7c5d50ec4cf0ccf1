package com.zennerix.abe.common.adapter;

/**
 * Json格式适配器
 **/
public abstract class AbstractJsonAdapter implements ModelAdapter{
}
