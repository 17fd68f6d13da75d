/*
 * Holds products sharing one base name; the name is set at construction and the list starts empty.
 */
package com.daltavia.scraper.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor @Getter
public class ProductGroupModel {

    private final String baseName;
    private final List<ProductModel> products = new ArrayList<>();

}
