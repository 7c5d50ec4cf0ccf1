package com.zennerix.abe.common.adapter;

/**
 * 抽象XmlAdapter
 *
 */
public abstract class AbstractXmlAdapter implements ModelAdapter {

}
