package com.daltavia.scraper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the program as a user runs it: ScraperApplication's main in its own JVM, in a temporary
 * folder holding the inputs of stubs/sample, against the wholesale API stand-in on localhost. Each
 * test then checks one job's result in what the run printed or in products.csv; one test makes a
 * run of its own with fewer inputs.
 */
class ScraperApplicationTest {

    private static String output;
    private static final Map<String, CSVRecord> rows = new HashMap<>();
    private static final List<String> exportedSkus = new ArrayList<>();

    @BeforeAll
    static void runPipeline(@TempDir Path folder) throws Exception {
        copySample(folder);
        // The catalogue's codes again and again, so that the fetch threads add products at once.
        Files.writeString(folder.resolve("skus.txt"), "W1\nW2\nP1\n".repeat(100), StandardOpenOption.APPEND);
        output = run(folder);
        try (Reader reader = Files.newBufferedReader(folder.resolve("products.csv"))) {
            for (CSVRecord row : CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader)) {
                rows.put(row.get("SKU"), row);
                exportedSkus.add(row.get("SKU"));
            }
        }
    }

    private static void copySample(Path folder) throws Exception {
        Path sample = Path.of("stubs", "sample");
        try (var paths = Files.walk(sample)) {
            for (Path path : paths.skip(1).toList()) {
                if (!path.endsWith("products.csv")) Files.copy(path, folder.resolve(sample.relativize(path).toString()));
            }
        }
    }

    /** Runs the program in folder and returns what it printed, once it has ended by itself. */
    private static String run(Path folder) throws Exception {
        Process api = new ProcessBuilder("python3", "stubs/wholesale_api.py", "0").start();
        try {
            String address = new BufferedReader(new InputStreamReader(api.getInputStream())).readLine().replace("Listening on ", "");
            File log = folder.resolve("output.txt").toFile();
            Process app = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dapi.url=" + address, "-cp", System.getProperty("java.class.path"), ScraperApplication.class.getName())
                    .directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log).start();
            boolean ended = app.waitFor(2, TimeUnit.MINUTES);
            app.destroyForcibly();
            String printed = Files.readString(log.toPath());
            assertTrue(ended, "the program did not end by itself:\n" + printed);
            return printed;
        } finally {
            api.destroy();
        }
    }

    @Test
    void fetchReportsTheUnknownCodeAndKeepsEveryFetchedProduct() {
        assertTrue(output.contains("No product found for SKU: NOPE1"));
        assertTrue(output.contains("Success: 303/304"));
        // 303 fetched products, then the feed's 4 products (C4 can't be parsed).
        assertTrue(output.contains("Total products: 307"));
        assertTrue(rows.keySet().containsAll(List.of("W1", "W2", "P1")));
    }

    @Test
    void feedProductsAreLoadedWithTheirOwnCategories() {
        assertEquals("Creatine", rows.get("C1").get("Category"));
        assertEquals("Vitamins", rows.get("C2").get("Category"));
    }

    @Test
    void malformedFeedRowIsRepaired() {
        assertTrue(output.contains("Corrected malformed line with SKU: C3"));
        assertEquals("Shaker Bottle 5\" Lid", rows.get("C3").get("Name"));
        // C4's stock is not a number, so the repair can't parse it either: it is left out.
        assertTrue(output.contains("Fixed 2 malformed lines"));
        assertFalse(rows.containsKey("C4"));
    }

    @Test
    void repeatedFeedRowIsExportedOnce() {
        assertEquals(1, Collections.frequency(exportedSkus, "C2"));
    }

    @Test
    void imagesArePairedBySkuUnderTheTopFolder() {
        assertEquals("https://images.retailer.example/tropicana-images/C1.png", rows.get("C1").get("Image"));
        assertEquals("https://images.retailer.example/tropicana-images/C2.jpg", rows.get("C2").get("Image"));
        // C3.gif is of another type.
        assertEquals("", rows.get("C3").get("Image"));
    }

    @Test
    void categoryIdsAreMappedToNames() {
        // W2 has no line in the maps: its name comes through the id that it shares with W1.
        assertEquals("Protein", rows.get("W2").get("Category"));
        assertEquals("Pre Workout, Stims", rows.get("P1").get("Category"));
    }

    @Test
    void keywordsJoinBrandFlavourCategoryAndIngredientSynonyms() {
        assertEquals("alpha,chocolate,protein,whey,muscle building", rows.get("W1").get("Keywords"));
        assertTrue(rows.get("P1").get("Keywords").startsWith("gamma,berry,pre workout, stims,pre-workout,"));
    }

    @Test
    void pricesGainVatMarginAndDeliveryAndEndIn99() {
        assertEquals("19.99", rows.get("W1").get("Price")); // 10.00 becomes 19.40
        assertEquals("22.99", rows.get("W2").get("Price")); // 12.50 becomes 23.00, a whole pound
    }

    @Test
    void flavoursAreExportedAsSimpleChildrenOfOneVariableParent() {
        String parent = rows.get("W1").get("ParentSKU");
        assertEquals(parent, rows.get("W2").get("ParentSKU"));
        assertEquals("variable", rows.get(parent).get("Type"));
        assertEquals("Whey Protein", rows.get(parent).get("Name"));
        assertEquals("simple", rows.get("W1").get("Type"));
        assertEquals("simple", rows.get("W2").get("Type"));
        // C2 has no flavour and no size: it is its group's variable parent, with no "-P" twin.
        assertEquals("variable", rows.get("C2").get("Type"));
        assertFalse(rows.containsKey("C2-P"));
    }

    @Test
    void runWithNoImageFolderAndNothingToExportStillEnds(@TempDir Path folder) throws Exception {
        copySample(folder);
        Files.move(folder.resolve("tropicana-images"), folder.resolve("moved-images"));
        Files.writeString(folder.resolve("skus.txt"), "");
        Files.writeString(folder.resolve("DropshipProductFeed.csv"), Files.readAllLines(folder.resolve("DropshipProductFeed.csv")).getFirst());
        String printed = run(folder);
        assertTrue(printed.contains("Paired 0 images with SKUs."));
        assertTrue(printed.contains("No grouped products to export."));
    }

    @Test
    void totalTimeIsPrintedWhenAllStagesAreDone() {
        assertTrue(output.matches("(?s).*Stage completed: ExportCsvStage\\s+Total time: \\d+ ms\\s*"));
    }
}
