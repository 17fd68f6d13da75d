package com.daltavia.scraper.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The generated constructor takes every field, final or not, in declaration order.
 */
@Data @AllArgsConstructor
public class ProductModel {
    private final String sku, name, tax;
    private final int stockLevel;
    private final String barcode, brand, flavour;
    private String filterByCategory;
    private final String nutritionalInformation, size;
    private double productPrice;

    private final String expiryDate;
    private String imageUrl, keywords, trimmedName;

    /**
     * Gets the base name for this product
     *
     * @param removeFlavour if the flavour should be removed from the name
     * @param removeSize if the size should be removed from the name
     * @return the product base name
     */
    public String getBaseName(boolean removeFlavour, boolean removeSize) {
        // Example: "Whey Chocolate 2kg" with flavour "Chocolate" and size "2kg" gives "Whey".
        String name = this.name;
        // Only matches preceded by a space are removed, but every such match is removed.
        if (flavour != null && !flavour.isBlank() && removeFlavour) name = name.replace(" " + flavour, "");
        if (size != null && !size.isBlank() && removeSize) name = name.replace(" " + size, "");

        return name.trim();
    }

}
