package com.daltavia.scraper.stage.impl;

import com.daltavia.scraper.model.ProductGroupModel;
import com.daltavia.scraper.model.ProductModel;
import com.daltavia.scraper.model.ProductType;
import com.daltavia.scraper.stage.AbstractStage;

import java.io.FileWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Writes each group as one parent product row followed by its children to products.csv in the
 * working directory, replacing any existing file.
 */
public class ExportCsvStage extends AbstractStage {

    @Override
    public void execute() throws Exception {
        List<ProductGroupModel> groupedProducts = application.getGroupedProducts();

        // With nothing to export the stage completes without writing products.csv.
        if (groupedProducts == null || groupedProducts.isEmpty()) {
            System.out.println("No grouped products to export.");
            markCompleted();
            return;
        }

        try (Writer writer = new FileWriter("products.csv");
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT
                     .withHeader("SKU","Name","FancyName","Type","ParentSKU","Tax","Stock","Barcode","Brand","Flavour","Category","Description","Size","Price","ExpiryDate","Image","Keywords"))) {

            for (ProductGroupModel group : groupedProducts) {
                List<ProductModel> products = group.getProducts();

                if (products.isEmpty()) continue;

                // Find the parent product - the first one without flavour/size, otherwise the first one
                ProductModel parentProduct = selectParentProduct(products);

                // A parent with a flavour or a size is also one of the group's variations; a blank
                // value counts as none, as in selectParentProduct.
                boolean parentIsVariation = parentProduct.getFlavour() != null && !parentProduct.getFlavour().isBlank()
                        || parentProduct.getSize() != null && !parentProduct.getSize().isBlank();

                // For SKU "ABC" this prints a variable row "ABC-P" and then a simple row "ABC" whose
                // parent is "ABC-P".
                if(parentIsVariation){
                    // Print parent variable product - with no flavour
                    printProductRecord(csvPrinter, parentProduct, ProductType.VARIABLE, null,"P");

                    // Print parent single product - with flavour
                    printProductRecord(csvPrinter, parentProduct, ProductType.SIMPLE, parentProduct.getSku()+"-P", null);
                } else {
                    // Print parent variable product - with no flavour
                    printProductRecord(csvPrinter, parentProduct, ProductType.VARIABLE, null,null);
                }

                // Print child products - skip parent
                for (ProductModel child : products) {
                    // This compares identity, so only the chosen parent instance is skipped and an
                    // equal but distinct product is still printed.
                    if (child == parentProduct) continue;

                    // This must match the SKU the variable row was printed under, which has the
                    // "-P" suffix only when the parent is also a variation.
                    printProductRecord(csvPrinter, child, ProductType.SIMPLE, parentProduct.getSku() + (parentIsVariation?"-P":""), null);
                }
            }

            csvPrinter.flush();
            System.out.println("Exported grouped products to products.csv");
        }

        markCompleted();
    }

    /**
     * The values must stay in the same order as the header columns in execute. A non-null
     * skuExtension is appended after a hyphen.
     */
    private void printProductRecord(CSVPrinter csvPrinter, ProductModel product, ProductType type, String parentSku, String skuExtension) throws Exception {
        csvPrinter.printRecord(
                product.getSku() + (skuExtension != null ? "-"+skuExtension : ""),
                product.getBaseName(true, true),
                product.getBaseName(true, false),
                type.name().toLowerCase(),
                parentSku != null ? parentSku : "",
                product.getTax(),
                product.getStockLevel(),
                product.getBarcode(),
                product.getBrand(),
                product.getFlavour(),
                product.getFilterByCategory(), // Category
                product.getNutritionalInformation(), // Description
                product.getSize(),
                product.getProductPrice(),
                product.getExpiryDate(),
                product.getImageUrl(),
                product.getKeywords()
        );
    }

    /**
     * The caller skips empty groups, so products is never empty here. getFirst would throw on an
     * empty list.
     */
    private ProductModel selectParentProduct(List<ProductModel> products) {
        for (ProductModel product : products) {
            if ((product.getFlavour() == null || product.getFlavour().isBlank())
                    && (product.getSize() == null || product.getSize().isBlank())) {
                return product;
            }
        }
        // fallback - return the first product
        return products.getFirst();
    }
}
