/*
 * Reads the product CSV line by line and parses each data line on its own against a header taken
 * from the first line. Each line that parses adds one ProductModel to the application's product
 * list. Lines that fail are recorded by their file line number in a static list that
 * FixMalformedLinesStage reads later, so this stage has to run before that one.
 */
package com.daltavia.scraper.stage.impl.csv;

import com.daltavia.scraper.model.ProductModel;
import com.daltavia.scraper.stage.AbstractStage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class CacheCsvStage extends AbstractStage {

    /**
     * Static, so it is shared across instances, and nothing in this class clears it; a second run
     * appends the same line numbers again.
     */
    public static final List<Integer> MALFORMED_LINES = new ArrayList<>();

    @Override
    public void execute() throws Exception {
        try (BufferedReader br = new BufferedReader(new FileReader(application.getCsvFile()))) {
            // Read the header line
            String headerLine = br.readLine();
            if (headerLine == null) {
                System.out.println("CSV file is empty");
                markCompleted();
                return;
            }

            // The header is split on every comma with no quote handling, and each data line is
            // then matched to those names by position.
            CSVFormat format = CSVFormat.DEFAULT
                    .withHeader(headerLine.split(","))
                    .withTrim()
                    .withIgnoreSurroundingSpaces();

            // The counter starts at 1 for the header, so the first data line is 2;
            // FixMalformedLinesStage counts from 0 and increments before checking, so both use the
            // same numbers.
            int lineNumber = 1;
            String line;
            while ((line = br.readLine()) != null) {
                lineNumber++;
                try {
                    StringReader stringReader = new StringReader(line);
                    // Because each line is parsed alone, a quoted field that spans lines fails
                    // here. A blank line yields no record, so get(0) throws and that line is
                    // recorded too.
                    CSVRecord record = format.parse(stringReader).getRecords().get(0);
                    ProductModel productModel = new ProductModel(
                            record.get("ProductCode"),
                            record.get("TranslationName"),
                            record.get("Tax"),
                            Integer.parseInt(record.get("StockLevel")),
                            record.get("Barcode"),
                            record.get("Brand"),
                            record.get("Flavour"),
                            record.get("FilterByCategory"),
                            record.get("NutritionalInformation"),
                            record.get("Size"),
                            Double.parseDouble(record.get("ProductPrice")),
                            record.get("ExpiryDate"),
                            "", "", record.get("TranslationName")
                    );

                    application.getProducts().add(productModel);

                } catch (Exception e) {
                    // A missing column or a non-numeric StockLevel or ProductPrice also ends up
                    // here.
                    MALFORMED_LINES.add(lineNumber); // Track malformed line number

                    System.err.println("Skipping malformed line " + lineNumber + ": " + e.getMessage());
                }
            }
        }

        System.out.println("Cached Products from CSV: " + application.getProducts().size());
        markCompleted();
    }

}
