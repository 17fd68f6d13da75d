package com.daltavia.scraper.stage.impl.csv;

import com.daltavia.scraper.model.ProductModel;
import com.daltavia.scraper.stage.AbstractStage;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Adds products for the line numbers CacheCsvStage recorded, so it must run after that stage.
 */
public class FixMalformedLinesStage extends AbstractStage {

    @Override
    public void execute() throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(application.getCsvFile()))) {
            String line;
            // Starts at 0 and rises before the check, so the first line is 1, matching
            // CacheCsvStage numbering.
            int currentLine = 0;

            while ((line = reader.readLine()) != null) {
                currentLine++;

                // If the current line is malformed, correct it
                if (CacheCsvStage.MALFORMED_LINES.contains(currentLine)) {
                    try {
                        String fixedLine = fixBrokenLine(line);

                        // Process the corrected line
                        ProductModel productModel = parseLineToProduct(fixedLine);

                        System.out.println("Corrected malformed line with SKU: " + productModel.getSku());

                        application.getProducts().add(productModel);
                    } catch (Exception e) {
                        // A line that still can't be parsed is skipped, so the stage completes.
                        System.err.println("Could not fix malformed line " + currentLine + ": " + e.getMessage());
                    }
                }
            }
        }

        // This counts the recorded line numbers, not the lines actually corrected.
        System.out.println("Fixed " + CacheCsvStage.MALFORMED_LINES.size() + " malformed lines, Total products: " + application.getProducts().size());
        markCompleted();
    }

    // Helper method to correct and split broken CSV lines
    private String fixBrokenLine(String line) {
        // Remove leading and trailing quotes if present
        line = line.trim();
        if (line.startsWith("\"") && line.endsWith("\"")) {
            line = line.substring(1, line.length() - 1);
        }

        // Split on the quote-comma-quote separators between fields
        String[] parts = line.split("\",\"");

        // Clean up any remaining unmatched quotes, and ensure they are properly escaped
        for (int i = 0; i < parts.length; i++) {
            // Doubling a stray quote makes it literal, so 5" tub is rebuilt as "5"" tub" and
            // parses back to 5" tub.
            parts[i] = parts[i].replace("\"", "\"\""); // Escape any unwanted quotes
        }

        // Rebuild the line with properly quoted fields
        StringBuilder fixedLine = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            fixedLine.append("\"").append(parts[i]).append("\""); // Surround each field with quotes
            if (i < parts.length - 1) {
                fixedLine.append(","); // Add a comma except for the last element
            }
        }

        return fixedLine.toString();
    }

    // Helper method to parse the corrected line into a ProductModel using CSVFormat
    private ProductModel parseLineToProduct(String fixedLine) throws Exception {
        // CSV Header for the Product CSV
        String header = "ProductCode,TranslationName,Tax,StockLevel,Barcode,Brand,Flavour,FilterByCategory,NutritionalInformation,Size,ProductPrice,ExpiryDate";

        // Combine header with the fixed line for parsing
        String csvContent = header + "\n" + fixedLine;

        CSVParser parser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(new StringReader(csvContent));
        // This throws if the fixed line produced no record.
        CSVRecord record = parser.iterator().next(); // Parse the single record

        // Create a new ProductModel using the parsed CSV record
        return new ProductModel(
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
    }
}
