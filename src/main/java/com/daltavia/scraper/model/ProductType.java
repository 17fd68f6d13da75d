package com.daltavia.scraper.model;

/**
 * Product type enumerator
 */
public enum ProductType {
    /**
     * Only these two values exist.
     */
    SIMPLE, VARIABLE
}
