/*
 * Replaces each product's category value, treated as a category ID, with a category name. Two
 * SKU-keyed files, one of names and one of IDs, are joined on SKU into an ID-to-name table.
 */
package com.daltavia.scraper.stage.impl.api;

import com.daltavia.scraper.stage.AbstractStage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryMapStage extends AbstractStage {

    @Override
    public void execute() throws Exception {
        Map<String, String> skuToCategoryName = new HashMap<>();
        Map<String, String> skuToCategoryId = new HashMap<>();
        Map<String, String> categoryIdToName = new HashMap<>();

        List<String> nameMapLines = Files.readAllLines(Paths.get("cat-name-map.txt"));
        // The first line is skipped as a header. Splitting only at the first comma keeps commas in
        // names: A1,"Whey, Isolate" maps A1 to "Whey, Isolate" once the quotes are stripped below.
        for (String line : nameMapLines.subList(1, nameMapLines.size())) { // Skip header line
            String[] parts = line.split(",", 2); // Split only on the first comma
            if (parts.length == 2) {
                skuToCategoryName.put(parts[0].trim(), parts[1].trim());
            }
        }

        List<String> idMapLines = Files.readAllLines(Paths.get("cat-id-map.txt"));
        for (String line : idMapLines.subList(1, idMapLines.size())) { // Skip header line
            String[] parts = line.split(",", 2); // Split only on the first comma
            if (parts.length == 2) {
                skuToCategoryId.put(parts[0].trim(), parts[1].trim());
            }
        }

        // Associate category names with IDs based on SKU
        for (String sku : skuToCategoryName.keySet()) {
            String categoryName = skuToCategoryName.get(sku);
            String categoryId = skuToCategoryId.get(sku);

            if (categoryId != null && categoryName != null) {
                // SKUs in only one file are dropped; when SKUs share an ID, HashMap iteration
                // order decides which name is kept.
                categoryIdToName.put(categoryId, categoryName.replaceAll("\"",""));
            }
        }

        application.getProducts().forEach(product -> {
            String category = product.getFilterByCategory();
            // A category with no mapped name becomes null.
            product.setFilterByCategory(categoryIdToName.get(category));
        });

        System.out.println("Category mapping completed. Total categories: " + categoryIdToName.size());
        markCompleted();
    }
}
