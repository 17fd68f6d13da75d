package com.daltavia.scraper.stage.impl;

import com.daltavia.scraper.model.ProductModel;
import com.daltavia.scraper.stage.AbstractStage;

/**
 * Order matters: the margin is applied to the VAT-inclusive price and delivery is not marked up.
 * Example: 10.00 becomes 12.00, then 14.40, then 19.40, then 19.99.
 */
public class PriceCorrectionStage extends AbstractStage {

    private static final double MARGIN_MULTIPLIER = 1.20; // 20% margin
    private static final double DELIVERY_RATE = 5.0;      // £5 delivery
    private static final double VAT_RATE = 0.20;           // 20% VAT

    @Override
    public void execute() throws Exception {
        for (ProductModel product : application.getProducts()) {
            double basePrice = product.getProductPrice();

            // Add VAT
            double priceIncludingVAT = basePrice * (1 + VAT_RATE);

            // Add margin
            double withMargin = priceIncludingVAT * MARGIN_MULTIPLIER;

            // Add delivery
            double finalPrice = withMargin + DELIVERY_RATE;

            // Round UP to nearest .99
            double finalRoundedPrice = roundUpToNearest99(finalPrice);

            product.setProductPrice(finalRoundedPrice);
        }
        System.out.println("Corrected prices for " + application.getProducts().size() + " products.");
        markCompleted();
    }

    /**
     * Rounds price up to the next .99
     */
    private double roundUpToNearest99(double price) {
        // whole is used only when the price is already a whole number, e.g. 20.00 becomes 19.99,
        // which is lower than the input.
        int whole = (int) Math.ceil(price); // Round up to nearest whole pound
        if (Math.ceil(price) > price) {
            return Math.ceil(price) - 1 + 0.99; // E.g., 9.34 becomes 9.99
        }
        return whole - 1 + 0.99; // If whole number, drop down to .99
    }
}
