/*
 * Builds the fixed list of stages and starts a StageThread at construction, so work begins as soon
 * as the handler exists. The thread is given the handler itself rather than the list alone.
 */
package com.daltavia.scraper.stage;

import com.daltavia.scraper.stage.impl.DuplicateRemovalStage;
import com.daltavia.scraper.stage.impl.ExportCsvStage;
import com.daltavia.scraper.stage.impl.GroupFlavourStage;
import com.daltavia.scraper.stage.impl.KeywordStage;
import com.daltavia.scraper.stage.impl.PriceCorrectionStage;
import com.daltavia.scraper.stage.impl.api.ApiFetchStage;
import com.daltavia.scraper.stage.impl.api.CategoryMapStage;
import com.daltavia.scraper.stage.impl.csv.CacheCsvStage;
import com.daltavia.scraper.stage.impl.csv.CacheImageStage;
import com.daltavia.scraper.stage.impl.csv.FixMalformedLinesStage;
import com.daltavia.scraper.stage.impl.csv.SkuImagePairStage;
import com.daltavia.scraper.stage.thread.StageThread;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.Data;

/**
 * Stage Handler instance
 */
@Data
public class StageHandler {

    private final List<AbstractStage> stages;
    private final StageThread thread;

    private AbstractStage activeStage;
    private Consumer<Long> completeCallback;


    public StageHandler() {
        // Stages are added in a fixed sequence, from API fetch and category mapping, through CSV
        // and image handling, to grouping and CSV export; this list order is what the thread is
        // handed.
        stages = new ArrayList<>() {{
            add(new ApiFetchStage());
            add(new CategoryMapStage());
            add(new CacheCsvStage());
            add(new FixMalformedLinesStage());
            add(new CacheImageStage());
            add(new SkuImagePairStage());
            add(new DuplicateRemovalStage());
            add(new KeywordStage());
            add(new PriceCorrectionStage());
            add(new GroupFlavourStage());
            add(new ExportCsvStage());
        }};
        thread = new StageThread(this);
        // The thread starts inside the constructor, so callers need no separate start call.
        thread.start();
    }

    public StageHandler(Consumer<Long> completeCallback) {
        // This delegates to the no-arg constructor, so the stages are built and the thread is
        // already running when the callback is stored.
        this();
        this.completeCallback = completeCallback;
    }
}
