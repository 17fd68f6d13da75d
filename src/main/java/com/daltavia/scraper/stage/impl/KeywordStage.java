/*
 * Builds a comma-separated keyword string for each product and stores it on the product. Each
 * string holds the brand, the flavour and the category, a pre-workout tag when the category
 * contains "pre", and, for each table term found in the nutritional information, that term plus
 * its synonyms.
 */
package com.daltavia.scraper.stage.impl;

import com.daltavia.scraper.model.ProductModel;
import com.daltavia.scraper.stage.AbstractStage;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeywordStage extends AbstractStage {

    /**
     * Keys are matched as substrings of the lowercased nutritional information; Map.ofEntries
     * gives no fixed iteration order, so synonym keywords may come out in a different order
     * between runs.
     */
    private final Map<String, List<String>> keywordSynonyms = Map.ofEntries(
            Map.entry("bcaa", List.of("recovery", "muscle repair")),
            Map.entry("eaa", List.of("essential amino acids", "muscle support")),
            Map.entry("glutamine", List.of("recovery", "gut health")),
            Map.entry("electrolytes", List.of("hydration", "performance")),
            Map.entry("betaine", List.of("strength", "power output")),
            Map.entry("l-carnitine", List.of("fat metabolism", "energy")),
            Map.entry("cla", List.of("fat loss", "lean muscle")),
            Map.entry("green tea", List.of("metabolism", "antioxidants")),
            Map.entry("multivitamin", List.of("wellness", "health support")),
            Map.entry("probiotic", List.of("gut health", "digestion")),
            Map.entry("fiber", List.of("digestion", "satiety")),
            Map.entry("omega 3", List.of("heart health", "brain support")),
            Map.entry("fish oil", List.of("omega 3", "anti-inflammatory")),
            Map.entry("collagen", List.of("joints", "skin", "hair")),
            Map.entry("vitamin d", List.of("bone health", "immunity")),
            Map.entry("turmeric", List.of("anti-inflammatory", "joint support")),
            Map.entry("curcumin", List.of("inflammation", "mobility")),
            Map.entry("hmb", List.of("muscle retention", "strength")),
            Map.entry("l-arginine", List.of("pump", "blood flow")),
            Map.entry("mct", List.of("keto", "energy", "healthy fats")),
            Map.entry("dhea", List.of("hormonal support", "muscle")),
            Map.entry("zma", List.of("sleep", "testosterone", "recovery")),
            Map.entry("l-theanine", List.of("relaxation", "focus")),
            Map.entry("casein", List.of("slow release protein", "nighttime")),
            Map.entry("whey", List.of("protein", "muscle building")),
            Map.entry("isolate", List.of("lean protein", "low carb"))
    );

    @Override
    public void execute() throws Exception {
        for (ProductModel product : application.getProducts()) {
            product.setKeywords(generateKeywords(product));
        }
        System.out.println("Generated keywords for " + application.getProducts().size() + " products.");
        markCompleted();
    }

    public String generateKeywords(ProductModel product) {
        Set<String> keywords = new LinkedHashSet<>();

        // Nutritional information, brand and flavour are used without null checks, so each must be
        // non-null; the category is the only field tested.
        String ingredientsLower = product.getNutritionalInformation().toLowerCase();

        keywords.add(product.getBrand().toLowerCase());
        keywords.add(product.getFlavour().toLowerCase());

        if(product.getFilterByCategory() != null && !product.getFilterByCategory().isEmpty()){
            String categoryLower = product.getFilterByCategory().toLowerCase();
            keywords.add(categoryLower);
            // This is a substring test, so any category containing "pre" adds the tag right after
            // the category itself.
            if(categoryLower.contains("pre")){
                keywords.add("pre-workout");
            }
        }

        // Terms and synonyms go into the same ordered set, so a word reached twice, such as
        // "recovery" from both bcaa and glutamine, appears once at its first position.
        for (String key : keywordSynonyms.keySet()) {
            if (ingredientsLower.contains(key)) {
                keywords.add(key);
                keywords.addAll(keywordSynonyms.get(key));
            }
        }

        // Example: brand "Foo", flavour "Vanilla", category "Pre Workout" and ingredients
        // mentioning only whey give "foo,vanilla,pre workout,pre-workout,whey,protein,muscle
        // building".
        return String.join(",", keywords);
    }
}
