package com.daltavia.scraper.stage.impl.csv;

import com.daltavia.scraper.model.ProductModel;
import com.daltavia.scraper.stage.AbstractStage;

import java.util.Map;

public class SkuImagePairStage extends AbstractStage {

    @Override
    public void execute() {
        // Only products that received a URL are counted.
        int pairedCount = 0;
        Map<String, String> cachedImages = application.getCachedImages();

        // 1. Pair SKUs with image URLs and log missing SKUs
        for (ProductModel product : application.getProducts()) {
            String sku = product.getSku();
            // Keys written by CacheImageStage are file names without their extension, so the SKU
            // must equal such a name exactly, case included.
            if (!cachedImages.containsKey(product.getSku())) {
                System.out.println("Image not found for SKU: " + sku);
                continue;
            }

            // 2. Pair the SKU with the image URL
            product.setImageUrl(cachedImages.get(sku));
            pairedCount++;
        }

        // 3. Log paired images
        System.out.println("Paired " + pairedCount + " images with SKUs.");

        markCompleted();
    }

}
