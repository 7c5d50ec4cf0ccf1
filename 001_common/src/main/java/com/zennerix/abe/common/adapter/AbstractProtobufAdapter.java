package com.zennerix.abe.common.adapter;

/**
 * Protobuf格式适配器
 **/
public abstract class AbstractProtobufAdapter implements ModelAdapter{
}
