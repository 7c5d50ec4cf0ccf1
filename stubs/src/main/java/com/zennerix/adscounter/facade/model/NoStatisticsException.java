package com.zennerix.adscounter.facade.model;

/**
 * Stand-in for the maker's adscounter facade (not available here): the message was not counted.
 */
public class NoStatisticsException extends Exception {
}
