/*
 * Buckets the application's products by their trimmed, lowercased base name. It then replaces the
 * application's grouped-product list with one group per distinct name, in the order each name
 * first appears.
 */
package com.daltavia.scraper.stage.impl;

import com.daltavia.scraper.model.ProductGroupModel;
import com.daltavia.scraper.model.ProductModel;
import com.daltavia.scraper.stage.AbstractStage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupFlavourStage extends AbstractStage {

    @Override
    public void execute() throws Exception {
        Map<String, ProductGroupModel> groupsMap = new LinkedHashMap<>();

        List<ProductModel> products = application.getProducts();
        for (ProductModel product : products) {
            String baseName = product.getBaseName(true, true).trim();

            // The lowercased name is both the map key and the argument ProductGroupModel::new
            // receives, so base names differing only in case or surrounding spaces share one
            // group.
            ProductGroupModel group = groupsMap.computeIfAbsent(baseName.toLowerCase(), ProductGroupModel::new);
            group.getProducts().add(product);
        }

        // Clear original grouped products and add grouped lists
        application.getGroupedProducts().clear();
        application.getGroupedProducts().addAll(groupsMap.values());
        groupsMap.clear();

        System.out.println("Grouped " + application.getGroupedProducts().size() + " unique products by name and size.");

        markCompleted();
    }
}
