/*
 * Holds the shared state of a scraping run and starts the run. Constructing it registers the
 * static instance, then builds a StageHandler whose stages read that instance through get(), along
 * with the shared product lists and image cache.
 */
package com.daltavia.scraper;

import com.daltavia.scraper.model.ProductGroupModel;
import com.daltavia.scraper.model.ProductModel;
import com.daltavia.scraper.stage.StageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class ScraperApplication {

    private static ScraperApplication instance;

    private final File imageFolder, csvFile;
    private final StageHandler stageHandler;
    private final Map<String, String> cachedImages = new HashMap<>();
    private final List<ProductModel> products = Collections.synchronizedList(new ArrayList<>());
    private final List<ProductGroupModel> groupedProducts = new ArrayList<>();


    public ScraperApplication() {
        // This assignment must come before the StageHandler is built, because each stage's
        // initializer calls get() during construction and would otherwise receive null.
        instance = this;

        // Both paths resolve against the working directory.
        csvFile = new File("DropshipProductFeed.csv");
        imageFolder = new File("tropicana-images");
        stageHandler = new StageHandler(value -> System.out.println("Total time: " + value + " ms"));
    }


    // Static helpers

    public static ScraperApplication get() {
        return instance;
    }

    public static void main(String[] args) {
        new ScraperApplication();
    }

}
