package com.daltavia.scraper.stage.impl.csv;

import com.daltavia.scraper.stage.AbstractStage;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class CacheImageStage extends AbstractStage {

    @Override
    public void execute() {
        File folder = application.getImageFolder();

        try {
            // Without the folder there are no images to cache, and the stage completes.
            if (folder == null || !folder.exists() || !folder.isDirectory()) {
                markCompleted();
                return;
            }

            String folderName = folder.getName();

            // The walk is recursive, but the URL uses only the top folder name plus the file name.
            // Images in subfolders therefore map to the top folder, and a repeated file name
            // without its extension (the SKU key) overwrites the earlier entry.
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                paths.filter(this::isImage)
                    .forEach(path -> {
                        String filename = path.getFileName().toString();

                        // Encode the folderName and filename to safely use them in a URL
                        String encodedFolderName = URLEncoder.encode(folderName, StandardCharsets.UTF_8).replace("+", "%20");
                        // URLEncoder encodes spaces as '+'. Replacing that gives path encoding,
                        // e.g. "My Tub.png" becomes "My%20Tub.png". A literal '+' was already
                        // encoded as %2B, so it is unaffected.
                        String encodedFileName = URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");

                        String url = "https://images.retailer.example/" + encodedFolderName + "/" + encodedFileName;

                        application.getCachedImages().put(filename.substring(0, filename.lastIndexOf('.')), url);
                    });
            }

            System.out.println("Cached Name -> URL Map: " + application.getCachedImages().size());
            markCompleted();
        } catch (Exception exception) {
            exception.printStackTrace();
            // A failed walk is not retried: the stage completes with the images cached so far.
            markCompleted();
        }
    }

    private boolean isImage(Path path) {
        String name = path.getFileName().toString().toLowerCase();
        // The check ignores case and accepts only .png and .jpg, so ".jpeg" files are skipped.
        return name.endsWith(".png") || name.endsWith(".jpg");
    }
}
