/*
 * Loads one product for each line of skus.txt by posting a lookup request for each trimmed SKU to
 * a product-details service, using a fixed pool of worker threads. Each worker turns the JSON
 * reply into a ProductModel and adds it straight to the application's product list. The task
 * results therefore carry nothing, and the futures are used only to wait. Shared atomic counters
 * and a synchronized printer report progress on one console line.
 */
package com.daltavia.scraper.stage.impl.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.daltavia.scraper.model.ProductModel;
import com.daltavia.scraper.stage.AbstractStage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiFetchStage extends AbstractStage {

    /**
     * Read once when the class loads, so the api.url system property must be set before then to
     * take effect.
     */
    private static final String API_URL = System.getProperty("api.url", "https://www.tropicanawholesale.com/Services/ProductDetails.asmx/GetProductDetailsByCode");
    private static final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * At most this many requests run at once; the remaining tasks wait in the executor's queue.
     */
    private static final int THREAD_POOL_SIZE = 40; // Adjust based on system capability

    @Override
    public void execute() throws Exception {
        Path inputFile = Paths.get("skus.txt");
        // Every line becomes a task; a blank line is trimmed to an empty SKU and is still sent.
        List<String> skus = Files.readAllLines(inputFile);

        int total = skus.size();
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        List<Future<Optional<ProductModel>>> futures = new ArrayList<>();
        // Worker threads update both counters; completedCount counts every finished task, whether
        // it found a product, found none or failed.
        AtomicInteger completedCount = new AtomicInteger();
        AtomicInteger successCount = new AtomicInteger();

        System.out.println("Fetching product data from API...");

        for (String s : skus) {
            String sku = s.trim();
            futures.add(executor.submit(() -> {
                try {
                    // A non-200 reply comes back empty and is logged as not found; a parse or
                    // missing-field error is thrown and handled by the catch below.
                    Optional<ProductModel> info = fetchProduct(sku);
                    int done = completedCount.incrementAndGet();
                    if (info.isPresent()) {
                        successCount.incrementAndGet();
                        application.getProducts().add(info.get());
                    } else {
                        System.err.println("No product found for SKU: " + sku);
                    }
                    printProgress(done, total, successCount.get());
                } catch (Exception e) {
                    int done = completedCount.incrementAndGet();
                    printProgress(done, total, successCount.get());
                    System.err.println("Error processing SKU: " + sku + " - " + e.getMessage());
                }
                return Optional.empty();
            }));
        }

        // Waiting on each future in turn returns only after every task is done; the tasks catch
        // their own exceptions.
        for (Future<Optional<ProductModel>> future : futures) {
            try {
                future.get(); // wait for each product fetch to complete
            } catch (Exception ignored) {}
        }

        executor.shutdown();
        // The leading newline ends the progress line that printProgress keeps overwriting.
        System.out.println("\nCompleted fetching products. Success: " + successCount.get() + "/" + total);

        markCompleted();
    }

    private Optional<ProductModel> fetchProduct(String sku) throws Exception {
        // Step 1: Create the outer JSON object
        JsonObject requestJson = new JsonObject();

        // Step 2: Create the inner "request" object
        JsonObject inner = new JsonObject();
        inner.addProperty("ProductCode", sku);
        inner.addProperty("LanguageID", 1);
        inner.addProperty("DomainNameID", 1);
        inner.addProperty("ProductPriceListId", 32735);

        // Step 3: Wrap inner object under "request"
        requestJson.add("request", inner);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(API_URL))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(requestJson.toString()))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Any status other than 200 is treated as a missing product rather than an error.
        if (response.statusCode() != 200) return Optional.empty();

        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        // If "d" or "Product" is absent, a null is dereferenced here or below, and the worker
        // counts the SKU as an error.
        JsonObject product = root.getAsJsonObject("d").getAsJsonObject("Product");

        // Image
        String imageUrl = getImageUrl(product);
        // A missing image is only logged; the product is still built with an empty image URL.
        if (imageUrl.isEmpty()) {
            System.err.println("No image found for SKU: " + sku);
        }

        // Final model
        ProductModel productModel = new ProductModel(
                sku,
                product.get("ProductName").getAsString(),
                "VAT",
                product.get("ProductStockCheck").getAsJsonObject().get("StockLevel").getAsInt(),
                getFromAttributes(product, "Barcode"),
                getFromAttributes(product, "Brand"),
                getFromAttributes(product, "Flavour"),
                product.get("ProductCategoryID").getAsString(),
                getFromAttributes(product, "NutritionalInformation"),
                getFromAttributes(product, "Size"),
                product.get("ProductPrice").getAsJsonObject().get("Price").getAsDouble(),
                getFromAttributes(product, "ExpiryDate"),
                imageUrl,
                "",
                product.get("ProductName").getAsString()
        );
        return Optional.of(productModel);
    }

    /**
     * Synchronized so that each message is written whole; the carriage return sends each message
     * back to the start of the same line.
     */
    private synchronized void printProgress(int done, int total, int success) {
        String message = String.format("Progress: %d/%d | Success: %d", done, total, success);
        System.out.print("\r" + message);
        System.out.flush();
    }

    /**
     * Returns an empty string when the Attributes object or the key is absent.
     */
    private String getFromAttributes(JsonObject product, String key){
        JsonObject attributes = product.getAsJsonObject("Attributes");
        if (attributes != null && attributes.has(key)) {
            return attributes.get(key).getAsString();
        }
        return "";
    }
    /**
     * Takes the LARGE path of the first DEFAULT image and prefixes the site host; with no DEFAULT
     * images it returns an empty string.
     */
    private static String getImageUrl(JsonObject product) {
        JsonObject images = product.getAsJsonObject("ProductImages");
        if (images != null && images.has("DEFAULT")) {
            JsonArray imageList = images.getAsJsonObject("DEFAULT").getAsJsonArray("Images");
            if (imageList != null && !imageList.isEmpty()) {
                JsonObject firstImage = imageList.get(0).getAsJsonObject();
                return ("https://www.tropicanawholesale.com" +
                        firstImage.getAsJsonObject("Sizes")
                                .getAsJsonObject("LARGE")
                                .get("ImagePath")
                                .getAsString());
            }
        }
        return "";
    }
}
