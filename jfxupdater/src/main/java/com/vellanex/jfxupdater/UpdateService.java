/*
 * Fetches an update descriptor JSON over HTTP and downloads the file it names into a given
 * directory. download builds the descriptor URL from the configured url and reads the descriptor's
 * fileName field. It derives the file URL from that field and passes both to downloadUpdate, which
 * streams the file to disk under the same name. A non-200 status, a connection failure or an
 * unwritable target reaches the caller as an IOException.
 */
package com.vellanex.jfxupdater;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;

public class UpdateService {
    private static final String JSON_FILE_NAME_KEY = "fileName";
    private final Path downloadPath;
    private final String url;

    UpdateService(Path downloadPath, String url) {
        this.downloadPath = downloadPath;
        this.url = url;
    }

    /**
     * download update version
     *
     * @throws IOException if error happens when downloading file
     */
    public void download() throws IOException {
        String jsonUrl = url;
        // A url ending in .json is the descriptor itself. Otherwise url is treated as a directory
        // and update.json is appended directly, so such a url needs a trailing slash.
        boolean hasEnding = jsonUrl.endsWith(".json");

        if (!hasEnding) {
            jsonUrl += "update.json";
        }
        try {
            HttpClient client = HttpClient.newBuilder().build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(jsonUrl)).GET().build();
            // The whole body is read into a string before Jackson parses it.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("Invalid server response: " + response);
            }
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode node = objectMapper.readTree(response.body());
            String fileUrl = url;
            if (hasEnding) {
                String[] parts = fileUrl.split("/");
                fileUrl = fileUrl.replace(parts[parts.length - 1], node.get(JSON_FILE_NAME_KEY).asText());
            } else {
                fileUrl = fileUrl + node.get(JSON_FILE_NAME_KEY).asText();
            }

            downloadUpdate(node, fileUrl);

        } catch (InterruptedException e) {
            // Restores the thread's interrupt status; download then returns without throwing.
            Thread.currentThread().interrupt();
        }
    }

    private void downloadUpdate(JsonNode node, String fileUrl) throws IOException {
        // Only spaces are percent-encoded; other characters from fileName pass into the URL
        // unchanged.
        URL updateUrl = new URL(fileUrl.replace(" ", "%20"));
        try (final ReadableByteChannel readChannel = Channels.newChannel(updateUrl.openStream())) {
            // The file is saved under the JSON fileName inside downloadPath, and FileOutputStream
            // overwrites any existing file of that name.
            try (final FileOutputStream stream = new FileOutputStream(downloadPath.toAbsolutePath().toString() + File.separator + node.get(JSON_FILE_NAME_KEY).asText())) {
                // The source channel is blocking, so transferFrom keeps reading until the stream
                // ends; Long.MAX_VALUE only removes the size limit.
                stream.getChannel().transferFrom(readChannel, 0, Long.MAX_VALUE);
            } catch (FileNotFoundException fileNotFoundException) {
                throw new IOException("Downloading file exception. You may have no permission to install new software on computer. Please ask administrator to help");
            }
        } catch (IOException exception) {
            // The permission message thrown above is caught here as well, so callers see it as the
            // cause of this wrapper.
            throw new IOException("Downloading file exception", exception);

        }
    }
}
