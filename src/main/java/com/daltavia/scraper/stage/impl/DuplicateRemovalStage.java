/*
 * Drops repeated products from the application's shared product list, keeping the first product
 * seen for each combination of identifying fields in its original position. It then refills that
 * list in place and reports how many products were removed.
 */
package com.daltavia.scraper.stage.impl;

import com.daltavia.scraper.model.ProductModel;
import com.daltavia.scraper.stage.AbstractStage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DuplicateRemovalStage extends AbstractStage {

    @Override
    public void execute() throws Exception {
        int initialCount = application.getProducts().size();

        Set<String> seenKeys = new HashSet<>();
        List<ProductModel> uniqueProducts = new ArrayList<>();

        for (ProductModel product : application.getProducts()) {
            // Fields are joined with dashes, so a null field adds the text "null"; two products
            // share a key only if every joined field matches, so the same SKU with a different
            // size stays.
            String key = product.getSku() + "-" +product.getFlavour()+"-"+product.getSize() + "-" +product.getBarcode()+"-"+product.getBrand()+"-"+product.getBarcode();
            if (!seenKeys.contains(key)) {
                seenKeys.add(key);
                uniqueProducts.add(product);
            }
        }

        // Clear original list and add unique products
        application.getProducts().clear();
        // The list is refilled rather than replaced, so any code holding the same list object sees
        // the result.
        application.getProducts().addAll(uniqueProducts);

        int removedCount = initialCount - application.getProducts().size();
        System.out.println("Removed " + removedCount + " duplicate products.");

        markCompleted();
    }
}
